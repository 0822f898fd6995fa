package com.soltevo.kamino.server.duplicator;
import com.google.common.collect.Lists;
import com.soltevo.kamino.data.DatastoreProtocol;
import com.soltevo.kamino.data.LoggerLogLevel;
import com.soltevo.kamino.data.ZapiException;
import com.soltevo.kamino.data.spec.DatastoreSpec;
import com.soltevo.kamino.data.spec.VmFileSpec;
import com.soltevo.kamino.server.BuildInfo;
import com.soltevo.kamino.server.ControllerManagerInstance;
import com.soltevo.nvpf.api.model.common.Generated;
import com.soltevo.offtap.ControllerManager;
import com.vmware.vijava.vim25.ManagedObjectReference;
import com.vmware.vijava.vim25.TaskInfo;
import com.vmware.vijava.vim25.TaskInfoState;
import com.vmware.vijava.vim25.VirtualDevice;
import com.vmware.vijava.vim25.VirtualDeviceConfigSpec;
import com.vmware.vijava.vim25.VirtualDeviceConfigSpecOperation;
import com.vmware.vijava.vim25.VirtualDisk;
import com.vmware.vijava.vim25.VirtualDiskFlatVer1BackingInfo;
import com.vmware.vijava.vim25.VirtualDiskFlatVer2BackingInfo;
import com.vmware.vijava.vim25.VirtualDiskSparseVer1BackingInfo;
import com.vmware.vijava.vim25.VirtualDiskSparseVer2BackingInfo;
import com.vmware.vijava.vim25.VirtualSCSIController;
import com.vmware.vijava.vim25.mo.Datacenter;
import com.vmware.vijava.vim25.mo.FileManager;
import com.vmware.vijava.vim25.mo.ManagedEntity;
import com.vmware.vijava.vim25.mo.ServiceInstance;
import com.vmware.vijava.vim25.mo.Task;
import com.vmware.vijava.vim25.mo.TaskManager;
import com.vmware.vijava.vim25.mo.util.MorUtil;
import java.rmi.RemoteException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

@Generated(message = "")
public class VmCloner {

    private static ResourceBundle messages = ResourceBundle.getBundle("com.soltevo.kamino.server.i18n.MessagesBundle");
    public static String prodName = VmCloner.messages.getString("vmCloner.provisioningAndCloningCapability");
    public static String version = BuildInfo.getBuildVersion();
    public static String VM_NDMP_SUBTASK_ID;
    public static String VMDK_SUBTASK_ID;

    /**
     * Suffix of a VMDK descriptor file name, replaced to get the flat file name
     */
    private static final Pattern vmdkSufix;
    
    /**
     * The possible ways that files can be copied
     */
    public enum ZapiFileCmd  {NDMP, CLONE, MV};

    private static final Logger logger;

    private ControllerManager controllerManager = ControllerManagerInstance.getInstance().getControllerManager();
    private VcConnectionManager vcConnectionMgr;
    private ServiceInstance serviceInst;
    private Datacenter datacenter;
    private FileManager fileMgr;
    private TaskManager taskMgr;
    private String vcUname;
    private String containerMoref;
    
    /**
     * Everything non-disk/SCSI controller device sent through VirtualDiskfactory
     */
    List<VirtualDevice>  nonDiskDevices;
    
    VmCloneSource  templateInfo;

    private Task masterTask = null;
    private Set<Task> zapiCopyTasks = new HashSet<>();
    private Task cloneTask = null;

    private void createCloneTask(){
        TaskInfo cloneTaskInfo = null;
        try {
            cloneTaskInfo = taskMgr.createTask(templateInfo.getVirtualMachine(), VMDK_SUBTASK_ID, vcUname, true, masterTask.getTaskInfo().getKey());
        } catch (Exception e) {
            try {
                ManagedEntity destination = VcInventory.getMe(serviceInst, containerMoref);
                cloneTaskInfo = taskMgr.createTask(VcInventory.getDatacenter(destination), VMDK_SUBTASK_ID, vcUname, true, masterTask.getTaskInfo().getKey());
            } catch (Exception e1) {
                logger.warn("Unable to create clone task.", e1);
            }
        }
        if (cloneTaskInfo != null) {
            cloneTask = (Task)MorUtil.createExactManagedObject(serviceInst.getServerConnection(), cloneTaskInfo.getTask());
            if (cloneTask != null ) {
                try {
                    cloneTask.setTaskState(TaskInfoState.running, null, null);
                } catch (Exception e) {
                    logger.fatal("Unable to set clone virtual disk task to running.", e);
                }
            } else {
                logger.warn("Unable to create clone virtual disk task.");
            }
        } else {
            logger.warn("Unable to create clone virtual disk task.");
        }
    } 

