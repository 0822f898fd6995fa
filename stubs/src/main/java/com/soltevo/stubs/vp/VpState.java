// Stand-in for the VASA provider (VP) server's state: what the plug-in's calls create, kept in memory.
package com.soltevo.stubs.vp;

import com.soltevo.nvpf.api.model.perf.vvol.DataStoreInfo;
import com.soltevo.nvpf.api.model.perf.vvol.PerformanceMetric;
import com.soltevo.nvpf.api.model.perf.vvol.TopDataStoreInfo;
import com.soltevo.nvpf.api.model.perf.vvol.TopDatastoreEntities;
import com.soltevo.nvpf.api.model.perf.vvol.TopVMEntities;
import com.soltevo.nvpf.api.model.perf.vvol.VirtualMachineInfo;
import com.soltevo.nvpf.api.modelv2.storagesystem.DiscoveryStatus;
import com.soltevo.vasa.vvol.api0_4.VasaPublicAPI;
import com.soltevo.vasa.vvol.api0_4.beans.Aggregate;
import com.soltevo.vasa.vvol.api0_4.beans.BackingStorageDetail;
import com.soltevo.vasa.vvol.api0_4.beans.ClusterAdmin;
import com.soltevo.vasa.vvol.api0_4.beans.Container;
import com.soltevo.vasa.vvol.api0_4.beans.ContainerFlexVol;
import com.soltevo.vasa.vvol.api0_4.beans.DataStoreInfoV2;
import com.soltevo.vasa.vvol.api0_4.beans.DatastoreCapabilityProfile;
import com.soltevo.vasa.vvol.api0_4.beans.DatastoreDetails;
import com.soltevo.vasa.vvol.api0_4.beans.DiscoveryReport;
import com.soltevo.vasa.vvol.api0_4.beans.EsxHost;
import com.soltevo.vasa.vvol.api0_4.beans.FlexVol;
import com.soltevo.vasa.vvol.api0_4.beans.FlexVolSCP;
import com.soltevo.vasa.vvol.api0_4.beans.FlexVolumeReplicationGroupMapper;
import com.soltevo.vasa.vvol.api0_4.beans.ImpactedDatastoreAndVcenter;
import com.soltevo.vasa.vvol.api0_4.beans.KeyValuePair;
import com.soltevo.vasa.vvol.api0_4.beans.NSLMCredential;
import com.soltevo.vasa.vvol.api0_4.beans.PerformanceMetricV2;
import com.soltevo.vasa.vvol.api0_4.beans.ProfileDataTuple;
import com.soltevo.vasa.vvol.api0_4.beans.ProvisionDatastoreSpec;
import com.soltevo.vasa.vvol.api0_4.beans.ProvisionableTargets;
import com.soltevo.vasa.vvol.api0_4.beans.ProvisioningTargetAggregate;
import com.soltevo.vasa.vvol.api0_4.beans.ProvisioningTargetAggregateForSCP;
import com.soltevo.vasa.vvol.api0_4.beans.ProvisioningTargetVolume;
import com.soltevo.vasa.vvol.api0_4.beans.ProvisioningTargetVolumeV2;
import com.soltevo.vasa.vvol.api0_4.beans.ReplicationGroupResponse;
import com.soltevo.vasa.vvol.api0_4.beans.SnapMirrorScheduleInfo;
import com.soltevo.vasa.vvol.api0_4.beans.StorageController;
import com.soltevo.vasa.vvol.api0_4.beans.StorageLocation;
import com.soltevo.vasa.vvol.api0_4.beans.StorageLocationCompliance;
import com.soltevo.vasa.vvol.api0_4.beans.StorageLocationStorageProfile;
import com.soltevo.vasa.vvol.api0_4.beans.StorageMapping;
import com.soltevo.vasa.vvol.api0_4.beans.TopDataStoreInfoV2;
import com.soltevo.vasa.vvol.api0_4.beans.TopDatastoreEntitiesV2;
import com.soltevo.vasa.vvol.api0_4.beans.TopDatastorePerfMetricV2;
import com.soltevo.vasa.vvol.api0_4.beans.TopPerformanceInfoV2;
import com.soltevo.vasa.vvol.api0_4.beans.TopVMEntitiesV2;
import com.soltevo.vasa.vvol.api0_4.beans.VCIdentifier;
import com.soltevo.vasa.vvol.api0_4.beans.VMPerfMetricsOrderObjV2;
import com.soltevo.vasa.vvol.api0_4.beans.VMPerformanceMetricsObjV2;
import com.soltevo.vasa.vvol.api0_4.beans.VMVVolData;
import com.soltevo.vasa.vvol.api0_4.beans.VMsPerfMetricsDetailsV2;
import com.soltevo.vasa.vvol.api0_4.beans.VPCredential;
import com.soltevo.vasa.vvol.api0_4.beans.VVolData;
import com.soltevo.vasa.vvol.api0_4.beans.VirtualMachineInfoV2;
import com.soltevo.vasa.vvol.api0_4.beans.VvolDatastore;
import com.soltevo.vasa.vvol.api0_4.beans.VvolDatastoreResults;
import com.soltevo.vasa.vvol.api0_4.beans.VvolFlexVolSCPResults;
import com.soltevo.vasa.vvol.api0_4.beans.VvolInformation;
import com.soltevo.vasa.vvol.api0_4.beans.VvolSearchSpec;
import com.soltevo.vasa.vvol.api0_4.beans.exceptions.InvalidRequestArgumentException;
import com.soltevo.vasa.vvol.api0_4.beans.exceptions.VPServerException;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

/**
 * In-memory VP. What the storage systems hold is not invented: a cluster becomes known to the VP only
 * through clusterAddBasic, and its vservers, aggregates, SnapMirror schedules and peering come from
 * the seed of that cluster's address in the settings:
 * <pre>
 * storage.&lt;ip&gt;.name=cluster1            storage.&lt;ip&gt;.version=9.8.0   storage.&lt;ip&gt;.platform=AFF
 * storage.&lt;ip&gt;.user / .password      (if set, the cluster login clusterAddBasic must give)
 * storage.&lt;ip&gt;.peered=true           storage.&lt;ip&gt;.vservers=svm1,svm2
 * storage.&lt;ip&gt;.vserver.svm1.uuid=...   (the vserver's uuid, as its controller gives it; random if unset)
 * storage.&lt;ip&gt;.vserver.svm1.protocols=NFS,ISCSI    storage.&lt;ip&gt;.vserver.svm1.peered=true
 * storage.&lt;ip&gt;.aggregates=aggr1:2199023255552,aggr2:1099511627776   (name:bytes)
 * storage.&lt;ip&gt;.snapmirror=svm1/vol1:5min,svm1/vol2:hourly            (vserver/volume:schedule)
 * host.&lt;moref&gt;=DC0_C0_H0;clustercomputeresource-27,datacenter-2;NFS,ISCSI  (name;parent morefs;protocols)
 * </pre>
 * Everything else (profiles, FlexVols, vVol datastores and their mounts, profile settings, replication
 * groups, imported vVols, thresholds, syslog, NSLM registration) is created by the calls.
 * Callers serialize access (one call at a time).
 */
public class VpState implements VasaPublicAPI {

    private static final long MB = 1024L * 1024;
    private static final long GB = 1024L * 1024 * 1024;

    /** A registered storage cluster with what it holds. */
    static class Cluster {
        ClusterAdmin admin;
        String platform;
        boolean peered;
        final Map<String, Vserver> vservers = new LinkedHashMap<>();
        final Map<String, Aggregate> aggrs = new LinkedHashMap<>();
        final List<SnapMirrorScheduleInfo> snapmirrors = new ArrayList<>();
    }

    static class Vserver {
        String name;
        String uuid = UUID.randomUUID().toString();
        final Set<String> protocols = new LinkedHashSet<>();
        boolean peered;
    }

    /** A FlexVol the VP created or was given, with its profile and container. */
    static class Vol {
        FlexVol fv;
        String clusterIp;
        String vserver;
        Long profileId;
        String container;
        final Map<String, String> attrs = new HashMap<>();
        boolean pe;
    }

    /** A vVol datastore (container) and where vCenters see it. */
    static class Ds {
        Container c;
        final Map<String, String> morefByVc = new LinkedHashMap<>();
        final Set<String> hosts = new LinkedHashSet<>();
        final List<FlexVolumeReplicationGroupMapper> replicationGroups = new ArrayList<>();
    }

    static class Host {
        EsxHost host;
        final Set<String> parents = new LinkedHashSet<>();
        final Set<String> protocols = new LinkedHashSet<>();
    }

    private final Properties settings;
    private final Map<Long, DatastoreCapabilityProfile> profiles = new LinkedHashMap<>();
    private final Map<String, Cluster> clusters = new LinkedHashMap<>();
    private final Map<String, Vol> vols = new LinkedHashMap<>();
    private final Map<String, Ds> containers = new LinkedHashMap<>();
    private final Map<String, Host> hosts = new LinkedHashMap<>();
    private final Map<String, Long> locationProfiles = new LinkedHashMap<>();
    private final Map<String, List<String>> igroups = new LinkedHashMap<>();
    private final Map<String, VMVVolData> vms = new LinkedHashMap<>();
    private final Map<String, VvolInformation> vvols = new LinkedHashMap<>();
    private final Map<String, String> vvolVm = new HashMap<>();
    private final Map<String, String> vvolDatastore = new HashMap<>();
    private final Map<String, String[]> syslogAppenders = new LinkedHashMap<>();
    private int[] aggregateThresholds = { 80, 90 };
    private int[] volumeThresholds = { 80, 90 };
    private NSLMCredential nslm;
    private long nextId = 1;
    private int nextMoref = 9001;

    public VpState(Properties settings) {
        this.settings = settings;
        for (String key : settings.stringPropertyNames()) {
            if (key.startsWith("host.")) {
                String[] parts = settings.getProperty(key).split(";", -1);
                Host h = new Host();
                h.host = new EsxHost();
                h.host.setMoref(key.substring(5));
                h.host.setName(parts[0].trim());
                h.parents.addAll(list(parts.length > 1 ? parts[1] : ""));
                for (String p : list(parts.length > 2 ? parts[2] : "")) {
                    h.protocols.add(p.toUpperCase());
                }
                hosts.put(h.host.getMoref(), h);
            }
        }
    }

    // ---------------------------------------------------------------- helpers

