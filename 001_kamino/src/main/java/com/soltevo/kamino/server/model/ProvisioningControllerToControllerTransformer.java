/*
 * Builds a storage-system Controller from a ProvisioningController, covering its identity fields,
 * the usable aggregate, volume and interface names, the names still available beyond those, and
 * the volume wrapper policy flags. Available names are the keys of the model's maps or of the
 * interface map, minus the usable ones. Interface names in both sets are then shown as "name - ip"
 * strings. Aggregates and volumes are filled only when the controller has a model, and interfaces
 * only when its interface map is non-empty.
 */
package com.soltevo.kamino.server.model;

import com.soltevo.kamino.data.ProvisioningController;
import com.soltevo.kamino.data.VolumeWrapperPolicy;
import com.soltevo.nvpf.api.model.storagesystem.Controller;
import com.soltevo.offtap.data.NtapAggregate;
import com.soltevo.offtap.data.NtapController;
import com.soltevo.offtap.data.NtapInterface;
import com.soltevo.offtap.data.NtapVolume;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.Transformer;
import org.apache.log4j.Logger;

public class ProvisioningControllerToControllerTransformer implements Transformer{
	private Logger logger = Logger.getLogger(ProvisioningControllerToControllerTransformer.class);

	/* (non-Javadoc)
	 * @see org.apache.commons.collections.Transformer#transform(java.lang.Object)
	 */
	@Override
	public Object transform(Object o) {
		ProvisioningController provisionController = (ProvisioningController) o ;
		Controller controller = new Controller();
		controller.setId(provisionController.getId());
		controller.setIpAddress(provisionController.getIpAddress());
		controller.setName(provisionController.getName());
		logger.debug("usables are as follows ");

		//set up usableAggregatesNames
		java.util.Set<String> usableAggregateNames = provisionController.getUsableAggregateNames();
		logger.debug("usableAggregateNames are as  "+usableAggregateNames );
		controller.setUsableAggregateNames(usableAggregateNames);

		//set up usableVolumeNames
		java.util.Set<String> usableVolumeNames = provisionController.getUsableVolumeNames();
		logger.debug("usableVolumeNames are as  "+usableVolumeNames );
		controller.setUsableVolumeNames(usableVolumeNames);

		//set up usableInterfacesNames
		java.util.Set<String> usableInterfaceNames = provisionController.getUsableInterfaceNames();
		logger.debug(	"usableInterfaceNames are as "+usableInterfaceNames);
		controller.setUsableInterfaceNames(usableInterfaceNames);

		//set up availableAggre-, availableVolume- ,AvailableInterface -Names and Names with IpAddresses
		NtapController model = provisionController.getModel();
		if (model != null){
			// These helpers remove the usable names from the map they get: a copy, not the model's own.
			controller.setAvailableAggregateNames(getSetOfAvailableAggregates(new HashMap<String, NtapAggregate>(model.getAggregates()),usableAggregateNames));
			logger.debug("availableAggresNames from model is as "+model.getAggregates()+" and in controller as "+controller.getAvailableAggregateNames());
			controller.setAvailableVolumeNames(getSetOfAvailableVolumes(new HashMap<String, NtapVolume>(model.getVolumes()),usableVolumeNames));
			logger.debug("availableVolumeNames from model is as "+model.getVolumes()+" and in controller as "+controller.getAvailableVolumeNames());
		}
		// When this map is empty, the usable interface names stay as raw keys and no available
		// interface set is assigned.
		Map<String, NtapInterface> interfaces = provisionController.getInterfaces(true);
		if(!interfaces.isEmpty()){
			logger.debug("provisionController.getInterfaces(true)  toString "+interfaces.toString());
			// Must run before getSetOfAvailableInterfaces, which removes the usable keys from this
			// same map, so looking them up afterwards would find nothing.
			Set<String> usableInterfaceNamesWithIp = getInterfaceWithNameAndIpAddress(usableInterfaceNames,interfaces);

			controller.setUsableInterfaceNames(usableInterfaceNamesWithIp);
			Set<String> setOfAvailableInterfaces = getSetOfAvailableInterfaces(interfaces , usableInterfaceNames);
			// The available keys were left in the map, so each still resolves to its interface for
			// formatting.
			setOfAvailableInterfaces = getInterfaceWithNameAndIpAddress(setOfAvailableInterfaces,interfaces);
			controller.setAvailableInterfaceNames(setOfAvailableInterfaces);
			logger.debug("availableInterfaceNames from model is as "+interfaces+" and in controller as "+controller.getAvailableInterfaceNames());
		}
		// getVolumeWrapper must not return null, because its flags are read directly.
		VolumeWrapperPolicy vwp = provisionController.getVolumeWrapper();
		controller.setCreateVolumeWrapper(vwp.isCreateVolumeWrapper());
		controller.setSpaceReserveNewVolumes(vwp.isReserveVolumeSpace());
		controller.setThinProvisionVolumeClones(vwp.isThinProvisionVolumeClones());
		controller.setDeleteVolumeIfLastLun(vwp.isDeleteVolumeIfLastLun());
		controller.setVolumeWrapperBuffer(vwp.getVolumeWrapperBuffer());

		return controller;
	}

