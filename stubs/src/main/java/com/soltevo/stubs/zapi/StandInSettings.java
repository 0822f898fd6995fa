// Controller stand-in: reads the settings file that seeds the controllers' state.
package com.soltevo.stubs.zapi;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import com.soltevo.stubs.zapi.StandInSystem.Aggregate;
import com.soltevo.stubs.zapi.StandInSystem.FcpAdapter;
import com.soltevo.stubs.zapi.StandInSystem.FileEntry;
import com.soltevo.stubs.zapi.StandInSystem.IGroup;
import com.soltevo.stubs.zapi.StandInSystem.Iface;
import com.soltevo.stubs.zapi.StandInSystem.IscsiSession;
import com.soltevo.stubs.zapi.StandInSystem.Lun;
import com.soltevo.stubs.zapi.StandInSystem.LunMap;
import com.soltevo.stubs.zapi.StandInSystem.QosPolicy;
import com.soltevo.stubs.zapi.StandInSystem.Qtree;
import com.soltevo.stubs.zapi.StandInSystem.SnapMirror;
import com.soltevo.stubs.zapi.StandInSystem.User;
import com.soltevo.stubs.zapi.StandInSystem.Volume;
import com.soltevo.stubs.zapi.StandInSystem.Vserver;

import netapp.manage.NaElement;

/**
 * Settings are a properties file. {@code controllers} lists the ids; every other key starts with
 * an id. See zapi/controllers.properties for the keys.
 */
public final class StandInSettings {

    /** One listening address and the system (and vserver, if any) it answers for. */
    public static class Endpoint {
        public String id;
        public String address;
        public int httpPort;
        public int httpsPort;
        public StandInSystem system;
        /** The vserver this address is limited to, or null for the whole system. */
        public String scope;
    }

    private StandInSettings() {
    }

    public static Map<String, Endpoint> load(Properties p) throws ZapiFault {
        Map<String, Endpoint> endpoints = new LinkedHashMap<>();
        List<String> ids = list(p.getProperty("controllers", ""));
        // whole systems first, so that owned vservers find their owner
        List<String> ordered = new ArrayList<>(ids);
        ordered.sort((a, b) -> Boolean.compare(p.getProperty(a + ".owner") != null, p.getProperty(b + ".owner") != null));
        for (String id : ordered) {
            Endpoint ep = new Endpoint();
            ep.id = id;
            ep.address = p.getProperty(id + ".address", "127.0.0.1");
            ep.httpPort = Integer.parseInt(p.getProperty(id + ".httpPort", "80"));
            ep.httpsPort = Integer.parseInt(p.getProperty(id + ".httpsPort", "443"));
            String name = p.getProperty(id + ".name", id);
            String owner = p.getProperty(id + ".owner");
            if (owner != null) {
                Endpoint parent = endpoints.get(owner);
                if (parent == null) {
                    throw new IllegalArgumentException(id + ".owner names unknown controller " + owner);
                }
                ep.system = parent.system;
                ep.scope = name;
                Vserver vs = new Vserver();
                vs.name = name;
                vs.uuid = p.getProperty(id + ".uuid", vs.uuid);
                vs.aggregates = list(p.getProperty(id + ".aggregates", ""));
                ep.system.vservers.put(name, vs);
            } else {
                ep.system = newSystem(p, id, name);
            }
            fill(p, id, ep.system, ep.scope);
            endpoints.put(id, ep);
        }
        return endpoints;
    }

