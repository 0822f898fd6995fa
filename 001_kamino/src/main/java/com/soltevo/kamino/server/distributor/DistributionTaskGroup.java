package com.soltevo.kamino.server.distributor;

import com.soltevo.kamino.data.DistributionSourceInfo;
import com.soltevo.kamino.data.DistributionTargetInfo;
import com.soltevo.kamino.data.ProvisioningController;
import com.soltevo.kamino.data.VirtualMachine;
import com.soltevo.kamino.data.ZapiException;
import com.soltevo.kamino.server.BuildInfo;
import com.soltevo.kamino.server.ControllerManagerInstance;
import com.soltevo.kamino.server.duplicator.DatastoreUtil;
import com.soltevo.kamino.server.duplicator.VcConnectionManager;
import com.soltevo.kamino.server.duplicator.VcInventory;
import com.soltevo.kamino.server.duplicator.VmCloner;
import com.soltevo.kamino.server.jzapi.IPAddressUtil;
import com.soltevo.kamino.server.util.Utils2;
import com.soltevo.offtap.ControllerManager;
import com.soltevo.offtap.data.NtapController;
import com.soltevo.offtap.data.NtapInterface;
import com.vmware.vim25.DatastoreInfo;
import com.vmware.vim25.NasDatastoreInfo;
import com.vmware.vim25.TaskInfoState;
import com.vmware.vim25.VirtualMachinePowerState;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.Task;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;

/**
 * Runs one distribution: takes a snapshot of the source volume, then runs every added
 * DistributionTask on a pool of at most maxConcurrentTasks threads. Returns the tasks whose submit
 * or run threw, each mapped to its exception. An empty map means every task succeeded.
 */
public class DistributionTaskGroup implements Callable<Map<DistributionTask, Exception>>  {
    private static final Logger logger = Logger.getLogger(DistributionTaskGroup.class);
    private static ResourceBundle messages = ResourceBundle.getBundle("com.soltevo.kamino.server.i18n.MessagesBundle");

    // TODO: Convert to parameter.
    private int maxConcurrentTasks = 10;

    private DistributionSourceInfo source;
    /** The inventory. */
    private ServiceInstance serviceInstance;
    /** Linkage to controller information for each Ntap storage system */
    private ProvisioningController provController;
    private String snapshotName;
    private String snapshotActualName;
    private List<VirtualMachineInfo> vmis;
    private Task distributionTask;
    private ExecutorCompletionService<Boolean> completionService;
    private ExecutorService execService;
    private Set<DistributionTask> futureTasks;
    private Datastore datastore;

    //TODO:  Test and see if best to contact SM or PC
    private static final ControllerManager controllerManager = ControllerManagerInstance.getInstance().getControllerManager();

    /**
     * The datastore is looked up once, here. A source id that matches no NAS datastore fails
     * construction with a ZapiException, so call() can rely on datastore being non-null.
     */
    public DistributionTaskGroup(DistributionSourceInfo source, ServiceInstance serviceInstance, String snapshotName) throws ZapiException {
        this.source = source;
        this.provController = source.getController();
        this.snapshotName = snapshotName;
        vmis = new ArrayList<VirtualMachineInfo>();
        futureTasks = new HashSet<DistributionTask>();
        this.serviceInstance = serviceInstance;
        VcInventory.updateExtensionTask(serviceInstance, BuildInfo.getBuildVersion());
        // Find the VC datastore that holds the NetApp volume on which the source VMs are located (within Manager).
        datastore = findDatastore(source.getId(), serviceInstance);
        if (datastore == null) {
            throw new ZapiException(messages.getString("distributionTaskGroup.couldnotFindDatastore"));
        }
        //Task pool
        execService = Executors.newFixedThreadPool(maxConcurrentTasks, new Utils2.KaminoThreadFactory("DistributionTaskPool"));
        // Results come back in completion order, not submit order. call() reads each one to
        // record failures and drive the progress bar.
        completionService = new ExecutorCompletionService<Boolean>(execService);
    }

    public DistributionSourceInfo getSource() {
        return source;
    }

