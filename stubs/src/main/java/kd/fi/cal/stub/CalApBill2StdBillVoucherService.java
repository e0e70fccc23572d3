// Stand-in for the cost-accounting application (fi/cal): vouchers of the cost bills behind AP bills
package kd.fi.cal.stub;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMetaFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class CalApBill2StdBillVoucherService {
    /**
     * the vouchers of cost accounting's records of the AP bills (entity -> bill ids): the voucher a cost record of a bill took
     * when the bill's voucher was written back (VoucherWriteBackService), as a cached data set (apbillid, voucherid); its id
     */
    public String getDataSetCacheId(Map<String, Set<Long>> apAndBusBillIds) {
        Set<Long> billIds = new HashSet<>();
        apAndBusBillIds.values().forEach(billIds::addAll);
        DataSetBuilder builder = Algo.create("CalApBill2StdBillVoucherService").createDataSetBuilder(RowMetaFactory.createRowMeta(
                new String[]{"apbillid", "voucherid"}, new DataType[]{DataType.LongType, DataType.LongType}));
        DynamicObject[] records = BusinessDataServiceHelper.load("cal_costrecord_subentity", "bizbillid,fivoucherid",
                new QFilter[]{new QFilter("bizbillid", "in", billIds), new QFilter("fivoucherid", "!=", 0L)});
        for (DynamicObject record : records) {
            builder.append(new Object[]{record.getLong("bizbillid"), record.getLong("fivoucherid")});
        }
        return new CachedDataSet(builder.build()).getCacheId();
    }
}
