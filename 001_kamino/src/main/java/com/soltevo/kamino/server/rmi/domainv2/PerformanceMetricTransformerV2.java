package com.soltevo.kamino.server.rmi.domainv2;

import com.soltevo.vasa.vvol.api0_4.beans.PerformanceMetricV2;

import org.apache.commons.collections.Transformer;
import org.apache.log4j.Logger;

/**
 * Transforms the VP's com.soltevo.vasa.vvol.api0_4.beans.PerformanceMetricV2 (the vVol datastore
 * report) into the API model com.soltevo.nvpf.api.modelv2.perf.vvol.PerformanceMetricV2: data
 * source, last update, the overall IOPS (rounded half up as in VvolDashBoardTransformer), and the
 * datastores' free, used and saved space. The detailed lists are served by VvolDashBoardTransformer.
 */
public class PerformanceMetricTransformerV2 implements Transformer {

    private static Logger _logger = Logger.getLogger(PerformanceMetricTransformerV2.class);

    @Override
    public Object transform(Object input) {
        PerformanceMetricV2 source = (PerformanceMetricV2) input;
        // Fully qualified because the VP bean of the same simple name is imported.
        com.soltevo.nvpf.api.modelv2.perf.vvol.PerformanceMetricV2 target = new com.soltevo.nvpf.api.modelv2.perf.vvol.PerformanceMetricV2();
        _logger.debug("Transforming from vvol PerformanceMetricV2 to api PerformanceMetricV2");

        target.setDatasourceIp(source.getDatasourceIp());
        target.setLastUpdated(source.getLastUpdated());
        // Math.round rounds half up: 12.5 gives 13 and -12.5 gives -12. NaN gives 0.
        target.setIops(Math.round(source.getIops()));
        target.setDatastoreFree(source.getDatastoreFree());
        target.setDatastoreUsed(source.getDatastoreUsed());
        target.setTotalSpaceSaved(source.getTotalSpaceSaved());
        return target;
    }
}
