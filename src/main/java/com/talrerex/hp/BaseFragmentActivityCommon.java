package com.talrerex.hp;

import android.support.v4.app.FragmentActivity;

/**
 * Shared base of the map screens. It is a support FragmentActivity, so the screens get
 * getSupportFragmentManager for the map fragment and keep their state through
 * onRetainCustomNonConfigurationInstance.
 */
public class BaseFragmentActivityCommon extends FragmentActivity
{
}
