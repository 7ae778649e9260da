// Stand-in for the Facebook SDK's CallbackManager (Facebook sign-in is not part of this build):
// the caller forwards its activity results here, and the callback registered for the request code gets them.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    /** Returns true when a callback was registered for requestCode and took the result. */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManagerImpl();
        }
    }
}
