package com.dalmevio.maller;

import android.support.v4.app.FragmentActivity;

/**
 * The base of the app's activities.
 */
public class BaseFragmentActivity extends FragmentActivity {
}
