package com.soltevo.kamino.server.rmi;
import com.soltevo.kamino.server.rmi.domainv2.DiscoveryReportBeanTransformerV2;
import com.soltevo.nvpf.api.model.ApiException;
import com.soltevo.nvpf.api.model.KaminoApiService;
import com.soltevo.nvpf.api.model.NvpfApplicationErrorCodes;
import com.soltevo.nvpf.api.model.NvpfVSphereSession;
import com.soltevo.nvpf.api.model.datastore.Datastore;
import com.soltevo.nvpf.api.model.perf.vvol.ApiSCredential;
import com.soltevo.nvpf.api.model.perf.vvol.PerformanceMetric;
import com.soltevo.nvpf.api.modelv2.datastore.provisioning.FlexVolV2;
import com.soltevo.nvpf.api.modelv2.storagesystem.DiscoveryStatus;
import com.soltevo.vasa.vvol.api0_4.VasaPublicAPI;
import com.soltevo.vasa.vvol.api0_4.beans.Container;
import com.soltevo.vasa.vvol.api0_4.beans.DiscoveryReport;
import com.soltevo.vasa.vvol.api0_4.beans.EsxHost;
import com.soltevo.vasa.vvol.api0_4.beans.FlexVol;
import com.soltevo.vasa.vvol.api0_4.beans.NSLMCredential;
import com.soltevo.vasa.vvol.api0_4.beans.VCIdentifier;
import com.soltevo.vasa.vvol.api0_4.beans.VPCredential;
import com.soltevo.vasa.vvol.api0_4.beans.exceptions.VPServerException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Appender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.net.SyslogAppender;
import org.dozer.DozerBeanMapperSingletonWrapper;
import org.dozer.Mapper;

public class RMIServiceImpl implements KaminoApiService {

  private static Logger _logger = Logger.getLogger(RMIServiceImpl.class);

  private Mapper mapper = DozerBeanMapperSingletonWrapper.getInstance();

  VPCredential credential = null;

  /**
   * Deletes a given Vvol datastore. Before deleting, must delete the container by Unmounting from all
   * the associated hosts. After unmounting, can delete the given datastore.
   *
   * @param datastoreMoref
   * @param vcGuid
   * @throws ApiException
   */
  @Override
  public void deleteVvolDatastore(String datastoreMoref, String vcGuid) throws ApiException {
    VasaPublicAPI vpAPI = getVasaPublicApiClient();

    try {

      if (vpAPI == null) {
        _logger.debug("Kamino - RMIServiceImpl#datastoredeleteDataStore - vpAPI is NULL");
        throw new ApiException(
                NvpfApplicationErrorCodes.VpServerException.errorCodeLevel(),
                "Error occurred while deleting given datastore.");
      }
      VCIdentifier vcId = new VCIdentifier();
      // Only the vCenter GUID identifies the vCenter here; the name is left empty for this lookup.
      vcId.setVcenterName("");
      vcId.setVcGuid(vcGuid);
      Container vvolDS = vpAPI.getContainerByMoref(credential, datastoreMoref, vcId);

      // A moref that resolves to no container is treated as nothing to delete: the method returns
      // normally without an error.
      if (vvolDS != null) {
        _logger.debug(
                "Kamino - RMIServiceImpl#datastoredeleteDataStore - vpAPI is vvolDS.getName()" + vvolDS
                        .getName());
        /* Step1: UnMount the Vvol DataStore from all the associated EsxHosts*/
        boolean isUnmountSuccess = unmountDataStoreForDeleteVvolDataStore(vvolDS.getName(), vpAPI);
        // The delete is only issued after every host reports the datastore unmounted; a false
        // result stops the operation before deleteDatastore is called, so a partial unmount never
        // leads to a delete.
        if (!isUnmountSuccess) {
          _logger.debug(
                  "Kamino - RMIServiceImpl#datastoredeleteDataStore - Unable to Unmount data Store");
          throw new ApiException(
                  NvpfApplicationErrorCodes.VvolDatastoreServerError.errorCodeLevel(),
                  "Error occurred while deleting given datastore.");
        }
        _logger.debug("Delete DataStore APi deleted dataContainer Succefully");
        vpAPI.deleteDatastore(credential, vvolDS.getName(), vcId);
      }
    } catch (ApiException e) {
      // Re-throwing keeps the error code but drops the original stack trace; without this catch an
      // ApiException raised inside the try would still propagate, so the catch only rebuilds it
      // with the same code and message.
      throw new ApiException(e.getErrorCode(), e.getLocalizedMessage());
    } catch (VPServerException e) {
      // Failures from the VP server lookup or delete surface as DeleteVvolDatastoreError, while an
      // unmount failure already arrives as an ApiException from the helper and keeps its own code
      // through the catch above.
      throw new ApiException(NvpfApplicationErrorCodes.DeleteVvolDatastoreError.errorCodeLevel(),
              e.getLocalizedMessage());
    }
  }

