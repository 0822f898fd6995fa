/*
 * Loads provisioning settings into a single shared object. The constructor imports an XML
 * preferences file into a java.util.prefs node. If that fails it falls back to an SDK file or a
 * classpath copy, then configures log4j from a file named in those preferences. It then reads each
 * key into a typed field and replaces out-of-range numbers with fixed fallbacks. getInstance
 * builds the object on first use and loadPreferences rebuilds it, so the static file name must be
 * set before either runs. Getters and setters touch only the in-memory fields, while
 * writePreferences exports the preference node back to the same file.
 */
package com.soltevo.kamino.server.duplicator;

import com.google.common.collect.Sets;
import com.soltevo.nvpf.subplugin.tools.SubPluginResourceManager;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * This class controls options for use of the provisioner.
 */
public class UserPreferences {

  /**
   * Static so setPrefFileName can change it before construction. The constructor reads it, and
   * writePreferences reads it again at call time, so a change after construction redirects the
   * export without changing what was loaded.
   */
  private static String prefFileName = "kaminoprefs.xml";
  /**
   * Fallback file looked up by loadSdkPrefs, first through the sub-plugin resource manager and
   * then on the system classpath.
   */
  private final String sdkPrefFileName = "kaminosdkprefs.xml";
  /**
   * Every key in the constructor is read from this node after the import, and writePreferences
   * exports this node and its children.
   */
  private final Preferences prefs;
  // default networks to not mount NFS on
  private Set<String> notMountNfsNets;
  // default networks to not mount iSCSI on
  private Set<String> notMountIscsiNets;
  // The preferred address family to use for datastore provision mount
  private String preferInetFamilyForDatastoreProvisionMount;
  /**
   * Canonical spellings stored in preferInetFamilyForDatastoreProvisionMount; the preference text
   * is matched against them ignoring case.
   */
  public final String IPv6_INET_FAMILY = "IPv6";
  public final String IPv4_INET_FAMILY = "IPv4";
  public final String NONE_INET_FAMILY = "NONE";
  /**
   * Four rows of {option name, value}, filled by setPref at indexes 0 to 3 in the order nosnap,
   * no_atime_update, minra, fractional_reserve. Values stay strings such as "on", "off" or "0".
   */
  private String[][] volOptions = new String[4][2];
  private boolean volSisEnable = true;
  private boolean volInlineCompressionEnable = false;
  private int volSnapReserve = 0;
  private int copyThreads = 2;
  /**
   * Has no initializer, so it starts at 0. When the key is absent that 0 fails the 1 to 16 check
   * in the constructor and 10 is used.
   */
  private int powerOffThreads;
  private boolean checkPossibleCrossMount = true;
  private boolean onlyOffline = false;
  private boolean onlyUnreg = false;
  private boolean destroyParentIfLastClone = false;
  private boolean destroyVolIfLastLun = false;
  /**
   * Not read from the preferences node, so tryToLimitIscsiSendTargets() returns this initializer
   * value.
   */
  private boolean tryToLimitIscsiSendTargets = true;
  private boolean autoAddIscsiSendTargets = true;
  private boolean serialResigStrategy = true;
  private boolean copyNvramFile = false;
  private boolean encodeCustSpecUTF8 = true;
  private boolean exportToAllVmKernelNics = false;
  private boolean ignoreMissingPrivilegeConfig = false;
  private boolean ignoreMissingPrivilegeRedeploy = false;
  private boolean ignoreMissingPrivilegeProvision = false;
  private int minLunVolBuffer = 5;
  private float lunVolBufferOverheadPercentage = 0.6f;
  private boolean ignoreControllerVersion;
  private boolean checkAlignment = true;
  private boolean sanStorageServicePreferISCSI = false;
  /**
   * Milliseconds: five minutes is 300000, the value used when the key is absent.
   */
  private long snapMirrorIdleCheckTimeout = TimeUnit.MINUTES.toMillis(5);
  private boolean fallBackToNdmpCopy = true;
  private int fallBackThreshold = 0;
  private long controllerValidationTimeout = 300;
  private int cModeReclaimThreads = 2;
  private int wrapperVolAutoGrowIncPercent = 5;
  private int wrapperVolAutoGrowMaxMultiplier = 2;
  private boolean quiesceIfPoweredOn = true;
  private boolean useUnquiescedOK = true;
  private int sisCloneGbPerSecond = 3;
  private boolean cloneFromSource = true;
  private String unmapPriority = "low";
  private boolean isFlexGroupSupported = false;
  private boolean isAutoGrowSupported = true;
  private String autoGrowMode = "grow_shrink";
  private float isAutoGrowThresholdPercentage = 120;
  private boolean skipOptimalLifSelection = false;
  /**
   * When true, each value read in the constructor is put back into the node after validation, so a
   * later writePreferences exports the effective values including defaults. It is false as
   * initialized.
   */
  private boolean writePref = false;

  private static final Logger logger = Logger.getLogger(UserPreferences.class);

  /**
   * Shared instance returned by getInstance; loadPreferences replaces it with a newly built
   * object.
   */
  private static UserPreferences uniqueInstance;

  private int lunVolBuffer = 5;
  private boolean useThickForVolThatContainLun = false;
  private boolean useThinForVolClone = true;
  private Set<String> nfsMountNets;
  private String offtapZapiTimeout;
  private Set<String> iscsiMountNets;
  private boolean mountUsingHostname;
  private boolean isUseAlua;
  private String aggrSizeReductionPercentage;

