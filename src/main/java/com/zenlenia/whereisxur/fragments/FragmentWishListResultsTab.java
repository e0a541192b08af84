/*
 * Shows wish-list vote results for one tab, split into three categories, and on the first tab it
 * may also ask the user to rate the app. setReferences must run before parseExtras, because the
 * rating check reads both the AdHelper and the "user_preferences" store. parseExtras reads a tab
 * index, three titles and three parcelable result lists from the arguments. It then fills each
 * category's header and list and hides any category without results. A shared message appears only
 * when all three categories are empty. Banner-visibility events from each result adapter are
 * relayed to the listener set by the host.
 */
package com.zenlenia.whereisxur.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenlenia.whereisxur.R;
import com.zenlenia.whereisxur.datamodels.WishListRecyclerInfo;
import com.zenlenia.whereisxur.mainscreens.XurStatusActivity;
import com.zenlenia.whereisxur.monetization.AdHelper;
import com.zenlenia.whereisxur.recyclerviewadapters.WishListResultRecyclerAdapter;

import java.util.ArrayList;

public class FragmentWishListResultsTab extends Fragment {

    /**
     * Read by the adapter callbacks each time an event fires; while it is null, banner events are
     * dropped.
     */
    private XurStatusActivity.BannerVisibilityListener mBannerVisibilityListener;

    public void setBannerVisibilityListener(XurStatusActivity.BannerVisibilityListener mBannerVisibilityListener) {
        this.mBannerVisibilityListener = mBannerVisibilityListener;
    }

