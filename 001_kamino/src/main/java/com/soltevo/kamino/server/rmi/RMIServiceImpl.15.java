package com.soltevo.kamino.server.rmi;
import com.soltevo.kamino.server.rmi.domainv2.VVolDataTransformer;
import com.soltevo.kamino.server.rmi.domainv2.VvolDashBoardTransformer;
import com.soltevo.nvpf.api.model.ApiException;
import com.soltevo.nvpf.api.model.KaminoApiService;
import com.soltevo.nvpf.api.model.NvpfApplicationErrorCodes;
import com.soltevo.nvpf.api.model.VCenterInfo;
import com.soltevo.nvpf.api.model.datastore.provisioning.CreateDataStoreRequest;
import com.soltevo.nvpf.api.model.perf.vvol.PerformanceMetric;
import com.soltevo.nvpf.api.modelv3.vvol.VMVVolData;
import com.soltevo.vasa.vvol.api0_4.VasaPublicAPI;
import com.soltevo.vasa.vvol.api0_4.beans.DatastoreCapabilityProfile;
import com.soltevo.vasa.vvol.api0_4.beans.EsxHost;
import com.soltevo.vasa.vvol.api0_4.beans.FlexVol;
import com.soltevo.vasa.vvol.api0_4.beans.ProvisionDatastoreSpec;
import com.soltevo.vasa.vvol.api0_4.beans.VCIdentifier;
import com.soltevo.vasa.vvol.api0_4.beans.VPCredential;
import com.soltevo.vasa.vvol.api0_4.beans.VVolData;
import com.soltevo.vasa.vvol.api0_4.beans.VvolFlexVolSCPResults;
import com.soltevo.vasa.vvol.api0_4.beans.exceptions.VPServerException;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.cxf.common.util.StringUtils;
import org.apache.log4j.Logger;
import org.dozer.DozerBeanMapperSingletonWrapper;
import org.dozer.Mapper;

/**
 * Adapts the KaminoApiService calls to the VP server's VasaPublicAPI. Each call gets a client,
 * maps the request beans across and rethrows every failure as ApiException. All VP calls pass the
 * shared credential field, which this class never assigns, so it stays null unless set from
 * outside.
 */
public class RMIServiceImpl implements KaminoApiService {

    private static Logger _logger = Logger.getLogger(RMIServiceImpl.class);

    private Mapper mapper = DozerBeanMapperSingletonWrapper.getInstance();

    VPCredential credential = null;

    public PerformanceMetric vvolPerformanceMetricDetailsV2(VCenterInfo vCenterInfo) throws ApiException {
        _logger.info("RMIServiceImpl#getPerformanceMetricDetailsV2() is called.");
        VasaPublicAPI vpAPI = this.getVasaPublicApiClient();
        PerformanceMetric retPerformanceMetric = null;
        try {
            if (vpAPI == null) {
                _logger.error("Kamino - RMIServiceImpl#getPerformanceMetricDetailsV2() - vpAPI is NULL");
                String message = MessageFormat
                        .format("Unable to establish session with VP server. Make sure VP service is up and running and try again.", ""); //$NON-NLS-1$
                throw new ApiException(NvpfApplicationErrorCodes.VpServerException.errorCodeLevel(), message);
            }
            _logger.info("RMIServiceImpl#getPerformanceMetricDetailsV2 vpAPI.getPerformanceMetricDetailsV2 called.");
            com.soltevo.vasa.vvol.api0_4.beans.PerformanceMetricV2 vvolPerformanceMetricV2 = vpAPI
                    .vvolPerformanceMetricDetailsV2(this.credential);
            _logger.info("RMIServiceImpl#getPerformanceMetricDetailsV2 vpAPI.getPerformanceMetricDetailsV2 executed.");
            // The transformer's result is cast to PerformanceMetric. A different result type
            // surfaces as an ApiException through the generic catch.
            retPerformanceMetric = (PerformanceMetric) (new VvolDashBoardTransformer()).transform(vvolPerformanceMetricV2);
            _logger.info("RMIServiceImpl#getPerformanceMetricDetailsV2() executed successfully.");
        } catch (VPServerException e) {
            _logger.error("Kamino - RMIServiceImpl#getPerformanceMetricDetailsV2() VPServerException " + e);
            throw new ApiException(e.getAppErrorCode(), e.getLocalizedMessage());
        } catch (Exception e) {
            _logger.error("Kamino - RMIServiceImpl#getPerformanceMetricDetailsV2() Exception " + e.getLocalizedMessage());
            if (e instanceof ApiException) {
                ApiException apiException = (ApiException) e;
                throw new ApiException(apiException.getErrorCode(), apiException.getLocalizedMessage());
            } else {
                _logger.error(e);
                throw new ApiException(e.getLocalizedMessage());
            }
        }
        return retPerformanceMetric;
    }

