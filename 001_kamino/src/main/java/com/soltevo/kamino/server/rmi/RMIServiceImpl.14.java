package com.soltevo.kamino.server.rmi;
import com.soltevo.kamino.server.rmi.domainv2.PerformanceMetricTransformerV2;
import com.soltevo.kamino.server.rmi.domainv2.ScpToDatastoreProfileTransformerV2;
import com.soltevo.nvpf.api.model.ApiException;
import com.soltevo.nvpf.api.model.KaminoApiService;
import com.soltevo.nvpf.api.model.NvpfApplicationErrorCodes;
import com.soltevo.nvpf.api.model.NvpfVSphereSession;
import com.soltevo.nvpf.api.model.VCenterInfo;
import com.soltevo.nvpf.api.model.storagesystem.Controller;
import com.soltevo.nvpf.api.modelv2.datastore.provisioning.StorageCapabilityProfileV2;
import com.soltevo.nvpf.api.modelv2.perf.dashboard.VMPerfMetricsOrderObjV2;
import com.soltevo.nvpf.api.modelv2.perf.dashboard.VMsPerfMetricsDetailsV2;
import com.soltevo.nvpf.api.modelv2.perf.vvol.PerformanceMetricV2;
import com.soltevo.nvpf.api.modelv2.storagemapping.StorageLocationStorageProfileV2;
import com.soltevo.vasa.vvol.api0_4.VasaPublicAPI;
import com.soltevo.vasa.vvol.api0_4.beans.ClusterAdmin;
import com.soltevo.vasa.vvol.api0_4.beans.StorageLocation;
import com.soltevo.vasa.vvol.api0_4.beans.StorageLocationStorageProfile;
import com.soltevo.vasa.vvol.api0_4.beans.VCIdentifier;
import com.soltevo.vasa.vvol.api0_4.beans.VMPerformanceMetricsObjV2;
import com.soltevo.vasa.vvol.api0_4.beans.VPCredential;
import com.soltevo.vasa.vvol.api0_4.beans.exceptions.VPServerException;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.cxf.common.util.StringUtils;
import org.apache.log4j.Logger;
import org.dozer.DozerBeanMapperSingletonWrapper;
import org.dozer.Mapper;

/**
 * Adapts KaminoApiService calls to the VasaPublicAPI backend, converting backend beans into API
 * model objects and backend failures into ApiException. Every call passes the shared credential
 * field, which is null unless set elsewhere.
 */
public class RMIServiceImpl implements KaminoApiService {
	
	
	private static Logger _logger = Logger.getLogger(RMIServiceImpl.class);		
		
	private Mapper mapper = DozerBeanMapperSingletonWrapper.getInstance();
	
	/**
	 * Passed unchanged to every VasaPublicAPI call in this class; nothing in this class assigns
	 * it.
	 */
	VPCredential credential = null;

