/*
 * Receives the completed AsyncResult itself rather than a single outcome.
 */
package tasks;

public interface CompletionListener {
    void onComplete(AsyncResult task);
}
