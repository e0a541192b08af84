/*
 * Reads Destiny definition records stored as JSON blobs in an existing SQLite database whose ids
 * are kept as signed 32-bit integers. Each query method takes a comma-separated list of unsigned
 * hashes, splices it into an IN clause, and matches a row if its id equals a hash either as stored
 * or after adding 2^32. The returned maps are keyed by the id converted back to its unsigned
 * value. One shared instance is kept in sInstance until removeDB clears it, and the database is
 * closed after each query that finds rows.
 */
package com.zenlenia.whereisxur.databaseobjects;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SqlLiteOpenHelper extends SQLiteOpenHelper {
    /**
     * Handed to the framework as the schema version; onCreate and onUpgrade are empty, so changing
     * this number alters no table content.
     */
    public static final int DATABASE_VERSION = 26;

    //table names
    public static final String ITEM_DEFINITIONS_TABLE_NAME = "DestinyInventoryItemDefinition";
    public static final String ITEM_BUCKET_DEFINITIONS_TABLE_NAME = "DestinyInventoryBucketDefinition";
    public static final String STAT_DEFINITIONS_TABLE_NAME = "DestinyStatDefinition";
    public static final String SOCKET_CATEGORY_DEFINITIONS_TABLE_NAME = "DestinySocketCategoryDefinition";
    public static final String DESTINY_SANDBOX_PERK_DEFINITION_TABLE_NAME = "DestinySandboxPerkDefinition";
    public static final String DESTINY_LORE_DEFINITION_TABLE_NAME = "DestinyLoreDefinition";
    public static final String VENDOR_DEFINITIONS_TABLE_NAME = "DestinyVendorDefinition";

    // Table Column names
    public static final String COLUMN_ID = "id";
    /**
     * Each row keeps its definition as a blob of JSON text, which every query method decodes into
     * a JSONObject.
     */
    public static final String COLUMN_JSON = "json";

    /**
     * Shared helper returned by getInstance; it stays set until removeDB nulls it.
     */
    private static SqlLiteOpenHelper sInstance;

    public SqlLiteOpenHelper(Context context, String databaseName) {
        super(context, databaseName, null, DATABASE_VERSION);
    }

    /**
     * Only the first call's databaseName is used; later calls return the existing helper whatever
     * name they pass.
     */
    public static SqlLiteOpenHelper getInstance(Context context, String databaseName) {

        if (sInstance == null) {
            // Holds the application context rather than the caller's context, since the helper
            // outlives any single screen.
            sInstance = new SqlLiteOpenHelper(context.getApplicationContext(), databaseName);
        }
        return sInstance;
    }

    /**
     * Only drops the reference without closing anything, so the next getInstance builds a fresh
     * helper, possibly for a different database name.
     */
    public static void removeDB() {
        sInstance = null;
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.P) {
            // switch the journal mode on API 28; the PRAGMA returns the resulting mode as a row
            Cursor c = db.rawQuery("PRAGMA journal_mode=DELETE", null);
            c.moveToNext();
            c.getString(0);
            c.close();
        }
    }

    /**
     * Creates no tables, so every query relies on the definition tables already existing in the
     * file.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Returns the full JSON object for each matching item hash, or null when no row matches.
     */
    public HashMap<Long, JSONObject> getItemDefinitionObjectAllAtOnce(String itemHashes) throws JSONException {
        SQLiteDatabase db = getReadableDatabase();

        HashMap<Long, JSONObject> jsonResults = new HashMap<>();

        // The CASE undoes the signed storage: a stored id of -1 becomes -1 + 4294967296 =
        // 4294967295, and the OR clause lets a passed hash of 4294967295 match that row, while an
        // id of 5 matches directly.
        String selectJson = "SELECT CASE WHEN id<0 THEN id+4294967296 ELSE id END AS id, json FROM " + ITEM_DEFINITIONS_TABLE_NAME + " WHERE id IN (" + itemHashes + ") OR id+4294967296 IN (" + itemHashes + ")";

        Cursor cursor = db.rawQuery(selectJson, null);


        // When nothing matches, the method returns null instead of an empty map, and only the
        // cursor is closed on that branch.
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {

                byte[] jsonBlob = cursor.getBlob(cursor.getColumnIndex(COLUMN_JSON));
                // The blob bytes are decoded with the platform default charset before parsing;
                // malformed JSON throws JSONException out of the method.
                JSONObject obj = new JSONObject(new String(jsonBlob));
                // The key is the normalized unsigned id, so a hash matched through either clause
                // is stored under its unsigned value.
                jsonResults.put(cursor.getLong(cursor.getColumnIndex(COLUMN_ID)), obj);

                cursor.moveToNext();
            }
            cursor.close();
            // Closing the database here means the next query reopens it through
            // getReadableDatabase.
            db.close();
            return jsonResults;
        } else {
            cursor.close();
            return null;
        }

    }

    /**
     * Same lookup as the item method, applied to the inventory bucket table, returning whole JSON
     * objects or null.
     */
    public HashMap<Long, JSONObject> getBucketDefinitionObjectAllAtOnce(String itemBucketHashes) throws JSONException {
        SQLiteDatabase db = getReadableDatabase();

        HashMap<Long, JSONObject> jsonResults = new HashMap<>();

        String selectJson = "SELECT CASE WHEN id<0 THEN id+4294967296 ELSE id END AS id, json FROM " + ITEM_BUCKET_DEFINITIONS_TABLE_NAME + " WHERE id IN (" + itemBucketHashes + ") OR id+4294967296 IN (" + itemBucketHashes + ")";

        Cursor cursor = db.rawQuery(selectJson, null);


        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {

                byte[] jsonBlob = cursor.getBlob(cursor.getColumnIndex(COLUMN_JSON));
                JSONObject obj = new JSONObject(new String(jsonBlob));
                jsonResults.put(cursor.getLong(cursor.getColumnIndex(COLUMN_ID)), obj);

                cursor.moveToNext();
            }
            cursor.close();
            db.close();
            return jsonResults;
        } else {
            cursor.close();
            return null;
        }

    }

    /**
     * Maps each matching stat id to its display name, keyed by the id's text rather than a Long.
     */
    public HashMap<String, String> getStatNamesDefinition(String itemStatHashes) throws JSONException {
        SQLiteDatabase db = getReadableDatabase();

        HashMap<String, String> jsonResults = new HashMap<>();

        String selectJson = "SELECT CASE WHEN id<0 THEN id+4294967296 ELSE id END AS id, json FROM " + STAT_DEFINITIONS_TABLE_NAME + " WHERE id IN (" + itemStatHashes + ") OR id+4294967296 IN (" + itemStatHashes + ")";

        Cursor cursor = db.rawQuery(selectJson, null);


        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {

                byte[] jsonBlob = cursor.getBlob(cursor.getColumnIndex(COLUMN_JSON));
                JSONObject obj = new JSONObject(new String(jsonBlob));
                // A missing displayProperties object throws JSONException, while a missing name
                // yields an empty string through optString.
                String name = obj.getJSONObject("displayProperties").optString("name");
                // Reading the integer column as text gives its decimal form, such as "4294967295"
                // for a stored -1.
                String id = cursor.getString(cursor.getColumnIndex(COLUMN_ID));
                // Stats with an empty name are left out, so the map can be empty even when rows
                // matched.
                if (!name.equals("")) {
                    jsonResults.put(id, name);
                }
                cursor.moveToNext();
            }
            cursor.close();
            db.close();
            return jsonResults;
        } else {
            cursor.close();
            return null;
        }

    }

    /**
     * Maps each socket category id to its display name.
     */
    public HashMap<Long, String> getSocketCategoryDefinition(String socketCategoryHashes) throws JSONException {
        SQLiteDatabase db = getReadableDatabase();

        HashMap<Long, String> jsonResults = new HashMap<>();

        String selectJson = "SELECT CASE WHEN id<0 THEN id+4294967296 ELSE id END AS id, json FROM " + SOCKET_CATEGORY_DEFINITIONS_TABLE_NAME + " WHERE id IN (" + socketCategoryHashes + ") OR id+4294967296 IN (" + socketCategoryHashes + ")";

        Cursor cursor = db.rawQuery(selectJson, null);


        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {

                byte[] jsonBlob = cursor.getBlob(cursor.getColumnIndex(COLUMN_JSON));
                JSONObject obj = new JSONObject(new String(jsonBlob));
                // Unlike the stat lookup, getString throws JSONException when the name key is
                // absent.
                String name = obj.getJSONObject("displayProperties").getString("name");
                jsonResults.put(cursor.getLong(cursor.getColumnIndex(COLUMN_ID)), name);

                cursor.moveToNext();
            }
            cursor.close();
            db.close();
            return jsonResults;
        } else {
            cursor.close();
            return null;
        }

    }

    /**
     * Maps each sandbox perk id to its description and skips perks whose description is empty.
     */
    public HashMap<Long, String> getSandboxPerkDefinition(String sandboxPerkHashes) throws JSONException {
        SQLiteDatabase db = getReadableDatabase();

        HashMap<Long, String> jsonResults = new HashMap<>();

        String selectJson = "SELECT CASE WHEN id<0 THEN id+4294967296 ELSE id END AS id, json FROM " + DESTINY_SANDBOX_PERK_DEFINITION_TABLE_NAME + " WHERE id IN (" + sandboxPerkHashes + ") OR id+4294967296 IN (" + sandboxPerkHashes + ")";

        Cursor cursor = db.rawQuery(selectJson, null);


        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {

                byte[] jsonBlob = cursor.getBlob(cursor.getColumnIndex(COLUMN_JSON));
                JSONObject obj = new JSONObject(new String(jsonBlob));
                String description = obj.getJSONObject("displayProperties").optString("description", "");
                // Both branches advance the cursor; the continue only skips the duplicate advance
                // below.
                if (!description.equals("")){
                    jsonResults.put(cursor.getLong(cursor.getColumnIndex(COLUMN_ID)), description);
                    cursor.moveToNext();
                    continue;
                }

                cursor.moveToNext();
            }
            cursor.close();
            db.close();
            return jsonResults;
        } else {
            cursor.close();
            return null;
        }

    }

    /**
     * Same description-only mapping as the perk lookup, applied to lore entries.
     */
    public HashMap<Long, String> getLoreDefinition(String loreHashes) throws JSONException {
        SQLiteDatabase db = getReadableDatabase();

        HashMap<Long, String> jsonResults = new HashMap<>();

        String selectJson = "SELECT CASE WHEN id<0 THEN id+4294967296 ELSE id END AS id, json FROM " + DESTINY_LORE_DEFINITION_TABLE_NAME + " WHERE id IN (" + loreHashes + ") OR id+4294967296 IN (" + loreHashes + ")";

        Cursor cursor = db.rawQuery(selectJson, null);


        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {

                byte[] jsonBlob = cursor.getBlob(cursor.getColumnIndex(COLUMN_JSON));
                JSONObject obj = new JSONObject(new String(jsonBlob));
                String description = obj.getJSONObject("displayProperties").optString("description", "");
                if (!description.equals("")){
                    jsonResults.put(cursor.getLong(cursor.getColumnIndex(COLUMN_ID)), description);
                    cursor.moveToNext();
                    continue;
                }

                cursor.moveToNext();
            }
            cursor.close();
            db.close();
            return jsonResults;
        } else {
            cursor.close();
            return null;
        }

    }

    /**
     * Returns the whole JSON object for each matching vendor, keyed by unsigned id, or null when
     * nothing matches.
     */
    public HashMap<Long, JSONObject> getVendorDefinition(String vendorHashes) throws JSONException {
        SQLiteDatabase db = getReadableDatabase();

        HashMap<Long, JSONObject> jsonResults = new HashMap<>();

        String selectJson = "SELECT CASE WHEN id<0 THEN id+4294967296 ELSE id END AS id, json FROM " + VENDOR_DEFINITIONS_TABLE_NAME + " WHERE id IN (" + vendorHashes + ") OR id+4294967296 IN (" + vendorHashes + ")";

        Cursor cursor = db.rawQuery(selectJson, null);


        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {

                byte[] jsonBlob = cursor.getBlob(cursor.getColumnIndex(COLUMN_JSON));
                JSONObject obj = new JSONObject(new String(jsonBlob));
                jsonResults.put(cursor.getLong(cursor.getColumnIndex(COLUMN_ID)), obj);

                cursor.moveToNext();
            }
            cursor.close();
            db.close();
            return jsonResults;
        } else {
            cursor.close();
            return null;
        }

    }

}
