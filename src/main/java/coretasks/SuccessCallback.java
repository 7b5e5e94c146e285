/*
 * Receives the value that a successful result completed with.
 */
package coretasks;

public interface SuccessCallback {
    void onSuccess(Object result);
}
