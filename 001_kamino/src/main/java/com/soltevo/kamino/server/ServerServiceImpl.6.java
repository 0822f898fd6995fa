package com.soltevo.kamino.server;

import com.google.common.collect.Lists;
import com.soltevo.kamino.data.LDAPException;
import com.soltevo.kamino.data.VMWareSession;
import com.soltevo.kamino.data.ZapiException;
import com.soltevo.kamino.data.spec.ConnectionBrokerSpec;
import com.soltevo.kamino.server.duplicator.VcInventory;
import com.soltevo.kamino.server.duplicator.VmCloner;
import com.soltevo.kamino.server.view.DesktopSource;
import com.soltevo.kamino.server.view.ViewPool;
import com.soltevo.kamino.server.view.ViewServerInfo;
import com.soltevo.nvpf.subplugin.tools.SubPluginResourceManager;
import com.soltevo.offtap.utils.StringUtils;
import com.vmware.vijava.vim25.ManagedObjectReference;
import com.vmware.vijava.vim25.TaskInfo;
import com.vmware.vijava.vim25.TaskInfoState;
import com.vmware.vijava.vim25.VirtualDevice;
import com.vmware.vijava.vim25.VirtualEthernetCard;
import com.vmware.vijava.vim25.mo.ClusterComputeResource;
import com.vmware.vijava.vim25.mo.ComputeResource;
import com.vmware.vijava.vim25.mo.Datacenter;
import com.vmware.vijava.vim25.mo.Folder;
import com.vmware.vijava.vim25.mo.InventoryNavigator;
import com.vmware.vijava.vim25.mo.ManagedEntity;
import com.vmware.vijava.vim25.mo.ResourcePool;
import com.vmware.vijava.vim25.mo.ServiceInstance;
import com.vmware.vijava.vim25.mo.Task;
import com.vmware.vijava.vim25.mo.TaskManager;
import com.vmware.vijava.vim25.mo.VirtualMachine;
import com.vmware.vijava.vim25.mo.util.MorUtil;
import com.vmware.vijava.vim25.mo.util.PropertyCollectorUtil;
import java.io.File;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import javax.servlet.http.HttpServlet;

import org.apache.commons.lang.ArrayUtils;
import org.apache.log4j.Logger;

public class ServerServiceImpl extends HttpServlet {
    
    private static Logger logger = Logger.getLogger(ServerServiceImpl.class);
    private static ResourceBundle messages = ResourceBundle.getBundle("com.soltevo.kamino.server.i18n.MessagesBundle");
    
    /**
     * Talks with VMware view to determine the virtual center GUID using the VMware view information provided.
     * 
     * @param session VMware session
     * @param host View Connection Server
     * @param domain View domain
     * @param username View connection server username
     * @param password View connection server password
     * 
     * @return vcdn the virtual center GUID
     * @throws LDAPException if there is a failure talking to VMware view
     * @throws ZapiException if there is a failure of some kind
     */
    public String getVirtualCenterGUID(VMWareSession session, String host, String domain, String username, String password) throws LDAPException, ZapiException {
        
        // All four View credentials are required. An empty or null value fails before any
        // connection is attempted.
        if (StringUtils.isEmpty(host) || StringUtils.isEmpty(domain) || StringUtils.isEmpty(username) || StringUtils.isEmpty(password)) {
            throw new ZapiException(messages.getString("serverServiceImpl.missingRequiredFields"));
        }
        
        logger.debug("Getting the virtual center GUID using host: " + host + "; domain: " + domain + "; username: " + username);
        
        ServiceInstance si = getServiceInstance(session);

        // The vCenter host names and addresses are passed along so View can match its configured
        // vCenter entry against this one.
        return ViewServerInfo.getVirtualCenterGUID(host, domain, username, password, getAddresses(si));
        
    }
    
