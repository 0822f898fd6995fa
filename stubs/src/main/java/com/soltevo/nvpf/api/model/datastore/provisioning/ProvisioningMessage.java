// Stand-in for the hosting framework's API model: called members only.
package com.soltevo.nvpf.api.model.datastore.provisioning;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

/** An error or warning about provisioning: its key, its text and the values it is about. */
public class ProvisioningMessage implements Serializable {
    private static final long serialVersionUID = 1L;

    private String key;
    private String message;
    private List<String> argList;

    public ProvisioningMessage() {
    }

    protected ProvisioningMessage(String key, String message, String[] args) {
        this.key = key;
        this.message = message;
        this.argList = args == null ? null : Arrays.asList(args);
    }

    public String getKey() {
        return key;
    }

    public String getMessage() {
        return message;
    }

    public List<String> getArgList() {
        return argList;
    }

    @Override
    public String toString() {
        return argList == null ? message : message + " " + argList;
    }
}