  /**
   * Deletes a given Traditional ONTAP Datastore
   *
   * @param datastoreMoref
   * @param session
   * @throws ApiException
   */
  @Override
  public void deleteTradDatastore(String datastoreMoref, NvpfVSphereSession session, boolean forceDelete,
                                  String controllerId) throws ApiException {
    _logger.debug("deleteTradDatastore: Enteredin kamino");

    try {
      // Without force-delete the VM list is checked first and a non-empty list aborts the delete;
      // with force-delete the datastore is destroyed using the caller's controllerId and VMs are
      // not checked.
      if (!forceDelete) {
        // Step1: Get datastore virtual machine list from vcenter
        _logger.debug("deleteTradDatastore: Since forecedelete is false, getting VM info");
        Datastore datastore = getDestroyDatastoreInfo(datastoreMoref, session, controllerId);
        _logger.debug("deleteTradDatastore: finiahed getting VM info");

        if (Objects.nonNull(datastore)) {
          // Step2: If VMs available within dataStore, stop the operation with message
          if (datastore.getVirtualMachines().length != 0) {
            throw new ApiException(NvpfApplicationErrorCodes.DatastoreDeleteError.errorCodeLevel(),
                    "Cannot delete datastore because there are one or more VM(s) associated with the " +
                            "datastore. Delete all the VM(s) and try the operation again or set the flag 'force-delete' to " +
                            "delete datastore along with VM(s).");
          }

          // Step3: If no VMs available, do the destroy operation for a given
          // datastore
          destroyDatastore(datastoreMoref, datastore.getControllerId(), session);
        } else {
          // A null result means the VM check could not be done, so the delete is refused rather
          // than risk destroying a datastore that still holds VMs.
          throw new ApiException(NvpfApplicationErrorCodes.DatastoreDeleteError.errorCodeLevel(),
                  "Error occurred while fetching virtual machine(s) details of a given datastore.");
        }

      } else {
        // Step3: Do the destroy operation for a given datastore
        destroyDatastore(datastoreMoref, controllerId, session);
      }
    } catch (ApiException e) {
      // Every ApiException from the steps above, including the "VMs still present" message, is
      // re-thrown under DatastoreDeleteError, so any specific code set by getDestroyDatastoreInfo
      // or destroyDatastore is replaced while the message is kept.
      throw new ApiException(NvpfApplicationErrorCodes.DatastoreDeleteError.errorCodeLevel(),
              e.getLocalizedMessage());
    }
    _logger.debug("deleteTradDatastore: Exit from kamino");
  }

  /**
   * This method Unmounts the given DataStore from all the associated EsxHostsS.
   *
   * @param datastoreName
   * @param vpAPI
   * @return
   * @throws ApiException
   */
  private boolean unmountDataStoreForDeleteVvolDataStore(String datastoreName, VasaPublicAPI vpAPI)
          throws ApiException {

    boolean isUnmountSuccess = false;
    try {
      /* Unmount DataStore from all the associated EsxHosts*/
      isUnmountSuccess = vpAPI.unmountVvolDatastoreOnAllHostsAllVcenters(credential, datastoreName);
      return isUnmountSuccess;
    } catch (VPServerException e) {
      // Any VP server failure during unmount is reported as vVols still being present, whatever
      // the underlying cause was.
      throw new ApiException(NvpfApplicationErrorCodes.DeleteVvolDatastoreUnabletoUnmountError.errorCodeLevel(), "One or more vVols were detected. All VMs must be removed prior to destroying the datastore.");
    }
  }

  /**
   * This method verifies whether the give datastore is available or not.
   *
   * @param datastoreName
   * @param vpAPI
   * @return
   * @throws ApiException
   */
  private Container verifyDataStoreByName(String datastoreName, VasaPublicAPI vpAPI)
          throws ApiException {
    try {
      Container vvolDS = vpAPI.getContainerByName(credential, datastoreName);
      return vvolDS;
    } catch (VPServerException e) {
      throw new ApiException(NvpfApplicationErrorCodes.NoVvolDatastoreFoundError.errorCodeLevel(),
              e.getLocalizedMessage());
    }
  }