  /**
   * Builds every setting in a fixed order. First the XML preferences file is imported into the
   * user-root "com.soltevo.kamino" node, then each key is read back from that node. A key that is
   * absent keeps the field's initializer value. Importing must come first, or every read would see
   * only the defaults.
   */
  private UserPreferences() {
    logger.debug("Enter UserPreferences");
    prefs = Preferences.userRoot().node("com.soltevo.kamino");
    try {
      // If opening the stream throws FileNotFoundException, control moves to the SDK file instead
      // of the main one.
      File prefFile = SubPluginResourceManager.getInstance().getFileResource(prefFileName);
      FileInputStream fis = new FileInputStream(prefFile);
      // Imported entries land in the nodes named inside the XML document, and the reads below use
      // prefs, so only entries placed under that node take effect.
      Preferences.importPreferences(fis);
      logger.debug("UserPreferences uses a path of " + prefFile + ".");
      fis.close();

    } catch (FileNotFoundException fnfe) {

      // If no config, try sdk config.
      loadSdkPrefs();

    } catch (Exception ex) {

      // Any other exception is only logged and no fallback is tried, so later reads see whatever
      // the node already holds, or the field defaults.
      logger.error("Unable to load user preferences", ex);

    } catch (Error error) {

      // An Error, such as the resource manager class failing to load, sends control to the
      // classpath copy of the main file rather than the SDK file.
      logger.error("Failed to load SubPluginResourceManager", error);
      loadFromClasspath();
    }

    // ---- Set up log4j props
    // ----
    String key = null;
    key = "log4j.config.file";
    // Name of the log4j properties file, resolved first through the resource manager and then on
    // the system classpath.
    String log4jFileName = prefs.get(key, "log4j.properties");

    try {
      File log4jFile = SubPluginResourceManager.getInstance().getFileResource(log4jFileName);

      // Throwing here routes a missing file into the classpath branch of the catch below, the same
      // path taken when the resource manager throws an exception.
      if (!log4jFile.exists()) {
        throw new FileNotFoundException(log4jFileName + " does not exist.");
      }

      logger.debug("Configuring log4j using " + log4jFile.getAbsolutePath());
      // prettyPrint can throw while reading; in this first attempt that also lands in the
      // classpath branch even though the file exists.
      logger.debug(prettyPrint(log4jFile));
      // configureAndWatch also re-reads the file when it changes, so later edits to the log4j file
      // alter logging without a restart.
      PropertyConfigurator.configureAndWatch(log4jFile.getAbsolutePath());

      // Written back only when writePref is true; every key below follows the same pattern.
      if (writePref) {
        prefs.put(key, log4jFileName);
      }
    } catch (Exception fnfe) {

      try {
        // getSystemResource returns null when the name is not on the classpath, and that case only
        // logs a warning, so no configuration is applied here.
        URL log4jURL = ClassLoader.getSystemResource(log4jFileName);
        if (log4jURL != null) {
          File log4jFile = new File(log4jURL.getFile());
          logger.debug("Configuring log4j using " + log4jFile.getAbsolutePath());
          logger.debug(prettyPrint(log4jFile));
          PropertyConfigurator.configureAndWatch(log4jFile.getAbsolutePath());

          if (writePref) {
            prefs.put(key, log4jFileName);
          }
        } else {
          logger.warn("WARNING: Unable to find " + log4jFileName + " on the classpath.");
        }
      } catch (Exception ex) {

        logger.error("Error loading log4j properties, will use defaults: " + ex.getMessage());
      }
    } catch (Error error) {

      // An Error from the resource manager skips the classpath fallback that exceptions get.
      logger.error("Failed to load SubPluginResourceManager", error);
    }

    key = "default.controller.connection.timeout";
    // Kept as raw text and not parsed; getZapiTimeout returns "360" when the key is absent.
    offtapZapiTimeout = prefs.get(key, "360");
    if (writePref) {
      prefs.put(key, offtapZapiTimeout);
    }

    key = "default.aggregate.size.reduction.percentage";
    aggrSizeReductionPercentage = prefs.get(key, "3");
    if (writePref) {
      prefs.put(key, aggrSizeReductionPercentage);
    }

    // Override option for the preferred address family to use for datastore
    key = "default.override.option.provision.mount.datastore.address.family";
    // Matched ignoring case, so "ipv6" becomes "IPv6". A value matching none of the three leaves
    // the field null.
    String preferAddressFamily = prefs.get(key, NONE_INET_FAMILY);
    if (preferAddressFamily.equalsIgnoreCase(IPv4_INET_FAMILY)) {
      preferInetFamilyForDatastoreProvisionMount = IPv4_INET_FAMILY;
    } else if (preferAddressFamily.equalsIgnoreCase(IPv6_INET_FAMILY)) {
      preferInetFamilyForDatastoreProvisionMount = IPv6_INET_FAMILY;
    } else if (preferAddressFamily.equalsIgnoreCase(NONE_INET_FAMILY)) {
      preferInetFamilyForDatastoreProvisionMount = NONE_INET_FAMILY;
    }
    if (writePref) {
      prefs.put(key, preferInetFamilyForDatastoreProvisionMount);
    }

    // A new set on each construction, so a rebuilt instance never shares entries with an older
    // one.
    notMountNfsNets = new HashSet<String>();
    key = "default.restrict.nfs.mount.networks";
    String noNfsNetsString = prefs.get(key, "NONE");
    String[] noNfsNets = noNfsNetsString.split(";");
    if (noNfsNets != null) {
      for (String address : noNfsNets) {
        if (address.matches("[0-9]+\\.[0-9]+\\.[0-9]+\\.[0-9]+")) {
          notMountNfsNets.add(address);
        } else if (address.contains(":")) {
          try {
            Inet6Address inet6Address = (Inet6Address) InetAddress.getByName(address);
            notMountNfsNets.add(inet6Address.getHostAddress());
          } catch (UnknownHostException ex) {
            logger.error("Failed to get IPv6 address", ex);
          } catch (ClassCastException ex) {
            logger.error("Not a valid IPv6 address", ex);
          }
        }
      }
    }
    // The original string is written back, not the parsed set, so dropped entries survive an
    // export.
    if (writePref) {
      prefs.put(key, noNfsNetsString);
    }
    // Parsed exactly like the NFS restrict list, into a separate set.
    notMountIscsiNets = new HashSet<String>();
    key = "default.restrict.iscsi.mount.networks";
    String noIscsiNetsString = prefs.get(key, "NONE");
    String[] noIscsiNets = noIscsiNetsString.split(";");
    if (noIscsiNets != null) {
      for (String address : noIscsiNets) {
        if (address.matches("[0-9]+\\.[0-9]+\\.[0-9]+\\.[0-9]+")) {
          notMountIscsiNets.add(address);
        } else if (address.contains(":")) {
          try {
            Inet6Address inet6Address = (Inet6Address) InetAddress.getByName(address);
            notMountIscsiNets.add(inet6Address.getHostAddress());
          } catch (UnknownHostException ex) {
            logger.error("Failed to get IPv6 address", ex);
          } catch (ClassCastException ex) {
            logger.error("Not a valid IPv6 address", ex);
          }
        }
      }
    }
    if (writePref) {
      prefs.put(key, noIscsiNetsString);
    }

    key = "default.create.autoAddIscsiSendTargets";
    // Boolean reads fall back to the current field value, so the initializer is the default. A
    // stored value other than "true" or "false" (ignoring case) also yields that default.
    autoAddIscsiSendTargets = prefs.getBoolean(key, autoAddIscsiSendTargets);
    logger.debug(key + ": " + autoAddIscsiSendTargets);
    if (writePref) {
      prefs.putBoolean(key, autoAddIscsiSendTargets);
    }

    key = "default.create.SanStorageServicePerferISCSI";
    sanStorageServicePreferISCSI = prefs.getBoolean(key, sanStorageServicePreferISCSI);
    logger.debug(key + ": " + sanStorageServicePreferISCSI);
    if (writePref) {
      prefs.putBoolean(key, sanStorageServicePreferISCSI);
    }

    key = "default.create.copyNvramFile";
    copyNvramFile = prefs.getBoolean(key, copyNvramFile);
    logger.debug(key + ": " + copyNvramFile);
    if (writePref) {
      prefs.putBoolean(key, copyNvramFile);
    }

    key = "default.create.encodeCustSpecUTF8";
    encodeCustSpecUTF8 = prefs.getBoolean(key, encodeCustSpecUTF8);
    logger.debug(key + ": " + encodeCustSpecUTF8);
    if (writePref) {
      prefs.putBoolean(key, encodeCustSpecUTF8);
    }

    key = "default.create.exportToAllVmKernelNics";
    exportToAllVmKernelNics = prefs.getBoolean(key, exportToAllVmKernelNics);
    logger.debug(key + ": " + exportToAllVmKernelNics);
    if (writePref) {
      prefs.putBoolean(key, exportToAllVmKernelNics);
    }

    // ---- Get volume creation options from file or defaults
    // ----
    // Defaults
    setPref(prefs, volOptions, "default.create.volume.option.nosnap", "nosnap", "off", 0);
    // Each call fills one row of volOptions. The index must stay below 4, the array's row count,
    // or an ArrayIndexOutOfBoundsException stops construction.
    setPref(prefs, volOptions, "default.create.volume.option.no_atime_update", "no_atime_update", "on", 1);
    setPref(prefs, volOptions, "default.create.volume.option.minra", "minra", "off", 2);
    setPref(prefs, volOptions, "default.create.volume.option.fractional_reserve", "fractional_reserve", "0", 3);
    key = "default.create.volume.option.sis";
    volSisEnable = prefs.getBoolean(key, volSisEnable);
    logger.debug(key + ": " + volSisEnable);
    if (writePref) {
      prefs.putBoolean(key, volSisEnable);
    }

    key = "default.create.volume.option.inline.compression";
    volInlineCompressionEnable = prefs.getBoolean(key, volInlineCompressionEnable);
    logger.debug(key + ": " + volInlineCompressionEnable);
    if (writePref) {
      prefs.putBoolean(key, volInlineCompressionEnable);
    }

    key = "default.create.volume.snapreserve";
    // Accepted range is 0 to 100 inclusive, so 150 is logged as an error and replaced by 0. getInt
    // also returns the default when the stored text is not an integer.
    volSnapReserve = prefs.getInt(key, volSnapReserve);
    if (volSnapReserve >= 0 && volSnapReserve <= 100) {
      logger.info(key + "=" + volSnapReserve);
    } else {
      logger.error(volSnapReserve + " is not valid for " + key + ".  Must be 0-100.");
      volSnapReserve = 0;
    }
    if (writePref) {
      prefs.putInt(key, volSnapReserve);
    }

    // LUN reference count multiflexers - enable this to use thick volumes
    // for volumes with lun,
    // enable this to use thin volumes for clonevoumes
    key = "default.create.volume.useThickForVolThatContainLun";
    useThickForVolThatContainLun = prefs.getBoolean(key, useThickForVolThatContainLun);
    logger.debug(key + ": " + useThickForVolThatContainLun);
    if (writePref) {
      prefs.putBoolean(key, useThickForVolThatContainLun);
    }

    key = "default.create.volume.useThinForVolClone";
    useThinForVolClone = prefs.getBoolean(key, useThinForVolClone);
    logger.debug(key + ": " + useThinForVolClone);
    if (writePref) {
      prefs.putBoolean(key, useThinForVolClone);
    }

    // LUN reference count multiflexers
    key = "default.create.volume.lunSpaceBuffer";

    // Not range-checked, unlike the snap reserve above; any stored integer is used.
    lunVolBuffer = prefs.getInt(key, lunVolBuffer);
    logger.info(key + "=" + lunVolBuffer);
    if (writePref) {
      prefs.putInt(key, lunVolBuffer);
    }

    // LUN reference count multiflexers
    key = "default.create.volume.minLunVolBuffer";
    minLunVolBuffer = prefs.getInt(key, minLunVolBuffer);
    logger.info(key + "=" + minLunVolBuffer);
    if (writePref) {
      prefs.putInt(key, minLunVolBuffer);
    }

    // LUN reference count multiflexers -
    key = "default.create.volume.lunVolBufferOverheadPercentage";
    lunVolBufferOverheadPercentage = prefs.getFloat(key, lunVolBufferOverheadPercentage);
    logger.info(key + "=" + lunVolBufferOverheadPercentage);
    if (writePref) {
      prefs.putFloat(key, lunVolBufferOverheadPercentage);
    }

    key = "default.option.copythreads";
    // Valid range is 1 to 16. A stored 0 or 20, for example, is logged and replaced by 2, the same
    // as the initializer.
    copyThreads = prefs.getInt(key, copyThreads);
    if (copyThreads > 0 && copyThreads <= 16) {
      logger.info(key + "=" + copyThreads);
    } else {
      logger.error(copyThreads + " is not valid for " + key + ".  Must be 1-16.");
      copyThreads = 2;
    }
    logger.info(key + "=" + copyThreads);
    if (writePref) {
      prefs.putInt(key, copyThreads);
    }

    key = "default.option.sisCloneGbPerSecond";
    sisCloneGbPerSecond = prefs.getInt(key, sisCloneGbPerSecond);
    // Only positive values are kept; 0 or a negative number becomes 3.
    if (sisCloneGbPerSecond > 0) {
      logger.info(key + "=" + sisCloneGbPerSecond);
    } else {
      logger
          .error(sisCloneGbPerSecond + " is not valid for " + key + ".  Must be greater than 0.  Using 3 instead.");
      sisCloneGbPerSecond = 3;
    }
    logger.info(key + "=" + sisCloneGbPerSecond);
    if (writePref) {
      prefs.putInt(key, sisCloneGbPerSecond);
    }

    key = "default.option.cloneFromSource";
    // The default is the literal true rather than the field, which holds the same value.
    cloneFromSource = prefs.getBoolean(key, true);
    logger.debug(key + ": " + cloneFromSource);
    if (writePref) {
      prefs.putBoolean(key, cloneFromSource);
    }

    key = "default.option.powerOffThreads";
    // An absent key gives the field's 0, which is outside 1 to 16, so 10 is used; a stored 8 is
    // kept.
    powerOffThreads = prefs.getInt("default.option.powerOffThreads", powerOffThreads);
    if (powerOffThreads > 0 && powerOffThreads <= 16) {
      logger.info(key + "=" + powerOffThreads);
    } else {
      logger.error(powerOffThreads + " is not valid for " + key + ".  Must be 1-16.");
      powerOffThreads = 10;
    }
    if (writePref) {
      prefs.putInt(key, powerOffThreads);
    }

    key = "default.option.snapMirrorIdleCheckTimeout";
    // Read as a long in milliseconds with no range check.
    snapMirrorIdleCheckTimeout = prefs.getLong("default.option.snapMirrorIdleCheckTimeout", snapMirrorIdleCheckTimeout);
    logger.info(key + "=" + snapMirrorIdleCheckTimeout);
    if (writePref) {
      prefs.putLong(key, snapMirrorIdleCheckTimeout);
    }

    key = "default.option.ignoreControllerVersion";
    ignoreControllerVersion = prefs.getBoolean(key, ignoreControllerVersion);
    logger.debug(key + ": " + ignoreControllerVersion);
    if (writePref) {
      prefs.putBoolean(key, ignoreControllerVersion);
    }

    key = "default.destroy.checkPossibleCrossMount";
    checkPossibleCrossMount = prefs.getBoolean(key, checkPossibleCrossMount);
    logger.debug(key + ": " + checkPossibleCrossMount);
    if (writePref) {
      prefs.putBoolean(key, checkPossibleCrossMount);
    }

    key = "default.destroy.onlyOffline";
    onlyOffline = prefs.getBoolean(key, onlyOffline);
    logger.debug(key + ": " + onlyOffline);
    if (writePref) {
      prefs.putBoolean(key, onlyOffline);
    }

    key = "default.destroy.onlyUnreg";
    onlyUnreg = prefs.getBoolean(key, onlyUnreg);
    logger.debug(key + ": " + onlyUnreg);
    if (writePref) {
      prefs.putBoolean(key, onlyUnreg);
    }

    key = "default.destroy.destroyVolIfLastLun";
    destroyVolIfLastLun = prefs.getBoolean(key, destroyVolIfLastLun);
    logger.debug(key + ": " + destroyVolIfLastLun);
    if (writePref) {
      prefs.putBoolean(key, destroyVolIfLastLun);
    }

    key = "default.destroy.destroyParentIfLastClone";
    destroyParentIfLastClone = prefs.getBoolean(key, destroyParentIfLastClone);
    logger.debug(key + ": " + destroyParentIfLastClone);
    if (writePref) {
      prefs.putBoolean(key, destroyParentIfLastClone);
    }

    key = "default.option.controllerValidationTimeout";
    // Read as a long with no range check; 300 when absent.
    controllerValidationTimeout = prefs.getLong("default.option.controllerValidationTimeout", controllerValidationTimeout);
    logger.info(key + "=" + controllerValidationTimeout);
    if (writePref) {
      prefs.putLong(key, controllerValidationTimeout);
    }

    key = "default.option.wrapperVolAutoGrowIncPercent";
    wrapperVolAutoGrowIncPercent = prefs.getInt("default.option.wrapperVolAutoGrowIncPercent", wrapperVolAutoGrowIncPercent);
    logger.info(key + "=" + wrapperVolAutoGrowIncPercent);
    if (writePref) {
      // putLong on an int field stores the same decimal text, so getInt reads it back unchanged;
      // the same holds for the next two keys.
      prefs.putLong(key, wrapperVolAutoGrowIncPercent);
    }

    key = "default.option.wrapperVolAutoGrowMaxMultiplier";
    wrapperVolAutoGrowMaxMultiplier = prefs.getInt("default.option.wrapperVolAutoGrowMaxMultiplier", wrapperVolAutoGrowMaxMultiplier);
    logger.info(key + "=" + wrapperVolAutoGrowMaxMultiplier);
    if (writePref) {
      prefs.putLong(key, wrapperVolAutoGrowMaxMultiplier);
    }

    key = "default.option.cModeReclaimThreads";
    cModeReclaimThreads = prefs.getInt("default.option.cModeReclaimThreads", cModeReclaimThreads);
    logger.info(key + "=" + cModeReclaimThreads);
    if (writePref) {
      prefs.putLong(key, cModeReclaimThreads);
    }

    key = "default.option.quiesceIfPoweredOn";
    quiesceIfPoweredOn = prefs.getBoolean(key, quiesceIfPoweredOn);
    logger.debug(key + ": " + quiesceIfPoweredOn);
    if (writePref) {
      prefs.putBoolean(key, quiesceIfPoweredOn);
    }

    key = "default.option.useUnquiescedOK";
    useUnquiescedOK = prefs.getBoolean(key, useUnquiescedOK);
    logger.debug(key + ": " + useUnquiescedOK);
    if (writePref) {
      prefs.putBoolean(key, useUnquiescedOK);
    }

    key = "override.ignoreMissingPrivilegeConfig";
    ignoreMissingPrivilegeConfig = prefs.getBoolean(key, ignoreMissingPrivilegeConfig);
    logger.debug(key + ": " + ignoreMissingPrivilegeConfig);
    if (writePref) {
      prefs.putBoolean(key, ignoreMissingPrivilegeConfig);
    }

    key = "override.ignoreMissingPrivilegeRedeploy";
    ignoreMissingPrivilegeRedeploy = prefs.getBoolean(key, ignoreMissingPrivilegeRedeploy);
    logger.debug(key + ": " + ignoreMissingPrivilegeRedeploy);
    if (writePref) {
      prefs.putBoolean(key, ignoreMissingPrivilegeRedeploy);
    }

    key = "override.ignoreMissingPrivilegeProvision";
    ignoreMissingPrivilegeProvision = prefs.getBoolean(key, ignoreMissingPrivilegeProvision);
    logger.debug(key + ": " + ignoreMissingPrivilegeProvision);
    if (writePref) {
      prefs.putBoolean(key, ignoreMissingPrivilegeProvision);
    }

    key = "default.create.serialResigStrategy";
    serialResigStrategy = prefs.getBoolean(key, serialResigStrategy);
    logger.debug(key + ": " + serialResigStrategy);
    if (writePref) {
      prefs.putBoolean(key, serialResigStrategy);
    }

    // Allow lists use the same semicolon parsing as the restrict lists. Their default "ALL" also
    // matches neither test, so both the default and a list with no valid entries leave the set
    // empty.
    nfsMountNets = Sets.newHashSet();
    key = "default.allow.nfs.mount.networks";
    String nfsNetsString = prefs.get(key, "ALL");
    String[] nfsNets = nfsNetsString.split(";");
    if (nfsNets != null) {
      for (String address : nfsNets) {
        if (address.matches("[0-9]+\\.[0-9]+\\.[0-9]+\\.[0-9]+")) {
          nfsMountNets.add(address);
        } else if (address.contains(":")) {
          try {
            Inet6Address inet6Address = (Inet6Address) InetAddress.getByName(address);
            nfsMountNets.add(inet6Address.getHostAddress());
          } catch (UnknownHostException ex) {
            logger.error("Failed to get IPv6 address", ex);
          } catch (ClassCastException ex) {
            logger.error("Not a valid IPv6 address", ex);
          }
        }
      }
    }
    if (writePref) {
      prefs.put(key, nfsNetsString);
    }

    // Parsed like the NFS allow list, into its own set.
    iscsiMountNets = Sets.newHashSet();
    key = "default.allow.iscsi.mount.networks";
    String iscsiNetsString = prefs.get(key, "ALL");
    String[] iscsiNets = iscsiNetsString.split(";");
    if (iscsiNets != null) {
      for (String address : iscsiNets) {
        if (address.matches("[0-9]+\\.[0-9]+\\.[0-9]+\\.[0-9]+")) {
          iscsiMountNets.add(address);
        } else if (address.contains(":")) {
          try {
            Inet6Address inet6Address = (Inet6Address) InetAddress.getByName(address);
            iscsiMountNets.add(inet6Address.getHostAddress());
          } catch (UnknownHostException ex) {
            logger.error("Failed to get IPv6 address", ex);
          } catch (ClassCastException ex) {
            logger.error("Not a valid IPv6 address", ex);
          }
        }
      }
    }
    if (writePref) {
      prefs.put(key, iscsiNetsString);
    }

    key = "default.mount.volume.mountUsingHostname";
    mountUsingHostname = prefs.getBoolean(key, mountUsingHostname);
    logger.debug(key + ": " + mountUsingHostname);
    if (writePref) {
      prefs.putBoolean(key, mountUsingHostname);
    }

    key = "default.create.igroup.alua";
    // Only "yes", ignoring case, turns this on: "YES" gives true, while "true" or "1" gives false.
    // The raw string, not the boolean, is what gets written back.
    String aluaString = prefs.get(key, "yes");
    isUseAlua = "yes".equalsIgnoreCase(aluaString);
    logger.debug(key + ": " + isUseAlua);
    if (writePref) {
      prefs.put(key, aluaString);
    }

    key = "default.option.checkAlignment";
    checkAlignment = prefs.getBoolean(key, checkAlignment);
    logger.debug(key + ": " + checkAlignment);
    if (writePref) {
      prefs.putBoolean(key, checkAlignment);
    }

    key = "default.option.fallBackToNdmpCopy";
    fallBackToNdmpCopy = prefs.getBoolean(key, fallBackToNdmpCopy);
    logger.debug(key + ": " + fallBackToNdmpCopy);
    if (writePref) {
      prefs.putBoolean(key, fallBackToNdmpCopy);
    }

    key = "default.option.fallBackThreshold";
    fallBackThreshold = prefs.getInt(key, fallBackThreshold);
    logger.debug(key + ": " + fallBackThreshold);
    if (writePref) {
      prefs.putInt(key, fallBackThreshold);
    }

    key = "default.vmfs6.unmapPriority";
    // Free text with no check against allowed values; "low" when absent.
    unmapPriority = prefs.get(key, unmapPriority);
    logger.debug(key + ": " + unmapPriority);
    if (writePref) {
      prefs.put(key, unmapPriority);
    }

    key = "default.is.flexgroup.supported";
    isFlexGroupSupported = prefs.getBoolean(key, isFlexGroupSupported);
    logger.debug(key + ": " + isFlexGroupSupported);
    if (writePref) {
      prefs.putBoolean(key, isFlexGroupSupported);
    }

    key = "default.is.autogrow.supported";
    isAutoGrowSupported = prefs.getBoolean(key, isAutoGrowSupported);
    logger.debug(key + ": " + isAutoGrowSupported);
    if (writePref) {
      prefs.putBoolean(key, isAutoGrowSupported);
    }

    key = "default.is.autogrow.mode";
    // Free text with no check; "grow_shrink" when absent.
    autoGrowMode = prefs.get(key, autoGrowMode);
    logger.debug(key + ": " + autoGrowMode);
    if (writePref) {
      prefs.put(key, autoGrowMode);
    }

    key = "default.is.autogrow.threshold.percentage";
    // A float with no range check; 120 when absent.
    isAutoGrowThresholdPercentage = prefs.getFloat(key, isAutoGrowThresholdPercentage);
    logger.debug(key + ": " + isAutoGrowThresholdPercentage);
    if (writePref) {
      prefs.putFloat(key, isAutoGrowThresholdPercentage);
    }

    key = "default.skip.optimal.lif.selection";
    skipOptimalLifSelection = prefs.getBoolean(key, skipOptimalLifSelection);
    logger.debug(key + ": " + skipOptimalLifSelection);
    if (writePref) {
      prefs.putBoolean(key, skipOptimalLifSelection);
    }
  }

