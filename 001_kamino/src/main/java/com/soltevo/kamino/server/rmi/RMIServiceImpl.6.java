package com.soltevo.kamino.server.rmi;
import com.soltevo.kamino.server.rmi.domain.StorageControllerToFlexVolTransformer;
import com.soltevo.kamino.server.rmi.domainv2.ContainerToVvolDatastoreTransformerV2;
import com.soltevo.kamino.server.rmi.domainv2.VvolInformationTransformer;
import com.soltevo.kamino.server.rmi.domainv2.VvolSearchSpecTransformer;
import com.soltevo.nvpf.api.model.ApiException;
import com.soltevo.nvpf.api.model.KaminoApiService;
import com.soltevo.nvpf.api.model.NvpfApplicationErrorCodes;
import com.soltevo.nvpf.api.model.NvpfVSphereSession;
import com.soltevo.nvpf.api.model.VCenterInfo;
import com.soltevo.nvpf.api.model.datastore.provisioning.FlexVolSCP;
import com.soltevo.nvpf.api.model.datastore.provisioning.SCPClusters;
import com.soltevo.nvpf.api.model.datastore.provisioning.TargetVolume;
import com.soltevo.nvpf.api.model.storagesystem.FlexVolData;
import com.soltevo.nvpf.api.model.storagesystem.StorageControllerData;
import com.soltevo.nvpf.api.modelv2.datastore.VvolDatastoreV2;
import com.soltevo.nvpf.api.modelv2.datastore.provisioning.FlexVolV2;
import com.soltevo.nvpf.api.modelv3.vvol.VvolInformation;
import com.soltevo.nvpf.api.modelv3.vvol.VvolSearchSpec;
import com.soltevo.vasa.vvol.api0_4.VasaPublicAPI;
import com.soltevo.vasa.vvol.api0_4.beans.Container;
import com.soltevo.vasa.vvol.api0_4.beans.DatastoreCapabilityProfile;
import com.soltevo.vasa.vvol.api0_4.beans.FlexVol;
import com.soltevo.vasa.vvol.api0_4.beans.ProvisioningTargetVolume;
import com.soltevo.vasa.vvol.api0_4.beans.StorageController;
import com.soltevo.vasa.vvol.api0_4.beans.VCIdentifier;
import com.soltevo.vasa.vvol.api0_4.beans.VPCredential;
import com.soltevo.vasa.vvol.api0_4.beans.VvolDatastoreResults;
import com.soltevo.vasa.vvol.api0_4.beans.exceptions.VPServerException;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import org.apache.log4j.Logger;
import org.dozer.DozerBeanMapperSingletonWrapper;
import org.dozer.Mapper;

/*
 * Methods that query and create storage containers, flexvols, vservers, vvols and
 * SCP clusters, and validate flexvol junction paths, translating between VASA and
 * Kamino models.
 */
public class RMIServiceImpl implements KaminoApiService {

  /**
   * Log4j logger instance
   */
  private static Logger _logger = Logger.getLogger(RMIServiceImpl.class);
  
  /**
   * Dozer instance
   */
  private Mapper mapper = DozerBeanMapperSingletonWrapper.getInstance();
  

  /**
   * Every VASA call in this class passes this credential as is; nothing in this class ever assigns
   * it, so it stays null unless set elsewhere.
   */
  VPCredential credential = null;
  