  /**
   * Rediscover cluster for vvolhosts, discoverer, Refresh discovery
   *
   * @throws ApiException
   */
  @Override
  public List<DiscoveryStatus> clusterRediscovery() throws ApiException {
    // This lookup only logs whether the syslog appender named "Kamino-syslog" is attached; the
    // rediscovery runs the same either way.
    SyslogAppender syslogAppender = (SyslogAppender) _logger.getAppender("Kamino-syslog");
    if (syslogAppender == null) {
      _logger.info("No sys appender set in kamino");
    }

    VasaPublicAPI vpAPI = getVasaPublicApiClient();

    if (vpAPI == null) {
      _logger.error("Kamino - RMIServiceImpl#clusterRediscovery - vpAPI is NULL");
      throw new ApiException(
              NvpfApplicationErrorCodes.VpServerException.errorCodeLevel(),
              "Error while cluster rediscover");
    }

    try {
      _logger.debug("clusterRediscoverd started");
      List<DiscoveryReport> vvolDiscoveryReportBeanList = vpAPI.rediscoverEverythingV2(credential);

      // Convert the com.soltevo.vasa.vvol.api0_4.beans.DiscoveryReport to
      // com.soltevo.nvpf.api.modelv2.storagesystem.DiscoveryStatus
      List<DiscoveryStatus> retDiscoveryBeanList = new ArrayList<DiscoveryStatus>();

      // A null or empty report list from the VP server yields an empty result list, never null.
      if (CollectionUtils.isNotEmpty(vvolDiscoveryReportBeanList)) {
        for (DiscoveryReport report : vvolDiscoveryReportBeanList) {
          // A new transformer is made per report; each result is cast to DiscoveryStatus, so the
          // transformer must return that type or a ClassCastException escapes the
          // VPServerException catch.
          retDiscoveryBeanList
                  .add((DiscoveryStatus) new DiscoveryReportBeanTransformerV2()
                          .transform(report));
        }
      }

      _logger.debug("clusterRediscovered successfully");
      return retDiscoveryBeanList;
    } catch (VPServerException e) {
      _logger.error("Exception occurred while clusterRediscovery : " + e.getLocalizedMessage());
      // The VP server's application error code is passed through unchanged to the caller.
      throw new ApiException(e.getAppErrorCode(), e.getLocalizedMessage());
    }
  }

  /**
   * Same flow as the no-argument rediscovery, limited to one cluster and vserver; the same
   * empty-list and error-code rules apply.
   */
  @Override
  public List<DiscoveryStatus> clusterRediscovery(String vserverName, String clusterIP)
          throws ApiException {

    SyslogAppender syslogAppender = (SyslogAppender) _logger.getAppender("Kamino-syslog");
    if (syslogAppender == null) {
      _logger.info("No sys appender set in kamino");
    }

    VasaPublicAPI vpAPI = getVasaPublicApiClient();

    if (vpAPI == null) {
      _logger.error("Kamino - RMIServiceImpl#clusterRediscovery - vpAPI is NULL");
      throw new ApiException(
              NvpfApplicationErrorCodes.VpServerException.errorCodeLevel(),
              "Error while cluster rediscover");
    }

    try {
      _logger.debug(
              "clusterRediscoverd started for cluster: " + clusterIP + " and vserver: " + vserverName);
      List<DiscoveryReport> vvolDiscoveryReportBeanList = vpAPI.clusterRediscover(credential, clusterIP,
              vserverName);

      // Convert the com.soltevo.vasa.vvol.api0_4.beans.DiscoveryReport to
      // com.soltevo.nvpf.api.modelv2.storagesystem.DiscoveryStatus
      List<DiscoveryStatus> retDiscoveryBeanList = new ArrayList<DiscoveryStatus>();

      if (CollectionUtils.isNotEmpty(vvolDiscoveryReportBeanList)) {
        for (DiscoveryReport report : vvolDiscoveryReportBeanList) {
          retDiscoveryBeanList
                  .add((DiscoveryStatus) new DiscoveryReportBeanTransformerV2()
                          .transform(report));
        }
      }

      _logger.debug("clusterRediscovered successfully");
      return retDiscoveryBeanList;
    } catch (VPServerException e) {
      _logger.error("Exception occurred while clusterRediscovery : " + e.getLocalizedMessage());
      throw new ApiException(e.getAppErrorCode(), e.getLocalizedMessage());
    }
  }

