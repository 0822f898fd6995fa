package com.soltevo.kamino.server;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.soltevo.kamino.data.DedupeItem;
import com.soltevo.kamino.data.Host;
import com.soltevo.kamino.data.KaminoPrivilegeResult;
import com.soltevo.kamino.data.ProvisioningController;
import com.soltevo.kamino.data.VMWareSession;
import com.soltevo.kamino.data.ZapiException;
import com.soltevo.kamino.data.spec.DatastoreSpec;
import com.soltevo.kamino.server.duplicator.DatastoreUtil;
import com.soltevo.kamino.server.duplicator.EsxHostTaskManager;
import com.soltevo.kamino.server.duplicator.VcConnectionManager;
import com.soltevo.kamino.server.duplicator.VcInventory;
import com.soltevo.nvpf.api.model.datastore.provisioning.DatastoreCategory;
import com.soltevo.nvpf.subplugin.tools.SharedSubPluginContext;
import com.soltevo.nvpf.subplugin.tools.lockmanager.AcquireLockException;
import com.soltevo.nvpf.subplugin.tools.vsphere.VSphereConfiguration;
import com.soltevo.nvpf.subplugin.tools.vsphere.privilege.client.VSpherePrivilegeValidationException;
import com.soltevo.offtap.data.NtapAdminVServer;
import com.soltevo.offtap.data.NtapAggregate;
import com.soltevo.offtap.data.NtapController;
import com.soltevo.offtap.data.NtapDataVServer;
import com.soltevo.offtap.data.NtapFiler;
import com.soltevo.offtap.data.NtapLun;
import com.soltevo.offtap.data.NtapVolume;
import com.vmware.vijava.vim25.DatastoreInfo;
import com.vmware.vijava.vim25.ManagedObjectReference;
import com.vmware.vijava.vim25.NasDatastoreInfo;
import com.vmware.vijava.vim25.VmfsDatastoreInfo;
import com.vmware.vijava.vim25.mo.Datastore;
import com.vmware.vijava.vim25.mo.ManagedEntity;
import com.vmware.vijava.vim25.mo.ServiceInstance;
import com.vmware.vijava.vim25.mo.VirtualMachine;
import com.vmware.vijava.vim25.mo.util.MorUtil;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.rmi.RemoteException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServlet;
import org.apache.log4j.Logger;

public class ServerServiceImpl extends HttpServlet {
    private static Logger logger = Logger.getLogger(ServerServiceImpl.class);
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final SharedSubPluginContext spContext;

    // Key and IV are derived from MD5 digests seeded with the class name.
    private Cipher createCipher(int mode) {
        logger.debug("Enter createCipher.");
        try {
            byte[] keyBytes = new byte[16];
            byte[] ivBytes = new byte[16];
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] buffer = md5.digest(getClass().getName().getBytes(UTF8));
            System.arraycopy(buffer, 0, keyBytes, 0, Math.min(buffer.length, 16));
            Arrays.fill(buffer, (byte) 0);
            md5.reset();
            byte[] buffer2 = md5.digest(buffer);
            Arrays.fill(buffer, (byte) 0);
            System.arraycopy(buffer2, 0, ivBytes, 0, Math.min(buffer2.length, 16));
            Arrays.fill(buffer2, (byte) 0);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(keyBytes, "AES"),
                    new IvParameterSpec(ivBytes));
            Arrays.fill(keyBytes, (byte) 0);
            Arrays.fill(ivBytes, (byte) 0);

