package com.soltevo.kamino.server.duplicator;

import java.lang.reflect.InvocationTargetException;

/**
 * Kamino Exception can/should takes string and causing exception as the constructor arguments than &quot;Exception e&quot;.<br>
 * by doing this if there is and exception it will in the format
 * 
 * String + &quot;[ causing&lt;recursively&gt; exception ]&quot;
 */
class KaminoException extends IllegalStateException {

    private static final long serialVersionUID = 2540392818382730768L;

    private boolean bailOutDone = false;

    /**
     * Constructs an {@link KaminoException} with the specified detail message.
     * 
     * @param message
     */
    KaminoException(String message) {
        super(message);
    }

    /**
     * Just provides information about bailout operation done 
     * 
     * @param message
     * @param bailOutDone
     */
    KaminoException(String message, boolean bailOutDone) {
        super(message);
        setBailOutDone(bailOutDone);
    }

    /**
     * Constructs an {@link KaminoException} with the specified detail message and the causing exception.<br>
     * Allows chaining so that the exception can be thrown to upper layers<br>
     * Allows informing caller if Clean up operation is-done or not
     * 
     * @param message
     * @param bailOutDone
     * @param cause
     */
    KaminoException(String message, boolean bailOutDone, Throwable cause) {
        super(message, cause);
        setBailOutDone(bailOutDone);
    }

    /**
     * indicates callers if the bail out done or not.
     * 
     * @param bailOutDone
     *            -true if the clean up or bail out was done or not
     */
    public void setBailOutDone(boolean bailOutDone) {
        this.bailOutDone = bailOutDone;
    }

    /**
     * @return true if clean up is done after exception was identified.
     */
    public boolean isBailOutDone() {
        return bailOutDone;
    }

    /* (non-Javadoc)
     * @see java.lang.Throwable#getMessage()
     */
    @Override
    public String getMessage() {
        // The message of the cause chain is appended directly after this message with no
        // separator.
        StringBuilder msg = new StringBuilder(super.getMessage());
        if (getCause() != null) {
            msg.append(getExceptionMessage(getCause()));
        }
        return msg.toString();
    }

    /**
     * recursively constructs message for the given exp and its child exp. construct in the following format.
     * 
     * <pre>
     * "exp.getMessage [child exp]".
     * 
     * In here [child exp] is/can be recursive.
     * 
     * @param exp
     *            Exception for which message to be obtained.
     * @return message constructed from exp and its child exception.
     */
    public static String getExceptionMessage(Throwable exp) {
        StringBuilder message = new StringBuilder();
        assert (exp != null);
        // When assertions are disabled, a null exp yields an empty string instead of failing.
        if (exp != null) {
            // assure that invocation target exceptions
            // are also properly handled
            if (InvocationTargetException.class.isInstance(exp)) {
                message.append(" [ ")
                        .append(getExceptionMessage(((InvocationTargetException) exp).getTargetException()))
                        .append(" ] ");
            } else {
                message.append(exp.getMessage());
                if (exp.getCause() != null) {
                    // Recursion follows the cause chain, nesting brackets one level per cause,
                    // e.g. "a [ b [ c ] ] ".
                    message.append(" [ ").append(getExceptionMessage(exp.getCause())).append(" ] ");
                }
            }
        }

        return message.toString();
    }
}