  /**
   * This method will load the preferences from the preferences file on the classpath.
   * If the file is not on the classpath, then it will attempt to load it from the SDK 
   * using loadSdkPrefs.
   */
  private void loadFromClasspath() {

    // Reached only from the constructor's Error handler. A missing resource falls through to
    // loadSdkPrefs, while an exception from the import is logged without trying the SDK file.
    try {

      InputStream in = ClassLoader.getSystemResourceAsStream(prefFileName);

      if (in != null) {

        Preferences.importPreferences(in);

      } else {

        logger.info("WARNING: Unable to find kaminoprefs.xml on the classpath.");
        loadSdkPrefs();

      }
    } catch (Exception ex) {

      logger.error("Error loading preferences.", ex);

    }

  }

  /**
   * Attempt to load the preferences for use from the SDK path first, and then
   * from the classpath.
   */
  private void loadSdkPrefs() {

    // Any exception on the resource-manager path, including a missing file, moves on to the
    // classpath copy of the SDK file. An Error skips that step and is only logged.
    try {

      File prefFile = SubPluginResourceManager.getInstance().getFileResource(sdkPrefFileName);
      FileInputStream fis = new FileInputStream(prefFile);
      Preferences.importPreferences(fis);
      logger.debug("UserPreferences uses a path of " + prefFile + ".");
      fis.close();

    } catch (Exception fnfe) {

      logger.info("WARNING: Unable to find kaminosdkprefs.xml on sub-plugin path.  Trying classpath.");

      try {

        InputStream in = ClassLoader.getSystemResourceAsStream(sdkPrefFileName);

        if (in != null) {

          Preferences.importPreferences(in);

        } else {

          // With neither SDK source found nothing is imported, so reads see only what the node
          // already holds or the defaults.
          logger.info("WARNING: Unable to find kaminosdkprefs.xml on the classpath.");
        }
      } catch (Exception ex) {

        logger.error("Error loading preferences.", ex);

      }
    } catch (Error error) {

      logger.error("Failed to load SubPluginResourceManager", error);
    }

  }

