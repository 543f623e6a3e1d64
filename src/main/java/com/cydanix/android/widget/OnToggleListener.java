/*
 * Callback that ToggleFlashView calls with the new on or off state each time the state is set.
 */
package com.cydanix.android.widget;

public abstract class OnToggleListener {
	abstract public void onToggle(boolean enable);
}
