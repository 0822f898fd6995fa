/*
 * Tracks which storage-controller addresses a host may use for NFS and iSCSI datastore mounts, and
 * how many NFS mounts each address has been given. The constructor takes the controller's up
 * interfaces and adds those on the given VMkernel networks. When mount networks are given, it also
 * adds other interfaces. It then drops any address on an excluded network, so every kept IP starts
 * at a count of 0. nextBestIp narrows the NFS addresses to a node and to Kerberos LIFs and returns
 * the least-used one of the preferred address family. incrementNfsMount raises that address's
 * count. The controller stored at the end of the constructor is later used to resolve interfaces
 * and iSCSI devices.
 */
package com.soltevo.kamino.server.duplicator;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.soltevo.kamino.data.ProvisioningController;
import com.soltevo.kamino.server.ControllerManagerInstance;
import com.soltevo.kamino.server.jzapi.InterfaceUtil;
import com.soltevo.offtap.data.NtapController;
import com.soltevo.offtap.data.NtapDataVServer;
import com.soltevo.offtap.data.NtapInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.log4j.Logger;

public class DatastoreIpHash {

    private static final long serialVersionUID = 6887069305988791639L;

    private static Logger logger = Logger.getLogger(DatastoreIpHash.class);

    private NtapController controller;

    /**
     * Keyed by controller IP; the value is how many NFS mounts have been requested on that
     * address, starting at 0.
     */
    private Map<String, Integer> nfsMounts = Maps.newHashMap();
    /**
     * Same keying for iSCSI; nothing in this class raises these counts, so only the key set
     * matters.
     */
    private Map<String, Integer> iscsiMounts = Maps.newHashMap();

    /**
     * The Constructor takes sets of networks received from VMware, i.e. the
     * networks of the vmkernels...<br>
     * as well as the networks to be EXCLUDED from NFS and iSCSI, respectively,
     * and the NFS and iSCSI mount networks.
     * 
     * @param controller
     * @param nets
     * @param noNfsNets
     * @param noIscsiNets
     * @param nfsMountNets
     * @param iscsiMountNets
     */
    public DatastoreIpHash(NtapController controller, Set<String> nets, Set<String> noNfsNets, Set<String> noIscsiNets, Set<String> nfsMountNets, Set<String> iscsiMountNets) {
        // controller must be non-null because its name is read at once; nets is the only set that
        // is checked for null.
        logger.debug("DatastoreIpHash: controller = " + controller.getName());
        logger.debug("DatastoreIpHash: nets = " + nets);
        logger.debug("DatastoreIpHash: noNfsNets = " + noNfsNets);
        logger.debug("DatastoreIpHash: noIscsiNets = " + noIscsiNets);
        logger.debug("DatastoreIpHash: nfsMountNets = " + nfsMountNets);
        logger.debug("DatastoreIpHash: iscsiMountNets = " + iscsiMountNets);

        Map<String, NtapInterface> controllerNets;
        // A provisioning controller registered under the same id supplies the usable interfaces;
        // without one, the controller's own network info map is used instead.
        ProvisioningController provController = ControllerManagerInstance.getInstance().getController(controller.getId());
        if (provController != null) {
            controllerNets = provController.getUsableInterfaces();
            logger.debug("DatastoreIpHash: usableInterfaces: " + controllerNets);
        } else {
            controllerNets = controller.getNetworkInfo();
            logger.warn("DatastoreIpHash: no provisioning controller found!  Using controller networks: " + controllerNets);
        }

        for (Entry<String, NtapInterface> entry : controllerNets.entrySet()) {
            String ip = entry.getKey();
            NtapInterface intf = entry.getValue();

            // Skip down interfaces.
            if (intf.isUp() != null && !intf.isUp()) {
                continue;
            }

            // A null nets means no address matches a VMkernel network, so every interface goes to
            // the else branch.
            if (nets != null && nets.contains(intf.getNetwork())) {
                logger.info("DatastoreIpHash: Controller address " + ip + " matches VMkernel network of " + intf.getNetwork() + ".");

                // Need to add some additional processing for DataVserver if we
                // encounter it.
                if (controller instanceof NtapDataVServer) {
                    // Need to check for data lifs only
                    if ("data".equals(intf.getRole())) {
                        // For a data vserver only data-role LIFs count, and the else-if lets NFS
                        // win: a LIF serving both nfs and iscsi goes into nfsMounts only.
                        if (intf.getProtocols().contains("nfs")) {
                            nfsMounts.put(ip, 0);
                        } else if (intf.getProtocols().contains("iscsi")) {
                            iscsiMounts.put(ip, 0);
                        }
                    }
                } else {
                    // Other controller types add the address to both maps with no protocol check.
                    nfsMounts.put(ip, 0);
                    iscsiMounts.put(ip, 0);
                }
            }
            else {
                logger.info("DatastoreIpHash: Controller address " + ip + " does NOT match VMkernel networks.");

                // Only the emptiness of nfsMountNets is tested, so an unmatched address is added
                // whenever any NFS mount network was given, whatever network it is on.
                if (!nfsMountNets.isEmpty()) {

                    // Check interfaces for protocol type and admin status?
                    if (controller instanceof NtapDataVServer) {
                        // Need to check for data lifs only
                        if ("data".equals(intf.getRole())) {
                            if (intf.getProtocols().contains("nfs")) {
                                nfsMounts.put(ip, 0);
                            }
                        }
                    } else {
                        nfsMounts.put(ip, 0);
                    }
                }

                if (!iscsiMountNets.isEmpty()) {
                    // Check interfaces for protocol type and admin status?
                    if (controller instanceof NtapDataVServer) {
                        // Need to check for data lifs only
                        if ("data".equals(intf.getRole())) {
                            if (intf.getProtocols().contains("iscsi")) {
                                iscsiMounts.put(ip, 0);
                            }
                        }
                    } else {
                        iscsiMounts.put(ip, 0);
                    }
                }
            } 
        }

        // Go through the NoNfsNets list and get rid of anything that may match.
        List<String> keysToRemove = new ArrayList<String>();
        // Keys are collected first and removed after the loop, because removing from the map while
        // iterating its keySet would throw ConcurrentModificationException. Every key came from
        // controllerNets, so the lookup finds its interface.
        for (String ip : nfsMounts.keySet()) {
            NtapInterface intf = controllerNets.get(ip);
            if (noNfsNets.contains(intf.getNetwork())) {
                logger.info("DatastoreIpHash: Controller address " + ip + " matches DoNotUse NFS network of " + intf.getNetwork() + ".");
                keysToRemove.add(ip);
            }
        }
        for (String key : keysToRemove) {
            nfsMounts.remove(key);
        }

        // Go through the NoIscsiNets list and get rid of anything that may
        // match.
        keysToRemove.clear();
        // Same collect-then-remove pass for iSCSI, reusing the cleared list.
        for (String ip : iscsiMounts.keySet()) {
            NtapInterface intf = controllerNets.get(ip);
            if (noIscsiNets.contains(intf.getNetwork())) {
                logger.info("DatastoreIpHash: Controller address " + ip + " matches DoNotUse iSCSI network of " + intf.getNetwork() + ".");
                keysToRemove.add(ip);
            }
        }
        for (String key : keysToRemove) {
            iscsiMounts.remove(key);
        }

        // Kept for getOptimalNfsMounts and getUsableISCSINetworkDev, which resolve interfaces
        // through it.
        this.controller = controller;

        logger.debug("DatastoreIpHash: Leave init.  NFS Hash: " + nfsMounts + ". iSCSI Hash: " + iscsiMounts);
    }

