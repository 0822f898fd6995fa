/*
 * Runs file searches on one vCenter datastore identified by its managed object reference value.
 * The constructor checks its inputs and builds a default search spec, and the setters then adjust
 * that single spec. search applies the match patterns, starts a HostDatastoreBrowser search task,
 * waits for it and returns its results. The Datastore object itself is looked up lazily on first
 * use and cached.
 */
package com.soltevo.kamino.server.duplicator;

import com.vmware.vim25.FileFault;
import com.vmware.vim25.FileQuery;
import com.vmware.vim25.FileQueryFlags;
import com.vmware.vim25.FolderFileQuery;
import com.vmware.vim25.HostDatastoreBrowserSearchResults;
import com.vmware.vim25.HostDatastoreBrowserSearchSpec;
import com.vmware.vim25.InvalidDatastore;
import com.vmware.vim25.InvalidProperty;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.TaskInfo;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.HostDatastoreBrowser;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.Task;

import java.rmi.RemoteException;
import java.util.ResourceBundle;

/**
 * Searches files on an ESX datastore given its VC managed object reference
 *
 */
public class DatastoreFileBrowser {
    private static ResourceBundle messages = java.util.ResourceBundle.getBundle("com.soltevo.kamino.server.i18n.MessagesBundle");
    
    /**
     * Shared by every search on this instance. Settings made through the setters, including match
     * patterns, carry over to later searches until setDefaultSearchSpec replaces it.
     */
    private HostDatastoreBrowserSearchSpec searchSpec;

    /** The inventory. */
    private ServiceInstance vimServiceInstance;
    
    private String datastoreMoref;
    
    private Datastore datastore;
    /**
     * @param vimServiceInstance Inventory in which the ESX server may be found
     * @param datastoreMoref Unique ID of the ESX datastore
     */
    public DatastoreFileBrowser (ServiceInstance vimServiceInstance, String  datastoreMoref) {
        // Only null and empty values are rejected here. The moref is not resolved until the first
        // search or getRootFolder call.
        if(null==vimServiceInstance) {
            throw new IllegalArgumentException(messages.getString("datastoreFileBrowser.vimServiceInstance"));
        }
        if (datastoreMoref==null || datastoreMoref.length()==0) {
            throw new IllegalArgumentException("Datastore moref");
        }
        this.vimServiceInstance = vimServiceInstance;
        this.datastoreMoref = datastoreMoref;
        setDefaultSearchSpec();
    }

    public void setDefaultSearchSpec() {
       // Builds a fresh spec and drops any earlier setter changes and match patterns. The new spec
       // has a folder query plus a plain FileQuery, case-insensitive matching, all four detail
       // flags on, and folders sorted first.
       searchSpec= new HostDatastoreBrowserSearchSpec();
       FileQuery [] fileType = new FileQuery[2];
       fileType[0] = new FolderFileQuery();
       fileType[1] = new FileQuery();
       setSearchSpecFileQueryType(fileType);
       setCaseInSensitive(true);
       /*Boolean fileSize, Boolean modification, Boolean fileType, Boolean fileOwner*/
       setSearchSpecFileQueryFlag(true,true,true,true);
       setSearchSpecSortFoldersFirst(true);
    }

    
    
    public void setSearchSpecFileQueryType(FileQuery[] fileQueryies) {
      searchSpec.setQuery(fileQueryies);  

    }

    public void setSearchSpecFileQueryFlag(boolean fileSize, boolean modification, boolean fileType, boolean fileOwner) {
        FileQueryFlags fq = new FileQueryFlags();
        fq.setFileOwner(fileOwner);
        fq.setFileSize(fileSize);
        fq.setFileType(fileType);
        fq.setModification(modification);
        searchSpec.setDetails(fq);  
    }
    public void setSearchSpecSortFoldersFirst(boolean sort) {
        searchSpec.setSortFoldersFirst(sort);
    }

    /**
     * Sets whether the search matches file names case-insensitively.
     */
    public void setCaseInSensitive(boolean caseSensitive) {
        // The argument goes straight to the insensitive flag, so passing true makes matching
        // case-insensitive despite the parameter name.
        searchSpec.setSearchCaseInsensitive(caseSensitive);
    }

    public HostDatastoreBrowserSearchResults search(String datastorePath, String[] matchPatterns) throws FileFault, InvalidDatastore, RuntimeFault, RemoteException, InterruptedException {
        HostDatastoreBrowserSearchResults results = null;
        searchSpec.setMatchPattern(matchPatterns);
        // A null path searches from the datastore root, for example "[ds1]/" for a datastore named
        // ds1.
        if (null == datastorePath) {
            datastorePath = this.getRootFolder();
        }
        results = searchWithSpec(datastorePath, searchSpec);
        return results;
    }

    public String getRootFolder() {
        return String.format("[%s]/", this.getDatastore().getName());
    }

    private HostDatastoreBrowser getDatastoreBrowser() {
        return this.getDatastore().getBrowser();
    }

    private Datastore getDatastore() {
        // Resolves the moref once and caches the result, so the same Datastore is reused on every
        // later call.
        if (datastore == null) {
            ManagedObjectReference mor = new ManagedObjectReference();
            mor.setType("Datastore");
            mor.setVal(this.datastoreMoref);
            datastore = (Datastore) VcInventory.getMo(vimServiceInstance, mor);
        }
        return datastore;
    }

    private HostDatastoreBrowserSearchResults searchWithSpec(String datastorePath, HostDatastoreBrowserSearchSpec ss) throws FileFault, InvalidDatastore, RuntimeFault, RemoteException, InterruptedException, InvalidProperty {
        HostDatastoreBrowser b = this.getDatastoreBrowser();
        Task task = b.searchDatastore_Task(datastorePath, ss);
        // Blocks until the vCenter task ends. On the success branch the search results are read
        // from the task info. Otherwise an IllegalStateException carries the task's localized
        // error message and reason.
        if (task.waitForTask() == "success") {
            TaskInfo info = task.getTaskInfo();
            return (HostDatastoreBrowserSearchResults) info.getResult();
        } else {
            throw new IllegalStateException("Error : ["+task.getTaskInfo().error.localizedMessage+"] Reason ["+task.getTaskInfo().reason.toString());
        }
    }
}
