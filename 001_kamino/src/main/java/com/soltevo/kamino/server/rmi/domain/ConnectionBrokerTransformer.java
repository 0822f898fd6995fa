package com.soltevo.kamino.server.rmi.domain;

import com.soltevo.kamino.data.ConnectionBroker;

import org.apache.commons.collections.Transformer;
import org.apache.log4j.Logger;

/**
 * Transforms the plug-in's com.soltevo.kamino.data.ConnectionBroker into the API model
 * com.soltevo.nvpf.api.model.cb.ConnectionBroker. The broker type travels as the enum constant
 * name (for example VMWARE_VIEW_5_0), which is what the cloning service parses back with valueOf.
 */
public class ConnectionBrokerTransformer implements Transformer {

    private static Logger _logger = Logger.getLogger(ConnectionBrokerTransformer.class);

    @Override
    public Object transform(Object input) {
        // Any other input type fails here with ClassCastException; a null input passes the cast
        // and then fails on the first getter.
        ConnectionBroker source = (ConnectionBroker) input;
        com.soltevo.nvpf.api.model.cb.ConnectionBroker target = new com.soltevo.nvpf.api.model.cb.ConnectionBroker();
        _logger.debug("Transforming from kamino ConnectionBroker to api ConnectionBroker");

        // A missing type stays null instead of failing on name(); otherwise the constant name,
        // e.g. VMWARE_VIEW_5_0, is sent.
        target.setConnectionBrokerType(source.getType() != null ? source.getType().name() : null);
        target.setHost(source.getHost());
        target.setDomain(source.getDomain());
        target.setUsername(source.getUsername());
        target.setPassword(source.getPassword());
        target.setConnectionName(source.getConnectionName());
        return target;
    }
}
