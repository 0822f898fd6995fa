package com.soltevo.kamino.server.duplicator;

import com.soltevo.kamino.data.DatastoreProtocol;
import com.soltevo.kamino.data.GuestCustomization;
import com.soltevo.kamino.data.ZapiException;
import com.soltevo.kamino.data.spec.DatastoreSpec;
import com.soltevo.kamino.server.ControllerManagerInstance;
import com.soltevo.kamino.server.jzapi.OnTapVersionUtil;
import com.soltevo.nvpf.api.model.common.Generated;
import com.soltevo.offtap.ControllerManager;
import com.soltevo.offtap.data.NtapController;
import com.vmware.vijava.vim25.CustomizationFault;
import com.vmware.vijava.vim25.CustomizationGuiRunOnce;
import com.vmware.vijava.vim25.CustomizationGuiUnattended;
import com.vmware.vijava.vim25.CustomizationIdentification;
import com.vmware.vijava.vim25.CustomizationLinuxPrep;
import com.vmware.vijava.vim25.CustomizationSpec;
import com.vmware.vijava.vim25.CustomizationSysprep;
import com.vmware.vijava.vim25.CustomizationSysprepText;
import com.vmware.vijava.vim25.CustomizationUserData;
import com.vmware.vijava.vim25.NasDatastoreInfo;
import com.vmware.vijava.vim25.NotFound;
import com.vmware.vijava.vim25.RuntimeFault;
import com.vmware.vijava.vim25.TaskInfoState;
import com.vmware.vijava.vim25.mo.CustomFieldsManager;
import com.vmware.vijava.vim25.mo.CustomizationSpecManager;
import com.vmware.vijava.vim25.mo.Datacenter;
import com.vmware.vijava.vim25.mo.Datastore;
import com.vmware.vijava.vim25.mo.FileManager;
import com.vmware.vijava.vim25.mo.Task;
import com.vmware.vijava.vim25.mo.VirtualMachine;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.CancellationException;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

@Generated(message = "")
public class VmCloner {

    private static ResourceBundle messages = ResourceBundle.getBundle("com.soltevo.kamino.server.i18n.MessagesBundle");
    public static String CUST_CUST_SPEC;
    public static String CUST_CUST_VMNAME_TAG;
    private ArrayList<LinkedBlockingQueue<CommandRequest>> esxCommands;
    ThreadGroup esxHostThreads;
    private static final Logger logger;
    private ControllerManager controllerManager = ControllerManagerInstance.getInstance().getControllerManager();
    Map<String, Integer> custFields;
    private Datacenter datacenter;
    private CustomizationSpecManager custSpecMgr;
    private CustomFieldsManager custFieldMgr;
    private FileManager fileMgr;
    private String repoName;
    private Task masterTask = null;
    private String nfsType = "NFS";

    private String determineSourceFile(VmdkFile original, boolean wasMoved, int sourceSisCloneCount, int diskNum) {
        // if the controller supports a constant time SIS clone and cloning from source is
        //  enabled, every clone uses the first file as its source. Otherwise the source is
        //  the file of the given SIS clone count
        boolean alwaysCloneFromSource = OnTapVersionUtil.supportsConstantTimeSisClone(original.getController()) && UserPreferences.getInstance().isCloneFromSource();
        boolean firstCloneUsedSis = original.getLocation().equals(VmdkFile.FileLocation.SAME_VOL);
        String shortSourceName = null;
        if (alwaysCloneFromSource) {
            if (firstCloneUsedSis && !wasMoved) {
                // the file was not moved and already lives on the same volume,
                //  so the original location is the source
                return original.getNtapPathToFile();
            }
            shortSourceName = String.format("%04dhd", 0);
        } else {
            shortSourceName = String.format("%04dhd", sourceSisCloneCount);
        }
        return "/vol/" + original.getDestVolQtreePathName() + "/" + repoName + "/" + shortSourceName + String.format("%04d", diskNum) + ".vmdk";
    }

    private Datastore mountAndUpdateNFSDatastore(DatastoreSpec dsSpec, NtapController controller, Datastore destDatastore, Map<String, DatastoreUtil> dsUtils) {
        //mount the new NFS datastore
        try {
            if (dsSpec.getProtocol() == DatastoreProtocol.NFS41) {
                nfsType = "NFS41";
            }
            dsUtils.get(controller.getId()).mountNFSDatastore(esxCommands, esxHostThreads, dsSpec.getGoldVolume(), nfsType);
        } catch (ZapiException e) {
            bailOut(messages.getString("vmCloner.unableToMount") + dsSpec.getGoldVolume(), e);
        }
        // we don't know what the name of the datastore is now, so we need to look for it
        destDatastore = DatastoreUtil.getDatastoreMountedAsVolume(dsSpec.getGoldVolume(),
                controllerManager.getController(controller.getId()), datacenter);
        if (destDatastore == null) {
            bailOut("Error: unable to get datastore for " + dsSpec.getGoldVolume() + ". DatastoreUtil.getDatastoreMountedAsVolume returned null.");
        }
        return destDatastore;
    }