    /**
     * Talks with VMware view to determine what names of the existing pools so they can be selected.
     * 
     * @param session VMware session
     * @param host View Connection Server
     * @param domain View domain
     * @param username View connection server username
     * @param password View connection server password
     * @param manualPoolsOnly true to display manual pools only otherwise display other types
     * 
     * @return the names of the existing pools
     * @throws LDAPException if there is a failure talking to VMware view
     * @throws ZapiException if there is a failure of some kind
     */
    public List<String> getExistingViewPoolNames(VMWareSession session, String host, String domain, String username, String password, boolean manualPoolsOnly) throws LDAPException, ZapiException {
        
        if (StringUtils.isEmpty(host) || StringUtils.isEmpty(domain) || StringUtils.isEmpty(username) || StringUtils.isEmpty(password)) {
            throw new ZapiException(messages.getString("serverServiceImpl.missingRequiredFields"));
        }
        
        logger.debug("Attempting to get existing pool names using host: " + host + "; domain: " + domain + "; username: " + username);
        
        List<ViewPool> pools = ViewServerInfo.getPools(host, domain, username, password, manualPoolsOnly);
        
        logger.debug("View server knows of the following pools: " + pools);
        
        // Filter out any pools we don't know about.  Only return pools that match the VC
        String vcdn = null;
        if (session != null)
            vcdn = getVirtualCenterGUID(session, host, domain, username, password);
        
        List<String> poolNames = Lists.newArrayList();
        for (ViewPool pool : pools) {
            // A pool is kept only if its vcdn equals this vCenter's GUID.
            if (session != null && !pool.getVcdn().equals(vcdn))
                continue;
            
            poolNames.add(pool.getName());
        }
        
        logger.debug("Returning only the following pools: " + poolNames);
        
        return poolNames;
    }
    
    private Set<String> getAddresses(ServiceInstance si) {
        String host = si.getServerConnection().getUrl().getHost();
        
        return getAddresses(host);
    }
    
    /*
     * Returns the host names and ip addresses of the hostOrIpAddress and of the local non-loopback interfaces
     */
    private Set<String> getAddresses(String hostOrIpAddress) {
        logger.debug("Entering getAddresses");
        Set<String> names = new HashSet<String>();
        try {
            logger.debug("Getting addresses for host: " + hostOrIpAddress);
            
            InetAddress[] addresses = InetAddress.getAllByName(hostOrIpAddress);
            
            for (InetAddress address : addresses) {
                names.add(address.getHostName());
                names.add(address.getHostAddress());
            }
            
            logger.debug("Getting additional network interfaces that may be used");
            
            Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces();
            while (e.hasMoreElements()) {
                NetworkInterface networkInterface = e.nextElement();
                
                for (InterfaceAddress interfaceAddress : networkInterface.getInterfaceAddresses()) {
                    // Loopback addresses are excluded because they cannot identify this machine to
                    // a remote View server.
                    if (!interfaceAddress.getAddress().isLoopbackAddress()) {
                        names.add(interfaceAddress.getAddress().getHostName());
                        names.add(interfaceAddress.getAddress().getHostAddress());
                    }
                } 
            }
        } catch (Exception ex) {
            logger.error("Error getting the addresses", ex);
        }
        
        logger.debug("Returning addresses: " + names);
        
        return names;
    }
    
    private void setDestroying(boolean destroying) {
        logger.debug("Setting the destroying flag to: " + destroying);
        // The flag lives in the servlet context, so it is shared by every servlet instance in the
        // web application.
        getServletContext().setAttribute("destroying", destroying);
    }

    public boolean isDestroying() {
        // An unset flag is stored as false on first read, so the cast below never sees null.
        if (getServletContext().getAttribute("destroying") == null) {
            setDestroying(false);
        }
        
        return (Boolean)getServletContext().getAttribute("destroying");
    }

    private void setCloning(boolean cloning) {
        logger.debug("Setting the cloning flag to: " + cloning);
        getServletContext().setAttribute("cloning", cloning);
    }

    public boolean isCloning() {
        
        if (getServletContext().getAttribute("cloning") == null) {
            setCloning(false);
        }
        
        return (Boolean)getServletContext().getAttribute("cloning");
    }

    private void setProvisioning(boolean provisioning) {
        logger.debug("Setting the provisioning flag to : " + provisioning);
        getServletContext().setAttribute("provisioning", provisioning);
    }

    public boolean isProvisioning() {
    	logger.info("isProvisioning: Entered");
        // The provisioning flag follows the same rule: if it is unset, false is stored and
        // returned.
        if (getServletContext().getAttribute("provisioning") == null) {
            setProvisioning(false);
            logger.info("isProvisioning: Finished");

            return false;
        } else {
        	Boolean isProvInProgress = (Boolean)getServletContext().getAttribute("provisioning");
        	logger.info("isProvisioning: Finished");

        	return isProvInProgress;
        }
    }
    