  /**
   * Given a vCenter datastore reference of a container, return the container information
   */
  @Override
  public List<VvolDatastoreV2> getVvolDatastoreByMoref(String datastoreMoref,
      VCenterInfo vcIdentifier) throws ApiException {

    _logger.info("getVvolDatastoreByMoref - kamino RMIServiceImpl entered");

    List<VvolDatastoreV2> trasnsformedContainersList = new ArrayList<VvolDatastoreV2>();

    VasaPublicAPI vpAPI = getVasaPublicApiClient();

    if (vpAPI != null) {
      VCIdentifier vcenterId = new VCIdentifier();
      // Only the vCenter GUID identifies the vCenter on these lookups; the name is always sent as
      // an empty string.
      vcenterId.setVcenterName("");
      vcenterId.setVcGuid(vcIdentifier.getVcGuid());

      try {
        _logger.debug("Kamino - RMIServiceImpl#getVvolDatastoreByMoref: " + datastoreMoref);
        Container containerFromVVol =
            vpAPI.getContainerByMoref(credential, datastoreMoref, vcenterId);

        // A null container from VASA yields an empty list rather than an error.
        if (containerFromVVol != null) {

          // Using transformer to convert from vvol api to kamino api and updating additional
          // necessary fields
          VvolDatastoreV2 transformedContainer =
              (VvolDatastoreV2) new ContainerToVvolDatastoreTransformerV2()
                  .transform(containerFromVVol);

          com.soltevo.nvpf.api.model.datastore.provisioning.Container containerApiModel =
              (com.soltevo.nvpf.api.model.datastore.provisioning.Container)mapper.map(containerFromVVol, com.soltevo.nvpf.api.model.datastore.provisioning.Container.class);
  
          // The capability profiles with sizes come from a separate Dozer mapping of the same VASA
          // container. They are copied only when that mapping gives a non-empty array, so the
          // transformed value is otherwise left untouched.
          if ( (containerApiModel != null) &&  (containerApiModel.getScpsWithSize() != null) && (containerApiModel.getScpsWithSize().length > 0)) {
              transformedContainer.setScpsWithSize(Arrays.asList(containerApiModel.getScpsWithSize()));
          }
          
          // The VASA flexvols and the transformed flexvols are passed as two lists, so the
          // transformer must have kept their order for values to land on the right volume.
          populateSpaceGuaranteeForFlexVolV2(containerFromVVol.getFlexvols(),transformedContainer.getFlexvols());
          
          // These defaults are what the caller gets if either lookup below throws. If the moref
          // lookup succeeds and the host lookup fails, the found moref is kept with an empty host
          // list.
          String dsMoref = "";
          List<String> hostMorefList = new ArrayList<String>();

          try {
            dsMoref = vpAPI.getVvolDatastoreMorefFromName(credential, containerFromVVol.getName(), vcenterId);
            _logger.debug("dsMoref: " + dsMoref);
            hostMorefList = vpAPI.getHostMorefs(credential, containerFromVVol.getName(), vcenterId);
            _logger.debug("hostMorefs: " + hostMorefList);
          } catch (VPServerException e) {
            // a failed lookup keeps the empty moref and host list
          }

          transformedContainer.setHostMorefs(hostMorefList);
          transformedContainer.setDatastoreMoref(dsMoref);

          trasnsformedContainersList.add(transformedContainer);
        }

      } catch (VPServerException e) {
        // VASA failures keep their own application error code and message.
        throw new ApiException(e.getAppErrorCode(), e.getLocalizedMessage());
      }

    } else {

      _logger.debug("Kamino - RMIServiceImpl#getVvolDatastoreByMoref - vpAPI is NULL");
      // A missing VASA client is reported as a VP server error, not as an empty result.
      throw new ApiException(NvpfApplicationErrorCodes.VpServerException.errorCodeLevel(),
          "Error occurred while retrieving the datastore(s)");
    }

    _logger.info("getVvolDatastoreByMoref - kamino RMIServiceImpl executed successfully.");
    return trasnsformedContainersList;
  }
  
  /**
   * Retrieve VvolInformation objects for each VVol specified in the input list
   */
  @Override
  public List<VvolInformation> getVvolInformationList(List<String> vvolUuids) throws ApiException {

    _logger.info("RMIServiceImpl#getVvolListInformation - entered.");

    List<VvolInformation> trasnsformedList = new LinkedList<VvolInformation>();

    VasaPublicAPI vpAPI = getVasaPublicApiClient();

    if (vpAPI != null) {

      try {
        List<com.soltevo.vasa.vvol.api0_4.beans.VvolInformation> vvolInformationList =
            vpAPI.vvolListInformation(credential, vvolUuids);

        // Results are transformed one by one in the order VASA returned them, so the output order
        // follows the VASA list.
        for (com.soltevo.vasa.vvol.api0_4.beans.VvolInformation vvolInformation : vvolInformationList) {
          VvolInformation transformedInformation =
              (VvolInformation) new VvolInformationTransformer().transform(vvolInformation);
          trasnsformedList.add(transformedInformation);
        }
      } catch (VPServerException e) {
        throw new ApiException(e.getAppErrorCode(), e.getLocalizedMessage());
      }
      
    } else {

      _logger.debug("Kamino - RMIServiceImpl#getVvolListInformation - vpAPI is NULL");
      throw new ApiException(NvpfApplicationErrorCodes.VpServerException.errorCodeLevel(),
          "Error occurred while retrieving the datastore(s)");
    }

    _logger.info("getVvolListInformation - kamino RMIServiceImpl executed successfully.");
    return trasnsformedList;
  }
  
