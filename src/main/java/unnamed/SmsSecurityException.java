/*
 * A checked security exception built from either a message or an underlying cause.
 */
package unnamed;

import java.security.GeneralSecurityException;

public class SmsSecurityException extends GeneralSecurityException {
    public SmsSecurityException(String message) {
        super(message);
    }

    public SmsSecurityException(Throwable cause) {
        super(cause);
    }
}