    /**
     * Increments the given IP address as one that we have requested a mount on.
     * 
     * @param ipAddress
     * @return The number of times this IP address has been used (not including
     *         this latest increment). null if the ip does not exist.
     */
    Integer incrementNfsMount(String ipAddress) {
        // Returns the count before the increment: an IP at 0 is stored as 1 and 0 is returned. An
        // IP not kept by the constructor gives null and is not added.
        if (nfsMounts.containsKey(ipAddress)) {
            logger.debug("NFS mounts contains ipaddress: " + ipAddress);
            Integer old = nfsMounts.get(ipAddress);
            nfsMounts.put(ipAddress, old + 1);
            logger.debug("Added to Nfsmounts");
            return old;
        }
        return null;
    }

    /**
     * True only when neither protocol kept any address.
     */
    public boolean isEmpty() {
        return nfsMounts.isEmpty() && iscsiMounts.isEmpty();
    }

    public String nextBestIp(String nodeName, String preferInetFamily, Set<String> kerberosEnabledLifs) {
        // Only NFS addresses matter here, so an instance with iSCSI addresses alone still returns
        // null.
        if (nfsMounts.isEmpty()) {
            logger.debug("DatastoreIpHash: will return null (empty set)");
            return null;
        }

        Map<String, Integer> bestIPv6NfsMounts = Maps.newHashMap();
        Map<String, Integer> bestIPv4NfsMounts = Maps.newHashMap();

        Map<String, Integer> bestNfsMounts = nfsMounts;

        // getOptimalNfsMounts builds a new map, so the retainAll below trims only this copy and
        // leaves the stored counts untouched.
        bestNfsMounts = getOptimalNfsMounts(nodeName);

        if (kerberosEnabledLifs != null) {
            // A non-null set, even an empty one, keeps only Kerberos-enabled LIFs; with an empty
            // set nothing is left and the method returns null.
            bestNfsMounts.keySet().retainAll(kerberosEnabledLifs);
        }

        logger.debug("DatastoreIpHash: nfsMounts = " + bestNfsMounts);

        for (Entry<String, Integer> entryIP6 : bestNfsMounts.entrySet()) {
            // Any colon marks an IPv6 literal; dotted IPv4 text has none.
            if (entryIP6.getKey().contains(":")) {
                bestIPv6NfsMounts.put(entryIP6.getKey(), entryIP6.getValue());
            } else {
                bestIPv4NfsMounts.put(entryIP6.getKey(), entryIP6.getValue());
            }
            logger.debug("DatastoreIpHash: IPv6nfsMounts = " + bestIPv6NfsMounts);
            logger.debug("DatastoreIpHash: IPv4nfsMounts = " + bestIPv4NfsMounts);

        }

        int lowestCount = Integer.MAX_VALUE;
        String bestNfsMount = null;

        logger.debug("DatastoreIpHash: prefered inet family for NFS mount: " + preferInetFamily);

        // The preferred family is used when it has candidates, otherwise the other family is used.
        // A preference other than IPv4 or IPv6 (case ignored) matches no branch and yields null.
        if (preferInetFamily.equalsIgnoreCase("IPv4") && !bestIPv4NfsMounts.isEmpty()) {
            bestNfsMount = getBestNfsMountIPv4FromMap(bestIPv4NfsMounts, lowestCount);

        } else if (preferInetFamily.equalsIgnoreCase("IPv6") && !bestIPv6NfsMounts.isEmpty()) {
            bestNfsMount = getBestNfsMountIPv6FromMap(bestIPv6NfsMounts, lowestCount);

        } else if (preferInetFamily.equalsIgnoreCase("IPv4") && bestIPv4NfsMounts.isEmpty()) {
            bestNfsMount = getBestNfsMountIPv6FromMap(bestIPv6NfsMounts, lowestCount);
        } else if (preferInetFamily.equalsIgnoreCase("IPv6") && bestIPv6NfsMounts.isEmpty()) {
            bestNfsMount = getBestNfsMountIPv4FromMap(bestIPv4NfsMounts, lowestCount);
        }

        logger.debug("DatastoreIpHash: bestNfsMount return = " + bestNfsMount);
        return bestNfsMount;
    }

