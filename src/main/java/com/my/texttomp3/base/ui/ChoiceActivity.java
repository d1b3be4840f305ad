/*
 * Declares an Activity subclass that adds no behaviour of its own.
 */
package com.my.texttomp3.base.ui;

import android.app.Activity;

public class ChoiceActivity extends Activity {
}
