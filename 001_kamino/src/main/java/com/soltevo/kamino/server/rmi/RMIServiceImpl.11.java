package com.soltevo.kamino.server.rmi;
import com.soltevo.kamino.server.rmi.domainv2.FlexVolsSCPTransformerV2;
import com.soltevo.nvpf.api.model.ApiException;
import com.soltevo.nvpf.api.model.KaminoApiService;
import com.soltevo.nvpf.api.model.NvpfApplicationErrorCodes;
import com.soltevo.nvpf.api.model.VCenterInfo;
import com.soltevo.nvpf.api.model.setting.ThresholdSetting;
import com.soltevo.nvpf.api.model.setting.ThresholdSettingDetails;
import com.soltevo.nvpf.api.model.storagesystem.FlexVolData;
import com.soltevo.nvpf.api.modelv2.datastore.provisioning.FlexVolSCPResultsV2;
import com.soltevo.nvpf.api.modelv2.datastore.provisioning.FlexVolSCPV2;
import com.soltevo.nvpf.api.modelv2.storagesystem.VvolFlexVolSCPResultsV2;
import com.soltevo.vasa.vvol.api0_4.VasaPublicAPI;
import com.soltevo.vasa.vvol.api0_4.beans.Container;
import com.soltevo.vasa.vvol.api0_4.beans.DatastoreCapabilityProfile;
import com.soltevo.vasa.vvol.api0_4.beans.FlexVol;
import com.soltevo.vasa.vvol.api0_4.beans.SnapMirrorScheduleInfo;
import com.soltevo.vasa.vvol.api0_4.beans.StorageController;
import com.soltevo.vasa.vvol.api0_4.beans.VCIdentifier;
import com.soltevo.vasa.vvol.api0_4.beans.VPCredential;
import com.soltevo.vasa.vvol.api0_4.beans.VvolFlexVolSCPResults;
import com.soltevo.vasa.vvol.api0_4.beans.exceptions.VPServerException;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.cxf.common.util.StringUtils;
import org.apache.log4j.Logger;

public class RMIServiceImpl implements KaminoApiService {

  private static Logger _logger = Logger.getLogger(RMIServiceImpl.class);

