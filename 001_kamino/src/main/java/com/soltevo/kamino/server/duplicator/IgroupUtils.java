package com.soltevo.kamino.server.duplicator;

import com.google.common.net.InetAddresses;
import com.soltevo.offtap.data.NtapIGroup;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.mo.ClusterComputeResource;
import com.vmware.vim25.mo.Datacenter;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.util.MorUtil;

import java.text.MessageFormat;

import org.apache.log4j.Logger;

public class IgroupUtils {

    private static final Logger logger = Logger.getLogger(IgroupUtils.class);

    public static final String SPACE = " ";

    /**
     * Checks if the provided igroup is vmfs of vvol igroup.
     * 
     * @param iGroup
     * @return true if the igroup provided is vmfs igroup false if the igroup is
     *         vvol igroup.
     */
    public static boolean isVmfsIgroup(NtapIGroup iGroup) {
        logger.info("isVmfsIgroup() - starts");
        // Any name with the "vvol-igroup" prefix counts as vvol; every other name counts as vmfs.
        if (iGroup.getName().startsWith("vvol-igroup")) {
            return false;
        }
        return true;
    }

    /**
     * Checks igroup name is old style of naming convention or not.
     * 
     * @param protocol
     * @param iGroup
     * @return returns true only if the provided igroup mathches old igroup name.
     */
    public static boolean isOldStyleNaming(String protocol, NtapIGroup iGroup) {
        logger.info("isOldStyleNaming() - starts");
        logger.debug("isOldStyleNaming() - igroup name : " + iGroup.getName());
        // Both the protocol and the name prefix must match; getProtocol() must not return null.
        if (iGroup.getProtocol().equalsIgnoreCase(protocol)) {
            if (iGroup.getName().startsWith("OTV_QOS") || iGroup.getName().startsWith("rcu_generated")) {
                logger.debug("isOldStyleNaming() -  " + iGroup.getName() + " is old style of igroup name. ");
                return true;
            }
        }
        return false;
    }

    /**
     * Extract the hostname which is passed as a part of vcenter endpoint info to generate igroupname.
     * For a dotted host name the last two labels are dropped; IP addresses and
     * plain names are used as they are.
     * 
     * @param hostName
     * @return
     */
    public static String extractIgroupNameFromHostName(String hostName) {
        logger.info("extractIgroupNameFromHostName() starts.");
        String iGroupName = null;

        if (hostName != null) {
            // An IP address is kept whole, since dropping labels would cut its octets.
            if (!InetAddresses.isInetAddress(hostName)) {
                if (hostName.contains(".")) {
                    String[] strs = hostName.split("\\.");
                    int length = strs.length;
                    StringBuilder sb = new StringBuilder();
                    // The last two labels are dropped, e.g. "esx1.lab.example.com" becomes
                    // "esx1.lab". A name with exactly two labels, such as "esx1.lab", yields the
                    // empty string.
                    for (int i = 0; i < length - 2; i++) {
                        if (i == 0) {
                            sb.append(strs[i]);
                        } else {
                            sb.append(".").append(strs[i]);
                        }
                    }
                    iGroupName = sb.toString();
                } else {
                    iGroupName = hostName;
                }
            } else {
                iGroupName = hostName;
            }
        }
        logger.debug(MessageFormat.format("extractIgroupNameFromHostName(): resulted igroup name: {0}", iGroupName));
        return iGroupName;
    }

    /**
     * Strips the type prefix from a qualified moref such as "Datastore:xyz".
     * @param moref
     * @return
     */
    public static String extractMoref(String moref) {

        String[] qualified = new String[2];

        // Only these six type prefixes are stripped; any other input comes back unchanged. Because
        // split takes the text after the first colon, a value with a further colon is cut there.
        if (moref.startsWith("Datastore:")) {
            qualified = moref.split(":");
            return qualified[1];
        } else if (moref.startsWith("HostSystem:")) {
            qualified = moref.split(":");
            return qualified[1];
        } else if (moref.startsWith("Datacenter:")) {
            qualified = moref.split(":");
            return qualified[1];
        } else if (moref.startsWith("Folder:")) {
            qualified = moref.split(":");
            return qualified[1];
        } else if (moref.startsWith("ClusterComputeResource:")) {
            qualified = moref.split(":");
            return qualified[1];
        } else if (moref.startsWith("VirtualMachine:")) {
            qualified = moref.split(":");
            return qualified[1];
        }

        return moref;
    }

