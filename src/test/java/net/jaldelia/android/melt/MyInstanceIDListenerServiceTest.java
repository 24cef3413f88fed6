/*
 * Checks that starting MyInstanceIDListenerService stores the FirebaseInstanceId token in
 * MeltActivityBase.regId.
 */
package net.jaldelia.android.melt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.google.firebase.iid.FirebaseInstanceId;

import net.jaldelia.android.melt_base.MeltActivityBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyInstanceIDListenerServiceTest {
    @Test
    public void startingServiceStoresToken() {
        // Reset first because regId is static and may keep an earlier test's value; if the service
        // stores nothing, isEmpty fails on null.
        MeltActivityBase.regId = null;
        Robolectric.buildService(MyInstanceIDListenerService.class).create().startCommand(0, 1);
        assertFalse(MeltActivityBase.regId.isEmpty());
        assertEquals(FirebaseInstanceId.getInstance().getToken(), MeltActivityBase.regId);
    }
}
