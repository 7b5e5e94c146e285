/*
 * Turns a successful value into a further AsyncResult, and may throw.
 */
package tasks;

public interface SuccessMapper {
    AsyncResult apply(Object result) throws Exception;
}
