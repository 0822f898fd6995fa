/*
 * Converts a vvol 0.4 PerformanceMetricV2 bean into the dashboard's PerformanceMetric model, as an
 * Apache Commons Collections Transformer. transform copies scalar fields directly and hands each
 * nested structure to a private helper: datastore capacity, IOPS and latency groups (all, nfs and
 * vmfs), top-N VM rankings with ascending and descending lists, and flat metric lists. The helpers
 * build new output objects instead of reusing input containers, and most of them turn a null input
 * into an empty list or an empty holder bean. Most metric values are floored to three decimal
 * places along the way, but VM logical sizes and VM entity fields pass through unchanged. Apart
 * from its logger the class keeps no state, so its methods need no particular call order.
 */
package com.soltevo.kamino.server.rmi.domainv2;

import com.soltevo.nvpf.api.model.perf.vvol.DataStoreInfo;
import com.soltevo.nvpf.api.model.perf.vvol.MetricOfDatastoreAndVm;
import com.soltevo.nvpf.api.model.perf.vvol.PerformanceMetric;
import com.soltevo.nvpf.api.model.perf.vvol.PerformanceMetricInfo;
import com.soltevo.nvpf.api.model.perf.vvol.TopDataStoreInfo;
import com.soltevo.nvpf.api.model.perf.vvol.TopDatastoreEntities;
import com.soltevo.nvpf.api.model.perf.vvol.TopDatastorePerfMetric;
import com.soltevo.nvpf.api.model.perf.vvol.TopPerformanceInfo;
import com.soltevo.nvpf.api.model.perf.vvol.TopVMEntities;
import com.soltevo.nvpf.api.model.perf.vvol.VirtualMachineInfo;
import com.soltevo.vasa.vvol.api0_4.beans.DataStoreInfoV2;
import com.soltevo.vasa.vvol.api0_4.beans.PerformanceMetricInfoV2;
import com.soltevo.vasa.vvol.api0_4.beans.PerformanceMetricV2;
import com.soltevo.vasa.vvol.api0_4.beans.TopDatastoreEntitiesV2;
import com.soltevo.vasa.vvol.api0_4.beans.TopDatastorePerfMetricV2;
import com.soltevo.vasa.vvol.api0_4.beans.TopPerformanceInfoV2;
import com.soltevo.vasa.vvol.api0_4.beans.TopVMEntitiesV2;
import com.soltevo.vasa.vvol.api0_4.beans.VirtualMachineInfoV2;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Transformer;
import org.apache.log4j.Logger;

/**
 * The Class VvolDashBoardTransformer.
 *
 */
public class VvolDashBoardTransformer implements Transformer {
	
/**
 * Shared static logger. transform logs at debug level, while the helpers log at info level on
 * entry, on exit and once or twice per converted element, so large lists produce many info lines.
 */
private static Logger _logger=Logger.getLogger(VvolDashBoardTransformer.class);
	
