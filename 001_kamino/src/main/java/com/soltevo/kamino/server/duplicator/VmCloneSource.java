package com.soltevo.kamino.server.duplicator;

import com.soltevo.kamino.data.spec.CloneSpec;
import com.soltevo.nvpf.api.model.common.Generated;
import com.vmware.vim25.ArrayUpdateOperation;
import com.vmware.vim25.DistributedVirtualSwitchPortConnection;
import com.vmware.vim25.FileInfo;
import com.vmware.vim25.FileQuery;
import com.vmware.vim25.HostCpuIdInfo;
import com.vmware.vim25.HostDatastoreBrowserSearchResults;
import com.vmware.vim25.HostDatastoreBrowserSearchSpec;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.OptionValue;
import com.vmware.vim25.ResourceAllocationInfo;
import com.vmware.vim25.TaskInfo;
import com.vmware.vim25.TaskInfoState;
import com.vmware.vim25.ToolsConfigInfo;
import com.vmware.vim25.VirtualCdrom;
import com.vmware.vim25.VirtualCdromIsoBackingInfo;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDeviceConfigSpec;
import com.vmware.vim25.VirtualDeviceConfigSpecOperation;
import com.vmware.vim25.VirtualEthernetCard;
import com.vmware.vim25.VirtualEthernetCardDistributedVirtualPortBackingInfo;
import com.vmware.vim25.VirtualMachineAffinityInfo;
import com.vmware.vim25.VirtualMachineBootOptions;
import com.vmware.vim25.VirtualMachineConfigSpec;
import com.vmware.vim25.VirtualMachineConsolePreferences;
import com.vmware.vim25.VirtualMachineCpuIdInfoSpec;
import com.vmware.vim25.VirtualMachineDefaultPowerOpInfo;
import com.vmware.vim25.VirtualMachineFileInfo;
import com.vmware.vim25.VirtualMachineFlagInfo;
import com.vmware.vim25.VirtualMachineNetworkShaperInfo;
import com.vmware.vim25.VirtualMachinePowerState;
import com.vmware.vim25.VirtualMachineRuntimeInfo;
import com.vmware.vim25.VirtualMachineVideoCard;
import com.vmware.vim25.mo.ClusterComputeResource;
import com.vmware.vim25.mo.ComputeResource;
import com.vmware.vim25.mo.Datacenter;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.FileManager;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.HostDatastoreBrowser;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ManagedObject;
import com.vmware.vim25.mo.ResourcePool;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.VirtualApp;
import com.vmware.vim25.mo.VirtualMachine;
import com.vmware.vim25.mo.VirtualMachineSnapshot;
import com.vmware.vim25.mo.util.MorUtil;

import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Maintains the connection to the source for all data regarding the VM.
 */
@Generated(message = "")
public class VmCloneSource {

	private final VirtualMachine template;
	private final String templateMoref;
	private String templateCopyMoref = null;
	private HostSystem hostSystem;
	private ResourcePool pool = null;
	private final Logger logger = Logger.getLogger(VmCloneSource.class);
	private static ResourceBundle messages = ResourceBundle.getBundle("com.soltevo.kamino.server.i18n.MessagesBundle");
	private boolean snapshot = false;
	private boolean poweredOn = false;
	private String nvramFile = null;
	private ServiceInstance destinationServiceInst;
	private Folder destVmFolder;
	private VirtualMachineSnapshot vmSnapshot;
	private String uUid;
	private String name;

	private boolean thick;

	private final CloneSpec spec;
	private int version;

    private String requestedVersion;

