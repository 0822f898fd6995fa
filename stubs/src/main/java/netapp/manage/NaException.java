// Stand-in for the controller SDK's base exception for failed API calls: called members only.
package netapp.manage;

public class NaException extends Exception {

    private static final long serialVersionUID = 1L;

    public NaException(String message) {
        super(message);
    }
}