  /**
   * Return a list of VVol ids that match the search spec list
   */
  @Override
  public List<String> getVvolUuidList(List<VvolSearchSpec> searchSpecs) throws ApiException {

    _logger.info("RMIServiceImpl#getVvols - entered.");

    List<String> vVolUuidList = new ArrayList<String>();
    
    VasaPublicAPI vpAPI = getVasaPublicApiClient();

    if (vpAPI != null) {
      try {
        List<com.soltevo.vasa.vvol.api0_4.beans.VvolSearchSpec> transformedSpecList = new LinkedList<com.soltevo.vasa.vvol.api0_4.beans.VvolSearchSpec>();
        // Each Kamino search spec is converted to the VASA bean before the single vvolList call; a
        // spec that fails to transform stops the whole request.
        for (VvolSearchSpec searchSpec : searchSpecs) {
          com.soltevo.vasa.vvol.api0_4.beans.VvolSearchSpec transformedSpec =
              (com.soltevo.vasa.vvol.api0_4.beans.VvolSearchSpec) new VvolSearchSpecTransformer()
                  .transform(searchSpec);

          transformedSpecList.add(transformedSpec);
        }

        // The VASA result replaces the empty list, so whatever VASA returns, including null, is
        // returned directly.
        vVolUuidList = vpAPI.vvolList(credential, transformedSpecList);
      } catch (VPServerException e) {
        throw new ApiException(e.getAppErrorCode(), e.getLocalizedMessage());
      }
    } else {

      _logger.debug("Kamino - RMIServiceImpl#getVvols - vpAPI is NULL");
      throw new ApiException(NvpfApplicationErrorCodes.VpServerException.errorCodeLevel(),
          "Error occurred while retrieving the datastore(s)");
    }

    _logger.info("getVvols - kamino RMIServiceImpl executed successfully.");
    return vVolUuidList;
  }

  @Override
  public List<StorageControllerData> vserverList(String vserverId) throws ApiException {
    
    _logger.debug("Invoking RMIServiceImpl#vserverList() with vserver uuid: " + vserverId);
    
    List<StorageControllerData> vserverList = new ArrayList<StorageControllerData>();
    StorageControllerToFlexVolTransformer transformer = new StorageControllerToFlexVolTransformer();
    
    VasaPublicAPI vpAPI = getVasaPublicApiClient();

    // Unlike most methods here, a missing client yields an empty list instead of an exception.
    if (vpAPI != null){

        try { 
            // The third argument to vservers is always true here.
            for (StorageController vserver : (vpAPI.vservers(credential, vserverId , true))) {
                
                _logger.debug("Transforming vserver: " + vserver);
                vserverList.add((StorageControllerData) transformer.transform(vserver));
            }

        } catch(VPServerException e) {
            throw new ApiException (e.getAppErrorCode(), e.getLocalizedMessage());
        }
    }
    else{
        _logger.debug("RMIServiceImpl#vserverList - vpAPI is NULL. Unable to retrieve vserverList for " + vserverId);
        return vserverList;
    }
    
    
    _logger.debug("RMIServiceImpl#vserverList - Returing list of storage controllers of size: " + vserverList.size() + " and content: " + vserverList);
    return vserverList;
}

