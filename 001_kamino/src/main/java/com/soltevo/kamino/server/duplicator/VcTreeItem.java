/*
 * Holds one inventory node: its name, type string and moref, plus parent and folder morefs, a list
 * of related morefs, and host or datastore attributes. Three package-private constructors fill
 * defaults for different kinds of node, and all of them pass into one private constructor. That
 * constructor files the list under datastores when the type is HostSystem and under children
 * otherwise, and it derives the hasChildren, hasDatastores and hasChildrenInFolder flags once. The
 * class exposes only getters, and equals and hashCode rest on moref, name and type alone.
 */
package com.soltevo.kamino.server.duplicator;

import com.soltevo.kamino.data.Host;
import com.soltevo.kamino.data.HostPowerState;

import java.util.List;

import org.apache.log4j.Logger;

public class VcTreeItem {

    private final String name;
    private final String type;
    private final String itemMoref;
    private boolean readyState;
    private List<String> children;
    private List<String> datastores;
    private String parentMoref;
    private String folderMoref;
    private boolean hasChildren;
    private boolean hasChildrenInFolder;
    private boolean isNfs;
    private boolean hasDatastores;
    /**
     * The constructor assigns these four flags and processors only when type is HostSystem; for
     * any other type they stay false and null, whatever is passed.
     */
    private boolean iscsiSupported; // applies only to hosts
    private boolean nfsSupported;   // "
    private boolean sanSupported;   // "
    private boolean fcpSupported;   // "
    /**
     * Unlike the host-only fields around it, version, maintenance mode and power state are stored
     * for every type.
     */
    private Host.HostVersion version;
    private Integer processors; // applies only to hosts
    private boolean isInMaintenanceMode;
    private HostPowerState powerState;
    private String dsUrl;
    private boolean accessible;

    private static final Logger logger = Logger.getLogger(VcTreeItem.class);

    /**
     * Builds a standalone node with the literal parent moref "orphan": no children list, no
     * folder, no version, not ready, all host flags false and power state unknown. Only the NFS
     * flag, the datastore URL and accessibility come from the caller.
     */
    VcTreeItem(String name, String type, String itemMoref, boolean nfs, String dsUrl, boolean accessible) {
        this(name, type, itemMoref, null, "orphan", null, false, nfs, dsUrl, accessible, 
                false, false, false, false, null, null, false, HostPowerState.unknown);
        logger.debug("Created VcTreeItem (o1) with: " + name + "," + type + "," + itemMoref);
    }

    /**
     * Builds a container-style node: NFS false, no datastore URL, not accessible, not ready, and
     * power state unknown. If type is HostSystem, the children list is still routed into
     * datastores.
     */
    VcTreeItem(String name, String type, String itemMoref, List<String> children, String parentMoref,
            String folderMoref) {
        this(name, type, itemMoref, children, parentMoref, folderMoref,
                false, false, null, false, 
                false, false, false, false, null, null, false, HostPowerState.unknown);
        logger.debug("Created VcTreeItem (o2) with: " + name + "," + type + "," + itemMoref);
    }

    /**
     * This host-oriented overload fixes isNfs and accessible to false and dsUrl to null. The list
     * argument becomes the datastore list when type is HostSystem.
     */
    VcTreeItem(String name, String type, String itemMoref, List<String> children, String parentMoref,
            String folderMoref, boolean readyState,
            boolean iscsiSupported, boolean nfsSupported, boolean sanSupported, boolean fcpSupported, 
            Host.HostVersion version, Integer processors, boolean isInMaintenanceMode, HostPowerState powerState) {
        this(name, type, itemMoref, children, parentMoref, folderMoref, readyState,
                false, null, false, 
                iscsiSupported, nfsSupported, sanSupported, fcpSupported, version, processors, isInMaintenanceMode, powerState);
        logger.debug("Created VcTreeItem (o3) with: " + name + "," + type + "," + itemMoref 
            + ",i:" + iscsiSupported
            + ",n:" + nfsSupported 
            + ",s:" + sanSupported 
            + ",f:" + fcpSupported
            + ",m:" + isInMaintenanceMode
            + ",p:" + powerState
            );
    }

