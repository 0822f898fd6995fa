// Stand-in for the controller library's address helpers: called members only.
package com.soltevo.offtap;

import java.net.InetAddress;
import java.net.UnknownHostException;

/** Tells IPv4 from IPv6 addresses and works out the network an address belongs to. */
public final class IPAddressUtil {
    private IPAddressUtil() {
    }

    public static boolean isIPv4(String address) {
        if (address == null) {
            return false;
        }
        String[] parts = address.split("\\.", -1);
        if (parts.length != 4) {
            return false;
        }
        for (String part : parts) {
            if (part.isEmpty() || part.length() > 3 || !part.chars().allMatch(Character::isDigit)
                    || Integer.parseInt(part) > 255) {
                return false;
            }
        }
        return true;
    }

    public static boolean isIPv6(String address) {
        return address != null && address.contains(":") && textToNumericFormatV6(address) != null;
    }

    /** The eight 16-bit groups of an IPv6 address, or null if it is not one. */
    public static int[] textToNumericFormatV6(String ipString) {
        if (ipString == null) {
            return null;
        }
        String s = ipString.trim();
        if (s.startsWith("[") && s.endsWith("]")) {
            s = s.substring(1, s.length() - 1);
        }
        int zone = s.indexOf('%');
        if (zone >= 0) {
            s = s.substring(0, zone);
        }
        int[] groups = new int[8];
        int gap = s.indexOf("::");
        if (gap != s.lastIndexOf("::")) {
            return null;
        }
        String head = gap >= 0 ? s.substring(0, gap) : s;
        String tail = gap >= 0 ? s.substring(gap + 2) : "";
        int[] headGroups = parseGroups(head);
        int[] tailGroups = parseGroups(tail);
        if (headGroups == null || tailGroups == null) {
            return null;
        }
        int count = headGroups.length + tailGroups.length;
        if (gap >= 0 ? count > 7 : count != 8) {
            return null;
        }
        System.arraycopy(headGroups, 0, groups, 0, headGroups.length);
        System.arraycopy(tailGroups, 0, groups, 8 - tailGroups.length, tailGroups.length);
        return groups;
    }

    private static int[] parseGroups(String text) {
        if (text.isEmpty()) {
            return new int[0];
        }
        String[] parts = text.split(":", -1);
        int last = parts.length - 1;
        boolean v4Tail = parts[last].contains(".");
        int[] groups = new int[parts.length + (v4Tail ? 1 : 0)];
        for (int i = 0; i < parts.length; i++) {
            if (i == last && v4Tail) {
                if (!isIPv4(parts[i])) {
                    return null;
                }
                String[] o = parts[i].split("\\.");
                groups[i] = (Integer.parseInt(o[0]) << 8) | Integer.parseInt(o[1]);
                groups[i + 1] = (Integer.parseInt(o[2]) << 8) | Integer.parseInt(o[3]);
            } else {
                if (parts[i].isEmpty() || parts[i].length() > 4) {
                    return null;
                }
                try {
                    groups[i] = Integer.parseInt(parts[i], 16);
                } catch (NumberFormatException e) {
                    return null;
                }
            }
        }
        return groups;
    }

    /** An IPv6 netmask of that prefix length, as eight 16-bit groups. */
    public static int[] buildIpV6Netmask(int prefixLength) {
        int[] mask = new int[8];
        int bits = Math.max(0, Math.min(128, prefixLength));
        for (int i = 0; i < 8; i++) {
            int groupBits = Math.max(0, Math.min(16, bits - i * 16));
            mask[i] = groupBits == 0 ? 0 : (0xFFFF << (16 - groupBits)) & 0xFFFF;
        }
        return mask;
    }

    /** The network address (ip AND netmask) written as eight hex groups, e.g. "fd00:0:0:1:0:0:0:0". */
    public static String getIpV6Network(int[] ip, int[] netmask) {
        if (ip == null || netmask == null || ip.length != 8 || netmask.length != 8) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            if (i > 0) {
                sb.append(':');
            }
            sb.append(Integer.toHexString(ip[i] & netmask[i] & 0xFFFF));
        }
        return sb.toString();
    }

    /** The IPv4 network address of ip and a dotted netmask, or null if either is not IPv4. */
    public static String getIpV4Network(String ip, String netmask) {
        if (!isIPv4(ip) || !isIPv4(netmask)) {
            return null;
        }
        String[] a = ip.split("\\.");
        String[] m = netmask.split("\\.");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            if (i > 0) {
                sb.append('.');
            }
            sb.append(Integer.parseInt(a[i]) & Integer.parseInt(m[i]));
        }
        return sb.toString();
    }

    public static InetAddress getInetAddress(String host) throws UnknownHostException {
        return InetAddress.getByName(host);
    }
}