  /**
   * Passed to every VP call; it is never assigned in this class, so each call receives null unless
   * it is set elsewhere.
   */
  VPCredential credential = null;

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.soltevo.nvpf.api.model.KaminoApiService#setThreshold(com.soltevo.nvpf.api.model.setting.ThresholdSetting)
   */
  @Override
  public Map<String,Boolean> setThreshold(ThresholdSetting thresholdReq) throws ApiException {
    VasaPublicAPI vpAPI = getVasaPublicApiClient();

    Map<String,Boolean> returnMap = new HashMap<String,Boolean>(1);
    
    if (vpAPI == null) {

      String message = MessageFormat.format("Error while configuring threshold values for Data Store", "");

      _logger.error("Kamino - RMIServiceImpl#setVolumeThresholds - vpAPI is NULL");
      throw new ApiException(NvpfApplicationErrorCodes.VPNotEnabled.errorCodeLevel(), message);

    }
    // A null request is not an error: it is logged and reported as success=false.
    if (thresholdReq != null) {

      try {

        ThresholdSettingDetails aggreObj = thresholdReq.getAggregate();
        if (aggreObj != null) {
          int aggregateVal[] = new int[2];
          if (aggreObj.getNearlyFullThreshold() != null) {
            aggregateVal[0] = aggreObj.getNearlyFullThreshold().intValue();

          } else {
            // A missing value falls back to the value currently stored, so a request can change
            // one threshold alone. Index 0 is nearly-full, index 1 is full.
            aggregateVal[0] = vpAPI.getAggregateThresholds(credential)[0];
          }

          if (aggreObj.getFullThreshold() != null) {
            aggregateVal[1] = aggreObj.getFullThreshold().intValue();
          } else {
            // Each fallback fetches the thresholds again; both halves come from separate calls.
            aggregateVal[1] = vpAPI.getAggregateThresholds(credential)[1];
          }


          vpAPI.setAggregateThresholds(credential, aggregateVal);
        }

        ThresholdSettingDetails volume = thresholdReq.getVolume();
        if (volume != null) {
          int volValue[] = new int[2];
          if (volume.getNearlyFullThreshold() != null) {
            volValue[0] = volume.getNearlyFullThreshold().intValue();
          } else {
            // Same fallback as for aggregates: an unset field keeps the stored volume threshold.
            volValue[0] = vpAPI.getVolumeThresholds(credential)[0];
          }

          if (volume.getFullThreshold() != null) {
            volValue[1] = volume.getFullThreshold().intValue();

          } else {
            volValue[1] = vpAPI.getVolumeThresholds(credential)[1];
          }
          vpAPI.setVolumeThresholds(credential, volValue);
        }
        returnMap.put("success", true);
        return returnMap;
      } catch (Exception e) {

        // Any failure, including a rejected set call, turns into a generic ApiException carrying
        // only the message; the cause's error code is lost.
        throw new ApiException(e.getMessage());
      }
    }
    _logger.error("Kamino - RMIServiceImpl#setThreshold - invalid request");
    returnMap.put("success", false);
    return returnMap;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.soltevo.nvpf.api.model.KaminoApiService#getThreshold(java.lang.Boolean, java.lang.Boolean)
   */
  @Override
  public ThresholdSetting getThreshold(Boolean vol, Boolean aggr) throws ApiException {
    _logger.info("Getting thresholds values");
    VasaPublicAPI vpAPI = getVasaPublicApiClient();
    if (vpAPI == null) {
      String message = MessageFormat.format("Error while retrieving threshold values", "");
      _logger.error("Kamino - RMIServiceImpl#setVolumeThresholds - vpAPI is NULL");
      throw new ApiException(NvpfApplicationErrorCodes.VPNotEnabled.errorCodeLevel(), message);

    }
    try {
      ThresholdSetting threshold = new ThresholdSetting();

      // Volume thresholds are always fetched, even when only aggregates are requested.
      int[] volThresholdVal = vpAPI.getVolumeThresholds(credential);
      ThresholdSettingDetails volObj = new ThresholdSettingDetails();
      volObj.setNearlyFullThreshold((long) volThresholdVal[0]);
      volObj.setFullThreshold((long) volThresholdVal[1]);
      // vol=true alone gives volume only; aggr=true alone gives aggregate only; both give both;
      // neither, or both null, falls back to volume only. The four branches cover every
      // combination.
      if (vol != null && vol && (aggr == null || !aggr)) {

        threshold.setVolume(volObj);

      } else if ((aggr != null && aggr) && (vol == null || !vol)) {

        ThresholdSettingDetails aggrObj = new ThresholdSettingDetails();
        int[] aggregateVal = vpAPI.getAggregateThresholds(credential);
        aggrObj.setFullThreshold((long) aggregateVal[1]);
        aggrObj.setNearlyFullThreshold((long) aggregateVal[0]);
        threshold.setAggregate(aggrObj);

      } else if ((aggr != null && aggr) && (vol != null && vol)) {
        ThresholdSettingDetails aggrObj = new ThresholdSettingDetails();
        int[] aggregateVal = vpAPI.getAggregateThresholds(credential);
        aggrObj.setFullThreshold((long) aggregateVal[1]);
        aggrObj.setNearlyFullThreshold((long) aggregateVal[0]);
        threshold.setAggregate(aggrObj);
        threshold.setVolume(volObj);

      } else if ((null == vol || !vol) && (null == aggr || !aggr)) {

        threshold.setVolume(volObj);

      }

      return threshold;

    } catch (Exception e) {
      _logger.error("Kamino - RMIServiceImpl#getThreshold -", e);
      throw new ApiException(e.getMessage());
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.soltevo.nvpf.api.model.KaminoApiService#getFlexVolsSCPListV2(java.lang.String, java.lang.String, java.lang.String)
   */
  @Override
  public FlexVolSCPResultsV2 getFlexVolsSCPListV2(String vServerName, String controllerIp, String protocol) throws ApiException {
    _logger.debug("getFlexVolsSCPList - kamino RMIServiceImpl entered");
    List<FlexVolSCPV2> transformedResponse = new ArrayList<FlexVolSCPV2>(1);
    FlexVolSCPResultsV2 flexVolSCPResponse = new FlexVolSCPResultsV2();
    VvolFlexVolSCPResults vvolFlexVolScpResponse = null;

    VasaPublicAPI vpAPI = getVasaPublicApiClient();
    if (vpAPI == null) {
      _logger.debug("Kamino - RMIServiceImpl#getFlexVolsSCPList - vpAPI is NULL");
      throw new ApiException(NvpfApplicationErrorCodes.VPNotEnabled.errorCodeLevel(),
          "Verify vp server is enabled and running.");
    }
    try {
      vvolFlexVolScpResponse = vpAPI.getFlexVolsSCPList(credential, vServerName, controllerIp, protocol);
      _logger.debug("vvolFlexVolScpResponse : " + vvolFlexVolScpResponse);
      if (vvolFlexVolScpResponse != null) {
        if (vvolFlexVolScpResponse.getSelectedResults() != null) {
          // An empty list is set first so a response with selected results never carries a null
          // list, even if the transform below fails.
          flexVolSCPResponse.setFlexVolScpResults(transformedResponse);
          List<com.soltevo.vasa.vvol.api0_4.beans.FlexVolSCP> eligibleFlexVolScpList =
              Arrays.asList(vvolFlexVolScpResponse.getSelectedResults());

          /**
           * Transform vvol FlexolSCPList to kamino FlexolSCPV2List
           */
          if (eligibleFlexVolScpList != null) {
            // Sized to the input, though filtering may keep fewer entries.
            transformedResponse = new ArrayList<FlexVolSCPV2>(eligibleFlexVolScpList.size());
            for (com.soltevo.vasa.vvol.api0_4.beans.FlexVolSCP flexVolScp : eligibleFlexVolScpList) {
              FlexVolsSCPTransformerV2 _t = new FlexVolsSCPTransformerV2();
              FlexVolSCPV2 flexVolScp2 = _t.transform(flexVolScp);
              // keep FlexVols with at least 5 GB available, and all DP volumes
              if ((flexVolScp2.getFlexVol().getSizeAvailable() >= 5368709120L) || flexVolScp2.getFlexVol().getType().equalsIgnoreCase("dp")) {
                transformedResponse.add(flexVolScp2);
              }
            }
            flexVolSCPResponse.setFlexVolScpResults(transformedResponse);
          }
        }
      }
      return flexVolSCPResponse;
    } catch (VPServerException e) {
      _logger.error(e.getLocalizedMessage());
      throw new ApiException(e.getAppErrorCode(), e.getLocalizedMessage());
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.soltevo.nvpf.api.model.KaminoApiService#getStorageDetailsToAddByMoref(java.lang.String, com.soltevo.nvpf.api.model.VCenterInfo)
   */
  @Override
  public VvolFlexVolSCPResultsV2 getStorageDetailsToAddByMoref(String vvolDsMoref, VCenterInfo vcIdentifier) throws ApiException {

    VasaPublicAPI vpAPI = getVasaPublicApiClient();
    _logger.debug("Kamino - RMIServiceImpl#getStorageDetailsToAddByMoref");
    Container container = null;
    StorageController[] sc = null;
    String vServerName;
    String errorMsg =
        MessageFormat.format("Unable to establish session with VP server. Make sure VP service is up and running and try again.", "");
    if (vpAPI == null) {
      _logger.error("Kamino - RMIServiceImpl#getStorageDetailsToAddByDatastoreName - vpAPI is NULL");
      throw new ApiException(NvpfApplicationErrorCodes.VPNotEnabled.errorCodeLevel(), errorMsg);
    }

    try {

      VCIdentifier vcId = new VCIdentifier();
      // The vCenter is identified by GUID only; the name is left empty.
      vcId.setVcenterName("");
      vcId.setVcGuid(vcIdentifier.getVcGuid());

      container = vpAPI.getContainerByMoref(credential, vvolDsMoref, vcId);

      if (null == container) {
        _logger.error("Container not found for vvol datastore with moref");

        throw new ApiException(NvpfApplicationErrorCodes.VpServerException.errorCodeLevel(), errorMsg);

      }
      FlexVolSCPResultsV2 fVolSCPResults = null;
      List<FlexVol> existingFVs = container.getFlexvols();
      // The protocol used for filtering is the type of the first FlexVol already in the container,
      // so the container must hold at least one FlexVol or get(0) throws.
      String protocol = existingFVs.get(0).getType();

      String controllerIp = existingFVs.get(0).getStorageController().getControllerIp();
      // The container's vserver names narrow the lookup on the controller IP of its first FlexVol.
      sc = vpAPI.getVserversByIpName(credential, controllerIp, container.getVserverNames().toArray(new String[0]));
      if (null == sc) {
        _logger.error("No storage contoller found");

        throw new ApiException(
            NvpfApplicationErrorCodes.VpServerException.errorCodeLevel(),
            MessageFormat.format("Error while getting cluster details for vVol datastore with moref: {0}", vvolDsMoref));
      }

      _logger.debug("Kamino - RMIServiceImpl#getStorageDetailsToAddByMoref storage controller size " + sc.length);
      // Only the first vserver returned is used; an empty array would throw here, since only null
      // is checked.
      vServerName = sc[0].getName();

      // container.getProtocol() drives the SCP query, while the type from the first FlexVol
      // (protocol above) drives the filtering below; the two are kept apart on purpose of the code
      // paths.
      fVolSCPResults = getFlexVolsSCPListV2(vServerName, controllerIp, container.getProtocol());

      List<FlexVolData> allFlexVolumesForVserver = this.getFlexVolumesForVserver(vServerName, controllerIp);

      // An empty vserver volume list is treated as an error, because every candidate's type is
      // looked up in it below.
      if (CollectionUtils.isEmpty(allFlexVolumesForVserver)) {
        _logger.error("Failed to get list of existing volumes on the vserver");

        String msg = MessageFormat.format("The list of existing volumes could not be retrieved on the vserver.", "");
        throw new ApiException(NvpfApplicationErrorCodes.FlexVolNotFoundError.errorCodeLevel(), msg);
      }

      // Checked after the vserver volume lookup, so a missing volume list is reported ahead of a
      // missing SCP result.
      if (null == fVolSCPResults) {
        _logger.error("No flexvol SCP found");

        throw new ApiException(NvpfApplicationErrorCodes.VpServerException.errorCodeLevel(),
            MessageFormat.format("No flexVols found for vVol datastore with moref: {0}", vvolDsMoref));
      }
      final VvolFlexVolSCPResultsV2 results = new VvolFlexVolSCPResultsV2();
      _logger.debug("Kamino - RMIServiceImpl#getStorageDetailsToAddByMoref. Filtering flexVols based on container SnapMirror schedule V3.");
      // Replication filtering applies only when the container has both a replication type and a
      // schedule; otherwise every type-matching volume is offered.
      if ((!StringUtils.isEmpty(container.getReplicationType())) && (!StringUtils.isEmpty(container.getReplicationSchedule()))) {

        // A replicated container cannot be extended while vVol replication is off, so this fails
        // before any schedule lookup.
        if (!vpAPI.isvVolReplicationEnabled(credential)) {
          _logger.error("An Exception occured vVol Replication is not enabled");
          String msg = MessageFormat.format("Unsupported operation: Verify vVols Replication capability is enabled.", "");
          throw new ApiException(NvpfApplicationErrorCodes.ReplicationEnabled.errorCodeLevel(), msg);
        }
        List<FlexVolSCPV2> scheduledfilteredFlexVolSCP = new ArrayList<FlexVolSCPV2>();

        // filter flexvols based on the container's SnapMirror schedule, Vserver name and volume type
        List<FlexVolSCPV2> flexVolSCPV2List = fVolSCPResults.getFlexVolScpResults();
        List<SnapMirrorScheduleInfo> snapmirroredRelationships = vpAPI.getSchedulebyVserverNameandControllerIP(credential, vServerName, controllerIp);

        if (CollectionUtils.isNotEmpty(snapmirroredRelationships)) {
          List<String> flexVolListBySchedule =
              getSnapmirroredRelationshipBySchedule(snapmirroredRelationships, container.getReplicationSchedule(), vServerName);
          if (CollectionUtils.isNotEmpty(flexVolListBySchedule)) {

            if (CollectionUtils.isNotEmpty(flexVolSCPV2List)) {
              for (FlexVolSCPV2 vol : flexVolSCPV2List) {
                String currentVolType = this.getVolumeType(vol.getFlexVol().getName(), allFlexVolumesForVserver);

                // Keeps a volume only if it is on the vserver's SnapMirror schedule list, its type
                // matches the first existing FlexVol's type, and it has at least 5120 free (raw
                // units as reported) or the datastore is "dp". Unlike getFlexVolsSCPListV2, where
                // the cutoff is 5368709120 bytes, this one is 5120.
                if (flexVolListBySchedule.contains(vol.getFlexVol().getName()) && currentVolType.equals(protocol)
                    && ((vol.getFlexVol().getSizeAvailable() >= 5120L) || (protocol
                        .equalsIgnoreCase("dp")))) {
                  scheduledfilteredFlexVolSCP.add(vol);
                }
              }
            }
          }
        }
        // When no schedule relationships or no matching volumes exist, an empty list is set rather
        // than null.
        results.setSelectedResults(scheduledfilteredFlexVolSCP);
      } else {

        List<FlexVolSCPV2> volumeListByType = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(fVolSCPResults.getFlexVolScpResults())) {
          for (FlexVolSCPV2 vol : fVolSCPResults.getFlexVolScpResults()) {
            String currentVolType = this.getVolumeType(vol.getFlexVol().getName(), allFlexVolumesForVserver);
            // Same type and free-space rule as the replicated branch, without the schedule check.
            // A volume whose type getVolumeType cannot resolve is compared by equals on the
            // returned value, so the volume list is the source of truth for type.
            if (currentVolType.equals(protocol)
                && ((vol.getFlexVol().getSizeAvailable() >= 5120L) || (protocol.equalsIgnoreCase("dp")))) {
              volumeListByType.add(vol);
            }
          }
        }
        results.setSelectedResults(volumeListByType);
      }

      results.setControllerIp(controllerIp);
      _logger.info("Successfully retrieved storage details for vvol datastore with moref");
      return results;
    } catch (VPServerException e) {
      _logger.error("Kamino - RMIServiceImpl#getStorageDetailsToAddByMoref ", e);
      throw new ApiException(e.getAppErrorCode(), e.getLocalizedMessage());
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.soltevo.nvpf.api.model.KaminoApiService#modifyDatastore(com.soltevo.nvpf.api.model.datastore.provisioning.ProvisionDatastoreSpec,
   * java.lang.String)
   */
  @Override
  public boolean modifyDatastore(com.soltevo.nvpf.api.model.datastore.provisioning.ProvisionDatastoreSpec datastoreSpec, String vcGuid)
      throws ApiException {

    _logger.info("RMIServiceImpl#modifyDatastore() is called.");
    VasaPublicAPI vpAPI = getVasaPublicApiClient();
    boolean isEditSuccessful = false;
    try {
      if (vpAPI == null) {
        _logger.error("Kamino - RMIServiceImpl#modifyDatastore() - vpAPI is NULL");
        String message = MessageFormat.format("Make sure VP service is up and running and try again.", "");
        throw new ApiException(NvpfApplicationErrorCodes.VpServerException.errorCodeLevel(), message);
      }
      VCIdentifier vcId = new VCIdentifier();
      vcId.setVcenterName("");
      vcId.setVcGuid(vcGuid);

      // The container's current name is needed because the VP call identifies the datastore by its
      // old name and takes the requested name as the new one.
      Container containerFromVVol = getContainerByDatastoreMoref(datastoreSpec.getDatastoreMoref(), vpAPI, vcId);


      com.soltevo.vasa.vvol.api0_4.beans.ProvisionDatastoreSpec datastoreSpecVvol =
          new com.soltevo.vasa.vvol.api0_4.beans.ProvisionDatastoreSpec();
      datastoreSpecVvol.setDatastoreMoref(datastoreSpec.getDatastoreMoref());
      datastoreSpecVvol.setDescription(datastoreSpec.getDescription());
      datastoreSpecVvol.setDefaultDatastoreCapabilityProfile(datastoreSpec.getDefaultStorageCapabilityProfile());
      datastoreSpecVvol.setName(containerFromVVol.getName());
      datastoreSpecVvol.setNewName(datastoreSpec.getName());

      _logger.info("RMIServiceImpl#modifyDatastore() containerFromVVol.getName() " + containerFromVVol.getName());
      DatastoreCapabilityProfile[] datastoreCapabilityProfile =
          vpAPI.getFilteredDCPForEditDatastore(credential, datastoreSpec.getDefaultStorageCapabilityProfile(), getFlexVolNameArray(containerFromVVol));

      /* check if the default DCP selected by the user still exists in the available DCPs */
      if (datastoreCapabilityProfile != null && datastoreCapabilityProfile.length > 0) {
        boolean isDefaultDCPExists = false;
        for (int init = 0; init < datastoreCapabilityProfile.length; init++) {
          // Profile names are compared exactly, case included.
          if (datastoreCapabilityProfile[init].getName() != null
              && datastoreCapabilityProfile[init].getName().equals(datastoreSpec.getDefaultStorageCapabilityProfile())) {
            isDefaultDCPExists = true;
            break;
          }
        }
        if (!isDefaultDCPExists) {
          _logger
              .info(MessageFormat
                  .format(
                      "You cannot assign ''{0}'' as default storage capability profile to the selected datastore as none of the FlexVols, that are part of this datastore, have the ''{1}'' profile.",
                      datastoreSpec.getDefaultStorageCapabilityProfile(), datastoreSpec.getDefaultStorageCapabilityProfile()));
          throw new ApiException(
              NvpfApplicationErrorCodes.VvolModifyDatastoreError.errorCodeLevel(),
              MessageFormat
                  .format(
                      "You cannot assign ''{0}'' as default storage capability profile to the selected datastore as none of the FlexVols, that are part of this datastore, have the ''{1}'' profile.",
                      datastoreSpec.getDefaultStorageCapabilityProfile(), datastoreSpec.getDefaultStorageCapabilityProfile()));
        }
      }

      // Repeats the values set above; the spec sent is the same either way.
      datastoreSpecVvol.setDefaultDatastoreCapabilityProfile(datastoreSpec.getDefaultStorageCapabilityProfile());
      datastoreSpecVvol.setDescription(datastoreSpec.getDescription());
      
      isEditSuccessful = vpAPI.modifyDatastore(credential, datastoreSpecVvol, vcId);

      _logger.info("RMIServiceImpl#modifyDatastore() executed successfully.");
      return isEditSuccessful;
    } catch (VPServerException e) {
      _logger.error("Kamino - RMIServiceImpl#modifyDatastore() " + e.getLocalizedMessage());
      throw new ApiException(e.getAppErrorCode(), e.getLocalizedMessage());
    } catch (Exception e) {
      _logger.error("Kamino - RMIServiceImpl#modifyDatastore() Exception " + e.getLocalizedMessage());
      // An ApiException raised inside the try, such as the profile check, is rethrown with its own
      // error code; other exceptions lose theirs.
      if (e instanceof ApiException) {
        ApiException apiException = (ApiException) e;
        throw new ApiException(apiException.getErrorCode(), apiException.getLocalizedMessage());
      }
      throw new ApiException(e.getLocalizedMessage());
    }
  }

}