    private static StandInSystem newSystem(Properties p, String id, String name) {
        StandInSystem s = new StandInSystem();
        s.id = id;
        s.name = name;
        s.type = p.getProperty(id + ".type", "filer");
        s.version = p.getProperty(id + ".version", s.version);
        // Unless set, systemId and serial come from the hash of the name, so two systems with the
        // same name get the same ids. A real controller's ids do not come from its name.
        s.systemId = p.getProperty(id + ".systemId", String.format("%010d", Math.abs(name.hashCode())));
        s.serial = p.getProperty(id + ".serial", String.format("SI%08d", Math.abs(name.hashCode()) % 100000000));
        s.model = p.getProperty(id + ".model", s.model);
        s.partner = p.getProperty(id + ".partner");
        s.cfEnabled = Boolean.parseBoolean(p.getProperty(id + ".cf.enabled", "false"));
        s.cfState = p.getProperty(id + ".cf.state", s.cfState);
        s.iscsiRunning = Boolean.parseBoolean(p.getProperty(id + ".iscsi.running", "true"));
        s.fcpRunning = Boolean.parseBoolean(p.getProperty(id + ".fcp.running", "true"));
        s.licences.addAll(list(p.getProperty(id + ".licences", "")));
        if ("vserver".equals(s.type)) {
            Vserver vs = new Vserver();
            vs.name = name;
            vs.uuid = p.getProperty(id + ".uuid", vs.uuid);
            s.vservers.put(name, vs);
        }
        return s;
    }