    //--------------------------------------------------------------------------
    //
    //    Post-clone operations - import files
    //
    //--------------------------------------------------------------------------
    
    /*
     * Runs various post clone operations.
     */
    private void postCloneOperations(ServiceInstance si, String destinationMor, ArrayList<String> vmsForImport, ConnectionBrokerSpec connectionBrokerSpec, boolean createCSVFile) {
        logger.debug("Entering postCloneOperations");
                
        ManagedEntity destination;
        ManagedEntity datacenter;

        // Look up the destination entity and find its datacenter
        destination = VcInventory.getMe(si, destinationMor);
        // The cast to Datacenter in createCSVFile relies on getDatacenter returning a Datacenter
        // entity.
        datacenter = VcInventory.getDatacenter(destination); 
        logger.debug("datacenter: " + datacenter);
        
        if (createCSVFile) {
            createCSVFile(si, (Datacenter)datacenter, vmsForImport, destination);
        }

        // Import runs only when a broker spec is given. The CSV file is written independently of
        // it.
        if (connectionBrokerSpec != null) {
            performImport(si, connectionBrokerSpec, datacenter, vmsForImport);
        }
        
        logger.debug("Exiting postCloneOperations");
    }
    
    /**
     * Performs the import tasks
     * @param si virtual center session.
     * @param connectionBrokerSpec connection broker.
     * @param datacenter datacenter that will have this import job.
     * @param vmsForImport a list of vms that will be imported.
     */
    private void performImport(ServiceInstance si, ConnectionBrokerSpec connectionBrokerSpec, ManagedEntity datacenter, List<String> vmsForImport) {
        logger.trace("performImport: entry");
        
        TaskManager taskManager = si.getTaskManager();
        
        //create a import task in vc.
        Task importFileTask = null;
        try {
            // Create a task and set it to running
            TaskInfo importFileTaskInfo = taskManager.createTask(datacenter, VmCloner.IMPORT_FILE_TASK_ID, null, true);
            // If everything is working correctly it should not be null and should contain the task.
            
            if (importFileTaskInfo != null && importFileTaskInfo.getTask() != null) {
                importFileTask = (Task)MorUtil.createExactManagedObject(si.getServerConnection(), importFileTaskInfo.getTask());
                if (importFileTask == null) {
                    logger.error("Unable to create import file task");
                }
            } else {
                logger.error("Unable to create import file task");
            }
            
            if (importFileTask != null) {
                logger.debug("Setting the importFileTask to running");
                importFileTask.setTaskState(TaskInfoState.running, null, null);
            }
        } catch (Exception ex) {
            logger.error("Unable to create import file task in VC." , ex);
        } 

        try {
            // Only the listed View versions go through the View LDAP import. Every other broker
            // type gets a XenDesktop import file.
            switch (connectionBrokerSpec.getType()) {
            case VMWARE_VIEW_4_5:
            case VMWARE_VIEW_4_6:
            case VMWARE_VIEW_5_0:
            case VMWARE_VIEW_5_1:
            case VMWARE_VIEW_5_2:
                performViewImport(si, (Datacenter)datacenter, connectionBrokerSpec, vmsForImport);
                break;
            default:
                createXenImportFile(si, vmsForImport, connectionBrokerSpec.getDomain(), connectionBrokerSpec.getConnectionName());
                break;
            }

            if (importFileTask != null) {
                logger.debug("Setting the importFileTask to success");
                importFileTask.setTaskState(TaskInfoState.success, null, null);
            }
        } catch (Exception ex) {
            logger.debug("Failed to import properly", ex);
            //update the progress back in vSphere
            if (importFileTask != null) {
                try {
                    logger.debug("Setting the importFileTask to error");
                    importFileTask.setTaskState(TaskInfoState.error, null, null);
                } catch(Exception e) {
                    logger.error("Unable to set the task state for the create import file task", e);
                }
            }
        }
        
        logger.trace("performImport: exit");
    }

