/*
 * Logs a String.format message at the given android.util.Log priority under one fixed tag.
 */
package logging;

import android.util.Log;

public class TaggedLogger {

    private final String tag;

    public TaggedLogger(final String tag) {
        this.tag = tag;
    }

    public void log(final int priority, final String format, final Object[] args) {
        Log.println(priority, this.tag, String.format(format, args));
    }
}