    private static void fill(Properties p, String id, StandInSystem s, String scope) throws ZapiFault {
        ApiCall boot = new ApiCall(s, scope, "settings", "settings", new NaElement("settings"));
        for (Map.Entry<String, String> e : prefixed(p, id + ".option.").entrySet()) {
            s.options.put(e.getKey(), e.getValue());
        }
        for (Map.Entry<String, Map<String, String>> e : groups(p, id + ".vserver.").entrySet()) {
            Vserver vs = new Vserver();
            vs.name = e.getKey();
            vs.uuid = e.getValue().getOrDefault("uuid", vs.uuid);
            vs.aggregates = list(e.getValue().getOrDefault("aggregates", ""));
            s.vservers.put(vs.name, vs);
        }
        for (Map.Entry<String, Map<String, String>> e : groups(p, id + ".user.").entrySet()) {
            User u = new User();
            u.name = e.getKey();
            u.password = e.getValue().getOrDefault("password", "");
            u.vserver = scope;
            u.capabilities.addAll(list(e.getValue().getOrDefault("capabilities", "*")));
            s.users.add(u);
        }
        if (s.users.stream().noneMatch(u -> java.util.Objects.equals(u.vserver, scope))) {
            User root = new User();
            root.name = "root";
            root.vserver = scope;
            root.capabilities.add("*");
            s.users.add(root);
        }
        for (Map.Entry<String, Map<String, String>> e : groups(p, id + ".aggr.").entrySet()) {
            Aggregate a = new Aggregate();
            a.name = e.getKey();
            a.sizeTotal = StandInOps.parseSize(e.getValue().getOrDefault("size", "1t"));
            a.state = e.getValue().getOrDefault("state", a.state);
            a.node = e.getValue().getOrDefault("node", s.name);
            s.aggregates.put(a.name, a);
        }
        for (Map.Entry<String, Map<String, String>> e : groups(p, id + ".vol.").entrySet()) {
            Map<String, String> v = e.getValue();
            Volume vol = StandInOps.createVolume(boot, e.getKey(), v.get("aggr"),
                    StandInOps.parseSize(v.getOrDefault("size", "10g")), v.getOrDefault("spaceReserve", "volume"));
            vol.snapReserve = Integer.parseInt(v.getOrDefault("snapReserve", "0"));
            vol.securityStyle = v.getOrDefault("securityStyle", vol.securityStyle);
            vol.sisEnabled = Boolean.parseBoolean(v.getOrDefault("sis", "false"));
            vol.state = v.getOrDefault("state", vol.state);
            if ("true".equals(v.get("root"))) {
                s.options.put("root.volume", vol.name);
            }
        }
        for (Map.Entry<String, Map<String, String>> e : groups(p, id + ".qtree.").entrySet()) {
            StandInOps.mkdirs(boot, e.getKey());
            Qtree q = new Qtree();
            q.volume = StandInOps.volumeOf(e.getKey());
            q.name = StandInOps.baseName(e.getKey());
            q.securityStyle = e.getValue().getOrDefault("security", q.securityStyle);
            s.qtrees.put(e.getKey(), q);
        }
        for (Map.Entry<String, Map<String, String>> e : groups(p, id + ".file.").entrySet()) {
            seedFile(boot, e.getKey(), e.getValue());
        }
        for (Map.Entry<String, Map<String, String>> e : groups(p, id + ".igroup.").entrySet()) {
            IGroup g = new IGroup();
            g.name = e.getKey();
            g.vserver = boot.owner();
            g.type = e.getValue().getOrDefault("type", g.type);
            g.osType = e.getValue().getOrDefault("os", g.osType);
            g.initiators.addAll(list(e.getValue().getOrDefault("initiators", "")));
            s.igroups.put(g.name, g);
        }
        for (Map.Entry<String, Map<String, String>> e : groups(p, id + ".lun.").entrySet()) {
            Map<String, String> l = e.getValue();
            FileEntry f = seedFile(boot, e.getKey(), l);
            Lun lun = StandInOps.newLun(boot, StandInOps.normalize(e.getKey()));
            lun.osType = l.getOrDefault("os", lun.osType);
            lun.spaceReserved = Boolean.parseBoolean(l.getOrDefault("reserved", "true"));
            f.ownBytes = lun.spaceReserved ? f.size : 0;
            if (l.containsKey("igroup")) {
                LunMap map = new LunMap();
                map.path = lun.path;
                map.igroup = l.get("igroup");
                map.lunId = Integer.parseInt(l.getOrDefault("lunId", "0"));
                s.lunMaps.add(map);
            }
        }
        for (Map.Entry<String, Map<String, String>> e : groups(p, id + ".export.").entrySet()) {
            NaElement rule = ApiCall.el("exports-rule-info-2", "pathname", e.getKey());
            NaElement sec = ApiCall.el("security-rule-info", "", hosts("read-write", e.getValue().get("rw")),
                    "", hosts("root", e.getValue().get("root")), "sec-flavor", null);
            sec.addNewChild("nosuid", "true");
            NaElement secRules = new NaElement("security-rules");
            secRules.addChildElem(sec);
            rule.addChildElem(secRules);
            s.exportRules.put(e.getKey(), rule);
        }
        for (Map.Entry<String, Map<String, String>> e : groups(p, id + ".if.").entrySet()) {
            Map<String, String> i = e.getValue();
            Iface iface = new Iface();
            iface.name = e.getKey();
            iface.vserver = boot.owner();
            iface.address = i.get("address");
            iface.netmask = i.getOrDefault("netmask", iface.netmask);
            // Unless set, the MAC is made from how many interfaces are already stored and from the
            // system name's hash. For example, the first interface gets 02:00:00:00:00:xx. A real
            // interface reports its hardware address.
            iface.mac = i.getOrDefault("mac", String.format("02:00:00:00:%02x:%02x", s.interfaces.size(),
                    Math.abs(s.name.hashCode()) % 256));
            iface.role = i.getOrDefault("role", iface.role);
            iface.iscsi = Boolean.parseBoolean(i.getOrDefault("iscsi", "true"));
            iface.nfs = Boolean.parseBoolean(i.getOrDefault("nfs", "true"));
            iface.kerberos = Boolean.parseBoolean(i.getOrDefault("kerberos", "false"));
            s.interfaces.put(iface.name, iface);
        }
        for (Map.Entry<String, Map<String, String>> e : groups(p, id + ".fcp.").entrySet()) {
            FcpAdapter a = new FcpAdapter();
            a.name = e.getKey();
            a.portName = e.getValue().get("portName");
            a.nodeName = e.getValue().getOrDefault("nodeName", a.portName);
            a.connectedInitiators.addAll(list(e.getValue().getOrDefault("initiators", "")));
            s.fcpAdapters.put(a.name, a);
        }
        for (Map.Entry<String, Map<String, String>> e : groups(p, id + ".iscsiSession.").entrySet()) {
            IscsiSession session = new IscsiSession();
            session.initiator = e.getValue().get("initiator");
            // Unless set, the ISID is a fixed pattern ending in the session count. Under iSCSI a
            // real ISID is chosen by the initiator.
            session.isid = e.getValue().getOrDefault("isid", "40:00:01:37:00:0" + s.iscsiSessions.size());
            // The TSIH here is simply the session's position counted from 1, so the first session
            // gets 1 and the second gets 2.
            session.tsih = s.iscsiSessions.size() + 1;
            session.iface = e.getValue().get("interface");
            session.remoteAddress = e.getValue().get("remote");
            s.iscsiSessions.add(session);
        }
        for (Map.Entry<String, Map<String, String>> e : groups(p, id + ".qos.").entrySet()) {
            QosPolicy q = new QosPolicy();
            q.name = e.getKey();
            q.vserver = boot.owner();
            q.maxThroughput = e.getValue().getOrDefault("max", q.maxThroughput);
            s.qosPolicies.put(q.name, q);
        }
        for (Map.Entry<String, Map<String, String>> e : groups(p, id + ".snapmirror.").entrySet()) {
            SnapMirror sm = new SnapMirror();
            sm.source = e.getValue().get("source");
            sm.destination = e.getValue().get("destination");
            sm.state = e.getValue().getOrDefault("state", sm.state);
            sm.status = e.getValue().getOrDefault("status", sm.status);
            sm.schedule = e.getValue().get("schedule");
            s.snapMirrors.add(sm);
        }
    }