    /**
     * Performs the import tasks via performImport
     * @param si virtual center session.
     * @param connectionBrokerSpec connection broker.
     * @param datacenterMor managed object reference of an entity whose datacenter will have this import job.
     * @param vmsForImport a list of vms that will be imported.
     */
    public void performImport(ServiceInstance si, ConnectionBrokerSpec connectionBrokerSpec, String datacenterMor, List<String> vmsForImport) {

        ManagedEntity destination;
        ManagedEntity datacenter;

        // Look up the entity and find its datacenter
        destination = VcInventory.getMe(si, datacenterMor);
        datacenter = VcInventory.getDatacenter(destination); 
        logger.debug("datacenter: " + datacenter);

        performImport(si, connectionBrokerSpec, datacenter, vmsForImport);    
    }

    /**
     * Performs the view import.
     */
    private void performViewImport(ServiceInstance si, Datacenter datacenter, ConnectionBrokerSpec connectionBrokerSpec, List<String> vmNames) throws LDAPException {

        logger.debug("Entering performViewImport");
        
        try {
            ManagedEntity[] vms = new InventoryNavigator(si.getRootFolder()).searchManagedEntities("VirtualMachine");
            // retrieveProperties returns one Hashtable per entry of vms in the same order. That is
            // why vms[i] and meInfo[i] describe the same VM.
            Hashtable[] meInfo = PropertyCollectorUtil.retrieveProperties(vms, "VirtualMachine", 
                    new String[] {"config.name"});
            List<DesktopSource> desktopSources = new ArrayList<DesktopSource>();
            for (int i = 0 ; i < meInfo.length; i ++) {
                String morValue = vms[i].getMOR().get_value();
                logger.debug("meInfo[" + i + "] = " + meInfo[i]);
                String vmName = (String)meInfo[i].get("config.name");
                if (vmName != null) {
                    logger.debug("VM name: " + vmName);
                    if (vmNames.contains(vmName)) {
                    	
                        String poolName = connectionBrokerSpec.getPoolName(vmName);
                    	desktopSources.add(
                                new DesktopSource(vmName, morValue, connectionBrokerSpec.getDomain(), datacenter.getName(), poolName) );
                    }
                }
            }
            
            ViewServerInfo.performImport(connectionBrokerSpec.getHost(), 
            		connectionBrokerSpec.getDomain(), 
            		connectionBrokerSpec.getUsername(), 
            		connectionBrokerSpec.getPassword(), getAddresses(si), connectionBrokerSpec.getAccessMode(), 
            		connectionBrokerSpec.getPoolType(), desktopSources);
        } catch (Exception ex) {
            logger.error("performViewImport failed with exception", ex);
            // Only LDAPException reaches the caller, where performImport marks the task as error.
            // Any other failure is logged here, and the caller then treats the import as a
            // success.
            if (ex instanceof LDAPException) {
                throw (LDAPException)ex;
            }
        }
        logger.debug("Exiting performViewImport");
    }
    
    /**
     * Gets an import file with the passed in prefix.
     * 
     * @param prefix the file prefix.
     * @return the import file.
     */
    protected File getImportFile(String prefix) {

        String exportsDirName = "exports/";
        File exportsDir = SubPluginResourceManager.getInstance().getFileResource(exportsDirName);
        
        // Make sure the exports directory exists
        exportsDir.mkdir();
        
        // Files have names like import_generic_<timestamp>.csv. Two calls with the same prefix in
        // the same minute resolve to the same file.
        String importFileName = prefix + "_" + getTimeStamp() + ".csv";
        File importFile = SubPluginResourceManager.getInstance().getFileResource(exportsDirName + importFileName);
        
        return importFile;
    }
    