    /**
     * Linear scan for the smallest count; strict < keeps the first minimum met in HashMap order,
     * so ties have no fixed winner. With {a=2, b=0, c=0} and lowestCount MAX_VALUE, a sets 2, b
     * sets 0 and c is skipped, giving b if that is the order. lowestCount is a copy, so the
     * caller's value is unchanged.
     */
    private String getBestNfsMountIPv6FromMap(Map<String, Integer> bestIPv6NfsMounts, int lowestCount) {
        String bestNfsMount = null;
        if (!bestIPv6NfsMounts.isEmpty()) {
            for (Entry<String, Integer> entry : bestIPv6NfsMounts.entrySet()) {
                if (entry.getValue() < lowestCount) {
                    bestNfsMount = entry.getKey();
                    lowestCount = entry.getValue();
                }
            }
        }
        return bestNfsMount;
    }

    /**
     * Same scan as the IPv6 variant over the IPv4 candidates; returns null for an empty map.
     */
    private String getBestNfsMountIPv4FromMap(Map<String, Integer> bestIPv4NfsMounts, int lowestCount) {
        String bestNfsMount = null;
        if (!bestIPv4NfsMounts.isEmpty()) {
            for (Entry<String, Integer> entry : bestIPv4NfsMounts.entrySet()) {
                if (entry.getValue() < lowestCount) {
                    bestNfsMount = entry.getKey();
                    lowestCount = entry.getValue();
                }
            }
        }
        return bestNfsMount;
    }

    /**
     * Gets the affinity NFS optimal mounts.
     * 
     * @param nodeName
     *            - Filter ips corresponding to this node (preferably it's the
     *            cluster node that holds the aggregate).
     * @return
     */
    private Map<String, Integer> getOptimalNfsMounts(String nodeName) {
        // With a null nodeName, every NFS address whose interface resolves is kept; otherwise only
        // those whose home node equals nodeName. Addresses that InterfaceUtil cannot resolve are
        // dropped, and kept ones carry their current count.
        Map<String, Integer> optimalNfsMounts = Maps.newHashMap();
        for (String ipAddress : nfsMounts.keySet()) {
            NtapInterface intf = InterfaceUtil.getInterface(controller, ipAddress);
            if (intf != null) {
                // append the ip address in below condition if any of the
                // following satisfies
                if (nodeName == null || nodeName.equals(intf.getHomeNodeName())) {
                    optimalNfsMounts.put(ipAddress, nfsMounts.get(ipAddress));
                }
            }
        }
        return optimalNfsMounts;
    }

    private boolean isIPv4(NtapInterface inter) {
        return inter.getAddressFamily() != null && inter.getAddressFamily().equals("ipv4");
    }

    /**
     * Maps each iSCSI address to its network device and skips addresses with none. Duplicates are
     * dropped, so two LIFs on one device give one entry, in HashMap key order.
     */
    List<String> getUsableISCSINetworkDev() {
        List<String> devs = Lists.newArrayList();
        for (String ip : iscsiMounts.keySet()) {
            String dev = InterfaceUtil.getiSCSINetworkDev(controller, ip);
            if (dev == null) {
                continue;
            }
            if (!devs.contains(dev)) {
                devs.add(dev);
            }
        }
        return devs;
    }

}