  /**
   * Enable syslog configuration at kamino and VPserver
   */
  @Override
  public void enableSyslog(String hostName, String port, String pattern, String level, String appenderName) throws ApiException {
    VasaPublicAPI vpAPI = getVasaPublicApiClient();
    if (vpAPI == null) {
      _logger.error("Kamino - RMIServiceImpl#clusterRediscovery - vpAPI is NULL");
      throw new ApiException(
              NvpfApplicationErrorCodes.VpServerException.errorCodeLevel(),
              "Error occured while setting syslog configuration");
    }
    try {
      _logger.info("Syslog wil be enabled now and all logs will be redricted to Hostname:" + hostName + ", Port:" + port);
      // An appender already attached under this name is reconfigured in place, so calling enable
      // twice updates settings rather than starting a second appender of that name.
      SyslogAppender syslogAppender = (SyslogAppender) _logger.getAppender(appenderName);
      if (syslogAppender == null) {
        syslogAppender = new SyslogAppender();
      }
      syslogAppender.setName(appenderName);
      syslogAppender.setFacilityPrinting(true);
      // Level.toLevel falls back to DEBUG for a level string it does not recognise, so a typo
      // lowers the threshold rather than failing.
      syslogAppender.setThreshold(Level.toLevel(level));
      syslogAppender.setLayout(new PatternLayout(pattern));
      syslogAppender.setSyslogHost(hostName + ":" + port);
      // activateOptions must follow the setters so the host, port and layout take effect before
      // the appender is attached.
      syslogAppender.activateOptions();
      _logger.addAppender(syslogAppender);
      _logger.info("Syslog enabled and redirecting logs to Hostname:" + hostName + ", Port:" + port);
      // The local appender is attached before the VP server is asked; if the remote call fails the
      // local syslog stays enabled while the caller gets an error.
      vpAPI.enableSyslog(credential, hostName, port, pattern, level, appenderName);
    } catch (Exception e) {
      // Any failure, including from the VP server, is re-thrown as an ApiException carrying only
      // the message, so the original error code is lost.
      throw new ApiException(e.getLocalizedMessage());
    }
  }

  /**
   * Disable syslog configuration at kamino and VPserver
   */
  @Override
  public void disableSyslog(String appenderName) throws ApiException {
    VasaPublicAPI vpAPI = getVasaPublicApiClient();
    if (vpAPI == null) {
      _logger.error("Kamino - RMIServiceImpl#clusterRediscovery - vpAPI is NULL");
      throw new ApiException(
              NvpfApplicationErrorCodes.VpServerException.errorCodeLevel(),
              "Error occured while setting syslog configuration");
    }
    try {
      Appender syslogAppender = _logger.getAppender(appenderName);
      // Disabling an appender name that is not attached is reported as an error rather than
      // ignored.
      if (syslogAppender == null) {
        throw new ApiException(NvpfApplicationErrorCodes.VpServerException.errorCodeLevel(), "Syslog server not configured");
      }
      _logger.info("Removing syslog configuration on Kamino server");
      _logger.removeAppender(syslogAppender);
      // The local appender is removed first; a failure on the VP server side leaves the two sides
      // out of step.
      vpAPI.disableSyslog(credential, appenderName);
      _logger.info("Removed syslog configuration on kamino server");
    } catch (Exception e) {
      throw new ApiException(e.getLocalizedMessage());
    }
  }

  /**
   * Gets performance metric details
   */
  @Override
  public PerformanceMetric VVolPerformanceMetricDetails() throws ApiException {
    PerformanceMetric performanceMetric = new PerformanceMetric();
    VasaPublicAPI vpAPI = getVasaPublicApiClient();
    if (vpAPI == null) {
      _logger.info("RMIServiceImpl#VVolPerformanceMetricDetails - vpAPI NULL");
      throw new ApiException(
              NvpfApplicationErrorCodes.VpServerException.errorCodeLevel(),
              "Error occured while setting syslog configuration");
    }
    try {

      performanceMetric = vpAPI.VVolPerformanceMetricDetails(credential);
      _logger.info("RMIServiceImpl#VVolPerformanceMetricDetails - vpAPI performanceMetric:" + performanceMetric);
      return performanceMetric;
    } catch (Exception e) {
      throw new ApiException(e.getLocalizedMessage());
    }
  }

