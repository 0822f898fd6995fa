// Stand-in for the controller SDK's "API answered status failed" exception: called members only.
package netapp.manage;

public class NaAPIFailedException extends NaException {

    private static final long serialVersionUID = 1L;

    private final int errno;

    public NaAPIFailedException(int errno, String reason) {
        super(reason);
        this.errno = errno;
    }

    public int getErrno() {
        return errno;
    }
}
