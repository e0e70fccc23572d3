// Stand-in for the AR/AP common module: the header fields every AR/AP bill must have before it is submitted
package kd.fi.arapcommon.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class MustInputValidator extends AbstractValidator {

    private static final String[] FIELDS = {"org", "currency", "bizdate", "asstacttype"};

    @Override
    public void validate() {
        for (ExtendedDataEntity data : getDataEntities()) {
            DynamicObject bill = data.getDataEntity();
            for (String field : FIELDS) {
                if (bill.containsProperty(field) && isEmpty(bill.get(field))) {
                    addErrorMessage(data, String.format(ResManager.loadKDString("请填写“%s”。", "MustInputValidator_0", "fi-arapcommon",
                            new Object[0]), bill.getDataEntityType().getProperty(field).getDisplayName().getLocaleValue()));
                }
            }
            String asstType = bill.containsProperty("asstacttype") ? bill.getString("asstacttype") : null;
            if (asstType != null && !asstType.isEmpty() && bill.containsProperty("asstact") && isEmpty(bill.get("asstact"))) {
                addErrorMessage(data, ResManager.loadKDString("请填写“往来户”。", "MustInputValidator_1", "fi-arapcommon", new Object[0]));
            }
        }
    }

    private static boolean isEmpty(Object value) {
        return value == null || "".equals(value) || (value instanceof DynamicObject && ((DynamicObject) value).getLong("id") == 0L);
    }
}
