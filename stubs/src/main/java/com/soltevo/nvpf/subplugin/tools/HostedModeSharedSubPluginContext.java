// Stand-in for the hosting framework's hosted-mode context: called members only.
package com.soltevo.nvpf.subplugin.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

import com.soltevo.nvpf.subplugin.tools.storage.ControllerConfiguration;
import com.soltevo.nvpf.subplugin.tools.storage.StorageConfiguration;
import com.soltevo.nvpf.subplugin.tools.storage.UsageControls;
import com.soltevo.nvpf.subplugin.tools.storage.VolumeWrapperPolicy;
import com.soltevo.nvpf.subplugin.tools.topology.VscTopology;
import com.soltevo.nvpf.subplugin.tools.vsphere.VSphereConfiguration;
import com.soltevo.nvpf.subplugin.tools.vsphere.VSpherePrivilegeServiceFactory;

import org.apache.log4j.Logger;

/**
 * The context used when the plug-in runs without a host ("hosted mode"). Everything comes from
 * the settings file hosted-mode.properties in the plug-in's data folder (see
 * SubPluginResourceManager):
 *
 * <pre>
 * controllers=c1,c2                       keys of the configured controllers
 * controller.c1.id=...                    id (default: the address); must be the id the
 *                                         controller library gives the discovered controller
 * controller.c1.type=...                  optional free text
 * controller.c1.address=127.0.0.1
 * controller.c1.port=8080                 default 443 with ssl, 80 without
 * controller.c1.ssl=false
 * controller.c1.username=admin
 * controller.c1.password=secret
 * controller.c1.usage.locked=false        usage controls: set only if some usage.* key is given
 * controller.c1.usage.aggregates=aggr1,aggr2
 * controller.c1.usage.interfaces=10.0.0.1
 * controller.c1.usage.volumes=vol1
 * controller.c1.wrapper.create=false      volume-wrapper policy: set only if some wrapper.* key is given
 * controller.c1.wrapper.deleteIfLastLun=false
 * controller.c1.wrapper.reserveSpace=false
 * controller.c1.wrapper.thinClones=true
 * controller.c1.wrapper.buffer=5
 * controller.c1.privileges=a,b            the user's privilege ids there; if left out the set is
 *                                         empty and the post-processor is called with direct=false
 * vcenter.url=https://127.0.0.1:8989/sdk  the vCenter served and the plug-in's login there
 * vcenter.username=...
 * vcenter.password=...
 * vp.address=127.0.0.1:9083               the VASA provider and the login on it
 * vp.username=...
 * vp.password=...
 * </pre>
 *
 * Usage controls and volume-wrapper policies changed through the storage configuration are
 * written back to the file.
 */
public class HostedModeSharedSubPluginContext implements SharedSubPluginContext {
    private static final Logger logger = Logger.getLogger(HostedModeSharedSubPluginContext.class);
    public static final String SETTINGS_FILE = "hosted-mode.properties";

    private final File file;
    private final Properties props;
    private final StorageConfiguration storageConfiguration;
    private final VSpherePrivilegeServiceFactory privilegeServiceFactory = new VSpherePrivilegeServiceFactory();

    public static SharedSubPluginContext create() {
        return create(null);
    }

    public static SharedSubPluginContext create(ControllerPostProcessor postProcessor) {
        return new HostedModeSharedSubPluginContext(
                SubPluginResourceManager.getInstance().getFileResource(SETTINGS_FILE), postProcessor);
    }

