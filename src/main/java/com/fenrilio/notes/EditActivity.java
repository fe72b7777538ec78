/*
 * Edits one note: a new note (no "_id" extra, so _id is -1) gets the current date and time in its
 * header, while an existing note arrives with its date, time and content in the intent extras.
 * Every write goes through save(), which stores the time text in the name column with the content
 * and date, inserting on the first save of a new note and updating by row id after that, using
 * flag2 for a new note. The toggle follows focus on the text field: focus leaving it checks the
 * toggle, which saves, and focus entering it unchecks it. flag3 tracks unsaved edits so back asks
 * before leaving, and a popup grid recolours the editing area.
 */
package com.fenrilio.notes;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.umeng.analytics.MobclickAgent;

import java.sql.Date;
import java.text.SimpleDateFormat;

public class EditActivity extends Activity {
	// 提供页面中需要操作的类的对象
	TextView tv_date;// 日期文本框
	TextView tv_time;// 时间文本框
	EditText et;// 内容文本框
	ToggleButton tb;
	/**
	 * Built when the field is initialised, with the activity as context; every database read and
	 * write in this class goes through it.
	 */
	MyDataBase myDataBase = new MyDataBase(this);// 用来保存数据的数据库实例
	GridView gridview;
	/**
	 * Holds the most recently inflated grid cell; the grid adapter overwrites it on every getView
	 * call.
	 */
	View gv_view;
	PopupWindow popupwindow_selectcolor;
	boolean flag = false;// 触摸过内容文本框时为true，保存后重置
	/**
	 * Each of the two format methods replaces this with a new pattern, so it holds whichever
	 * format ran last.
	 */
	SimpleDateFormat sf;
	// -1表示新建的便签，否则为已有便签的_id
	int _id;
	// 新建的便签首次保存后记录其_id，之后按此_id更新
	int flag2 = -1;