	public VmCloneSource(CloneSpec cloneSpec, ServiceInstance sourceServiceInst, ServiceInstance destinationServiceInst) {
		this.logger.debug("Entering VmCloneSource");
		this.spec = cloneSpec;
		this.destinationServiceInst = destinationServiceInst;

		// Split the moref into type and name at its last colon
		final Pattern p = Pattern.compile("(.*):(.*)");
		final Matcher m = p.matcher(cloneSpec.getTemplateMoref());
		m.find();
		final String templateName = m.group(2);
		final String templateType = m.group(1);

		if (cloneSpec.getHardwareVersion() != null && cloneSpec.getHardwareVersion().startsWith("vmx-")) {
            requestedVersion = cloneSpec.getHardwareVersion();
        }

		ManagedObject mo = null;
		if (cloneSpec.getTemplateMoref() != null) {
			mo = VcInventory.getMo(sourceServiceInst, cloneSpec.getTemplateMoref());
		} else {
			throw new KaminoException(VmCloneSource.messages.getString("vmCloneSource.templateWasNull"));
		}
		if (mo != null) {
			if (mo instanceof VirtualMachine) {
				this.template = (VirtualMachine) mo;
			} else {
				throw new KaminoException(VmCloneSource.messages.getString("vmCloneSource.templateBaselineWasNotVirtualMachineClass"));
			}
		} else {
			throw new KaminoException(VmCloneSource.messages.getString("vmCloneSource.templateNotValid"));
		}
		this.name = this.template.getName();

		this.vmSnapshot = null;
		mo = null;
		if (cloneSpec.getSnapshotMoref() != null) {
			mo = VcInventory.getMo(sourceServiceInst, cloneSpec.getSnapshotMoref());
			if (mo == null) {
				throw new KaminoException(VmCloneSource.messages.getString("vmCloneSource.snapshotNotValid"));
			} else {
				if (mo instanceof VirtualMachineSnapshot) {
					this.vmSnapshot = (VirtualMachineSnapshot) mo;
				} else {
					throw new KaminoException(VmCloneSource.messages.getString("vmCloneSource.snapshotWasNotVirtualMachineSnapshotClass"));
				}
			}
		}

		this.templateMoref = cloneSpec.getTemplateMoref();

		VirtualMachineRuntimeInfo vmri = null;
		try {
			vmri = this.template.getRuntime();
		} catch (final Exception e) {
			if (e instanceof RemoteException) {
				throw new KaminoException(MessageFormat.format(VmCloneSource.messages.getString("vmCloneSource.unableGetRuntimeInfoSource"), cloneSpec.getTemplateMoref(), VcInventory.getRemoteException((RemoteException) e)));
			} else {
				throw new KaminoException(MessageFormat.format(VmCloneSource.messages.getString("vmCloneSource.unableGetRuntimeInfo"), cloneSpec.getTemplateMoref()));
			}
		}
		if (vmri == null) {
			throw new KaminoException(MessageFormat.format(VmCloneSource.messages.getString("vmCloneSource.unableGetRuntimeInfo"), cloneSpec.getTemplateMoref()));
		}

		this.uUid = this.template.getConfig().getInstanceUuid();

		this.setVersion(this.template.getConfig().getVersion());

		if (this.template.getSnapshot() == null) {
			this.snapshot = false;
		} else {
			this.snapshot = true;
		}

		if (vmri.getPowerState().equals(VirtualMachinePowerState.poweredOff)) {
			this.setPoweredOn(false);
		} else {
			this.setPoweredOn(true);
		}

		this.logger.info("VmCloneSource " + templateType + " mor" + templateName + " is named " + this.template.getName() + " and is " + this.template.getRuntime().getPowerState());

		final boolean sameVCenter = sourceServiceInst.getServerConnection().getUrl() == destinationServiceInst.getServerConnection().getUrl();
		if (cloneSpec.getDestVmFolderMoref() == null) {
			/* attempt to set desVmFolderMoref to the same folder as is used for our template if in same vcenter */
			if (sameVCenter) {
				try {
					this.destVmFolder = VcInventory.getVmRootFolder(this.template.getParent());
				} catch (final Exception e) {
					logger.warn("Unable to find VM root folder.");
				}
			}
		} else {
			/* attempt to extract the moref from the listed destination */
			try {
				this.destVmFolder = (Folder) VcInventory.getMo(destinationServiceInst, cloneSpec.getDestVmFolderMoref());
			} catch (final Exception e) {
				logger.warn("Unable to find requested folder of " + cloneSpec.getDestVmFolderMoref());
			}
		}
		if (this.destVmFolder == null) {
			if (sameVCenter) {
				// fall back to the template's root folder, then to its parent
				try {
					this.destVmFolder = VcInventory.getVmRootFolder(this.template.getParent());
				} catch (final Exception e) {
					logger.error("Unable to find VM root folder.");
				}
				if (this.destVmFolder == null) {
					this.destVmFolder = (Folder) this.template.getParent();
				}
			} else {
				/* source was other vCenter. Need to find the containermoref */
				final ManagedEntity destination = VcInventory.getMe(destinationServiceInst, cloneSpec.getContainerMoref());
				this.destVmFolder = VcInventory.getVmRootFolder(destination);
			}
		}
	}

