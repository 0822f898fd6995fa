// Stand-in for the controller library's data vserver model: called members only.
package com.soltevo.offtap.data;

/** A data vserver: found through its cluster (pass-through) or connected to directly. */
public class NtapDataVServer extends NtapVServer {
    private static final long serialVersionUID = 1L;

    private NtapAdminVServer adminVServer;
    private NtapNfsInfo nfsInfo = new NtapNfsInfo();
    private boolean mccSource;
    private boolean mccDestination;

    /** The cluster it was found through, or null for a direct connection. */
    public NtapAdminVServer getAdminVServer() {
        return adminVServer;
    }

    public void setAdminVServer(NtapAdminVServer adminVServer) {
        this.adminVServer = adminVServer;
    }

    public boolean isDirectVServer() {
        return adminVServer == null;
    }

    public NtapNfsInfo getNfsInfo() {
        return nfsInfo;
    }

    public void setNfsInfo(NtapNfsInfo nfsInfo) {
        this.nfsInfo = nfsInfo;
    }

    /** True for the source side of a MetroCluster pair (subtype sync-source). */
    public boolean isMCCSource() {
        return mccSource;
    }

    public void setMCCSource(boolean mccSource) {
        this.mccSource = mccSource;
    }

    /** True for the destination side of a MetroCluster pair (subtype sync-destination). */
    public boolean isMCCDestination() {
        return mccDestination;
    }

    public void setMCCDestination(boolean mccDestination) {
        this.mccDestination = mccDestination;
    }
}
