package com.soltevo.kamino.server.rmi.domain;

import com.soltevo.nvpf.api.model.datastore.provisioning.CapabilityProfileDataTuple;
import com.soltevo.nvpf.api.model.datastore.provisioning.ProfileCapabilityEnum.STORAGE_CAPABILITIES;
import com.soltevo.nvpf.api.model.datastore.provisioning.StorageCapabilityProfile;
import com.soltevo.vasa.vvol.api0_4.beans.DatastoreCapabilityProfile;
import com.soltevo.vasa.vvol.api0_4.beans.ProfileDataTuple;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.Transformer;
import org.apache.log4j.Logger;

/**
 * Transforms the API model com.soltevo.nvpf.api.model.datastore.provisioning.StorageCapabilityProfile
 * into the VP's com.soltevo.vasa.vvol.api0_4.beans.DatastoreCapabilityProfile, the reverse of
 * ScpToDatastoreProfileTransformer: each set capability becomes one "Equals" data tuple.
 */
public class DatastoreProfileToSCPTransformer implements Transformer {

    private static Logger _logger = Logger.getLogger(DatastoreProfileToSCPTransformer.class);

    @Override
    public Object transform(Object input) {
        StorageCapabilityProfile source = (StorageCapabilityProfile) input;
        DatastoreCapabilityProfile target = new DatastoreCapabilityProfile();
        _logger.debug("Transforming from api StorageCapabilityProfile to vvol DatastoreCapabilityProfile");

        // Only a set id is copied. Otherwise the target keeps the id its constructor gives.
        if (source.getId() != null) {
            target.setId(source.getId());
        }
        target.setName(source.getName());
        target.setDescription(source.getDescription());
        // Null capabilities give null data elements, not an empty list.
        target.setDataElements(toDataElements(source.getCapabilities()));
        _logger.debug("Transformation completed succssfully.");
        return target;
    }

    /**
     * One tuple per capability that is set, in the order protocol, platform type, QoS, space
     * efficiency, tiering, compression, deduplication, encryption. Blank strings are left out, a
     * tiering policy of ANY means no tiering, and an IOPS limit counts only when above 0 (adaptive
     * QoS and an IOPS limit are exclusive; the IOPS limit is dropped when both are given). The
     * tuple namespace is left to the VP. Null when there are no capabilities.
     */
    public static List<ProfileDataTuple> toDataElements(CapabilityProfileDataTuple capabilities) {
        if (capabilities == null) {
            return null;
        }
        List<ProfileDataTuple> tuples = new ArrayList<ProfileDataTuple>();
        // A capability with a null or blank value adds no tuple, so the list can be empty when
        // nothing is set.
        add(tuples, STORAGE_CAPABILITIES.PROTOCOL, capabilities.getProtocol());
        add(tuples, STORAGE_CAPABILITIES.PLATFORM_TYPE, capabilities.getPlatformType());
        // Adaptive QoS wins. The IOPS limit is only looked at when adaptive QoS is blank, so at
        // most one of the two is sent.
        if (!blank(capabilities.getAdaptiveQoS())) {
            add(tuples, STORAGE_CAPABILITIES.ADAPTIVE_QOS, capabilities.getAdaptiveQoS());
        } else if (capabilities.getMaxThroughputIops() != null && capabilities.getMaxThroughputIops() > 0) {
            add(tuples, STORAGE_CAPABILITIES.MAX_THROUGHPUT_IOPS, capabilities.getMaxThroughputIops().toString());
        }
        add(tuples, STORAGE_CAPABILITIES.SPACEEFFICIENCY, capabilities.getSpaceEfficiency());
        // " any " matches too, because the value is trimmed and compared ignoring case. A null
        // policy passes this test, and add then drops it as blank.
        if (!"ANY".equalsIgnoreCase(trim(capabilities.getTieringPolicy()))) {
            add(tuples, STORAGE_CAPABILITIES.TIERING_POLICY, capabilities.getTieringPolicy());
        }
        // Only null is skipped: false is sent as "false", so an explicit "no" differs from "not
        // set".
        if (capabilities.isCompression() != null) {
            add(tuples, STORAGE_CAPABILITIES.COMPRESSION, capabilities.isCompression().toString());
        }
        if (capabilities.isDeduplication() != null) {
            add(tuples, STORAGE_CAPABILITIES.DEDUPLICATION, capabilities.isDeduplication().toString());
        }
        if (capabilities.isEncryption() != null) {
            add(tuples, STORAGE_CAPABILITIES.ENCRYPTION, capabilities.isEncryption().toString());
        }
        return tuples;
    }

    /**
     * Drops null and blank values and trims the rest, e.g. " NFS " is sent as "NFS". The field
     * name is the capability's getName().
     */
    private static void add(List<ProfileDataTuple> tuples, STORAGE_CAPABILITIES capability, String value) {
        if (blank(value)) {
            return;
        }
        ProfileDataTuple tuple = new ProfileDataTuple();
        tuple.setFieldName(capability.getName());
        // Every tuple uses the same operator. The profile only expresses exact matches.
        tuple.setFieldOperator("Equals");
        tuple.setFieldValue(value.trim());
        tuples.add(tuple);
    }

    private static boolean blank(String value) {
        return value == null || value.trim().isEmpty();
    }

    private static String trim(String value) {
        return value == null ? null : value.trim();
    }
}