            logger.debug("Exit createCipher.");
            return cipher;
        } catch (InvalidAlgorithmParameterException ex) {
            logger.debug("createCipher failed with InvalidAlgorithmParameterException.", ex);
            throw new AssertionError(ex);
        } catch (InvalidKeyException ex) {
            logger.debug("createCipher failed with InvalidKeyException.", ex);
            throw new AssertionError(ex);
        } catch (NoSuchPaddingException ex) {
            logger.debug("createCipher failed with NoSuchPaddingException.", ex);
            throw new AssertionError(ex);
        } catch (NoSuchAlgorithmException ex) {
            logger.debug("createCipher failed with NoSuchAlgorithmException.", ex);
            throw new AssertionError(ex);
        }
    }

    public String getDestinationName(VMWareSession session) {
        try {
            logger.debug("Entering getDestinationName");
            ServiceInstance si = getServiceInstance(session);
            ManagedEntity entity = VcInventory.getMe(si, session.getMoref());
            logger.debug("Exiting getDestinationName with name: " + entity.getName());
            return entity.getName();
        } catch (Exception e) {
            logger.error("Unable to get the ServerServiceImpl:getDestinationName: ",
                    e);
            return null;
        }
    }

    public List<Host> getQualifiedHosts(VMWareSession session, boolean skipDatastoreInfo) {
        logger.debug("Entering getQualifiedHosts");
        ServiceInstance si = getServiceInstance(session);
        ManagedEntity entity = VcInventory.getMe(si, session.getMoref());
        try {
            return EsxHostTaskManager.getQualifiedHosts(si, entity, skipDatastoreInfo);
        } catch (Exception ex) {
            logger.error("Unable to get the qualified hosts", ex);
            return Lists.newArrayList();
        }
    }

    public Datastore getDatastoreFromMoref(VMWareSession session, String datastoreMoref) {
        ServiceInstance si = getServiceInstance(session);
        ManagedObjectReference ref = new ManagedObjectReference();
        ref.setType("Datastore");
        String[] parts = datastoreMoref.split(":");
        String value = parts[1];
        ref.setVal(value);
        return (Datastore) MorUtil.createExactManagedObject(si.getServerConnection(), ref);
    }

    public DatastoreCategory getDatastoreCategory(VMWareSession session, String datastoreMoref) {
        logger.debug("Entering getDatastoreCategory");
        DatastoreCategory dsCategory = null;
        Datastore datastore = getDatastoreFromMoref(session, datastoreMoref);
        if (datastore == null) {
            return dsCategory;
        }
        String dsType = datastore.getSummary().getType();
        logger.debug("populateDSCategory:: Fetch DS category from VMware : " + dsType);
        if (dsType.equalsIgnoreCase("NFS") || dsType.equalsIgnoreCase("NFS41") || dsType.equalsIgnoreCase("VMFS")) {
            dsCategory = DatastoreCategory.TRAD;
            logger.debug("Setting datastore category to TRAD for DS: " + datastore.getName());
        } else if (dsType.equalsIgnoreCase("VVOL")) {
            dsCategory = DatastoreCategory.VVOL;
            logger.debug("Setting datastore category to VVOl for DS: " + datastore.getName());
        } else {
            logger.debug("populateDSCategory:: Incorrect datastore category for DS: " + datastore.getName());
        }
        return dsCategory;
    }

    public void resizeDatastore(VMWareSession session, ProvisioningController controller,
            DatastoreSpec datastoreSpec) throws ZapiException {
        logger.debug("Enter resizeDatastore");
        Long lockstartTime = System.currentTimeMillis();
        logger.debug("Lock Resources");
        logger.debug("LH_Debbug_Time: Lock Resources : start Time : " + lockstartTime);
        ServiceInstance si = getServiceInstance(session);
        VcConnectionManager vcConnection = new VcConnectionManager(si);
        NtapController ntapController = controller.getModel();

        Set<String> morefs = Sets.newHashSet(session.getMoref());
        Datastore datastore = (Datastore) VcInventory.getMo(si, session.getMoref());
        if (datastore != null) {
            logger.debug("Attempting to resize datastore: " + datastore.getName() + " on filer: " + ntapController.getConnectIpAddress());
            for (VirtualMachine vm : datastore.getVms()) {
                morefs.add(vm.getMOR().getType() + ":" + vm.getMOR().getVal());
            }
        }
        ResourceLock lock = ResourceLock.getResourceLock(ResourceLock.Type.RESIZE, session, morefs);
        Long lockendTime = System.currentTimeMillis();
        logger.debug("LH_Debbug_Time: Lock Resources() : end Time : " + lockendTime);
        logger.debug("LH_Debbug_Time: Lock Resources() : Total Time : " + (lockendTime - lockstartTime) + " Milliseconds.");
        try {
            lock.acquire();
            DatastoreUtil du = new DatastoreUtil(vcConnection, ntapController, session.getMoref(), true);
            DatastoreInfo info = datastore.getInfo();
            if (info instanceof NasDatastoreInfo) {
                du.resizeNfsDatastore(datastoreSpec);
            } else if (info instanceof VmfsDatastoreInfo) {
                du.resizeBlockDatastore(datastoreSpec);
            } else {
                throw new ZapiException(3, "Invalid datastore type.");
            }
        } catch (AcquireLockException ex) {
            throw new ZapiException(28);
        } catch (IllegalArgumentException ex) {
            throw new ZapiException(3, "Invalid Datastore size");

        } catch (Exception ex) {
            logger.error("Unable to resize the selected datastore", ex);
        } finally {
            lock.release();
            vcConnection.cleanUp();
        }
        logger.debug("Exit resizeDatastore");
    }

    public void refreshDatstoreAfterResize(VMWareSession session, ProvisioningController controller, String datastoreMoRef) throws ZapiException {
        ServiceInstance si = getServiceInstance(session);
        VcConnectionManager vcConnection = new VcConnectionManager(si);
        NtapController ntapController = controller.getModel();

        Set<String> morefs = Sets.newHashSet(datastoreMoRef);
        Datastore datastore = (Datastore) VcInventory.getMo(si, datastoreMoRef);
        if (datastore != null) {
            for (VirtualMachine vm : datastore.getVms()) {
                morefs.add(vm.getMOR().getType() + ":" + vm.getMOR().getVal());
            }
        }
        ResourceLock lock = ResourceLock.getResourceLock(ResourceLock.Type.RESIZE, session, morefs);
        try {
            lock.acquire();
            DatastoreUtil du = new DatastoreUtil(vcConnection, ntapController, datastoreMoRef, true);
            DatastoreInfo info = datastore.getInfo();
            if (info instanceof NasDatastoreInfo) {
                du.refreshDatstoreAfterResize();
            }
        } catch (AcquireLockException ex) {
            throw new ZapiException(28);
        } catch (Exception ex) {
            logger.error("Error occured in refreshDatstoreAfterResize " + ex.getLocalizedMessage());
            throw new ZapiException(3,
                    "Error occured in refreshDatstoreAfterResize " + ex.getLocalizedMessage());
        } finally {
            lock.release();
            vcConnection.cleanUp();
        }
    }

    public String startDatastorePropertyChangeTask(VMWareSession session, ProvisioningController controller, String datastoreMoRef) {
        String taskMoref = null;
        ServiceInstance si = getServiceInstance(session);
        VcConnectionManager vcConnection = new VcConnectionManager(si);
        NtapController ntapController = controller.getModel();
        try {
            DatastoreUtil du = new DatastoreUtil(vcConnection, ntapController, datastoreMoRef, true);
            taskMoref = du.startDatastorePropertyChangeTask();
        } catch (Exception ex) {
            logger.error("Error in instantiating DatastoreUtil" + ex.getLocalizedMessage());
            return null;
        } finally {
            vcConnection.cleanUp();
        }
        return taskMoref;
    }

    public void finishDatastorePropertyChangeTask(VMWareSession session, ProvisioningController controller, String datastoreMoRef, String taskKey, boolean isFailure) {
        ServiceInstance si = getServiceInstance(session);
        VcConnectionManager vcConnection = new VcConnectionManager(si);
        NtapController ntapController = controller.getModel();
        try {
            DatastoreUtil du = new DatastoreUtil(vcConnection, ntapController, datastoreMoRef, true);
            du.finishDatastorePropertyChangeTask(taskKey, isFailure);
        } catch (Exception ex) {
            logger.error("Error in instantiating DatastoreUtil" + ex.getLocalizedMessage());
        } finally {
            vcConnection.cleanUp();
        }
    }

    public DedupeItem getDedupeModel(final ProvisioningController provController, final NtapVolume volume) throws ZapiException {
        String messString = "getDedupeModel: ";
        logger.debug("loadStorageSystemById: started getDedupeModel");
        String name = (provController.getModel().getConnectIpAddress() != null) ? provController
                .getModel().getConnectIpAddress() : provController.getModel()
                .getName();
        DedupeItem dedupItem = new DedupeItem(name, 0);
        NtapController controller = provController.getModel();
        if (controller.isErrorEncountered()) {
            logger.warn(messString
                    + "controller returned after refresh hit an error.  "
                    + controller.getErrorMessage());
        }

        if (volume == null) {
            logger.debug("loadStorageSystemById: getDedupeModel volume is empty started");
            for (NtapAggregate aggr : controller.getAggregates().values()) {
                DedupeItem aggrItem = new DedupeItem(aggr.getName(),
                        1, aggr.getTotalSpace(),
                        aggr.getUsedSpace(), aggr.getFreeSpace());
                dedupItem.add(aggrItem);
                long aggrSavedSpace = 0;
                Collection<NtapVolume> vsList = new ArrayList<>();
                List<NtapVolume> aggrVols = new ArrayList<>();
                if (aggr.getVolumeNames().size() > 0
                        && controller.getVolumes().size() > 0) {
                    for (String volumeName : aggr.getVolumeNames()) {
                        aggrVols.add(controller.getVolumes().get(volumeName));
                    }
                } else {
                    if (controller instanceof NtapAdminVServer) {
                        vsList = ((NtapDataVServer) ((NtapAdminVServer) controller).getvServers()
                                .get(0)).getVolumes().values();
                    } else if (controller instanceof NtapDataVServer) {
                        vsList = ((NtapDataVServer) controller).getVolumes()
                                .values();
                    }
                    for (NtapVolume vol : vsList) {
                        if (vol.getAggregateUUID() != null
                                && vol.getAggregateUUID().equals(
                                aggr.getUuid())) {
                            aggrVols.add(vol);
                        }
                    }
                }
                for (NtapVolume vol : aggrVols) {
                    logger.info("volume : " + volume);
                    if (vol == null) {
                        continue;
                    }
                    aggrSavedSpace += vol.getSisSizeSaved();
                    DedupeItem volumeItem = new DedupeItem(vol.getName(),
                            2, vol.getSizeTotal(),
                            vol.getSizeUsed(), vol.getFreeSpace(),
                            vol.getSisSizeSaved(), vol.getSisPercentSaved());
                    aggrItem.add(volumeItem);
                    for (NtapLun lun : controller.getLuns().values()) {
                        if (lun.getVolumeName().equals(vol.getName())) {
                            DedupeItem lunItem = new DedupeItem(lun.getName(),
                                    3, lun.getTotalSize(),
                                    lun.getUsedSize(), 0.0);
                            volumeItem.add(lunItem);
                        }
                    }
                    logger.info("volumeItem : " + volumeItem);
                }
                logger.info("aggrSavedSpace : " + aggrSavedSpace);
                aggrItem.setSaved(aggrSavedSpace);
                double aggrPercentSaved = 0;
                if (aggrItem.getSaved() + aggrItem.getUsed() != 0) {
                    aggrPercentSaved = (aggrItem.getSaved() / (aggrItem
                            .getSaved() + aggrItem.getUsed())) * 100;
                }
                aggrItem.setPercentSaved(aggrPercentSaved);
                logger.info("aggrPercentSaved" + aggrPercentSaved + " aggrItem : " + aggrItem);
            }
            logger.debug("loadStorageSystemById: getDedupeModel volume is empty flow finished");
        } else {
            logger.debug("vol is not null loadStorageSystemById: getDedupeModel starting volume is not empty flow volume is "
                    + volume);
            String containingAggregate = volume.getContainingAggregate();
            NtapAggregate aggr = (NtapAggregate) controller.getAggregates().get(containingAggregate);
            if (provController.isPassThroughVFiler()) {
                aggr = (NtapAggregate) ((NtapFiler) controller).getPhysicalFiler().getAggregates().get(containingAggregate);
            }
            DedupeItem aggrItem;
            if (aggr != null) {
                aggrItem = new DedupeItem((aggr).getName(), 1, (aggr).getTotalSpace(),
                        (aggr).getUsedSpace(), (aggr).getFreeSpace());
                dedupItem.add(aggrItem);
                aggrItem.setSaved(volume.getSisSizeSaved());
                double aggrPercentSaved = 0;
                if (aggrItem.getSaved() + aggrItem.getUsed() != 0) {
                    aggrPercentSaved = (aggrItem.getSaved() / (aggrItem
                            .getSaved() + aggrItem.getUsed())) * 100;
                }
                aggrItem.setPercentSaved(aggrPercentSaved);
            } else {
                logger.warn(messString + "Unable to get aggregate for " + volume.getName() + " "
                        + "ContainingAggregate is listed as " + volume.getContainingAggregate() + " on " + provController);
                aggrItem = new DedupeItem(volume.getContainingAggregate(), 1, 0.0, 0.0, 0.0);
                dedupItem.add(aggrItem);
            }
            DedupeItem volumeItem = new DedupeItem(volume.getName(), 2, volume.getSizeTotal(),
                    volume.getSizeUsed(), volume.getFreeSpace(), volume.getSisSizeSaved(),
                    volume.getSisPercentSaved());
            aggrItem.add(volumeItem);
            for (NtapLun lun : controller.getLuns().values()) {
                if (lun.getVolumeName().equals(volume.getName())) {
                    DedupeItem lunItem = new DedupeItem(lun.getName(), 3, lun.getTotalSize(), lun.getUsedSize(), 0.0);
                    volumeItem.add(lunItem);
                }
            }
            logger.debug("loadStorageSystemById: getDedupeModel finished volume is not empty");
        }
        logger.debug("loadStorageSystemById: finished getDedupeModel dedupItem" + dedupItem);
        return dedupItem;
    }

    public void setDedupeSettings(VMWareSession session, ProvisioningController controller,
            NtapVolume volume, boolean dedupeEnabled, boolean dedupeOn, boolean rescan) throws
            ZapiException {
        logger.debug("Enter setDedupeSettings");
        logger.debug("Attempting to set dedupe settings on volume: "
                + volume.getName() + " on filer: " + controller.getModel() + " to new settings of " + dedupeEnabled + " and " + dedupeOn + " and " + rescan);
        VcConnectionManager vcConnection = new VcConnectionManager(
                getServiceInstance(session));
        try {
            DatastoreUtil du = new DatastoreUtil(vcConnection,
                    controller.getModel(), session.getMoref());
            du.setSisDatastore(volume, dedupeEnabled, dedupeOn, rescan);
        } catch (Exception ex) {
            logger.error("Unable to set dedupe settings on volume", ex);
        } finally {
            vcConnection.cleanUp();
        }
        logger.debug("Exit setDedupeSettings");
    }

    private ServiceInstance getServiceInstance(VMWareSession session) {
        logger.debug("Enter getServiceInstance.");
        try {
            if (session.isHostedMode()) {
                if (session.getServiceURL() == null) {
                    VSphereConfiguration config = spContext
                            .getVSphereConfiguration();
                    ServiceInstance si = new ServiceInstance(
                            config.getServiceURL(), config.getUsername(),
                            config.getPassword(), false);
                    logger.debug("Exit getServiceInstance.");
                    return si;
                } else {
                    ServiceInstance si = new ServiceInstance(new URL(
                            session.getServiceURL()), session.getSessionID(),
                            false);
                    logger.debug("Exit getServiceInstance.");
                    return si;
                }

            } else {
                // Reuse the cached service instance while the session id is unchanged.
                String sessionStr = (String) getServletContext().getAttribute(
                        "session");
                ServiceInstance si = (ServiceInstance) getServletContext()
                        .getAttribute("si");
                if (null == si || !session.getSessionID().equals(sessionStr)) {
                    si = new ServiceInstance(new URL(session.getServiceURL()),
                            session.getSessionID(), false);
                    getServletContext().setAttribute("session",
                            session.getSessionID());
                    getServletContext().setAttribute("si", si);
                }
                logger.debug("Exit getServiceInstance.");
                return si;
            }
        } catch (Exception ex) {
            logger.error("getServiceInstance failed with Exception.", ex);
        }
        logger.debug("Exit getServiceInstance.");
        return null;
    }

    public String validateVCCreds(String password, VMWareSession session) {
        logger.debug("Enter validateVCCreds");
        String returnMe = null;
        String uname = null;
        ServiceInstance serviceInst;
        ServiceInstance currentSi = getServiceInstance(session);
        if (currentSi != null) {
            uname = currentSi.getSessionManager().getCurrentSession().getUserName();
        }
        if (uname != null) {
            logger.info("Connecting to vCenter server at " + session.getServiceURL() + " as " + uname);
            try {
                serviceInst = new ServiceInstance(new URL(session.getServiceURL()), uname, password, false);
                returnMe = serviceInst.getSessionManager().getCurrentSession().getUserName();
                serviceInst.getServerConnection().logout();
            } catch (RemoteException e) {
                logger.error("RemoteException (expected if passwd was wrong).", e);
            } catch (MalformedURLException e) {
                logger.error("MalformedURLException.", e);
            }
        }
        if (null == returnMe) {
            logger.error("Returning null.");
        } else {
            logger.info("Returning " + returnMe + ".  Passwd was valid.");
        }
        return returnMe;
    }

    public KaminoPrivilegeResult isUserPrivileged(VMWareSession session, String privId, String actionDescription) throws
            VSpherePrivilegeValidationException {
        ServiceInstance serviceInstance = getServiceInstance(session);
        String moref;
        if (session.isHostedMode()) {
            ManagedObjectReference mor = serviceInstance.getRootFolder().getMOR();
            moref = mor.getType() + ":" + mor.getVal();
        } else {
            moref = session.getMoref();
        }
        return isUserPrivileged(session, moref, privId, actionDescription);
    }
}
