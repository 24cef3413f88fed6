/*
 * Declares the token service with an empty body, so onTokenRefresh comes from
 * MyInstanceIDListenerServiceBase.
 */
package net.jaldelia.android.melt;

import net.jaldelia.android.melt_base.MyInstanceIDListenerServiceBase;

public class MyInstanceIDListenerService extends MyInstanceIDListenerServiceBase {
}