	void setHost(List<String> hosts, HostSystem mainHostSystem, String containerMoref) {
		ManagedObjectReference containingHostMo = null;
		this.hostSystem = null;

		/* If there's a good chance that the host is in this vcenter... check and see if it is in the destinations */
		if (mainHostSystem.getServerConnection().equals(this.template.getServerConnection())) {
			containingHostMo = this.template.getSummary().getRuntime().getHost();
			if (hosts.contains(containingHostMo.get_value())) {
				logger.debug("Template host is in the selected destination.");
				this.hostSystem = (HostSystem) MorUtil.createExactManagedEntity(this.destinationServiceInst.getServerConnection(), containingHostMo);
			}
		}

		if (this.hostSystem == null) {
			logger.debug("Template host is NOT in the selected destination.");
			this.hostSystem = mainHostSystem;
		}

		this.pool = VcInventory.getResourcePool(this.destinationServiceInst, containerMoref, this.hostSystem.getParent());
		if (this.pool == null) {
			logger.error("VmCloneSource - getResourcePool returned null.  Try host info...");
			if (this.hostSystem.getParent().getMOR().getType().equals("ClusterComputeResource")) {
				final ClusterComputeResource ccr = (ClusterComputeResource) MorUtil.createExactManagedEntity(this.destinationServiceInst.getServerConnection(), this.hostSystem.getParent().getMOR());
				this.pool = ccr.getResourcePool();
			} else {
				final ComputeResource cr = (ComputeResource) MorUtil.createExactManagedEntity(this.destinationServiceInst.getServerConnection(), this.hostSystem.getParent().getMOR());
				this.pool = cr.getResourcePool();
			}
		}
	}

	VirtualMachine getVirtualMachine() {
		return this.template;
	}

	HostSystem getHost() {
		return this.hostSystem;
	}

	String getName() {
		return this.name;
	}

	String getMoref() {
		return this.templateMoref;
	}

	String getCopyMoref() {
		return this.templateCopyMoref;
	}

