/*
 * Loads the notes table into ContentValues, highest _id first, and shows the rows through an
 * inline ArrayAdapter; mode 3 keeps only rows whose content holds the search text. checked_ids is
 * shared by three users: the adapter draws each box from it, clicks in manage mode toggle it, and
 * delete_checkeditem deletes its ids. A left swipe on a row opens zhiding_or_delete, which moves
 * that note to the top or deletes it. No write reloads this list; each ends with the host's
 * refresh.
 */
package com.fenrilio.notes;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The note list, newest first. Argument "flag4" picks the mode: 0 all notes, 1 manage with check
 * boxes, 2 manage with every box checked, 3 only the notes whose content holds "search_text".
 */
public class Mainac_ShowNoteFragment extends Fragment {
	/**
	 * The host activity must implement this, because onAttach casts it; a host that does not fails
	 * there with ClassCastException.
	 */
	public interface CallBacks {
		void refresh();

		void yincang_bottom();
	}

	CallBacks callbacks;
	MyDataBase mydatabase;
	// 管理模式下被勾选的便签_id
	Set<Integer> checked_ids = new HashSet<Integer>();

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		callbacks = (CallBacks) activity;
		mydatabase = new MyDataBase(activity);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final ListView listview = (ListView) inflater.inflate(
				R.layout.mainac_shownotefragment, container, false);
		// Bundle.getInt gives 0 for a missing key, so without flag4 all notes are shown;
		// getArguments must not be null.
		final int flag4 = getArguments().getInt("flag4");
		// 1、2为管理模式：显示勾选框，点击勾选
		final boolean manage = flag4 == 1 || flag4 == 2;
		final List<ContentValues> notes = new ArrayList<ContentValues>();
		Cursor c;
		// instr is 0 when the text does not occur, so only matching contents pass, matched
		// case-sensitively; the text is bound as a parameter, not pasted into the SQL.
		if (flag4 == 3) {
			c = mydatabase.getReadableDatabase().rawQuery(
					"select * from notes where instr(content,?)>0 order by _id desc",
					new String[] { getArguments().getString("search_text") });
		} else {
			c = mydatabase.getReadableDatabase().rawQuery(
					"select * from notes order by _id desc", null);
		}
		// Each row is copied into its own ContentValues, so the cursor can be closed before the
		// adapter reads anything.
		while (c.moveToNext()) {
			ContentValues note = new ContentValues();
			DatabaseUtils.cursorRowToContentValues(c, note);
			notes.add(note);
			// Mode 2 starts with every loaded _id checked; ids, not positions, are kept, so a
			// check stays with its note.
			if (flag4 == 2) {
				checked_ids.add(note.getAsInteger("_id"));
			}
		}
		c.close();

		listview.setAdapter(new ArrayAdapter<ContentValues>(getActivity(), 0, notes) {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// A recycled row may still show another note's box, so visibility and the checked
				// state are set on every call, not only when inflating.
				if (convertView == null) {
					convertView = inflater.inflate(
							R.layout.mainac_shownotefragment_item, parent, false);
				}
				ContentValues note = getItem(position);
				((TextView) convertView.findViewById(R.id.shownote_item_content))
						.setText(note.getAsString("content"));
				((TextView) convertView.findViewById(R.id.shownote_item_date))
						.setText(note.getAsString("date"));
				((TextView) convertView.findViewById(R.id.shownote_item_time))
						.setText(note.getAsString("name"));
				CheckBox checkbox = (CheckBox) convertView
						.findViewById(R.id.shownote_item_checkbox);
				checkbox.setVisibility(manage ? View.VISIBLE : View.GONE);
				checkbox.setChecked(checked_ids.contains(note.getAsInteger("_id")));
				return convertView;
			}
		});

		// 管理模式下点击勾选或取消，其余模式下点击进入编辑界面
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				ContentValues note = notes.get(position);
				Integer _id = note.getAsInteger("_id");
				if (manage) {
					// remove returns false when the id was absent, so one call toggles: a first
					// click adds it and a second removes it.
					if (!checked_ids.remove(_id)) {
						checked_ids.add(_id);
					}
					((CheckBox) view.findViewById(R.id.shownote_item_checkbox))
							.setChecked(checked_ids.contains(_id));
				} else {
					Intent intent = new Intent(getActivity(), EditActivity.class);
					intent.putExtra("_id", _id.intValue());
					intent.putExtra("note_date", note.getAsString("date"));
					intent.putExtra("note_time", note.getAsString("name"));
					intent.putExtra("note_content", note.getAsString("content"));
					startActivity(intent);
				}
			}
		});

		// 左拉一行，弹出置顶或删除
		listview.setOnTouchListener(new View.OnTouchListener() {
			float down_x;
			float down_y;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					down_x = event.getX();
					down_y = event.getY();
				}
				// dx is positive for a leftward move: down at x 300 and up at x 20 gives 280, over
				// the 100 threshold, and it must also exceed the vertical drift.
				float dx = down_x - event.getX();
				if (event.getAction() == MotionEvent.ACTION_UP && dx > 100
						&& dx > Math.abs(event.getY() - down_y)) {
					// The row comes from the down point, so it is the row where the swipe began.
					int position = listview.pointToPosition((int) down_x, (int) down_y);
					if (position != ListView.INVALID_POSITION) {
						zhiding_or_delete(notes.get(position).getAsString("_id"));
						// Consuming the UP keeps the ListView from also treating it as a click;
						// every other event returns false, so scrolling and clicks still work.
						return true;
					}
				}
				return false;
			}
		});
		return listview;
	}

	public void zhiding_or_delete(final String _id) {
		new AlertDialog.Builder(getActivity()).setItems(new String[] { "置顶", "删除" },
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// 置顶：_id改为最大_id加一，列表按_id倒序，便排在最前
						if (which == 0) {
							// The subquery reads the maximum before the row changes, so the note
							// gets one above it and no other row shares that _id.
							mydatabase.getWritableDatabase().execSQL(
									"update notes set _id=(select max(_id)+1 from notes) where _id=?",
									new String[] { _id });
						} else {
							mydatabase.getWritableDatabase().delete("notes", "_id=?",
									new String[] { _id });
						}
						callbacks.refresh();
					}
				}).show();
	}

	/**
	 * Deletes one row per checked id. With nothing checked it writes nothing but still runs both
	 * callbacks, and checked_ids is not cleared here.
	 */
	public void delete_checkeditem() {
		for (Integer _id : checked_ids) {
			mydatabase.getWritableDatabase().delete("notes", "_id=?",
					new String[] { String.valueOf(_id) });
		}
		callbacks.yincang_bottom();
		callbacks.refresh();
	}
}
