/*
 * Callback that receives an intent together with the context it arrived in.
 */
package assetpacks;

import android.content.Context;
import android.content.Intent;

public interface IntentHandler {
    void onIntent(Context context, Intent intent);
}
