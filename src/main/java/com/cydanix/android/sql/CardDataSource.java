package com.cydanix.android.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * 发出和收到的卡片的本地记录
 */
public class CardDataSource {
	private static final String TABLE = "cards";
	private static final String[] COLUMNS = { "card_id", "name", "timestamp" };

	private Helper helper;
	private SQLiteDatabase db;

	public CardDataSource(Context context) {
		helper = new Helper(context);
	}

	public void open() {
		db = helper.getWritableDatabase();
	}

	public void close() {
		helper.close();
	}

	public void createCard(String id, String name, long timestamp, Card.Type type) {
		ContentValues values = new ContentValues();
		values.put("card_id", id);
		values.put("name", name);
		values.put("timestamp", timestamp);
		values.put("type", type.name());
		db.insert(TABLE, null, values);
	}

	public ArrayList<Card> getCards(Card.Type type) {
		ArrayList<Card> cards = new ArrayList<Card>();
		Cursor cursor = db.query(TABLE, COLUMNS, "type = ?", new String[] { type.name() }, null, null,
				"timestamp DESC, _id DESC");
		while (cursor.moveToNext())
			cards.add(new Card(cursor.getString(0), cursor.getString(1), cursor.getLong(2)));
		cursor.close();
		return cards;
	}

	private static class Helper extends SQLiteOpenHelper {
		Helper(Context context) {
			super(context, "cards.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE cards (_id INTEGER PRIMARY KEY AUTOINCREMENT, card_id TEXT, name TEXT, "
					+ "timestamp INTEGER, type TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
