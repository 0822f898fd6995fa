package com.soltevo.kamino.server.policy;

import com.soltevo.vasa.vvol.api0_4.beans.StorageLocation;
import com.soltevo.vasa.vvol.api0_4.beans.StorageLocationCompliance;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Answers policy questions from one VP compliance result: the list of storage locations (cluster,
 * vserver, aggregate) a storage capability profile was checked against, each marked compliant or
 * not. The result is fetched once and every question is a lookup in it.
 * <p>
 * A cluster controller is provisionable when at least one compliant location lies on it (matched by
 * cluster uuid or cluster address); a vserver when at least one compliant location lies on it
 * (matched by vserver uuid or vserver name). The usable aggregates of a controller are the
 * aggregates of its compliant locations.
 */
public class StorageLocationComplianceParser {

    private static Logger _logger = Logger.getLogger(StorageLocationComplianceParser.class);

    private final List<StorageLocationCompliance> results;

    public StorageLocationComplianceParser(List<StorageLocationCompliance> results) {
        // A null result list is kept as an empty one, so every question then answers false or an
        // empty set instead of failing.
        this.results = results != null ? results : new ArrayList<StorageLocationCompliance>();
    }

    /**
     * One line per non-compliant location of the given list: the location followed by the VP's
     * reasons, e.g. "cluster 10.0.0.1, vserver vs1, aggregate aggr1: no deduplication". Empty when
     * everything complies.
     */
    public List<String> getComplianceErrors(List<StorageLocationCompliance> complianceList) {
        List<String> errors = new ArrayList<String>();
        if (complianceList == null) {
            return errors;
        }
        for (StorageLocationCompliance compliance : complianceList) {
            // Null entries and compliant ones give no line; only failing locations are reported.
            if (compliance == null || compliance.isCompliant()) {
                continue;
            }
            StringBuilder line = new StringBuilder(describe(compliance.getStorageLocation())).append(':');
            if (compliance.getComplianceErrors() == null || compliance.getComplianceErrors().isEmpty()) {
                line.append(" not compliant");
            } else {
                line.append(' ').append(String.join("; ", compliance.getComplianceErrors()));
            }
            errors.add(line.toString());
        }
        return errors;
    }

    /**
     * Names of the aggregates of the compliant locations on the given controller (vserver or
     * cluster, matched by uuid, name or address), in result order.
     */
    public Set<String> getUsableAggregates(String controllerId) {
        // Insertion order follows the results, and an aggregate shared by several compliant
        // locations is listed once.
        Set<String> aggregates = new LinkedHashSet<String>();
        for (StorageLocationCompliance compliance : results) {
            StorageLocation location = compliant(compliance);
            // A compliant location without an aggregate name adds nothing. The id may name either
            // the vserver or the cluster.
            if (location != null && location.getAggrName() != null
                    && (onVServer(location, controllerId) || onCluster(location, controllerId))) {
                aggregates.add(location.getAggrName());
            }
        }
        _logger.debug("getUsableAggregates(" + controllerId + ") = " + aggregates);
        return aggregates;
    }

    /** True when some compliant location lies on the cluster with this id (uuid or address). */
    public boolean isProvisionableControllerByControllerId(String controllerId) {
        for (StorageLocationCompliance compliance : results) {
            StorageLocation location = compliant(compliance);
            if (location != null && onCluster(location, controllerId)) {
                return true;
            }
        }
        return false;
    }

    /** True when some compliant location lies on the vserver with this id (uuid or name). */
    public boolean isProvisionableVServerByControllerId(String controllerId) {
        for (StorageLocationCompliance compliance : results) {
            StorageLocation location = compliant(compliance);
            if (location != null && onVServer(location, controllerId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the location only for a non-null compliant entry. Null means "skip this entry" to
     * every caller.
     */
    private static StorageLocation compliant(StorageLocationCompliance compliance) {
        if (compliance == null || !compliance.isCompliant()) {
            return null;
        }
        return compliance.getStorageLocation();
    }

    private static boolean onCluster(StorageLocation location, String id) {
        // A null id never matches. A location without a cluster uuid can still match by its
        // address.
        return id != null && (id.equals(location.getClusterUuid()) || id.equals(location.getClusterIp()));
    }

    private static boolean onVServer(StorageLocation location, String id) {
        return id != null && (id.equals(location.getVserverUuid()) || id.equals(location.getVserverName()));
    }

    private static String describe(StorageLocation location) {
        if (location == null) {
            return "unknown location";
        }
        // The cluster part is always written; vserver, aggregate and volume only when set.
        StringBuilder sb = new StringBuilder("cluster ").append(location.getClusterIp());
        if (location.getVserverName() != null) {
            sb.append(", vserver ").append(location.getVserverName());
        }
        if (location.getAggrName() != null) {
            sb.append(", aggregate ").append(location.getAggrName());
        }
        if (location.getFlexVolName() != null) {
            sb.append(", volume ").append(location.getFlexVolName());
        }
        return sb.toString();
    }
}