	@Override
	public List<StorageLocationStorageProfileV2> autoGenerateProfile(String datastoreMoref)
			throws ApiException {
		
		String message = "";
		
		_logger.debug("RMIServiceImpl autoGenerateProfile started with datastoreMoref " + datastoreMoref);
		
		List<StorageLocationStorageProfileV2> storageLocationStorageProfileListV2 = new ArrayList<StorageLocationStorageProfileV2>();
		try{
			VasaPublicAPI vpAPI = getVasaPublicApiClient();
			
			message = MessageFormat.format("Error while auto generating SCP for datastore", "");
			if(vpAPI == null) {
				_logger.error("Kamino - RMIServiceImpl#globalAutoGenerateProfile - vpAPI is NULL");
				throw new ApiException(NvpfApplicationErrorCodes.VPNotEnabled.errorCodeLevel(), message);
			}	
			
			List<StorageLocationStorageProfile> storageLocationStorageProfileList = new ArrayList<StorageLocationStorageProfile>();
			StorageLocation storageLocation = new StorageLocation();
			
			if(!org.apache.commons.lang.StringUtils.isBlank(datastoreMoref)){
				storageLocation.setDatastoreMoref(datastoreMoref);
			}
			// A blank or null moref leaves the storage location without a datastore moref, so the
			// request is sent with an empty StorageLocation rather than rejected here.
			storageLocationStorageProfileList = vpAPI.profileReverseEngineerV2(credential, 
					storageLocation, null, true, true, true, true, null);
			
			// A null or empty result is treated as an error, so callers never receive an empty
			// list from this method.
			if(!CollectionUtils.isNotEmpty(storageLocationStorageProfileList)){
				_logger.error("There is no datastore to generate valid StorageProfile");
				// This exception is not caught below because only VPServerException is handled, so
				// it reaches the caller with no error code.
				throw new ApiException("No Datastore found to generate valid StorageProfile");
			}
			
			_logger.info("The VP backend auto-generated : " + storageLocationStorageProfileList.size() + "profiles" );
			
			for(StorageLocationStorageProfile profile : storageLocationStorageProfileList){
				// Defaults stay in place when the backend entry lacks a capability profile or
				// storage location, so each output entry always has non-null parts.
				StorageCapabilityProfileV2 mappedProfile = new StorageCapabilityProfileV2();
				com.soltevo.nvpf.api.model.storagemapping.StorageLocation storageLocationV2 = 
						new com.soltevo.nvpf.api.model.storagemapping.StorageLocation();
				StorageLocationStorageProfileV2 profileV2 = new StorageLocationStorageProfileV2();
				
				// Map provisioning capability profile  
				if(profile.getCapabilityProfile()!=null)
				{
					// The transformer returns a general type, so the cast ties this method to the
					// transformer producing StorageCapabilityProfileV2.
					mappedProfile = (StorageCapabilityProfileV2)new ScpToDatastoreProfileTransformerV2().transform(profile.getCapabilityProfile());
				}
				profileV2.setCapabilityProfile(mappedProfile);
				
				// Map the storage location
				if(profile.getStorageLocation()!=null){
					storageLocationV2 = (com.soltevo.nvpf.api.model.storagemapping.StorageLocation) mapper.map(profile.getStorageLocation(), 
							com.soltevo.nvpf.api.model.storagemapping.StorageLocation.class);
				}
				profileV2.setStorageLocation(storageLocationV2);
				
				storageLocationStorageProfileListV2.add(profileV2);
				
			}
		}catch (VPServerException e) {
			_logger.error("Exception occurred while auto generation profile " + e.getLocalizedMessage());
			// The backend's application error code is carried over so callers can tell the failure
			// kinds apart.
			throw new ApiException(e.getAppErrorCode(), e.getLocalizedMessage());
		}
		
		return storageLocationStorageProfileListV2;
	}
	
	/**
	 * Fetches the cluster admin of the given controller from the VP server.
	 */
	@Override
	public com.soltevo.nvpf.api.modelv2.datastore.ClusterAdmin getClusterAdmin(
			VCenterInfo vcIdentifier, String controllerIP) throws ApiException {	

		_logger.info("RMIServiceImpl#getClusterAdmin() is called.");
		// The client is obtained outside the try block, so a failure while getting it is not
		// wrapped by the handlers below.
		VasaPublicAPI vpAPI = getVasaPublicApiClient();
		com.soltevo.nvpf.api.modelv2.datastore.ClusterAdmin retClusterAdmin = null;
		try {
			if (vpAPI == null) {
				_logger.error("Kamino - RMIServiceImpl#getClusterAdmin() - vpAPI is NULL");
				String message = MessageFormat.format(
						"Error occurred while fetching cluster admin.", "");
				throw new ApiException(
						NvpfApplicationErrorCodes.GetClusterAdminError
								.errorCodeLevel(), message);
			}
			ClusterAdmin clusterAdmin = vpAPI.getClusterAdmin(credential, controllerIP);
			retClusterAdmin = (com.soltevo.nvpf.api.modelv2.datastore.ClusterAdmin) mapper.map(clusterAdmin, com.soltevo.nvpf.api.modelv2.datastore.ClusterAdmin.class);
			_logger.info("RMIServiceImpl#getClusterAdmin() is executed succssfully.");
			return retClusterAdmin;
		} catch (VPServerException e) {
			_logger.error("Kamino - RMIServiceImpl#getClusterAdmin() VPServerException " + e.getLocalizedMessage());
			throw new ApiException(e.getAppErrorCode(), e.getLocalizedMessage());
		}  catch (Exception e) {
			_logger.error("Kamino - RMIServiceImpl#getClusterAdmin() Exception " + e.getLocalizedMessage());
			if(e instanceof ApiException){
				ApiException apiException = (ApiException)e;
				throw new ApiException(apiException.getErrorCode(), apiException.getLocalizedMessage());
			}else{
				throw new ApiException(e.getLocalizedMessage());
			}
		}
	}
	