	/* (non-Javadoc)
	 * @see org.apache.commons.collections.Transformer#transform(java.lang.Object)
	 */
	@Override	
	public Object transform(Object input) {
		// input must be a non-null PerformanceMetricV2: any other type fails this cast with
		// ClassCastException, and null fails on the first getter below.
		PerformanceMetricV2 vvolPerformanceMetric = (PerformanceMetricV2) input;
	    // A new output bean is built; no container from the input is reused, only field values are
	    // copied across.
	    com.soltevo.nvpf.api.model.perf.vvol.PerformanceMetric outPerformanceMetric = new com.soltevo.nvpf.api.model.perf.vvol.PerformanceMetric(); // target bean
	    com.soltevo.nvpf.api.model.perf.vvol.MetricOfDatastoreAndVm datastoreObj = null;
	    
	    _logger.debug("Transforming from vvol PerformanceMetricV2 to api PerformanceMetricV2");
	    
	    // These scalar fields are copied as they are, with no rounding or null handling.
	    outPerformanceMetric.setDatasourceIp(vvolPerformanceMetric.getDatasourceIp());
	    outPerformanceMetric.setDatasourcePort(vvolPerformanceMetric.getDatasourcePort());
        outPerformanceMetric.setDatastoreFree(vvolPerformanceMetric.getDatastoreFree());
        outPerformanceMetric.setDatastoreUsed(vvolPerformanceMetric.getDatastoreUsed());
        outPerformanceMetric.setLastUpdated(vvolPerformanceMetric.getLastUpdated());
        outPerformanceMetric.setTimeStamp(vvolPerformanceMetric.getTimeStamp());
        outPerformanceMetric.setNextRefreshTime(vvolPerformanceMetric.getNextRefreshTime());
        outPerformanceMetric.setPhysicalUsedSpace(vvolPerformanceMetric.getPhysicalUsedSpace());
        outPerformanceMetric.setLogicalUsedSpace(vvolPerformanceMetric.getLogicalUsedSpace());
        outPerformanceMetric.setPercentageSpaceSaved(vvolPerformanceMetric.getPercentageSpaceSaved());
        outPerformanceMetric.setTotalSpaceSaved(vvolPerformanceMetric.getTotalSpaceSaved());

        // Capacity goes through the DataStoreInfo path, where iops and latency are floored to
        // three decimals. IOPS and latency go through the PerformanceMetricInfo path. Both helpers
        // accept null and still return a non-null holder.
        outPerformanceMetric.setDatastoreCapacity(transformTopDatastoreEntities(vvolPerformanceMetric.getDatastoreCapacity()));
        outPerformanceMetric.setDatastoreIOPS(transformTopDatastorePerfMetric(vvolPerformanceMetric.getDatastoreIOPS()));
        
	    outPerformanceMetric.setDatastoreLatency(transformTopDatastorePerfMetric(vvolPerformanceMetric.getDatastoreLatency()));

        // Each list becomes a new list of copies whose values are floored to three places; a null
        // or empty source yields an empty list, not null.
        outPerformanceMetric.setReadIOPSList(transformPerformanceMetricInfo(vvolPerformanceMetric.getReadIOPSList()));
        outPerformanceMetric.setWriteIOPSList(transformPerformanceMetricInfo(vvolPerformanceMetric.getWriteIOPSList()));
                
        
	    // Only the datastores list of the source holder is carried into this new holder. A null
	    // totalIOPSList becomes a null argument, which the helper maps to an empty list.
	    datastoreObj = new MetricOfDatastoreAndVm();
	    datastoreObj.setDatastores(transformPerformanceMetricInfoV1(vvolPerformanceMetric.getTotalIOPSList() != null ? 
	    		vvolPerformanceMetric.getTotalIOPSList().getDatastores() : null));                   
        outPerformanceMetric.setTotalIOPSList(datastoreObj);
        
	    // A second new holder is needed here: reusing the first would make TotalIOPSList and
	    // LatencyList the same object, and the latency datastores would overwrite the IOPS ones.
	    datastoreObj = new MetricOfDatastoreAndVm();
	    datastoreObj.setDatastores(transformPerformanceMetricInfoV1(vvolPerformanceMetric.getLatencyList() != null ? vvolPerformanceMetric.getLatencyList().getDatastores() : null));
        outPerformanceMetric.setLatencyList(datastoreObj);
        
 
                       
        // Math.round rounds to the nearest whole number with halves going up, e.g. 12.5 becomes 13
        // and 12.49 becomes 12.
        outPerformanceMetric.setIops(Math.round(vvolPerformanceMetric.getIops()));
        outPerformanceMetric.setReadIOPS(Math.round(vvolPerformanceMetric.getReadIOPS()));
        outPerformanceMetric.setWriteIOPS(Math.round(vvolPerformanceMetric.getWriteIOPS()));
        // Latency, IOPS and throughput rankings pass through transformTopPerformanceInfo, so their
        // values are floored to three decimals.
        outPerformanceMetric.setVmLatency(transformTopPerformanceInfo(vvolPerformanceMetric.getVmLatency()));
        outPerformanceMetric.setVmIOPS(transformTopPerformanceInfo(vvolPerformanceMetric.getVmIOPS()));
        
        // Logical size uses its own path, which copies values without rounding, unlike the
        // latency, IOPS and throughput rankings.
        outPerformanceMetric.setVmLogicalSize(transformTopVmPerformanceInfoForLogical(vvolPerformanceMetric.getVmLogicalSize()));
        
        outPerformanceMetric.setVmThroughput(transformTopPerformanceInfo(vvolPerformanceMetric.getVmThroughput()));
        // Uptime and committed capacity are VM entity rankings, copied through
        // transformVirtualMachineInfo with no rounding.
        outPerformanceMetric.setVmUptime(transformTopVMEntities(vvolPerformanceMetric.getVmUptime()));
        outPerformanceMetric.setVmCommittedCapacity(transformTopVMEntities(vvolPerformanceMetric.getVmCommittedCapacity()));
        
        _logger.debug("Transformation completed succssfully.");
	    
        return outPerformanceMetric;
	}

	
	/**
	 * Convert Vvol TopPerformanceInfoV2 to nvpfv2 TopPerformanceInfo model.
	 *
	 * @param topPerformanceInfoV2 the top performance info v2
	 * @return the top performance info
	 */
	private com.soltevo.nvpf.api.model.perf.vvol.TopPerformanceInfo transformTopPerformanceInfo(TopPerformanceInfoV2 topPerformanceInfoV2){
		com.soltevo.nvpf.api.model.perf.vvol.TopPerformanceInfo topPerformanceInfo = new com.soltevo.nvpf.api.model.perf.vvol.TopPerformanceInfo();
		// A null source returns this holder with nothing set, so callers always get a non-null
		// object. asc and desc are set only when the source list is non-empty; otherwise they keep
		// the bean's default. count is copied whenever the source exists.
		if(topPerformanceInfoV2 != null) {
			if(CollectionUtils.isNotEmpty(topPerformanceInfoV2.getAsc()))
				topPerformanceInfo.setAsc(transformPerformanceMetricInfo(topPerformanceInfoV2.getAsc()));
			if(CollectionUtils.isNotEmpty(topPerformanceInfoV2.getDesc()))
				topPerformanceInfo.setDesc(transformPerformanceMetricInfo(topPerformanceInfoV2.getDesc()));
			topPerformanceInfo.setCount(topPerformanceInfoV2.getCount());
		}
		return topPerformanceInfo;
	}
	
