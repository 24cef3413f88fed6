/*
 * Declares the app's activity with an empty body, inheriting all behavior from MeltActivityBase.
 */
package net.jaldelia.android.melt;

import net.jaldelia.android.melt_base.MeltActivityBase;

public class MeltActivity extends MeltActivityBase {
}
