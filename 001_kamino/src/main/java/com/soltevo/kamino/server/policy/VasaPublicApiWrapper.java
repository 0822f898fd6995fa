package com.soltevo.kamino.server.policy;

import com.soltevo.kamino.server.ControllerManagerInstance;
import com.soltevo.nvpf.api.model.ApiException;
import com.soltevo.nvpf.api.model.NvpfApplicationErrorCodes;
import com.soltevo.nvpf.api.model.datastore.provisioning.ProfileCapabilityEnum.STORAGE_CAPABILITIES;
import com.soltevo.nvpf.subplugin.tools.SharedSubPluginContext;
import com.soltevo.nvpf.subplugin.tools.topology.VscTopology;
import com.soltevo.vasa.vvol.api0_4.VasaPublicAPI;
import com.soltevo.vasa.vvol.api0_4.VasaPublicApiClient;
import com.soltevo.vasa.vvol.api0_4.beans.DatastoreCapabilityProfile;
import com.soltevo.vasa.vvol.api0_4.beans.ImpactedDatastoreAndVcenter;
import com.soltevo.vasa.vvol.api0_4.beans.ProfileDataTuple;
import com.soltevo.vasa.vvol.api0_4.beans.StorageLocationCompliance;
import com.soltevo.vasa.vvol.api0_4.beans.VPCredential;
import com.soltevo.vasa.vvol.api0_4.beans.exceptions.VPServerException;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * Facade over the VP's VasaPublicAPI for callers without an RMI service at hand (the web service
 * and the profile calls): it connects with the VP login of the framework topology held by
 * ControllerManagerInstance, and reads the settings of a storage capability profile from its data
 * tuples (field names as in ProfileCapabilityEnum).
 * <p>
 * A capability counts as specified when its tuple is present with a value other than blank,
 * "Any" or "VALUE_NOT_SPECIFIED"; the getters answer "VALUE_NOT_SPECIFIED" for an unspecified one.
 */
public class VasaPublicApiWrapper {

    private static Logger _logger = Logger.getLogger(VasaPublicApiWrapper.class);

    public static final String VALUE_NOT_SPECIFIED = "VALUE_NOT_SPECIFIED";

    /** Tuple name of a minimum throughput (QoS floor) where the VP profile carries one. */
    static final String MIN_THROUGHPUT_IOPS = "minThroughputIops";

    private static final String NO_SESSION = "Unable to establish session with VP server. Make sure VP service is up and running and try again.";

    private VasaPublicAPI api;
    private VPCredential credential;

    /** Builds the VP client from the registered VP login; without one every VP call fails. */
    public VasaPublicApiWrapper() {
        SharedSubPluginContext context = ControllerManagerInstance.getInstance().getSharedSubPluginContext();
        VscTopology topology = context != null ? context.getVscTopology() : null;
        // All three of address, username and password are required. If any is missing, api stays
        // null and the failure shows at the first VP call, not here.
        if (topology != null && topology.getVpConnectAddress() != null && topology.getVpUsername() != null
                && topology.getVpPassword() != null) {
            VasaPublicApiClient client = new VasaPublicApiClient(topology.getVpConnectAddress(), topology.getVpUsername(),
                    topology.getVpPassword());
            // The credential is fetched once and passed to every VP call made through this
            // instance.
            credential = client.getCredential("kamino");
            api = client.getVasaPublicAPI();
        } else {
            _logger.debug("VasaPublicApiWrapper - no VP registered");
        }
    }

    /** True when a policy name is given: not blank and not "None" (any case). */
    public static boolean userSpecifiedPolicy(String profileName) {
        // The name is trimmed before the "None" check, so " none " also means no policy.
        return profileName != null && profileName.trim().length() > 0 && !"None".equalsIgnoreCase(profileName.trim());
    }