	/**
	 * Convert Vvol TopPerformanceInfoV2 to nvpfv2 TopPerformanceInfo model.
	 *
	 * @param topPerformanceInfoV2 the top performance info v2
	 * @return the top performance info
	 */
	private com.soltevo.nvpf.api.model.perf.vvol.TopPerformanceInfo transformTopVmPerformanceInfoForLogical(TopPerformanceInfoV2 topPerformanceInfoV2){
		// Same shape as transformTopPerformanceInfo, but entries go through
		// transformVmPerformanceMetricInfoForLogical, so values keep their full scale: 1234.56789
		// stays 1234.56789 here, while the other path gives 1234.567.
		com.soltevo.nvpf.api.model.perf.vvol.TopPerformanceInfo topPerformanceInfo = new com.soltevo.nvpf.api.model.perf.vvol.TopPerformanceInfo();
		if(topPerformanceInfoV2 != null) {
			if(CollectionUtils.isNotEmpty(topPerformanceInfoV2.getAsc()))
				topPerformanceInfo.setAsc(transformVmPerformanceMetricInfoForLogical(topPerformanceInfoV2.getAsc()));
			if(CollectionUtils.isNotEmpty(topPerformanceInfoV2.getDesc()))
				topPerformanceInfo.setDesc(transformVmPerformanceMetricInfoForLogical(topPerformanceInfoV2.getDesc()));
			topPerformanceInfo.setCount(topPerformanceInfoV2.getCount());
		}
		return topPerformanceInfo;
	}
	