  /**
   * Reads the whole file and rejoins its lines with "\n", so CRLF endings come out as LF. Its only
   * use is putting the log4j file's text into debug logs, and open or read exceptions propagate to
   * the caller.
   */
  private static String prettyPrint(File file) throws Exception {

    StringWriter writer = new StringWriter();
    BufferedReader reader = new BufferedReader(new FileReader(file));
    String line;

    while ((line = reader.readLine()) != null) {

      writer.write(line + "\n");
    }

    reader.close();

    return (writer.toString());

  }

  /**
   * @return singleton UserPreferences
   */
  public static UserPreferences getInstance() {
    // Created lazily on the first call, which runs the full constructor including file import and
    // log4j setup. Later calls return that object until loadPreferences replaces it.
    if (uniqueInstance == null) {
      uniqueInstance = new UserPreferences();
    }
    return uniqueInstance;
  }

  public void loadPreferences() {
    // Rebuilds from the files and replaces the shared instance. The object this is called on, and
    // any reference callers already hold, keep their old values, so callers must call getInstance
    // again.
    uniqueInstance = new UserPreferences();
  }

  private void setPref(Preferences prefs, String[][] options, String pref, //$NON-NLS-1$
      String option, String defVal, int opIndex) {
    String volOpt = prefs.get(pref, defVal);// $NON-NLS-1$

    // let's make everything a string, makes comparison easier
    options[opIndex][0] = option;

    // Only an exact lowercase "on" or "off" is stored as is; anything else must parse as an
    // integer from 0 to 100. For example "+07" is stored as "7", while "150" and "On" are logged
    // and replaced by defVal.
    if (volOpt.equals("on") || volOpt.equals("off")) { //$NON-NLS-1$ //$NON-NLS-2$
      options[opIndex][1] = volOpt;
    } else {
      try {
        Integer opInt = Integer.parseInt(volOpt);
        if (opInt.intValue() < 0 || opInt.intValue() >= 101) {
          logger.error(volOpt + " was not valid for " + option);
          options[opIndex][1] = defVal;
        } else {
          options[opIndex][1] = opInt.toString();
        }
      } catch (Exception e) {
        logger.error(volOpt + " was not valid for " + option);
        options[opIndex][1] = defVal;
      }
    }
    // The validated value, not the raw text, is what gets written back.
    if (writePref) {
      prefs.put(pref, options[opIndex][1]);
    }
    logger.info(pref + "=" + options[opIndex][1]);
  }

