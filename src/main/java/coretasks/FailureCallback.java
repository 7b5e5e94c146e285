/*
 * Receives the exception that a failed result completed with.
 */
package coretasks;

public interface FailureCallback {
    void onFailure(Exception error);
}