    /**
     * Destinations must be added before call() runs, because futureTasks is read only when call()
     * submits them.
     */
    public void addDestination(DistributionTargetInfo target, VcConnectionManager destinationVCConnection) {
        DistributionTask task = new DistributionTask(this, target, destinationVCConnection);
        futureTasks.add(task);
    }

    Datastore getSourceDatastore() {
        return datastore;
    }

    @Override
    public Map<DistributionTask, Exception> call() throws Exception {
        try {
            return runDistribution();
        } finally {
            execService.shutdown();
        }
    }

    private Map<DistributionTask, Exception> runDistribution() throws Exception {
        // TODO: Find a better way to do this.
        List<VirtualMachine> vms = VcInventory.getPoweredVMs(datastore, VirtualMachinePowerState.poweredOn);
        // VMs that were powered on are switched off around the snapshot and switched back on right
        // after it, also when createSourceSnapshot fails.
        VcInventory.powerVms(serviceInstance,vms, VirtualMachinePowerState.poweredOff);
        try {
            // Create source snapshot.
            createSourceSnapshot();
        } finally {
            VcInventory.powerVms(serviceInstance,vms, VirtualMachinePowerState.poweredOn);
        }
        // This runs after the snapshot, so the VMs recorded are the ones on the datastore at that
        // moment.
        rememberExistingVMs(datastore);
        // Create task for datastore refresh.
        distributionTask = DistributionManager.createTask(datastore, VmCloner.DISTRIBUTION_TASK_ID);
        // Set task state to running.
        try {
            distributionTask.setTaskState(TaskInfoState.running, null, null);
            distributionTask.updateProgress(0);
        } catch (Exception e) {
            logger.error("Could not set task state: " + e.getMessage());
            throw new ZapiException(e);
        }
        Map<DistributionTask, Exception> failedTasks = new HashMap<DistributionTask, Exception>();
        // futureTasks is a HashSet, so the order of submission is not defined.
        Map<Future<Boolean>, DistributionTask> submittedTasks = new HashMap<Future<Boolean>, DistributionTask>();
        for(DistributionTask task : futureTasks) {
            try {
                submittedTasks.put(completionService.submit(task), task);
            } catch (Exception ex) {
                failedTasks.put(task, ex);
            }
        }
        // taskCount counts every task, including ones whose submit threw. take() waits for each
        // task in turn, so if any submit failed this loop waits for a result that never arrives.
        int taskCount = futureTasks.size();
        for(int i = 0; i < taskCount; i++) {
            Future<Boolean> result = completionService.take();
            try {
                result.get();
            } catch (ExecutionException ex) {
                Throwable cause = ex.getCause();
                failedTasks.put(submittedTasks.get(result), cause instanceof Exception ? (Exception) cause : ex);
            }
            // Example: with 3 tasks, progress goes 33, 66, 100, because the division is integer
            // division.
            updateProgress((i + 1) * 100 / taskCount);
        }
        // Failures at submit time and exceptions thrown inside a task are both recorded, and either
        // marks the vCenter task failed.
        if(failedTasks.isEmpty()) {
            VcInventory.completeTask(distributionTask);
        } else {
            VcInventory.failTask(distributionTask);
        }
        return failedTasks;
    }

    private void updateProgress(int percentage) {
        try {
            // Clamps the value to 0..100 before reporting it. A failed progress update is only
            // logged and does not stop the distribution.
            percentage = Math.min(100, Math.max(0, percentage));
            distributionTask.updateProgress(percentage);
        } catch(Exception e) {
            logger.warn(e.getMessage());
        }
    }

    private void createSourceSnapshot() throws ZapiException {
        //TODO:  How to checkx whether already exists
        if (provController == null) {
            throw new ZapiException(messages.getString("distributionTaskGroup.couldNotGetControllerForSource"));
        }
        try {
            // Keeps the name the controller returns, which getSnapshotName() then hands out. That
            // name may differ from the requested snapshotName.
            snapshotActualName = controllerManager.createSnapshot(provController.getModel().getId(), source.getDatastoreVolumeName(), this.snapshotName);
        } catch (Exception ex) {
            logger.error(ex);
            throw new ZapiException(ex);
        }
    }
    