  Set<String> getNotMountNfsNets() {
    // Returns the set itself, so a caller's changes are seen by every other caller; getVolOptions
    // and the other set getters behave the same way.
    return notMountNfsNets;
  }

  Set<String> getNotMountIscsiNets() {
    return notMountIscsiNets;
  }

  public String getPreferInetFamilyForDatastoreProvisionMount() {
    return preferInetFamilyForDatastoreProvisionMount;
  }

  String[][] getVolOptions() {
    return volOptions;
  }

  boolean isVolSisEnable() {
    return volSisEnable;
  }

  boolean isVolInlineCompressionEnable() {
    return volInlineCompressionEnable;
  }

  boolean isIgnoreMissingPrivilegeConfig() {
    return ignoreMissingPrivilegeConfig;
  }

  boolean isIgnoreMissingPrivilegeRedeploy() {
    return ignoreMissingPrivilegeRedeploy;
  }

  public boolean isIgnoreMissingPrivilegeProvision() {
    return ignoreMissingPrivilegeProvision;
  }

  int getVolSnapReserve() {
    return volSnapReserve;
  }

  boolean isCheckPossibleCrossMount() {
    return checkPossibleCrossMount;
  }

  boolean isOnlyOffline() {
    return onlyOffline;
  }

  boolean isOnlyUnreg() {
    return onlyUnreg;
  }