    private void createXenImportFile(ServiceInstance si, List<String> vmsForImport, String cbDomain, String connectionName) 
    {
        logger.debug("Entering createXenImportFile");

        String path;
        String adAccount;
        String adComputerName;
        String uuid;
        VirtualMachine vm;
        
        try 
        {	
            ManagedEntity[] vms = new InventoryNavigator(si.getRootFolder()).searchManagedEntities("VirtualMachine");
        	
            // Without a connection name the XenDesktop 4.0 import file format is written
            if (connectionName == null)
            {
                Hashtable[] meInfo = PropertyCollectorUtil.retrieveProperties(vms, "VirtualMachine", 
                        new String[] {"config.name", "config.uuid"});

                File importFile = getImportFile("xenDesktop_4_0");        
                PrintWriter writer = new PrintWriter(importFile);
                
                // write header
                writer.println("[ADComputerAccount],[AssignedUser],[VirtualMachine],[HostId]");

                for (int i = 0 ; i < meInfo.length; i ++) 
                {
                    if (meInfo[i] != null) 
                    {
                        String vmName = (String)meInfo[i].get("config.name");

                        if (vmName != null && vmsForImport.contains(vmName)) 
                        {
                            adComputerName = String.format("%s.%s", vmName, cbDomain);
                            // The UUID is required for any VM that is selected for import. A
                            // missing value throws, and the whole file write stops in the outer
                            // catch.
                            uuid = meInfo[i].get("config.uuid").toString();
                            writer.println ( String.format( "%s,,%s,%s", adComputerName, vmName, uuid));
                        }
                    }
                }
                // The 4.0 file ends with a blank line after the rows, but the 5.0 file does not.
                writer.println();
                writer.flush();
                writer.close();     	
            }
            else // XenDesktop 5.0 import file format
            {
                Hashtable[] meInfo = PropertyCollectorUtil.retrieveProperties(vms, "VirtualMachine", 
                        new String[] {"config.name", "summary.vm"});

                File importFile = getImportFile("xenDesktop_5_0");        
                PrintWriter writer = new PrintWriter(importFile);
                
                // write header
                writer.println("[VirtualMachinePath],[ADComputerAccount],[AssignedUsers]");
                
    	    	// This loop is bounded by vms.length, which equals meInfo.length because there is
    	    	// one result per entity.
    	    	for (int i = 0 ; i < vms.length; i ++)
    	    	{
    	    		if (meInfo[i] != null) 
                    {
    	    			String vmName = (String)meInfo[i].get("config.name");
                        
                        if (vmName != null && vmsForImport.contains(vmName)) 
                        {
    	    			    ManagedObjectReference moref = (ManagedObjectReference)meInfo[i].get("summary.vm");
    	    			    // The VM is resolved from the summary.vm reference so that buildPath
    	    			    // can walk its parents.
    	    			    vm = (VirtualMachine)VcInventory.getMo(si, moref);
    	    			    // The resulting path looks like
    	    			    // XDHyp:\connections\conn\dc.datacenter\cl.cluster\vm1.vm.
    	    			    path = String.format( "XDHyp:\\connections\\%s\\%s", connectionName, buildPath(vm, "") );
    	    			
    	    			    adAccount = String.format("%s\\%s", cbDomain, vmName);
    	    			    writer.println (String.format("%s,%s,", path, adAccount));
                        }
                    }
    	    	}
    	    	writer.flush();
    	    	writer.close();
            }

        } catch (Exception ex) {
        	logger.error("createXenImportFile failed with Exception.", ex);
        }
	    logger.debug("Exiting createXenImportFile");
    }
    
