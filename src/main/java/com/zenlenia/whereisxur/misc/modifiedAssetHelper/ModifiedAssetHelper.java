package com.zenlenia.whereisxur.misc.modifiedAssetHelper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

/**
 * Installs the database bundled under assets/databases on first open (SQLiteAssetHelper).
 */
public class ModifiedAssetHelper extends SQLiteAssetHelper {

    public ModifiedAssetHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }
}