  boolean isDestroyParentIfLastClone() {
    return destroyParentIfLastClone;
  }

  boolean tryToLimitIscsiSendTargets() {
    return tryToLimitIscsiSendTargets;
  }

  boolean autoAddIscsiSendTargets() {
    return autoAddIscsiSendTargets;
  }

  boolean copyNvramFile() {
    return copyNvramFile;
  }

  public String getZapiTimeout() {
    return offtapZapiTimeout;
  }

  /**
   * Stores the value without the 1 to 16 check the constructor applies. Like every setter here, it
   * leaves prefs untouched, so writePreferences does not export the change.
   */
  void setCopyThreads(int copyThreads) {
    this.copyThreads = copyThreads;
  }

  int getCopyThreads() {
    return copyThreads;
  }

  boolean serialResigStrategy() {
    return serialResigStrategy;
  }

  void setEncodeCustSpecUTF8(boolean encodeCustSpecUTF8) {
    this.encodeCustSpecUTF8 = encodeCustSpecUTF8;
  }

  boolean encodeCustSpecUTF8() {
    return encodeCustSpecUTF8;
  }

  public int getPowerOffThreads() {
    return powerOffThreads;
  }

  public long getSnapMirrorIdleCheckTimeout() {
    return snapMirrorIdleCheckTimeout;
  }