	/**
	 * Return Set collection with interface name and IpAddress separated by '-'
	 */
	private Set<String> getInterfaceWithNameAndIpAddress(Set<String> interfaceNames , Map<String, NtapInterface> allInterfaces){
		if (interfaceNames == null){
			return null;
		}
		Set<String> nameWithIpSet = new HashSet<String>();
		if (allInterfaces != null){
			for (String key : interfaceNames){
				NtapInterface nt = allInterfaces.get(key);
				String nameWithIP = nt.getInterfaceName()+ " - "+nt.getIpAddress();
				nameWithIpSet.add(nameWithIP);
			}
		}

		return nameWithIpSet;
	}
	/**
	 * Will return Set of aggregates by comparing and removing given usable aggre from total available aggre
	 * @return Set of String
	 */
	private Set<String> getSetOfAvailableAggregates(Map<String, NtapAggregate> availableAggregates, Set<String> usableAggr ){
		// Removes the usable names from the given map itself and returns a copy of what is left:
		// keys {aggr0, aggr1, aggr2} with usable {aggr1} give {aggr0, aggr2}. A null or empty map
		// gives a new empty set, and a null usable set keeps every key.
		if (availableAggregates != null && !availableAggregates.isEmpty()){
			//Return only available aggregates
			if (usableAggr != null)
				availableAggregates.keySet().removeAll(usableAggr);

			return new HashSet<String>(availableAggregates.keySet());
		}
		else
			return new HashSet<String>();
	}

	/**
	 * Follows the same rule as for aggregates, but transform passes its interface map directly, so
	 * the usable entries are removed from the map returned by getInterfaces(true).
	 */
	private Set<String> getSetOfAvailableInterfaces(Map<String,NtapInterface> availableInterfaces, Set<String> usableIntefaces){
		if (availableInterfaces != null && !availableInterfaces.isEmpty()){
			//return only available interfaces
			if (usableIntefaces != null)
				availableInterfaces.keySet().removeAll(usableIntefaces);
			return new HashSet<String>(availableInterfaces.keySet());
		}
		else
			return new HashSet<String>();
	}

	/**
	 * Follows the same rule as for aggregates; transform passes a copy of the model's volume map,
	 * so the model's own map keeps its entries.
	 */
	private Set<String> getSetOfAvailableVolumes(Map<String,NtapVolume> availableVolumes, Set<String> usableVolumes ){
		if (availableVolumes != null && !availableVolumes.isEmpty()){
			//return only available volumes
			if (usableVolumes != null)
				availableVolumes.keySet().removeAll(usableVolumes);
			return new HashSet<String>(availableVolumes.keySet());
		}
		else
			return new HashSet<String>();
	}

}
