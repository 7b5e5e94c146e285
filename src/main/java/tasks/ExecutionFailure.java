/*
 * Unchecked, so getResult can throw it without a throws clause.
 */
package tasks;

/**
 * Thrown by getResult of a failed task; the failure is its cause.
 */
public class ExecutionFailure extends RuntimeException {

    public ExecutionFailure(final Throwable cause) {
        super(cause);
    }
}