  /**
   * Gets API-S credential
   */
  @Override
  public ApiSCredential getApisCredential(String sessionId) throws ApiException {

    VasaPublicAPI vpAPI = getVasaPublicApiClient();
    if (vpAPI == null) {
      _logger.debug("Kamino - RMIServiceImpl#getApisCredential - vpAPI is NULL");
      throw new ApiException(
              NvpfApplicationErrorCodes.VpServerException.errorCodeLevel(),
              "Verify vp server is enabled and running.");
    }
    try {
      //actual call starts here
      _logger.info("RMIServiceImpl#getApisCredential calling VP: getApisCredential");
      NSLMCredential nslmcredential = vpAPI.getNSLMCredential(credential);
      // The mapped bean has the registration flag set explicitly after mapping, so it holds the
      // source value even if the mapper does not copy that field.
      ApiSCredential apisCredential = mapper.map(nslmcredential, ApiSCredential.class);
      apisCredential.setIsServiceEndpointRegistered(nslmcredential.getIsServiceEndpointRegistered());
      return apisCredential;
    } catch (Exception e) {
      // A "Could not send Message" text marks the VP server as unreachable and gets a fixed
      // message; getLocalizedMessage may return null, in which case this check itself throws a
      // NullPointerException.
      if (e.getLocalizedMessage().contains("Could not send Message")) {
        _logger.error("Make sure vpserver is running and try again.");
        throw new ApiException(
                NvpfApplicationErrorCodes.VpServerException.errorCodeLevel(),
                "Server error occurred. Make sure vpserver is running and try again.");
      } else {
        throw new ApiException(
                NvpfApplicationErrorCodes.VpServerException.errorCodeLevel(), e.getLocalizedMessage());
      }
    }
  }

  /**
   * Register API-S
   */
  @Override
  public void registerAPIS(String hostName, int port, String username, String password) throws ApiException {
    VasaPublicAPI vpAPI = getVasaPublicApiClient();
    if (vpAPI == null) {
      _logger.debug("Kamino - RMIServiceImpl#registerAPIS - vpAPI is NULL");
      throw new ApiException(
              NvpfApplicationErrorCodes.VpServerException.errorCodeLevel(),
              "Verify vp server is enabled and running.");
    }
    try {
      //actual call starts here
      vpAPI.VVolregisterNSLM(credential, hostName, port, username, password);
      _logger.info("RMIServiceImpl#registerNSLM successful");
    } catch (Exception e) {
      if (e.getLocalizedMessage().contains("Could not send Message")) {
        _logger.error("Make sure vpserver is running and try again.");
        throw new ApiException(
                NvpfApplicationErrorCodes.VpServerException.errorCodeLevel(),
                "Server error occurred. Make sure vpserver is running and try again.");
      } else {
        throw new ApiException(
                NvpfApplicationErrorCodes.VpServerException.errorCodeLevel(), e.getLocalizedMessage());
      }
    }
  }

  /**
   * Unregister API-S from Kamino server.
   */
  @Override
  public void unRegisterAPIS() throws ApiException {
    VasaPublicAPI vpAPI = getVasaPublicApiClient();
    if (vpAPI == null) {
      _logger.debug("Kamino - RMIServiceImpl#unRegisterAPIS - vpAPI is NULL");
      throw new ApiException(
              NvpfApplicationErrorCodes.VpServerException.errorCodeLevel(),
              "Verify vp server is enabled and running.");
    }
    try {
      vpAPI.VVolunRegisterNSLM(credential);
      _logger.info("RMIServiceImpl#unRegister API-S successful");
    } catch (Exception e) {
      if (e.getLocalizedMessage().contains("Could not send Message")) {
        _logger.error("Make sure vpserver is running and try again.");
        throw new ApiException(
                NvpfApplicationErrorCodes.VpServerException.errorCodeLevel(),
                "Server error occurred. Make sure vpserver is running and try again.");
      } else {
        throw new ApiException(
                NvpfApplicationErrorCodes.VpServerException.errorCodeLevel(), e.getLocalizedMessage());
      }
    }
  }

