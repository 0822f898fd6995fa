// Stand-in for the hosting framework's API model bean: called members only.
package com.soltevo.nvpf.api.model.datastore.provisioning;

import java.io.Serializable;

public class ProvisioningTargetController implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private String ipAddress;
    private String username;
    private String password;
    private String version;
    private boolean ssl;
    private boolean provisionable;
    private com.soltevo.nvpf.api.model.storagesystem.ControllerTypeEnum controllerType;
    private java.util.Set<ProvisioningTargetController> children;
    private java.util.Set<ProvisioningMessage> errors;
    private java.util.Set<ProvisioningMessage> warnings;
    private java.util.Map<String,java.util.Set<ProvisioningMessage>> cloningErrors;
    private java.util.Map<String,java.util.Set<ProvisioningMessage>> cloningWarnings;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public boolean isSsl() {
        return ssl;
    }

    public void setSsl(boolean ssl) {
        this.ssl = ssl;
    }

    public boolean isProvisionable() {
        return provisionable;
    }

    public void setProvisionable(boolean provisionable) {
        this.provisionable = provisionable;
    }

    public com.soltevo.nvpf.api.model.storagesystem.ControllerTypeEnum getControllerType() {
        return controllerType;
    }

    public void setControllerType(com.soltevo.nvpf.api.model.storagesystem.ControllerTypeEnum controllerType) {
        this.controllerType = controllerType;
    }

    public java.util.Set<ProvisioningTargetController> getChildren() {
        return children;
    }

    public void setChildren(java.util.Set<ProvisioningTargetController> children) {
        this.children = children;
    }

    public java.util.Set<ProvisioningMessage> getErrors() {
        return errors;
    }

    public void setErrors(java.util.Set<ProvisioningMessage> errors) {
        this.errors = errors;
    }

    public java.util.Set<ProvisioningMessage> getWarnings() {
        return warnings;
    }

    public void setWarnings(java.util.Set<ProvisioningMessage> warnings) {
        this.warnings = warnings;
    }

    public java.util.Map<String,java.util.Set<ProvisioningMessage>> getCloningErrors() {
        return cloningErrors;
    }

    public void setCloningErrors(java.util.Map<String,java.util.Set<ProvisioningMessage>> cloningErrors) {
        this.cloningErrors = cloningErrors;
    }

    public java.util.Map<String,java.util.Set<ProvisioningMessage>> getCloningWarnings() {
        return cloningWarnings;
    }

    public void setCloningWarnings(java.util.Map<String,java.util.Set<ProvisioningMessage>> cloningWarnings) {
        this.cloningWarnings = cloningWarnings;
    }
}