    private HostedModeSharedSubPluginContext(File file, ControllerPostProcessor postProcessor) {
        this.file = file;
        this.props = new Properties();
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                props.load(in);
            } catch (IOException e) {
                logger.error("Unable to read " + file, e);
            }
        } else {
            logger.warn("No hosted-mode settings at " + file.getAbsolutePath() + "; no controllers configured");
        }
        List<ControllerConfiguration> configs = new ArrayList<ControllerConfiguration>();
        for (String key : list(props.getProperty("controllers"))) {
            String p = "controller." + key + ".";
            ControllerConfiguration c = new ControllerConfiguration();
            c.setAddress(props.getProperty(p + "address"));
            c.setId(props.getProperty(p + "id", c.getAddress()));
            c.setType(props.getProperty(p + "type"));
            c.setSsl(Boolean.parseBoolean(props.getProperty(p + "ssl", "false")));
            c.setPort(Integer.parseInt(props.getProperty(p + "port", c.isSsl() ? "443" : "80").trim()));
            c.setUsername(props.getProperty(p + "username"));
            c.setPassword(props.getProperty(p + "password"));
            if (hasKeyStarting(p + "usage.")) {
                UsageControls u = new UsageControls();
                u.setLocked(Boolean.parseBoolean(props.getProperty(p + "usage.locked", "false")));
                u.getUsableAggregateNames().addAll(list(props.getProperty(p + "usage.aggregates")));
                u.getUsableInterfaceNames().addAll(list(props.getProperty(p + "usage.interfaces")));
                u.getUsableVolumeNames().addAll(list(props.getProperty(p + "usage.volumes")));
                c.setUsageControls(u);
            }
            if (hasKeyStarting(p + "wrapper.")) {
                VolumeWrapperPolicy w = new VolumeWrapperPolicy();
                w.setCreateVolumeWrapper(Boolean.parseBoolean(props.getProperty(p + "wrapper.create", "false")));
                w.setDeleteVolumeIfLastLun(Boolean.parseBoolean(props.getProperty(p + "wrapper.deleteIfLastLun", "false")));
                w.setReserveVolumeSpace(Boolean.parseBoolean(props.getProperty(p + "wrapper.reserveSpace", "false")));
                w.setThinProvisionVolumeClones(Boolean.parseBoolean(props.getProperty(p + "wrapper.thinClones", "true")));
                w.setVolumeWrapperBuffer(Integer.parseInt(props.getProperty(p + "wrapper.buffer", "5").trim()));
                c.setVolumeWrapperPolicy(w);
            }
            String privileges = props.getProperty(p + "privileges");
            c.getUserPrivileges().addAll(list(privileges));
            if (postProcessor != null) {
                postProcessor.postProcess(c, privileges != null);
            }
            configs.add(c);
            logger.debug("Hosted mode controller " + key + ": " + c);
        }
        storageConfiguration = new StorageConfiguration(configs, this::save);
    }

    private boolean hasKeyStarting(String prefix) {
        for (String name : props.stringPropertyNames()) {
            if (name.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    private static List<String> list(String value) {
        List<String> out = new ArrayList<String>();
        if (value != null) {
            for (String s : Arrays.asList(value.split(","))) {
                if (!s.trim().isEmpty()) {
                    out.add(s.trim());
                }
            }
        }
        return out;
    }

    /** Writes the usage controls and volume-wrapper policies back to the settings file. */
    private synchronized void save(Collection<ControllerConfiguration> configs) {
        for (String key : list(props.getProperty("controllers"))) {
            String p = "controller." + key + ".";
            String id = props.getProperty(p + "id", props.getProperty(p + "address"));
            for (ControllerConfiguration c : configs) {
                if (c.getId() == null || !c.getId().equals(id)) {
                    continue;
                }
                UsageControls u = c.getUsageControls();
                if (u != null) {
                    props.setProperty(p + "usage.locked", String.valueOf(u.isLocked()));
                    props.setProperty(p + "usage.aggregates", String.join(",", u.getUsableAggregateNames()));
                    props.setProperty(p + "usage.interfaces", String.join(",", u.getUsableInterfaceNames()));
                    props.setProperty(p + "usage.volumes", String.join(",", u.getUsableVolumeNames()));
                }
                VolumeWrapperPolicy w = c.getVolumeWrapperPolicy();
                if (w != null) {
                    props.setProperty(p + "wrapper.create", String.valueOf(w.isCreateVolumeWrapper()));
                    props.setProperty(p + "wrapper.deleteIfLastLun", String.valueOf(w.isDeleteVolumeIfLastLun()));
                    props.setProperty(p + "wrapper.reserveSpace", String.valueOf(w.isReserveVolumeSpace()));
                    props.setProperty(p + "wrapper.thinClones", String.valueOf(w.isThinProvisionVolumeClones()));
                    props.setProperty(p + "wrapper.buffer", String.valueOf(w.getVolumeWrapperBuffer()));
                }
            }
        }
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            props.store(out, "hosted-mode settings");
        } catch (IOException e) {
            logger.error("Unable to write " + file, e);
        }
    }

    @Override
    public StorageConfiguration getStorageConfiguration() {
        return storageConfiguration;
    }

    /** The vCenter of the settings, or null when vcenter.url is not set. */
    @Override
    public VSphereConfiguration getVSphereConfiguration() {
        String url = props.getProperty("vcenter.url");
        if (url == null || url.trim().isEmpty()) {
            logger.warn("vcenter.url is not set in " + file);
            return null;
        }
        try {
            return new VSphereConfiguration(new URL(url.trim()), props.getProperty("vcenter.username"),
                    props.getProperty("vcenter.password"));
        } catch (MalformedURLException e) {
            throw new IllegalStateException("Bad vcenter.url in " + file + ": " + url, e);
        }
    }

    @Override
    public VSpherePrivilegeServiceFactory getVSpherePrivilegeServiceFactory() {
        return privilegeServiceFactory;
    }

    /** The VASA provider of the settings, or null when vp.address is not set. */
    @Override
    public VscTopology getVscTopology() {
        String address = props.getProperty("vp.address");
        if (address == null || address.trim().isEmpty()) {
            return null;
        }
        return new VscTopology(address.trim(), props.getProperty("vp.username"), props.getProperty("vp.password"));
    }
}