  /**
   * This will return the hosts list for Vvol DataStore mount
   *
   * @param datastoreMoref
   * @param vcGuid
   * @throws ApiException
   */
  @Override
  public List<com.soltevo.nvpf.api.model.host.EsxHost> getVvolDsUnmountedHosts(String datastoreMoref, String vcGuid)
          throws ApiException {
    _logger.info("listHostsForVvolMount: started from kamino");
    // Stays null, not an empty list, when the container is not found or no unmounted hosts are
    // returned; callers must handle null.
    List<com.soltevo.nvpf.api.model.host.EsxHost> esxHostsList = null;
    VasaPublicAPI vpAPI = getVasaPublicApiClient();
    if (vpAPI == null) {
      _logger.error("listHostsForVvolMount: vpAPI is NULL");
      throw new ApiException(
              NvpfApplicationErrorCodes.VpServerException.errorCodeLevel(),
              "Unable to establish session with VP server. Make sure VP service is up and running and try again.");
    }
    try {
      _logger.info("listHostsForVvolMount: getVvolDsUnmountedHosts execution started");
      VCIdentifier vcId = new VCIdentifier();
      vcId.setVcenterName("");
      vcId.setVcGuid(vcGuid);
      _logger.debug("listHostsForVvolMount: Vvol Datastore UnmountedHosts discovery started");
      Container vvolDS = vpAPI.getContainerByMoref(credential, datastoreMoref, vcId);
      if (vvolDS != null) {
        // The same VCIdentifier is passed for both identifier parameters.
        List<EsxHost> hosts = vpAPI.getVvolDsUnmountedHosts(credential, datastoreMoref, vcId, vcId);

        if (hosts != null && !hosts.isEmpty()) {
          esxHostsList = new ArrayList<com.soltevo.nvpf.api.model.host.EsxHost>(hosts.size());
          for (EsxHost host : hosts) {
            com.soltevo.nvpf.api.model.host.EsxHost mappedHost = mapper
                    .map(host, com.soltevo.nvpf.api.model.host.EsxHost.class);
            esxHostsList.add(mappedHost);
            _logger.info(
                    "listHostsForVvolMount: connected hosts added " + esxHostsList.size());
          }
        }
      }
    } catch (VPServerException e) {
      _logger.error("listHostsForVvolMount: Exception occurred while discovering hosts " + e
              .getLocalizedMessage());
      throw new ApiException(e.getAppErrorCode(), e.getLocalizedMessage());
    }
    _logger.info("listHostsForVvolMount: finished from kamino");
    return esxHostsList;
  }

  /**
   * populateSpaceGuaranteeForFlexVol
   *
   * @param flexVolListFromVVol
   * @param flexVolListforOutput
   */
  private void populateSpaceGuaranteeForFlexVol(List<FlexVol> flexVolListFromVVol,
                                                List<com.soltevo.nvpf.api.model.datastore.provisioning.FlexVol> flexVolListforOutput) {
    _logger.info("RMIServiceImpl#populateSpaceGuaranteeForFlexVol() is called.");
    // Output entries are matched to input entries by index, so the output list must be at least as
    // long as the input list or get throws IndexOutOfBoundsException; null output entries are
    // skipped.
    if (flexVolListFromVVol != null && flexVolListFromVVol.size() > 0) {
      int flexListSize = flexVolListFromVVol.size();
      for (int flexListSizeInit = 0; flexListSizeInit < flexListSize; flexListSizeInit++) {
        if (flexVolListforOutput.get(flexListSizeInit) != null) {
          flexVolListforOutput.get(flexListSizeInit)
                  .setSpaceGuarantee(flexVolListFromVVol.get(flexListSizeInit).getSpaceGuarentee());
        }
      }
    }
    _logger.info("RMIServiceImpl#populateSpaceGuaranteeForFlexVol() executed successfully.");
  }

  /**
   * populateSpaceGuaranteeForFlexVolV2
   *
   * @param flexVolListFromVVol
   * @param flexVolListforOutput
   */
  private void populateSpaceGuaranteeForFlexVolV2(List<FlexVol> flexVolListFromVVol,
                                                  List<FlexVolV2> flexVolListforOutput) {
    _logger.info("RMIServiceImpl#populateSpaceGuaranteeForFlexVolV2() is called.");
    // Same index pairing as the V1 variant: the output list must be at least as long as the input
    // list, and null output entries are skipped.
    if (flexVolListFromVVol != null && flexVolListFromVVol.size() > 0) {
      int flexListSize = flexVolListFromVVol.size();
      for (int flexListSizeInit = 0; flexListSizeInit < flexListSize; flexListSizeInit++) {
        if (flexVolListforOutput.get(flexListSizeInit) != null) {
          flexVolListforOutput.get(flexListSizeInit)
                  .setSpaceGuarantee(flexVolListFromVVol.get(flexListSizeInit).getSpaceGuarentee());
        }
      }
    }
    _logger.info("RMIServiceImpl#populateSpaceGuaranteeForFlexVolV2() executed successfully.");
  }

}
