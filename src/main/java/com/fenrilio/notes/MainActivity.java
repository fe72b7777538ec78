/*
 * Hosts the note list: every change of view builds a new Mainac_ShowNoteFragment, puts it in the
 * list container, and then sets a flag4 argument on it. Each control sends its own value: 0 for
 * the plain list, 1 from the management button and the unchecked select-all toggle, 2 from the
 * checked toggle, and 3 with search_text on a search submit. The first launch seeds five guide
 * notes and records isFirstIn in shared preferences, which also keep the chosen background by
 * resource name. A double tap on the bottom area swaps between two backgrounds. flag6 records what
 * back should undo, and the fragment calls back through refresh and yincang_bottom.
 */
package com.fenrilio.notes;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.ToggleButton;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity implements Mainac_ShowNoteFragment.CallBacks {
	Mainac_ShowNoteFragment msf;
	FragmentManager fm;
	SearchView searchview;
	Intent intent;
	ImageView add_iv;
	Button button;
	/**
	 * Only a default; onCreate replaces it with the stored preference.
	 */
	boolean isFirstIn = true;
	MyDataBase mydatabase = new MyDataBase(this);
	/**
	 * Times of recent taps on the bottom area; the click handler never lets it hold more than two.
	 */
	List<Long> times_list = new ArrayList<Long>();
	int flag6 = 0;
	/**
	 * Index into the bottom-area listener's two-image array, set in onCreate from the saved
	 * background.
	 */
	int i = 0;
	View showaddbutton;
	SharedPreferences preferences;
	int note_background;
	/*
	 * flag6用于返回键的逻辑：0为默认状态，直接退出；1为弹出了管理栏；
	 * 检测到searchview的改变则flag6=2
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		MobclickAgent.openActivityDurationTrack(false);

		preferences = getSharedPreferences("notes", MODE_WORLD_READABLE);
		isFirstIn = preferences.getBoolean("isFirstIn", true);
		// The seed rows go in only on the first launch; the flag is written after the inserts so
		// they are not repeated.
		if (isFirstIn) {

			// Tip5 is inserted first and Tip1 last, so the guide rows receive ids in reverse tip
			// order.
			mydatabase
					.getWritableDatabase()
					.execSQL(
							"insert into notes values(null,'Five','Tip5:双击底部进入夜间模式','使用指南')");
			mydatabase.getWritableDatabase().execSQL(
					"insert into notes values(null,'Four','Tip4:点击搜索框搜索相关便签','使用指南')");
			mydatabase.getWritableDatabase().execSQL(
					"insert into notes values(null,'Three','Tip3:顶部管理按钮批量删除','使用指南')");
			mydatabase.getWritableDatabase().execSQL(
					"insert into notes values(null,'Two','Tip2:底部蓝色加号创建便签','使用指南')");
			mydatabase.getWritableDatabase().execSQL(
					"insert into notes values(null,'One','Tip1:左拉可置顶或删除便签','使用指南')");
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean("isFirstIn", false);
			editor.commit();
		}
		
		// The background is saved by name, as resource ids can change from one build to the next.
		note_background=getResources().getIdentifier(preferences.getString("note_background_name","note_background2"),"drawable",getPackageName());
		// Example: a saved night3 gives i=1, so the first double tap shows note_background2; any
		// other saved background gives i=0, which shows night3.
		i = note_background == R.drawable.night3 ? 1 : 0;
		findViewById(R.id.mainac).setBackgroundResource(note_background);
		
		
		findViewById(R.id.mainac_framelayout1).setOnClickListener(
				new View.OnClickListener() {
					// i starts after the saved background, so the first double tap switches away
					// from it.
					int note_background[] = new int[]{R.drawable.night3,R.drawable.note_background2};
					@Override
					public void onClick(View v) {
						// Taps at 0 ms and 300 ms are under 500 apart, so the list clears and the
						// background switches; taps at 0 and 800 drop the first, leaving 800 to
						// pair with the next tap.
						times_list.add(System.currentTimeMillis());
						/*
						 * 两次点击间隔小于500毫秒视为双击，切换背景；否则丢弃较早的一次点击
						 */
						if (times_list.size() == 2) {
							if (times_list.get(times_list.size() - 1)
									- times_list.get(0) < 500) {
								
								times_list.clear();
								// i reaching 2 wraps to 0, so repeated double taps alternate
								// night3, note_background2, night3 and so on.
								if (i==note_background.length) {
									i=0;
									findViewById(R.id.mainac).setBackgroundResource(note_background[i]);
									SharedPreferences.Editor edit1 = preferences.edit();
									// Stores the entry name, which onCreate turns back into an id
									// with getIdentifier.
									edit1.putString("note_background_name", getResources().getResourceEntryName(note_background[i]));
									edit1.commit();
									i++;
								}else {
									findViewById(R.id.mainac).setBackgroundResource(note_background[i]);
									SharedPreferences.Editor edit2 = preferences.edit();
									edit2.putString("note_background_name", getResources().getResourceEntryName(note_background[i]));
									edit2.commit();
									i++;
								}
								
							} else {
								times_list.remove(0);
							}
						}

					}
				});
		designActionbar();
		jiazai_shownotefragment();

		// The arguments go onto the fragment just committed; every mode change in this class
		// repeats this rebuild-then-set pair.
		Bundle bundle = new Bundle();
		bundle.putInt("flag4", 0);
		msf.setArguments(bundle);

		// 设置添加按钮，点击进入编辑界面
		add_iv = (ImageView) findViewById(R.id.mainac_add_image);

		add_iv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				clickaddbutton();
				intent = new Intent();
				// _id为-1表示新建便签
				intent.putExtra("_id", -1);
				intent.setClass(MainActivity.this, EditActivity.class);
				startActivity(intent);
			}
		});

		//顶部按钮处的管理按钮
		button = (Button) findViewById(R.id.mainac_actionbar_button);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Shows the bottom bar and rebuilds the list with flag4 1; flag6 set to 1 lets
				// back close this mode again.
				clickmanagebutton();
				findViewById(R.id.maiac_bottom_yincang).setVisibility(
						View.VISIBLE);
				jiazai_shownotefragment();
				Bundle bundle = new Bundle();
				bundle.putInt("flag4", 1);
				msf.setArguments(bundle);
				flag6 = 1;
			}
		});
		View.OnClickListener for_two_button = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int button_id = v.getId();
				// One listener serves both bottom buttons, told apart by view id: cexiaobutton
				// rebuilds the list with flag4 1, and the delete button calls delete_checkeditem
				// on the current fragment.
				if (button_id == R.id.mainac_bottom_cexiaobutton) {
					jiazai_shownotefragment();
					Bundle bundle = new Bundle();
					bundle.putInt("flag4", 1);
					msf.setArguments(bundle);
				}
				if (button_id == R.id.mainac_bottom_deletebutton) {
					// msf is the fragment from the latest rebuild, so deletion acts on the list
					// currently shown.
					msf.delete_checkeditem();

				}
			}
		};
		findViewById(R.id.mainac_bottom_cexiaobutton).setOnClickListener(
				for_two_button);
		findViewById(R.id.mainac_bottom_deletebutton).setOnClickListener(
				for_two_button);

		ToggleButton togglebutton = (ToggleButton) findViewById(R.id.mainac_bottom_quanxuan);
		togglebutton
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Each state change rebuilds the list: checked sends flag4 2, unchecked
						// sends flag4 1.
						if (isChecked) {
							jiazai_shownotefragment();
							Bundle bundle = new Bundle();
							bundle.putInt("flag4", 2);
							msf.setArguments(bundle);
						}
						if (!isChecked) {
							jiazai_shownotefragment();
							Bundle bundle = new Bundle();
							bundle.putInt("flag4", 1);
							msf.setArguments(bundle);
						}
					}
				});

		searchview = (SearchView) findViewById(R.id.mainac_searchview);
		searchview.setSubmitButtonEnabled(true);
		// Any change to the query text sets flag6 to 2, so back then starts a fresh MainActivity
		// and finishes this one, which leaves the list and the search box in their starting state.
		searchview.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextSubmit(String query) {

				jiazai_shownotefragment();
				Bundle bundle = new Bundle();
				bundle.putInt("flag4", 3);
				bundle.putString("search_text", query);
				msf.setArguments(bundle);
				flag6 = 2;
				// Returning false leaves the SearchView's default submit handling in place.
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				flag6 = 2;
				return false;
			}
		});
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Coming back to this activity, e.g. from the editor, rebuilds the list with flag4 0 so
		// saved changes show.
		jiazai_shownotefragment();
		Bundle bundle = new Bundle();
		bundle.putInt("flag4", 0);
		msf.setArguments(bundle);
	}

	@Override
	public void onBackPressed() {
		// 0 finishes; 1 hides the bottom bar, rebuilds the list with flag4 0 and stays; 2 starts a
		// fresh MainActivity and finishes this one.
		if (flag6 == 0) {
			finish();
		}
		if (flag6 == 1) {
			jiazai_shownotefragment();
			Bundle bundle = new Bundle();
			bundle.putInt("flag4", 0);
			msf.setArguments(bundle);
			yincang_bottom();
			flag6 = 0;
		}
		if (flag6 == 2) {
			Intent start_self = new Intent();
			start_self.setClass(this, MainActivity.class);
			startActivity(start_self);
			flag6 = 0;
			finish();
		}

	}

	/**
	 * Each call makes a new fragment and replaces the container's content; callers set the
	 * arguments on msf afterwards, as every caller here does.
	 */
	public void jiazai_shownotefragment() {
		msf = new Mainac_ShowNoteFragment();
		fm = getFragmentManager();
		fm.beginTransaction().replace(R.id.mainac_showlistview, msf).commit();
	}

	public void designActionbar() {
		ActionBar actionbar = getActionBar();
		// Swaps the standard action bar content for the custom layout that holds the management
		// button.
		actionbar.setCustomView(R.layout.mainac_actionbar);
		actionbar.setDisplayShowCustomEnabled(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The settings item is consumed without any further action.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void refresh() {
		jiazai_shownotefragment();
		Bundle bundle = new Bundle();
		bundle.putInt("flag4", 0);
		msf.setArguments(bundle);
	}

	@Override
	public void yincang_bottom() {
		// Hides the bottom bar completely; both the fragment and the back handler call this.
		findViewById(R.id.maiac_bottom_yincang).setVisibility(View.GONE);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("MainActivity");
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("MainActivity");
		MobclickAgent.onPause(this);
	}

	public void clickaddbutton() {
		// Reports a named event to the analytics agent each time the add button is tapped.
		MobclickAgent.onEvent(this, "clickaddbutton");
	}

	public void clickmanagebutton() {
		MobclickAgent.onEvent(this, "clickmanagebutton");
	}

}