	void createCopyVM(String vmName, ManagedObjectReference datastoreMOR, List<VirtualDevice> virtualDevices, boolean esx35Found, Datacenter datacenter, String containerMoref) {
		final VirtualMachineConfigSpec vmcs = new VirtualMachineConfigSpec();
		final String dataStoreName = ((Datastore) VcInventory.getMo(this.destinationServiceInst, datastoreMOR.getType() + ":" + datastoreMOR.get_value())).getInfo().getName();

		this.logger.debug("Entered createCopyVM with " + vmName + " and " + dataStoreName);
		Hashtable props = null;
		try {
			if (this.vmSnapshot != null) {
				props = this.vmSnapshot.getPropertiesByPaths(new String[] { "config.alternateGuestName", "config.bootOptions", "config.consolePreferences", "config.cpuAffinity", "config.cpuAllocation", "config.cpuFeatureMask", "config.extraConfig", "config.flags", "config.guestId", "config.swapPlacement", "config.memoryAffinity",
						"config.memoryAllocation", "config.networkShaper", "config.defaultPowerOps", "config.hardware.memoryMB", "config.hardware.numCPU", "config.version", "config.files", "config.tools" });
				this.logger.debug("Source info: " + props);
			} else {
				props = this.template.getPropertiesByPaths(new String[] { "config.alternateGuestName", "config.bootOptions", "config.consolePreferences", "config.cpuAffinity", "config.cpuAllocation", "config.cpuFeatureMask", "config.extraConfig", "config.flags", "config.guestId", "config.swapPlacement", "config.memoryAffinity",
						"config.memoryAllocation", "config.networkShaper", "config.defaultPowerOps", "config.hardware.memoryMB", "config.hardware.numCPU", "config.version", "config.files", "config.tools", "datastore" });

				this.logger.debug("Source info: " + props);
			}
		} catch (final RemoteException e) {
			this.logger.error("RemoteException: Unable to get information for " + this.template.getName() + " " + VcInventory.getRemoteException(e), e);
		}

		String nvramFileName = null;
		String nvramPath = null;

		if (props != null) {
			String setString = null;

			setString = (props.get("config.version") != null) && (props.get("config.version") instanceof String) ? (String) props.get("config.version") : null;

			if (setString != null) {
                this.logger.debug("Version of source VM is " + setString + ", requested version is " + this.requestedVersion);
                int reqVersion = 0;

                if (this.requestedVersion != null) {
                    reqVersion = Integer.valueOf(this.requestedVersion.replaceAll("vmx-0?", ""));
                    if (reqVersion < this.getVersion()) {
                        logger.error("Requested VM hardware version can NOT be less than current version.");
                        throw new IllegalStateException("Requested VM hardware version can NOT be less than current version.");
                    }
                    setString = this.requestedVersion;
                    logger.debug("Setting version of clones to " + setString + " due to request in specification.");
			    }

                if(esx35Found) {
                    // esx35 will only work with things <= vmx-04
                    if(this.getVersion() <= 4 && reqVersion <= 4) {
                        setString = "vmx-04";
                        this.logger.debug("Setting version of clones to " + setString + " because of ESX 3.5 host in destination.");
                    } else {
                        this.logger.debug("Some ESX hosts will not be used to create VMs due to VM HW version conflict.");
                    }
                }
                this.logger.debug("VmCloneSource - setVersion. " + setString);
				vmcs.setAlternateGuestName(VcInventory.encodeUTF8(setString));
				vmcs.setVersion(setString);
			}

			setString = (props.get("config.alternateGuestName") != null) && (props.get("config.alternateGuestName") instanceof String) ? (String) props.get("config.alternateGuestName") : null;
			if (setString != null) {
				this.logger.debug("VmCloneSource - setAlternateGuestName. " + setString);
				vmcs.setAlternateGuestName(VcInventory.encodeUTF8(setString));
			}

			setString = (props.get("config.guestId") != null) && (props.get("config.guestId") instanceof String) ? (String) props.get("config.guestId") : null;
			if (setString != null) {
				this.logger.debug("VmCloneSource - setGuestId. " + setString);
				vmcs.setGuestId(setString);
			}

			setString = (props.get("config.swapPlacement") != null) && (props.get("config.swapPlacement") instanceof String) ? (String) props.get("config.swapPlacement") : null;
			if (setString != null) {
				this.logger.debug("VmCloneSource - setSwapPlacement. " + setString);
				vmcs.setSwapPlacement(setString);
			}

			VirtualMachineBootOptions vmbo = (props.get("config.bootOptions") != null) && (props.get("config.bootOptions") instanceof VirtualMachineBootOptions) ? (VirtualMachineBootOptions) props.get("config.bootOptions") : null;
			if (vmbo != null) {
				this.logger.debug("VmCloneSource - setBootOptions.");
				vmcs.setBootOptions(vmbo);
			}

			VirtualMachineConsolePreferences vmcp = (props.get("config.consolePreferences") != null) && (props.get("config.consolePreferences") instanceof VirtualMachineConsolePreferences) ? (VirtualMachineConsolePreferences) props.get("config.consolePreferences") : null;
			if (vmcp != null) {
				this.logger.debug("VmCloneSource - setConsolePreferences.");
				vmcs.setConsolePreferences(vmcp);
			}

			VirtualMachineAffinityInfo vmai = (props.get("config.cpuAffinity") != null) && (props.get("config.cpuAffinity") instanceof VirtualMachineAffinityInfo) ? (VirtualMachineAffinityInfo) props.get("config.cpuAffinity") : null;
			if (vmai != null) {
				this.logger.debug("VmCloneSource - setCpuAffinity.");
				vmcs.setCpuAffinity(vmai);
			}

			vmai = (props.get("config.memoryAffinity") != null) && (props.get("config.memoryAffinity") instanceof VirtualMachineAffinityInfo) ? (VirtualMachineAffinityInfo) props.get("config.memoryAffinity") : null;
			if (vmai != null) {
				this.logger.debug("VmCloneSource - setMemoryAffinity.");
				vmcs.setMemoryAffinity(vmai);
			}

			ResourceAllocationInfo rai = (props.get("config.cpuAllocation") != null) && (props.get("config.cpuAllocation") instanceof ResourceAllocationInfo) ? (ResourceAllocationInfo) props.get("config.cpuAllocation") : null;
			if (rai != null) {
				this.logger.debug("VmCloneSource - setCpuAllocation.");
				vmcs.setCpuAllocation(rai);
			}

			rai = (props.get("config.memoryAllocation") != null) && (props.get("config.memoryAllocation") instanceof ResourceAllocationInfo) ? (ResourceAllocationInfo) props.get("config.memoryAllocation") : null;
			if (rai != null) {
				this.logger.debug("VmCloneSource - setMemoryAllocation.");
				vmcs.setMemoryAllocation(rai);
			}

			final HostCpuIdInfo[] hciis = (props.get("config.cpuFeatureMask") != null) && (props.get("config.cpuFeatureMask") instanceof HostCpuIdInfo[]) ? (HostCpuIdInfo[]) props.get("config.cpuFeatureMask") : null;
			if (hciis != null) {
				final VirtualMachineCpuIdInfoSpec[] vmcis = new VirtualMachineCpuIdInfoSpec[hciis.length];
				for (int i = 0; i < hciis.length; i++) {
					vmcis[i] = new VirtualMachineCpuIdInfoSpec();
					vmcis[i].setInfo(hciis[i]);
					vmcis[i].setOperation(ArrayUpdateOperation.add);
				}
				this.logger.debug("VmCloneSource - setCpuFeatureMask. " + vmcis);
				vmcs.setCpuFeatureMask(vmcis);
			}

			VirtualMachineNetworkShaperInfo vmnsi = (props.get("config.networkShaper") != null) && (props.get("config.networkShaper") instanceof VirtualMachineNetworkShaperInfo) ? (VirtualMachineNetworkShaperInfo) props.get("config.networkShaper") : null;
			if (vmnsi != null) {
				this.logger.debug("VmCloneSource - setNetworkShaper.");
				vmcs.setNetworkShaper(vmnsi);
			}

			VirtualMachineDefaultPowerOpInfo vmdpoi = (props.get("config.defaultPowerOps") != null) && (props.get("config.defaultPowerOps") instanceof VirtualMachineDefaultPowerOpInfo) ? (VirtualMachineDefaultPowerOpInfo) props.get("config.defaultPowerOps") : null;
			if (vmdpoi != null) {
				this.logger.debug("VmCloneSource - setPowerOpInfo.");
				vmcs.setPowerOpInfo(vmdpoi);
			}

			final OptionValue[] ov = (props.get("config.extraConfig") != null) && (props.get("config.extraConfig") instanceof OptionValue[]) ? (OptionValue[]) props.get("config.extraConfig") : null;
			if (ov != null) {
				this.logger.debug("VmCloneSource - setExtraConfig.");
				vmcs.setExtraConfig(ov);

				this.logger.debug("VmCloneSource - attempting to locate nvram.");
				for (final OptionValue option : ov) {
					if (option.getKey().equals("nvram")) {
						if (option.getValue() instanceof String) {
							nvramFileName = (String) option.getValue();
							this.logger.debug("VmCloneSource - nvram filename is " + nvramFileName);
						} else {
							this.logger.error("nvram filename was not a string.  Unable to process nvram file name.");
						}
					}
				}
			}

			final VirtualMachineFileInfo vmfiles = (props.get("config.files") != null) && (props.get("config.files") instanceof VirtualMachineFileInfo) ? (VirtualMachineFileInfo) props.get("config.files") : null;
			if (vmfiles != null) {
				nvramPath = vmfiles.getVmPathName();
				if (nvramPath != null) {
					nvramPath = nvramPath.replaceAll("\\/.*\\.vmx", "");
					nvramPath = nvramPath.replaceAll("\\/.*\\.vmtx", "");

					this.logger.debug("VmCloneSource - nvram path is " + nvramPath);
				}
			}

			VirtualMachineFlagInfo vmfi = (props.get("config.flags") != null) && (props.get("config.flags") instanceof VirtualMachineFlagInfo) ? (VirtualMachineFlagInfo) props.get("config.flags") : null;
			if (vmfi != null) {
				this.logger.debug("VmCloneSource - setFlags.");
				vmcs.setFlags(vmfi);
			}

			if (props.get("config.hardware.memoryMB") != null) {
				Long setLong = Long.valueOf(props.get("config.hardware.memoryMB").toString());
				if ((this.spec.getMemMB() != null) && (this.spec.getMemMB().longValue() > 0)) {
					logger.info("VmCloneSource - Memory in MB was overridden in specificaion.  Source: " + setLong + " Override: " + this.spec.getMemMB());
					setLong = this.spec.getMemMB();
				}
				if (setLong.longValue() > 0) {
					this.logger.debug("VmCloneSource - setMemoryMB. " + setLong);
					vmcs.setMemoryMB(setLong);
				}
			}

			Integer setInt = (props.get("config.hardware.numCPU") != null) && (props.get("config.hardware.numCPU") instanceof Integer) ? Integer.valueOf(props.get("config.hardware.numCPU").toString()) : null;
			if ((this.spec.getNumberCPU() != null) && (this.spec.getNumberCPU().intValue() > 0)) {
				logger.info("VmCloneSource - Number of CPU was overridden in specificaion.  Source: " + setInt + " Override: " + this.spec.getNumberCPU());
				setInt = this.spec.getNumberCPU();
			}

			if (setInt != null) {
				this.logger.debug("VmCloneSource - setNumCPUs. " + setInt);
				vmcs.setNumCPUs(setInt);
			}

			final ToolsConfigInfo tools = (props.get("config.tools") != null) && (props.get("config.tools") instanceof ToolsConfigInfo) ? (ToolsConfigInfo) props.get("config.tools") : null;
			if (tools != null) {
				this.logger.debug("VmCloneSource - setTools: " + tools.getToolsVersion());
				vmcs.setTools(tools);
			}

			final ArrayList<VirtualDeviceConfigSpec> deviceConfigSpecs = new ArrayList<VirtualDeviceConfigSpec>();
			for (final VirtualDevice vd : virtualDevices) {
				final StringBuilder sb = new StringBuilder("Virtual Device class ");
				try {
					if (vd instanceof VirtualCdrom) {
						String configVersion = props.get("config.version").toString();

						com.soltevo.kamino.data.VirtualMachine.HardwareVersion hardwareVersion = com.soltevo.kamino.data.VirtualMachine.HardwareVersion.fromString(configVersion);
						if (hardwareVersion == null ||
								hardwareVersion.compareTo(com.soltevo.kamino.data.VirtualMachine.HardwareVersion.VMX_10) < 0) {
							// low hardware version are not supported
							continue;
						}
						if (vd.getBacking() instanceof VirtualCdromIsoBackingInfo) {
							// Skip a cdrom that is connected to an invalid iso
							VirtualCdromIsoBackingInfo cdrom = (VirtualCdromIsoBackingInfo) vd.getBacking();
							if (cdrom.getFileName().equals("[]")) {
								this.logger.warn("CDROM is connected to an invalid iso path. Skipping this device.");
								continue;
							}
						}
					}
					sb.append(vd.getClass().getName());
					sb.append(" is key " + vd.getKey());

					if (vd.getBacking() != null) {
						sb.append(" has backing type " + vd.getBacking().getClass().getName());
					}
					if (vd.getDeviceInfo() != null) {
						sb.append(" has label " + vd.getDeviceInfo().getLabel());
						sb.append(" has summary " + vd.getDeviceInfo().getSummary());
					}
				} catch (Exception e) {
					this.logger.debug("Error on adding device " + vd + " with exception " + e);
				}
				this.logger.debug(sb);

				if (vd instanceof VirtualEthernetCard) {
					// for a card on a distributed virtual port, clear the port key
					VirtualEthernetCardDistributedVirtualPortBackingInfo backing = null;
					if (vd.getBacking() instanceof VirtualEthernetCardDistributedVirtualPortBackingInfo) {
						logger.debug("Detected virtual ethernet card connected to a distributed virtual port");
						backing = (VirtualEthernetCardDistributedVirtualPortBackingInfo) vd.getBacking();
						DistributedVirtualSwitchPortConnection dvsc = backing.getPort();
						dvsc.setPortKey(null);
						backing.setPort(dvsc);
					}
					if (backing != null) {
						vd.setBacking(backing);
					}
				} else if (vd instanceof VirtualMachineVideoCard) {
					// with auto-detect enabled, drop the fixed video RAM size
					logger.debug("Detected a video card.  Checking the auto-detect setting");
					VirtualMachineVideoCard videoCard = (VirtualMachineVideoCard) vd;

					if ((videoCard.getUseAutoDetect() != null) && (videoCard.getUseAutoDetect().booleanValue())) {
						videoCard.setVideoRamSizeInKB(null);
					}
				}

				final VirtualDeviceConfigSpec vdcs = new VirtualDeviceConfigSpec();

				String label = vd.getDeviceInfo().getLabel();
				String summary = vd.getDeviceInfo().getSummary();

				vd.getDeviceInfo().setLabel(VcInventory.encodeUTF8(label));
				vd.getDeviceInfo().setSummary(VcInventory.encodeUTF8(summary));

				vdcs.setDevice(vd);
				vdcs.setOperation(VirtualDeviceConfigSpecOperation.add);
				deviceConfigSpecs.add(vdcs);
			}
			VirtualDeviceConfigSpec[] devicesToAdd = new VirtualDeviceConfigSpec[deviceConfigSpecs.size()];
			devicesToAdd = deviceConfigSpecs.toArray(devicesToAdd);
			vmcs.setDeviceChange(devicesToAdd);

			final VirtualMachineFileInfo vmfi1 = new VirtualMachineFileInfo();
			vmfi1.setLogDirectory("[" + dataStoreName + "]" + " " + vmName + "/");
			vmfi1.setSnapshotDirectory("[" + dataStoreName + "]" + " " + vmName + "/");
			vmfi1.setSuspendDirectory("[" + dataStoreName + "]" + " " + vmName + "/");
			vmfi1.setVmPathName("[" + dataStoreName + "]" + " " + vmName + "/" + vmName + ".vmx");
			vmcs.setFiles(vmfi1);
			vmcs.setName(vmName);

			Task createVmTask = null;
			final VirtualApp vApp = VcInventory.getVmRootVApp(VcInventory.getMe(this.destinationServiceInst, containerMoref));

			if (this.destVmFolder == null) {
				try {
					this.destVmFolder = VcInventory.getVmRootFolderFromHost(this.hostSystem, this.destinationServiceInst);
				} catch (final RemoteException e) {
					throw new KaminoException(MessageFormat.format(VmCloneSource.messages.getString("vmCloneSource.unableGetVmRootFolder"), VcInventory.getRemoteException(e)), false);
				}
			}

			if (this.destVmFolder == null) {
				throw new KaminoException(VmCloneSource.messages.getString("vmCloneSource.createCopyVMDestVmFolderIsNull"));
			} else {
				if (vApp != null) {
					this.logger.debug("Our root vApp is " + vApp.getName());
					try {
						createVmTask = this.pool.createChildVM_Task(vmcs, this.hostSystem);
					} catch (final RemoteException e) {
						try {
							createVmTask = this.pool.createChildVM_Task(vmcs, this.hostSystem);
						} catch (final Exception other) {
							throw new KaminoException(MessageFormat.format(VmCloneSource.messages.getString("vmCloneSource.unableCreateNewVM"), VcInventory.getRemoteException(e)), false);
						}
					}
				} else {
					try {
						createVmTask = this.destVmFolder.createVM_Task(vmcs, this.pool, this.hostSystem);
					} catch (final RemoteException e) {
						try {
							createVmTask = this.destVmFolder.createVM_Task(vmcs, this.pool, this.hostSystem);
						} catch (final Exception other) {
							throw new KaminoException(MessageFormat.format(VmCloneSource.messages.getString("vmCloneSource.unableCreateNewVM"), VcInventory.getRemoteException(e)), false);
						}
					}
				}
			}

			VcInventory.waitOnTask(createVmTask);
			String possibleReason = null;

			try {
				if (createVmTask != null) {
					if (createVmTask.getTaskInfo().getState().equals(TaskInfoState.success)) {
						try {
							final ManagedObjectReference mor = (ManagedObjectReference) createVmTask.getTaskInfo().getResult();
							this.templateCopyMoref = mor.getType() + ":" + mor.getVal();
						} catch (final Exception e) {
							this.logger.error("Error getting MOR of new VM from task.", e);
						}
					} else {
						possibleReason = VcInventory.getReason(createVmTask.getTaskInfo());
						this.logger.error("Unable to copy VM . " + possibleReason);
					}
				}
			} catch (final RemoteException e) {
				try {
					if (createVmTask != null) {
						if (createVmTask.getTaskInfo().getState().equals(TaskInfoState.success)) {
							final ManagedObjectReference mor = (ManagedObjectReference) createVmTask.getTaskInfo().getResult();
							this.templateCopyMoref = mor.getType() + ":" + mor.getVal();
						} else {
							possibleReason = VcInventory.getReason(createVmTask.getTaskInfo());
							this.logger.error("Unable to copy VM . " + possibleReason);
						}
					}
				} catch (final Exception other) {
					throw new KaminoException(MessageFormat.format(VmCloneSource.messages.getString("vmCloneSource.errorGettingMOROfNewVMFormTask"), VcInventory.getRemoteException(e)));
				}
			}

			if (this.templateCopyMoref == null) {
				if (possibleReason != null) {
					throw new KaminoException(MessageFormat.format(VmCloneSource.messages.getString("vmCloneSource.createCopyVMUnableToCopyVM"), possibleReason));
				} else {
					throw new KaminoException(VmCloneSource.messages.getString("vmCloneSource.createCopyVMUnableToCopyVM2"));
				}
			}

			if (UserPreferences.getInstance().copyNvramFile()) {
				if ((nvramFileName == null) || (nvramPath == null)) {
					this.logger.debug("VmCloneSource - Cloning of nvram is not possible.");
				} else {
					/*
					 * Clone Remote NVRAM Files
					 */
					boolean attemptCopy = false;
					final ManagedObjectReference[] datastores = (props.get("datastore") != null) && (props.get("datastore") instanceof ManagedObjectReference[]) ? (ManagedObjectReference[]) props.get("datastore") : null;
					Datastore datastore = null;
					if (datastores != null) {
						for (final ManagedObjectReference mor : datastores) {
							final Datastore ds = (Datastore) MorUtil.createExactManagedEntity(this.template.getServerConnection(), mor);
							if (nvramPath.contains("[" + ds.getName() + "]")) {
								datastore = ds;
								break;
							}
						}
					}
					if (datastore != null) {
						final HostDatastoreBrowserSearchSpec hdbss = new HostDatastoreBrowserSearchSpec();
						hdbss.setSearchCaseInsensitive(true);
						hdbss.setSortFoldersFirst(false);
						hdbss.setQuery(new FileQuery[0]);

						final HostDatastoreBrowser hdb = datastore.getBrowser();
						Task findFile = null;
						try {
							findFile = hdb.searchDatastore_Task(nvramPath + "/", hdbss);
						} catch (final RemoteException e1) {
							this.logger.error("RemoteException while searching " + nvramPath + " for nvram file. " + VcInventory.getRemoteException(e1), e1);
							attemptCopy = true;
						}
						VcInventory.waitOnTask(findFile);

						try {
							final TaskInfo ti = findFile.getTaskInfo();
							if (ti.getState().equals(TaskInfoState.success)) {
								final HostDatastoreBrowserSearchResults searchResult = (HostDatastoreBrowserSearchResults) ti.getResult();
								final FileInfo[] files = searchResult.getFile();
								if (files != null) {
									for (final FileInfo file : files) {
										if (file.getPath().contains(nvramFileName)) {
											attemptCopy = true;
											this.logger.trace("Found " + nvramFileName);
											break;
										} else {
											this.logger.trace(file.getPath() + " did not match " + nvramFileName);
										}
									}
								}
							} else {
								String reason = null;
								try {
									reason = ti.getError().getLocalizedMessage();
								} catch (final Exception e) {
								}
								this.logger.error("VmCloneSource - nvram clone (" + ti.getDescriptionId() + ") ended with : " + ti.getState().toString() + " because " + reason);
								attemptCopy = true;
							}
						} catch (final Exception e) {
							this.logger.error("VmCloneSource - unable to check on nvram clone.", e);
						}
					} else {
						this.logger.error("VmCloneSource - nvram clone could not find a datastore.");
						attemptCopy = true;
					}
					if (attemptCopy) {
						final FileManager fileMgr = this.destinationServiceInst.getFileManager();

						if (DatastoreUtil.copyFile(nvramPath + "/" + nvramFileName, "[" + dataStoreName + "]" + " " + vmName + "/" + vmName + ".nvram", datacenter, fileMgr)) {
							this.logger.trace("Setting nvramPath to " + (nvramPath + "/" + nvramFileName));
							this.setNvramFile(nvramPath + "/" + nvramFileName);
						} else {
							this.logger.trace("Unable to set nvramPath to " + (nvramPath + "/" + nvramFileName) + " copy must have failed.");
						}
					}
				}
			}
		} else {
			throw new KaminoException(VmCloneSource.messages.getString("vmCloneSource.unableToGetVMProperties"));
		}
	}

