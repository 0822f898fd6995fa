// Controller stand-in: an API call that answers status="failed" with an error number and reason.
package com.soltevo.stubs.zapi;

public class ZapiFault extends Exception {

    private static final long serialVersionUID = 1L;

    public static final int ENOENT = 2;
    public static final int EBUSY = 16;
    public static final int EEXIST = 17;
    public static final int EINVAL = 22;
    public static final int ENOSPC = 28;
    public static final int ENOTEMPTY = 39;
    public static final int EAPIERROR = 13001;
    public static final int EAPIPRIVILEGE = 13003;
    public static final int EAPINOTFOUND = 13005;
    public static final int ENOSUCHOBJECT = 13040;
    public static final int EINVALIDINPUT = 13115;
    public static final int EOFFLINE = 13018;

    private final int errno;

    public ZapiFault(int errno, String reason) {
        super(reason);
        this.errno = errno;
    }

    public int getErrno() {
        return errno;
    }
}