	/**
	 * Transform performance metric info.
	 *
	 * @param iopsOrlatencyList the iops orlatency list
	 * @return the list
	 */
	private List<PerformanceMetricInfo>  transformVmPerformanceMetricInfoForLogical(List<PerformanceMetricInfoV2>  iopsOrlatencyList){
		_logger.info("transformPerformanceMetricInfo execution started.");
	    List<PerformanceMetricInfo> outList = new ArrayList<PerformanceMetricInfo>();
		// A null or empty input yields an empty list, and null entries are skipped, so the output
		// can be shorter than the input.
		if(CollectionUtils.isNotEmpty(iopsOrlatencyList)) {
				for(PerformanceMetricInfoV2 performanceMetricInfo : iopsOrlatencyList) {
					if(performanceMetricInfo != null) {
						_logger.info("transformPerformanceMetricInfo performanceMetricInfo "+performanceMetricInfo.getMoref());
										PerformanceMetricInfo vvolPerformanceMetricInfo = new PerformanceMetricInfo();
										vvolPerformanceMetricInfo.setMetric(performanceMetricInfo.getMetric());
										vvolPerformanceMetricInfo.setMoref(performanceMetricInfo.getMoref());
										vvolPerformanceMetricInfo.setName(performanceMetricInfo.getName());
										vvolPerformanceMetricInfo.setSubtype(performanceMetricInfo.getSubtype());
										vvolPerformanceMetricInfo.setType(performanceMetricInfo.getType());
										// The value is copied without
										// convertTo3PlaceOfDecimalExact, which makes this the only
										// PerformanceMetricInfo copy in the class that keeps the
										// original scale.
										vvolPerformanceMetricInfo.setValue(performanceMetricInfo.getValue());
										vvolPerformanceMetricInfo.setUnit(performanceMetricInfo.getUnit());
										_logger.info("transformPerformanceMetricInfo performanceMetricInfo.getMetric() "+performanceMetricInfo.getMetric()+" performanceMetricInfo.getMoref() "+performanceMetricInfo.getMoref()+" performanceMetricInfo.getValue() "+performanceMetricInfo.getValue());
										outList.add(vvolPerformanceMetricInfo);			
					}
				}
			}
		_logger.info("transformPerformanceMetricInfo executed successfully.");
		return outList;
	}
	
	

	/**
	 * Convert Vvol TopVMEntitiesV2 to nvpfv2 TopVMEntities model.
	 *
	 * @param topVMEntitiesV2 the top VM entities v2
	 * @return the top VM entities
	 */
	private com.soltevo.nvpf.api.model.perf.vvol.TopVMEntities transformTopVMEntities(TopVMEntitiesV2 topVMEntitiesV2){
		com.soltevo.nvpf.api.model.perf.vvol.TopVMEntities topVMEntities = new com.soltevo.nvpf.api.model.perf.vvol.TopVMEntities();
		// A null source leaves the new holder empty. With a non-null source, asc and desc are
		// filled only when non-empty, and count is always copied.
		if(topVMEntitiesV2 != null) {
			if(CollectionUtils.isNotEmpty(topVMEntitiesV2.getAsc()))
				topVMEntities.setAsc(transformVirtualMachineInfo(topVMEntitiesV2.getAsc()));
			if(CollectionUtils.isNotEmpty(topVMEntitiesV2.getDesc()))
				topVMEntities.setDesc(transformVirtualMachineInfo(topVMEntitiesV2.getDesc()));
			topVMEntities.setCount(topVMEntitiesV2.getCount());
		}
		return topVMEntities;
	}
			

	
	/**
	 * Transform virtual machine info.
	 *
	 * @param vmList the vm list
	 * @return the list
	 */
	private List<VirtualMachineInfo>  transformVirtualMachineInfo(List<VirtualMachineInfoV2>  vmList){
		List<VirtualMachineInfo> virtualMachineInfoList = new ArrayList<VirtualMachineInfo>();
		// vmList is iterated without a null check, so it must be non-null; both call sites pass
		// only lists that passed isNotEmpty. Null entries are skipped.
		for(VirtualMachineInfoV2 virtualMachineInfo :	vmList) {
			if(virtualMachineInfo != null) {
				VirtualMachineInfo vm = new VirtualMachineInfo();
				// Every VM field is copied unchanged, with no rounding or null substitution.
				vm.setCommittedCapacity(virtualMachineInfo.getCommittedCapacity());
				vm.setUptimeSeconds(virtualMachineInfo.getUptimeSeconds());
				vm.setHostMoref(virtualMachineInfo.getHostMoref());
				vm.setHostName(virtualMachineInfo.getHostName());
				vm.setMoref(virtualMachineInfo.getMoref());
				vm.setName(virtualMachineInfo.getName());
				vm.setLatency(virtualMachineInfo.getLatency());
				vm.setPowerState(virtualMachineInfo.getPowerState());
				vm.setType(virtualMachineInfo.getType());
				vm.setUuid(virtualMachineInfo.getUuid());
				virtualMachineInfoList.add(vm);
			}
		}
		return virtualMachineInfoList;
	}
	