    private static NaElement hosts(String name, String csv) {
        NaElement list = new NaElement(name);
        for (String host : list(csv == null ? "" : csv)) {
            list.addChildElem(ApiCall.el("exports-hostname-info", "name", host));
        }
        return list;
    }

    private static FileEntry seedFile(ApiCall boot, String path, Map<String, String> attrs) throws ZapiFault {
        String p = StandInOps.normalize(path);
        StandInOps.mkdirs(boot, StandInOps.parentOf(p));
        FileEntry f = StandInOps.create(boot, p, false);
        if (attrs.containsKey("data")) {
            f.data = attrs.get("data").getBytes(java.nio.charset.StandardCharsets.UTF_8);
        }
        f.size = Math.max(f.data.length, StandInOps.parseSize(attrs.getOrDefault("size", "0")));
        f.ownBytes = f.size;
        return f;
    }

    static List<String> list(String csv) {
        List<String> items = new ArrayList<>();
        for (String item : csv.split(",")) {
            if (!item.trim().isEmpty()) {
                items.add(item.trim());
            }
        }
        return items;
    }

    /** Keys under prefix, with the prefix removed. */
    private static Map<String, String> prefixed(Properties p, String prefix) {
        Map<String, String> found = new TreeMap<>();
        for (String key : p.stringPropertyNames()) {
            if (key.startsWith(prefix)) {
                found.put(key.substring(prefix.length()), p.getProperty(key).trim());
            }
        }
        return found;
    }

    /** prefix.<name>.<attr>=value grouped by name (the name may itself hold dots, e.g. a path). */
    private static Map<String, Map<String, String>> groups(Properties p, String prefix) {
        Map<String, Map<String, String>> found = new TreeMap<>();
        for (Map.Entry<String, String> e : prefixed(p, prefix).entrySet()) {
            int dot = e.getKey().lastIndexOf('.');
            if (dot > 0) {
                found.computeIfAbsent(e.getKey().substring(0, dot), k -> new LinkedHashMap<>())
                        .put(e.getKey().substring(dot + 1), e.getValue());
            }
        }
        return found;
    }
}
