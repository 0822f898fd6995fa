package com.soltevo.kamino.server.rmi.domain;

import com.soltevo.nvpf.api.model.datastore.provisioning.CapabilityProfileDataTuple;
import com.soltevo.nvpf.api.model.datastore.provisioning.ProfileCapabilityEnum.STORAGE_CAPABILITIES;
import com.soltevo.nvpf.api.model.datastore.provisioning.StorageCapabilityProfile;
import com.soltevo.vasa.vvol.api0_4.beans.DatastoreCapabilityProfile;
import com.soltevo.vasa.vvol.api0_4.beans.ProfileDataTuple;

import java.util.List;

import org.apache.commons.collections.Transformer;
import org.apache.log4j.Logger;

/**
 * Transforms the VP's com.soltevo.vasa.vvol.api0_4.beans.DatastoreCapabilityProfile into the API model
 * com.soltevo.nvpf.api.model.datastore.provisioning.StorageCapabilityProfile. The profile's data
 * tuples (field name / value pairs, names as in ProfileCapabilityEnum) are gathered into one
 * CapabilityProfileDataTuple; tuples with other names are not carried.
 */
public class ScpToDatastoreProfileTransformer implements Transformer {

    private static Logger _logger = Logger.getLogger(ScpToDatastoreProfileTransformer.class);

    @Override
    public Object transform(Object input) {
        DatastoreCapabilityProfile source = (DatastoreCapabilityProfile) input;
        StorageCapabilityProfile target = new StorageCapabilityProfile();
        _logger.debug("Transforming from vvol DatastoreCapabilityProfile to api StorageCapabilityProfile");

        target.setId(source.getId());
        target.setName(source.getName());
        target.setDescription(source.getDescription());
        target.setCapabilities(toCapabilities(source.getDataElements()));
        _logger.debug("Transformation completed succssfully.");
        return target;
    }

    /**
     * Gathers the data tuples into one CapabilityProfileDataTuple. Field names match ignoring case.
     * The IOPS limit is kept only when it is a whole number, and the three flags only when the
     * value is "true" or "false"; anything else (e.g. VALUE_NOT_SPECIFIED) leaves them null. Null
     * when there are no tuples.
     */
    public static CapabilityProfileDataTuple toCapabilities(List<ProfileDataTuple> dataElements) {
        // Only a null list gives null. An empty list, or one with no known names, still gives a
        // CapabilityProfileDataTuple with every field null.
        if (dataElements == null) {
            return null;
        }
        CapabilityProfileDataTuple capabilities = new CapabilityProfileDataTuple();
        for (ProfileDataTuple tuple : dataElements) {
            // Null tuples and unnamed tuples are skipped, so one bad entry does not fail the whole
            // profile.
            if (tuple == null || tuple.getFieldName() == null) {
                continue;
            }
            // Only the name is trimmed here. Text values are stored as given, while the IOPS and
            // flag values are trimmed just for parsing.
            String name = tuple.getFieldName().trim();
            String value = tuple.getFieldValue();
            // A name that appears twice is set twice, so the last tuple wins. The one exception is
            // a later IOPS value that is not a number: it leaves an earlier number in place.
            if (is(name, STORAGE_CAPABILITIES.PROTOCOL)) {
                capabilities.setProtocol(value);
            } else if (is(name, STORAGE_CAPABILITIES.PLATFORM_TYPE)) {
                capabilities.setPlatformType(value);
            } else if (is(name, STORAGE_CAPABILITIES.SPACEEFFICIENCY)) {
                capabilities.setSpaceEfficiency(value);
            } else if (is(name, STORAGE_CAPABILITIES.TIERING_POLICY)) {
                capabilities.setTieringPolicy(value);
            } else if (is(name, STORAGE_CAPABILITIES.ADAPTIVE_QOS)) {
                capabilities.setAdaptiveQoS(value);
            } else if (is(name, STORAGE_CAPABILITIES.MAX_THROUGHPUT_IOPS)) {
                // Only ASCII digits pass: " 500 " gives 500, while "-1", "1.5" and "" are dropped.
                // A digit string above 2147483647, such as "3000000000", makes Integer.valueOf
                // throw NumberFormatException.
                if (value != null && value.trim().matches("\\d+")) {
                    capabilities.setMaxThroughputIops(Integer.valueOf(value.trim()));
                }
            } else if (is(name, STORAGE_CAPABILITIES.COMPRESSION)) {
                capabilities.setCompression(toFlag(value));
            } else if (is(name, STORAGE_CAPABILITIES.DEDUPLICATION)) {
                capabilities.setDeduplication(toFlag(value));
            } else if (is(name, STORAGE_CAPABILITIES.ENCRYPTION)) {
                capabilities.setEncryption(toFlag(value));
            }
        }
        return capabilities;
    }

    private static boolean is(String fieldName, STORAGE_CAPABILITIES capability) {
        // Matching is against the enum's getName(), not the constant's name. A null field name
        // never matches.
        return capability.getName().equalsIgnoreCase(fieldName);
    }

    /**
     * The value is trimmed and compared ignoring case, so "TRUE " gives TRUE. Anything else, for
     * example "yes", gives null rather than false.
     */
    private static Boolean toFlag(String value) {
        if (value == null) {
            return null;
        }
        if ("true".equalsIgnoreCase(value.trim())) {
            return Boolean.TRUE;
        }
        if ("false".equalsIgnoreCase(value.trim())) {
            return Boolean.FALSE;
        }
        return null;
    }
}