	/**
	 * Convert Vvol TopDatastoreEntitiesV2 to nvpfv2 TopDatastoreEntities model.
	 *
	 * @param topDatastoreEntitiesV2 the top datastore entities v2
	 * @return the top datastore entities
	 */
	private com.soltevo.nvpf.api.model.perf.vvol.TopDatastoreEntities transformTopDatastoreEntities(TopDatastoreEntitiesV2 topDatastoreEntitiesV2){
	    _logger.info("transformTopDatastoreEntities exection started.");
		TopDatastoreEntities outTopDatastoreEntitiesV2 = new TopDatastoreEntities(); 
		
		// Unlike transformTopDatastorePerfMetric, a present source leaves any absent group (all,
		// nfs or vmfs) unset on the output instead of filling it with an empty holder.
		if(topDatastoreEntitiesV2 != null) {
			if(topDatastoreEntitiesV2.getAll() != null) {
		    	TopDataStoreInfo topDataStoreInfoV2 =  new TopDataStoreInfo();
		        // asc and desc are converted only when non-empty, while count is copied whether or
		        // not the lists have entries.
		        if(CollectionUtils.isNotEmpty(topDatastoreEntitiesV2.getAll().getAsc())){
		        	topDataStoreInfoV2.setAsc(transformDataStoreInfo(topDatastoreEntitiesV2.getAll().getAsc()));
		        }
		        if(CollectionUtils.isNotEmpty(topDatastoreEntitiesV2.getAll().getDesc())){
		        	topDataStoreInfoV2.setDesc(transformDataStoreInfo(topDatastoreEntitiesV2.getAll().getDesc()));
		        } 
		        topDataStoreInfoV2.setCount(topDatastoreEntitiesV2.getAll().getCount());
		        outTopDatastoreEntitiesV2.setAll(topDataStoreInfoV2);
		    }
			
			if(topDatastoreEntitiesV2.getNfs() != null) {
		    	TopDataStoreInfo topDataStoreInfoV2 =  new TopDataStoreInfo();
		        if(CollectionUtils.isNotEmpty(topDatastoreEntitiesV2.getNfs().getAsc())){
		        	topDataStoreInfoV2.setAsc(transformDataStoreInfo(topDatastoreEntitiesV2.getNfs().getAsc()));
		        }
		        if(CollectionUtils.isNotEmpty(topDatastoreEntitiesV2.getNfs().getDesc())){
		        	topDataStoreInfoV2.setDesc(transformDataStoreInfo(topDatastoreEntitiesV2.getNfs().getDesc()));
		        } 
		        topDataStoreInfoV2.setCount(topDatastoreEntitiesV2.getNfs().getCount());
		        outTopDatastoreEntitiesV2.setNfs(topDataStoreInfoV2);
		    }
			
			if(topDatastoreEntitiesV2.getVmfs() != null) {
		    	TopDataStoreInfo topDataStoreInfoV2 =  new TopDataStoreInfo();
		        if(CollectionUtils.isNotEmpty(topDatastoreEntitiesV2.getVmfs().getAsc())){
		        	topDataStoreInfoV2.setAsc(transformDataStoreInfo(topDatastoreEntitiesV2.getVmfs().getAsc()));
		        }
		        if(CollectionUtils.isNotEmpty(topDatastoreEntitiesV2.getVmfs().getDesc())){
		        	topDataStoreInfoV2.setDesc(transformDataStoreInfo(topDatastoreEntitiesV2.getVmfs().getDesc()));
		        } 
		        topDataStoreInfoV2.setCount(topDatastoreEntitiesV2.getVmfs().getCount());
		        outTopDatastoreEntitiesV2.setVmfs(topDataStoreInfoV2);
		    }
			
		}else {
			
			// With a null source, all three groups receive this one empty instance, so a later
			// change made through any one of them shows in all three.
			TopDataStoreInfo topDataStoreInfoV2 =  new TopDataStoreInfo();
			outTopDatastoreEntitiesV2.setAll(topDataStoreInfoV2);
			outTopDatastoreEntitiesV2.setNfs(topDataStoreInfoV2);
			outTopDatastoreEntitiesV2.setVmfs(topDataStoreInfoV2);
		}
	    _logger.info("transformTopDatastoreEntities exected successfully.");
		return outTopDatastoreEntitiesV2;
	}
	
	
	/**
	 * Floors a nullable Double to three decimal places and returns a primitive double.
	 */
	private double convertTo3PlaceOfDecimal(Double value) {
		if(value != null) {
			// BigDecimal.valueOf goes through the double's shortest decimal string, so 0.1 is
			// treated as exactly 0.1 rather than its long binary expansion before the scale is
			// applied.
			BigDecimal bigDecimal = BigDecimal.valueOf(value);
			// ROUND_FLOOR rounds toward negative infinity: 12.34567 becomes 12.345, and -1.2341
			// becomes -1.235, not -1.234.
			bigDecimal = bigDecimal.setScale(3, BigDecimal.ROUND_FLOOR);
			return bigDecimal.doubleValue();
		}
		// null maps to 0, so a missing reading cannot be told apart from a measured zero
		// afterwards.
		return 0;
	}
	
