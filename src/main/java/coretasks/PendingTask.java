/*
 * Holds a result and an error; getResult reads the result while holding lock.
 */
package coretasks;

public class PendingTask {

    public final Object lock = new Object();

    public Object result;

    public Exception error;

    public Object getResult() {
        synchronized (this.lock) {
            return this.result;
        }
    }
}