	/*
	 * Fetches all clusters from the VP server and maps them to controllers with their IP address and version.
	 */
	@Override
	public List<Controller> getAllClusterAdminDetails(NvpfVSphereSession session)
			throws ApiException {
		_logger.info("RMIServiceImpl.getAllClusterAdminDetails() : starts.");
		VasaPublicAPI vpAPI = getVasaPublicApiClient();
		List<ClusterAdmin> allClusterAdminDetails;
		List<Controller> allClusterAdminResults = new ArrayList<Controller>();
		try {
			if (vpAPI == null) {
				_logger.error("Kamino - RMIServiceImpl#getAllClusterAdminDetails() - vpAPI is NULL");
				String message = MessageFormat.format("Error occurred while fetching cluster admin.", "");
				throw new ApiException(
						NvpfApplicationErrorCodes.GetClusterAdminError
								.errorCodeLevel(), message);
			}
			// The first two filter arguments are null, so no cluster filter is applied.
			allClusterAdminDetails = vpAPI.clusterList(credential, null, null, true);
			_logger.debug("RMIServiceImpl.getAllClusterAdminDetails : cluster as fetched from VPAPI ");
			
			if(allClusterAdminDetails != null){
				for(ClusterAdmin c : allClusterAdminDetails){
					_logger.debug("cluster as fetched from VPAPI ");
					Controller clusterAdmin = (Controller) mapper.map(c, Controller.class);
					clusterAdmin.setIpAddress(c.getControllerIp());
					clusterAdmin.setUpdating(true);
					// The version is built up one part at a time. For generation 9, major 8 and
					// minor 1 it becomes "9.8.1". With an empty major it stays "9" even if a minor
					// is present, because the minor is only checked inside the major branch.
					clusterAdmin.setVersion(c.getVersionGeneration());
					if(!org.springframework.util.StringUtils.isEmpty(c.getVersionMajor())){
						clusterAdmin.setVersion(c.getVersionGeneration() + "." + c.getVersionMajor());
						
						if(!org.springframework.util.StringUtils.isEmpty(c.getVersionMinor())){
							clusterAdmin.setVersion(c.getVersionGeneration() + "." + c.getVersionMajor()
									+ "." + c.getVersionMinor());
						}
					}
					
					_logger.debug("cluster mapped for version clusterAdmin.getVersion  " + clusterAdmin.getVersion());
					allClusterAdminResults.add(clusterAdmin);
				}
				
			}
			_logger.info("RMIServiceImpl#getAllClusterAdminDetails() is executed succssfully.");
			return allClusterAdminResults; 
		} catch (VPServerException e) {
			_logger.error("Kamino - RMIServiceImpl#getAllClusterAdminDetails() VPServerException " + e.getLocalizedMessage(), e);
			throw new ApiException(e.getAppErrorCode(), e.getLocalizedMessage());
		}  catch (ApiException e) {
			_logger.error("Kamino - RMIServiceImpl#getAllClusterAdminDetails() Exception " + e.getLocalizedMessage(),  e);
			ApiException apiException = (ApiException)e;
			throw new ApiException(apiException.getErrorCode(), apiException.getLocalizedMessage());
		}
	}
	
