/*
 * Callback given the request code, result code and Intent for one invoke call.
 */
package fox.ninetales;

import android.content.Intent;

@FunctionalInterface
public interface FXIntentListener {
    void handleResult(int requestCode , int resultCode , Intent intent);
}
