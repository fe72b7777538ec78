package com.fenrilio.notes;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The notes database: table notes(_id, name, content, date). name holds a note's time text.
 */
public class MyDataBase extends SQLiteOpenHelper {

	public MyDataBase(Context context) {
		super(context, "notes.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table notes(_id integer primary key autoincrement,name text,content text,date text)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