  @Override
  public List<FlexVolData> getFlexVolumesForVserver(String vserverName, String clusterIP)
          throws ApiException {

      _logger.debug("Invoking RMIServiceImpl#getFlexVolumesForVserver with vserver name: "
              + vserverName);

      List<FlexVolData> flexVolList = new ArrayList<FlexVolData>();
   
      FlexVol[] flexVolArray;
      VasaPublicAPI vpAPI = getVasaPublicApiClient();

      if (vpAPI != null) {

          try {
              flexVolArray = vpAPI.getFlexVols(credential, vserverName, clusterIP);
              // A null flexvol array from VASA gives an empty list rather than an error.
              if (flexVolArray != null) {
                  for (FlexVol vol : flexVolArray) {
                      // Only name, type and available size are copied; other FlexVol fields are
                      // dropped.
                      FlexVolData obj = new FlexVolData();

                      obj.setName(vol.getName());
                      obj.setType(vol.getType());
                      obj.setSizeAvailable(vol.getSizeAvailable());

                      flexVolList.add(obj);
                  }
              }
          } catch (VPServerException e) {
              throw new ApiException(e.getAppErrorCode(), e.getLocalizedMessage());
          }

      } else {
          _logger.debug("RMIServiceImpl#getFlexVolumesForVserver - vpAPI is NULL. Unable to retrieve vserverList for "
                  + vserverName);
          // A missing client returns the empty list, matching vserverList rather than the methods
          // that throw.
          return flexVolList;
      }

     

      _logger.debug("RMIServiceImpl#getFlexVolumesForVserver - Returing list of volumes for vserver"
              + vserverName);
      return flexVolList;
  }
  
  
  @Override
  public FlexVolSCP createFlexVolForStorageContainer(String vServerName, String clusterIp,
      String targetMoref, TargetVolume targetVolume, VCenterInfo vcIdentifier) throws ApiException {

      _logger.debug("createFlexVolForStorageContainer - kamino RMIServiceImpl entered");
      VasaPublicAPI vpAPI = getVasaPublicApiClient();

      if (vpAPI != null) {
          // Both Kamino inputs are converted with Dozer before the call, so their field names must
          // line up with the VASA beans.
          ProvisioningTargetVolume targetVol =
                  (ProvisioningTargetVolume) mapper.map(targetVolume,
                          ProvisioningTargetVolume.class);

          VCIdentifier vcId = (VCIdentifier) mapper.map(vcIdentifier, VCIdentifier.class);
          com.soltevo.vasa.vvol.api0_4.beans.FlexVolSCP flexvol = null;

          try {
              // The fifth argument is passed as a single space on every call.
              flexvol =
                      vpAPI.createFlexVolForStorageContainer(credential, vServerName, clusterIp,
                              targetMoref, " ", targetVol, vcId);
              FlexVolSCP createdVol = (FlexVolSCP) mapper.map(flexvol, FlexVolSCP.class);
              return createdVol;
          } catch (VPServerException e) {
              _logger.debug("Caught exeption... " + e.getLocalizedMessage());
              // A duplicate name is detected only by this text in the VASA message. If that
              // wording changes, the error falls through to the generic branch with the VASA code.
              if (e.getLocalizedMessage().contains("Duplicate volume name")) {
                  throw new ApiException(
                          NvpfApplicationErrorCodes.FlexVolCreateDuplicateName.errorCodeLevel(),
                          "Duplicate volume name " + targetVol.getVolumeName() + ". "
                                  + "The flexvol with the given name already exist");
              } else {
                  throw new ApiException(e.getAppErrorCode(), e.getLocalizedMessage());
              }
          }
          
      } else {

          _logger.debug("Kamino - RMIServiceImpl#createFlexVolForStorageContainer - vpAPI is NULL");
          throw new ApiException(NvpfApplicationErrorCodes.VpServerException.errorCodeLevel(),
                  "Error occurred while creating flexvol.");
      }

   
  }
  

  @Override
  public List<SCPClusters> getClusterList(String[] scps, String protocol) throws ApiException {

      _logger.debug("getClusterList - kamino RMIServiceImpl entered");
      List<SCPClusters> scpFilteredClusters = new ArrayList<>();



      try {
          VasaPublicAPI vpAPI = getVasaPublicApiClient();

          if (vpAPI != null) {

              // Profiles whose names match a requested SCP ignoring case are collected here. A
              // requested name that appears more than once in the input adds the same profile more
              // than once.
              List<DatastoreCapabilityProfile> dcps =
                      new ArrayList<DatastoreCapabilityProfile>();
              DatastoreCapabilityProfile[] profiles = null;


              Set<String> profileNames = new HashSet<>();
              for (DatastoreCapabilityProfile dcp : vpAPI.profileList(credential)) {
                  profileNames.add(dcp.getName());
                  for (String scpName : scps) {
                      if (scpName.equalsIgnoreCase(dcp.getName())) {
                          dcps.add(dcp);
                      }
                  }
              }


              // This check compares names with exact case, while the collection above ignores
              // case. A name that differs from a profile only in case is rejected here even though
              // it matched above.
              for (String scpName : scps) {
                  if (!profileNames.contains(scpName)) {
                      // This ApiException is not a VPServerException, so it passes the catch below
                      // unchanged with its own error code.
                      throw new ApiException(
                              NvpfApplicationErrorCodes.ClusterListSCPMisMatch.errorCodeLevel(),
                              "Profile name is not valid: " + scpName);
                  }
              }

              VvolDatastoreResults scpClusterList = null;

              // The array keeps the order in which matching profiles were found in the VASA
              // profile list.
              profiles = dcps.toArray(new DatastoreCapabilityProfile[dcps.size()]);

              // The last two arguments are always false and null here.
              scpClusterList = vpAPI.getClustersForSCP(credential, profiles, protocol, false, null);

              // A null result or null selected results leaves the returned list empty.
              if (scpClusterList != null && scpClusterList.getSelectedResults() != null
                      && scpClusterList.getSelectedResults() != null) {
                  for (com.soltevo.vasa.vvol.api0_4.beans.VvolDatastore scpFileteredClusters : Arrays
                          .asList(scpClusterList.getSelectedResults())) {

                      SCPClusters scpCluster =
                              (SCPClusters) mapper.map(scpFileteredClusters, SCPClusters.class);

                      scpFilteredClusters.add(scpCluster);

                  }
              }
          } else {
              _logger.debug("Kamino - RMIServiceImpl#getClusterList - vpAPI is NULL");
              throw new ApiException(
                      NvpfApplicationErrorCodes.VpServerException.errorCodeLevel(),
                      "Error occurred while retrieving the cluster list.");
          }

          return scpFilteredClusters;
      } catch (VPServerException e) {
          _logger.error("RMIServiceImpl#getCLusterList() - ERROR: " + e.getLocalizedMessage());
          throw new ApiException(
                  NvpfApplicationErrorCodes.ClusterListServerError.errorCodeLevel(),
                  e.getLocalizedMessage());
      }

  }