	/**
	 * Converts the backend VM performance bean to the API model. Only the ascending list of each
	 * metric category is copied, so each resulting order object carries just that ordering. The
	 * input and each category object must be non-null, and each asc list must be non-null, or the
	 * loops throw NullPointerException.
	 */
	private VMsPerfMetricsDetailsV2 vmPerfMatricsDetailsBean04ToApiModel(com.soltevo.vasa.vvol.api0_4.beans.VMsPerfMetricsDetailsV2 vMsPerfMetricsDetailsBean04){
		VMsPerfMetricsDetailsV2 mainToReturnV2 = new VMsPerfMetricsDetailsV2();
		VMPerfMetricsOrderObjV2 orderV2Commited = new VMPerfMetricsOrderObjV2();
		VMPerfMetricsOrderObjV2 orderV2Iops = new VMPerfMetricsOrderObjV2();
		VMPerfMetricsOrderObjV2 orderV2Latency = new VMPerfMetricsOrderObjV2();
		VMPerfMetricsOrderObjV2 orderV2ThroughPut = new VMPerfMetricsOrderObjV2();
		VMPerfMetricsOrderObjV2 orderV2Uptime = new VMPerfMetricsOrderObjV2();
		VMPerfMetricsOrderObjV2 orderV2Logical = new VMPerfMetricsOrderObjV2();
		
		
		// The total VM count and the next refresh time are copied as is and are not derived from
		// the list sizes.
		long bean4VmCount = vMsPerfMetricsDetailsBean04.vmsTotalCount;
		com.soltevo.vasa.vvol.api0_4.beans.VMPerfMetricsOrderObjV2 bean4Commited = vMsPerfMetricsDetailsBean04.committedCapacityMetrics;
		com.soltevo.vasa.vvol.api0_4.beans.VMPerfMetricsOrderObjV2 bean4Iops = vMsPerfMetricsDetailsBean04.iopsMetrics;
		com.soltevo.vasa.vvol.api0_4.beans.VMPerfMetricsOrderObjV2 bean4Latency = vMsPerfMetricsDetailsBean04.latencyMetrics;
		com.soltevo.vasa.vvol.api0_4.beans.VMPerfMetricsOrderObjV2 bean4ThoughPut = vMsPerfMetricsDetailsBean04.throughputMetrics;
		com.soltevo.vasa.vvol.api0_4.beans.VMPerfMetricsOrderObjV2 bean4Uptime = vMsPerfMetricsDetailsBean04.uptimeMetrics;
		com.soltevo.vasa.vvol.api0_4.beans.VMPerfMetricsOrderObjV2 bean4Logical = vMsPerfMetricsDetailsBean04.logicalSpaceMetrics;
		
	
		List<VMPerformanceMetricsObjV2> committedAscBean = bean4Commited.asc;
		List<VMPerformanceMetricsObjV2> iopsAscBean = bean4Iops.asc;
		List<VMPerformanceMetricsObjV2> latencyAscBean = bean4Latency.asc;
		List<VMPerformanceMetricsObjV2> throughputAscBean = bean4ThoughPut.asc;
		List<VMPerformanceMetricsObjV2> upTimeAscBean = bean4Uptime.asc;
		List<VMPerformanceMetricsObjV2> logicalAscBean = bean4Logical.asc;
		
		
		List<com.soltevo.nvpf.api.modelv2.perf.dashboard.VMPerformanceMetricsObjV2> listPerfObjCommited = new ArrayList<com.soltevo.nvpf.api.modelv2.perf.dashboard.VMPerformanceMetricsObjV2>();
		List<com.soltevo.nvpf.api.modelv2.perf.dashboard.VMPerformanceMetricsObjV2> listPerfObjIops = new ArrayList<com.soltevo.nvpf.api.modelv2.perf.dashboard.VMPerformanceMetricsObjV2>();
		List<com.soltevo.nvpf.api.modelv2.perf.dashboard.VMPerformanceMetricsObjV2> listPerfObjLatency = new ArrayList<com.soltevo.nvpf.api.modelv2.perf.dashboard.VMPerformanceMetricsObjV2>();
		List<com.soltevo.nvpf.api.modelv2.perf.dashboard.VMPerformanceMetricsObjV2> listPerfObjThruput = new ArrayList<com.soltevo.nvpf.api.modelv2.perf.dashboard.VMPerformanceMetricsObjV2>();
		List<com.soltevo.nvpf.api.modelv2.perf.dashboard.VMPerformanceMetricsObjV2> listPerfObjUptime = new ArrayList<com.soltevo.nvpf.api.modelv2.perf.dashboard.VMPerformanceMetricsObjV2>();
		List<com.soltevo.nvpf.api.modelv2.perf.dashboard.VMPerformanceMetricsObjV2> listPerfObjLogical = new ArrayList<com.soltevo.nvpf.api.modelv2.perf.dashboard.VMPerformanceMetricsObjV2>();
		
		
		// The six loops below are the same except for the category. The mapping keeps the
		// backend's order within each list.
		for(VMPerformanceMetricsObjV2 beanM4 :committedAscBean){
			_logger.info("Actula data:::::::::::::::committedAscBean:::::::::" +beanM4.toString());
			listPerfObjCommited.add(mapper.map(beanM4, com.soltevo.nvpf.api.modelv2.perf.dashboard.VMPerformanceMetricsObjV2.class));
		}
		
		for(VMPerformanceMetricsObjV2 beanM4 :iopsAscBean){
			_logger.info("Actula data::::::::::::iopsAscBean::::::::::::" +beanM4.toString());
			listPerfObjIops.add(mapper.map(beanM4, com.soltevo.nvpf.api.modelv2.perf.dashboard.VMPerformanceMetricsObjV2.class));
		}
		for(VMPerformanceMetricsObjV2 beanM4 :latencyAscBean){
			_logger.info("Actula data:::::::::::::latencyAscBean:::::::::::" +beanM4.toString());
			listPerfObjLatency.add(mapper.map(beanM4, com.soltevo.nvpf.api.modelv2.perf.dashboard.VMPerformanceMetricsObjV2.class));
		}
		
		for(VMPerformanceMetricsObjV2 beanM4 :throughputAscBean){
			_logger.info("Actula data::::::::::::::throughputAscBean::::::::::" +beanM4.toString());
			listPerfObjThruput.add(mapper.map(beanM4, com.soltevo.nvpf.api.modelv2.perf.dashboard.VMPerformanceMetricsObjV2.class));
		}
		
		
		for(VMPerformanceMetricsObjV2 beanM4 :upTimeAscBean){
			_logger.info("Actula data::::::::::::::upTimeAscBean::::::::::" +beanM4.toString());
			listPerfObjUptime.add(mapper.map(beanM4, com.soltevo.nvpf.api.modelv2.perf.dashboard.VMPerformanceMetricsObjV2.class));
		}
		
		for(VMPerformanceMetricsObjV2 beanM4 :logicalAscBean){
			_logger.info("Actula data::::::::::logicalAscBean::::::::::::::" +beanM4.toString());
			listPerfObjLogical.add(mapper.map(beanM4, com.soltevo.nvpf.api.modelv2.perf.dashboard.VMPerformanceMetricsObjV2.class));
		}
		
		orderV2Commited.vmPerformanceMetricsList=listPerfObjCommited;
		orderV2Iops.vmPerformanceMetricsList=listPerfObjIops;
		orderV2Latency.vmPerformanceMetricsList=listPerfObjLatency;
		orderV2ThroughPut.vmPerformanceMetricsList=listPerfObjThruput;
		orderV2Uptime.vmPerformanceMetricsList=listPerfObjUptime;
		orderV2Logical.vmPerformanceMetricsList=listPerfObjLogical;
		
		mainToReturnV2.setCommittedCapacityMetrics(orderV2Commited);
		mainToReturnV2.setNextRefreshTime(vMsPerfMetricsDetailsBean04.getNextRefreshTime());
		mainToReturnV2.setIopsMetrics(orderV2Iops);
		mainToReturnV2.setLatencyMetrics(orderV2Latency);
		mainToReturnV2.setLogicalSpaceMetrics(orderV2Logical);
		mainToReturnV2.setThroughputMetrics(orderV2ThroughPut);
		mainToReturnV2.setUptimeMetrics(orderV2Uptime);
		mainToReturnV2.setVmsTotalCount(bean4VmCount);
		
		return mainToReturnV2;
	}