    private SharedPreferences mSharedPreferences;
    private AdHelper mAdHelper;
    /**
     * Tracks which step of the two-step yes flow the prompt is on. It lives only in this instance,
     * so a recreated fragment starts again at the first question.
     */
    private boolean isYesButtonTapped = false;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_wish_list_result_tab, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setReferences();
        parseExtras(view);

    }

    private void setReferences(){

        // Both references depend on getContext(), so this has to run while the fragment is
        // attached, as it is in onViewCreated.
        mAdHelper = new AdHelper(getContext());
        mSharedPreferences = getContext().getSharedPreferences("user_preferences", Context.MODE_PRIVATE);

    }

    private void parseExtras(View view){

        // getInt returns 0 when the key is absent, so a missing index counts as the first tab and
        // allows the rating check.
        int tabIndex = getArguments().getInt("wish_list_tab_index");
        String category1Title = getArguments().getString("wish_list_results_title_1");
        String category2Title = getArguments().getString("wish_list_results_title_2");
        String category3Title = getArguments().getString("wish_list_results_title_3");
        ArrayList<WishListRecyclerInfo> wishListResults1 = getArguments().getParcelableArrayList("wish_list_results_list_1");
        ArrayList<WishListRecyclerInfo> wishListResults2 = getArguments().getParcelableArrayList("wish_list_results_list_2");
        ArrayList<WishListRecyclerInfo> wishListResults3 = getArguments().getParcelableArrayList("wish_list_results_list_3");

        checkToSetRatingsLayout(view, tabIndex);
        setResultCategory(view, 1, category1Title, wishListResults1);
        setResultCategory(view, 2, category2Title, wishListResults2);
        setResultCategory(view, 3, category3Title, wishListResults3);
        checkToSetCategoryEmptyText(view, wishListResults1, wishListResults2, wishListResults3);

    }

    private void checkToSetRatingsLayout(View view, int tabIndex){

        if (tabIndex == 0){

            // When no first-login time has been stored yet, 0 is passed to AdHelper.secondsPassed.
            long firstLogInDate = mSharedPreferences.getLong("very_first_log_in_date_for_app", 0);
            // The default of true means a missing flag suppresses the prompt; it can appear only
            // after the flag has been stored as false.
            boolean hasUserRated = mSharedPreferences.getBoolean("has_the_user_rated_yet", true);

            // Ask for a rating only once two days have passed since the first log in
            if (mAdHelper.secondsPassed(firstLogInDate) > 172800 && !hasUserRated){
                setRatings(view);
            }

        }

    }

    private void setRatings(View view){

        // One editor is shared by both click handlers; commit writes the flag synchronously before
        // the handler continues.
        SharedPreferences.Editor mEditor = mSharedPreferences.edit();
        LinearLayout mLinearLayoutUserRating = view.findViewById(R.id.linear_layout_user_rating);
        TextView mTextViewUserRatingQuestion = view.findViewById(R.id.text_view_user_rating_question);
        TextView mTextViewUserRatingYesButton = view.findViewById(R.id.text_view_user_rating_yes_button);
        TextView mTextViewUserRatingNoButton = view.findViewById(R.id.text_view_user_rating_no_button);

        Typeface myTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/grotesk_regular.ttf");
        mTextViewUserRatingQuestion.setTypeface(myTypeface);
        mTextViewUserRatingYesButton.setTypeface(myTypeface);
        mTextViewUserRatingNoButton.setTypeface(myTypeface);

        // The first tap on yes only changes the question and button texts to ask for a store
        // rating. A second tap stores the rated flag, opens the app's store page and hides the
        // prompt.
        mTextViewUserRatingYesButton.setOnClickListener(v -> {

            if (!isYesButtonTapped) {

                isYesButtonTapped = true;

                mTextViewUserRatingQuestion.setText("How about a rating on\nGoogle Play, then?");
                mTextViewUserRatingQuestion.setTextColor(ContextCompat.getColor(getContext(), R.color.item_color_exotic));
                mTextViewUserRatingYesButton.setText("Ok, sure");
                mTextViewUserRatingNoButton.setText("No, thanks");

            }

            else{

                // The flag is saved before the store page is launched, so the prompt stays
                // suppressed even if the launch throws.
                mEditor.putBoolean("has_the_user_rated_yet", true);
                mEditor.commit();

                // Any exception from startActivity, such as ActivityNotFoundException when no app
                // can open the link, is printed and swallowed, and the prompt is still hidden
                // afterwards.
                try{
                    String url = "https://play.google.com/store/apps/details?id=com.zenlenia.whereisxur";
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse(url)));

                }catch (Exception e){
                    e.printStackTrace();
                }

                mLinearLayoutUserRating.setVisibility(View.GONE);

            }

        });

        // Answering no at either step hides the prompt and sets the rated flag to true, so the
        // rating check will not show it again.
        mTextViewUserRatingNoButton.setOnClickListener(v -> {

            mLinearLayoutUserRating.setVisibility(View.GONE);

            mEditor.putBoolean("has_the_user_rated_yet", true);
            mEditor.commit();

        });

        // The prompt becomes visible only after both click handlers are wired.
        mLinearLayoutUserRating.setVisibility(View.VISIBLE);

    }

    /**
     * categoryIndex chooses which header and list pair to fill: 1 and 2 map to their own views,
     * and any other value falls through to the third pair.
     */
    private void setResultCategory(View view, int categoryIndex, String categoryTitle, ArrayList<WishListRecyclerInfo> wishListResults){

        TextView mCategoryHeaderTextView;
        RecyclerView mCategoryRecyclerView;

        if (categoryIndex == 1) {

            mCategoryHeaderTextView = view.findViewById(R.id.text_view_wish_list_result_title_1);
            mCategoryRecyclerView = view.findViewById(R.id.recycler_view_wish_list_result_1);

        }
        else if (categoryIndex == 2){

            mCategoryHeaderTextView = view.findViewById(R.id.text_view_wish_list_result_title_2);
            mCategoryRecyclerView = view.findViewById(R.id.recycler_view_wish_list_result_2);

        }
        else{

            mCategoryHeaderTextView = view.findViewById(R.id.text_view_wish_list_result_title_3);
            mCategoryRecyclerView = view.findViewById(R.id.recycler_view_wish_list_result_3);

        }

        // Null and empty lists are handled alike, and in both cases the header and list are
        // hidden.
        if (wishListResults != null && !wishListResults.isEmpty()){

            Typeface myTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/grotesk_regular.ttf");
            mCategoryHeaderTextView.setTypeface(myTypeface);
            mCategoryHeaderTextView.setText(categoryTitle);

            // Results are laid out vertically and not in reverse order.
            mCategoryRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
            WishListResultRecyclerAdapter mWishListResultRecyclerAdapter = new WishListResultRecyclerAdapter(wishListResults);

            mWishListResultRecyclerAdapter.setBannerVisibilityListener(shouldHideBanner -> {

                if (mBannerVisibilityListener != null){
                    mBannerVisibilityListener.onChangeVisibility(shouldHideBanner);
                }

            });

            mCategoryRecyclerView.setAdapter(mWishListResultRecyclerAdapter);

        }

        else{

            mCategoryHeaderTextView.setVisibility(View.GONE);
            mCategoryRecyclerView.setVisibility(View.GONE);

        }

    }

    private void checkToSetCategoryEmptyText(View view, ArrayList<WishListRecyclerInfo> wishListResults1, ArrayList<WishListRecyclerInfo> wishListResults2,
                                             ArrayList<WishListRecyclerInfo> wishListResults3){

        // The message shows only when all three lists are null or empty. For example, lists with 0
        // items, null and 0 items show it, while a single result in any list leaves the view
        // untouched.
        if ((wishListResults1 == null || wishListResults1.isEmpty()) && (wishListResults2 == null || wishListResults2.isEmpty())
                && (wishListResults3 == null || wishListResults3.isEmpty())){

            TextView mCategoryEmptyTextView = view.findViewById(R.id.text_view_wish_list_result_empty);
            Typeface myTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/grotesk_regular.ttf");
            mCategoryEmptyTextView.setTypeface(myTypeface);
            mCategoryEmptyTextView.setText("There are no user votes for this category yet");
            mCategoryEmptyTextView.setVisibility(View.VISIBLE);

        }

    }
}