    /*
     * Builds the XenDesktop hypervisor path of the entity by walking up its parents,
     * e.g. name.datacenter\name.cluster\name.resourcepool\name.vm
     */
    private String buildPath(ManagedEntity entity, String path) throws RemoteException
    {
        // Parts are prepended as the walk moves up from the VM. Recursion ends at a null entity,
        // at a folder with no parent (the root folder), or at an entity type not handled here.
        if(entity == null) 
        {
            return path;
        }

        else if (entity instanceof VirtualMachine)
        {
            VirtualMachine vm = (VirtualMachine)entity;
            // For a VM directly in a folder, the location comes from its resource pool rather than
            // its folder chain.
            if(vm.getParent() instanceof Folder)
            {
                ResourcePool rp = (vm).getResourcePool();

                // the default "Resources" pool is skipped in the path
                if("Resources".equals(rp.getName()))
                {
                    return buildPath(rp.getParent(), String.format("%s.vm", entity.getName()));	
                } else {
            	    return buildPath(rp, String.format("%s.vm", entity.getName()));	
                }

            } else {
                return buildPath(vm.getParent(), String.format("%s.vm", entity.getName()));	
            }

        }
        else if (entity instanceof ResourcePool) 
        {
            ResourcePool rp = (ResourcePool)entity;

            // A pool whose parent is the default "Resources" pool jumps to the owning compute
            // resource, so "Resources" never appears in the path.
            if(rp.getParent() instanceof ResourcePool && "Resources".equals(rp.getParent().getName()))
           {
            	// skip the default "Resources" pool and continue with the owner
                return buildPath(rp.getOwner(), String.format("%s.resourcepool\\%s", entity.getName(), path));
            } else {
                return buildPath(rp.getParent(), String.format("%s.resourcepool\\%s", entity.getName(), path));
            }
        }
        else if (entity instanceof ClusterComputeResource) 
        {
            return buildPath(entity.getParent(), String.format("%s.cluster\\%s", entity.getName(), path));
            
        } else if (entity instanceof ComputeResource) 
        {
        
        	return buildPath(entity.getParent(), String.format("%s.computeresource\\%s", entity.getName(), path));
        }
        else if (entity instanceof Folder) 
        {
            Folder folder = (Folder)entity;

            // the "host" folder of a datacenter is skipped in the path
            if("host".equals(folder.getName()) && folder.getParent() instanceof Datacenter)
            {

            	return buildPath(folder.getParent(), path);
            	
            } 
            
            else if (folder.getParent() == null)
            {
            	return path;
            }
            else 
            {
                return buildPath(entity.getParent(), String.format("%s.folder\\%s", entity.getName(), path));
            }

        } 
        else if (entity instanceof Datacenter)
        {
            return buildPath(entity.getParent(), String.format("%s.datacenter\\%s", entity.getName(), path));         	    

        }
        else 
        {
            logger.warn("This is an entity we aren't handling: " + entity.getMOR());
            return path;
        }
    } 

    
    public void createCSVFile(ServiceInstance si, Datacenter datacenter, List<String> vmsForImport, ManagedEntity destination) {
        logger.debug("Entering createCSVFile");
                
        try {
            ManagedEntity[] rootVms = new InventoryNavigator(si.getRootFolder()).searchManagedEntities("VirtualMachine");
            ManagedEntity[] destinationVms = new InventoryNavigator(destination).searchManagedEntities("VirtualMachine");            
            // VMs are gathered from the whole inventory and also from under the destination, so a
            // VM under the destination is present in both arrays.
            ManagedEntity[] vms = (ManagedEntity[]) ArrayUtils.addAll(rootVms, destinationVms);
            
            // maximum number of NIC column groups in the file
            int maxNic = 10;
            
            // create import file and writer            
            PrintWriter writer = null;
            try {
                File genericImportFile = getImportFile("import_generic");
                writer = new PrintWriter(genericImportFile);
                // write header
                writer.print("VM Name,UUID,VMX Path,Number of CPUs,Memory in MB,Guest Full Name,Guest Alternate Name,Guest ID,Datacenter Name");
                // The header declares maxNic NIC groups of five columns after the nine fixed
                // columns. writeGenericVMData pads every row to this width.
                for(int i=1; i<=maxNic; i++){
                	writer.print(",NIC " + i + ",NIC " + i + " Network Label,NIC " + i + " Address Type,NIC " + i + " WOL Enabled,NIC " + i + " MAC Address");
                }
                writer.println();
            } catch (Exception eg) {
            	logger.error("open genericImportWriter error", eg);
            } 
            
            // retrieve vm data to variable named meInfo
            String datacenterName = datacenter.getName();
            Hashtable[] meInfo = PropertyCollectorUtil.retrieveProperties(vms, "VirtualMachine", 
                    new String[] {"config.name","config.uuid","config.files.vmPathName","config.hardware.numCPU","config.hardware.memoryMB","config.guestFullName","config.alternateGuestName","config.guestId","config.hardware.device"});

            for (int i = 0 ; i < meInfo.length; i ++) {
                logger.debug("meInfo[" + i + "] = " + meInfo[i]);
                if (meInfo[i] != null) {
                    String vmName = (String)meInfo[i].get("config.name");
                    if (vmName != null) {
                        logger.debug("VM name: " + vmName);
                        // Only VMs whose names are in vmsForImport are written. Name matching is
                        // exact.
                        if (vmsForImport.contains(vmName)) {
                            try {
                                writeGenericVMData(writer, meInfo[i], datacenterName, maxNic);
                            } catch (Exception eg) {
                            	logger.error("writeGenericVMData error", eg);
                            } 
                        }
                    }
                }
            }
            
            // flush & close the import file writer
            try {
                   if (writer != null) {                        
                        writer.flush();
                        writer.close();
                   }
            } catch (Exception eg) {
                logger.error("close genericImportWriter error", eg);
            }
        } catch (Exception ex) {
        	logger.error("createCSVFile failed with Exception.", ex);
        }
	    logger.debug("Exiting createCSVFile");
    }