	VirtualDevice[] getDevice() {
		if (this.vmSnapshot != null) {
			this.logger.trace("Returning device info based on snapshot named " + this.vmSnapshot.getConfig().getName());
			return this.vmSnapshot.getConfig().getHardware().getDevice();
		}
		this.logger.trace("Returning device info based on VM.");
		return this.template.getConfig().getHardware().getDevice();
	}

	int getToolsVersion() {
		final Integer toolsVersion = this.template.getConfig().getTools().getToolsVersion();

		return (toolsVersion != null) ? toolsVersion.intValue() : 0;
	}

	boolean isThick() {
		return this.thick;
	}

	void setThick(boolean thick) {
		this.thick = thick;
	}

	public boolean hasSnapshot() {
		return this.snapshot;
	}

	public void setNvramFile(String nvramFile) {
		this.nvramFile = nvramFile;
	}

	public String getNvramFile() {
		return this.nvramFile;
	}

	public Folder getDestVmFolderMoref() {
		if (this.destVmFolder == null) {
			try {
				this.destVmFolder = VcInventory.getVmRootFolder(this.hostSystem.getParent());
			} catch (final Exception e) {
				this.logger.error("Unable to find VM root folder.");
			}
		}
		this.logger.debug("getDestVmFolderMoref will return " + this.destVmFolder);
		return this.destVmFolder;
	}

	public void setPoweredOn(boolean poweredOn) {
		this.poweredOn = poweredOn;
	}

	public boolean isPoweredOn() {
		return this.poweredOn;
	}

	public VirtualMachineSnapshot getVmSnapshot() {
		return this.vmSnapshot;
	}

	String getuUid() {
		return this.uUid;
	}

	public void setVersion(String versionString) {
		this.version = Integer.valueOf(versionString.replaceAll("vmx-0?",""));
	}

	public int getVersion() {
		return this.version;
	}
}