    private VasaPublicAPI api() throws VPServerException {
        // Every VP call passes through here, so without a registered login each call fails with
        // the same session error.
        if (api == null) {
            throw new VPServerException(NvpfApplicationErrorCodes.VpServerException.errorCodeLevel(), NO_SESSION);
        }
        return api;
    }

    // ---- profile calls on the VP

    public DatastoreCapabilityProfile createStorageCapabilityProfile(DatastoreCapabilityProfile profile) throws VPServerException {
        _logger.debug("createStorageCapabilityProfile(" + profile.getName() + ")");
        return api().profileCreate(credential, profile);
    }

    public boolean deleteStorageCapabilityProfile(String profileName) throws VPServerException {
        _logger.debug("deleteStorageCapabilityProfile(" + profileName + ")");
        return api().profileDelete(credential, profileName);
    }

    /** The profile whose name matches ignoring case (the first one listed), or null. */
    public DatastoreCapabilityProfile findDatastoreCapabilityProfileByName(String profileName) throws VPServerException {
        // A blank name returns null without contacting the VP.
        if (profileName == null || profileName.trim().length() == 0) {
            return null;
        }
        List<DatastoreCapabilityProfile> profiles = api().profileList(credential);
        if (profiles != null) {
            for (DatastoreCapabilityProfile profile : profiles) {
                // The VP list is searched ignoring case and the first match wins. A profile
                // without a name never matches.
                if (profileName.equalsIgnoreCase(profile.getName())) {
                    return profile;
                }
            }
        }
        _logger.debug("findDatastoreCapabilityProfileByName(" + profileName + ") - not found");
        return null;
    }

    public ImpactedDatastoreAndVcenter[] getListOfImpactedDatastores(String profileName) throws VPServerException {
        return api().profileListImpactedDatastores(credential, profileName);
    }

    public String[] getListOfImpactedVolumes(String profileName) throws VPServerException {
        return api().profileListImpactedVolumes(credential, profileName);
    }

    /**
     * True when the VP finds compliant storage for the named profile on the controller: on the
     * cluster or vserver with this id. An unknown profile is an ApiException.
     */
    public boolean isControllerCompliantWithProfile(String profileName, String controllerId) throws ApiException, VPServerException {
        // The name lookup ignores case. The whole profile, not just its name, is sent to
        // profileListPotentialStorage.
        DatastoreCapabilityProfile profile = findDatastoreCapabilityProfileByName(profileName);
        if (profile == null) {
            throw new ApiException(NvpfApplicationErrorCodes.SCPDoesNotExist.errorCodeLevel(),
                    "Failed to find storage capability profile with the name : " + profileName + ".");
        }
        List<StorageLocationCompliance> results = api().profileListPotentialStorage(credential, profile);
        StorageLocationComplianceParser parser = new StorageLocationComplianceParser(results);
        // Either a cluster match or a vserver match is enough. The cluster check runs first and
        // stops the search on success.
        boolean compliant = parser.isProvisionableControllerByControllerId(controllerId)
                || parser.isProvisionableVServerByControllerId(controllerId);
        _logger.debug("isControllerCompliantWithProfile(" + profileName + ", " + controllerId + ") = " + compliant);
        return compliant;
    }

    // ---- settings read from a profile's data tuples

    public boolean profileSpecifiesProtocol(DatastoreCapabilityProfile profile) {
        return specified(value(profile, STORAGE_CAPABILITIES.PROTOCOL.getName()));
    }

    public String getProfileProtocol(DatastoreCapabilityProfile profile) {
        return valueOrUnspecified(profile, STORAGE_CAPABILITIES.PROTOCOL.getName());
    }

    /** True when the profile limits throughput: a maximum or a minimum IOPS. */
    public boolean profileSpecifiesQoS(DatastoreCapabilityProfile profile) {
        // Either limit is enough. The minimum has no enum constant and uses the local tuple name
        // MIN_THROUGHPUT_IOPS.
        return specified(value(profile, STORAGE_CAPABILITIES.MAX_THROUGHPUT_IOPS.getName()))
                || specified(value(profile, MIN_THROUGHPUT_IOPS));
    }