    static Datastore findDatastore(String id, ServiceInstance serviceInstance) throws ZapiException {
        return findDatastore(null, id, serviceInstance);
    }

    /**
     * Matches NAS datastores by an id of the form "<remote host address>:<remote path>". Non-NAS
     * datastores are skipped. Returns null when nothing matches, and the first match wins.
     */
    static Datastore findDatastore(NtapController controller, String id, ServiceInstance serviceInstance) throws ZapiException {
        String prefix = "findDatastore(" + (controller != null ? controller.getName() : "N/A") + ", " + id + ", " + serviceInstance + "): ";
        logger.debug(prefix + "enter");
        Datastore datastore = null;
        try {
            List<Datastore> datastores = DatastoreUtil.getDatastores(serviceInstance, null);
            for (Datastore ds : datastores) {
                DatastoreInfo dsInfo = ds.getInfo();
                if (dsInfo instanceof NasDatastoreInfo) {
                    NasDatastoreInfo nasInfo = (NasDatastoreInfo) dsInfo;
                    InetAddress remoteHost = IPAddressUtil.getInetAddress(nasInfo.getNas().getRemoteHost());
                    // The remote host is resolved and turned into its address string, so a
                    // datastore mounted by hostname can still match an id that is written with an
                    // IP.
                    String nasDatastoreId = remoteHost.getHostAddress();
                    if (controller != null) {
                        // if the remote host is an interface of the controller then we should use controller's connect IP address instead since ESX servers can only
                        // connect to data lif.
                        NtapInterface intf = (NtapInterface) controller.getInterfaces().get(remoteHost.getHostAddress());
                        if (intf != null) {
                            logger.debug(prefix + "interface " + intf + " belongs to " + controller.getName());
                            // Only the host part is replaced. Example: a datastore mounted from an
                            // interface of the controller, with path /vol/v1, yields "<connect
                            // IP>:/vol/v1".
                            nasDatastoreId = controller.getConnectIpAddress();
                        }
                    }
                    nasDatastoreId = nasDatastoreId + ":" + nasInfo.getNas().getRemotePath();
                    logger.debug(prefix + "exploring: " + nasDatastoreId);
                    if (nasDatastoreId.equals(id)) {
                        logger.debug(prefix + "match found: " + id);
                        datastore = ds;
                        break;
                    }
                }
            }
        } catch (Exception re) {
            logger.error(re);
            throw new ZapiException(re);
        }
        logger.debug(prefix + "exit");
        return datastore;
    }

    private void rememberExistingVMs(Datastore datastore) throws ZapiException {

        // Get VMs from source datastore
        com.vmware.vim25.mo.VirtualMachine[] vms = datastore.getVms();
        for (com.vmware.vim25.mo.VirtualMachine vm : vms) {
            VirtualMachineInfo vmi = new VirtualMachineInfo();
            vmi.vm = vm;
            vmi.name = vm.getConfig().getName();
            vmi.vcenterPath = vm.getConfig().getFiles().getVmPathName();
            vmi.isTemplate = vm.getConfig().isTemplate();
            // vmPathName has the form "[datastore] dir/vm.vmx", and the text after "] " is kept.
            // Without "] ", indexOf returns -1 and substring(1) drops only the first character.
            int filePathIndex = vmi.vcenterPath.indexOf("] ");
            vmi.vmxFilePath = vmi.vcenterPath.substring(filePathIndex + 2);
            vmis.add(vmi);
        }
    }
    
    protected List<VirtualMachineInfo> getVirtualMachines() {
        // Returns a copy of the list, so callers cannot change the recorded set. The
        // VirtualMachineInfo objects inside are shared, not copied.
        return new ArrayList<VirtualMachineInfo>(vmis);
    }
    
    /**
     * Stays null until call() has created the snapshot.
     */
    protected String getSnapshotName() {
        return snapshotActualName;
    }

    // Accumulate info about the virtual machines found in the source datastore.
    protected class VirtualMachineInfo {
        public com.vmware.vim25.mo.VirtualMachine vm;
        public String name;
        public String vcenterPath;
        public String vmxFilePath;
        public boolean isTemplate;
    }

}