  boolean exportToAllVmKernelNics() {
    return exportToAllVmKernelNics;
  }

  public long getControllerValidationTimeout() {
    return controllerValidationTimeout;
  }

  public static void setPrefFileName(String filename) {
    // Affects only instances built afterwards and later writePreferences calls. Call it before the
    // first getInstance, or follow it with loadPreferences.
    prefFileName = filename;
  }

  public int getLunVolBuffer() {
    return lunVolBuffer;
  }

  public boolean isDestroyVolIfLastLun() {
    return destroyVolIfLastLun;
  }

  public boolean isUseThickForVolThatContainLun() {
    return useThickForVolThatContainLun;
  }

  public boolean isUseThinForVolClone() {
    return useThinForVolClone;
  }

  public int getMinLunVolBuffer() {
    return minLunVolBuffer;
  }

  public float getLunVolBufferOverheadPercentage() {
    return lunVolBufferOverheadPercentage;
  }

  Set<String> getNfsMountNets() {
    return nfsMountNets;
  }

  Set<String> getIscsiMountNets() {
    return iscsiMountNets;
  }

  boolean isMountUsingHostname() {
    return mountUsingHostname;
  }

  boolean isUseAlua() {
    return isUseAlua;
  }

  public boolean isIgnoreControllerVersion() {
    return ignoreControllerVersion;
  }