  @Override
  public com.soltevo.nvpf.api.model.datastore.provisioning.Container addContainer(String controllerIp, String svmName, String defaultScp,
          com.soltevo.nvpf.api.model.datastore.provisioning.Container container, NvpfVSphereSession session) throws ApiException {

      _logger.info("addContainer - kamino RMIServiceImpl entered");
      VasaPublicAPI vpAPI = getVasaPublicApiClient();
      // Only name, description and protocol are copied back from the created VASA container; ids,
      // uuid and profile are not returned.
      com.soltevo.nvpf.api.model.datastore.provisioning.Container nvpfContainer = new com.soltevo.nvpf.api.model.datastore.provisioning.Container();

      com.soltevo.vasa.vvol.api0_4.beans.Container vvolvpContainer = new com.soltevo.vasa.vvol.api0_4.beans.Container();

      // Only these four fields are sent to VASA; other fields of the input container are ignored.
      vvolvpContainer.setName(container.getName());
      vvolvpContainer.setDescription(container.getDescription());
      vvolvpContainer.setProtocol(container.getProtocol());
      vvolvpContainer.setDefaultDatastoreCapabilityProfileId(container
              .getDefaultDatastoreCapabilityProfileId());


      try {
          _logger.info("RMIServiceImpl: containerCreate method call");
          // The returned VASA bean replaces the request bean, so the fields copied below come from
          // what VASA created.
          vvolvpContainer =
                  vpAPI.containerCreateWithScp(credential, controllerIp, svmName, defaultScp,
                          vvolvpContainer);
          _logger.info("RMIServiceImpl: Container created successfully!");
          nvpfContainer.setName(vvolvpContainer.getName());
          nvpfContainer.setDescription(vvolvpContainer.getDescription());
          nvpfContainer.setProtocol(vvolvpContainer.getProtocol());
          return nvpfContainer;
      } catch (VPServerException e) {
          _logger.error("Container add failed. Exception:" + e.getMessage(), e);
          throw new ApiException(
                  NvpfApplicationErrorCodes.InvalidRequestException.errorCodeLevel(),
                  e.getLocalizedMessage());
      }

  }

  @Override
  public void clusterRediscoveryForContainer(String controllerIp, String svnName)
          throws ApiException {

      _logger.info("clusterRediscovery - kamino RMIServiceImpl entered");
      VasaPublicAPI vpAPI = getVasaPublicApiClient();


      try {
          // Rediscovery failures are mapped to an invalid-request error and logged at info level
          // only.
          vpAPI.clusterRediscover(credential, controllerIp, svnName);
      } catch (VPServerException e) {
          _logger.info("Cluster Rediscovery task failed. Exception:" + e.getMessage(), e);
          throw new ApiException(
                  NvpfApplicationErrorCodes.InvalidRequestException.errorCodeLevel(),
                  e.getLocalizedMessage());
      }

  }
  
