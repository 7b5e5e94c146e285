/*
 * Pairs a context with the IntentHandler that receives intents for it; both are fixed at
 * construction.
 */
package assetpacks;

import android.content.Context;

public class IntentRelay {

    public final Context context;

    public final IntentHandler handler;

    public IntentRelay(final Context context, final IntentHandler handler) {
        this.context = context;
        this.handler = handler;
    }
}
