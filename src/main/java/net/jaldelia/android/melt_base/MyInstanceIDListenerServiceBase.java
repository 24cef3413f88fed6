/*
 * On each Firebase instance ID token refresh, reads the current token, logs it at debug level and
 * stores it in MeltActivityBase.regId, storing an empty string when the token is null.
 */
package net.jaldelia.android.melt_base;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyInstanceIDListenerServiceBase extends FirebaseInstanceIdService {
    @Override
    public void onTokenRefresh() {
        String token = FirebaseInstanceId.getInstance().getToken();
        // Displaying token on logcat
        Log.d("Melt", "Refreshed token: " + token);
        MeltActivityBase.regId = (token != null) ? token : "";
    }
}