    private void cleanUpRepo(NtapController controller, String pathToDir) {
        if (pathToDir != null) {
            try {
                controllerManager.rmdir(controller.getId(), pathToDir);
            } catch (Exception e) {
                logger.error("Unable to clean up " + pathToDir, e);
            }
        } else {
            logger.error("Unable to clean up " + pathToDir + " volume was null.");
        }
    }

    private void cleanUpRepo(Datastore destDatastore, NtapController controller, String repoName) {
        // try to delete the repo, but don't bail if we can't
        if (destDatastore.getSummary().getType().equals("NFS") || destDatastore.getSummary().getType().equals("NFS41")) {
            NasDatastoreInfo info = ((NasDatastoreInfo) destDatastore.getInfo());
            String path = DatastoreUtil.getDSVolAndQtree(controller, info);
            cleanUpRepo(controller, "/vol/" + path + "/" + repoName);
        } else {
            Task rmdir = null;
            try {
                rmdir = fileMgr.deleteDatastoreFile_Task("[" + destDatastore.getSummary().getName()
                        + "]" + repoName, datacenter);
            } catch (Exception e) {
                logger.error("Unable to clean up " + destDatastore.getSummary().getName(), e);
            }
            VcInventory.waitOnTask(rmdir);
        }
    }

    private void customizeVMs(Map<VirtualMachine, String> customizeVMs, Map<String, CustSpecCache> cachedCustSpecByName) {
        customizeVMs(customizeVMs, null, cachedCustSpecByName);
    }

    private void customizeVMs(Map<VirtualMachine, String> customizeVMs, Map<VirtualMachine, String> errorVMs, Map<String, CustSpecCache> cachedCustSpecByName) {
        int lastProgress = 75;
        int totalVMs = customizeVMs.size();
        int done = 0;
        for (VirtualMachine finishedVM : customizeVMs.keySet()) {
            customizeVM(customizeVMs.get(finishedVM), finishedVM, errorVMs, cachedCustSpecByName);
            done++;
            try {
                lastProgress = VcInventory.updateTask(done, totalVMs, 5, 95, 100, lastProgress, masterTask);
            } catch (CancellationException ise) {
                bailOut(messages.getString("vmCloner.canceled"), ise);
            }
        }
    }

    private void customizeVM(String custSpecName, VirtualMachine vm, Map<VirtualMachine, String> errorVMs, Map<String, CustSpecCache> cachedCustSpecByName) {
        CustomizationSpec custSpec = null;
        try {
            if (cachedCustSpecByName.containsKey(custSpecName)) {
                custSpec = cachedCustSpecByName.get(custSpecName).getCustSpec();
            } else {
                custSpec = custSpecMgr.getCustomizationSpec(custSpecName).getSpec();
            }
            Task task = vm.customizeVM_Task(custSpec);
            String taskResult = VcInventory.waitOnTask(task);
            if (task != null) {
                if (!task.getTaskInfo().getState().equals(TaskInfoState.success) && errorVMs != null) {
                    logger.debug("Adding this VM to second try...");
                    errorVMs.put(vm, custSpecName);
                }
            } else if (errorVMs != null) {
                logger.debug("Adding this VM to second try...");
                errorVMs.put(vm, custSpecName);
            }
            logger.info("Customization of " + vm.getName() + " result : " + taskResult);
        } catch (CustomizationFault e) {
            logger.warn("Unable to customize " + vm.getName() + " using " + custSpecName + ".", e);
            if (errorVMs != null) {
                logger.debug("Adding this VM to second try...");
                errorVMs.put(vm, custSpecName);
            }
        } catch (NotFound e) {
            logger.warn("Unable to customize " + vm.getName() + ": " + custSpecName + " not found.", e);
            if (errorVMs != null) {
                logger.debug("Adding this VM to second try...");
                errorVMs.put(vm, custSpecName);
            }
        } catch (RuntimeFault e) {
            logger.warn("Unable to customize " + vm.getName() + " using " + custSpecName + " due to RuntimeFault.", e);
            if (errorVMs != null) {
                logger.debug("Adding this VM to second try...");
                errorVMs.put(vm, custSpecName);
            }
        } catch (RemoteException e) {
            logger.warn("Unable to customize " + vm.getName() + " using " + custSpecName + " due to RemoteException.", e);
            if (errorVMs != null) {
                logger.debug("Adding this VM to second try...");
                errorVMs.put(vm, custSpecName);
            }
        }
    }