    /**
     * generates the igroup name to be used.
     * 
     * @param selectedHostName
     * @param protocol
     * @param iGroupPrefix
     *            - if the igroups are created manually it should be user
     *            provided name. else null.
     * @return
     */
    public static String generateIgroupName(String selectedHostName, String protocol, String iGroupPrefix) {
        logger.info("generateIgroupName() - starts");
        String hostName = null;
        String inputIGroupName = null;
        logger.debug("generateIgroupName() - iGroup prefix: " + iGroupPrefix);
        // A non-empty prefix replaces the host name entirely.
        if (iGroupPrefix != null && !iGroupPrefix.isEmpty()) {
            logger.debug(MessageFormat.format("generateIgroupName() - generating igroup name for host - {0} ,  protocol - {1} and provided igroup name {2}",
                    selectedHostName, protocol, iGroupPrefix));
            inputIGroupName = iGroupPrefix;
        } else {
            logger.debug(MessageFormat.format("generateIgroupName() - generating igroup name for host - {0} and  protocol - {1} ", selectedHostName, protocol));

            hostName = extractIgroupNameFromHostName(selectedHostName);
        }

        String iGroupName = inputIGroupName != null ? inputIGroupName : hostName;

        logger.debug(MessageFormat.format("generateIgroupName() - iGroupName - {0}", iGroupName));

        // Runs of whitespace become one underscore, e.g. "my host" becomes "my_host"; the check
        // looks only for a plain space.
        if (iGroupName != null && iGroupName.contains(SPACE)) {
            iGroupName = iGroupName.replaceAll("\\s+", "_");
            logger.debug(MessageFormat.format("generateIgroupName(): Found space in igroup name, iGroupName: {0}", iGroupName));
        }
        // If both the prefix and the host name are null, the result is "null_" followed by the
        // protocol.
        String resultedIgroupName = iGroupName + "_" + protocol;
        logger.debug(MessageFormat.format("generateIgroupName() - resultedIgroupName - {0}", resultedIgroupName));
        return resultedIgroupName;
    }

    /**
     * Gets the name of the level.
     * 
     * @param si
     *            the si
     * @param targetMoref
     *            the target moref
     * 
     * @return referred objects Name (Found Object can be Datacenter, HostSystem
     *         or ClusterComputeResource)
     * 
     * @throws Exception
     */
    public static String getLevelName(ServiceInstance si, String targetMoref) throws Exception {
        ManagedObjectReference manageObject = new ManagedObjectReference();
        logger.info("getLevelName(): Started.");

        logger.debug(MessageFormat.format("getLevelName(): target moref: {0}", targetMoref));
        String levelName = null;
        try { // Datacenter
            // The type is inferred from the moref prefix. Any other prefix leaves levelName null
            // and returns null without querying the server.
            if (targetMoref.startsWith("datacenter-")) {
                manageObject.setType("Datacenter");
                manageObject.set_value(targetMoref);
                logger.debug(MessageFormat.format("getLevelName(): moRef.type =  {0} , moRef.value = {1}", manageObject.getType(), manageObject.getVal()));
                Datacenter datacenter = (Datacenter) MorUtil.createExactManagedEntity(si.getServerConnection(), manageObject);
                levelName = datacenter.getName();

            } else if (targetMoref.startsWith("host-")) { // Host System
                manageObject.setType("HostSystem");
                manageObject.set_value(targetMoref);
                logger.debug(MessageFormat.format("getLevelName(): moRef.type =  {0} , moRef.value = {1}", manageObject.getType(), manageObject.getVal()));
                HostSystem hostSystem = (HostSystem) MorUtil.createExactManagedEntity(si.getServerConnection(), manageObject);
                levelName = hostSystem.getName();

            } else if (targetMoref.startsWith("domain-c")) { // Cluster
                                                               // Compute
                                                               // Resource
                manageObject.setType("ClusterComputeResource");
                manageObject.set_value(targetMoref);
                logger.debug(MessageFormat.format("getLevelName(): moRef.type =  {0} , moRef.value = {1}", manageObject.getType(), manageObject.getVal()));
                ClusterComputeResource clusterComputeResource = (ClusterComputeResource) MorUtil.createExactManagedEntity(si.getServerConnection(), manageObject);
                levelName = clusterComputeResource.getName();

            }
        } catch (Exception ex) {
            // The exception is logged and rethrown unchanged, so callers still receive it.
            logger.info("getLevelName(): Exception occured : " + ex.getMessage());
            throw ex;
        } finally {

            logger.info("getLevelName(): Ended.");
        }

        logger.debug(MessageFormat.format("getLevelName(): level name: {0}", levelName));
        return levelName;
    }
}
