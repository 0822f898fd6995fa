package com.soltevo.kamino.server.rmi.domain;

import com.soltevo.kamino.data.ConnectionBrokerType;
import com.soltevo.nvpf.api.model.cb.ConnectionBroker;

import org.apache.commons.collections.Transformer;
import org.apache.log4j.Logger;

/**
 * Transforms the API model com.soltevo.nvpf.api.model.cb.ConnectionBroker into the plug-in's
 * com.soltevo.kamino.data.ConnectionBroker. The type string must be a ConnectionBrokerType constant
 * name; a null or blank type leaves the type unset.
 */
public class ConnectionBrokerToKaminoConnectionBrokerTransformer implements Transformer {

    private static Logger _logger = Logger.getLogger(ConnectionBrokerToKaminoConnectionBrokerTransformer.class);

    @Override
    public Object transform(Object input) {
        // The input must be an API ConnectionBroker; anything else raises ClassCastException here.
        ConnectionBroker source = (ConnectionBroker) input;
        com.soltevo.kamino.data.ConnectionBroker target = new com.soltevo.kamino.data.ConnectionBroker();
        _logger.debug("Transforming from api ConnectionBroker to kamino ConnectionBroker");

        String type = source.getConnectionBrokerType();
        if (type != null && type.trim().length() > 0) {
            // The trimmed type must equal a ConnectionBrokerType constant name exactly, including
            // case. Otherwise valueOf throws IllegalArgumentException and nothing is returned.
            target.setType(ConnectionBrokerType.valueOf(type.trim()));
        }
        // The remaining fields are copied as given, nulls included.
        target.setHost(source.getHost());
        target.setDomain(source.getDomain());
        target.setUsername(source.getUsername());
        target.setPassword(source.getPassword());
        target.setConnectionName(source.getConnectionName());
        return target;
    }
}
