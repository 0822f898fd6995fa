package com.soltevo.kamino.data;

import com.soltevo.offtap.data.NtapAggregate;
import com.soltevo.offtap.data.NtapLun;
import com.soltevo.offtap.data.NtapVolume;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

/**
 * Container object passed between the client and the server.
 */
public class Result implements Serializable {

    /**
     * Plain holder; every field may be null and none is checked.
     */
    private static final long serialVersionUID = 9221766151142344635L;

    /**
     * Serializing a Result also serializes the controller graph, including its parent and
     * children.
     */
    private ProvisioningController controller;
    private NtapAggregate aggr;
    private Set<NtapAggregate> aggrList;
    private NtapVolume volume;
    private NtapLun lun;

    //old datastore object
    private Datastore datastore;
    //new vm object
    private VirtualMachine vm;

    private String datastoreName;
    private List<VirtualMachine> vms;
    private String hostmoref;
    private String protocol;
    //styles are FreeStyle or ClassicStyle which is NetApp nomencalture as decribed in UserGuide
    private String volumeStyle;

    /**
     * @return protocol (FCP or iSCSI)
     */
    public String getProtocol() {
        // Free-form string; nothing here restricts it to FCP or iSCSI.
        return protocol;
    }

    /**
     * @param protocol
     *            the protocol to set
     */
    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    /**
     * @return the hostmoref
     */
    public String getHostmoref() {
        return hostmoref;
    }

    /**
     * @param hostmoref
     *            the hostmoref to set
     */
    public void setHostmoref(String hostmoref) {
        this.hostmoref = hostmoref;
    }

    /**
     * @param controller
     *            the controller to set
     */
    public void setController(ProvisioningController controller) {
        this.controller = controller;
    }

    /**
     * @return the controller
     */
    public ProvisioningController getController() {
        return controller;
    }

    /**
     * @param aggr
     *            the aggr to set
     */
    public void setAggregate(NtapAggregate aggr) {
        this.aggr = aggr;
    }

    /**
     * @return the aggr
     */
    public NtapAggregate getAggregate() {
        return aggr;
    }

    /**
     * @param volume
     *            the volume to set
     */
    public void setVolume(NtapVolume volume) {
        this.volume = volume;
    }

    /**
     * @return the volume
     */
    public NtapVolume getVolume() {
        return volume;
    }

    /**
     * @param lun
     *            the lun to set
     */
    public void setLun(NtapLun lun) {
        this.lun = lun;
    }

    /**
     * @return the lun
     */
    public NtapLun getLun() {
        return lun;
    }

    /**
     * @param datastore
     *            the datastore to set
     */
    public void setDatastore(Datastore datastore) {
        this.datastore = datastore;
    }

    /**
     * @return the datastore
     */
    public Datastore getDatastore() {
        return datastore;
    }

    /**
     * @param datastoreName
     *            the datastoreName to set
     */
    public void setDatastoreName(String datastoreName) {
        this.datastoreName = datastoreName;
    }

    /**
     * @return the datastoreName
     */
    public String getDatastoreName() {
        return datastoreName;
    }

    /**
     * @param vms
     *            the vms to set
     */
    public void setVms(List<VirtualMachine> vms) {
        this.vms = vms;
    }

    /**
     * @return the vms
     */
    public List<VirtualMachine> getVms() {
        return vms;
    }

    /**
     * @param vm the vm to set
     */
    public void setVm(VirtualMachine vm) {
        this.vm = vm;
    }

    /**
     * @return the vm
     */
    public VirtualMachine getVm() {
        return vm;
    }

    /**
     * @return the aggrList
     */
    public Set<NtapAggregate> getAggrList() {
        // Returns the stored set itself, so changes made through it affect this Result.
        return aggrList;
    }

    /**
     * @param aggrList the aggrList to set
     */
    public void setAggrList(Set<NtapAggregate> aggrList) {
        this.aggrList = aggrList;
    }

	/**
	 * Style string; no value is validated.
	 */
	public String getVolumeStyle() {
		return volumeStyle;
	}

	public void setVolumeStyle(String volumeStyle) {
		this.volumeStyle = volumeStyle;
	}
}