	// 为false时内容有未保存的修改，返回时弹窗询问是否保存
	boolean flag3 = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit);

		MobclickAgent.setDebugMode(true);
		MobclickAgent.openActivityDurationTrack(false);
		MobclickAgent.updateOnlineConfig(this);
		// 确定控件
		tv_date = (TextView) findViewById(R.id.editac_top_showdate);
		tv_time = (TextView) findViewById(R.id.editac_showtime);
		et = (EditText) findViewById(R.id.editac_et);
		tb = (ToggleButton) findViewById(R.id.editac_top_rightimage2);
		

		// 获取_id，它是为了区分是新建的还是跳过来的
		_id = getIntent().getIntExtra("_id", -1);
		
		
		// 如果是点击新建进来的，则不带_id值，如果_id==-1，就表示是新建,添加控件中的名称
		if (_id == -1) {
			// One timestamp feeds both texts, so the date and the time always describe the same
			// instant.
			long currentTimeMills = System.currentTimeMillis();
			String date = getDateToString(currentTimeMills);
			String time = getTimeToString(currentTimeMills);
			tv_date.setText(date);
			tv_time.setText(time);
		}
		// 如果不是-1，表示是传过来的
		if (_id > -1) {
			String date = getIntent().getStringExtra("note_date");
			String time = getIntent().getStringExtra("note_time");
			String content = getIntent().getStringExtra("note_content");
			tv_date.setText(date);
			tv_time.setText(time);
			et.setText(content);
			// Puts the cursor after the last character of the loaded text.
			et.setSelection(et.getText().toString().length());
		}
		// setChecked only reaches this listener when the state actually changes, so checking an
		// already checked toggle does not save again.
		tb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					if (_id == -1) {
						// On the first pass flag2 is -1, so save() inserts; on later passes it
						// updates the row in flag2, and the lookup below runs again.
						save();
						String save_time = tv_time.getText().toString();
						// 只查找_id这一列
						String SEARCH_ID = "select _id from notes where name=? order by _id desc";
						// The inserted row is found again by its time text, which save() writes
						// into the name column. An older note can share that text, so the newest
						// match is used.
						Cursor c = myDataBase.getReadableDatabase().rawQuery(
								SEARCH_ID, new String[] { save_time });
						// The descending order puts the highest matching _id first; the lookup
						// relies on the row that save() has just written.
						c.moveToPosition(0);
						flag2 = c.getInt(0);
						c.close();
						// Moving focus onto the toggle takes it off et, so the next tap on et
						// regains focus and unchecks the toggle.
						tb.setFocusable(true);
						tb.setFocusableInTouchMode(true);
						tb.requestFocus();
						// Clears the touch mark and the unsaved mark, because the content has just
						// been written.
						flag = false;
						flag3 = true;
					}
					if (_id > -1) {
						save();
						tb.setFocusable(true);
						tb.setFocusableInTouchMode(true);
						tb.requestFocus();
						flag = false;
						flag3 = true;

					}
				}
				// A tap on et sets flag before its focus change unchecks the toggle, so tapping
				// into the field skips this prompt; unchecking without that tap asks about
				// clearing.
				if (!isChecked && !flag) {
					AlertDialog.Builder clean_dialog = new AlertDialog.Builder(
							EditActivity.this);
					clean_dialog.setMessage("内容将被清空？");
					clean_dialog.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Clearing the text fires afterTextChanged, which marks the
									// note as unsaved again.
									et.setText("");
								}
							});
					clean_dialog.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {


								}
							});
					clean_dialog.create().show();
				}

			}
		});

		
		// Keeps the toggle in step with focus: focus on et means editing (unchecked), and focus
		// leaving et checks the toggle, which saves.
		et.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					tb.setChecked(false);
				}
				if (!hasFocus) {
					tb.setChecked(true);
				}

			}
		});
		

		et.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false leaves the touch to the EditText, so it still takes focus and
				// places the cursor.
				flag = true;
				return false;
			}

		});
		// 监控文本框的改变，改变后标记为未保存
		et.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// The watcher is added after the initial setText, so loading an existing note does
				// not mark it; typing or the clear dialog does.
				flag3 = false;
			}
		});
		// 点击返回
		ImageView back = (ImageView) findViewById(R.id.editac_top_leftimage);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		// 加载颜色对话框gridview
		// gridview点击之后，获取相应index，更改颜色
		ImageView select_color = (ImageView) findViewById(R.id.editac_top_rightimage1);
		select_color.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A second tap on the palette icon closes an open popup instead of stacking
				// another one.
				if (popupwindow_selectcolor != null
						&& popupwindow_selectcolor.isShowing()) {
					popupwindow_selectcolor.dismiss();
				} else {
					// The window and grid are built again on every opening, then dropped below the
					// icon at offsets taken from dimension resources.
					popupwindow();
					popupwindow_selectcolor.showAsDropDown(select_color,getResources().getDimensionPixelOffset(R.dimen.popupwindowone_jvkongjianyou) ,getResources().getDimensionPixelOffset(R.dimen.popupwindowone_jvkongjianxia));
					
				}
			}
		});
	}

	// 封装popupwindow配置代码
	public void popupwindow() {
		// The popup has a fixed size from dimension resources and holds a grid with one swatch for
		// each entry of color.
		View popview = getLayoutInflater().inflate(
				R.layout.popupwindow_one, null);
		popupwindow_selectcolor = new PopupWindow(popview,getResources().getDimensionPixelOffset(R.dimen.popupwindowone_width), getResources().getDimensionPixelOffset(R.dimen.popupwindowone_height));
		popupwindow_selectcolor.setOutsideTouchable(true);
		// Focusable lets the popup take key input, which the grid key listener below depends on.
		popupwindow_selectcolor.setFocusable(true);

		gridview = (GridView) popview
				.findViewById(R.id.editac_popupwindow_gridview);
		// Four swatch colours; a grid position indexes this array both when drawing a cell and
		// when applying the chosen colour.
		final int color[] = new int[] { getResources().getColor(R.color.snow), getResources().getColor(R.color.lemonchiffon), getResources().getColor(R.color.coral), getResources().getColor(R.color.linen) };
		gridview.setAdapter(new BaseAdapter() {

			// 每一项的图片背景设置为color数组中对应的颜色
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {

				// A fresh cell is inflated on every call and convertView is not reused; the
				// swatch's background must be a GradientDrawable for the cast below.
				gv_view = getLayoutInflater().inflate(
						R.layout.popupwindow_one_gridview,
						null);
				ImageView image = (ImageView) gv_view
						.findViewById(R.id.editac_popupwindow_gridview_image);
				GradientDrawable selectcolor_image = (GradientDrawable) image
						.getBackground();
				selectcolor_image.setColor(color[position]);

				return gv_view;
			}

			@Override
			public long getItemId(int position) {

				return position;
			}

			@Override
			public Object getItem(int position) {

				// The item is just its position; nothing here reads it.
				return position;
			}

			@Override
			public int getCount() {

				return color.length;
			}
		});

		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(final AdapterView<?> parent, View view,
					final int position, long id) {

				// Recolours the editing area's shape background, e.g. position 2 applies coral;
				// save() writes no colour, so the choice is not stored with the note.
				View content = findViewById(R.id.editac_content);
				// 更改整体的编辑框背景图
				GradientDrawable edit_background = (GradientDrawable) content
						.getBackground();
				edit_background.setColor(color[position]);
				// 点击整个界面之后,popupwindow关闭
				popupwindow_selectcolor.getContentView().setOnTouchListener(
						new View.OnTouchListener() {

							// Once a colour has been picked, the next touch anywhere on the popup
							// content closes it.
							@Override
							public boolean onTouch(View v, MotionEvent event) {
								popupwindow_selectcolor.setFocusable(false);
								popupwindow_selectcolor.dismiss();
								return true;
							}
						});
			}
		});
		gridview.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Any key on the grid closes the popup, and returning false lets the key continue
				// to its normal handling.
				popupwindow_selectcolor.dismiss();
				return false;
			}
		});

	}

	@SuppressLint("NewApi")
	@Override
	public void onBackPressed() {
		if (flag3) {
			super.onBackPressed();
		}
		if (!flag3) {
			// With edits pending, "是" saves and then finishes, and "否" finishes and drops the
			// edits.
			AlertDialog.Builder nosave_dialog = new AlertDialog.Builder(this);
			nosave_dialog.setMessage("编辑或修改的内容还未保存，是否保存？");
			nosave_dialog.setPositiveButton("是",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// save() chooses insert or update from _id and flag2, so a new note
							// already saved once by the toggle is updated here rather than
							// inserted twice.
							save();
							finish();

						}
					});
			nosave_dialog.setNegativeButton("否",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
			nosave_dialog.create().show();
		}
	}

	// 执行将记录保存的方法
	public void save() {
		

		// Looks the three views up again by the same ids used in onCreate before reading their
		// text.
		tv_date = (TextView) findViewById(R.id.editac_top_showdate);
		tv_time = (TextView) findViewById(R.id.editac_showtime);
		et = (EditText) findViewById(R.id.editac_et);
		String savedate = tv_date.getText().toString();
		String savetime = tv_time.getText().toString();
		String savecontent = et.getText().toString();
		ContentValues cv = new ContentValues();
		// The time text goes into the name column; the toggle handler finds a newly inserted row
		// again by this value.
		cv.put("name", savetime);
		cv.put("content", savecontent);
		cv.put("date", savedate);
		
		// 新建且尚未保存过，则插入新记录
		if (_id == -1 && flag2 == -1) {
			// After this insert the toggle handler reads the new row's _id into flag2, and that id
			// steers every later save.
			myDataBase.getWritableDatabase().insert("notes", null, cv);
		}
		// 新建但已保存过，则按之前查到的flag2更新
		if (_id == -1 && flag2 > -1) {
			System.out.println(flag2);
			myDataBase.getWritableDatabase().update("notes", cv, "_id=?",
					new String[] { String.valueOf(flag2) });
		}
		// 只要不是-1，表示是已有的便签，按_id更新
		if (_id > -1) {
			myDataBase.getWritableDatabase().update("notes", cv, "_id=?",
					new String[] { String.valueOf(_id) });

		}
		Toast toast = Toast.makeText(this, "已保存", 1000);
		toast.show();

	}

	// 时间格式化
	public String getDateToString(long time) {
		Date d = new Date(time);
		// Two-digit year, then month and day, with the unit characters between them.
		sf = new SimpleDateFormat("yy年MM月dd日");
		return sf.format(d);
	}

	public String getTimeToString(long time) {
		Date d = new Date(time);
		// HH is a 24-hour clock, after the weekday name in the default locale.
		sf = new SimpleDateFormat("E HH:mm:ss");
		return sf.format(d);
		// E HH:mm:ss 可以显示时分秒并且可以显示出来周几
	}

	@Override
	public void onResume() {
		super.onResume();
		// onCreate turns off the agent's activity duration tracking, so page start and end are
		// reported by hand here and in onPause.
		MobclickAgent.onPageStart("EditActivity");
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("EditActivity");
		MobclickAgent.onPause(this);
	}

}
