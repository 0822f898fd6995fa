package com.soltevo.kamino.data;

import com.soltevo.offtap.data.NtapAdminVServer;
import com.soltevo.offtap.data.NtapAggregate;
import com.soltevo.offtap.data.NtapController;
import com.soltevo.offtap.data.NtapDataVServer;
import com.soltevo.offtap.data.NtapFiler;
import com.soltevo.offtap.data.NtapInterface;
import com.soltevo.offtap.data.NtapVolume;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

/**
 * A controller looks as simple as a tree and contains other trees.
 * context / datastore x vm x volume
 */
public class ProvisioningController implements Serializable, Comparable<ProvisioningController> {

    private static final long serialVersionUID = -928507703898890848L;

    /**
     * Loaded once per class; a missing bundle or key fails at runtime when the message is looked
     * up.
     */
    private static ResourceBundle messages =
        ResourceBundle.getBundle("com.soltevo.kamino.server.i18n.MessagesBundle");

    private NtapController model;

    /* Holds a controller's usage controls */
    private UsageControls usables;
    /* 
     * Used to do Same Name Volume creation and add tracking to VMware.
     */
    private Set<String> usableVolumeNames = new HashSet<String>();
    /* 
     * Provisioning principles 
     */
    private Set<String> privileges;
    /* SAN / NAS / BOTH */
    private VolumeWrapperPolicy volumeWrapper;

    /* Flag that indicates if the underlying controller is in 7mode or cMode? */
    private boolean clusterMode;
    /* If the underlying controller is in cMode and is a Managing Admin vServer/Client vServer list */
    private Map<String, ProvisioningController> vControllers;
    /* If the underlying controller is a Client vServer, this will hold the Managing vServer attached to it */
    private ProvisioningController parentController;

    /**
     * Creates an empty Controller without a model.
     */
    public ProvisioningController() {
    }

    /**
     * Creates a new Controller for the provided model.
     * 
     * @param model
     */
    public ProvisioningController(NtapController model) {
        // A model is required here because every field below and the mode checks depend on it.
        if (model == null) {
            throw new IllegalArgumentException(
                messages.getString("provisioningController.ntapControllerNullVerifyStorageController"));
        }
        this.model = model;

        this.usables = new UsageControls();
        this.volumeWrapper = new VolumeWrapperPolicy();
        this.privileges = new HashSet<String>();
        this.vControllers = new HashMap<String, ProvisioningController>();

        // Any model that is not an NtapFiler is treated as cluster mode, so later casts to
        // NtapFiler are only valid when clusterMode is false.
        clusterMode = !(model instanceof NtapFiler);

        // Only an admin vServer builds children; each data vServer gets its own controller linked
        // back to this one and keyed by its id. A duplicate id keeps the last one.
        if (isAdminVServer()) {
            NtapAdminVServer adminVServer = (NtapAdminVServer) model;
            for (NtapDataVServer vServer : adminVServer.getvServers()) {
                ProvisioningController vServerPC = new ProvisioningController(vServer);
                // Set after construction, so the child's own constructor never sees its parent.
                vServerPC.parentController = this;
                this.vControllers.put(vServer.getId(), vServerPC);
            }
        }
    }

    /**
     * Getter
     * @return returns a list of vControllers, usually data vServers
     */
    public Map<String, ProvisioningController> getVControllers() {
        // Returns the live map; it is null when the no-argument constructor was used.
        return vControllers;
    }

    /**
     * @return the parentController
     */
    public ProvisioningController getParentController() {
        return parentController;
    }

    /**
     * @param parentController the parentController to set
     */
    public void setParentController(ProvisioningController parentController) {
        this.parentController = parentController;
    }

    /**
     * @return the model
     */
    public NtapController getModel() {
        return model;
    }

    /**
     * @param model
     *            the model to set
     */
    public void setModel(NtapController model) {
        if (model == null) {
            throw new IllegalArgumentException(
                messages.getString("provisioningController.ntapControllerNullVerifyStorageController"));
        }
        this.model = model;
    }

    /**
     * @return the usables
     */
    public UsageControls getUsables() {
        return usables;
    }