    private static List<String> list(String csv) {
        List<String> out = new ArrayList<>();
        if (csv != null) {
            for (String s : csv.split(",")) {
                if (!s.trim().isEmpty()) {
                    out.add(s.trim());
                }
            }
        }
        return out;
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static VPServerException fail(String message) {
        return new VPServerException(message);
    }

    private static boolean same(Long a, long b) {
        return a != null && a == b;
    }

    private static String key(String clusterIp, String vserver, String vol) {
        return clusterIp + "/" + vserver + "/" + vol;
    }

    private String seed(String ip, String name, String def) {
        return settings.getProperty("storage." + ip + "." + name, def);
    }

    private Cluster cluster(String ip) throws VPServerException {
        Cluster c = clusters.get(ip);
        if (c == null) {
            throw fail("Storage system " + ip + " is not registered with the VP");
        }
        return c;
    }

    private Vserver vserver(String ip, String name) throws VPServerException {
        Vserver v = cluster(ip).vservers.get(name);
        if (v == null) {
            throw fail("No vserver " + name + " on storage system " + ip);
        }
        return v;
    }

    private Vol vol(String ip, String vserver, String name) throws VPServerException {
        Vol v = vols.get(key(ip, vserver, name));
        if (v == null) {
            throw fail("Volume " + name + " not found on vserver " + vserver + " of " + ip);
        }
        return v;
    }

    private DatastoreCapabilityProfile copy(DatastoreCapabilityProfile p) {
        if (p == null) {
            return null;
        }
        DatastoreCapabilityProfile c = new DatastoreCapabilityProfile();
        c.setId(p.getId());
        c.setName(p.getName());
        c.setDescription(p.getDescription());
        c.setLatestVpVersion(p.isLatestVpVersion());
        List<ProfileDataTuple> elements = new ArrayList<>();
        if (p.getDataElements() != null) {
            for (ProfileDataTuple t : p.getDataElements()) {
                ProfileDataTuple n = new ProfileDataTuple();
                n.setFieldName(t.getFieldName());
                n.setFieldNameSpace(t.getFieldNameSpace());
                n.setFieldOperator(t.getFieldOperator());
                n.setFieldValue(t.getFieldValue());
                elements.add(n);
            }
        }
        c.setDataElements(elements);
        return c;
    }

    private DatastoreCapabilityProfile profileNamed(String name) {
        for (DatastoreCapabilityProfile p : profiles.values()) {
            if (p.getName() != null && p.getName().equalsIgnoreCase(name)) {
                return p;
            }
        }
        return null;
    }

    /** The stored profile a caller's profile object means (by id, else by name). */
    private DatastoreCapabilityProfile resolve(DatastoreCapabilityProfile p) throws VPServerException {
        DatastoreCapabilityProfile found = profiles.get(p.getId());
        if (found == null) {
            found = profileNamed(p.getName());
        }
        if (found == null) {
            throw fail("Storage capability profile not found: " + p.getName());
        }
        return found;
    }

    private static boolean unspecified(String value) {
        return blank(value) || "any".equalsIgnoreCase(value) || "VALUE_NOT_SPECIFIED".equalsIgnoreCase(value)
                || "none".equalsIgnoreCase(value);
    }

    /** Why storage on this cluster/vserver (with these volume settings) does not meet the profile; null if it does. */
    private String mismatch(DatastoreCapabilityProfile p, Cluster c, Vserver v, Map<String, String> attrs, String protocol) {
        if (p.getDataElements() == null) {
            return null;
        }
        for (ProfileDataTuple t : p.getDataElements()) {
            String name = t.getFieldName() == null ? "" : t.getFieldName().toLowerCase();
            String value = t.getFieldValue();
            if (unspecified(value)) {
                continue;
            }
            if (isProtocol(t)) {
                if (v != null && !v.protocols.contains(value.toUpperCase())) {
                    return "vserver " + v.name + " does not serve " + value;
                }
                if (!blank(protocol) && !protocol.equalsIgnoreCase(value)) {
                    return "profile " + p.getName() + " requires protocol " + value;
                }
            } else if (name.contains("platform")) {
                if (c.platform != null && !c.platform.equalsIgnoreCase(value)) {
                    return "platform of " + c.admin.getControllerIp() + " is " + c.platform + ", not " + value;
                }
            } else if (attrs != null && attrs.containsKey(name) && !attrs.get(name).equalsIgnoreCase(value)) {
                return t.getFieldName() + " is " + attrs.get(name) + ", not " + value;
            }
        }
        return null;
    }

    private Cluster clusterOf(Vol v) {
        return clusters.get(v.clusterIp);
    }

    private String mismatch(DatastoreCapabilityProfile p, Vol v, String protocol) {
        Cluster c = clusterOf(v);
        if (c == null) {
            return "storage system " + v.clusterIp + " is not registered";
        }
        return mismatch(p, c, c.vservers.get(v.vserver), v.attrs, protocol);
    }

    private DatastoreCapabilityProfile[] matching(Vol v, String protocol) {
        List<DatastoreCapabilityProfile> out = new ArrayList<>();
        if (v.profileId != null && profiles.containsKey(v.profileId)) {
            out.add(copy(profiles.get(v.profileId)));
        }
        for (DatastoreCapabilityProfile p : profiles.values()) {
            if (!same(v.profileId, p.getId()) && mismatch(p, v, protocol) == null) {
                out.add(copy(p));
            }
        }
        return out.toArray(new DatastoreCapabilityProfile[0]);
    }

    /** A copy of the FlexVol for answers, with its storage controller filled in. */
    private FlexVol view(Vol v) {
        FlexVol f = new FlexVol();
        FlexVol s = v.fv;
        f.setId(s.getId());
        f.setUuid(s.getUuid());
        f.setName(s.getName());
        f.setType(s.getType());
        f.setSize(s.getSize());
        f.setSizeAvailable(s.getSizeAvailable());
        f.setJunctionPath(s.getJunctionPath());
        f.setSpaceGuarentee(s.getSpaceGuarentee());
        f.setAggregateName(s.getAggregateName());
        StorageController sc = new StorageController();
        sc.setName(v.vserver);
        sc.setControllerIp(v.clusterIp);
        Cluster c = clusterOf(v);
        if (c != null && c.vservers.containsKey(v.vserver)) {
            sc.setUuid(c.vservers.get(v.vserver).uuid);
            sc.setProtocols(new ArrayList<>(c.vservers.get(v.vserver).protocols));
        }
        f.setStorageController(sc);
        return f;
    }

    private FlexVolSCP scp(Vol v, DatastoreCapabilityProfile[] matching) {
        FlexVolSCP s = new FlexVolSCP();
        s.setFlexVol(view(v));
        s.setMatchingScpList(matching);
        return s;
    }

    private List<Vol> volsOf(Ds ds) {
        List<Vol> out = new ArrayList<>();
        for (Vol v : vols.values()) {
            if (ds.c.getName().equals(v.container)) {
                out.add(v);
            }
        }
        return out;
    }

    private Container view(Ds ds) {
        Container c = new Container();
        Container s = ds.c;
        c.setId(s.getId());
        c.setUuid(s.getUuid());
        c.setName(s.getName());
        c.setDescription(s.getDescription());
        c.setProtocol(s.getProtocol());
        c.setDefaultDatastoreCapabilityProfileId(s.getDefaultDatastoreCapabilityProfileId());
        c.setClusterIp(s.getClusterIp());
        c.setReplicationType(s.getReplicationType());
        c.setReplicationSchedule(s.getReplicationSchedule());
        List<FlexVol> fvs = new ArrayList<>();
        Set<String> vservers = new LinkedHashSet<>(s.getVserverNames());
        for (Vol v : volsOf(ds)) {
            fvs.add(view(v));
            vservers.add(v.vserver);
        }
        c.setFlexvols(fvs);
        c.setVserverNames(new ArrayList<>(vservers));
        return c;
    }

    private Ds ds(String name) throws VPServerException {
        Ds ds = containers.get(name);
        if (ds == null) {
            throw fail("No vVol datastore named " + name);
        }
        return ds;
    }

    private Ds dsByMoref(String moref, VCIdentifier vc) {
        for (Ds ds : containers.values()) {
            for (Map.Entry<String, String> e : ds.morefByVc.entrySet()) {
                if (e.getValue().equals(moref) && (vc == null || blank(vc.getVcGuid()) || e.getKey().equals(vc.getVcGuid()))) {
                    return ds;
                }
            }
        }
        return null;
    }

    private Ds dsByMorefOrFail(String moref, VCIdentifier vc) throws VPServerException {
        Ds ds = dsByMoref(moref, vc);
        if (ds == null) {
            throw fail("No vVol datastore with moref " + moref);
        }
        return ds;
    }

    private static String vcKey(VCIdentifier vc) {
        return vc == null || blank(vc.getVcGuid()) ? "" : vc.getVcGuid();
    }

    private List<Host> hostsUnder(String moref) {
        List<Host> out = new ArrayList<>();
        for (Host h : hosts.values()) {
            if (h.host.getMoref().equals(moref) || h.parents.contains(moref)) {
                out.add(h);
            }
        }
        return out;
    }

    private long nextId() {
        return nextId++;
    }

    /** Puts a new FlexVol on an aggregate of the vserver's cluster, taking its size from the aggregate. */
    private Vol newVol(String ip, String vserver, String name, String aggrName, long size, String protocol)
            throws VPServerException {
        Cluster c = cluster(ip);
        vserver(ip, vserver);
        if (blank(name)) {
            throw fail("A volume name is required");
        }
        if (vols.containsKey(key(ip, vserver, name))) {
            throw fail("Duplicate volume name " + name + " on vserver " + vserver);
        }
        Aggregate aggr = blank(aggrName) ? null : c.aggrs.get(aggrName);
        if (aggr == null && blank(aggrName)) {
            for (Aggregate a : c.aggrs.values()) {
                if (aggr == null || a.getSizeAvailable() > aggr.getSizeAvailable()) {
                    aggr = a;
                }
            }
        }
        if (aggr == null) {
            throw fail("Aggregate " + aggrName + " not found on " + ip);
        }
        long bytes = size > 0 ? size : GB;
        if (aggr.getSizeAvailable() < bytes) {
            throw fail("Aggregate " + aggr.getName() + " has " + aggr.getSizeAvailable() + " bytes free, " + bytes + " asked");
        }
        aggr.setSizeAvailable(aggr.getSizeAvailable() - bytes);
        Vol v = new Vol();
        v.clusterIp = ip;
        v.vserver = vserver;
        v.fv = new FlexVol();
        v.fv.setId(nextId());
        v.fv.setUuid(UUID.randomUUID().toString());
        v.fv.setName(name);
        v.fv.setType("rw");
        v.fv.setSize(bytes);
        v.fv.setSizeAvailable(bytes);
        v.fv.setAggregateName(aggr.getName());
        v.fv.setSpaceGuarentee("none");
        if ("NFS".equalsIgnoreCase(protocol)) {
            v.fv.setJunctionPath("/" + name);
        }
        vols.put(key(ip, vserver, name), v);
        return v;
    }

    private void freeVol(Vol v) {
        Cluster c = clusterOf(v);
        if (c != null && c.aggrs.containsKey(v.fv.getAggregateName())) {
            Aggregate a = c.aggrs.get(v.fv.getAggregateName());
            a.setSizeAvailable(a.getSizeAvailable() + v.fv.getSize());
        }
    }

    /** The container-side FlexVol a FlexVolSCP names, looked up on the container's cluster. */
    private Vol volFor(Ds ds, FlexVolSCP f) throws VPServerException {
        String name = f.getFlexVol() == null ? null : f.getFlexVol().getName();
        for (Vol v : vols.values()) {
            if (v.fv.getName().equals(name) && (ds.c.getClusterIp() == null || ds.c.getClusterIp().equals(v.clusterIp))
                    && (ds.c.getVserverNames().isEmpty() || ds.c.getVserverNames().contains(v.vserver))) {
                return v;
            }
        }
        throw fail("Volume " + name + " not found for datastore " + ds.c.getName());
    }

    private void addToContainer(Ds ds, FlexVolSCP[] flexVols) throws VPServerException {
        List<Vol> adding = new ArrayList<>();
        for (FlexVolSCP f : flexVols == null ? new FlexVolSCP[0] : flexVols) {
            Vol v = volFor(ds, f);
            if (v.container != null && !v.container.equals(ds.c.getName())) {
                throw fail("Volume " + v.fv.getName() + " is already part of datastore " + v.container);
            }
            adding.add(v);
        }
        for (int i = 0; i < adding.size(); i++) {
            Vol v = adding.get(i);
            v.container = ds.c.getName();
            DatastoreCapabilityProfile[] m = flexVols[i].getMatchingScpList();
            if (m != null && m.length > 0 && !blank(m[0].getName())) {
                v.profileId = resolve(m[0]).getId();
            }
        }
    }

    // ---------------------------------------------------------------- profiles

    @Override
    public List<DatastoreCapabilityProfile> profileList(VPCredential c) {
        List<DatastoreCapabilityProfile> out = new ArrayList<>();
        for (DatastoreCapabilityProfile p : profiles.values()) {
            out.add(copy(p));
        }
        return out;
    }

    @Override
    public DatastoreCapabilityProfile profileCreate(VPCredential c, DatastoreCapabilityProfile profile) throws VPServerException {
        if (profile == null || blank(profile.getName())) {
            throw fail("A storage capability profile needs a name");
        }
        if (profileNamed(profile.getName()) != null) {
            throw fail("A storage capability profile named " + profile.getName() + " already exists");
        }
        DatastoreCapabilityProfile p = copy(profile);
        p.setId(nextId());
        p.setLatestVpVersion(true);
        profiles.put(p.getId(), p);
        return copy(p);
    }

    @Override
    public boolean profileDelete(VPCredential c, String profileName) throws VPServerException {
        DatastoreCapabilityProfile p = profileNamed(profileName);
        if (p == null) {
            return false;
        }
        for (Ds ds : containers.values()) {
            if (same(ds.c.getDefaultDatastoreCapabilityProfileId(), p.getId())) {
                throw fail("Profile " + profileName + " is the default profile of datastore " + ds.c.getName());
            }
        }
        profiles.remove(p.getId());
        for (Vol v : vols.values()) {
            if (same(v.profileId, p.getId())) {
                v.profileId = null;
            }
        }
        locationProfiles.values().removeIf(id -> id.equals(p.getId()));
        return true;
    }

    @Override
    public DatastoreCapabilityProfile getProfileByName(VPCredential c, String name) {
        return copy(profileNamed(name));
    }

    @Override
    public DatastoreCapabilityProfile getProfileById(VPCredential c, Long id) {
        return copy(profiles.get(id));
    }

    @Override
    public void profileUpdateContents(VPCredential c, DatastoreCapabilityProfile oldProfile, DatastoreCapabilityProfile newProfile)
            throws VPServerException {
        DatastoreCapabilityProfile p = resolve(oldProfile);
        if (!p.isLatestVpVersion()) {
            throw fail("Profile " + p.getName() + " is read-only");
        }
        // the list sent replaces the stored one; the protocol, which an edit cannot change, stays if it sends none
        List<ProfileDataTuple> sent = copy(newProfile).getDataElements();
        if (sent.stream().noneMatch(VpState::isProtocol)) {
            p.getDataElements().stream().filter(VpState::isProtocol).forEach(sent::add);
        }
        p.setDataElements(sent);
    }

    private static boolean isProtocol(ProfileDataTuple t) {
        return t.getFieldName() != null && t.getFieldName().toLowerCase().contains("protocol");
    }

    @Override
    public void profileUpdateHeaderFields(VPCredential c, DatastoreCapabilityProfile oldProfile, DatastoreCapabilityProfile newProfile)
            throws VPServerException {
        DatastoreCapabilityProfile p = resolve(oldProfile);
        if (!blank(newProfile.getName()) && !newProfile.getName().equalsIgnoreCase(p.getName())) {
            if (profileNamed(newProfile.getName()) != null) {
                throw fail("A storage capability profile named " + newProfile.getName() + " already exists");
            }
            p.setName(newProfile.getName());
        }
        p.setDescription(newProfile.getDescription());
    }

    @Override
    public void profileSet(VPCredential c, StorageLocation location, DatastoreCapabilityProfile profile, boolean force)
            throws VPServerException {
        Long id = profile == null ? null : resolve(profile).getId();
        Vol v = location.getFlexVolName() == null ? null
                : vols.get(key(location.getClusterIp(), location.getVserverName(), location.getFlexVolName()));
        if (v != null) {
            if (id != null && !force && mismatch(profiles.get(id), v, null) != null) {
                throw fail("Volume " + v.fv.getName() + " does not comply with " + profile.getName() + ": "
                        + mismatch(profiles.get(id), v, null));
            }
            v.profileId = id;
            return;
        }
        String k = locationKey(location);
        if (k == null) {
            throw fail("The storage location names no datastore and no volume");
        }
        if (id == null) {
            locationProfiles.remove(k);
        } else {
            locationProfiles.put(k, id);
        }
    }

    private static String locationKey(StorageLocation l) {
        if (!blank(l.getDatastoreMoref())) {
            return "moref:" + l.getDatastoreMoref();
        }
        if (!blank(l.getFlexVolName())) {
            return "vol:" + key(l.getClusterIp(), l.getVserverName(), l.getFlexVolName())
                    + (blank(l.getFilePath()) ? "" : ":" + l.getFilePath());
        }
        return null;
    }

    private List<StorageLocationCompliance> potential(DatastoreCapabilityProfile profile, String controllerId) throws VPServerException {
        DatastoreCapabilityProfile p = resolve(profile);
        List<StorageLocationCompliance> out = new ArrayList<>();
        for (Cluster c : clusters.values()) {
            for (Vserver v : c.vservers.values()) {
                if (controllerId != null && !controllerId.equals(c.admin.getControllerIp()) && !controllerId.equals(v.name)
                        && !controllerId.equals(v.uuid) && !controllerId.equals(String.valueOf(c.admin.getId()))) {
                    continue;
                }
                for (Aggregate a : c.aggrs.values()) {
                    StorageLocation l = new StorageLocation();
                    l.setClusterIp(c.admin.getControllerIp());
                    l.setClusterUuid(c.admin.getUuid());
                    l.setVserverName(v.name);
                    l.setVserverUuid(v.uuid);
                    l.setAggrName(a.getName());
                    l.setAggrUuid(a.getUuid());
                    String why = mismatch(p, c, v, null, null);
                    StorageLocationCompliance slc = new StorageLocationCompliance();
                    slc.setStorageLocation(l);
                    slc.setCompliant(why == null);
                    slc.setComplianceErrors(why == null ? new ArrayList<>() : new ArrayList<>(List.of(why)));
                    out.add(slc);
                }
            }
        }
        return out;
    }

    @Override
    public List<StorageLocationCompliance> profileListPotentialStorage(VPCredential c, DatastoreCapabilityProfile profile)
            throws VPServerException {
        return potential(profile, null);
    }

    @Override
    public List<StorageLocationCompliance> profileListPotentialStorageForSpecificVserver(VPCredential c, String controllerId,
            DatastoreCapabilityProfile profile) throws VPServerException {
        return potential(profile, controllerId);
    }

    @Override
    public List<StorageLocationStorageProfile> profileReverseEngineerV2(VPCredential c, StorageLocation location, String baseName,
            boolean protocol, boolean spaceEfficiency, boolean qos, boolean tiering, String extra) {
        List<StorageLocationStorageProfile> out = new ArrayList<>();
        for (Vol v : vols.values()) {
            Ds ds = v.container == null ? null : containers.get(v.container);
            boolean wanted = blank(location.getDatastoreMoref()) ? location.getFlexVolName() == null
                    || location.getFlexVolName().equals(v.fv.getName())
                    : ds != null && ds.morefByVc.containsValue(location.getDatastoreMoref());
            if (!wanted) {
                continue;
            }
            DatastoreCapabilityProfile p = new DatastoreCapabilityProfile();
            p.setName("AutoGenerated-" + v.fv.getName());
            p.setDescription("Generated from volume " + v.fv.getName() + " on " + v.clusterIp);
            List<ProfileDataTuple> elements = new ArrayList<>();
            Cluster cl = clusterOf(v);
            if (cl != null && cl.platform != null) {
                elements.add(tuple("platformType", cl.platform));
            }
            if (protocol && ds != null) {
                elements.add(tuple("protocol", ds.c.getProtocol()));
            }
            for (Map.Entry<String, String> e : v.attrs.entrySet()) {
                elements.add(tuple(e.getKey(), e.getValue()));
            }
            p.setDataElements(elements);
            StorageLocation l = new StorageLocation();
            l.setClusterIp(v.clusterIp);
            l.setVserverName(v.vserver);
            l.setFlexVolName(v.fv.getName());
            l.setFlexvolUuid(v.fv.getUuid());
            l.setAggrName(v.fv.getAggregateName());
            l.setDatastoreMoref(location.getDatastoreMoref());
            StorageLocationStorageProfile slsp = new StorageLocationStorageProfile();
            slsp.setStorageLocation(l);
            slsp.setCapabilityProfile(p);
            out.add(slsp);
        }
        return out;
    }

    private static ProfileDataTuple tuple(String name, String value) {
        ProfileDataTuple t = new ProfileDataTuple();
        t.setFieldName(name);
        t.setFieldOperator("=");
        t.setFieldValue(value);
        return t;
    }

    @Override
    public ImpactedDatastoreAndVcenter[] profileListImpactedDatastores(VPCredential c, String profileName) {
        DatastoreCapabilityProfile p = profileNamed(profileName);
        List<ImpactedDatastoreAndVcenter> out = new ArrayList<>();
        if (p != null) {
            for (Ds ds : containers.values()) {
                boolean uses = same(ds.c.getDefaultDatastoreCapabilityProfileId(), p.getId());
                for (Vol v : volsOf(ds)) {
                    uses |= same(v.profileId, p.getId());
                }
                for (Map.Entry<String, String> e : ds.morefByVc.entrySet()) {
                    if (uses) {
                        ImpactedDatastoreAndVcenter i = new ImpactedDatastoreAndVcenter();
                        i.setDatastoreName(ds.c.getName());
                        i.setDatastoreMoref(e.getValue());
                        i.setVcGuid(e.getKey());
                        out.add(i);
                    }
                }
            }
            for (Map.Entry<String, Long> e : locationProfiles.entrySet()) {
                if (same(e.getValue(), p.getId()) && e.getKey().startsWith("moref:")) {
                    ImpactedDatastoreAndVcenter i = new ImpactedDatastoreAndVcenter();
                    i.setDatastoreMoref(e.getKey().substring(6));
                    i.setDatastoreName(e.getKey().substring(6));
                    out.add(i);
                }
            }
        }
        return out.toArray(new ImpactedDatastoreAndVcenter[0]);
    }

    @Override
    public String[] profileListImpactedVolumes(VPCredential c, String profileName) {
        DatastoreCapabilityProfile p = profileNamed(profileName);
        List<String> out = new ArrayList<>();
        if (p != null) {
            for (Vol v : vols.values()) {
                if (same(v.profileId, p.getId())) {
                    out.add(v.fv.getName());
                }
            }
            for (Map.Entry<String, Long> e : locationProfiles.entrySet()) {
                if (same(e.getValue(), p.getId()) && e.getKey().startsWith("vol:")) {
                    String k = e.getKey().substring(4);
                    out.add(k.substring(k.lastIndexOf('/') + 1));
                }
            }
        }
        return out.toArray(new String[0]);
    }

    @Override
    public DatastoreCapabilityProfile[] getFilteredDCPForEditDatastore(VPCredential c, String defaultProfileName, String[] flexVolNames) {
        Map<Long, DatastoreCapabilityProfile> out = new LinkedHashMap<>();
        Set<String> names = new LinkedHashSet<>(Arrays.asList(flexVolNames == null ? new String[0] : flexVolNames));
        for (Vol v : vols.values()) {
            if (names.contains(v.fv.getName()) && v.profileId != null && profiles.containsKey(v.profileId)) {
                out.put(v.profileId, copy(profiles.get(v.profileId)));
            }
        }
        return out.values().toArray(new DatastoreCapabilityProfile[0]);
    }

    @Override
    public List<ProvisioningTargetAggregateForSCP> getProvisionableAggregatePerSCP(VPCredential c, String vserverName, String clusterIp,
            DatastoreCapabilityProfile[] wanted) throws VPServerException {
        Cluster cl = cluster(clusterIp);
        Vserver v = vserver(clusterIp, vserverName);
        List<ProvisioningTargetAggregateForSCP> out = new ArrayList<>();
        for (DatastoreCapabilityProfile w : wanted) {
            DatastoreCapabilityProfile p = resolve(w);
            List<ProvisioningTargetAggregate> aggrs = new ArrayList<>();
            if (mismatch(p, cl, v, null, null) == null) {
                for (Aggregate a : cl.aggrs.values()) {
                    aggrs.add(target(cl, v, a));
                }
            }
            ProvisioningTargetAggregateForSCP t = new ProvisioningTargetAggregateForSCP();
            t.setScpName(p.getName());
            t.setAggrArray(aggrs.toArray(new ProvisioningTargetAggregate[0]));
            out.add(t);
        }
        return out;
    }

    private static ProvisioningTargetAggregate target(Cluster cl, Vserver v, Aggregate a) {
        ProvisioningTargetAggregate t = new ProvisioningTargetAggregate();
        t.setName(a.getName());
        t.setUuid(a.getUuid());
        t.setClusterIp(cl.admin.getControllerIp());
        t.setVserverName(v.name);
        t.setSizeTotal(a.getSizeTotal());
        t.setSizeAvailable(a.getSizeAvailable());
        return t;
    }

    @Override
    public ProvisionableTargets getProvisionableTargetList(VPCredential c, VCIdentifier vc) {
        List<ProvisioningTargetAggregate> out = new ArrayList<>();
        for (Cluster cl : clusters.values()) {
            for (Vserver v : cl.vservers.values()) {
                for (Aggregate a : cl.aggrs.values()) {
                    if (a.getSizeAvailable() > 0) {
                        out.add(target(cl, v, a));
                    }
                }
            }
        }
        ProvisionableTargets t = new ProvisionableTargets();
        t.setAggregates(out);
        return t;
    }

    @Override
    public VvolDatastoreResults getClustersForSCP(VPCredential c, DatastoreCapabilityProfile[] wanted, String protocol, boolean all,
            String replicationType) throws VPServerException {
        List<VvolDatastore> selected = new ArrayList<>();
        List<VvolDatastore> filtered = new ArrayList<>();
        for (Cluster cl : clusters.values()) {
            for (Vserver v : cl.vservers.values()) {
                VvolDatastore d = new VvolDatastore();
                d.setClusterIp(cl.admin.getControllerIp());
                d.setClusterName(cl.admin.getName());
                d.setVserverName(v.name);
                d.setProtocol(protocol);
                List<String> names = new ArrayList<>();
                boolean ok = blank(protocol) || v.protocols.contains(protocol.toUpperCase());
                ok &= blank(replicationType) || (cl.peered && v.peered);
                for (DatastoreCapabilityProfile w : wanted) {
                    DatastoreCapabilityProfile p = resolve(w);
                    if (mismatch(p, cl, v, null, protocol) == null) {
                        names.add(p.getName());
                    } else {
                        ok = false;
                    }
                }
                d.setScpNames(names);
                (ok ? selected : filtered).add(d);
            }
        }
        VvolDatastoreResults r = new VvolDatastoreResults();
        r.setSelectedResults(selected.toArray(new VvolDatastore[0]));
        r.setFilteredResults(filtered.toArray(new VvolDatastore[0]));
        return r;
    }

    @Override
    public StorageMapping[] getListOfStorageMappingsWithvCenterAndDS(VPCredential c, Object requestQuery, Object options) {
        List<StorageMapping> out = new ArrayList<>();
        for (Vol v : vols.values()) {
            StorageMapping m = new StorageMapping();
            m.setClusterIp(v.clusterIp);
            m.setVserverName(v.vserver);
            m.setFlexVolName(v.fv.getName());
            m.setAggrName(v.fv.getAggregateName());
            if (v.profileId != null && profiles.containsKey(v.profileId)) {
                m.setProfileName(profiles.get(v.profileId).getName());
            }
            Ds ds = v.container == null ? null : containers.get(v.container);
            if (ds != null) {
                m.setDatastoreName(ds.c.getName());
                m.setDatastoreType("VVOL");
                if (!ds.morefByVc.isEmpty()) {
                    Map.Entry<String, String> e = ds.morefByVc.entrySet().iterator().next();
                    m.setVcGuid(e.getKey());
                    m.setDatastoreMoref(e.getValue());
                }
            }
            out.add(m);
        }
        for (Map.Entry<String, Long> e : locationProfiles.entrySet()) {
            StorageMapping m = new StorageMapping();
            String k = e.getKey();
            if (k.startsWith("vol:")) {
                String[] parts = k.substring(4).split("/", 3);
                m.setClusterIp(parts[0]);
                m.setVserverName(parts[1]);
                m.setFlexVolName(parts[2]);
            } else {
                m.setDatastoreMoref(k.substring(6));
                Ds ds = dsByMoref(m.getDatastoreMoref(), null);
                m.setClusterIp(ds == null ? null : ds.c.getClusterIp());
            }
            m.setProfileName(profiles.containsKey(e.getValue()) ? profiles.get(e.getValue()).getName() : null);
            out.add(m);
        }
        if (requestQuery instanceof com.soltevo.nvpf.api.model.RequestQuery) {
            String moref = ((com.soltevo.nvpf.api.model.RequestQuery) requestQuery).getDatastoreMoref();
            if (!blank(moref)) {
                out.removeIf(m -> !moref.equals(m.getDatastoreMoref()));
            }
        }
        return out.toArray(new StorageMapping[0]);
    }

    // ---------------------------------------------------------------- clusters

    @Override
    public ClusterAdmin clusterAddBasic(VPCredential c, boolean skipDiscovery) throws VPServerException {
        String ip = c.getFilerIP();
        if (blank(ip)) {
            throw fail("No storage system address given");
        }
        if (blank(seed(ip, "vservers", null)) && blank(seed(ip, "name", null))) {
            throw fail("Unable to reach storage system " + ip);
        }
        String wantUser = seed(ip, "user", null);
        if (wantUser != null && (!wantUser.equals(c.getFilerUsername()) || !seed(ip, "password", "").equals(c.getFilerPassword()))) {
            throw fail("Login to storage system " + ip + " failed for user " + c.getFilerUsername());
        }
        Cluster cl = clusters.get(ip);
        if (cl == null) {
            cl = new Cluster();
            cl.admin = new ClusterAdmin();
            cl.admin.setId(nextId());
            cl.admin.setUuid(UUID.randomUUID().toString());
            cl.admin.setControllerIp(ip);
            cl.admin.setName(seed(ip, "name", ip));
            String[] version = seed(ip, "version", "9.8.0").split("\\.");
            cl.admin.setVersionGeneration(version[0]);
            cl.admin.setVersionMajor(version.length > 1 ? version[1] : "");
            cl.admin.setVersionMinor(version.length > 2 ? version[2] : "");
            cl.platform = seed(ip, "platform", null);
            cl.peered = Boolean.parseBoolean(seed(ip, "peered", "false"));
            clusters.put(ip, cl);
            discover(cl);
        }
        cl.admin.setControllerUsername(c.getFilerUsername());
        cl.admin.setControllerPassword(c.getFilerPassword());
        cl.admin.setUseSsl(c.isFilerSSL());
        cl.admin.setControllerPort(c.isFilerSSL() ? "443" : "80");
        return cl.admin;
    }

    /** Reads the cluster's seed: vservers, aggregates (free space less the VP's own volumes), SnapMirror schedules. */
    private void discover(Cluster cl) {
        String ip = cl.admin.getControllerIp();
        for (String name : list(seed(ip, "vservers", ""))) {
            Vserver v = cl.vservers.computeIfAbsent(name, n -> new Vserver());
            v.name = name;
            v.uuid = seed(ip, "vserver." + name + ".uuid", v.uuid);
            v.protocols.clear();
            for (String p : list(seed(ip, "vserver." + name + ".protocols", "NFS"))) {
                v.protocols.add(p.toUpperCase());
            }
            v.peered = Boolean.parseBoolean(seed(ip, "vserver." + name + ".peered", String.valueOf(cl.peered)));
        }
        for (String entry : list(seed(ip, "aggregates", ""))) {
            String[] parts = entry.split(":");
            Aggregate a = cl.aggrs.computeIfAbsent(parts[0], n -> new Aggregate());
            if (a.getUuid() == null) {
                a.setUuid(UUID.randomUUID().toString());
            }
            a.setName(parts[0]);
            a.setClusterIp(ip);
            a.setSizeTotal(parts.length > 1 ? Long.parseLong(parts[1]) : 0L);
            long used = 0;
            for (Vol v : vols.values()) {
                if (v.clusterIp.equals(ip) && parts[0].equals(v.fv.getAggregateName())) {
                    used += v.fv.getSize();
                }
            }
            a.setSizeAvailable(Math.max(0, a.getSizeTotal() - used));
        }
        cl.snapmirrors.clear();
        for (String entry : list(seed(ip, "snapmirror", ""))) {
            int slash = entry.indexOf('/');
            int colon = entry.lastIndexOf(':');
            SnapMirrorScheduleInfo s = new SnapMirrorScheduleInfo();
            s.setClusterIp(ip);
            s.setVserverName(entry.substring(0, slash));
            s.setFlexVolName(entry.substring(slash + 1, colon));
            s.setScheduleName(entry.substring(colon + 1));
            cl.snapmirrors.add(s);
        }
    }

    @Override
    public void clusterDelete(VPCredential c, String clusterIp) throws VPServerException {
        cluster(clusterIp);
        for (Ds ds : containers.values()) {
            if (clusterIp.equals(ds.c.getClusterIp())) {
                throw fail("Storage system " + clusterIp + " backs datastore " + ds.c.getName());
            }
        }
        clusters.remove(clusterIp);
    }

    @Override
    public List<ClusterAdmin> clusterList(VPCredential c, String clusterIp, String name, boolean withCredentials) {
        List<ClusterAdmin> out = new ArrayList<>();
        for (Cluster cl : clusters.values()) {
            if ((clusterIp == null || clusterIp.equals(cl.admin.getControllerIp())) && (name == null || name.equals(cl.admin.getName()))) {
                out.add(cl.admin);
            }
        }
        return out;
    }

    @Override
    public List<ClusterAdmin> getAllStorageClusters(VPCredential c) {
        return clusterList(c, null, null, true);
    }

    @Override
    public ClusterAdmin getClusterAdmin(VPCredential c, String clusterIp) throws VPServerException {
        return cluster(clusterIp).admin;
    }

    @Override
    public List<DiscoveryReport> clusterRediscover(VPCredential c, String clusterIp, String vserverName) throws VPServerException {
        List<DiscoveryReport> out = new ArrayList<>();
        for (Cluster cl : clusterIp == null ? clusters.values() : List.of(cluster(clusterIp))) {
            discover(cl);
            DiscoveryReport r = new DiscoveryReport();
            r.setClusterIp(cl.admin.getControllerIp());
            r.setClusterName(cl.admin.getName());
            r.setVserverName(vserverName);
            r.setStatus("SUCCESS");
            int count = 0;
            for (Vol v : vols.values()) {
                if (v.clusterIp.equals(cl.admin.getControllerIp()) && (vserverName == null || vserverName.equals(v.vserver))) {
                    count++;
                }
            }
            r.setMessage(cl.vservers.size() + " vservers, " + cl.aggrs.size() + " aggregates, " + count + " volumes");
            r.setTimeStamp(System.currentTimeMillis());
            out.add(r);
        }
        return out;
    }

    @Override
    public List<DiscoveryReport> rediscoverEverythingV2(VPCredential c) throws VPServerException {
        return clusterRediscover(c, null, null);
    }

    /** The vCenter side of a rediscovery: each vVol datastore of that vCenter against its default profile. */
    @Override
    @SuppressWarnings("unchecked")
    public <T> List<T> requestVscRediscovery(VPCredential c, VCIdentifier vc) {
        List<DiscoveryStatus> out = new ArrayList<>();
        for (Ds ds : containers.values()) {
            if (ds.morefByVc.containsKey(vcKey(vc))) {
                DiscoveryStatus s = new DiscoveryStatus();
                s.setClusterIp(ds.c.getClusterIp());
                s.setStatus("SUCCESS");
                s.setMessage("Datastore " + ds.c.getName() + ": " + compliance(ds, null, null));
                out.add(s);
            }
        }
        return (List<T>) out;
    }

    private StorageController controller(Cluster cl, Vserver v) {
        StorageController sc = new StorageController();
        sc.setName(v.name);
        sc.setUuid(v.uuid);
        sc.setControllerIp(cl.admin.getControllerIp());
        sc.setProtocols(new ArrayList<>(v.protocols));
        return sc;
    }

    @Override
    public Iterable<StorageController> vservers(VPCredential c, String vserverId, boolean dataOnly) {
        List<StorageController> out = new ArrayList<>();
        for (Cluster cl : clusters.values()) {
            for (Vserver v : cl.vservers.values()) {
                if (blank(vserverId) || vserverId.equals(v.name) || vserverId.equals(v.uuid)) {
                    out.add(controller(cl, v));
                }
            }
        }
        return out;
    }

    @Override
    public StorageController[] getVserversByIpName(VPCredential c, String clusterIp, String[] vserverNames) throws VPServerException {
        Cluster cl = cluster(clusterIp);
        List<StorageController> out = new ArrayList<>();
        for (String n : vserverNames) {
            if (cl.vservers.containsKey(n)) {
                out.add(controller(cl, cl.vservers.get(n)));
            }
        }
        return out.isEmpty() ? null : out.toArray(new StorageController[0]);
    }

    @Override
    public Collection<Aggregate> getAllAggregatesForCluster(VPCredential c, String clusterIp) throws VPServerException {
        return new ArrayList<>(cluster(clusterIp).aggrs.values());
    }

    @Override
    public FlexVol[] getFlexVols(VPCredential c, String vserverName, String clusterIp) throws VPServerException {
        vserver(clusterIp, vserverName);
        List<FlexVol> out = new ArrayList<>();
        for (Vol v : vols.values()) {
            if (v.clusterIp.equals(clusterIp) && v.vserver.equals(vserverName)) {
                out.add(view(v));
            }
        }
        return out.toArray(new FlexVol[0]);
    }

    @Override
    public VvolFlexVolSCPResults getFlexVolsSCPList(VPCredential c, String vserverName, String clusterIp, String protocol)
            throws VPServerException {
        Vserver vs = vserver(clusterIp, vserverName);
        List<FlexVolSCP> selected = new ArrayList<>();
        List<FlexVolSCP> filtered = new ArrayList<>();
        for (Vol v : vols.values()) {
            if (!v.clusterIp.equals(clusterIp) || !v.vserver.equals(vserverName)) {
                continue;
            }
            FlexVolSCP s = scp(v, matching(v, protocol));
            FlexVol f = s.getFlexVol();
            for (String p : new String[] { "NFS", "ISCSI", "FCP" }) {
                if (!vs.protocols.contains(p)) {
                    String why = "vserver " + vserverName + " does not serve " + p;
                    if (p.equals("NFS")) {
                        f.setIneligibilityForNfsContainer(why);
                    } else if (p.equals("ISCSI")) {
                        f.setIneligibilityForIscsiContainer(why);
                    } else {
                        f.setIneligibilityForFcpContainer(why);
                    }
                }
            }
            if (v.container != null) {
                f.setFailedReason("Volume " + v.fv.getName() + " is already part of datastore " + v.container);
            } else if (!blank(protocol) && !vs.protocols.contains(protocol.toUpperCase())) {
                f.setFailedReason("vserver " + vserverName + " does not serve " + protocol);
            }
            (f.getFailedReason() == null ? selected : filtered).add(s);
        }
        VvolFlexVolSCPResults r = new VvolFlexVolSCPResults();
        r.setSelectedResults(selected.toArray(new FlexVolSCP[0]));
        r.setFilteredResults(filtered.toArray(new FlexVolSCP[0]));
        return r;
    }

    @Override
    public FlexVolSCP createFlexVolForStorageContainer(VPCredential c, String vserverName, String clusterIp, String targetMoref,
            String containerName, ProvisioningTargetVolume volume, VCIdentifier vc) throws VPServerException {
        Vol v = newVol(clusterIp, vserverName, volume.getVolumeName(), volume.getAggregateName(), volume.getSize(), "NFS");
        if (!blank(volume.getProfileName())) {
            v.profileId = resolve(profileByName(volume.getProfileName())).getId();
        }
        return scp(v, matching(v, null));
    }

    private static DatastoreCapabilityProfile profileByName(String name) {
        DatastoreCapabilityProfile p = new DatastoreCapabilityProfile();
        p.setId(-1);
        p.setName(name);
        return p;
    }

    @Override
    public List<FlexVolSCP> createFlexVolsForStorageContainerWithTask(VPCredential c, String vserverName, String clusterIp,
            String targetMoref, String protocol, List<ProvisioningTargetVolumeV2> volumes, VCIdentifier vc) throws VPServerException {
        List<FlexVolSCP> out = new ArrayList<>();
        for (ProvisioningTargetVolumeV2 t : volumes) {
            Vol v = newVol(clusterIp, vserverName, t.getVolumeName(), t.getAggregateName(), t.getSize(), protocol);
            if (t.getAutoGrow() != null) {
                v.attrs.put("autogrow", String.valueOf(t.getAutoGrow().isEnabled()));
            }
            if (!blank(t.getProfileName())) {
                v.profileId = resolve(profileByName(t.getProfileName())).getId();
            }
            out.add(scp(v, matching(v, protocol)));
        }
        return out;
    }

    @Override
    public void createFlexVol(VPCredential c, String clusterIp, String vserverName, ContainerFlexVol flexVol, String protocol,
            String spaceReserve, String tieringPolicy, String compression, String deDup, Boolean encryption) throws VPServerException {
        Vol v = newVol(clusterIp, vserverName, flexVol.getName(), flexVol.getAggregateName(), flexVol.getSize(), protocol);
        v.fv.setSpaceGuarentee(blank(spaceReserve) ? "none" : spaceReserve);
        putAttr(v, "tieringpolicy", tieringPolicy);
        putAttr(v, "compression", compression);
        putAttr(v, "deduplication", deDup);
        putAttr(v, "encryption", encryption == null ? null : encryption.toString());
    }

    private static void putAttr(Vol v, String name, String value) {
        if (!blank(value)) {
            v.attrs.put(name, value);
        }
    }

    @Override
    public String createIgroupForVcfFlexVol(VPCredential c, String clusterIp, String vserverName, List<String> initiators, String protocol)
            throws VPServerException {
        Vserver v = vserver(clusterIp, vserverName);
        if (blank(protocol) || !v.protocols.contains(protocol.toUpperCase())) {
            throw fail("vserver " + vserverName + " does not serve " + protocol);
        }
        String name = "vvol_igroup_" + vserverName + "_" + (igroups.size() + 1);
        igroups.put(key(clusterIp, vserverName, name), new ArrayList<>(initiators == null ? List.of() : initiators));
        return name;
    }

    @Override
    public void createSanPEForVcfFlexVol(VPCredential c, String vserverName, String clusterIp, String igroupName, ContainerFlexVol flexVol)
            throws VPServerException {
        if (!igroups.containsKey(key(clusterIp, vserverName, igroupName))) {
            throw fail("igroup " + igroupName + " not found on vserver " + vserverName);
        }
        vol(clusterIp, vserverName, flexVol.getName()).pe = true;
    }

    @Override
    public void validateFlexVol(VPCredential c, String vserverName, String clusterIp, String protocol, String igroupName,
            String flexVolName) throws VPServerException {
        Vol v = vol(clusterIp, vserverName, flexVolName);
        if ("NFS".equalsIgnoreCase(protocol)) {
            if (blank(v.fv.getJunctionPath())) {
                throw fail("Volume " + flexVolName + " has no junction path");
            }
        } else if (!v.pe || !igroups.containsKey(key(clusterIp, vserverName, igroupName))) {
            throw fail("Volume " + flexVolName + " has no protocol endpoint mapped to igroup " + igroupName);
        }
    }

    @Override
    public String getContainerFlexVol(VPCredential c, String vserverName, String clusterIp, String flexVolName) throws VPServerException {
        return vol(clusterIp, vserverName, flexVolName).fv.getUuid();
    }

    @Override
    public Long getContainerFlexVolFromDB(VPCredential c, String vserverName, String clusterIp, String flexVolName) {
        Vol v = vols.get(key(clusterIp, vserverName, flexVolName));
        return v == null ? null : v.fv.getId();
    }

    @Override
    public void reDiscoverFlexVolInDB(VPCredential c, Long volumeId) throws VPServerException {
        for (Vol v : vols.values()) {
            if (volumeId != null && volumeId == v.fv.getId()) {
                discover(cluster(v.clusterIp));
                return;
            }
        }
        throw fail("No volume with id " + volumeId);
    }

    @Override
    public List<SnapMirrorScheduleInfo> getSchedulebyVserverNameandControllerIP(VPCredential c, String vserverName, String clusterIp)
            throws VPServerException {
        List<SnapMirrorScheduleInfo> out = new ArrayList<>();
        for (SnapMirrorScheduleInfo s : cluster(clusterIp).snapmirrors) {
            if (s.getVserverName().equals(vserverName)) {
                out.add(s);
            }
        }
        return out;
    }

    @Override
    public boolean checkMinControllerVersionForReplication(VPCredential c, String vserverName, String clusterIp) throws VPServerException {
        ClusterAdmin a = cluster(clusterIp).admin;
        int gen = Integer.parseInt(a.getVersionGeneration());
        int major = blank(a.getVersionMajor()) ? 0 : Integer.parseInt(a.getVersionMajor());
        return gen > 9 || (gen == 9 && major >= 7);
    }

    @Override
    public boolean isClusterPeered(VPCredential c, String clusterIp) throws VPServerException {
        return cluster(clusterIp).peered;
    }

    @Override
    public boolean isVserverPeered(VPCredential c, String vserverName, String clusterIp) throws VPServerException {
        return vserver(clusterIp, vserverName).peered;
    }

    @Override
    public boolean isvVolReplicationEnabled(VPCredential c) {
        return Boolean.parseBoolean(settings.getProperty("vp.replication.enabled", "false"));
    }

    // ---------------------------------------------------------------- containers

    @Override
    public List<Container> containerList(VPCredential c, boolean withFlexVols, String name) {
        List<Container> out = new ArrayList<>();
        for (Ds ds : containers.values()) {
            if (blank(name) || name.equals(ds.c.getName())) {
                Container v = view(ds);
                if (!withFlexVols) {
                    v.setFlexvols(new ArrayList<>());
                }
                out.add(v);
            }
        }
        return !blank(name) && out.isEmpty() ? null : out;
    }

    @Override
    public List<Container> queryContainersByName(VPCredential c, String[] names) {
        List<Container> out = new ArrayList<>();
        for (String n : names) {
            if (containers.containsKey(n)) {
                out.add(view(containers.get(n)));
            }
        }
        return out;
    }

    private Ds newContainer(String name, String clusterIp, String vserverName, String protocol, String description,
            Long defaultProfileId) throws VPServerException {
        if (blank(name)) {
            throw fail("A datastore name is required");
        }
        if (containers.containsKey(name)) {
            throw fail("A vVol datastore named " + name + " already exists");
        }
        Ds ds = new Ds();
        ds.c = new Container();
        ds.c.setId(nextId());
        ds.c.setUuid(UUID.randomUUID().toString());
        ds.c.setName(name);
        ds.c.setDescription(description);
        ds.c.setProtocol(protocol == null ? null : protocol.toUpperCase());
        ds.c.setClusterIp(clusterIp);
        ds.c.setVserverNames(new ArrayList<>(vserverName == null ? List.of() : List.of(vserverName)));
        ds.c.setDefaultDatastoreCapabilityProfileId(defaultProfileId);
        containers.put(name, ds);
        return ds;
    }

    @Override
    public Container containerCreateWithScp(VPCredential c, String clusterIp, String vserverName, String defaultProfileName,
            Container container) throws VPServerException {
        vserver(clusterIp, vserverName);
        Long profileId = blank(defaultProfileName) ? container.getDefaultDatastoreCapabilityProfileId()
                : resolve(profileByName(defaultProfileName)).getId();
        return view(newContainer(container.getName(), clusterIp, vserverName, container.getProtocol(), container.getDescription(),
                profileId));
    }

    @Override
    public int containerAddStorage(VPCredential c, String containerName, StorageLocation location, String extra)
            throws VPServerException {
        Ds ds = ds(containerName);
        Vol v = vol(location.getClusterIp(), location.getVserverName(), location.getFlexVolName());
        if (v.container != null && !v.container.equals(containerName)) {
            throw fail("Volume " + v.fv.getName() + " is already part of datastore " + v.container);
        }
        v.container = containerName;
        if (ds.c.getClusterIp() == null) {
            ds.c.setClusterIp(v.clusterIp);
        }
        if (!ds.c.getVserverNames().contains(v.vserver)) {
            ds.c.getVserverNames().add(v.vserver);
        }
        return volsOf(ds).size();
    }

    @Override
    public void containerDelete(VPCredential c, String containerName) throws VPServerException {
        Ds ds = ds(containerName);
        if (!ds.hosts.isEmpty()) {
            throw fail("Datastore " + containerName + " is still mounted on " + ds.hosts.size() + " host(s)");
        }
        for (Vol v : volsOf(ds)) {
            v.container = null;
        }
        containers.remove(containerName);
    }

    @Override
    public boolean validateContainerforPEs(VPCredential c, String containerName) throws VPServerException {
        Ds ds = ds(containerName);
        List<Vol> members = volsOf(ds);
        if (members.isEmpty()) {
            return false;
        }
        for (Vol v : members) {
            boolean ok = "NFS".equalsIgnoreCase(ds.c.getProtocol()) ? !blank(v.fv.getJunctionPath()) : v.pe;
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    @Override
    public Container getContainerByName(VPCredential c, String name) throws VPServerException {
        return view(ds(name));
    }

    @Override
    public Container getContainerByMoref(VPCredential c, String datastoreMoref, VCIdentifier vc) {
        Ds ds = dsByMoref(datastoreMoref, vc);
        return ds == null ? null : view(ds);
    }

    @Override
    public String getVvolDatastoreMorefFromName(VPCredential c, String name, VCIdentifier vc) throws VPServerException {
        Ds ds = ds(name);
        String moref = ds.morefByVc.get(vcKey(vc));
        if (moref == null && blank(vcKey(vc)) && !ds.morefByVc.isEmpty()) {
            moref = ds.morefByVc.values().iterator().next();
        }
        if (moref == null) {
            throw fail("Datastore " + name + " is not in vCenter " + vcKey(vc));
        }
        return moref;
    }

    @Override
    public List<String> getHostMorefs(VPCredential c, String name, VCIdentifier vc) throws VPServerException {
        return new ArrayList<>(ds(name).hosts);
    }

    @Override
    public DatastoreDetails getDatastoreByName(VPCredential c, String name) throws VPServerException {
        Ds ds = containers.get(name);
        if (ds == null) {
            throw new InvalidRequestArgumentException(404L, "No vVol datastore named " + name);
        }
        DatastoreDetails d = new DatastoreDetails();
        d.setDatastoreName(name);
        d.setClusterIp(ds.c.getClusterIp());
        d.setSvmName(ds.c.getVserverNames().isEmpty() ? null : ds.c.getVserverNames().get(0));
        Set<String> names = new LinkedHashSet<>();
        for (Vol v : volsOf(ds)) {
            names.add(v.fv.getName());
        }
        d.setFlexVols(names);
        return d;
    }

    @Override
    public boolean doesVvolDatastoreNameExistOnDatacenter(VPCredential c, String name, String datacenterMoref, VCIdentifier vc) {
        return containers.containsKey(name);
    }

    @Override
    public String createDatastore(VPCredential c, String targetMoref, ProvisionDatastoreSpec spec, VCIdentifier vc)
            throws VPServerException {
        String protocol = spec.getProtocol();
        FlexVolSCP[] selected = spec.getSelectedFlexVol() == null ? new FlexVolSCP[0] : spec.getSelectedFlexVol();
        if (selected.length == 0) {
            throw fail("A vVol datastore needs at least one volume");
        }
        String clusterIp = spec.getSelectedControllerIP();
        String vserverName = spec.getSelectedVserverName();
        Vserver vs = vserver(clusterIp, vserverName);
        if (!blank(protocol) && !vs.protocols.contains(protocol.toUpperCase())) {
            throw fail("vserver " + vserverName + " does not serve " + protocol);
        }
        Long profileId = blank(spec.getDefaultDatastoreCapabilityProfile()) ? null
                : resolve(profileByName(spec.getDefaultDatastoreCapabilityProfile())).getId();
        for (FlexVolSCP f : selected) {
            Vol v = vol(clusterIp, vserverName, f.getFlexVol().getName());
            if (v.container != null) {
                throw fail("Volume " + v.fv.getName() + " is already part of datastore " + v.container);
            }
        }
        Ds ds = newContainer(spec.getName(), clusterIp, vserverName, protocol, spec.getDescription(), profileId);
        ds.c.setReplicationType(spec.getReplicationType());
        ds.c.setReplicationSchedule(spec.getReplicationSchedule());
        try {
            addToContainer(ds, selected);
        } catch (VPServerException e) {
            containers.remove(ds.c.getName());
            throw e;
        }
        String moref = "datastore-" + nextMoref++;
        ds.morefByVc.put(vcKey(vc), moref);
        for (Host h : hostsUnder(targetMoref)) {
            if (blank(protocol) || h.protocols.contains(protocol.toUpperCase())) {
                ds.hosts.add(h.host.getMoref());
            }
        }
        if (hosts.isEmpty() && !blank(targetMoref)) {
            ds.hosts.add(targetMoref);
        }
        return moref;
    }

    @Override
    public boolean modifyDatastore(VPCredential c, ProvisionDatastoreSpec spec, VCIdentifier vc) throws VPServerException {
        Ds ds = ds(spec.getName());
        if (!blank(spec.getDefaultDatastoreCapabilityProfile())) {
            ds.c.setDefaultDatastoreCapabilityProfileId(resolve(profileByName(spec.getDefaultDatastoreCapabilityProfile())).getId());
        }
        if (spec.getDescription() != null) {
            ds.c.setDescription(spec.getDescription());
        }
        String newName = spec.getNewName();
        if (!blank(newName) && !newName.equals(ds.c.getName())) {
            if (containers.containsKey(newName)) {
                throw fail("A vVol datastore named " + newName + " already exists");
            }
            for (Vol v : volsOf(ds)) {
                v.container = newName;
            }
            vvolDatastore.replaceAll((uuid, name) -> name.equals(ds.c.getName()) ? newName : name);
            containers.remove(ds.c.getName());
            ds.c.setName(newName);
            containers.put(newName, ds);
        }
        return true;
    }

    @Override
    public String checkVvolDatastoreProfileCompliance(VPCredential c, ProvisionDatastoreSpec spec) throws VPServerException {
        String profileName = spec.getDefaultDatastoreCapabilityProfile();
        return compliance(ds(spec.getName()), blank(profileName) ? null : resolve(profileByName(profileName)), null);
    }

    /** "Compliant", or which of the datastore's volumes (only the named one, if given) miss the profile (null: its default). */
    private String compliance(Ds ds, DatastoreCapabilityProfile profile, String flexVolName) {
        DatastoreCapabilityProfile p = profile != null ? profile : profiles.get(ds.c.getDefaultDatastoreCapabilityProfileId());
        if (p == null) {
            return "Compliant";
        }
        List<String> bad = new ArrayList<>();
        for (Vol v : volsOf(ds)) {
            String why = mismatch(p, v, ds.c.getProtocol());
            if (why != null && (blank(flexVolName) || flexVolName.equals(v.fv.getName()))) {
                bad.add(v.fv.getName() + " (" + why + ")");
            }
        }
        return bad.isEmpty() ? "Compliant" : "Not compliant with " + p.getName() + ": " + String.join(", ", bad);
    }

    private void refuseIfVvols(String name) throws VPServerException {
        if (vvolDatastore.containsValue(name)) {
            throw fail("One or more vVols were detected on datastore " + name);
        }
    }

    @Override
    public void deleteDatastore(VPCredential c, String name, VCIdentifier vc) throws VPServerException {
        Ds ds = ds(name);
        refuseIfVvols(name);
        ds.hosts.clear();
        containerDelete(c, name);
    }

    @Override
    public void datastoreAddStorage(VPCredential c, String name, FlexVolSCP[] flexVols, VCIdentifier vc) throws VPServerException {
        addToContainer(ds(name), flexVols);
    }

    @Override
    public void datastoreAddStorageV2(VPCredential c, String name, FlexVolSCP[] flexVols, VCIdentifier vc) throws VPServerException {
        addToContainer(ds(name), flexVols);
    }

    private void removeFromContainer(Ds ds, FlexVolSCP[] flexVols) throws VPServerException {
        List<Vol> removing = new ArrayList<>();
        for (FlexVolSCP f : flexVols) {
            Vol v = volFor(ds, f);
            if (!ds.c.getName().equals(v.container)) {
                throw fail("Volume " + v.fv.getName() + " is not part of datastore " + ds.c.getName());
            }
            removing.add(v);
        }
        if (removing.size() >= volsOf(ds).size()) {
            throw fail("At least one volume must stay in datastore " + ds.c.getName());
        }
        for (Vol v : removing) {
            v.container = null;
        }
    }

    @Override
    public void removeDatastoreStorage(VPCredential c, String name, FlexVolSCP[] flexVols, VCIdentifier vc) throws VPServerException {
        removeFromContainer(ds(name), flexVols);
    }

    @Override
    public void removeDatastoreStorageByMoref(VPCredential c, String datastoreMoref, FlexVolSCP[] flexVols, Container container,
            VCIdentifier vc) throws VPServerException {
        removeFromContainer(dsByMorefOrFail(datastoreMoref, vc), flexVols);
    }

    private FlexVolSCP[] removable(Ds ds) {
        List<FlexVolSCP> out = new ArrayList<>();
        for (Vol v : volsOf(ds)) {
            DatastoreCapabilityProfile p = v.profileId == null ? null : profiles.get(v.profileId);
            out.add(scp(v, p == null ? new DatastoreCapabilityProfile[0] : new DatastoreCapabilityProfile[] { copy(p) }));
        }
        return out.toArray(new FlexVolSCP[0]);
    }

    @Override
    public FlexVolSCP[] getRemovableStorageByDatastoreName(VPCredential c, String name) throws VPServerException {
        return removable(ds(name));
    }

    @Override
    public FlexVolSCP[] getRemovableStorageByMoref(VPCredential c, String datastoreMoref, VCIdentifier vc) throws VPServerException {
        return removable(dsByMorefOrFail(datastoreMoref, vc));
    }

    @Override
    public BackingStorageDetail[] getBackingStorageDetailForVvolDatastore(VPCredential c, String datastoreMoref, VCIdentifier vc)
            throws VPServerException {
        List<BackingStorageDetail> out = new ArrayList<>();
        for (Vol v : volsOf(dsByMorefOrFail(datastoreMoref, vc))) {
            BackingStorageDetail b = new BackingStorageDetail();
            b.setName(v.fv.getName());
            b.setUuid(v.fv.getUuid());
            b.setType(v.fv.getType());
            b.setAggregateName(v.fv.getAggregateName());
            b.setVserverName(v.vserver);
            b.setClusterIp(v.clusterIp);
            b.setSize(v.fv.getSize());
            b.setSizeAvailable(v.fv.getSizeAvailable());
            DatastoreCapabilityProfile p = v.profileId == null ? null : profiles.get(v.profileId);
            b.setMatchingScpList(p == null ? new DatastoreCapabilityProfile[0] : new DatastoreCapabilityProfile[] { copy(p) });
            out.add(b);
        }
        return out.toArray(new BackingStorageDetail[0]);
    }

    @Override
    public ReplicationGroupResponse createReplicationGroupForDatastore(VPCredential c, String name, String scheduleName)
            throws VPServerException {
        Ds ds = containers.get(name);
        if (ds == null) {
            throw new InvalidRequestArgumentException(404L, "No vVol datastore named " + name);
        }
        if (!isvVolReplicationEnabled(c)) {
            throw new InvalidRequestArgumentException(400L, "vVols replication is not enabled on the VP");
        }
        for (Vol v : volsOf(ds)) {
            boolean found = false;
            for (FlexVolumeReplicationGroupMapper m : ds.replicationGroups) {
                found |= m.getFlexvolUuid().equals(v.fv.getUuid());
            }
            if (!found) {
                FlexVolumeReplicationGroupMapper m = new FlexVolumeReplicationGroupMapper();
                m.setFlexvolName(v.fv.getName());
                m.setFlexvolUuid(v.fv.getUuid());
                m.setReplicationGroupName("rg_" + name + "_" + v.fv.getName() + "_" + scheduleName);
                m.setReplicationGroupUuid(UUID.randomUUID().toString());
                m.setReplicationGroupState("SOURCE");
                ds.replicationGroups.add(m);
            }
        }
        ds.c.setReplicationSchedule(scheduleName);
        ReplicationGroupResponse r = new ReplicationGroupResponse();
        r.setFlexVolumeReplicationGroupMapperList(new ArrayList<>(ds.replicationGroups));
        return r;
    }

    // ---------------------------------------------------------------- hosts

    @Override
    public List<EsxHost> getHostsList(VPCredential c, String destinationMoref, VCIdentifier vc, String protocol) throws VPServerException {
        if (blank(destinationMoref) || !destinationMoref.contains("-")) {
            throw fail("ApiImpl#getHostsByMoref: invalid moref " + destinationMoref);
        }
        List<EsxHost> out = new ArrayList<>();
        for (Host h : hostsUnder(destinationMoref)) {
            if (blank(protocol) || h.protocols.contains(protocol.toUpperCase())) {
                out.add(h.host);
            }
        }
        return out;
    }

    @Override
    public List<EsxHost> badProtocolHosts(VPCredential c, String targetMoref, String protocol, VCIdentifier vc) {
        List<EsxHost> out = new ArrayList<>();
        for (Host h : hostsUnder(targetMoref)) {
            if (!blank(protocol) && !h.protocols.contains(protocol.toUpperCase())) {
                out.add(h.host);
            }
        }
        return out;
    }

    @Override
    public boolean checkIFHostSupportsNVMeProtocol(VPCredential c, String targetMoref, VCIdentifier vc) {
        List<Host> under = hostsUnder(targetMoref);
        for (Host h : under) {
            if (!h.protocols.contains("NVME")) {
                return false;
            }
        }
        return !under.isEmpty();
    }

    @Override
    public List<EsxHost> getVvolDsUnmountedHosts(VPCredential c, String datastoreMoref, VCIdentifier vc, VCIdentifier hostVc)
            throws VPServerException {
        Ds ds = dsByMorefOrFail(datastoreMoref, vc);
        List<EsxHost> out = new ArrayList<>();
        for (Host h : hosts.values()) {
            if (!ds.hosts.contains(h.host.getMoref()) && (ds.c.getProtocol() == null || h.protocols.contains(ds.c.getProtocol()))) {
                out.add(h.host);
            }
        }
        return out;
    }

    private String mount(Ds ds, String hostMoref) {
        Host h = hosts.get(hostMoref);
        if (h == null && !hosts.isEmpty()) {
            return "Host " + hostMoref + " not found";
        }
        if (h != null && ds.c.getProtocol() != null && !h.protocols.contains(ds.c.getProtocol())) {
            return "Host " + h.host.getName() + " does not support " + ds.c.getProtocol();
        }
        ds.hosts.add(hostMoref);
        return null;
    }

    @Override
    public List<String> mountVvolDatastoreByMorefToHosts(VPCredential c, String datastoreMoref, List<String> hostMorefs, VCIdentifier vc)
            throws VPServerException {
        Ds ds = dsByMorefOrFail(datastoreMoref, vc);
        List<String> errors = new ArrayList<>();
        for (String h : hostMorefs) {
            String error = mount(ds, h);
            if (error != null) {
                errors.add(error);
            }
        }
        return errors;
    }

    @Override
    public List<String> mountVvolDatastoreOnHost(VPCredential c, String hostMoref, String name, String containerId, VCIdentifier vc)
            throws VPServerException {
        Ds ds = ds(name);
        if (!blank(containerId) && !containerId.equals(String.valueOf(ds.c.getId())) && !containerId.equals(ds.c.getUuid())) {
            throw fail("Container " + containerId + " is not datastore " + name);
        }
        if (!ds.morefByVc.containsKey(vcKey(vc))) {
            ds.morefByVc.put(vcKey(vc), "datastore-" + nextMoref++);
        }
        List<String> errors = new ArrayList<>();
        String error = mount(ds, hostMoref);
        if (error != null) {
            errors.add(error);
        }
        return errors;
    }

    @Override
    public boolean unmountVvolDatastoreOnHost(VPCredential c, String hostMoref, String datastoreMoref, VCIdentifier vc)
            throws VPServerException {
        return dsByMorefOrFail(datastoreMoref, vc).hosts.remove(hostMoref);
    }

    @Override
    public boolean unmountVvolDatastoreOnAllHosts(VPCredential c, String datastoreMoref, VCIdentifier vc) throws VPServerException {
        dsByMorefOrFail(datastoreMoref, vc).hosts.clear();
        return true;
    }

    @Override
    public boolean unmountVvolDatastoreOnAllHostsAllVcenters(VPCredential c, String name) throws VPServerException {
        Ds ds = ds(name);
        refuseIfVvols(name);
        ds.hosts.clear();
        return true;
    }

    // ---------------------------------------------------------------- vVols

    @Override
    public void importVVol(VPCredential c, VMVVolData vm, VCIdentifier vc) throws VPServerException {
        if (vm == null || blank(vm.getVMW_vmID())) {
            throw fail("A VM id is required");
        }
        for (VVolData d : vm.getVvols() == null ? new ArrayList<VVolData>() : vm.getVvols()) {
            if (!blank(d.getDatastoreName()) && !containers.containsKey(d.getDatastoreName())) {
                throw fail("No vVol datastore named " + d.getDatastoreName());
            }
        }
        vms.put(vm.getVMW_vmID(), vm);
        for (VVolData d : vm.getVvols() == null ? new ArrayList<VVolData>() : vm.getVvols()) {
            String uuid = blank(d.getUuid()) ? UUID.randomUUID().toString() : d.getUuid();
            VvolInformation i = new VvolInformation();
            i.setVvolUuid(uuid);
            i.setVvolType(d.getType() == null ? "DATA" : d.getType().name());
            i.setSizeInMB(d.getSize());
            i.setSpaceSetting(d.getSpaceSetting());
            i.setVmStorageProfileNames(d.getVmStorageProfileNames());
            i.setKeyValuePairs(d.getKeyValuePairs() == null ? new ArrayList<KeyValuePair>() : new ArrayList<>(d.getKeyValuePairs()));
            StorageLocation l = new StorageLocation();
            l.setVserverName(d.getSVMName());
            l.setFlexVolName(d.getFlexVolName());
            l.setFilePath(d.getFilePath());
            l.setDatastore(d.getDatastoreName());
            l.setDatastoreMoref(d.getDatastoreMoRef());
            l.setSan(d.isSAN());
            Ds ds = d.getDatastoreName() == null ? null : containers.get(d.getDatastoreName());
            if (ds != null) {
                l.setClusterIp(ds.c.getClusterIp());
            }
            i.setStorageLocation(l);
            vvols.put(uuid, i);
            vvolVm.put(uuid, vm.getVmName());
            if (d.getDatastoreName() != null) {
                vvolDatastore.put(uuid, d.getDatastoreName());
            }
        }
    }

    @Override
    public List<String> vvolList(VPCredential c, List<VvolSearchSpec> specs) {
        Set<String> out = new LinkedHashSet<>();
        for (Map.Entry<String, VvolInformation> e : vvols.entrySet()) {
            for (VvolSearchSpec s : specs) {
                if (matches(e.getKey(), e.getValue(), s)) {
                    out.add(e.getKey());
                }
            }
        }
        return new ArrayList<>(out);
    }

    private boolean matches(String uuid, VvolInformation i, VvolSearchSpec s) {
        StorageLocation l = i.getStorageLocation();
        boolean metadata = blank(s.getMetadataKey());
        for (KeyValuePair kv : i.getKeyValuePairs()) {
            metadata |= kv.getKey().equals(s.getMetadataKey()) && (blank(s.getMetadataValue()) || s.getMetadataValue().equals(kv.getValue()));
        }
        return metadata
                && (blank(s.getContainerName()) || s.getContainerName().equals(vvolDatastore.get(uuid)))
                && (blank(s.getVmName()) || s.getVmName().equals(vvolVm.get(uuid)))
                && (blank(s.getFlexvolName()) || s.getFlexvolName().equals(l.getFlexVolName()))
                && (blank(s.getvServerName()) || s.getvServerName().equals(l.getVserverName()))
                && (blank(s.getClusterIp()) || s.getClusterIp().equals(l.getClusterIp()))
                && (blank(s.getType()) || s.getType().equalsIgnoreCase(i.getVvolType()))
                && (s.isIncludeHosed() || !i.isEffectivelyHosed());
    }

    @Override
    public List<VvolInformation> vvolListInformation(VPCredential c, List<String> uuids) throws VPServerException {
        List<VvolInformation> out = new ArrayList<>();
        for (String u : uuids) {
            VvolInformation i = vvols.get(u);
            if (i == null) {
                throw fail("No vVol with uuid " + u);
            }
            Ds ds = containers.get(vvolDatastore.get(u));
            if (ds != null) { // its profile: the one its VM storage profile names, else its datastore's default
                i.setComplianceMessage(compliance(ds, profileNamed(i.getVmStorageProfileNames()), i.getStorageLocation().getFlexVolName()));
            }
            out.add(i);
        }
        return out;
    }

    // ---------------------------------------------------------------- reports

    /** The first-release metric report: the V2 report's capacity figures in the framework's first-release beans. */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T VVolPerformanceMetricDetails(VPCredential c) {
        PerformanceMetricV2 v2 = vvolPerformanceMetricReportDetails(c, false);
        PerformanceMetric m = new PerformanceMetric();
        m.setDatasourceIp(v2.getDatasourceIp());
        m.setDatasourcePort(v2.getDatasourcePort());
        m.setTimeStamp(v2.getTimeStamp());
        m.setNextRefreshTime(v2.getNextRefreshTime());
        m.setLastUpdated(v2.getLastUpdated());
        m.setDatastoreUsed(v2.getDatastoreUsed());
        m.setDatastoreFree(v2.getDatastoreFree());
        m.setLogicalUsedSpace(v2.getLogicalUsedSpace());
        m.setPhysicalUsedSpace(v2.getPhysicalUsedSpace());
        TopDataStoreInfo all = new TopDataStoreInfo();
        all.setAsc(new ArrayList<>());
        all.setDesc(new ArrayList<>());
        for (DataStoreInfoV2 d : v2.getDatastoreCapacity().getAll().getAsc()) {
            DataStoreInfo i = new DataStoreInfo();
            i.setName(d.getName());
            i.setMoref(d.getMoref());
            i.setType(d.getType());
            i.setSubType(d.getSubType());
            i.setTotalCapacity(d.getTotalCapacity());
            i.setFreeCapacity(d.getFreeCapacity());
            i.setUsedCapacity(d.getUsedCapacity());
            i.setFreePercentage(d.getFreePercentage());
            i.setUsedPercentage(d.getUsedPercentage());
            i.setAccessible(d.isAccessible());
            all.getAsc().add(i);
            all.getDesc().add(0, i);
        }
        all.setCount(all.getAsc().size());
        TopDatastoreEntities capacity = new TopDatastoreEntities();
        capacity.setAll(all);
        m.setDatastoreCapacity(capacity);
        TopVMEntities committed = new TopVMEntities();
        committed.setAsc(new ArrayList<>());
        committed.setDesc(new ArrayList<>());
        for (VirtualMachineInfoV2 v : v2.getVmCommittedCapacity().getAsc()) {
            VirtualMachineInfo i = new VirtualMachineInfo();
            i.setName(v.getName());
            i.setMoref(v.getMoref());
            i.setType(v.getType());
            i.setCommittedCapacity(v.getCommittedCapacity());
            committed.getAsc().add(i);
            committed.getDesc().add(0, i);
        }
        committed.setCount(committed.getAsc().size());
        m.setVmCommittedCapacity(committed);
        return (T) m;
    }

    @Override
    public PerformanceMetricV2 vvolPerformanceMetricDetailsV2(VPCredential c) {
        return vvolPerformanceMetricReportDetails(c, false);
    }

    /**
     * Capacity figures come from the datastores' volumes and the vVols imported into them; the stand-in
     * moves no data, so the I/O figures (IOPS, latency, throughput) are zero and their top lists empty.
     */
    @Override
    public PerformanceMetricV2 vvolPerformanceMetricReportDetails(VPCredential c, boolean live) {
        PerformanceMetricV2 m = new PerformanceMetricV2();
        String address = settings.getProperty("vp.address", "127.0.0.1:9083");
        m.setDatasourceIp(address.substring(0, address.lastIndexOf(':')));
        m.setDatasourcePort(Integer.parseInt(address.substring(address.lastIndexOf(':') + 1)));
        long now = System.currentTimeMillis();
        m.setTimeStamp(now);
        m.setNextRefreshTime(now + 600000L);
        m.setLastUpdated(new java.util.Date(now).toString());
        List<DataStoreInfoV2> infos = new ArrayList<>();
        long used = 0;
        long free = 0;
        for (Ds ds : containers.values()) {
            DataStoreInfoV2 d = new DataStoreInfoV2();
            d.setName(ds.c.getName());
            d.setMoref(ds.morefByVc.isEmpty() ? null : ds.morefByVc.values().iterator().next());
            d.setType("VVOL");
            d.setSubType(ds.c.getProtocol());
            long total = 0;
            long avail = 0;
            for (Vol v : volsOf(ds)) {
                total += v.fv.getSize();
                avail += v.fv.getSizeAvailable();
            }
            for (Map.Entry<String, String> e : vvolDatastore.entrySet()) {
                if (e.getValue().equals(ds.c.getName())) {
                    avail -= vvols.get(e.getKey()).getSizeInMB() * MB;
                }
            }
            d.setTotalCapacity(total);
            d.setFreeCapacity(avail);
            d.setUsedCapacity(total - avail);
            d.setFreePercentage(total == 0 ? 0 : 100.0 * avail / total);
            d.setUsedPercentage(total == 0 ? 0 : 100.0 * (total - avail) / total);
            d.setIops(0.0);
            d.setLatency(0.0);
            d.setAccessible(!ds.hosts.isEmpty());
            infos.add(d);
            used += total - avail;
            free += avail;
        }
        m.setDatastoreUsed(used);
        m.setDatastoreFree(free);
        m.setLogicalUsedSpace(used);
        m.setPhysicalUsedSpace(used);
        TopDataStoreInfoV2 all = new TopDataStoreInfoV2();
        infos.sort(Comparator.comparingLong(DataStoreInfoV2::getUsedCapacity));
        all.setAsc(new ArrayList<>(infos));
        List<DataStoreInfoV2> desc = new ArrayList<>(infos);
        java.util.Collections.reverse(desc);
        all.setDesc(desc);
        all.setCount(infos.size());
        TopDatastoreEntitiesV2 capacity = new TopDatastoreEntitiesV2();
        capacity.setAll(all);
        m.setDatastoreCapacity(capacity);
        TopDatastorePerfMetricV2 none = new TopDatastorePerfMetricV2();
        none.setAll(emptyTop());
        m.setDatastoreIOPS(none);
        m.setDatastoreLatency(none);
        m.setReadIOPSList(new ArrayList<>());
        m.setWriteIOPSList(new ArrayList<>());
        m.setTotalIOPSList(new PerformanceMetricV2.DatastoreMetrics());
        m.setLatencyList(new PerformanceMetricV2.DatastoreMetrics());
        m.setVmIOPS(emptyTop());
        m.setVmLatency(emptyTop());
        m.setVmThroughput(emptyTop());
        m.setVmLogicalSize(vmTop());
        m.setVmCommittedCapacity(vmEntities());
        m.setVmUptime(new TopVMEntitiesV2());
        return m;
    }

    private static TopPerformanceInfoV2 emptyTop() {
        TopPerformanceInfoV2 t = new TopPerformanceInfoV2();
        t.setAsc(new ArrayList<>());
        t.setDesc(new ArrayList<>());
        return t;
    }

    private long vmSize(VMVVolData vm) {
        long mb = 0;
        for (VVolData d : vm.getVvols() == null ? new ArrayList<VVolData>() : vm.getVvols()) {
            mb += d.getSize();
        }
        return mb;
    }

    private List<VMVVolData> vmsBySize() {
        List<VMVVolData> list = new ArrayList<>(vms.values());
        list.sort(Comparator.comparingLong(this::vmSize));
        return list;
    }

    private TopPerformanceInfoV2 vmTop() {
        TopPerformanceInfoV2 t = emptyTop();
        for (VMVVolData vm : vmsBySize()) {
            com.soltevo.vasa.vvol.api0_4.beans.PerformanceMetricInfoV2 i = new com.soltevo.vasa.vvol.api0_4.beans.PerformanceMetricInfoV2();
            i.setName(vm.getVmName());
            i.setMoref(vm.getVMW_vmID());
            i.setType("VM");
            i.setMetric("logicalSpace");
            i.setUnit("MB");
            i.setValue(BigDecimal.valueOf(vmSize(vm)));
            t.getAsc().add(i);
            t.getDesc().add(0, i);
        }
        t.setCount(vms.size());
        return t;
    }

    private TopVMEntitiesV2 vmEntities() {
        TopVMEntitiesV2 t = new TopVMEntitiesV2();
        t.setAsc(new ArrayList<>());
        t.setDesc(new ArrayList<>());
        for (VMVVolData vm : vmsBySize()) {
            VirtualMachineInfoV2 i = new VirtualMachineInfoV2();
            i.setName(vm.getVmName());
            i.setMoref(vm.getVMW_vmID());
            i.setType("VM");
            i.setCommittedCapacity(vmSize(vm));
            t.getAsc().add(i);
            t.getDesc().add(0, i);
        }
        t.setCount(vms.size());
        return t;
    }

    @Override
    public VMsPerfMetricsDetailsV2 getVMsPerfMetricsDetailsV2(VPCredential c, VCIdentifier vc, boolean live) {
        VMsPerfMetricsDetailsV2 d = new VMsPerfMetricsDetailsV2();
        VMPerfMetricsOrderObjV2 committed = new VMPerfMetricsOrderObjV2();
        committed.asc = new ArrayList<>();
        committed.desc = new ArrayList<>();
        for (VMVVolData vm : vmsBySize()) {
            VMPerformanceMetricsObjV2 o = new VMPerformanceMetricsObjV2();
            o.setName(vm.getVmName());
            o.setMoref(vm.getVMW_vmID());
            o.setValue(vmSize(vm));
            o.setUnit("MB");
            committed.asc.add(o);
            committed.desc.add(0, o);
        }
        d.committedCapacityMetrics = committed;
        d.logicalSpaceMetrics = committed;
        d.iopsMetrics = emptyOrder();
        d.latencyMetrics = emptyOrder();
        d.throughputMetrics = emptyOrder();
        d.uptimeMetrics = emptyOrder();
        d.vmsTotalCount = vms.size();
        d.setNextRefreshTime(System.currentTimeMillis() + 600000L);
        return d;
    }

    private static VMPerfMetricsOrderObjV2 emptyOrder() {
        VMPerfMetricsOrderObjV2 o = new VMPerfMetricsOrderObjV2();
        o.asc = new ArrayList<>();
        o.desc = new ArrayList<>();
        return o;
    }

    // ---------------------------------------------------------------- settings

    private static int[] checkThresholds(int[] t) throws VPServerException {
        if (t == null || t.length != 2 || t[0] <= 0 || t[0] >= t[1] || t[1] > 100) {
            throw fail("Thresholds must be nearly-full < full, within 1..100: " + Arrays.toString(t));
        }
        return t.clone();
    }

    @Override
    public int[] getAggregateThresholds(VPCredential c) {
        return aggregateThresholds.clone();
    }

    @Override
    public void setAggregateThresholds(VPCredential c, int[] nearlyFullAndFull) throws VPServerException {
        aggregateThresholds = checkThresholds(nearlyFullAndFull);
    }

    @Override
    public int[] getVolumeThresholds(VPCredential c) {
        return volumeThresholds.clone();
    }

    @Override
    public void setVolumeThresholds(VPCredential c, int[] nearlyFullAndFull) throws VPServerException {
        volumeThresholds = checkThresholds(nearlyFullAndFull);
    }

    @Override
    public void enableSyslog(VPCredential c, String hostName, String port, String pattern, String level, String appenderName)
            throws VPServerException {
        if (blank(hostName) || blank(appenderName)) {
            throw fail("A syslog host and an appender name are required");
        }
        syslogAppenders.put(appenderName, new String[] { hostName, port, pattern, level });
    }

    @Override
    public void disableSyslog(VPCredential c, String appenderName) throws VPServerException {
        if (syslogAppenders.remove(appenderName) == null) {
            throw fail("No syslog appender named " + appenderName);
        }
    }

    @Override
    public void VVolregisterNSLM(VPCredential c, String hostName, int port, String username, String password) throws VPServerException {
        if (blank(hostName) || blank(username)) {
            throw fail("A host name and a user name are required");
        }
        nslm = new NSLMCredential();
        nslm.setHostName(hostName);
        nslm.setPort(port);
        nslm.setUsername(username);
        nslm.setIsServiceEndpointRegistered(Boolean.TRUE);
    }

    @Override
    public void VVolunRegisterNSLM(VPCredential c) throws VPServerException {
        if (nslm == null) {
            throw fail("No service endpoint is registered");
        }
        nslm = null;
    }

    @Override
    public NSLMCredential getNSLMCredential(VPCredential c) {
        if (nslm != null) {
            return nslm;
        }
        NSLMCredential none = new NSLMCredential();
        none.setIsServiceEndpointRegistered(Boolean.FALSE);
        return none;
    }
}