    public void removeclusterFromVP(String clusterToBeRemoved) throws ApiException {
        _logger.info("RMIServiceImpl#removeclusterFromVP() is called.");
        VasaPublicAPI vpAPI = this.getVasaPublicApiClient();
        // This check sits outside the try, so this ApiException reaches the caller directly and is
        // not rewrapped.
        if (vpAPI == null) {
            _logger.error("Kamino - RMIServiceImpl#removeclusterFromVP() - vpAPI is NULL");
            String message = MessageFormat
                    .format("Unable to establish session with VP server. Make sure VP service is up and running and try again.", ""); //$NON-NLS-1$
            throw new ApiException(NvpfApplicationErrorCodes.VpServerException.errorCodeLevel(), message);
        }
        try {
            vpAPI.clusterDelete(this.credential, clusterToBeRemoved);
        } catch (VPServerException e) {
            _logger.error("Kamino - RMIServiceImpl#removeclusterFromVP() VPServerException " + e);
            throw new ApiException(e.getAppErrorCode(), e.getLocalizedMessage());
        } catch (Exception e) {
            _logger.error("Kamino - RMIServiceImpl#removeclusterFromVP() Exception " + e.getLocalizedMessage());
            throw new ApiException(e.getLocalizedMessage());
        }
    }

    public boolean checkIFHostSupportsNVMeProtocol(String targetMoref, VCenterInfo vcIdentifier)
                    throws ApiException {
        _logger.info("checkIFHostSupportsNVMeProtocol:  started");
        boolean supportsNVMeProtocol = false;
        VasaPublicAPI vpAPI = this.getVasaPublicApiClient();
        if (vpAPI == null) {
            _logger.debug("createDatastore: vpAPI is NULL");
            throw new ApiException(NvpfApplicationErrorCodes.VpServerException.errorCodeLevel(),
                            "Unable to establish session with VP server. Make sure VP service is up and running and try again.");
        }
        try {
            // Exceptions other than VPServerException, including mapping failures, propagate
            // uncaught instead of becoming ApiException.
            VCIdentifier vcId = (VCIdentifier) mapper.map(vcIdentifier, VCIdentifier.class);
            supportsNVMeProtocol = vpAPI.checkIFHostSupportsNVMeProtocol(this.credential, targetMoref, vcId);
        } catch (VPServerException e) {
            e.printStackTrace();
            throw new ApiException(NvpfApplicationErrorCodes.VpServerException.errorCodeLevel(),
                            e.getLocalizedMessage());
        }
        _logger.info("checkIFHostSupportsNVMeProtocol:  Finished, supportsNVMeProtocol:" + supportsNVMeProtocol);
        return supportsNVMeProtocol;
    }

    public void importVVol(VMVVolData vmVVolData, VCenterInfo vcIdentifier) throws ApiException {

        _logger.info("importVVol:  started");
        VasaPublicAPI vpAPI = this.getVasaPublicApiClient();
        if (vpAPI == null) {
            _logger.debug("importVVol: vpAPI is NULL");
            throw new ApiException(NvpfApplicationErrorCodes.VpServerException.errorCodeLevel(),
                            "Unable to establish session with VP server. Make sure VP service is up and running and try again.");
        }
        try {
            com.soltevo.vasa.vvol.api0_4.beans.VMVVolData vpVMVVolData = new com.soltevo.vasa.vvol.api0_4.beans.VMVVolData();
            vpVMVVolData.setVmName(vmVVolData.getVmName());
            vpVMVVolData.setVMW_vmID(vmVVolData.getVMW_vmID());
            List<VVolData> vpDataObjs = new ArrayList<>();
            VVolDataTransformer transformer = new VVolDataTransformer();
            // Each API vvol is converted by VVolDataTransformer. A null vvol list throws a
            // NullPointerException here, which is not caught because only VPServerException is
            // handled.
            for (com.soltevo.nvpf.api.modelv3.vvol.VVolData vdata : vmVVolData.getVvols()) {
                vpDataObjs.add((VVolData) transformer.transform(vdata));
            }
            vpVMVVolData.setVvols(vpDataObjs);
            VCIdentifier vcId = (VCIdentifier) mapper.map(vcIdentifier, VCIdentifier.class);
            vpAPI.importVVol(this.credential, vpVMVVolData, vcId);
        } catch (VPServerException e) {
            e.printStackTrace();
            throw new ApiException(NvpfApplicationErrorCodes.VpServerException.errorCodeLevel(),
                            e.getLocalizedMessage());
        }
        _logger.info("importVVol:  Finished:");

    }

