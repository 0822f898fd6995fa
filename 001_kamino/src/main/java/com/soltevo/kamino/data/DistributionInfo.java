/*
 * Base for a storage distribution endpoint, tying a vCenter session and a provisioning controller
 * to a datastore volume name and a lag value. Subclasses say whether they are the source.
 * getLocation uses that answer to choose the controller's connect IP address for a source and its
 * name otherwise, and hashCode is derived from that location. getId builds an IP-based path on its
 * first call and caches it; equals and toString are left to subclasses.
 */
package com.soltevo.kamino.data;

import java.io.Serializable;

/**
 * Base class for distribution objects. Stores the location of the distribution, whether it's source/dest and the
 * lag amount.
 */
public abstract class DistributionInfo implements Serializable {

    private static final long serialVersionUID = -5249448891682283738L;

    /** vCenter session this distribution info belongs to */
    protected VMWareSession vmwareSession;

    protected ProvisioningController controller;

    protected String datastoreVolumeName;

    /**
     * Boxed, so it is null after the no-argument constructor and getLag throws until setLag or the
     * full constructor gives it a value.
     */
    protected Long lag;

    protected String id;

    public DistributionInfo() {

    }

    public DistributionInfo(final VMWareSession session, final ProvisioningController controller,
            final String datastoreVolumeName) {
        this.vmwareSession = session;
        this.controller = controller;
        this.datastoreVolumeName = datastoreVolumeName;
        // Starting at zero lets getLag unbox it safely.
        lag = 0L;
    }

    /**
     * Package-private, so only subclasses in this package can implement it; getLocation branches
     * on the answer.
     */
    abstract boolean isSource();

    public String getVCenterHost() {
        return vmwareSession.getHost();
    }

    public String getLocation() {
        String host;
        // For a volume vol1, a source yields its connect IP followed by ":vol1", and a destination
        // yields the controller name followed by ":vol1".
        if (isSource()) {
            host = controller.getModel().getConnectIpAddress();
        } else {
            host = controller.getModel().getName();
        }
        return host + ":" + datastoreVolumeName;
    }

    public VMWareSession getVMWareSession() {
        return vmwareSession;
    }

    public void setVMWareSession(final VMWareSession session) {
        this.vmwareSession = session;
    }

    public ProvisioningController getController() {
        return controller;
    }

    public void setController(final ProvisioningController controller) {
        this.controller = controller;
    }

    public String getDatastoreVolumeName() {
        return datastoreVolumeName;
    }

    public void setDatastoreVolumeName(final String datastoreVolumeName) {
        this.datastoreVolumeName = datastoreVolumeName;
    }

    public long getLag() {
        return lag;
    }

    public void setLag(final long lag) {
        this.lag = lag;
    }

    /**
     * Gets infrastructure ID based on ip and volume.
     *
     * @return the id
     */
    public String getId() {
        // The id is built once and cached, and it always uses the connect IP, whichever side this
        // is. Later changes to the controller or the volume name leave it unchanged until setId is
        // called; for example, IP a with volume v gives "a:/vol/v".
        if (id == null) {
            id = controller.getModel().getConnectIpAddress() + ":/vol/" + datastoreVolumeName;
        }
        return id;
    }

    public void setId(final String id) {
        this.id = id;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 17;
        // Because of operator precedence this computes 17 * (31 + location hash), so the result
        // depends only on getLocation and changes with isSource, the controller and the volume
        // name.
        result *= prime + getLocation().hashCode();
        return result;
    }

    @Override
    public abstract boolean equals(Object object);

    @Override
    public abstract String toString();
}
