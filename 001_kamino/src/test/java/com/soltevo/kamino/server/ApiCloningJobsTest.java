/*
 * Integration tests that drive the web service through its SOAP client against the vCenter and
 * controller set up by CloneFixture. Each test makes a fresh template VM with a time-based name,
 * runs an operation, and polls until it ends. It then compares the same byte range of the source
 * disk and the resulting disk, both read by controller-side path. The static helpers build file
 * specs on the fixture's datastore and wait on offload or vCenter task state.
 */
package com.soltevo.kamino.server;

import static com.soltevo.kamino.PluginHarness.find;
import static com.soltevo.kamino.PluginHarness.moref;
import static com.soltevo.kamino.PluginHarness.request;
import static com.soltevo.kamino.server.duplicator.CloneFixture.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.soltevo.kamino.PluginHarness;
import com.soltevo.kamino.data.StatusMessage;
import com.soltevo.kamino.data.spec.CloneSpec;
import com.soltevo.kamino.data.spec.ControllerSpec;
import com.soltevo.kamino.data.spec.DatastoreSpec;
import com.soltevo.kamino.data.spec.VmFileSpec;
import com.soltevo.kamino.data.spec.VmSpec;
import com.soltevo.kamino.server.duplicator.CloneFixture;
import com.soltevo.kamino.server.spec.RequestSpec;
import com.vmware.vim25.TaskInfoState;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.VirtualMachine;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/** Clones, redeploys and offloaded file copies through the web service (ApiImpl). */
public class ApiCloningJobsTest {
    private static Api api;

    @BeforeClass
    public static void start() throws Exception {
        CloneFixture.start();
        api = PluginHarness.api();
    }

    static ControllerSpec ctrl1() {
        // A new spec is built on each call, so a test that changes one leaves the others alone.
        return new ControllerSpec("127.0.0.2", "root", "secret", true);
    }

    static VmFileSpec file(String path) throws Exception {
        DatastoreSpec ds = new DatastoreSpec();
        // The datastore is found by name in the inventory and referenced by its "Type:value"
        // moref. Callers pass paths in "[datastore] dir/file" form.
        ds.setMor(moref(find("Datastore", CloneFixture.DS)));
        ds.setController(ctrl1());
        return new VmFileSpec(path, ds);
    }

    static StatusMessage finished(int opId) throws Exception {
        StatusMessage s = api.getFileOpOffloadStatus(opId);
        // Polls every 500 ms for at most 60 rounds, about 30 seconds. If the operation is still
        // RUNNING after that, that status is returned and the test's COMPLETE assertion fails
        // rather than hanging.
        for (int i = 0; i < 60 && ApiImpl.RUNNING.equals(s.getStatus()); i++) {
            Thread.sleep(500);
            s = api.getFileOpOffloadStatus(opId);
        }
        return s;
    }

    /** The vCenter task of the given moref ("Task:task-..") once it has ended. */
    static TaskInfoState ended(String task) throws Exception {
        com.vmware.vim25.ManagedObjectReference mor = new com.vmware.vim25.ManagedObjectReference();
        mor.setType("Task");
        // Only the part after the first colon is the object value. For example, "Task:task-12"
        // gives type Task and value "task-12".
        mor.set_value(task.substring(task.indexOf(':') + 1));
        Task t = new Task(CloneFixture.vc.getServerConnection(), mor);
        // Waits up to 120 rounds of 500 ms, about a minute, while the task is queued or running.
        // The state returned is whatever the task has at that point.
        for (int i = 0; i < 120 && (t.getTaskInfo().getState() == TaskInfoState.running
                || t.getTaskInfo().getState() == TaskInfoState.queued); i++) {
            Thread.sleep(500);
        }
        return t.getTaskInfo().getState();
    }

