/*
 * Robolectric tests for the rewritten widgets. The first shows a PopupMenu and checks that tapping
 * a row closes it and reports that row's item and add-order position. The second flips a
 * SlideSwitch and checks that clicks report 1 or 0 while setStatus stays silent. The third pages
 * through the server screen's JazzyViewPager, checking each page's guide image and the point dots.
 * It then drags a quarter page to check the CubeOut rotations.
 */
package com.galmeren.bluetoothspp.rewrite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.galmeren.bluetoothspp.R;
import com.galmeren.bluetoothspp.activity.ServerActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The popup menu, the slide switch and the server's guide pager. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

	@Test
	public void popupReportsTappedItemAndPosition() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		View anchor = new View(activity);
		activity.setContentView(anchor);
		PopupMenu menu = new PopupMenu(activity, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Item "a" has icon 0, so its row gets a null icon. The other two load real drawables.
		MenuItem[] items = { new MenuItem(activity, "a", 0), new MenuItem(activity, "b", R.drawable.ic_menu_manage),
				new MenuItem(activity, "c", R.drawable.ic_menu_revert) };
		for (MenuItem item : items) menu.addItem(item);
		final List<Object> calls = new ArrayList<>();
		menu.setMenuItemListener((item, position) -> { calls.add(item); calls.add(position); });
		menu.show(anchor);
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ViewGroup rows = (ViewGroup) popup.getContentView();
		assertEquals(3, rows.getChildCount());
		// Rows are built in add order, so child 2 is items[2], reported as position 2 after the
		// popup closes.
		rows.getChildAt(2).performClick();
		assertFalse(popup.isShowing());
		assertSame(items[2], calls.get(0));
		assertEquals(2, calls.get(1));
	}

	@Test
	public void switchTapReportsOnThenOffAndSetStatusIsSilent() {
		SlideSwitch slideSwitch = new SlideSwitch(RuntimeEnvironment.getApplication());
		final List<Integer> reported = new ArrayList<>();
		slideSwitch.setOnSwitchChangedListener((view, status) -> reported.add(status));
		// The switch starts off, so two clicks report 1 then 0.
		slideSwitch.performClick();
		slideSwitch.performClick();
		// setStatus(true) reports nothing, but the next click flips from true and reports 0.
		slideSwitch.setStatus(true);
		assertEquals(List.of(1, 0), reported);
		slideSwitch.performClick();
		assertEquals(List.of(1, 0, 0), reported);
	}

	@Test
	public void serverPagerPagesThroughGuideWithPointsFollowingAndCubeTurn() {
		ServerActivity server = Robolectric.buildActivity(ServerActivity.class).setup().get();
		JazzyViewPager pager = server.findViewById(R.id.server_viewpager);
		LinearLayout points = server.findViewById(R.id.server_point_layout);
		int[] guides = { R.drawable.user_guide1, R.drawable.user_guide2, R.drawable.user_guide3, R.drawable.user_guide4 };
		assertEquals(4, pager.getAdapter().getCount());
		for (int page = 0; page < 4; page++) {
			pager.setCurrentItem(page);
			shadowOf(Looper.getMainLooper()).idle();
			// The adapter registered each page by position, and the page is a direct child of the
			// pager.
			View view = pager.findPageView(page);
			assertSame(pager, view.getParent());
			assertEquals(guides[page], shadowOf(view.getBackground()).getCreatedFromResId());
			for (int i = 0; i < 4; i++) {
				// Only the point for the shown page is disabled.
				assertEquals(i != page, points.getChildAt(i).isEnabled());
			}
		}

		// The jump is made without animation, so the drag starts from offset 0 on page 1.
		pager.setCurrentItem(1, false);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(pager.getWidth() > 0);
		pager.beginFakeDrag();
		// A full page step is the width plus the margin, so a quarter of it gives offset 0.25. The
		// left page turns 90*0.25 = 22.5 degrees, and the right page turns -90*(1-0.25) = -67.5
		// degrees.
		pager.fakeDragBy(-(pager.getWidth() + pager.getPageMargin()) / 4f);
		assertEquals(22.5f, pager.findPageView(1).getRotationY(), 1f);
		assertEquals(-67.5f, pager.findPageView(2).getRotationY(), 1f);
		pager.endFakeDrag();
	}
}
