package com.soltevo.kamino.server.rmi.domainv2;

import com.soltevo.nvpf.api.modelv2.storagesystem.DiscoveryStatus;
import com.soltevo.vasa.vvol.api0_4.beans.DiscoveryReport;

import org.apache.commons.collections.Transformer;

/**
 * Transforms the VP's com.soltevo.vasa.vvol.api0_4.beans.DiscoveryReport (the outcome of
 * rediscovering one cluster) into the API model
 * com.soltevo.nvpf.api.modelv2.storagesystem.DiscoveryStatus: cluster address, status and message.
 */
public class DiscoveryReportBeanTransformerV2 implements Transformer {

    @Override
    public Object transform(Object input) {
        // Nothing is converted: status and message pass through exactly as the report holds them,
        // including nulls.
        DiscoveryReport source = (DiscoveryReport) input;
        DiscoveryStatus target = new DiscoveryStatus();
        target.setClusterIp(source.getClusterIp());
        target.setStatus(source.getStatus());
        target.setMessage(source.getMessage());
        return target;
    }
}