    /**
     * @param usables
     *            the usables to set
     */
    public void setUsables(UsageControls usables) {
        // Pushes the same UsageControls instance down to every child, so a later change to it
        // affects the parent and all children.
        this.usables = usables;
        for (ProvisioningController vController : getVControllers().values()) {
            vController.setUsables(usables);
        }
    }

    /**
     * @return the usableVolumeNames
     */
    public Set<String> getUsableVolumeNames() {
        return usableVolumeNames;
    }

    /**
     * @param usableVolumeNames
     *            the usableVolumeNames to set
     */
    public void setUsableVolumeNames(Set<String> usableVolumeNames) {
        this.usableVolumeNames = usableVolumeNames;
    }

    /**
     * Retrieves user-friendly names of usable aggregates
     * 
     * @return a list of usable aggregate names
     */
    public Set<String> getUsableAggregateNames() {
        // Usable aggregates are all model aggregates, cut down to the configured names when that
        // list is not empty. An empty list means no restriction.
        NtapController controller = getModel();

        Set<String> usableAggrNames = new HashSet<String>();
        usableAggrNames.addAll(controller.getAggregates().keySet());

        if (!getUsables().getUsableAggregateNames().isEmpty()) {
            usableAggrNames.retainAll(getUsables().getUsableAggregateNames());
        }

        Map<String, NtapAggregate> aggregates = controller.getAggregates();

        Iterator<String> aggrIterator = usableAggrNames.iterator();
        while (aggrIterator.hasNext()) {
            String aggrName = aggrIterator.next();
            NtapAggregate aggr = aggregates.get(aggrName);

            boolean removeAggregate = false;

            // Data vServers in a MetroCluster pair filter by owning cluster: a source drops
            // aggregates owned by another cluster, and a destination drops aggregates owned by its
            // own admin vServer. Aggregates with no owning cluster are kept.
            if (controller instanceof NtapDataVServer) {
                NtapDataVServer dataVServer = (NtapDataVServer) controller;

                // aggr comes from the same map whose keys were copied above, so it is not null
                // here unless the map holds null values.
                if (aggr.getOwningCluster() != null && dataVServer.getAdminVServer() != null) {
                    if (!dataVServer.getAdminVServer().getName().equals(aggr.getOwningCluster())) {
                        if (dataVServer.isMCCSource()) {
                            removeAggregate = true;
                        }
                    } else {
                        if (dataVServer.isMCCDestination()) {
                            removeAggregate = true;
                        }
                    }
                }
            }

            // Striped or offline aggregates are always excluded, whatever the usage controls say.
            if (aggr.isStriped() || "offline".equals(aggr.getState())) {
                removeAggregate = true;
            }

            if (removeAggregate) {
                // Removal goes through the iterator so the set can be changed while it is being
                // walked.
                aggrIterator.remove();
            }
        }

        return usableAggrNames;
    }

    /**
     * Get a list of usuable interface names
     * @return list of interface names as string
     */
    public Set<String> getUsableInterfaceNames() {
        // Works on a copy so the model's key set is not changed. An empty configured list means
        // every interface is usable.
        Set<String> usableInterfaceNames = new HashSet<String>(model.getInterfaces().keySet());
        if (!getUsables().getUsableInterfaceNames().isEmpty()) {
            usableInterfaceNames.retainAll(getUsables().getUsableInterfaceNames());
        }

        return usableInterfaceNames;
    }

    /**
     * Get a list of usable interfaces for this controller
     * @return  map of interface names and value as NtapInterface
     */
    public Map<String, NtapInterface> getUsableInterfaces() {
        Set<String> usableInterfaceNames = getUsableInterfaceNames();
        Map<String, NtapInterface> interfaces = model.getInterfaces();

        // Copies before retainAll so the model's map is left untouched.
        Map<String, NtapInterface> usableInterfaces = new HashMap<String, NtapInterface>(interfaces);
        usableInterfaces.keySet().retainAll(usableInterfaceNames);

        return usableInterfaces;
    }

