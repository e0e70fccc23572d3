// Stand-in for the AR/AP common module: extension-field mappings between two entities (setting billfieldmapping.<src>.<target>)
package kd.fi.arapcommon.service.adjustexch;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.fi.arapcommon.util.StdConfig;
import kd.fi.arapcommon.vo.adjexch.BillFieldMappingVO;

public final class AdjustExchHelper {

    private AdjustExchHelper() {
    }

    /**
     * The configured mappings, "site.field=target" separated by ';' where site is the source entity or one of its
     * entries; none when nothing is configured.
     */
    public static Set<BillFieldMappingVO> getBillFieldMapping(String srcEntity, String targetEntity) {
        Set<BillFieldMappingVO> mappings = new LinkedHashSet<>();
        String config = StdConfig.get("billfieldmapping." + srcEntity + "." + targetEntity);
        if (config == null || config.trim().isEmpty()) {
            return mappings;
        }
        for (String item : config.split(";")) {
            String[] parts = item.trim().split("=");
            int dot = parts[0].lastIndexOf('.');
            mappings.add(new BillFieldMappingVO(parts[0].substring(dot + 1).trim(), parts[0].substring(0, dot).trim(), parts[1].trim()));
        }
        return mappings;
    }
}