  public boolean checkAlignment() {
    return checkAlignment;
  }

  public void setSanStorageServicePreferISCSI(boolean sanStorageServicePreferISCSI) {
    this.sanStorageServicePreferISCSI = sanStorageServicePreferISCSI;
  }

  public boolean isSanStorageServicePreferISCSI() {
    return sanStorageServicePreferISCSI;
  }

  public void setFallBackToNdmpCopy(boolean fallBackToNdmpCopy) {
    this.fallBackToNdmpCopy = fallBackToNdmpCopy;
  }

  public boolean isFallBackToNdmpCopy() {
    return fallBackToNdmpCopy;
  }
  public void setFallBackThreshold(int fallBackThreshold) {
    this.fallBackThreshold = fallBackThreshold;
  }
  public int getFallBackThreshold() {
    return fallBackThreshold;
  }
  public int getcModeReclaimThreads() {
    return cModeReclaimThreads;
  }

  public int getWrapperVolAutoGrowIncPercent() {
    return wrapperVolAutoGrowIncPercent;
  }

  public int getWrapperVolAutoGrowMaxMultiplier() {
    return wrapperVolAutoGrowMaxMultiplier;
  }

  public int getSisCloneGbPerSecond() {
    return sisCloneGbPerSecond;
  }

  public boolean isCloneFromSource() {
    return cloneFromSource;
  }

  public boolean isQuiesceIfPoweredOn() {
		return quiesceIfPoweredOn;
	}
  public void setQuiesceIfPoweredOn(Boolean quiesceIfPoweredOn) {
		// The Boolean parameter is unboxed, so passing null throws NullPointerException.
		this.quiesceIfPoweredOn = quiesceIfPoweredOn;
	}

  public boolean isUseUnquiescedOK() {
		return useUnquiescedOK;
	}

  public void setUseUnquiescedOK(Boolean useUnquiescedOK) {
		// Same unboxing rule: passing null throws NullPointerException.
		this.useUnquiescedOK = useUnquiescedOK;
	}

	public String getUnmapPriority() {
	  return unmapPriority;
  }

	public void setUnmapPriority(String unmapPriority) {
	  this.unmapPriority = unmapPriority;
  }

	public boolean isFlexGroupSupported() {
	  return isFlexGroupSupported;
  }
	public void setFlexGroupSupported(boolean isFlexGroupSupported) {
	  this.isFlexGroupSupported = isFlexGroupSupported;
  }

	public boolean isAutoGrowSupported() {
	  return isAutoGrowSupported;
  }
	public void setAutoGrowSupported(boolean isAutoGrowSupported) {
	  this.isAutoGrowSupported = isAutoGrowSupported;
  }

	public float getIsAutoGrowThresholdPercentage() {
	  return isAutoGrowThresholdPercentage;
  }
	public void setIsAutoGrowThresholdPercentage(float isAutoGrowThresholdPercentage) {
	  this.isAutoGrowThresholdPercentage = isAutoGrowThresholdPercentage;
  }

	public void writePreferences() {
		try{
	    // The target is resolved from prefFileName at call time, so after setPrefFileName this may
	    // write to a different file than the one loaded.
	    File prefFile = SubPluginResourceManager.getInstance().getFileResource(prefFileName);
			logger.debug("Write preferences to a path of " + prefFile + ".");
			// FileOutputStream truncates any existing file before the export writes to it.
			FileOutputStream fos= new FileOutputStream(prefFile);
			OutputStream out = new BufferedOutputStream(fos);
			// exportSubtree writes this node and its children as a preferences XML document. Only
			// entries present in the node appear: the imported ones plus those put back while
			// writePref was true.
			prefs.exportSubtree(out);
    out.close();
		} catch (IOException e) {
			logger.error("Unable to create file.", e);
		} catch (BackingStoreException e) {
			logger.error("Unable to create file.", e);
    } catch (Error error) {

      // An Error here is logged and no file is written.
      logger.error("Failed to load SubPluginResourceManager", error);
		}
  }

	public boolean isSkipOptimalLifSelection() {
	  return skipOptimalLifSelection;
  }

	public void setSkipOptimalLifSelection(boolean skipOptimalLifSelection) {
	  this.skipOptimalLifSelection = skipOptimalLifSelection;
  }

	public String getAutoGrowMode() {
	  return autoGrowMode;
  }

	public void setAutoGrowMode(String autoGrowMode) {
	  this.autoGrowMode = autoGrowMode;
  }

	/**
	 * Raw string, "3" when absent; not parsed here.
	 */
	public String getAggrSizeReductionPercentage() {
	  return aggrSizeReductionPercentage;
  }
}