    public String getProfileMaxQoS(DatastoreCapabilityProfile profile) {
        return valueOrUnspecified(profile, STORAGE_CAPABILITIES.MAX_THROUGHPUT_IOPS.getName());
    }

    public String getProfileMinQoS(DatastoreCapabilityProfile profile) {
        return valueOrUnspecified(profile, MIN_THROUGHPUT_IOPS);
    }

    public boolean profileTieringPolicy(DatastoreCapabilityProfile profile) {
        return specified(value(profile, STORAGE_CAPABILITIES.TIERING_POLICY.getName()));
    }

    public String getProfileTieringPolicy(DatastoreCapabilityProfile profile) {
        return valueOrUnspecified(profile, STORAGE_CAPABILITIES.TIERING_POLICY.getName());
    }

    public boolean profileSpecifiesDeduplication(DatastoreCapabilityProfile profile) {
        return specified(value(profile, STORAGE_CAPABILITIES.DEDUPLICATION.getName()));
    }

    public boolean shouldEnableDeduplication(DatastoreCapabilityProfile profile) {
        // True only for "true" in any case, with surrounding blanks ignored. "Any", "false" and an
        // unset value all give false, so use profileSpecifiesDeduplication to tell unset apart
        // from off.
        return "true".equalsIgnoreCase(trim(value(profile, STORAGE_CAPABILITIES.DEDUPLICATION.getName())));
    }

    public boolean profileSpecifiesCompression(DatastoreCapabilityProfile profile) {
        return specified(value(profile, STORAGE_CAPABILITIES.COMPRESSION.getName()));
    }

    public boolean shouldEnableCompression(DatastoreCapabilityProfile profile) {
        return "true".equalsIgnoreCase(trim(value(profile, STORAGE_CAPABILITIES.COMPRESSION.getName())));
    }

    public boolean profileSpecifiesEncryption(DatastoreCapabilityProfile profile) {
        return specified(value(profile, STORAGE_CAPABILITIES.ENCRYPTION.getName()));
    }

    public boolean shouldEnableEncryption(DatastoreCapabilityProfile profile) {
        return "true".equalsIgnoreCase(trim(value(profile, STORAGE_CAPABILITIES.ENCRYPTION.getName())));
    }

    public boolean profileSpecifiesSpaceEfficiency(DatastoreCapabilityProfile profile) {
        return specified(value(profile, STORAGE_CAPABILITIES.SPACEEFFICIENCY.getName()));
    }

    /** Value of the first tuple with this field name (ignoring case), or null. */
    private static String value(DatastoreCapabilityProfile profile, String fieldName) {
        if (profile == null || profile.getDataElements() == null) {
            return null;
        }
        for (ProfileDataTuple tuple : profile.getDataElements()) {
            // Field names are trimmed and compared ignoring case. The value is returned untrimmed
            // and trimmed by the callers.
            if (tuple != null && tuple.getFieldName() != null && fieldName.equalsIgnoreCase(tuple.getFieldName().trim())) {
                return tuple.getFieldValue();
            }
        }
        return null;
    }

    private static String valueOrUnspecified(DatastoreCapabilityProfile profile, String fieldName) {
        String value = value(profile, fieldName);
        // The result is trimmed, e.g. " 500 " becomes "500"; "Any", blank or a missing tuple
        // become VALUE_NOT_SPECIFIED.
        return specified(value) ? value.trim() : VALUE_NOT_SPECIFIED;
    }

    private static boolean specified(String value) {
        String v = trim(value);
        // VALUE_NOT_SPECIFIED itself counts as unspecified, so a getter's output fed back into a
        // profile stays unspecified.
        return v != null && v.length() > 0 && !"any".equalsIgnoreCase(v) && !VALUE_NOT_SPECIFIED.equalsIgnoreCase(v);
    }

    private static String trim(String value) {
        return value == null ? null : value.trim();
    }
}