    private void applyCustomization(VirtualMachine finishedVM, GuestCustomization guestCust, Map<String, CustSpecCache> cachedCustSpecByName, Map<VirtualMachine, String> customizeSecondTry) {
        String vmName = finishedVM.getName();
        String custSpecName = guestCust.getName();
        logger.debug("applyCustomization: " + vmName + " will have " + custSpecName + " applied.");
        String domain = null;
        boolean apply = false;
        boolean cache = true;
        boolean usedVmName = false;
        boolean encodeCustSpecUTF8 = UserPreferences.getInstance().encodeCustSpecUTF8();
        if (cachedCustSpecByName.containsKey(custSpecName)) {
            apply = cachedCustSpecByName.get(custSpecName).isValidCustSpec();
        } else {
            try {
                if(encodeCustSpecUTF8) {
                    custSpecName = VcInventory.encodeUTF8(custSpecName);
                }
                if (custSpecMgr.doesCustomizationSpecExist(custSpecName)) {
                    logger.info("Customization Spec named " + custSpecName + " was found");
                    CustomizationSpec custSpec = custSpecMgr.getCustomizationSpec(custSpecName).getSpec();
                    // there are three types of possible identity objects:
                    if (custSpec.getIdentity() instanceof CustomizationSysprepText) {
                        logger.debug(custSpecName + " is a Customization Sysprep Text.");
                        CustomizationSysprepText cst = (CustomizationSysprepText) custSpec.getIdentity();
                        String value = null;
                        if(encodeCustSpecUTF8) {
                            value = VcInventory.encodeUTF8(cst.getValue());
                            logger.debug("Finished UTF-8 encode (text) for " + custSpecName);
                        } else {
                            value = cst.getValue();
                        }
                        if (guestCust.isUseVmName()) {
                            cache = false;
                            usedVmName = true;
                            logger.trace("CustomizationSysprepText:");
                            // split the text on newline and replace the ComputerName line with the VM name
                            StringBuilder sb = new StringBuilder();
                            for (String line : value.split("\\n")) {
                                if (line.contains("ComputerName")) {
                                    if (line.contains("<ComputerName>")) {
                                        sb.append("<ComputerName>" + vmName + "</ComputerName>\n");
                                    } else {
                                        sb.append("ComputerName=" + vmName + "\n");
                                    }
                                    logger.trace("*** changed ComputerName to " + vmName);
                                } else {
                                    sb.append(line + "\n");
                                }
                            }
                            value = sb.toString();
                        }
                        logger.trace("CustomizationSysprepText prepared for " + custSpecName);
                        cst.setValue(value);
                        custSpec.setIdentity(cst);
                    } else if (custSpec.getIdentity() instanceof CustomizationSysprep) {
                        logger.debug(custSpecName + " is a Customization Sysprep.");
                        String value = null;
                        // the CustomizationSysprep object has references to the
                        //  sub-elements similar to the XML layout
                        CustomizationSysprep cs = (CustomizationSysprep) custSpec.getIdentity();
                        CustomizationUserData cud = cs.getUserData();
                        if (cud != null) {
                            if (cud.getFullName() != null && !cud.getFullName().isEmpty()) {
                                value = cud.getFullName();
                                if(encodeCustSpecUTF8) {
                                    cud.setFullName(VcInventory.encodeUTF8(value));
                                }
                                else {
                                    cud.setFullName(value);
                                }
                            }
                            if (cud.getOrgName() != null && !cud.getOrgName().isEmpty()) {
                                value = cud.getOrgName();
                                if(encodeCustSpecUTF8) {
                                    cud.setOrgName(VcInventory.encodeUTF8(value));
                                }
                                else {
                                    cud.setOrgName(value);
                                }
                            }
                            if (cud.getProductId() != null && !cud.getProductId().isEmpty()) {
                                value = cud.getProductId();
                                if(encodeCustSpecUTF8) {
                                    cud.setProductId(VcInventory.encodeUTF8(value));
                                }
                                else {
                                    cud.setProductId(value);
                                }
                            }
                            cs.setUserData(cud);
                            logger.debug("Finished UTF-8 encode of CustomizationUserData for " + custSpecName + " (if requested).");
                        }
                        CustomizationGuiUnattended cgu = cs.getGuiUnattended();
                        if (cgu != null && cgu.getPassword() != null) {
                            value = cgu.getPassword().getValue();
                            if (value != null && !value.isEmpty()) {
                                if(encodeCustSpecUTF8) {
                                    cgu.getPassword().setValue(VcInventory.encodeUTF8(value));
                                    logger.debug("Finished UTF-8 encode of CustomizationGuiUnattended for " + custSpecName);
                                }
                                else {
                                    cgu.getPassword().setValue(value);
                                }
                            }
                            cs.setGuiUnattended(cgu);
                        }
                        CustomizationGuiRunOnce gro = cs.getGuiRunOnce();
                        if (gro != null && gro.getCommandList() != null) {
                            String[] values = gro.getCommandList();
                            if (values.length > 0 && encodeCustSpecUTF8) {
                                for (int i = 0; i < values.length; i++) {
                                    // encode each non-empty command
                                    value = values[i];
                                    if (value != null && !value.isEmpty()) {
                                        value = VcInventory.encodeUTF8(values[i]);
                                    }
                                    values[i] = value;
                                }
                                gro.setCommandList(values);
                                cs.setGuiRunOnce(gro);
                                logger.debug("Finished UTF-8 encode of CustomizationGuiRunOnce for " + custSpecName);
                            }
                        }
                        CustomizationIdentification ci = cs.getIdentification();
                        if (ci != null) {
                            if (ci.getDomainAdmin() != null && !ci.getDomainAdmin().isEmpty()) {
                                value = ci.getDomainAdmin();
                                if(encodeCustSpecUTF8) {
                                    ci.setDomainAdmin(VcInventory.encodeUTF8(value));
                                }
                                else {
                                    ci.setDomainAdmin(value);
                                }
                            }
                            if (ci.getJoinDomain() != null && !ci.getJoinDomain().isEmpty()) {
                                value = ci.getJoinDomain();
                                if(encodeCustSpecUTF8) {
                                    domain = VcInventory.encodeUTF8(value);
                                }
                                else {
                                    domain = value;
                                }
                                ci.setJoinDomain(domain);
                            }
                            if (ci.getJoinWorkgroup() != null && !ci.getJoinWorkgroup().isEmpty()) {
                                value = ci.getJoinWorkgroup();
                                if(encodeCustSpecUTF8) {
                                    ci.setJoinWorkgroup(VcInventory.encodeUTF8(value));
                                }
                                else {
                                    ci.setJoinWorkgroup(value);
                                }
                            }
                            if (ci.getDomainAdminPassword() != null && ci.getDomainAdminPassword().getValue() != null) {
                                value = ci.getDomainAdminPassword().getValue();
                                if (value != null && !value.isEmpty()) {
                                    if(encodeCustSpecUTF8) {
                                        ci.getDomainAdminPassword().setValue(VcInventory.encodeUTF8(value));
                                    }
                                    else {
                                        ci.getDomainAdminPassword().setValue(value);
                                    }
                                }
                            }
                            logger.debug("Finished UTF-8 encode of CustomizationIdentification for "
                                    + custSpecName + " if requested.");
                            cs.setIdentification(ci);
                        }
                        custSpec.setIdentity(cs);
                        logger.info("Finished UTF-8 encode for " + custSpecName + " (if requested).");
                    } else if (custSpec.getIdentity() instanceof CustomizationLinuxPrep) {
                        logger.debug(custSpecName + " is a Customization LinuxPrep.");
                    }
                    cachedCustSpecByName.put(custSpecName, new CustSpecCache(custSpecName, custSpec, true));
                    apply = true;
                } else {
                    logger.error("Customization Spec named " + custSpecName + " was NOT found");
                    cachedCustSpecByName.put(custSpecName, new CustSpecCache(custSpecName, false));
                    apply = false;
                }
            } catch (Exception e) {
                logger.error("Exception while looking for spec named " + custSpecName, e);
            }
        }
        if (apply) {
            customizeVM(custSpecName, finishedVM, customizeSecondTry, cachedCustSpecByName);
            if (!cache) {
                cachedCustSpecByName.remove(custSpecName);
            }
            if (usedVmName) {
                custSpecName = custSpecName + CUST_CUST_VMNAME_TAG;
            }
            try {
                custFieldMgr.setField(finishedVM, custFields.get(CUST_CUST_SPEC), custSpecName);
            } catch (RemoteException e) {
                logger.error("Unable to set customer field on " + vmName + ". " + VcInventory.getRemoteException(e));
            }
        }
    }

    private synchronized void bailOut(String message) {
        bailOut(message, null);
    }

    private synchronized void bailOut(String message, Exception e) {
        bailOut(message, e, null);
    }

}