  @Override
  public List<com.soltevo.nvpf.api.model.datastore.provisioning.Container> getContainer(String name) throws ApiException {

      _logger.info("getContainer - kamino RMIServiceImpl entered");
      VasaPublicAPI vpAPI = getVasaPublicApiClient();
      List<com.soltevo.vasa.vvol.api0_4.beans.Container> containers = new ArrayList<com.soltevo.vasa.vvol.api0_4.beans.Container>();
      List<com.soltevo.nvpf.api.model.datastore.provisioning.Container> provContainerList = new ArrayList<com.soltevo.nvpf.api.model.datastore.provisioning.Container>();


      try {

          // A null name is sent to VASA as an empty string.
          if (name != null) {
              containers = vpAPI.containerList(credential, true, name);
          } else {
              containers = vpAPI.containerList(credential, true, "");
          }

          // A null list with a name given is reported as that container being not found. A null
          // list with no name gets the generic empty-list message below. An empty non-null list is
          // returned as an empty result.
          if ((name != null) && (Objects.isNull(containers))) {

              _logger.error("GET on Containers API failed. "
                      + MessageFormat.format(
                              "Container with name {0} does not exixt. Provide valid Conatiner name.",
                              name));
              throw new ApiException(
                      NvpfApplicationErrorCodes.ResourceNotFoundException.errorCodeLevel(),
                      MessageFormat.format(
                              "Container with name {0} does not exixt. Provide valid Conatiner name.",
                              name));
          }

          if (Objects.isNull(containers)) {

              _logger.error("GET on Containers API failed. Container list is empty.");
              throw new ApiException(
                      NvpfApplicationErrorCodes.ResourceNotFoundException.errorCodeLevel(),
                      "Container list is empty.");
          }

          
          
          for (com.soltevo.vasa.vvol.api0_4.beans.Container cont : containers) {

              com.soltevo.nvpf.api.model.datastore.provisioning.Container provContainer = new com.soltevo.nvpf.api.model.datastore.provisioning.Container();
              provContainer.setName(cont.getName());
              provContainer.setProtocol(cont.getProtocol());
              provContainer.setDescription(cont.getDescription());
              provContainer.setDefaultDatastoreCapabilityProfileId(cont
                      .getDefaultDatastoreCapabilityProfileId());
              provContainer.setUuid(cont.getUuid());
              // Numeric ids are turned into strings with String.valueOf.
              provContainer.setId(String.valueOf(cont.getId()));

              List<FlexVolV2> provFlexVolList = new ArrayList<FlexVolV2>();
              // When VASA gives no flexvols, the flexvol list is never set and keeps the model's
              // default.
              if (Objects.nonNull(cont.getFlexvols())) {
                  for (FlexVol flexVol : cont.getFlexvols()) {
                      FlexVolV2 provFlexVol = new FlexVolV2();
                      provFlexVol.setName(flexVol.getName());
                      provFlexVol.setUuid(flexVol.getUuid());
                      provFlexVol.setId(String.valueOf(flexVol.getId()));
                      provFlexVol.setSize(flexVol.getSize());
                      provFlexVol.setJunctionPath(flexVol.getJunctionPath());
                      provFlexVolList.add(provFlexVol);
                  }

                  provContainer.setFlexvols(provFlexVolList);

              }

              // This is logged once per container, not once per call.
              _logger.info("getContainer - kamino RMIServiceImpl completed");
              
              provContainerList.add(provContainer);
          }
          
          return provContainerList;

      } catch (VPServerException e) {
          _logger.error("Cluster Rediscovery task failed. Exception:" + e.getMessage(), e);
          throw new ApiException(
                  NvpfApplicationErrorCodes.InvalidRequestException.errorCodeLevel(),
                  e.getLocalizedMessage());
      }

  }


  @Override
  public void validateFlexVolforJunctionPathOrPE(String svmName, String controllerIP, String protocol,
          String iGroupName, String flexVolName) throws ApiException {


      _logger.info("validateFlexVolforJunctionPath- kamino RMIServiceImpl entered");
      VasaPublicAPI vpAPI = getVasaPublicApiClient();


      try {
          // Success is only the absence of an exception; the VASA call's result is not used.
          vpAPI.validateFlexVol(credential, svmName, controllerIP, protocol, iGroupName, flexVolName);

      } catch (VPServerException e) {
          // Any validation failure from VASA is turned into an invalid-request error carrying the
          // VASA message.
          _logger.error(" validateFlexVolforJunctionPath failed. Exception:" + e.getMessage(), e);
          throw new ApiException(
                  NvpfApplicationErrorCodes.InvalidRequestException.errorCodeLevel(),
                  e.getLocalizedMessage());
      }

      _logger.info("validateFlexVolforJunctionPath- kamino RMIServiceImpl completed");
  }
 

}
