/*
 * Shows the lore text for one item. onViewCreated reads a long hash from the arguments. Unless the
 * hash is -1, defineLore looks it up in the local "destiny2db" database on an AsyncTask, passing
 * the hash as a decimal string. setLore then runs on the main thread, finds the hash in the
 * returned map and shows the matching text in italics. Nothing is shown when the map or the entry
 * is missing.
 */
package com.zenlenia.whereisxur.fragments;

import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.zenlenia.whereisxur.R;
import com.zenlenia.whereisxur.databaseobjects.SqlLiteOpenHelper;

import java.util.HashMap;

import org.json.JSONException;

public class FragmentLoreTab extends Fragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_lore_tab_layout, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Bundle.getLong returns 0 when the key is absent, not -1, so a missing argument still
        // leads to a database lookup.
        Long mLoreHashValue = getArguments().getLong("bundle_lore_hash_value");

        defineLore(view, mLoreHashValue);

    }

    private void defineLore(final View view, final Long mLoreHashValue){

        FragmentActivity mFragmentActivity = getActivity();

        if (!isAdded() || mFragmentActivity == null){
            return;
        }

        // A hash of -1 skips the query entirely and leaves the lore view as the layout defines it.
        if (mLoreHashValue != -1) {

            new AsyncTask<String, Void, HashMap<Long, String>>() {

                @Override
                protected HashMap<Long, String> doInBackground(String... strings) {

                    // On a JSONException the task returns null, which setLore treats as having
                    // nothing to show.
                    try {
                        return SqlLiteOpenHelper.getInstance(getActivity(), "destiny2db").getLoreDefinition(strings[0]);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(HashMap<Long, String> mLoreMap) {
                    super.onPostExecute(mLoreMap);

                    // onPostExecute runs on the main thread, so setLore may touch the captured
                    // view directly.
                    setLore(view, mLoreHashValue, mLoreMap);

                }

            }.execute(String.valueOf(mLoreHashValue));

        }

    }

    private void setLore(View view, Long mLoreHashValue, HashMap<Long, String> mLoreMap){

        FragmentActivity mFragmentActivity = getActivity();

        // The attachment check is repeated because the fragment may have been detached while the
        // query ran in the background.
        if (!isAdded() || mFragmentActivity == null || mLoreMap == null){
            return;
        }

        // The map is keyed by Long, so the entry is found only if the database stored it under the
        // same hash value.
        String mLoreText = mLoreMap.get(mLoreHashValue);

        if (mLoreText != null) {

            TextView mLoreTextView = view.findViewById(R.id.text_view_lore_description);

            // The font is loaded from assets each time lore is shown.
            Typeface myTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/grotesk_regular.ttf");
            mLoreTextView.setTypeface(myTypeface, Typeface.ITALIC);
            mLoreTextView.setText(mLoreText);

        }

    }

}