    /**
     * getter
     * @return Map of key aggr name and NtapAggregate as the value
     */
    public Map<String, NtapAggregate> getUsableAggregates() {
        Set<String> usableAggregateNames = getUsableAggregateNames();
        Map<String, NtapAggregate> aggregates = model.getAggregates();

        // Copies first; retainAll on the key set of the copy removes the matching entries from the
        // copy only.
        Map<String, NtapAggregate> usableAggregates = new HashMap<String, NtapAggregate>(aggregates);
        usableAggregates.keySet().retainAll(usableAggregateNames);

        return usableAggregates;
    }

    /**
     * Getter
     * @return map of volume names and value as NtapVolume
     */
    public Map<String, NtapVolume> getUsableVolumes() {
        // Uses this controller's own usableVolumeNames, not the one in UsageControls. An empty set
        // gives an empty map, not every volume.
        Set<String> usableVolumeNames = getUsableVolumeNames();
        Map<String, NtapVolume> volumes = model.getVolumes();

        Map<String, NtapVolume> usableVolumes = new HashMap<String, NtapVolume>(volumes);
        usableVolumes.keySet().retainAll(usableVolumeNames);

        return usableVolumes;
    }

    /**
     * @return the volumeWrapper
     */
    public VolumeWrapperPolicy getVolumeWrapper() {
        return volumeWrapper;
    }

    /**
     * @param volumeWrapper
     *            the volumeWrapper to set
     */
    public void setVolumeWrapper(VolumeWrapperPolicy volumeWrapper) {
        // Shares one policy instance with all children, the same way setUsables does.
        this.volumeWrapper = volumeWrapper;
        for (ProvisioningController vController : getVControllers().values()) {
            vController.setVolumeWrapper(volumeWrapper);
        }

    }

    /**
     * @return is the usage controls locked so that the associated volumes cannot be deleted by a user?
     */
    public boolean isLocked() {
        // Delegates to the shared UsageControls, so locking a parent also locks its children after
        // setUsables.
        return getUsables().isLocked();
    }

    /**
     * @param locked
     */
    public void setLocked(boolean locked) {
        getUsables().setLocked(locked);
    }

    /**
     * Is the underlying controller is in cMode?
     * @return clusterMode
     */
    public boolean isClusterMode() {
        return clusterMode;
    }

    /**
     * Is VFiler?  Requires the model to be an NtapFiler
     * @return true if VFiler
     */
    public boolean isVFiler() {
        if (isClusterMode()) {
            return false;
        } else {
            // The cast is valid because a non-cluster-mode model is always an NtapFiler.
            return ((NtapFiler) model).isVfiler();
        }
    }

    /**
     * IS vfiler direct connect
     * @return flag
     */
    public boolean isDirectConnectVFiler() {
        return isVFiler() && ((NtapFiler) model).getPhysicalFiler() == null;
    }

    /**
     * Is pass thru vfiler?
     * @return flag
     */
    public boolean isPassThroughVFiler() {
        return isVFiler() && ((NtapFiler) model).getPhysicalFiler() != null;
    }

    /**
     * Is pass thru datavserver
     * @return flag
     */
    public boolean isPassThroughDataVServer() {
        return isDataVServer() && ((NtapDataVServer) model).getAdminVServer() != null;
    }

    /**
     * IS direct conbnect dataVServer?
     * @return flag
     */
    public boolean isDirectConnectVServer() {
        return isDataVServer() && ((NtapDataVServer) model).getAdminVServer() == null;
    }

    /**
     * Is regular filer
     * @return flag
     */
    public boolean isFiler() {
        // Evaluate only after clusterMode is checked; the && stops before the cast in cluster
        // mode.
        return !isClusterMode() && !((NtapFiler) model).isVfiler();
    }

    /**
     * Is adminVServer
     * @return flag
     */
    public boolean isAdminVServer() {
        return isClusterMode() && model instanceof NtapAdminVServer;
    }

    /**
     * Is Data vServer?  Requires mode to be datavserver
     * @return flag
     */
    public boolean isDataVServer() {
        return isClusterMode() && model instanceof NtapDataVServer;
    }

    /**
     * Usually null for direct connect,  but not used in clustered data ontap
     * @return text
     */
    public String getEtcVol() {
        if (isVFiler()) {
            return ((NtapFiler) model).getEtcVol();
        } else {
            // Returns an empty string, not null, for anything that is not a vFiler.
            return "";
        }
    }

