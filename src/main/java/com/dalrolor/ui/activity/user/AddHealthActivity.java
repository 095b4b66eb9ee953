/*
 * Declares an activity subclass that adds no members to BaseActivity.
 */
package com.dalrolor.ui.activity.user;

import com.dalrolor.ui.base.BaseActivity;

public class AddHealthActivity extends BaseActivity {
		}