	/**
	 * Keeps BigDecimal precision and sets the scale to exactly 3, flooring extra digits and
	 * padding short values: 2.71899 becomes 2.718 and 5 becomes 5.000.
	 */
	private BigDecimal convertTo3PlaceOfDecimalExact(BigDecimal value) {
		if(value != null) {
			return value.setScale(3, BigDecimal.ROUND_FLOOR);
		}
		// null becomes zero with scale 0, which prints as 0 rather than 0.000.
		return new BigDecimal(0);
	}
	
	/**
	 * Convert Vvol TopDatastorePerfMetricV2 to nvpfv2 TopDatastorePerfMetric model.
	 * Each of the all, nfs and vmfs protocol groups is always set; a missing group becomes an empty TopPerformanceInfo.
	 *
	 * @param topDatastorePerfMetric the top datastore perf metric
	 * @return the top datastore perf metric
	 */
	private com.soltevo.nvpf.api.model.perf.vvol.TopDatastorePerfMetric transformTopDatastorePerfMetric(TopDatastorePerfMetricV2 topDatastorePerfMetric){
		_logger.info("transformTopDatastorePerfMetric execution started.");
	    com.soltevo.nvpf.api.model.perf.vvol.TopDatastorePerfMetric topDatastorePerfMetricV2 = 
	    		new com.soltevo.nvpf.api.model.perf.vvol.TopDatastorePerfMetric();
	    
	    // With a null source none of the three groups is set. The empty-holder fallbacks below run
	    // only when the source itself is non-null.
	    if(topDatastorePerfMetric != null) {
	    			    
		    // For each group that is present, asc and desc are filled only when non-empty and
		    // count is copied. An absent group gets a new empty TopPerformanceInfo, so readers
		    // find all three groups set.
		    if(topDatastorePerfMetric.getAll() != null) {
		    	_logger.info("transformTopDatastorePerfMetric topDatastorePerfMetric.getAll() "+topDatastorePerfMetric.getAll());
		    	TopPerformanceInfo topPerformanceInfoV2 = new TopPerformanceInfo();
		        if(CollectionUtils.isNotEmpty(topDatastorePerfMetric.getAll().getAsc())){
		        	topPerformanceInfoV2.setAsc(transformPerformanceMetricInfo(topDatastorePerfMetric.getAll().getAsc()));
		        }
		        if(CollectionUtils.isNotEmpty(topDatastorePerfMetric.getAll().getDesc())){
		        	topPerformanceInfoV2.setDesc(transformPerformanceMetricInfo(topDatastorePerfMetric.getAll().getDesc()));
		        }
		        topPerformanceInfoV2.setCount(topDatastorePerfMetric.getAll().getCount());
		        topDatastorePerfMetricV2.setAll(topPerformanceInfoV2);
		    }	else {
		    	// Each fallback creates its own instance, so the groups never share an object,
		    	// unlike the null branch of transformTopDatastoreEntities.
		    	TopPerformanceInfo topPerformanceInfoV2 = new TopPerformanceInfo();
		    	topDatastorePerfMetricV2.setAll(topPerformanceInfoV2);
		    }
		    
		    if(topDatastorePerfMetric.getNfs() != null) {
		    	_logger.info("transformTopDatastorePerfMetric topDatastorePerfMetric.getAll() "+topDatastorePerfMetric.getAll());
		    	TopPerformanceInfo topPerformanceInfoV2 = new TopPerformanceInfo();
		        if(CollectionUtils.isNotEmpty(topDatastorePerfMetric.getNfs().getAsc())){
		        	topPerformanceInfoV2.setAsc(transformPerformanceMetricInfo(topDatastorePerfMetric.getNfs().getAsc()));
		        }
		        if(CollectionUtils.isNotEmpty(topDatastorePerfMetric.getNfs().getDesc())){
		        	topPerformanceInfoV2.setDesc(transformPerformanceMetricInfo(topDatastorePerfMetric.getNfs().getDesc()));
		        }
		        topPerformanceInfoV2.setCount(topDatastorePerfMetric.getNfs().getCount());
		        topDatastorePerfMetricV2.setNfs(topPerformanceInfoV2);
		    } else {
		    	
		    	TopPerformanceInfo topPerformanceInfoV2 = new TopPerformanceInfo();
		    	topDatastorePerfMetricV2.setNfs(topPerformanceInfoV2);
		    	
		    }
		    if(topDatastorePerfMetric.getVmfs() != null) {
		    	_logger.info("transformTopDatastorePerfMetric topDatastorePerfMetric.getAll() "+topDatastorePerfMetric.getVmfs());
		    	TopPerformanceInfo topPerformanceInfoV2 = new TopPerformanceInfo();
		        if(CollectionUtils.isNotEmpty(topDatastorePerfMetric.getVmfs().getAsc())){
		        	topPerformanceInfoV2.setAsc(transformPerformanceMetricInfo(topDatastorePerfMetric.getVmfs().getAsc()));
		        }
		        if(CollectionUtils.isNotEmpty(topDatastorePerfMetric.getVmfs().getDesc())){
		        	topPerformanceInfoV2.setDesc(transformPerformanceMetricInfo(topDatastorePerfMetric.getVmfs().getDesc()));
		        }
		        topPerformanceInfoV2.setCount(topDatastorePerfMetric.getVmfs().getCount());
		        topDatastorePerfMetricV2.setVmfs(topPerformanceInfoV2);
		    } else {
		    	
		    	TopPerformanceInfo topPerformanceInfoV2 = new TopPerformanceInfo();
		    	topDatastorePerfMetricV2.setVmfs(topPerformanceInfoV2);
		    	
		    	 
		    }
	    }
	    _logger.info("transformTopDatastorePerfMetric executed successfully.");
	    return topDatastorePerfMetricV2;
	}
	
