/*
 * Lists storage protocols and maps a text label onto one by substring match.
 */
package com.soltevo.kamino.data;

public enum DatastoreProtocol {
    NFS,
    NFS41,
    FCP,
    ISCSI,
    NVMe,
    LOCAL,
    UNKNOWN;

    /**
     * Tests in a fixed order and returns the first protocol whose name the text contains. Matching
     * is case-sensitive, so "nfs" returns null, as does any other text with no match, and null
     * text throws.
     */
    public static DatastoreProtocol getDatastoreProtocol(final String proto) {
        // "NFS41" also contains "NFS", so it is checked first
        if (proto.contains("NFS41")) {
            return NFS41;
        } else if (proto.contains("NFS")) {
            return NFS;
        } else if (proto.contains("FCP")) {
            return FCP;
         } else if (proto.contains("ISCSI")) {
            return ISCSI;
        } else if (proto.contains("NVMe")) {
            return NVMe;
        } else if (proto.contains("LOCAL")) {
            return LOCAL;
        } else if (proto.contains("UNKNOWN")) {
            return UNKNOWN;
        }
        return null;
    }
}