    public String createVVOLDatastore(CreateDataStoreRequest datastoreSpec, VCenterInfo vcIdentifier)
                    throws ApiException {

        _logger.info("createDatastore:  started");
        VasaPublicAPI vpAPI = this.getVasaPublicApiClient();
        if (vpAPI == null) {
            _logger.debug("createDatastore: vpAPI is NULL");
            throw new ApiException(NvpfApplicationErrorCodes.VpServerException.errorCodeLevel(),
                            "Unable to establish session with VP server. Make sure VP service is up and running and try again.");
        }
        // Dozer maps the common fields first. The setters below fill fields whose names differ
        // between the two beans.
        ProvisionDatastoreSpec datastore = mapper.map(datastoreSpec, ProvisionDatastoreSpec.class);
        datastore.setDatastoreMoref(datastoreSpec.getTargetMoref());
        datastore.setDescription(datastoreSpec.getDescription());
        datastore.setSelectedControllerIP(datastoreSpec.getClusterIp());
        datastore.setSelectedVserverName(datastoreSpec.getVserverName());
        datastore.setDefaultDatastoreCapabilityProfile(datastoreSpec.getDefaultSCP());

        // Replication is passed on only when both type and schedule are non-empty. Either one
        // alone is dropped without an error.
        if (!StringUtils.isEmpty(datastoreSpec.getReplicationType())
                        && !StringUtils.isEmpty(datastoreSpec.getReplicationSchedule())) {
            datastore.setReplicationType(datastoreSpec.getReplicationType());
            datastore.setReplicationSchedule(datastoreSpec.getReplicationSchedule());
        }

        VCIdentifier vcId = (VCIdentifier) mapper.map(vcIdentifier, VCIdentifier.class);
        try {
            _logger.info("createDatastore: create vvol ds on VP started");
            // The flex volume checks run before the datastore call, so no datastore is requested
            // when validation fails. Their ApiException, already coded as
            // CreateDataStoreException, is caught below and rewrapped with the same code.
            com.soltevo.vasa.vvol.api0_4.beans.FlexVolSCP[] flexVOLSCP = flexVolValidation(datastoreSpec, vcIdentifier);
            datastore.setSelectedFlexVol(flexVOLSCP);
            String datastoreCreated = vpAPI.createDatastore(this.credential, datastoreSpec.getTargetMoref(), datastore,
                            vcId);
            _logger.info("createDatastore: create vvol datastore finished from kamino");
            return datastoreCreated;
        } catch (VPServerException e) {
            _logger.error("createDatastore: VPServerException while creating vvol datastore ", e);
            throw new ApiException(e.getAppErrorCode(), e.getLocalizedMessage());
        } catch (Exception e) {
            _logger.error("createDatastore: Exception while creating vvol datastore ", e);
            throw new ApiException(NvpfApplicationErrorCodes.CreateDataStoreException.errorCodeLevel(),
                            e.getLocalizedMessage());
        }
    }

