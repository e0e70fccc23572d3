/*
 * Decides whether the selected verify records may be un-verified. It loads the stored records that
 * share each org's selected verify sequences and collects the sequences where any record already
 * has a voucher. Each selected record is then either blocked because its sequence has a voucher,
 * or, when it is an exempt auto verification, given a message that manual un-verify is not
 * allowed. A config switch sends every record down the voucher-check path.
 */
package kd.fi.ap.validator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.util.StdConfig;

public class VerifyRecordUnVerifyValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] datas = this.getDataEntities();
        // The stored records are loaded before the loop, so every selected record is checked
        // against all records of its sequence, including ones that were not selected.
        DynamicObject[] allData = getAllData(datas);
        Set<Integer> existVoucherSeqs = new HashSet<>();
        for (DynamicObject entity : allData) {
            if (entity.getBoolean("isvoucher")) {
                // The set holds bare sequence numbers with no org, so a voucher in one org's
                // sequence also matches the same number from another org in the batch.
                existVoucherSeqs.add(entity.getInt("verifyseq"));
            }
        }

        // Only the exact string "true" turns the exemption off, and then the else branch is never
        // reached.
        boolean isCancelUnVerifyValidate = "true".equals(StdConfig.get("isCancelUnVerifyValidate"));

        for (ExtendedDataEntity data : datas) {
            DynamicObject info = data.getDataEntity();

            String verifyType = info.getString("verifytype");
            String billType = info.getString("billtype");
            String verifyRelation = info.getString("verifyrelation");

            // Because && binds tighter than ||, the exemption covers auto records with relation
            // "appurin" of any bill type, or with relation "apomin" and bill type
            // "im_mdc_ominbill".
            if (isCancelUnVerifyValidate || !("auto".equals(verifyType)
                    && ("appurin".equals(verifyRelation) || "apomin".equals(verifyRelation)
                    && "im_mdc_ominbill".equals(billType)))) {
                if (existVoucherSeqs.contains(info.getInt("verifyseq"))) {
                    this.addErrorMessage(data,
                            ResManager.loadKDString("核销序号%s中存在已经生成凭证的核销记录，不允许反核销。",
                                    "VerifyRecordUnVerifyValidator_0", "fi-ap-opplugin",
                                    info.getInt("verifyseq")));
                }
            } else {
                // Exempt records get this message instead of the voucher check.
                this.addMessage(data, ResManager.loadKDString("核销类型为自动核销的核销记录不允许手工反核销，请通过反审核或冲销财务应付单处理。",
                        "VerifyRecordUnVerifyValidator_1", "fi-ap-opplugin"));
            }
        }
    }

    /**
     * Groups the verify sequences by org so that each org needs only one load, then concatenates
     * the loaded records of all orgs into one array.
     */
    private DynamicObject[] getAllData(ExtendedDataEntity[] dataEntities) {
        DynamicObject[] datas = new DynamicObject[0];
        Map<Long, Set<Integer>> map = new HashMap<>(dataEntities.length);
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            long orgId = dataEntity.getLong("org.id");
            if (map.get(orgId) != null) {
                Set<Integer> seqSet = map.get(orgId);
                seqSet.add(dataEntity.getInt("verifyseq"));
                map.put(orgId, seqSet);
            } else {
                Set<Integer> seqSet = new HashSet<>();
                seqSet.add(dataEntity.getInt("verifyseq"));
                map.put(orgId, seqSet);
            }
        }
        Set<Map.Entry<Long, Set<Integer>>> entrySet = map.entrySet();
        for (Map.Entry<Long, Set<Integer>> entry : entrySet) {
            Long orgId = entry.getKey();
            Set<Integer> seqSet = entry.getValue();
            // Only verifyseq and isvoucher are loaded, which is all the caller reads.
            DynamicObject[] records = BusinessDataServiceHelper.load("ap_verifyrecord", "verifyseq,isvoucher",
                    new QFilter[] { new QFilter("org", "=", orgId), new QFilter("verifyseq", "in", seqSet) });
            datas = (DynamicObject[])ArrayUtils.addAll(datas, records);
        }
        return datas;
    }
}
