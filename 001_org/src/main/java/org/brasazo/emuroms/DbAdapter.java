/*
 * SQLite storage shared by the whole app through one lazily opened instance, with two tables. The
 * favorites table holds one row per (id, type) pair with the game's display fields, and is written
 * through replace and read through contains, query and list. The list table caches fetched list
 * strings under a composite text key. Category listings and search results both go into it, and a
 * unique index on key keeps one row per key. Callers must call open before any instance method.
 */
package org.brasazo.emuroms;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbAdapter {
	private static final String DATABASE_NAME   = "emuroms.db";
	private static final String DATABASE_TABLE_FAVORITES = "emuroms";
	private static final String DATABASE_TABLE_LIST = "emuroms_list";
	/**
	 * Raising this makes DbHelper.onUpgrade drop and recreate both tables, which erases all
	 * favorites and cached lists.
	 */
	private static final int    DATABASE_VERSION = 2;

	/**
	 * The favorites queries read every column by name, and getContentValues copies indices 1 to 9
	 * by name, so the order here only matters to the column-building code below.
	 */
	private static final String[] columns = new String[] {
		"_id",      // 0
		"id",       // 1
		"type",     // 2
		"title",    // 3
		"title_pic",// 4
		"game_lng", // 5
		"click_point", // 6
		"game_size", // 7
		"game_type", // 8
		"game_point" // 9
	};

	private static final String DATABASE_CREATE_FAVORITES =
			"create table " + DATABASE_TABLE_FAVORITES + " ( " 
			+ "_id INTEGER PRIMARY KEY, "
			+ columns[1] + " STRING, "
			+ columns[2] + " INTEGER, "
			+ columns[3] + " STRING, "
			+ columns[4] + " STRING, "
			+ columns[5] + " STRING, "
			+ columns[6] + " STRING, "
			+ columns[7] + " STRING, "
			+ columns[8] + " STRING, "
			+ columns[9] + " STRING);";

	/**
	 * The key column gets its unique index in DbHelper.onCreate, not here.
	 */
	private static final String DATABASE_CREATE_LIST =
			"create table " + DATABASE_TABLE_LIST + " ( " 
			+ "_id INTEGER PRIMARY KEY, "
			+ "key STRING, "
			+ "list STRING);";

	private DbHelper dbHelper;
	private SQLiteDatabase db;

	private static DbAdapter self;
	private DbAdapter() {}

	/**
	 * The first call builds the helper and opens the writable database; later calls return that
	 * same instance and ignore their context. An instance obtained before close() keeps pointing
	 * at the closed database, so call open again after a close.
	 */
	public static synchronized DbAdapter open(Context context) throws SQLException {
		if (self == null) {
			self = new DbAdapter();
			self.dbHelper = new DbHelper(context);
			self.db = self.dbHelper.getWritableDatabase();
		}

		return self;
	}

	/**
	 * Clearing self lets the next open() build a new helper and database.
	 */
	public static synchronized void close() {
		if (self != null) {
			self.dbHelper.close();
			self = null;
		}
	}

	// ----- emuroms favorites -----

	public void replace(final String id, final int type, final ContentValues values) {
		// The contains check and the write run inside one transaction, so the update-or-insert
		// choice and the write are committed together.
		try {
			db.beginTransaction();
			if (contains(id, type)) {
				db.update(DATABASE_TABLE_FAVORITES, values,
					columns[1]+"=? AND "+columns[2]+"=?",
					new String[] {id,String.valueOf(type)});
			} else {
				// Only the insert path adds id and type to the caller's values, which changes that
				// object; the update path keeps them as match conditions only.
				values.put(columns[1], id);
				values.put(columns[2], type);
				db.insert(DATABASE_TABLE_FAVORITES, null, values);
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
	}

	public boolean contains(final String id, int type) {
		Cursor cursor = null;
		try {
			cursor = db.query(DATABASE_TABLE_FAVORITES, columns,
				columns[1]+"=? AND "+columns[2]+"=?", new String[] {id,String.valueOf(type)}, null, null, null);
			if (cursor == null) return false;
			// A single matching row is enough; query failures are logged and reported as false.
			if (cursor.moveToFirst()) {
				return true;
			}
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (cursor != null) cursor.close();
		}
	}

	public ContentValues query(final String id, final int type) {
		Cursor cursor = null;
		try {
			cursor = db.query(DATABASE_TABLE_FAVORITES, columns,
				columns[1]+"=? AND "+columns[2]+"=?", new String[] {id,String.valueOf(type)}, null, null, null);
			if (cursor == null) return null;
			// Only the first matching row is returned; null means no match or an error.
			if (cursor.moveToFirst()) {
				return getContentValues(cursor);
			}
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (cursor != null) cursor.close();
		}
	}


	/**
	 * The cursor must already sit on a row. Reading by column name means any projection that holds
	 * these nine columns works, and _id is left out of the result.
	 */
	public ContentValues getContentValues(final Cursor cursor) {
		final ContentValues result = new ContentValues();
		result.put(columns[1], cursor.getString(cursor.getColumnIndex(columns[1])));
		result.put(columns[2], cursor.getInt(cursor.getColumnIndex(columns[2])));
		result.put(columns[3], cursor.getString(cursor.getColumnIndex(columns[3])));
		result.put(columns[4], cursor.getString(cursor.getColumnIndex(columns[4])));
		result.put(columns[5], cursor.getString(cursor.getColumnIndex(columns[5])));
		result.put(columns[6], cursor.getString(cursor.getColumnIndex(columns[6])));
		result.put(columns[7], cursor.getString(cursor.getColumnIndex(columns[7])));
		result.put(columns[8], cursor.getString(cursor.getColumnIndex(columns[8])));
		result.put(columns[9], cursor.getString(cursor.getColumnIndex(columns[9])));
		return result;
	}

	public Cursor list() {
		// The empty selection applies no filter, so every favorite comes back ordered by title.
		// The caller owns the returned cursor and must close it.
		return db.query(DATABASE_TABLE_FAVORITES, columns, "", new String[] {}, null, null, columns[3]);
	}

	public void delete(final String id, final int type) {
		db.delete(DATABASE_TABLE_FAVORITES, columns[1]+"=? AND "+columns[2]+"=?",
			new String[] {id,String.valueOf(type)});
	}

	// ----- emuroms list -----

	public void insert(final String type, final int category, final String lang, final int page, final int region, final String list) {
		ContentValues values = new ContentValues();
		final StringBuilder key = new StringBuilder().append(type).append('_').append(category).append('_').append(lang).append('_').append(page).append('_').append(region);
		values.put("key", key.toString());
		values.put("list", list);
		db.insert(DATABASE_TABLE_LIST, null, values);
	}

	/**
	 * Returns the cached list for the same key shape as the insert above, or null when nothing is
	 * stored or the query fails.
	 */
	public String list(String type, int category, String lang, int page, int region) {
		Cursor cursor = null;
		try {
			final StringBuilder key = new StringBuilder().append(type).append('_').append(category).append('_').append(lang).append('_').append(page).append('_').append(region);
			cursor = db.query(DATABASE_TABLE_LIST, new String[] {"list"},
				"key=?", new String[] {key.toString()}, null, null, null);
			if (cursor == null) return null;
			if (cursor.moveToFirst()) {
				final String result = cursor.getString(cursor.getColumnIndex("list"));
				return result;
			}
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (cursor != null) cursor.close();
		}
	}

	// ----- emuroms search -----

	public void insert(String type, String query, String lang, int page, int region, String list) {
		ContentValues values = new ContentValues();
		final StringBuilder key = new StringBuilder().append(type).append('_').append(query).append('_').append(lang).append('_').append(page).append('_').append(region);
		values.put("key", key.toString());
		values.put("list", list);
		db.insert(DATABASE_TABLE_LIST, null, values);
	}

	/**
	 * The lookup mirrors the search insert's key construction exactly; any change to one must be
	 * made to the other.
	 */
	public String search(String type, String query, String lang, int page, int region) {
		Cursor cursor = null;
		try {
			final StringBuilder key = new StringBuilder().append(type).append('_').append(query).append('_').append(lang).append('_').append(page).append('_').append(region);
			cursor = db.query(DATABASE_TABLE_LIST, new String[] {"list"},
				"key=?", new String[] {key.toString()}, null, null, null);
			if (cursor == null) return null;
			if (cursor.moveToFirst()) {
				final String result = cursor.getString(cursor.getColumnIndex("list"));
				return result;
			}
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (cursor != null) cursor.close();
		}
	}

	private static class DbHelper extends SQLiteOpenHelper {

		public DbHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(DATABASE_CREATE_FAVORITES);
			db.execSQL(DATABASE_CREATE_LIST);
			// The unique index is what keeps one row per key in the list table.
			db.execSQL("CREATE UNIQUE INDEX list_index ON "+DATABASE_TABLE_LIST+" ( key );");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Upgrades keep no data: both tables and the index are dropped, then rebuilt by
			// onCreate.
			db.execSQL("DROP TABLE IF EXISTS "+DATABASE_TABLE_FAVORITES);
			db.execSQL("DROP TABLE IF EXISTS "+DATABASE_TABLE_LIST);
			db.execSQL("DROP INDEX IF EXISTS list_index");
			onCreate(db);
		}

	}

}
