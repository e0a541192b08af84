/*
 * Opens the packaged database "destiny2db" at schema version 26 and calls setForcedUpgrade both on
 * construction and again each time updateDatabase is called.
 */
package com.zenlenia.whereisxur.databaseobjects;

import android.content.Context;

import com.zenlenia.whereisxur.misc.modifiedAssetHelper.ModifiedAssetHelper;

public class AssetHelper extends ModifiedAssetHelper {
    private final static int DATABASE_VERSION = 26;

    public AssetHelper(Context context) {
        super(context, "destiny2db", null, DATABASE_VERSION);

        setForcedUpgrade();
    }

    public void updateDatabase() {
        setForcedUpgrade();
    }

}
