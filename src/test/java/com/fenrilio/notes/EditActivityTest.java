/*
 * Robolectric tests of EditActivity, reached as a user reaches it: a list row or the add button in
 * MainActivity starts an Intent, and the editor is built from it. The tests use MainActivityTest's
 * helpers. Counts such as 5 rest on the five guide notes that a first start lists. Saving goes
 * through the toggle tb.
 */
package com.fenrilio.notes;

import static com.fenrilio.notes.MainActivityTest.content;
import static com.fenrilio.notes.MainActivityTest.idle;
import static com.fenrilio.notes.MainActivityTest.list;
import static com.fenrilio.notes.MainActivityTest.row;
import static com.fenrilio.notes.MainActivityTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.GridView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class EditActivityTest {

	/**
	 * setup runs create, start and resume; idling then lets work posted to the main looper finish.
	 */
	static EditActivity edit(Intent intent) {
		EditActivity activity = Robolectric.buildActivity(EditActivity.class, intent).setup().get();
		idle();
		return activity;
	}

	// 打开列表中第position条便签
	static EditActivity open(MainActivity main, int position) {
		ListView listview = list(main);
		// A list click outside manage mode starts EditActivity; getNextStartedActivity returns
		// that Intent, so the editor opens on the clicked note.
		listview.performItemClick(row(listview, position), position, position);
		return edit(shadowOf(main).getNextStartedActivity());
	}

	// 触摸内容框后取消勾选不弹窗，改写内容后勾选保存
	static void editAndSave(EditActivity activity, String text) {
		long now = SystemClock.uptimeMillis();
		activity.et.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		activity.tb.setChecked(false);
		// getLatestAlertDialog reports any dialog shown earlier in the test, so this check only
		// holds before the test has shown one.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		activity.et.setText(text);
		activity.tb.setChecked(true);
	}

	static AlertDialog dialog() {
		idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void press(int button) {
		dialog().getButton(button).performClick();
		// Idling after the click lets its effects, such as finishing or a database write, complete
		// before the next assertion.
		idle();
	}

	@Test
	public void newNoteIsInsertedOnceThenUpdatedAndListedOnTop() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		main.findViewById(R.id.mainac_add_image).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		// The add button sends _id -1, which marks a note that has no row yet.
		assertEquals(-1, intent.getIntExtra("_id", 0));
		EditActivity activity = edit(intent);
		long now = System.currentTimeMillis();
		assertEquals(activity.getDateToString(now), activity.tv_date.getText().toString());
		// 已有一条时间文本相同的旧便签，新便签的保存不能改到它
		main.mydatabase.getWritableDatabase().execSQL("insert into notes values(null,?,'旧便签','旧日期')",
				new Object[] { activity.tv_time.getText().toString() });

		// Checking after the first text inserts the note; the second check, inside editAndSave,
		// must update that same row, not insert again.
		activity.et.setText("第一版");
		activity.tb.setChecked(true);
		editAndSave(activity, "第二版");
		activity.onBackPressed();
		assertTrue(activity.isFinishing());

		// Cycling MainActivity through stop and restart lets it list the notes again, with the new
		// row.
		controller.pause().stop().restart().start().resume();
		ListView listview = list(main);
		// The 5 guide notes, the old note and one new note give 7; a second insert would give 8.
		assertEquals(7, listview.getCount());
		assertEquals("第二版", content(listview, 0));
		// The new note has the highest _id, so it comes first, and the old note keeps its own
		// text.
		assertEquals("旧便签", content(listview, 1));

		// 下午一点零五分九秒显示为13:05:09，而非01:05:09
		Calendar afternoon = Calendar.getInstance();
		afternoon.set(Calendar.HOUR_OF_DAY, 13);
		afternoon.set(Calendar.MINUTE, 5);
		afternoon.set(Calendar.SECOND, 9);
		// Only the suffix is checked, because the date part depends on the day the test runs.
		assertTrue(activity.getTimeToString(afternoon.getTimeInMillis()).endsWith(" 13:05:09"));
	}

	@Test
	public void editedNoteUpdatesItsRow() {
		MainActivity main = start();
		EditActivity activity = open(main, 2);
		assertEquals("Tip3:顶部管理按钮批量删除", activity.et.getText().toString());
		editAndSave(activity, "改过的便签");
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
		ListView listview = list(start());
		// Still 5 rows shows that the edit updated its row instead of adding one.
		assertEquals(5, listview.getCount());
		assertEquals("改过的便签", content(listview, 2));
	}

	@Test
	public void backAsksAboutUnsavedText() {
		MainActivity main = start();
		EditActivity activity = open(main, 0);
		// With no changes, the top left image closes the editor at once, without a dialog.
		activity.findViewById(R.id.editac_top_leftimage).performClick();
		assertTrue(activity.isFinishing());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		activity = open(main, 0);
		activity.et.setText("未保存的修改");
		activity.onBackPressed();
		// Changed, unsaved text keeps the editor open behind a dialog. The negative button
		// discards the change, so Tip1 stays first.
		assertFalse(activity.isFinishing());
		press(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(activity.isFinishing());
		assertEquals("Tip1:左拉可置顶或删除便签", content(list(start()), 0));

		activity = open(main, 0);
		activity.et.setText("保存的修改");
		activity.onBackPressed();
		// The positive button saves instead, and the count of 5 shows the row was updated.
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
		ListView listview = list(start());
		assertEquals(5, listview.getCount());
		assertEquals("保存的修改", content(listview, 0));
	}

	@Test
	public void uncheckingSaveOffersToClearText() {
		EditActivity activity = open(start(), 0);
		activity.tb.setChecked(true);
		// Unchecking the toggle asks about clearing. Negative keeps the text and positive empties
		// it.
		activity.tb.setChecked(false);
		assertEquals("内容将被清空？", shadowOf(dialog()).getMessage().toString());
		press(AlertDialog.BUTTON_NEGATIVE);
		assertEquals("Tip1:左拉可置顶或删除便签", activity.et.getText().toString());

		activity.tb.setChecked(true);
		activity.tb.setChecked(false);
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("", activity.et.getText().toString());
	}

	@Test
	public void pickedColourFillsContentBox() {
		EditActivity activity = open(start(), 0);
		activity.findViewById(R.id.editac_top_rightimage1).performClick();
		// Four colours are offered; item 1 is lemonchiffon, and picking item 2 paints the content
		// box coral.
		assertTrue(activity.popupwindow_selectcolor.isShowing());
		GridView gridview = (GridView) activity.popupwindow_selectcolor.getContentView()
				.findViewById(R.id.editac_popupwindow_gridview);
		assertEquals(4, gridview.getCount());
		assertEquals(activity.getResources().getColor(R.color.lemonchiffon),
				((GradientDrawable) gridview.getAdapter().getView(1, null, gridview)
						.findViewById(R.id.editac_popupwindow_gridview_image).getBackground())
						.getColor().getDefaultColor());
		gridview.performItemClick(null, 2, 2);
		GradientDrawable background = (GradientDrawable) activity.findViewById(R.id.editac_content).getBackground();
		assertEquals(activity.getResources().getColor(R.color.coral), background.getColor().getDefaultColor());
	}
}