	/**
	 * Transform performance metric info.
	 *
	 * @param iopsOrlatencyList the iops orlatency list
	 * @return the list
	 */
	private List<PerformanceMetricInfo>  transformPerformanceMetricInfo(List<PerformanceMetricInfoV2>  iopsOrlatencyList){
		_logger.info("transformPerformanceMetricInfo execution started.");
	    List<PerformanceMetricInfo> outList = new ArrayList<PerformanceMetricInfo>();
		// Same flow as the logical variant except that each value is floored to three decimals. A
		// null or empty input gives an empty list, and null entries are skipped.
		if(CollectionUtils.isNotEmpty(iopsOrlatencyList)) {
				for(PerformanceMetricInfoV2 performanceMetricInfo : iopsOrlatencyList) {
					if(performanceMetricInfo != null) {
						_logger.info("transformPerformanceMetricInfo performanceMetricInfo "+performanceMetricInfo.getMoref());
										PerformanceMetricInfo vvolPerformanceMetricInfo = new PerformanceMetricInfo();
										vvolPerformanceMetricInfo.setMetric(performanceMetricInfo.getMetric());
										vvolPerformanceMetricInfo.setMoref(performanceMetricInfo.getMoref());
										vvolPerformanceMetricInfo.setName(performanceMetricInfo.getName());
										vvolPerformanceMetricInfo.setSubtype(performanceMetricInfo.getSubtype());
										vvolPerformanceMetricInfo.setType(performanceMetricInfo.getType());
										// For example, 45.6789 becomes 45.678, and a null value
										// becomes BigDecimal zero.
										vvolPerformanceMetricInfo.setValue(convertTo3PlaceOfDecimalExact(performanceMetricInfo.getValue()));
										vvolPerformanceMetricInfo.setUnit(performanceMetricInfo.getUnit());
										// The log shows the source value before flooring, so it
										// can differ from what is stored in the output.
										_logger.info("transformPerformanceMetricInfo performanceMetricInfo.getMetric() "+performanceMetricInfo.getMetric()+" performanceMetricInfo.getMoref() "+performanceMetricInfo.getMoref()+" performanceMetricInfo.getValue() "+performanceMetricInfo.getValue());
										outList.add(vvolPerformanceMetricInfo);			
					}
				}
			}
		_logger.info("transformPerformanceMetricInfo executed successfully.");
		return outList;
	}
	
