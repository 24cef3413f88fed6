package net.jaldelia.android.melt_base;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyInstanceIDListenerServiceBase extends FirebaseInstanceIdService {
    @Override
    public void onTokenRefresh() {
        String s = FirebaseInstanceId.getInstance().d();
        // Displaying token on logcat
        Log.d("Melt", "Refreshed token: " + s);
        MeltActivityBase.regId = (s != null) ? s : "";
    }
}
