/*
 * Robolectric tests of MainActivity and its note list, plus static helpers that EditActivityTest
 * also uses. The helpers idle the main looper before reading views. row builds a fresh view from
 * the adapter, so assertions read the adapter's data and checked_ids rather than what is laid out
 * on screen. The expectations rest on five guide notes that a first start lists, Tip1 at the top
 * and Tip5 last.
 */
package com.fenrilio.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	static MainActivity start() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		return activity;
	}

	/**
	 * Runs every task queued on the main looper, so posted work has run before views are read.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static ListView list(MainActivity activity) {
		idle();
		ListView listview = (ListView) activity.findViewById(R.id.mainac_shownote_listview);
		return listview;
	}

	static View row(ListView listview, int position) {
		// A null convertView makes the adapter inflate a new row, so the result does not depend on
		// layout or recycling.
		return listview.getAdapter().getView(position, null, listview);
	}

	static String text(ListView listview, int position, int id) {
		return ((TextView) row(listview, position).findViewById(id)).getText().toString();
	}

	static String content(ListView listview, int position) {
		return text(listview, position, R.id.shownote_item_content);
	}

	static boolean checked(ListView listview, int position) {
		return ((CheckBox) row(listview, position).findViewById(R.id.shownote_item_checkbox)).isChecked();
	}

	static void click(MainActivity activity, int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	@Test
	public void firstStartListsGuideNotesOnceNewestFirst() {
		// Starting twice and still finding 5 rows shows that the guide notes are inserted only
		// once.
		start();
		ListView listview = list(start());
		assertEquals(5, listview.getCount());
		assertEquals("Tip1:左拉可置顶或删除便签", content(listview, 0));
		assertEquals("Tip5:双击底部进入夜间模式", content(listview, 4));
	}

	@Test
	public void rowShowsNoteAndOpensEditor() {
		MainActivity activity = start();
		ListView listview = list(activity);
		// The time field shows the name column, and outside manage mode the check box is gone.
		assertEquals("使用指南", text(listview, 1, R.id.shownote_item_date));
		assertEquals("Two", text(listview, 1, R.id.shownote_item_time));
		assertEquals(View.GONE, row(listview, 1).findViewById(R.id.shownote_item_checkbox).getVisibility());
		listview.performItemClick(row(listview, 1), 1, 1);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(EditActivity.class.getName(), intent.getComponent().getClassName());
		// Position 1 holds the second highest _id, here 4; the Intent carries it with the row's
		// date, name and content.
		assertEquals(4, intent.getIntExtra("_id", -1));
		assertEquals("使用指南", intent.getStringExtra("note_date"));
		assertEquals("Two", intent.getStringExtra("note_time"));
		assertEquals("Tip2:底部蓝色加号创建便签", intent.getStringExtra("note_content"));
	}

	@Test
	public void manageSelectAllUndoAndBatchDelete() {
		MainActivity activity = start();
		View bottom = activity.findViewById(R.id.maiac_bottom_yincang);
		// The action bar button enters manage mode: the bottom bar is shown and the boxes are
		// visible and unchecked.
		click(activity, R.id.mainac_actionbar_button);
		assertEquals(View.VISIBLE, bottom.getVisibility());
		ListView listview = list(activity);
		assertEquals(View.VISIBLE, row(listview, 0).findViewById(R.id.shownote_item_checkbox).getVisibility());
		assertFalse(checked(listview, 0));

		// quanxuan checks all five boxes; cexiaobutton unchecks them again.
		click(activity, R.id.mainac_bottom_quanxuan);
		listview = list(activity);
		for (int position = 0; position < 5; position++) {
			assertTrue(checked(listview, position));
		}
		click(activity, R.id.mainac_bottom_cexiaobutton);
		listview = list(activity);
		assertFalse(checked(listview, 4));

		// 未勾选任何便签时删除，不改变数据
		click(activity, R.id.mainac_bottom_deletebutton);
		assertEquals(View.GONE, bottom.getVisibility());
		assertEquals(5, list(activity).getCount());

		click(activity, R.id.mainac_actionbar_button);
		listview = list(activity);
		// Clicking 0, 2, 2 and 3 toggles row 2 twice, leaving 0 and 3 checked. Deleting them
		// removes Tip1 and Tip4, so Tip2 heads the 3 rows left and Tip5 ends them.
		listview.performItemClick(row(listview, 0), 0, 0);
		listview.performItemClick(row(listview, 2), 2, 2);
		listview.performItemClick(row(listview, 2), 2, 2);
		listview.performItemClick(row(listview, 3), 3, 3);
		assertTrue(checked(listview, 0));
		assertFalse(checked(listview, 2));
		click(activity, R.id.mainac_bottom_deletebutton);
		listview = list(activity);
		assertEquals(View.GONE, bottom.getVisibility());
		assertEquals(3, listview.getCount());
		assertEquals("Tip2:底部蓝色加号创建便签", content(listview, 0));
		assertEquals("Tip5:双击底部进入夜间模式", content(listview, 2));

		// 管理模式下返回：隐藏底栏，回到普通列表，不退出
		click(activity, R.id.mainac_actionbar_button);
		activity.onBackPressed();
		listview = list(activity);
		assertEquals(View.GONE, bottom.getVisibility());
		assertEquals(View.GONE, row(listview, 0).findViewById(R.id.shownote_item_checkbox).getVisibility());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void searchListsMatchingNotesAndBackStartsAfresh() {
		MainActivity activity = start();
		SearchView searchview = (SearchView) activity.findViewById(R.id.mainac_searchview);
		// setQuery with submit true runs the search. Only Tip3 holds the text, and a text that no
		// note holds gives an empty list.
		searchview.setQuery("管理", true);
		ListView listview = list(activity);
		assertEquals(1, listview.getCount());
		assertEquals("Tip3:顶部管理按钮批量删除", content(listview, 0));
		searchview.setQuery("没有的内容", true);
		assertEquals(0, list(activity).getCount());

		// Back from search results finishes this activity and starts a new MainActivity.
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
		assertEquals(MainActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	static void swipeLeft(ListView listview, int position) {
		// getChildAt counts visible children, which match adapter positions only while the list is
		// scrolled to the top.
		View row = listview.getChildAt(position);
		float y = row.getTop() + row.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		// Down at x 300 and up at x 20 on the same y gives dx 280 with no vertical drift, enough
		// to open the dialog.
		listview.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 300, y, 0));
		listview.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 20, y, 0));
	}

	@Test
	public void swipeMovesNoteToTopOrDeletesIt() {
		MainActivity activity = start();
		swipeLeft(list(activity), 3);
		// Item 0 moves Tip4 to the top, so Tip1 falls to position 1 and the count stays 5.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ListView listview = list(activity);
		assertEquals(5, listview.getCount());
		assertEquals("Tip4:点击搜索框搜索相关便签", content(listview, 0));
		assertEquals("Tip1:左拉可置顶或删除便签", content(listview, 1));

		swipeLeft(listview, 1);
		// Item 1 deletes Tip1, leaving Tip4, Tip2, Tip3 and Tip5.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		listview = list(activity);
		assertEquals(4, listview.getCount());
		assertEquals("Tip2:底部蓝色加号创建便签", content(listview, 1));
		assertEquals("Tip5:双击底部进入夜间模式", content(listview, 3));
	}

	static int background(MainActivity activity) {
		return shadowOf(activity.findViewById(R.id.mainac).getBackground()).getCreatedFromResId();
	}

	static void doubleTap(MainActivity activity) {
		// Two clicks in a row on this frame count as the double tap.
		click(activity, R.id.mainac_framelayout1);
		click(activity, R.id.mainac_framelayout1);
	}

	@Test
	public void doubleTapSwitchesNightModeAndStartRestoresIt() {
		// 旧版本保存的资源id，更新后可能指向别的图片，不再使用
		RuntimeEnvironment.getApplication().getSharedPreferences("notes", 0).edit()
				.putInt("note_background", R.drawable.add).commit();
		MainActivity activity = start();
		// The stored id is ignored and the day background is shown; the double tap switches to
		// night3.
		assertEquals(R.drawable.note_background2, background(activity));
		doubleTap(activity);
		assertEquals(R.drawable.night3, background(activity));

		// A new start shows night3 again, so the mode is kept; switching back to day is kept as
		// well.
		activity = start();
		assertEquals(R.drawable.night3, background(activity));
		doubleTap(activity);
		assertEquals(R.drawable.note_background2, background(activity));
		assertEquals(R.drawable.note_background2, background(start()));
	}

	@Test
	public void optionsMenuHasSettings() {
		MainActivity activity = start();
		Menu menu = new RoboMenu(activity);
		// The menu has a settings item titled 设置, and selecting it reports the event as handled.
		assertTrue(activity.onCreateOptionsMenu(menu));
		MenuItem item = menu.findItem(R.id.action_settings);
		assertEquals("设置", item.getTitle().toString());
		assertTrue(activity.onOptionsItemSelected(item));
	}
}