	@Override
	public VMsPerfMetricsDetailsV2 getVvolVMsReportMetrics(
			VCenterInfo vCenterInfo, boolean live) throws ApiException {
		_logger.info("Getting VVOL VM(s) report");
		VMsPerfMetricsDetailsV2 mainToReturnV2 = null;
		try{
			VasaPublicAPI vpAPI = getVasaPublicApiClient();
			if(vpAPI == null) {
				String message = MessageFormat.format("Unable to establish session with VP server. Make sure VP service is up and running and try again.", "");
				_logger.error("Kamino - RMIServiceImpl- vpAPI is NULL");
				throw new ApiException(NvpfApplicationErrorCodes.VPNotEnabled.errorCodeLevel(), message);
			}
			
			//convert VCenterInfo to  VCIdentifier
			VCIdentifier vcenterId =new VCIdentifier();
			vcenterId.setVcenterName(vCenterInfo.getVcenterName());
			vcenterId.setVcGuid(vCenterInfo.getVcGuid());
			
			_logger.info("Calling Vp API service");
			com.soltevo.vasa.vvol.api0_4.beans.VMsPerfMetricsDetailsV2 vMsPerfMetricsDetailsBean04 = vpAPI.getVMsPerfMetricsDetailsV2(credential, vcenterId,live);
			
			
			// The result must be non-null here, because toString is called before the conversion.
			_logger.info("data from Public service-----------" + vMsPerfMetricsDetailsBean04.toString());
			
			mainToReturnV2 =  vmPerfMatricsDetailsBean04ToApiModel(vMsPerfMetricsDetailsBean04);
			
			 _logger.info("vvol vm data retrieved successfully");
		}catch (Exception e) {
			_logger.error("Exception occurred while getting VVOL VM(s) report " + e.getLocalizedMessage(),e);
			throw new ApiException(NvpfApplicationErrorCodes.VvolVirtualMachineReportError
					.errorCodeLevel(), e.getLocalizedMessage());

		}

		return mainToReturnV2;
	
	}
	/*
	 * Fetches the vVol datastore performance metric report from the VP server.
	 */
	@Override
	public PerformanceMetricV2 getVvolDatastoreReportMetrics(VCenterInfo vCenterInfo, boolean live) throws ApiException {
		_logger.info("RMIServiceImpl#getPerformanceMetricDetailsV2() is called.");
		VasaPublicAPI vpAPI = getVasaPublicApiClient();
		PerformanceMetricV2 retPerformanceMetric = null;
		try {
			if (vpAPI == null) {
				_logger.error("Kamino - RMIServiceImpl#getPerformanceMetricDetailsV2() - vpAPI is NULL");
				String message = MessageFormat.format(
						"Make sure VP service is up and running and try again.","");
				throw new ApiException(
						NvpfApplicationErrorCodes.VpServerException
								.errorCodeLevel(), message);
			}
	
			_logger.info("RMIServiceImpl#getPerformanceMetricDetailsV2 vpAPI.getPerformanceMetricDetailsV2 called.");
			com.soltevo.vasa.vvol.api0_4.beans.PerformanceMetricV2 vvolPerformanceMetricV2 = vpAPI.vvolPerformanceMetricReportDetails(credential, live);
			_logger.info("RMIServiceImpl#getPerformanceMetricDetailsV2 vpAPI.getPerformanceMetricDetailsV2 executed.");
			// Cast from the transformer's general return type; a transformer returning another
			// type would fail here as a ClassCastException, which the generic handler below wraps
			// with no error code.
			retPerformanceMetric = (PerformanceMetricV2) new PerformanceMetricTransformerV2().transform(vvolPerformanceMetricV2);
			_logger.info("RMIServiceImpl#getPerformanceMetricDetailsV2() executed successfully.");
			return retPerformanceMetric;
		}
		catch (VPServerException e) {
			_logger.error("Kamino - RMIServiceImpl#getPerformanceMetricDetailsV2() VPServerException ",e);
			throw new ApiException(e.getAppErrorCode(),e.getLocalizedMessage());
		}catch (Exception e) {
			_logger.error("Kamino - RMIServiceImpl#getPerformanceMetricDetailsV2() Exception ",e);
			if(e instanceof ApiException){
				ApiException apiException = (ApiException)e;
				throw new ApiException(apiException.getErrorCode(),apiException.getLocalizedMessage());
			}else{
				_logger.error(e);
				throw new ApiException(e.getLocalizedMessage());
			}
		}
	}
}
