/*
 * Turns a completed AsyncResult into a value, and may throw.
 */
package tasks;

public interface ResultMapper {
    Object apply(AsyncResult task) throws Exception;
}
