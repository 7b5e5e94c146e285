/*
 * Checked error that shutdown uses to fail every queued and pending request.
 */
package app.dispatch;

public class IpcException extends Exception {

    public IpcException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