    /**
     * From the model
     */
    public String getId() {
        // Null-safe because the no-argument constructor leaves model unset.
        return model != null ? model.getId() : null;
    }

    /**
     * From the model
     */
    public String getName() {
        return model != null ? model.getName() : "unknown";
    }

    /**
     * From the model.  Will be from physical filer for pass through vfilers.
     */
    public String getUsername() {
        // Pass-through controllers connect with the credentials of the physical filer or admin
        // vServer that hosts them.
        if (isPassThroughVFiler()) {
            return ((NtapFiler) model).getPhysicalFiler().getConnectUserName();
        } else if (isPassThroughDataVServer()) {
            return ((NtapDataVServer) model).getAdminVServer().getConnectUserName();
        } else {
            return model.getConnectUserName();
        }
    }

    /**
     * From the model.  Will be from physical filer for pass through vfilers.
     */
    public String getPassword() {
        if (isPassThroughVFiler()) {
            return ((NtapFiler) model).getPhysicalFiler().getConnectPassword();
        } else if (isPassThroughDataVServer()) {
            return ((NtapDataVServer) model).getAdminVServer().getConnectPassword();
        } else {
            return model.getConnectPassword();
        }
    }

    /**
     * From the model.
     */
    public boolean isSsl() {
        // Unlike getId, getName and getIpAddress, this method fails if model is null.
        return model.isConnectSSL();
    }

    /**
     * 
     * @return the ip address
     */
    public String getIpAddress() {
        return model != null ? model.getConnectIpAddress() : null;
    }

    /**
     * True if at least one usable interface has iSCSI enabled on it
     * @return flag
     */
    public boolean isIscsiInterfaceAvailable() {
        for (NtapInterface inter : getUsableInterfaces().values()) {
            if (inter.isIscsiEnabled()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Getter
     * @return list of vsc privileges
     */
    public Set<String> getPrivileges() {
        return privileges;
    }

    /**
     * Setter
     * @param privileges list of vsc privileges
     */
    public void setPrivileges(Set<String> privileges) {
        this.privileges = privileges;
    }

    /**
     * true if client is allowed to create storage
     * @return flag
     */
    public boolean isCreateStorageAllowed() {
        // Throws if privileges was never set or was set to null.
        return privileges.contains(ProvisioningPrivilege.CREATE_STORAGE.getId());
    }

    /**
     * is create clone allowed
     * @return flag true if clone allowed
     */
    public boolean isCreateClonesAllowed() {
        return privileges.contains(ProvisioningPrivilege.CREATE_CLONES.getId());
    }

    /**
     * licensed for fleasclone
     * @return flag
     */
    public boolean isFlexcloneLicensed() {
        Set<String> licenses = model.getLicenses();
        // Both license spellings are accepted.
        return licenses != null && (licenses.contains("flex_clone") || licenses.contains("flexclone"));
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Based only on the model, the same field equals compares.
        result = prime * result + ((model == null) ? 0 : model.hashCode());
        return result;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof ProvisioningController)) {
            return false;
        }
        ProvisioningController other = (ProvisioningController) obj;
        if (model == null) {
            if (other.model != null) {
                return false;
            }
        } else if (!model.equals(other.model)) {
            return false;
        }
        return true;
    }

    /* (non-Javadoc)
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    @Override
    public int compareTo(ProvisioningController other) {
        // Orders by name; controllers with no model all sort as "unknown", so this ordering does
        // not match equals.
        return getName().compareTo(other.getName());
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "ProvisioningController [" + (model != null ? "model=" + model.getName() : "") + "]";
    }

    public Map<String, NtapInterface> getInterfaces() {
        return getInterfaces(false);
    }

    public Map<String, NtapInterface> getInterfaces(boolean includeVControllerInterfaces) {
        // Copies the model's map; with child interfaces included, a child entry with the same name
        // overwrites the parent's.
        Map<String, NtapInterface> allInterfaces = new HashMap<String, NtapInterface>(model.getInterfaces());
        
        if (includeVControllerInterfaces) {             
	        for (ProvisioningController vController : getVControllers().values()) {
	            allInterfaces.putAll(vController.getModel().getInterfaces());
	        }
        }
     	
        return allInterfaces;
    }
}