    /**
     * Copy a VMFS file from vSourceFlat to vDestFlat
     */
    private String copyVMFSFiles(final String vShortSourceName, final String vSourceFlat, final String vDestFlat) {
        try {  
            logger.debug("Starting VMFS copy of " + vSourceFlat + " to " + vDestFlat);

            Task cp = null;
            synchronized(serviceInst) {
                cp = fileMgr.copyDatastoreFile_Task(vSourceFlat, datacenter, vDestFlat, datacenter, false);
            }
            VcInventory.waitOnTask(cp);

        } catch (RemoteException e) {
            bailOut(messages.getString("vmCloner.unableToCopy") + vSourceFlat + " " + vDestFlat + messages.getString("vmCloner.becauseOfRemoteException")
                    + VcInventory.getRemoteException(e), e);
        }   
        return "VMFS copy of : " + vSourceFlat + " to " + vDestFlat + " has finished.";
    }

    /**
     * Moves or copies the source VMDK file to the destination VMDK file and returns 
     * the destination VmdkFile.
     * @param vmdkFile
     * @param repoName -- the destination dir
     * @param shortDestName
     * @param copy -- false to move
     * @return
     */
    private VmdkFile moveOrCopyVmdk(final VmdkFile vmdkFile, final String repoName, final String shortDestName, boolean copy) {
        logger.debug("Enter moveOrCopyVmdk with " + shortDestName + " copy=" + copy);
        logger.trace(vmdkFile);
        VmdkFile returnMe = null;
        String vDestFlat = null;
        Task zapiCopyTask = null;
        String zDestDesc = null;   

        // Derive the flat file name from the descriptor file name.
        Matcher m = vmdkSufix.matcher(vmdkFile.getFileName());
        String vSourceFlat = m.replaceAll("-flat.vmdk");
        zDestDesc = "/vol/" + vmdkFile.getDestVolQtreePathName() + "/" + repoName + "/" + shortDestName + ".vmdk";
        ZapiFileCmd command = ZapiFileCmd.NDMP;
        TaskInfo zapiCopyTaskInfo = null;

        /*
         * Only for VmdkFile.FileLocation.SAME_CONTROLLER and VmdkFile.FileLocation.SAME_VOL, 
         * on a controller supporting file moves, can the controller copy, clone or move the file.
         */
        if (!vmdkFile.getLocation().equals(VmdkFile.FileLocation.SAME_CONTROLLER) && !vmdkFile.getLocation().equals(VmdkFile.FileLocation.SAME_VOL)
                || !vmdkFile.getController().supportsFileMove()) {
            assert !copy : messages.getString("vmCloner.copyCannotBeTrue");
            /*
             * Do the move now NOT NDMPcopy
             */
            vDestFlat    = "[" + vmdkFile.getDestDatastoreName() + "]" + repoName + "/" + shortDestName + "-flat.vmdk";
            try {
                /*
                 * Do a vmdk move
                 * even if the location is SAME_CONTROLLER, since we have to move the flat file
                 */
                if (vmdkFile.getLocation().equals(VmdkFile.FileLocation.SAME_CONTROLLER) || vmdkFile.getLocation().equals(VmdkFile.FileLocation.SAME_VOL) ) {

                    try {
                        /*
                         *  returnMe is set to the destination vmdk file
                         */
                        returnMe = new VmdkFile(zDestDesc, vmdkFile.getController(), serviceInst); 
                    } catch (ZapiException e1) {
                        bailOut(messages.getString("vmCloner.unableToSetVmdkFileFor") + zDestDesc, e1, vmdkFile.getController().getId());
                    }	 
                    synchronized(vmdkFile.getController()) {
                        vmdkFile.loadVmdkDesc();
                    }
                }         
                synchronized(serviceInst) {
                    try {
                        VcInventory.moveFileVcfm(fileMgr, vSourceFlat, datacenter, vDestFlat, datacenter, false);
                    } catch (IllegalStateException e) {
                        bailOut(messages.getString("vmCloner.failedMoveOf") + vSourceFlat + messages.getString("vmCloner.to") + vDestFlat + ".");
                    }	

                    // The flat file has been moved, delete the vmdk file:
                    fileMgr.deleteDatastoreFile_Task(vmdkFile.getFileName(), datacenter);
                }
            } catch (RemoteException e) {
                bailOut(messages.getString("vmCloner.unableToMv") + vSourceFlat + " " + vDestFlat + messages.getString("vmCloner.becauseOfRemoteException")
                        + VcInventory.getRemoteException(e), e, vmdkFile.getController().getId());
            } catch (Exception e) {
                bailOut(messages.getString("vmCloner.unableToMv") + vSourceFlat + " " + vDestFlat + 
                        messages.getString("vmCloner.becauseOfZapiException"), e, vmdkFile.getController().getId());
            }
            /*
             * regardless of the type of controller used within, 
             * if the copy succeeds, returnMe must point to the destination  
             */
            try {
                if (returnMe == null){
                    /*
                     * we have not created returnMe yet
                     */
                    returnMe = new VmdkFile("[" + vmdkFile.getDestDatastoreName() + "]" + repoName + "/" + shortDestName+ ".vmdk", vmdkFile.getLocation(), 
                            vmdkFile.getControllerKey(), vmdkFile.getUnitNumber(),
                            vmdkFile.getDestDatastore(), vmdkFile.getDiskMode(), vmdkFile.getController(), serviceInst, 
                            vmdkFile.getBacking() , vmdkFile.getCapacityInKB(), vmdkFile.getDiskId());	
                } else{
                    /*
                     * since returnMe has been set to the destination vmdk file
                     */
                    returnMe.setDescFileData(vmdkFile.getDescFileData(), shortDestName);
                    returnMe.setDatastore(vmdkFile.getDestDatastore()); 
                    returnMe.setFileName("[" + vmdkFile.getDestDatastoreName() + "]" + repoName + "/" + shortDestName+ ".vmdk");
                }
            } catch (Exception e1) {
                bailOut(messages.getString("vmCloner.unableToSetVmdkFileFor") + shortDestName + ".vmdk", e1, vmdkFile.getController().getId());
            }    

            // done.
            return returnMe;
        }
        /*
         * Do the NDMPcopy, clone or move
         */
        /*
         * Create a task for the ndmpcpy
         */
        if (copy){
            try {
                zapiCopyTaskInfo = taskMgr.createTask(templateInfo.getVirtualMachine(), VM_NDMP_SUBTASK_ID, vcUname, false);
            } catch (Exception e) {
                try {
                    ManagedEntity destination = VcInventory.getMe(serviceInst, containerMoref);
                    zapiCopyTaskInfo = taskMgr.createTask(VcInventory.getDatacenter(destination), VM_NDMP_SUBTASK_ID, vcUname, true);
                } catch (Exception e1) {
                    logger.warn("Unable to create ndmpcopy task.", e1);
                }
            }
            zapiCopyTask = getNdmpCopyTask(zapiCopyTaskInfo, vmdkFile.getController());
            if (vmdkFile.getLocation().equals(VmdkFile.FileLocation.SAME_VOL)){
                //	 if can clone
                command = ZapiFileCmd.CLONE;
            } else { // can NOT clone + on same controller
                command = ZapiFileCmd.NDMP;
            }
        }
        else {
            command = ZapiFileCmd.MV;
        }
        try {
            synchronized (vmdkFile.getController()) {
                zapiCpVmdk(vmdkFile.getNtapPathToFile(), zDestDesc, command, vmdkFile.getController(), zapiCopyTask, true, vmdkFile.getCapacityInKB());
            }
        } catch (Exception e) {
            if (zapiCopyTaskInfo != null) {
                VcInventory.failTask(zapiCopyTask);
                zapiCopyTasks.remove(zapiCopyTask);
            }
            bailOut("Unable to copy " + vmdkFile.getNtapPathToFile() +  " " + zDestDesc + " using " + command.toString());
        }    
        /*
         * regardless of the type of controller used within, 
         * if the copy succeeds, returnMe must point to the destination
         */
        try {
            returnMe = new VmdkFile(zDestDesc, vmdkFile.getController(), serviceInst);
        } catch (ZapiException e1) {
            bailOut(messages.getString("vmCloner.unableToSetVmdkFileFor") + zDestDesc, e1, vmdkFile.getController().getId());
        }

        try {
            synchronized(vmdkFile.getController()) {
                vmdkFile.loadVmdkDesc();
                returnMe.setDescFileData(vmdkFile.getDescFileData(), vmdkFile.getShortName());
                if (command.equals(ZapiFileCmd.MV)) {
                    controllerManager.fileDeleteFile(vmdkFile.getController().getId(), vmdkFile.getNtapPathToFile());
                }
            }
        } catch (Exception e1) {
            bailOut(messages.getString("vmCloner.unableToSetVmdkFileFor") + zDestDesc, e1, vmdkFile.getController().getId());
        }
        if (zapiCopyTaskInfo != null) {
            try {
                VcInventory.completeTask(zapiCopyTask);
                zapiCopyTasks.remove(zapiCopyTask);
            } catch (Exception e) {
                logger.error("Unable to set task to complete.", e);
                try {
                    synchronized(vmdkFile.getController()) {
                        controllerManager.emsLogger(vmdkFile.getController().getId(), "Unable set ndmpcopy task to complete.", LoggerLogLevel.error.zapiEmsLevel(), prodName, version);
                    }
                } catch (Exception x) {
                    logger.error("Unable to log message to EMS on controller " + vmdkFile.getController().getName() , x);
                }
            }
        }

        return returnMe;
    }

