/*
 * direct runs each listener on the thread that delivers it.
 */
package tasks;

import java.util.concurrent.Executor;

public final class ListenerExecutors {

    public static final Executor direct = Runnable::run;
}