    /** An offloaded copy and an offloaded clone of a disk file, their status, then clearing the finished ones. */
    @Test
    public void copiesAndClonesFilesOnTheController() throws Exception {
        // The suffix keeps repeated runs apart. For example, a nanoTime of 123456789 gives
        // 123456789 % 100000 = 56789, so the name is "w8t56789".
        VirtualMachine vm = CloneFixture.template("w8t" + System.nanoTime() % 100000);
        String n = vm.getName();
        // This controller-side path is used to read the disk's bytes directly, not through the
        // datastore path.
        String src = "/vol/nfs_ds1/" + n + "/" + n + "-flat.vmdk";
        int copy = api.fileCopyOffload(file("[nfs_ds1] " + n + "/" + n + "-flat.vmdk"),
                file("[nfs_ds1] " + n + "/copy-flat.vmdk"), request());
        assertEquals(ApiImpl.COMPLETE, finished(copy).getStatus());
        assertEquals(read(src, 1048576, 512), read("/vol/nfs_ds1/" + n + "/copy-flat.vmdk", 1048576, 512));
        int clone = api.fileCloneOffload(file("[nfs_ds1] " + n + "/" + n + "-flat.vmdk"),
                file("[nfs_ds1] " + n + "/clone-flat.vmdk"), request(), false);
        StatusMessage done = finished(clone);
        assertEquals(ApiImpl.COMPLETE, done.getStatus());
        // A finished clone reports its progress as 100.
        assertEquals(100, done.getProgress());
        assertEquals(read(src, 1048576, 512), read("/vol/nfs_ds1/" + n + "/clone-flat.vmdk", 1048576, 512));

        // clearing hands finished operations to cleaners, which drop them after a delay of minutes
        api.clearAllFinishedOpOffloadStatus();
        // The copy is still found as COMPLETE here, because removal only happens later.
        assertEquals(ApiImpl.COMPLETE, api.getFileOpOffloadStatus(copy).getStatus());
        // The sum of the two ids is used as an id that neither operation holds. For ids 3 and 4
        // the query asks for 7 and expects null.
        assertNull("unknown operation", api.getFileOpOffloadStatus(copy + clone));
    }

    /** Clones made as a task of the web service, then one of them redeployed from the baseline. */
    @Test
    public void clonesAndRedeploysAsTasks() throws Exception {
        VirtualMachine vm = CloneFixture.template("w2t" + System.nanoTime() % 100000);
        String n = vm.getName();
        List<VmFileSpec> files = api.getVmFiles(moref(vm), request());
        // Each file spec's destination datastore gets the controller spec before the clone request
        // uses the list.
        for (VmFileSpec f : files) {
            f.getDestDatastoreSpec().setController(ctrl1());
        }
        CloneSpec cs = new CloneSpec(moref(vm), moref(find("ComputeResource", "DC0_H0")),
                Arrays.asList(n + "a", n + "b"), new VmSpec(false), files);
        RequestSpec rs = request();
        rs.setCloneSpec(cs);
        // createClones returns the vCenter task moref, and ended waits on that task.
        assertEquals(TaskInfoState.success, ended(api.createClones(rs)));
        VirtualMachine a = (VirtualMachine) find("VirtualMachine", n + "a");
        assertNotNull(a);
        assertNotNull(find("VirtualMachine", n + "b"));

        String aflat = "/vol/nfs_ds1/" + n + "a/" + n + "a-flat.vmdk";
        // Four bytes are written into clone a's flat disk so that it differs from the template.
        // The last assertion checks that the redeploy brought the bytes back in line with the
        // template.
        CloneFixture.write(aflat, 1048576, new byte[] { 7, 7, 7, 7 });
        Map<String, VmSpec> clones = new HashMap<String, VmSpec>();
        VmSpec target = new VmSpec(false);
        target.setVmMoref(moref(a));
        clones.put(a.getName(), target);
        CloneSpec redeploy = new CloneSpec();
        redeploy.setTemplateMoref(moref(vm));
        redeploy.setClones(clones);
        redeploy.setBootsPerMinute(0);
        RequestSpec rr = request();
        rr.setCloneSpec(redeploy);
        // The redeploy receives its controllers as a list, here only the fixture's controller.
        assertEquals(TaskInfoState.success, ended(api.redeployVMs(rr, Collections.singletonList(ctrl1()))));
        assertEquals(read("/vol/nfs_ds1/" + n + "/" + n + "-flat.vmdk", 1048576, 512), read(aflat, 1048576, 512));
    }
}