    /**
     * Get the VMDK disks from the given VirtualDevice array.
     * 
     * @param vDevs
     * @return TreeMap of VMDK Files indexed by disk number
     */
    private TreeMap<Integer, VmdkFile> getVmDisks(VirtualDevice[] vDevs){
        TreeMap<Integer, VmdkFile> vmdkFiles = new TreeMap<Integer, VmdkFile>();
        loadStorageDevs(vDevs, null, null, vmdkFiles, null, null);
        return vmdkFiles;
    }

    /**
     * This method will check whether the copied NFS file uses an MBR partition
     * and, if so, post an alignment event when it is not aligned.
     * 
     * @param source
     * @param afterCopyToNfs
     */
    private void checkAlignment(VmdkFile source, VmdkFile afterCopyToNfs) {
        if (afterCopyToNfs != null && source.getDestDatastoreProto().equals(DatastoreProtocol.NFS)) {
            try {	    			
                if (afterCopyToNfs.isMbr()) {
                    logger.debug(afterCopyToNfs.getNtapPathToFile() + " is using  MBR partition.");

                    try {
                        synchronized(source.getController()) {
                            if (! afterCopyToNfs.isAligned()) {
                                VcInventory.postAlignmentEvent(serviceInst, templateInfo.getVirtualMachine(), source.getFileName(), masterTask.getTaskInfo());
                            }
                        } 
                    } catch (Exception e) {
                        logger.error(afterCopyToNfs.getNtapPathToFile() + " not checked.", e);
                    }
                }    	
                else {
                    logger.debug(afterCopyToNfs.getNtapPathToFile() + " is NOT using  MBR partition, no alignment check.");
                }
            }    		    	    			
            catch (Exception uoe) {
                logger.debug("Exception checking or posting alignment.", uoe);
            }
        }
    }    