    public void checkIfHostsSupportProtocol(String targetMoref, String protocol, VCenterInfo vcIdentifier,
                    double apiVersion) throws ApiException {
        try {
            _logger.info("@RMI level: checkIfHostsSupportProtocol() - create vvol datastore entered");
            VasaPublicAPI vpAPI = this.getVasaPublicApiClient();
            if (vpAPI == null) {
                _logger.debug("Kamino - RMIServiceImpl#checkIfHostsSupportProtocol - vpAPI is NULL");
                throw new ApiException(NvpfApplicationErrorCodes.VpServerException.errorCodeLevel(),
                                "Unable to establish session with VP server. Make sure VP service is up and running and try again.");
            }
            VCIdentifier vcId = (VCIdentifier) mapper.map(vcIdentifier, VCIdentifier.class);
            Set<String> validProtos = new HashSet<>(Arrays.asList("NFS", "ISCSI", "FCP"));
            // The version is compared exactly, so NVME is accepted only for 3.0. Any other
            // version, for example 2.5, gets only NFS, ISCSI and FCP.
            if (apiVersion == 3.0) {
                validProtos.add("NVME");
            }
            // The check is case-insensitive, so "nfs" passes. The original, uncased value is what
            // goes on to badProtocolHosts. Versions other than 2.0 get the message naming NVMe,
            // even when NVME was not accepted.
            if (StringUtils.isEmpty(protocol) || !validProtos.contains(protocol.toUpperCase())) {
                if (apiVersion == 2.0) {
                    _logger.error("@RMI level: checkIfHostsSupportProtocol() " + MessageFormat.format(
                                    "Invalid protocol: {0} specified. Following are the only protocols that are accepted by this API version, Protocols: NFS, ISCSI, FCP.",
                                    new Object[] {protocol}));

                    throw new ApiException(
                                    NvpfApplicationErrorCodes.CreateDataStoreInvalidProtocol.errorCodeLevel(),
                                    MessageFormat.format(
                                                    "Invalid protocol: {0} specified. Following are the only protocols that are accepted by this API version, Protocols: NFS, ISCSI, FCP.",
                                                    new Object[] {protocol}));
                } else {
                    _logger.error("@RMI level: checkIfHostsSupportProtocol() " + MessageFormat.format(
                                    "Invalid protocol: {0} specified. Following are the only protocols that are accepted, Protocols: NFS, ISCSI, FCP and NVMe.",
                                    new Object[] {protocol}));
                    throw new ApiException(NvpfApplicationErrorCodes.CreateDataStoreInvalidProtocol
                                    .errorCodeLevel(),
                                    MessageFormat.format(
                                                    "Invalid protocol: {0} specified. Following are the only protocols that are accepted, Protocols: NFS, ISCSI, FCP and NVMe.",
                                                    new Object[] {protocol}));
                }
            }
            List<EsxHost> unSupportedHosts = vpAPI.badProtocolHosts(this.credential, targetMoref, protocol, vcId);
            if (CollectionUtils.isNotEmpty(unSupportedHosts)) {
                // Names are joined with a trailing comma, e.g. hosts h1 and h2 give "h1,h2,".
                // Hosts without a name are left out. If every unsupported host is unnamed, nothing
                // is thrown and the check passes.
                String hosts = "";
                for (EsxHost host : unSupportedHosts) {
                    if (!StringUtils.isEmpty(host.getName())) {
                        hosts = hosts + host.getName() + ",";
                    }
                }
                if (!StringUtils.isEmpty(hosts)) {
                    _logger.error("@RMI level: checkIfHostsSupportProtocol() " + MessageFormat.format(
                                    "Following Hosts: {0} do not support {1} protocol.",
                                    new Object[] {hosts, protocol}));
                    throw new ApiException(
                                    NvpfApplicationErrorCodes.CreateDataStoreHostsDontSupportProtocol
                                                    .errorCodeLevel(),
                                    MessageFormat.format("Following Hosts: {0} do not support {1} protocol.",
                                                    new Object[] {hosts, protocol}));

                }
            }
        } catch (VPServerException e) {
            _logger.error("VPServerException while creating vvol datastore while validating badProtocolHosts: ", e);
            throw new ApiException(e.getAppErrorCode(), e.getLocalizedMessage());
        } catch (Exception e) {
            _logger.error("Exception while creating vvol datastore while validating badProtocolHosts: ", e);
            throw new ApiException(NvpfApplicationErrorCodes.CreateDataStoreException.errorCodeLevel(),
                            e.getLocalizedMessage());
        }
    }

