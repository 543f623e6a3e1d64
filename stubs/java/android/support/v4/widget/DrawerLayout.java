// Stand-in for the support library's DrawerLayout (newer than the support-v4 r7 jar): children with
// a left or right layout_gravity are drawers, hidden until openDrawer shows them on top. No sliding.
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

public class DrawerLayout extends FrameLayout {

	public DrawerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		for (int i = 0; i < getChildCount(); i++) {
			int side = side(((LayoutParams) getChildAt(i).getLayoutParams()).gravity);
			if (side == Gravity.LEFT || side == Gravity.RIGHT) {
				getChildAt(i).setVisibility(GONE);
			}
		}
	}

	/**
	 * No matching drawer does nothing here; the support library throws.
	 */
	public void openDrawer(int gravity) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (side(((LayoutParams) child.getLayoutParams()).gravity) == side(gravity)) {
				child.setVisibility(VISIBLE);
				child.bringToFront();
				return;
			}
		}
	}

	private int side(int gravity) {
		return Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
	}
}