	/**
	 * Transform performance metric info.
	 *
	 * @param iopsOrlatencyList the iops orlatency list
	 * @return the list
	 */
	private List<PerformanceMetricInfo>  transformPerformanceMetricInfoV1(List<PerformanceMetricInfo>  iopsOrlatencyList){
		_logger.info("transformPerformanceMetricInfo execution started.");
	    List<PerformanceMetricInfo> outList = new ArrayList<PerformanceMetricInfo>();
		// The input already uses the output model type, yet each element is still copied into a
		// new object. The result therefore shares no element instances with the source, and
		// flooring never alters the source objects.
		if(CollectionUtils.isNotEmpty(iopsOrlatencyList)) {
				for(PerformanceMetricInfo performanceMetricInfo : iopsOrlatencyList) {
					if(performanceMetricInfo != null) {
						_logger.info("transformPerformanceMetricInfo performanceMetricInfo "+performanceMetricInfo.getMoref());
										PerformanceMetricInfo vvolPerformanceMetricInfo = new PerformanceMetricInfo();
										vvolPerformanceMetricInfo.setMetric(performanceMetricInfo.getMetric());
										vvolPerformanceMetricInfo.setMoref(performanceMetricInfo.getMoref());
										vvolPerformanceMetricInfo.setName(performanceMetricInfo.getName());
										vvolPerformanceMetricInfo.setSubtype(performanceMetricInfo.getSubtype());
										vvolPerformanceMetricInfo.setType(performanceMetricInfo.getType());
										// Same three-place floor as the other list path: 7.0009
										// becomes 7.000.
										vvolPerformanceMetricInfo.setValue(convertTo3PlaceOfDecimalExact(performanceMetricInfo.getValue()));
										vvolPerformanceMetricInfo.setUnit(performanceMetricInfo.getUnit());
										_logger.info("transformPerformanceMetricInfo performanceMetricInfo.getMetric() "+performanceMetricInfo.getMetric()+" performanceMetricInfo.getMoref() "+performanceMetricInfo.getMoref()+" performanceMetricInfo.getValue() "+performanceMetricInfo.getValue());
										outList.add(vvolPerformanceMetricInfo);			
					}
				}
			}
		_logger.info("transformPerformanceMetricInfo executed successfully.");
		return outList;
	}
	
	/**
	 * Transform data store info.
	 *
	 * @param dsInfoList the ds info list
	 * @return the list
	 */
	private List<DataStoreInfo>  transformDataStoreInfo(List<DataStoreInfoV2>  dsInfoList){
	    List<DataStoreInfo> outDsInfoList = new ArrayList<DataStoreInfo>();
		// A null or empty list returns an empty list. Elements are not null-checked here, so every
		// entry must be non-null, unlike in the other list helpers.
		if(CollectionUtils.isNotEmpty(dsInfoList)) {
		        _logger.info("transformDataStoreInfo dsInfoList.size() "+dsInfoList.size());
				for(DataStoreInfoV2 dataStoreInfo : dsInfoList) {
					DataStoreInfo dataStoreInfoV2 = new DataStoreInfo();		
					dataStoreInfoV2.setAccessible(dataStoreInfo.isAccessible());
					dataStoreInfoV2.setFreeCapacity(dataStoreInfo.getFreeCapacity());
					dataStoreInfoV2.setFreePercentage(dataStoreInfo.getFreePercentage());
					// iops and latency are floored to three decimals through the double path, with
					// null becoming 0. Capacity and percentage fields are copied unchanged.
					dataStoreInfoV2.setIops(convertTo3PlaceOfDecimal(dataStoreInfo.getIops()));
					dataStoreInfoV2.setLatency(convertTo3PlaceOfDecimal(dataStoreInfo.getLatency()));
					dataStoreInfoV2.setMoref(dataStoreInfo.getMoref());
					dataStoreInfoV2.setName(dataStoreInfo.getName());
					dataStoreInfoV2.setSubType(dataStoreInfo.getSubType());
					dataStoreInfoV2.setTotalCapacity(dataStoreInfo.getTotalCapacity());
					dataStoreInfoV2.setType(dataStoreInfo.getType());
					dataStoreInfoV2.setUsedCapacity(dataStoreInfo.getUsedCapacity());
					dataStoreInfoV2.setUsedPercentage(dataStoreInfo.getUsedPercentage());
					outDsInfoList.add(dataStoreInfoV2);
				}
			}	
		return outDsInfoList;
	}
}
