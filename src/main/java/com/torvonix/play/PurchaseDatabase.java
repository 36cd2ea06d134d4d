package com.torvonix.play;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The items bought, one row each: _id is the product id, quantity how many are owned.
 */
public class PurchaseDatabase extends SQLiteOpenHelper {
	private boolean newlyCreated = false;

	public PurchaseDatabase(Context context) {
		super(context, "purchase.db", null, 1);
		// opened now, so isNewlyCreated knows whether the file was just made
		getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE purchased (_id TEXT PRIMARY KEY, quantity INTEGER NOT NULL DEFAULT 0)");
		newlyCreated = true;
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public boolean isNewlyCreated() {
		return newlyCreated;
	}

	public Cursor queryPurchasedItems() {
		return getReadableDatabase().query("purchased", new String[] {"_id", "quantity"},
				null, null, null, null, null);
	}

	public void updatePurchasedItem(String productId, int quantity) {
		ContentValues values = new ContentValues();
		values.put("_id", productId);
		values.put("quantity", quantity);
		getWritableDatabase().replace("purchased", null, values);
	}
}
