package com.talrerex.hp;

import android.app.Activity;

/**
 * Shared base of the plain screens. It is a framework Activity, not a FragmentActivity, because
 * the screens override onRetainNonConfigurationInstance, which FragmentActivity makes final.
 */
public class BaseActivityCommon extends Activity
{
}