    /**
     * A null value is written as an empty field. Quoted values are wrapped in double quotes as
     * they are, and every field is followed by a comma.
     */
    private void writeCSVNoNull(String printme, PrintWriter writer, boolean dQuotes){
    	if(printme==null) printme = "";
    	if(dQuotes)
    		writer.print("\"" + printme + "\",");
    	else
    		writer.print(printme + ",");
    }
    private void writeGenericVMData(PrintWriter writer, Hashtable vmInfo, String datacenterName, int maxNic) {
    	logger.debug("Enter writeGenericVMData with " + vmInfo.get("config.name"));
        // toString() is called on every value except the alternate guest name, so those properties
        // must be present. A missing one throws here, and the caller logs it and skips the rest of
        // that row.
        writeCSVNoNull(vmInfo.get("config.name").toString(), writer, true);
        writeCSVNoNull(vmInfo.get("config.uuid").toString(), writer, true);
        writeCSVNoNull(vmInfo.get("config.files.vmPathName").toString(), writer, true);
        writeCSVNoNull(vmInfo.get("config.hardware.numCPU").toString(), writer, false);
        writeCSVNoNull(vmInfo.get("config.hardware.memoryMB").toString(), writer, false);
        writeCSVNoNull(vmInfo.get("config.guestFullName").toString(), writer, true);
        writeCSVNoNull((String)vmInfo.get("config.alternateGuestName"), writer, true);
        writeCSVNoNull(vmInfo.get("config.guestId").toString(), writer, true);
        writeCSVNoNull(datacenterName, writer, true);
        int nic=0;
        // The NIC block expands into five columns per card, in header order: label, summary (shown
        // as the network label), address type, WOL flag, MAC. Every field before the last card's
        // MAC ends with a comma.
        for (VirtualDevice vd : (VirtualDevice[])vmInfo.get("config.hardware.device"))
        {
        	if (vd instanceof VirtualEthernetCard)
        	{
        		VirtualEthernetCard vec = (VirtualEthernetCard)vd;
        		writeCSVNoNull(vec.getDeviceInfo().getLabel(), writer, true);
        		writeCSVNoNull(vec.getDeviceInfo().getSummary(), writer, true);
        		writeCSVNoNull(vec.getAddressType(), writer, true);
        		writeCSVNoNull(vec.getWakeOnLanEnabled().toString(), writer, false);
        		// For a card at index maxNic the MAC is written without a trailing comma. Every
        		// other card's MAC keeps its comma so that the padding below lines up.
        		if(nic==maxNic){
        			String printme = vec.getMacAddress();
        			if(printme==null) printme = "";
        			writer.print(printme);
        		}else{
        			writeCSVNoNull(vec.getMacAddress(), writer, false);
        		}
        		nic++;
        	}
        }
        // fill remainder
        for(int i=nic; i<maxNic-1; i++){
        	writer.print(",,,,,");
        }
        writer.println(",,,,");
    }
    
    private String getTimeStamp(){
    	// Calendar.MONTH is zero-based, hence the +1. Each part is padded to two digits, so minute
    	// 5 becomes "05". The result has the form year_MM_dd_HH_mm, with one-minute resolution.
    	Calendar calendar = Calendar.getInstance();
        String year = String.valueOf(calendar.get(Calendar.YEAR) );
        String month = String.valueOf(calendar.get(Calendar.MONTH)+1 );
        if (month.length() == 1) month = "0".concat(month); //pad with preceding 0
        String day = String.valueOf(calendar.get(Calendar.DATE));
        if (day.length() == 1) day = "0".concat(day);
        String hour = String.valueOf(calendar.get(Calendar.HOUR_OF_DAY));
        if (hour.length() == 1) hour = "0".concat(hour);
        String minute = String.valueOf(calendar.get(Calendar.MINUTE));
        if (minute.length() == 1) minute = "0".concat(minute);
        String timestamp = year + "_" + month + "_" + day + "_" + hour + "_" + minute;
        
        return timestamp;       	
    }
}