    /**
     * This method will set a file reservation on the copied NFS file.
     * 
     * @param source
     * @param afterCopyToNfs
     */
    private void setFileReservation(VmdkFile source, VmdkFile afterCopyToNfs) {
        if (afterCopyToNfs != null && source.getDestDatastoreProto().equals(DatastoreProtocol.NFS)) {
            String path = afterCopyToNfs.getNtapPathToFileBlob();
            try {
                controllerManager.setFileReservation(source.getController().getId(), path, true);
            } catch (Exception ex) {
                logger.error("Failed to set file reservation", ex);
            }
        }
    }

    /**
     * Loads scsiConfigSpecs, vcontrollers and vmdkfiles with the device of a virtual machine
     * @param vDevs  the list of devices of a virtual machine
     * @param scsiConfigSpecs a return list of all scsi config specs in the list.  Can be null .
     * @param vcontrollers   return list of mapping between bus and controller.  Can be null.
     * @param vmdkFiles   return mapping between disk and vmdk.  Can be null.
     * @param files  list of file specs; a spec with the default datastore spec is added for every disk not in it.  Can be null. 
     * @param defaultDatastoreSpec  datastore spec for the default spec.  Can be null if files is null.
     * @return return the nonDisk devices anyway
     */
    private List<VirtualDevice> loadStorageDevs(VirtualDevice[] vDevs, 
            List<VirtualDeviceConfigSpec> scsiConfigSpecs, TreeMap<Integer, VirtualSCSIController> vcontrollers, Map<Integer, VmdkFile> vmdkFiles, List<VmFileSpec> files, DatastoreSpec defaultDatastoreSpec) {
        Integer disk = 0;
        List<VirtualDevice> nonDiskDevices = Lists.newArrayList();
        for (VirtualDevice vd: vDevs) {
            if (vd instanceof VirtualSCSIController || vd instanceof VirtualDisk) {
                if (scsiConfigSpecs != null) {
                    VirtualDeviceConfigSpec vdcs = new VirtualDeviceConfigSpec();
                    vdcs.setDevice(vd);
                    vdcs.setOperation(VirtualDeviceConfigSpecOperation.remove);
                    scsiConfigSpecs.add(vdcs);
                }
                if (vd instanceof VirtualSCSIController) {
                    if (vcontrollers != null) {
                        VirtualSCSIController vsc = (VirtualSCSIController)vd;
                        vsc.setDevice(new int[0]);
                        vcontrollers.put(vsc.getBusNumber(), vsc);
                    }
                }
                else {
                    VirtualDisk vDisk = (VirtualDisk)vd;
                    String fileName = null;
                    String diskMode = null;
                    Long capacityInKB = 0L;
                    String backing = null;
                    int diskId = vd.getKey();
                    ManagedObjectReference thisDS = null;
                    if (vDisk.getBacking() instanceof VirtualDiskFlatVer2BackingInfo) {
                        logger.debug("disk backing is VirtualDiskFlatVer2");
                        VirtualDiskFlatVer2BackingInfo vDiskFlat2 = (VirtualDiskFlatVer2BackingInfo)vDisk.getBacking();
                        thisDS    = vDiskFlat2.getDatastore();
                        fileName = vDiskFlat2.getFileName();
                        diskMode  = vDiskFlat2.getDiskMode();
                        capacityInKB = vDisk.getCapacityInKB();
                        backing = "VirtualDiskFlatVer2BackingInfo";
                    } 
                    else if (vDisk.getBacking() instanceof VirtualDiskSparseVer2BackingInfo) {
                        logger.debug("disk backing is VirtualDiskSparseVer2");
                        VirtualDiskSparseVer2BackingInfo vDiskFlat2s = (VirtualDiskSparseVer2BackingInfo)vDisk.getBacking();
                        thisDS    = vDiskFlat2s.getDatastore();
                        fileName = vDiskFlat2s.getFileName();
                        diskMode  = vDiskFlat2s.getDiskMode();
                        capacityInKB = vDisk.getCapacityInKB();
                        backing = "VirtualDiskSparseVer2BackingInfo";
                    }
                    else if (vDisk.getBacking() instanceof VirtualDiskFlatVer1BackingInfo) { 
                        logger.debug("disk backing is VirtualDiskFlatVer1");
                        VirtualDiskFlatVer1BackingInfo vDiskFlat1 = (VirtualDiskFlatVer1BackingInfo) vDisk.getBacking();
                        if (vDiskFlat1.getSplit()) {
                            bailOut(messages.getString("vmCloner.virtualDiskSparseVer1NotSupported"));
                        } else { 
                            thisDS    = vDiskFlat1.getDatastore();
                            fileName = vDiskFlat1.getFileName();
                            diskMode  = vDiskFlat1.getDiskMode();
                            capacityInKB = vDisk.getCapacityInKB();
                            backing = "VirtualDiskFlatVer1BackingInfo";
                        }
                    } 
                    else if (vDisk.getBacking() instanceof VirtualDiskSparseVer1BackingInfo) {                     
                        logger.debug("disk backing is VirtualDiskSparseVer1");
                        VirtualDiskSparseVer1BackingInfo vDiskFlat1s = (VirtualDiskSparseVer1BackingInfo) vDisk.getBacking();
                        if (vDiskFlat1s.getSplit()) {
                            bailOut(messages.getString("vmCloner.virtualDiskSparseVer1NotSupported"));
                        }
                        else {
                            thisDS    = vDiskFlat1s.getDatastore();
                            fileName = vDiskFlat1s.getFileName();
                            diskMode  = vDiskFlat1s.getDiskMode();
                            capacityInKB = vDisk.getCapacityInKB();
                            backing = "VirtualDiskFlatVer1BackingInfo";
                        }
                    }
                    else {
                        bailOut (vDisk.getBacking().getClass().getName() + messages.getString("vmCloner.isAnUnsupportedType"));
                    }
                    if (files != null) {
                        boolean found = false;
                        for (VmFileSpec vfs: files) {
                            if (vfs.getSourcePath().equals(fileName)) {
                                found = true;
                                break;
                            }
                        }
                        if (! found) {
                            files.add(new VmFileSpec(fileName, defaultDatastoreSpec));
                        }
                    }
                    if (vmdkFiles != null) {
                        try {
                            vmdkFiles.put(disk, new VmdkFile(fileName, VmdkFile.FileLocation.UNKNOWN, vDisk.getControllerKey().toString(), vDisk.getUnitNumber().toString(), 
                                    thisDS, diskMode, null, vcConnectionMgr.getServiceInstance(), backing, capacityInKB, diskId));
                        } catch (ZapiException e) {
                            bailOut(messages.getString("vmCloner.unableToCreateVmdkFileFor") + fileName);
                        }
                    }
                    disk++;
                }
            }  else {
                nonDiskDevices.add(vd);
            }
        }
        return nonDiskDevices;
    }
}
