// Stand-in for the controller SDK's "login refused" exception: called members only.
package netapp.manage;

import java.io.IOException;

public class NaAuthenticationException extends IOException {

    private static final long serialVersionUID = 1L;

    public NaAuthenticationException(String message) {
        super(message);
    }
}
