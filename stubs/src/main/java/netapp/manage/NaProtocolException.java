// Stand-in for the controller SDK's transport failure exception: called members only.
package netapp.manage;

import java.io.IOException;

public class NaProtocolException extends IOException {

    private static final long serialVersionUID = 1L;

    public NaProtocolException(String message, Throwable cause) {
        super(message, cause);
    }
}