    /**
     * Example: type HostSystem with kids ["ds-1"] gives datastores ["ds-1"], hasDatastores true,
     * children null and hasChildren false. Any other type with an empty list keeps children as
     * that empty list, but hasChildren stays false. The flags are computed only here, so they do
     * not follow later changes a caller makes to the list.
     */
    private VcTreeItem(String name, String type, String itemMoref, List<String> kids, String parentMoref,
            String folderMoref, boolean readyState, boolean isNfs, String dsUrl, boolean accessible, 
            boolean iscsiSupported, boolean nfsSupported, boolean sanSupported, boolean fcpSupported,
            Host.HostVersion version, Integer processors, boolean isInMaintenanceMode, HostPowerState powerState)
    {
        this.name = name;
        this.type = type;
        this.readyState = readyState;
        this.itemMoref = itemMoref;
        this.parentMoref = parentMoref;
        this.folderMoref = folderMoref;
        // type must be non-null. The comparison is case-sensitive, and any other value takes the
        // children branch.
        if (type.equals("HostSystem"))
        {
            this.datastores = kids;
            // This clears the field, because the parameter is named kids; a host therefore returns
            // null from getChildren.
            children = null;
            if (datastores != null && !datastores.isEmpty())
            {
                hasDatastores = true;
            }
            this.iscsiSupported = iscsiSupported;
            this.nfsSupported = nfsSupported;
            this.fcpSupported = fcpSupported;
            this.sanSupported = sanSupported;
            this.processors = processors;
        }
        else
        {
            this.children = kids;
            datastores = null;
            if (kids != null && !kids.isEmpty())
            {
                hasChildren = true;
            }
        }
        this.isNfs = isNfs;
        this.dsUrl = dsUrl;
        this.accessible = accessible;

        // Only records that a folder moref was supplied; nothing checks that the folder holds
        // anything.
        if (folderMoref != null) {
            hasChildrenInFolder = true;
        }
        this.version = version;
        this.isInMaintenanceMode = isInMaintenanceMode;
        this.powerState = powerState;
    }

    public boolean isNfs() {
        return this.isNfs;
    }

    public String getDsUrl() {
        return this.dsUrl;
    }

    public boolean isAccessible() {
        return accessible;
    }

    public List<String> getDatastores() {

        return this.datastores;
    }

    public boolean hasDatastores() {

        return this.hasDatastores;
    }

    public boolean isReady() {
        return this.readyState;
    }

    public boolean hasChildren() {
        return this.hasChildren;
    }

    public String getName() {
        return name;
    }

    public String getMoref() {
        return this.itemMoref;
    }

    public List<String> getChildren() {
        return children;
    }

    public String getParentMoref() {
        return this.parentMoref;
    }

    public String getType() {
        return this.type;
    }

    public String getFolderMoref() {
        return this.folderMoref;
    }

    public boolean hasChildrenInFolder() {
        return this.hasChildrenInFolder;
    }

    public boolean isIscsiSupported() {
        return iscsiSupported;
    }

    public boolean isNfsSupported() {
        return nfsSupported;
    }
    
    public boolean isSanSupported() {
        return sanSupported;
    }

    public boolean isFcpSupported() {
        return fcpSupported;
    }
    
    public Host.HostVersion getVersion() {
        return version;
    }

    public boolean isInMaintenanceMode() {
        return isInMaintenanceMode;
    }
    
    public HostPowerState getPowerState()
    {
    	return powerState;
    }

    public Integer getProcessors()
    {
    	return processors;
    }
    
    /**
     * Host details print only for HostSystem. List sections print only when their has-flags are
     * true, so an empty or null list adds nothing, and the URL line appears only for NFS items.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("VcTreeItem:::: ");

        builder.append("Name: " + getName());
        builder.append(" Type: " + getType());
        builder.append(" MOR: " + getMoref());
        builder.append(" Version: " + getVersion());
        builder.append(" Parent: " + getParentMoref());
        if (getType().equals("HostSystem"))
        {
            builder.append("Processors: ").append(processors);
            if (isReady())
            {
                builder.append(" Status: ready!");
            }
            else
            {
                builder.append(" Status: NOT ready...");
            }
        }

        if (hasChildrenInFolder()) {
            builder.append("\n \\- Children in Folder: " + getFolderMoref());
            builder.append("\n");
        }
        if (hasChildren()) {
            for (String kid : getChildren()) {
                builder.append("\n   \\- Child: " + kid);
            }
            builder.append("\n");
        }
        if (hasDatastores()) {
            for (String kid : getDatastores()) {
                builder.append("\n   \\- Datastores: " + kid);
            }
            builder.append("\n");
        }
        if (isNfs())
        {
            builder.append("\n URL: " + getDsUrl());
            builder.append("\n");
        }
        builder.append("\n");
        return builder.toString();
    }

    /**
     * Uses the same three fields as equals, so equal items hash alike. With all three null, the
     * result is 31*(31*(31*1+0)+0)+0 = 29791.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((itemMoref == null) ? 0 : itemMoref.hashCode());
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result + ((type == null) ? 0 : type.hashCode());
        return result;
    }

    /**
     * Requires exactly the same class, and ignores readiness, lists, flags and power state. Two
     * snapshots of one node taken at different times therefore compare equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        VcTreeItem other = (VcTreeItem) obj;
        if (this.itemMoref == null) {
            if (other.itemMoref != null) {
                return false;
            }
        } else if (!this.itemMoref.equals(other.itemMoref)) {
            return false;
        }
        if (this.name == null) {
            if (other.name != null) {
                return false;
            }
        } else if (!this.name.equals(other.name)) {
            return false;
        }
        if (this.type == null) {
            if (other.type != null) {
                return false;
            }
        } else if (!this.type.equals(other.type)) {
            return false;
        }
        return true;
    }
}