    /**
     * Builds the FlexVolSCP array for datastore creation from the caller's volume-to-SCP map. It
     * checks existing volumes against the VP's SCP list, or builds new entries directly when
     * isNewFlexVOlList is true. Every failure surfaces as CreateDataStoreException.
     */
    public com.soltevo.vasa.vvol.api0_4.beans.FlexVolSCP[] flexVolValidation(CreateDataStoreRequest datastoreSpec,
                    VCenterInfo vcIdentifier) throws ApiException {
        try {
            _logger.info("@RMI level: flexVolValidation() - create vvol datastore entered");
            VasaPublicAPI vpAPI = this.getVasaPublicApiClient();
            if (vpAPI == null) {
                _logger.debug("Kamino - RMIServiceImpl#flexVolValidation - vpAPI is NULL");
                throw new ApiException(NvpfApplicationErrorCodes.VpServerException.errorCodeLevel(),
                                "Unable to establish session with VP server. Make sure VP service is up and running and try again.");
            }
            ArrayList<com.soltevo.vasa.vvol.api0_4.beans.FlexVolSCP> flexVols = new ArrayList<>();
            Map<String, String> volMap = datastoreSpec.getFlexVolSCPMap();
            if (!datastoreSpec.isNewFlexVOlList()) {
                VvolFlexVolSCPResults vvolFlexVolScpResponse = vpAPI.getFlexVolsSCPList(this.credential,
                                datastoreSpec.getVserverName(), datastoreSpec.getClusterIp(),
                                datastoreSpec.getProtocol());
                _logger.info("@RMI Level: flexVolValidation() - vvolFlexVolScpResponse : " + vvolFlexVolScpResponse);
                if (vvolFlexVolScpResponse != null && vvolFlexVolScpResponse.getSelectedResults() != null) {
                    _logger.debug("Selected Flexvol(s) found..");

                    ArrayList<com.soltevo.vasa.vvol.api0_4.beans.FlexVolSCP> flexVolScpList = new ArrayList<>(
                                    Arrays.asList(vvolFlexVolScpResponse.getSelectedResults()));
                    Iterator<com.soltevo.vasa.vvol.api0_4.beans.FlexVolSCP> itr = flexVolScpList.iterator();
                    while (itr.hasNext()) {
                        com.soltevo.vasa.vvol.api0_4.beans.FlexVolSCP flexVol = itr.next();
                        // Only selected volumes that the caller named are kept. Their order in the
                        // result follows the VP response, not volMap.
                        if (volMap.containsKey(flexVol.getFlexVol().getName())) {
                            flexVols.add(flexVol);
                            // A named volume with no matching profiles fails the whole request. It
                            // is added to flexVols first, but the throw discards that list.
                            if (flexVol.getMatchingScpList() == null) {
                                _logger.error("@RMI level: No matching profiles found for the volume: "
                                                + flexVol.getFlexVol().getName());
                                throw new ApiException(NvpfApplicationErrorCodes
                                                .CreateDataStoreNoMatchingProfilesFound.errorCodeLevel(),
                                                "No matching profiles found for the volume: "
                                                                + flexVol.getFlexVol().getName());
                            }
                            ArrayList<DatastoreCapabilityProfile> scpList = new ArrayList<>(
                                            Arrays.asList(flexVol.getMatchingScpList()));
                            Iterator<DatastoreCapabilityProfile> iter = scpList.iterator();
                            while (iter.hasNext()) {
                                DatastoreCapabilityProfile scp = iter.next();
                                // The SCP name is compared with the profile the caller chose for
                                // this volume. On a match the list shrinks to that single profile.
                                // With no match the volume keeps its full list of matching
                                // profiles rather than failing.
                                if (scp.getName().equals(volMap.get(flexVol.getFlexVol().getName()))) {
                                    scpList.clear();
                                    scpList.add(scp);
                                    break;
                                }
                            }
                            flexVol.setMatchingScpList(scpList.toArray(new DatastoreCapabilityProfile[scpList.size()]));
                            // Removing a handled volume leaves volMap holding only the names the
                            // VP did not report as selected. Only those remaining names go on to
                            // validateFlexvolsOfDataStore. This changes the caller's own map from
                            // getFlexVolSCPMap, and createVVOLDatastore relies on that map no
                            // further.
                            volMap.remove(flexVol.getFlexVol().getName());
                        }
                    }
                } else {
                    // In this branch the filtered volumes are only checked for protocol
                    // eligibility and never added to flexVols. Volumes checked here contribute
                    // nothing to the returned array, and volMap keeps every name.
                    _logger.debug("flexVolValidation:No Selected Flexvol(s) found. Processing for filtered ( getFilteredResults() )");
                    // This branch is also reached when the response itself is null. In that case
                    // the dereference throws, and the catch reports it as
                    // CreateDataStoreException.
                    for (com.soltevo.vasa.vvol.api0_4.beans.FlexVolSCP flexVol : vvolFlexVolScpResponse.getFilteredResults()) {
                        if (volMap.keySet().contains(flexVol.getFlexVol().getName())) {
                            // A non-blank ineligibility text for the requested protocol rejects
                            // the volume, and that text becomes the error message. A protocol
                            // other than NFS, ISCSI or FCP, such as NVME, skips all three checks.
                            if ("NFS".equalsIgnoreCase(datastoreSpec.getProtocol()) && org.apache.commons.lang.StringUtils.isNotBlank(flexVol.getFlexVol().getIneligibilityForNfsContainer())) {
                                _logger.error("@RMI level: flexVolValidation() " + flexVol.getFlexVol().getIneligibilityForNfsContainer());
                                throw new ApiException(
                                        NvpfApplicationErrorCodes.CreateDataStoreSVMDoesNotSupportProtocol.errorCodeLevel(), flexVol.getFlexVol().getIneligibilityForNfsContainer());
                            }
                            if ("ISCSI".equalsIgnoreCase(datastoreSpec.getProtocol()) && org.apache.commons.lang.StringUtils.isNotBlank(flexVol.getFlexVol().getIneligibilityForIscsiContainer())) {
                                _logger.error("@RMI level ISCSI: flexVolValidation() " + flexVol.getFlexVol().getIneligibilityForIscsiContainer());
                                throw new ApiException(
                                        NvpfApplicationErrorCodes.CreateDataStoreSVMDoesNotSupportProtocol.errorCodeLevel(), flexVol.getFlexVol().getIneligibilityForIscsiContainer());
                            }
                            if ("FCP".equalsIgnoreCase(datastoreSpec.getProtocol()) && org.apache.commons.lang.StringUtils.isNotBlank(flexVol.getFlexVol().getIneligibilityForFcpContainer())) {
                                _logger.error("@RMI level FCP: flexVolValidation() " + flexVol.getFlexVol().getIneligibilityForFcpContainer());
                                throw new ApiException(
                                        NvpfApplicationErrorCodes.CreateDataStoreSVMDoesNotSupportProtocol.errorCodeLevel(), flexVol.getFlexVol().getIneligibilityForFcpContainer());
                            }
                        }
                    }
                }
                if (volMap.size() > 0) {
                    _logger.debug(
                                    "@RMI level:  flexVolValidation()  - method validateFlexvolsOfDataStore() called");
                    validateFlexvolsOfDataStore(datastoreSpec, vpAPI, volMap);

                    _logger.debug("@RMI level:  flexVolValidation()  - validate Flexvols Of DataStore done");
                }
            } else {
                // For a new FlexVol list the VP is not consulted. Each volMap entry becomes a
                // FlexVolSCP holding only the volume name and one profile holding only the SCP
                // name. An empty map yields an empty array.
                for (Map.Entry<String, String> entry : volMap.entrySet()) {
                    com.soltevo.vasa.vvol.api0_4.beans.FlexVolSCP flexVolSCP = new com.soltevo.vasa.vvol.api0_4.beans.FlexVolSCP();
                    FlexVol flexVolObj = new FlexVol();
                    flexVolObj.setName(entry.getKey());
                    DatastoreCapabilityProfile ds = new DatastoreCapabilityProfile();
                    ds.setName(entry.getValue());
                    flexVolSCP.setMatchingScpList(new DatastoreCapabilityProfile[] {ds});
                    flexVolSCP.setFlexVol(flexVolObj);
                    flexVols.add(flexVolSCP);
                }
            }
            // The catch below also catches the ApiExceptions thrown above. It rewraps them as
            // CreateDataStoreException, so their specific error codes are lost and only the
            // message survives.
            return flexVols.toArray(new com.soltevo.vasa.vvol.api0_4.beans.FlexVolSCP[flexVols.size()]);
        } catch (Exception e) {
            _logger.error("Exception while creating vvol datastore while validating flexVolValidation: ", e);
            throw new ApiException(NvpfApplicationErrorCodes.CreateDataStoreException.errorCodeLevel(),
                            e.getLocalizedMessage());
        }
    }
}
