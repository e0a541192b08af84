package com.zenlenia.whereisxur.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenlenia.whereisxur.R;
import com.zenlenia.whereisxur.datamodels.CommentInfo;
import com.zenlenia.whereisxur.recyclerviewadapters.CommentsRecyclerAdapter;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * Every piece of state below belongs to one view of the tab. Nothing is saved in or restored from
 * savedInstanceState, so a recreated view rebuilds all of it from the fragment arguments, shared
 * preferences and fresh database reads.
 */
public class FragmentReviewTab extends Fragment {
    /**
     * Tier name taken from the arguments. Only the exact text Exotic selects the ratingsCumulative
     * node for the current average; any other value selects ratingsCumulativeForLegendary.
     */
    private String mTierTypeName;
    /**
     * Item hash after convertItemHash. Every database path in this class is keyed by its decimal
     * text, so two argument hashes that convert to the same value share one set of ratings and
     * reviews.
     */
    private Long mItemHash;
    /**
     * Filled in setLifetimeAverageScore from a plain label, a coloured bold score span and a vote
     * count in parentheses.
     */
    private TextView mLifetimeScoreText;
    /**
     * The five star icons are both the display of the user's rating and the control for giving it;
     * setStarsForRating and the click listeners set their drawables.
     */
    private ImageView mStar1Icon;
    private ImageView mStar2Icon;
    private ImageView mStar3Icon;
    private ImageView mStar4Icon;
    private ImageView mStar5Icon;
    /**
     * Label beside the stars. When no rating exists it keeps the text and colour the layout gives
     * it; once a rating is loaded or given it reads You rated: in the exotic item colour.
     */
    private TextView mNotRatedText;
    /**
     * Last star value known for this user, 0 meaning none. Star taps and the rating read set it,
     * and getUserReview copies it into the userRating field of the review, so a review submitted
     * before any star is chosen carries 0.
     */
    private Integer mUserRatingValue = 0;
    /**
     * Shows the vote count behind the current average, as a whole number followed by votes.
     */
    private TextView mUserScoreNumberOfVotes;
    /**
     * Offered only when the user has no review for this item; hidden as soon as one is submitted.
     */
    private Button mWriteAReviewButton;
    /**
     * Container for the user's own review; made visible once that review is loaded or submitted.
     */
    private LinearLayout mYourReviewLayout;
    /**
     * Holds the user's current review text; getUserReview prefills the dialog from it, so editing
     * starts from what is shown here.
     */
    private TextView mYourReviewText;
    /**
     * Opens the same dialog as the write button.
     */
    private ImageView mEditReviewIcon;
    /**
     * Lists the loaded comments; nested scrolling is turned off so the outer NestedScrollView
     * scrolls the whole tab.
     */
    private RecyclerView mCommentsRecyclerView;
    /**
     * Loaded comments, newest first. Null until the first comments query returns; then it holds
     * that page, and older pages and a newly written review are added to it.
     */
    private ArrayList<CommentInfo> mCommentInfoList;
    /**
     * Adapter over mCommentInfoList. It is created once when the first page arrives; later
     * additions and edits reach it through notify calls instead of a new adapter.
     */
    private CommentsRecyclerAdapter mCommentsRecyclerAdapter;
    /**
     * True while the last page came back full with twenty entries, meaning older comments may
     * still exist.
     */
    private boolean canLoadMoreComments = true;
    /**
     * Raised when a scroll starts a page request and lowered when that page has been appended, so
     * the many scroll events fired while scrolling do not start overlapping requests.
     */
    private boolean isLoadingMoreComments = false;
    /**
     * Its scroll position drives paging through the listener installed with the first page.
     */
    private NestedScrollView mNestedScrollView;
    /**
     * Loading indicator below the list, visible while the last page was full and more may follow.
     */
    private LinearLayout mCommentProgressLayout;
    /**
     * Read from shared preferences. It forms the users path of both pointers and fills the userId
     * field of the user's reviews, which is also how the local list finds the user's entry to
     * update.
     */
    private String mUserId;
    /**
     * A key pushed once when the view is created; a first review is written here and this key
     * stored as the user's comment pointer.
     */
    private DatabaseReference mPostReviewReference;
    /**
     * The twenty newest comments for the item, ordered by timeStamp.
     */
    private Query mCommentsQuery;
    /**
     * Pointer node holding the key of the user's comment under comments for this item.
     */
    private DatabaseReference mUserCommentReference;
    /**
     * Pointer node holding the key of the user's entry under ratingsIndividual for this item; the
     * star value itself is stored there, not here.
     */
    private DatabaseReference mUsersRatingReference;
    /**
     * Oldest timeStamp of the most recently parsed page; the next page is requested with endAt at
     * this value.
     */
    private Long mLastTimeStamp;
    /**
     * A key pushed once when the view is created; used only when the user rates this item for the
     * first time.
     */
    private DatabaseReference mRatingsIndividualReference;
    private TextView mYourScoreText;
    private TextView mUserScoreText;
    /**
     * Average score text, coloured by score band in setCurrentAverageScore.
     */
    private TextView mUserScoreValue;
    /**
     * The reset notice and its container are shown only when the lifetime node carries a non-empty
     * reset date.
     */
    private TextView mResetText;
    private LinearLayout mResetLayout;


    /**
     * Inflates without attaching to the container, since the fragment manager adds the returned
     * view itself; all setup waits for onViewCreated, when the view exists.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_review_tab_layout, container, false);
    }

    /**
     * Runs the whole setup. Every database read started here is single-value, so the tab shows the
     * data as it was when it opened and is not refreshed by later changes from other users.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        FragmentActivity activity = getActivity();
        // Skips all setup if the fragment is no longer attached, since the context, arguments and
        // resources used below would not be available.
        if (isAdded() && activity != null) {

            // Views must be bound first, because every callback and listener set up below writes
            // to them.
            referenceAndFormatViews(view);

            SharedPreferences userPreferences = getContext().getSharedPreferences(
                    "user_preferences", Context.MODE_PRIVATE);
            // The same preferences file and id are read nowhere else here; the id becomes part of
            // both user pointer paths below.
            mUserId = userPreferences.getString("user_unique_id", "");

            Bundle arguments = getArguments();
            // The long argument is turned into text so convertItemHash can match it against its
            // table; a missing argument reads as 0 through getLong's default and so keys every
            // path by 0.
            mItemHash = convertItemHash(String.valueOf(arguments.getLong("bundle_item_hash_value")));
            // Must be supplied, since equals is called on it below to choose the cumulative node.
            mTierTypeName = arguments.getString("bundle_tier_type_name_value");


            // This node holds only the key of the user's entry under ratingsIndividual, so reading
            // the user's rating always takes two reads.
            mUsersRatingReference = FirebaseDatabase.getInstance().getReference().child("users")
                    .child(mUserId).child("ratings").child(mItemHash.toString());
            // Likewise holds only the key of the user's record under comments, not the review
            // itself.
            mUserCommentReference = FirebaseDatabase.getInstance().getReference().child("users")
                    .child(mUserId).child("comments").child(mItemHash.toString());
            // push creates a new unique key on the client without writing anything; the node is
            // written only if the user rates for the first time from this view.
            mRatingsIndividualReference = FirebaseDatabase.getInstance().getReference()
                    .child("ratingsIndividual").child(mItemHash.toString()).push();
            // Also a client-side key with no write; it becomes the user's review record only on a
            // first submit.
            mPostReviewReference = FirebaseDatabase.getInstance().getReference().child("comments")
                    .child(mItemHash.toString()).push();
            // Ordering by timeStamp and keeping the last twenty returns the twenty largest
            // timestamps, which are the newest comments. The same page size of twenty is used by
            // the paging query and by both full-page checks.
            mCommentsQuery = FirebaseDatabase.getInstance().getReference().child("comments")
                    .child(mItemHash.toString()).orderByChild("timeStamp").limitToLast(20);

            DatabaseReference ratingsCumulativeReference;
            // Case-sensitive match: any other spelling, or any other tier, reads the legendary
            // node.
            if (mTierTypeName.equals("Exotic")) {
                ratingsCumulativeReference = FirebaseDatabase.getInstance().getReference()
                        .child("ratingsCumulative").child(mItemHash.toString());
            } else {
                ratingsCumulativeReference = FirebaseDatabase.getInstance().getReference()
                        .child("ratingsCumulativeForLegendary").child(mItemHash.toString());
            }


            // The lifetime node has no tier split; every item reads it from the same parent.
            DatabaseReference ratingsLifetimeCumulativeReference = FirebaseDatabase.getInstance()
                    .getReference().child("ratingsLifetimeCumulative").child(mItemHash.toString());


            // Fills the current average. A missing node is shown exactly like an item with no
            // votes.
            ratingsCumulativeReference.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    if (dataSnapshot.getValue() == null) {

                        setCurrentAverageScore(0.0, 0.0);
                    } else {

                        // Both fields are read as text and parsed, so whole and decimal numbers in
                        // the database both work; whenever the node exists it needs both fields.
                        Double numberOfVotes = Double.parseDouble(dataSnapshot.child("numberOfVotes")
                                .getValue().toString());

                        Double sumOfVotes = Double.parseDouble(dataSnapshot.child("sumOfVotes")
                                .getValue().toString());

                        setCurrentAverageScore(numberOfVotes, sumOfVotes);
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {
                    Log.w("Xur Alert", "loadPost:onCancelled", databaseError.toException());
                }
            });

            // Fills the lifetime line and, if present, the reset notice, from one read of the
            // lifetime node.
            ratingsLifetimeCumulativeReference.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    if (dataSnapshot.getValue() == null) {

                        setLifetimeAverageScore(0.0, 0.0);
                    } else {

                        Double numberOfVotes = Double.parseDouble(dataSnapshot.child("numberOfVotes")
                                .getValue().toString());

                        Double sumOfVotes = Double.parseDouble(dataSnapshot.child("sumOfVotes")
                                .getValue().toString());

                        setLifetimeAverageScore(numberOfVotes, sumOfVotes);

                        // The notice stays hidden unless the node exists, resetInfo is present and
                        // its resetDateString is not empty; the date text is shown as stored,
                        // without parsing.
                        if (dataSnapshot.child("resetInfo").getValue() != null) {
                            String resetDateString = dataSnapshot.child("resetInfo")
                                    .child("resetDateString").getValue().toString();

                            if (!resetDateString.equals("")) {
                                String resetString = "Due to sandbox changes, this item's rating "
                                        + "was reset on " + resetDateString + ".";
                                mResetText.setText(resetString);

                                mResetLayout.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {
                    Log.w("Xur Alert", "loadPost:onCancelled", databaseError.toException());
                }
            });

            // Follows the rating pointer in two reads: first the key under the user's ratings
            // node, then the star value stored under ratingsIndividual for that key.
            ValueEventListener usersRatingListener = new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    // No pointer means the user has never rated this item: stars are cleared and
                    // the stored value reset to 0.
                    if (dataSnapshot.getValue() == null) {

                        setStarsForRating(0);
                        mUserRatingValue = 0;
                        mNotRatedText.setVisibility(View.VISIBLE);
                    } else {

                        String usersRatingKey = dataSnapshot.getValue().toString();

                        FirebaseDatabase.getInstance().getReference().child("ratingsIndividual")
                                .child(mItemHash.toString()).child(usersRatingKey)
                                .addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                                        // A pointer whose entry no longer exists is treated the
                                        // same as no rating.
                                        if (dataSnapshot.getValue() == null) {

                                            setStarsForRating(0);
                                            mUserRatingValue = 0;
                                            mNotRatedText.setVisibility(View.VISIBLE);
                                        } else {

                                            // The star listeners store a whole number from one to
                                            // five. A value outside 0 to 5 is still kept in
                                            // mUserRatingValue but leaves the stars unchanged in
                                            // setStarsForRating.
                                            Integer usersRating = Integer.parseInt(
                                                    dataSnapshot.getValue().toString());

                                            setStarsForRating(usersRating);
                                            mUserRatingValue = usersRating;

                                            mNotRatedText.setText("You rated:");
                                            // The callback can arrive after the fragment detaches,
                                            // when getContext returns null, so the colour is only
                                            // applied while attached.
                                            if (getContext() != null) {
                                                mNotRatedText.setTextColor(ContextCompat
                                                        .getColor(getContext(),
                                                                R.color.item_color_exotic));
                                            }
                                            mNotRatedText.setVisibility(View.VISIBLE);
                                        }
                                    }

                                    @Override
                                    public void onCancelled(@NonNull DatabaseError databaseError) {
                                        Log.w("Xur Alert", "loadPost:onCancelled",
                                                databaseError.toException());
                                    }
                                });
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {
                    Log.w("Xur Alert", "loadPost:onCancelled", databaseError.toException());
                }
            };
            mUsersRatingReference.addListenerForSingleValueEvent(usersRatingListener);


            // Follows the comment pointer the same way: the key first, then the record under
            // comments.
            ValueEventListener usersCommentListener = new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    // No pointer: the write button is offered and the review box stays hidden.
                    if (dataSnapshot.getValue() == null) {

                        mWriteAReviewButton.setVisibility(View.VISIBLE);
                    } else {

                        String commentKey = dataSnapshot.getValue().toString();

                        FirebaseDatabase.getInstance().getReference().child("comments")
                                .child(mItemHash.toString()).child(commentKey)
                                .addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                                        // A pointer to a record that no longer exists also offers
                                        // the write button.
                                        if (dataSnapshot.getValue() == null) {

                                            mWriteAReviewButton.setVisibility(View.VISIBLE);
                                        } else {

                                            // Only the message is shown; the rating stored inside
                                            // the comment record is not read here.
                                            String usersComment = dataSnapshot.child("message")
                                                    .getValue().toString();

                                            mYourReviewText.setText(usersComment);
                                            mYourReviewLayout.setVisibility(View.VISIBLE);
                                        }
                                    }

                                    @Override
                                    public void onCancelled(@NonNull DatabaseError databaseError) {
                                        Log.w("Xur Alert", "loadPost:onCancelled",
                                                databaseError.toException());
                                    }
                                });
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {
                    Log.w("Xur Alert", "loadPost:onCancelled", databaseError.toException());
                }
            };
            mUserCommentReference.addListenerForSingleValueEvent(usersCommentListener);

            // Each star tap reads the rating pointer afresh, so a tap made before the reads above
            // return still writes through the same pointer logic.
            setStarClickListeners();

            // Comments load last; the first page also installs the scroll listener that fetches
            // older pages.
            setUpFirebaseRecyclerViewAdapter();
        }
    }


    /**
     * Binds every view this class uses and sets the custom fonts. The two title views are only
     * styled, so they stay local instead of becoming fields.
     */
    public void referenceAndFormatViews(View view) {

        FragmentActivity activity = getActivity();
        if (isAdded() && activity != null) {

            mStar1Icon = view.findViewById(R.id.review_tab_star_1);
            mStar2Icon = view.findViewById(R.id.review_tab_star_2);
            mStar3Icon = view.findViewById(R.id.review_tab_star_3);
            mStar4Icon = view.findViewById(R.id.review_tab_star_4);
            mStar5Icon = view.findViewById(R.id.review_tab_star_5);
            mNotRatedText = view.findViewById(R.id.review_tab_not_rated_yet_text);
            mUserScoreText = view.findViewById(R.id.review_tab_user_score);
            mUserScoreValue = view.findViewById(R.id.review_tab_user_score_value);
            mUserScoreNumberOfVotes = view.findViewById(R.id.review_tab_number_of_votes);
            mYourScoreText = view.findViewById(R.id.review_tab_your_score);
            mLifetimeScoreText = view.findViewById(R.id.review_tab_lifetime_score_text);
            mResetText = view.findViewById(R.id.review_tab_ratings_reset_text);
            mResetLayout = view.findViewById(R.id.review_tab_ratings_reset_layout);
            TextView userReviewsTitle = view.findViewById(R.id.review_tab_user_reviews);
            mWriteAReviewButton = view.findViewById(R.id.review_tab_write_a_review_button);
            mYourReviewLayout = view.findViewById(R.id.review_tab_your_review_layout);
            mYourReviewText = view.findViewById(R.id.review_tab_your_review_text);
            TextView yourReviewTitle = view.findViewById(R.id.review_tab_your_review_title);
            mEditReviewIcon = view.findViewById(R.id.review_tab_your_review_edit_icon);
            mCommentsRecyclerView = view.findViewById(R.id.review_tab_comments_recyclerview);
            mNestedScrollView = view.findViewById(R.id.review_tab_nested_scrollview);
            mCommentProgressLayout = view.findViewById(R.id.review_tab_progressbar_layout);

            // Both faces are loaded from the assets each time this runs; the bold face is used
            // only for the average score value.
            Typeface typefaceBold = Typeface.createFromAsset(getContext().getAssets(),
                    "fonts/grotesk_bold.ttf");
            Typeface typefaceRegular = Typeface.createFromAsset(getContext().getAssets(),
                    "fonts/grotesk_regular.ttf");

            mUserScoreText.setTypeface(typefaceRegular);
            mUserScoreNumberOfVotes.setTypeface(typefaceRegular);
            mUserScoreValue.setTypeface(typefaceBold);
            mYourScoreText.setTypeface(typefaceRegular);
            userReviewsTitle.setTypeface(typefaceRegular);
            yourReviewTitle.setTypeface(typefaceRegular);
            mYourReviewText.setTypeface(typefaceRegular);
            mResetText.setTypeface(typefaceRegular);
            // The lifetime line gets the regular face in italic; setLifetimeAverageScore later
            // adds a bold span to the score inside it.
            mLifetimeScoreText.setTypeface(typefaceRegular, Typeface.ITALIC);
        }
    }


    /**
     * Reads the newest page once and builds the list. The list and adapter are created inside the
     * callback, so they stay null until this query returns.
     */
    public void setUpFirebaseRecyclerViewAdapter() {

        FragmentActivity activity = getActivity();
        if (isAdded() && activity != null) {

            ValueEventListener commentsEventListener = new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                    // No comments at all: an empty list and adapter are still set up so that a
                    // review submitted later can be inserted at position 0. No scroll listener is
                    // installed on this path, so paging never starts.
                    if (dataSnapshot.getValue() == null) {

                        mCommentProgressLayout.setVisibility(View.GONE);

                        mCommentInfoList = new ArrayList<>();
                        mCommentsRecyclerAdapter = new CommentsRecyclerAdapter(mCommentInfoList);
                        // With nested scrolling off, the outer NestedScrollView carries all
                        // scrolling, and its scroll events are what trigger paging.
                        mCommentsRecyclerView.setNestedScrollingEnabled(false);
                        LinearLayoutManager commentsLayoutManager = new LinearLayoutManager(
                                getContext());
                        mCommentsRecyclerView.setLayoutManager(commentsLayoutManager);
                        mCommentsRecyclerView.setAdapter(mCommentsRecyclerAdapter);

                        // The divider drawable needs the activity; the divider is skipped if the
                        // fragment was detached while the query ran.
                        if (getActivity() != null) {
                            RecyclerView.ItemDecoration itemDecoration = new DividerItemDecoration(
                                    mCommentsRecyclerView.getContext(), commentsLayoutManager.getOrientation());
                            Drawable dividerDrawable = ContextCompat.getDrawable(getActivity(),
                                    R.drawable.custom_divider);
                            ((DividerItemDecoration) itemDecoration).setDrawable(dividerDrawable);

                            mCommentsRecyclerView.addItemDecoration(itemDecoration);
                        }
                    } else {

                        // Parsing runs in doInBackground off the main thread; onPostExecute runs
                        // on the main thread and is where the views and adapter are touched.
                        AsyncTask<DataSnapshot, Void, ArrayList<CommentInfo>> fireBaseToArray =
                                new AsyncTask<DataSnapshot, Void, ArrayList<CommentInfo>>() {
                            @Override
                            protected ArrayList<CommentInfo> doInBackground(DataSnapshot... dataSnapshots) {

                                ArrayList<CommentInfo> tempInfoList = new ArrayList<>();
                                int iterationNumber = 0;

                                // Children arrive in the query's ascending timeStamp order, so the
                                // first child is the oldest comment of the page.
                                for (DataSnapshot dataSnapshotIndividual : dataSnapshots[0].getChildren()) {

                                    // Every comment record must carry all six fields. isModerated
                                    // is kept as text, while timeStamp and userRating are parsed
                                    // from their text form.
                                    String isCommentModerated = dataSnapshotIndividual.child(
                                            "isModerated").getValue().toString();
                                    String commentMessage = dataSnapshotIndividual.child("message")
                                            .getValue().toString();
                                    Long commentTimeStamp = Long.parseLong(
                                            dataSnapshotIndividual.child("timeStamp").getValue().toString());
                                    String commentUserId = dataSnapshotIndividual.child("userId")
                                            .getValue().toString();
                                    String commentUserName = dataSnapshotIndividual.child("userName")
                                            .getValue().toString();
                                    Integer commentUserRating = Integer.parseInt(
                                            dataSnapshotIndividual.child("userRating").getValue()
                                                    .toString());

                                    // Keeps the oldest timestamp of this page as the cursor for
                                    // the next one; for a page with timeStamps 101 to 120 the
                                    // cursor becomes 101.
                                    if (iterationNumber == 0) {
                                        mLastTimeStamp = commentTimeStamp;
                                    }
                                    iterationNumber++;

                                    CommentInfo tempInfo = new CommentInfo(isCommentModerated,
                                            commentMessage, commentUserId, commentTimeStamp,
                                            commentUserName, commentUserRating);

                                    tempInfoList.add(tempInfo);
                                }
                                return tempInfoList;
                            }

                            @Override
                            protected void onPostExecute(ArrayList<CommentInfo> commentInfoArrayList) {

                                super.onPostExecute(commentInfoArrayList);

                                // A page shorter than twenty means there are no older comments, so
                                // paging stops and the indicator is hidden. With exactly twenty
                                // comments in total, paging stays on; the next request then
                                // returns only the boundary comment, a size of 1 turns paging off,
                                // and nothing is appended.
                                if (commentInfoArrayList.size() < 20) {
                                    canLoadMoreComments = false;
                                    mCommentProgressLayout.setVisibility(View.GONE);
                                } else {
                                    canLoadMoreComments = true;
                                    mCommentProgressLayout.setVisibility(View.VISIBLE);
                                }

                                // Sorted newest first to match the display order, by comparing the
                                // second timestamp with the first.
                                Collections.sort(commentInfoArrayList, new Comparator<CommentInfo>() {
                                    @Override
                                    public int compare(CommentInfo o1, CommentInfo o2) {

                                        return o2.getTimeStamp().compareTo(o1.getTimeStamp());
                                    }
                                });

                                // This page becomes the shared list that the paging code and the
                                // review dialog later extend.
                                mCommentInfoList = commentInfoArrayList;
                                mCommentsRecyclerAdapter = new CommentsRecyclerAdapter(
                                        mCommentInfoList);
                                mCommentsRecyclerView.setNestedScrollingEnabled(false);
                                LinearLayoutManager commentsLayoutManager = new LinearLayoutManager(
                                        getContext());
                                mCommentsRecyclerView.setLayoutManager(commentsLayoutManager);
                                mCommentsRecyclerView.setAdapter(mCommentsRecyclerAdapter);

                                if (getActivity() != null) {
                                    RecyclerView.ItemDecoration itemDecoration =
                                            new DividerItemDecoration(
                                            mCommentsRecyclerView.getContext(),
                                            commentsLayoutManager.getOrientation());
                                    Drawable dividerDrawable = ContextCompat.getDrawable(
                                            getActivity(), R.drawable.custom_divider);
                                    ((DividerItemDecoration) itemDecoration)
                                            .setDrawable(dividerDrawable);

                                    mCommentsRecyclerView.addItemDecoration(itemDecoration);
                                }
                            }
                        };

                        // Installed only once a first page exists. It is called on every scroll
                        // change, so the two flags below are what limit it to one request at a
                        // time.
                        mNestedScrollView.setOnScrollChangeListener(
                                new NestedScrollView.OnScrollChangeListener() {
                                    // The threshold is 80% of the maximum scroll offset: with
                                    // content 3000 px high in a 1000 px viewport the maximum
                                    // offset is 2000, so loading starts once scrollY passes 1600.
                                    @Override
                                        public void onScrollChange(NestedScrollView v,
                                                                   int scrollX, int scrollY, int oldScrollX, int oldScrollY) {

                                            // Load the next page once the user scrolls past 80% of the content
                                            if (scrollY > (v.getChildAt(0).getMeasuredHeight()
                                                    - v.getMeasuredHeight()) * 0.8) {

                                                // Only one page request may be in flight; the flag
                                                // is lowered in the onPostExecute below once its
                                                // page has been appended.
                                                if (!isLoadingMoreComments) {
                                                    isLoadingMoreComments = true;
                                                    if (canLoadMoreComments) {

                                                        // endAt the cursor with limitToLast twenty returns
                                                        // the twenty newest comments whose timeStamp is at
                                                        // most the cursor, which includes the boundary
                                                        // comment already shown; with cursor 101 it returns
                                                        // timeStamps 82 to 101.
                                                        FirebaseDatabase.getInstance()
                                                                .getReference().child("comments")
                                                                .child(mItemHash.toString())
                                                                .orderByChild("timeStamp")
                                                                .endAt(mLastTimeStamp)
                                                                .limitToLast(20)
                                                                .addListenerForSingleValueEvent(
                                                                new ValueEventListener() {
                                                                    @Override
                                                                    public void onDataChange(@NonNull DataSnapshot moreCommentsSnapshot) {

                                                                        // An empty result has nothing to parse or append.
                                                                        if (moreCommentsSnapshot.getValue() == null) {
                                                                            return;
                                                                        }

                                                                        // Same parsing as the first page. It also moves
                                                                        // mLastTimeStamp to this page's oldest timestamp, so
                                                                        // the following request continues further back.
                                                                        AsyncTask<DataSnapshot, Void, ArrayList<CommentInfo>> fireBaseToArray =
                                                                        new AsyncTask<DataSnapshot, Void, ArrayList<CommentInfo>>() {
                                                                            @Override
                                                                            protected ArrayList<CommentInfo> doInBackground(DataSnapshot... dataSnapshots) {

                                                                                ArrayList<CommentInfo> tempInfoList = new ArrayList<>();
                                                                                int iterationNumber = 0;

                                                                                for (DataSnapshot dataSnapshotIndividual : dataSnapshots[0].getChildren()) {

                                                                                    String isCommentModerated = dataSnapshotIndividual.child("isModerated").getValue().toString();
                                                                                    String commentMessage = dataSnapshotIndividual.child("message").getValue().toString();
                                                                                    Long commentTimeStamp = Long.parseLong(dataSnapshotIndividual.child("timeStamp").getValue().toString());
                                                                                    String commentUserId = dataSnapshotIndividual.child("userId").getValue().toString();
                                                                                    String commentUserName = dataSnapshotIndividual.child("userName").getValue().toString();
                                                                                    Integer commentUserRating = Integer.parseInt(dataSnapshotIndividual.child("userRating").getValue().toString());

                                                                                    if (iterationNumber == 0) {
                                                                                        mLastTimeStamp = commentTimeStamp;
                                                                                    }
                                                                                    iterationNumber++;

                                                                                    CommentInfo tempInfo = new CommentInfo(isCommentModerated, commentMessage, commentUserId, commentTimeStamp, commentUserName, commentUserRating);

                                                                                    tempInfoList.add(tempInfo);
                                                                                }

                                                                                return tempInfoList;
                                                                            }

                                                                            @Override
                                                                            protected void onPostExecute(ArrayList<CommentInfo> commentInfoArrayList) {

                                                                                super.onPostExecute(commentInfoArrayList);

                                                                                // Measured before the boundary entry is dropped, so
                                                                                // a reply of twenty still counts as full even though
                                                                                // only nineteen rows are appended.
                                                                                if (commentInfoArrayList.size() < 20) {
                                                                                    canLoadMoreComments = false;
                                                                                    mCommentProgressLayout.setVisibility(View.GONE);
                                                                                } else {
                                                                                    canLoadMoreComments = true;
                                                                                    mCommentProgressLayout.setVisibility(View.VISIBLE);
                                                                                }

                                                                                // The list's old size is the position where the new
                                                                                // rows start.
                                                                                int previousSize = mCommentInfoList.size();

                                                                                Collections.sort(commentInfoArrayList, new Comparator<CommentInfo>() {
                                                                                    @Override
                                                                                    public int compare(CommentInfo o1, CommentInfo o2) {

                                                                                        return o2.getTimeStamp().compareTo(o1.getTimeStamp());
                                                                                    }
                                                                                });

                                                                                // The first entry is the last comment of the previous page
                                                                                if (commentInfoArrayList.size() > 0) {
                                                                                    // After the descending sort the boundary comment,
                                                                                    // having the largest timestamp, is at index 0; the
                                                                                    // page 101, 100 down to 82 becomes 100 down to 82.
                                                                                    commentInfoArrayList.remove(0);
                                                                                }

                                                                                // Older comments go after the existing ones, keeping
                                                                                // the whole list newest first.
                                                                                for (int i = 0; i < commentInfoArrayList.size(); i++) {
                                                                                    mCommentInfoList.add(commentInfoArrayList.get(i));
                                                                                }

                                                                                // Only the appended rows are announced; with 20 rows
                                                                                // already shown and 19 added, positions 20 to 38 are
                                                                                // inserted.
                                                                                mCommentsRecyclerAdapter.notifyItemRangeInserted(previousSize, commentInfoArrayList.size());

                                                                                // Lowered last, after the list and adapter agree, so
                                                                                // the next crossing of the threshold can request
                                                                                // another page.
                                                                                isLoadingMoreComments = false;
                                                                            }
                                                                        };

                                                                        fireBaseToArray.execute(moreCommentsSnapshot);
                                                                    }

                                                                    @Override
                                                                    public void onCancelled(@NonNull DatabaseError databaseError) {
                                                                        Log.w("Xur Alert", "loadPost:onCancelled", databaseError.toException());
                                                                    }
                                                                });
                                                    }

                                                }
                                            }
                                        }
                                    }
                        );

                        // The first page is parsed after the scroll listener is attached; the
                        // listener depends on mLastTimeStamp and mCommentInfoList, which this task
                        // sets.
                        fireBaseToArray.execute(dataSnapshot);
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {
                    Log.w("Xur Alert", "loadPost:onCancelled", databaseError.toException());
                }
            };
            // One read only; comments added later by other users appear the next time the tab is
            // opened.
            mCommentsQuery.addListenerForSingleValueEvent(commentsEventListener);
        }
    }


    /**
     * Shows sumOfVotes divided by numberOfVotes to one decimal, coloured by score band, plus the
     * vote count; with zero votes the score text becomes a dash.
     */
    public void setCurrentAverageScore(Double numberOfVotes, Double sumOfVotes) {

        FragmentActivity activity = getActivity();
        if (isAdded() && activity != null) {

            Double averageScore;
            // Zero votes is caught first so there is no division by zero.
            if (numberOfVotes == 0) {
                averageScore = 0.0;
            } else {
                // Math.round of ten times the mean, divided by ten, keeps one decimal: a sum of 17
                // over 4 votes is 4.25, 42.5 rounds to 43, giving 4.3.
                averageScore = (double) Math.round((sumOfVotes/numberOfVotes)*10) / 10;
            }

            if (getContext() != null) {
                // Bands are below 1.0, 1.0 to under 2.5, 2.5 to under 4.0, 4.0 to under 4.5, and
                // 4.5 to 5.0; 4.3 falls in the fourth. A value outside 0 to 5 matches no band and
                // keeps the current colour.
                if (averageScore >= 0.0 && averageScore < 1.0) {
                    mUserScoreValue.setTextColor(ContextCompat.getColor(getContext(), R.color.item_quality_85));
                } else if (averageScore >= 1.0 && averageScore < 2.5) {
                    mUserScoreValue.setTextColor(ContextCompat.getColor(getContext(), R.color.item_quality_86_90));
                } else if (averageScore >= 2.5 && averageScore < 4.0) {
                    mUserScoreValue.setTextColor(ContextCompat.getColor(getContext(), R.color.item_quality_91_95));
                } else if (averageScore >= 4.0 && averageScore < 4.5) {
                    mUserScoreValue.setTextColor(ContextCompat.getColor(getContext(), R.color.item_quality_96_99));
                } else if (averageScore >= 4.5 && averageScore <= 5.0) {
                    mUserScoreValue.setTextColor(ContextCompat.getColor(getContext(), R.color.item_quality_100));
                }
            }

            // Zero votes still receives the lowest band colour above, but its text is a dash
            // rather than 0.0.
            if (numberOfVotes == 0) {
                mUserScoreValue.setText("-");
            } else {
                mUserScoreValue.setText(averageScore.toString());
            }

            // The count is shown as a whole number, so 12.0 votes is displayed as 12 votes.
            Integer numberOfVotesInt = numberOfVotes.intValue();
            mUserScoreNumberOfVotes.setText(numberOfVotesInt.toString() + " votes");
        }
    }


    /**
     * Builds the lifetime line from three pieces: a plain label, the score with colour, bold and
     * 1.1 times size spans, and the vote count in parentheses. Twelve votes summing 51 give 4.25,
     * rounded to 4.3, shown as Lifetime: 4.3 (12).
     */
    private void setLifetimeAverageScore(Double numberOfVotes, Double sumOfVotes) {

        FragmentActivity activity = getActivity();
        if (isAdded() && activity != null) {

            Double averageScore;
            if (numberOfVotes == 0) {
                averageScore = 0.0;
            } else {
                // Same one-decimal rounding as the current average.
                averageScore = (double) Math.round((sumOfVotes/numberOfVotes)*10) / 10;
            }

            if (numberOfVotes == 0) {
                // Zero votes replaces the whole line with N/A and skips all spans.
                mLifetimeScoreText.setText("Lifetime: N/A");
            } else {

                SpannableString spannableLifetime = new SpannableString("Lifetime: ");
                // The label is set rather than appended, so each call starts the line afresh
                // before the score and count are appended.
                mLifetimeScoreText.setText(spannableLifetime);

                Spannable spannableScore = new SpannableString(averageScore.toString());

                // Same bands as the current average; here the colour goes only on the score span,
                // not on the whole TextView.
                if (getContext() != null) {
                    if (averageScore >= 0.0 && averageScore < 1.0) {
                        spannableScore.setSpan(new ForegroundColorSpan(
                                ContextCompat.getColor(getContext(), R.color.item_quality_85)), 0,
                                spannableScore.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else if (averageScore >= 1.0 && averageScore < 2.5) {
                        spannableScore.setSpan(new ForegroundColorSpan(
                                ContextCompat.getColor(getContext(), R.color.item_quality_86_90)), 0,
                                spannableScore.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else if (averageScore >= 2.5 && averageScore < 4.0) {
                        spannableScore.setSpan(new ForegroundColorSpan(
                                ContextCompat.getColor(getContext(), R.color.item_quality_91_95)), 0,
                                spannableScore.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else if (averageScore >= 4.0 && averageScore < 4.5) {
                        spannableScore.setSpan(new ForegroundColorSpan(
                                ContextCompat.getColor(getContext(), R.color.item_quality_96_99)), 0,
                                spannableScore.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else if (averageScore >= 4.5 && averageScore <= 5.0) {
                        spannableScore.setSpan(new ForegroundColorSpan(
                                ContextCompat.getColor(getContext(), R.color.item_quality_100)), 0,
                                spannableScore.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }

                // Each span covers the whole score and is exclusive at both ends, so the count
                // appended next takes none of its colour, weight or size.
                spannableScore.setSpan(new StyleSpan(Typeface.BOLD), 0, spannableScore.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                spannableScore.setSpan(new RelativeSizeSpan(1.1f), 0, spannableScore.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                mLifetimeScoreText.append(spannableScore);

                Integer numberOfVotesInt = numberOfVotes.intValue();
                SpannableString spannableNumberOfVotes = new SpannableString(
                        " (" + numberOfVotesInt.toString() + ")");
                mLifetimeScoreText.append(spannableNumberOfVotes);
            }
        }

    }


    /**
     * Wires the five stars and the two review controls. Each star listener draws its star count at
     * once and then follows the rating pointer to store that number. It needs the bound views and
     * the references built in onViewCreated.
     */
    public void setStarClickListeners() {

        FragmentActivity activity = getActivity();
        if (isAdded() && activity != null) {

            // The stars change at tap time while the database write waits for the pointer read to
            // return.
            mStar1Icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {


                    ValueEventListener usersRatingListenerForStar1 = new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                            // First rating: the pointer is written with the pushed key, then the
                            // value under that key. Later taps find the pointer and overwrite that
                            // same entry, so a user keeps a single entry per item.
                            if (dataSnapshot.getValue() == null) {

                                // The key of a pushed reference is known locally, so the pointer
                                // can be written without waiting for the value write.
                                mUsersRatingReference.setValue(mRatingsIndividualReference.getKey());

                                mRatingsIndividualReference.setValue(1);

                                mUserRatingValue = 1;
                            } else {

                                String usersRatingKey = dataSnapshot.getValue().toString();

                                // Overwrites the existing entry in place; the pointer is left as
                                // it is.
                                FirebaseDatabase.getInstance().getReference().child("ratingsIndividual")
                                        .child(mItemHash.toString()).child(usersRatingKey).setValue(1);

                                mUserRatingValue = 1;
                            }

                            mNotRatedText.setText("You rated:");
                            if (getContext() != null) {
                                mNotRatedText.setTextColor(ContextCompat.getColor(getContext(),
                                        R.color.item_color_exotic));
                            }
                            mNotRatedText.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError databaseError) {
                            Log.w("Xur Alert", "loadPost:onCancelled", databaseError.toException());
                        }
                    };
                    // Only the stars, the label and mUserRatingValue change; the averages shown
                    // above are left as they were loaded.
                    mUsersRatingReference.addListenerForSingleValueEvent(usersRatingListenerForStar1);


                    // Star one full and the rest empty, the same pattern setStarsForRating draws
                    // for 1.
                    mStar1Icon.setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                            R.drawable.ic_star_full, null));
                    mStar2Icon.setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                            R.drawable.ic_star_empty, null));
                    mStar3Icon.setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                            R.drawable.ic_star_empty, null));
                    mStar4Icon.setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                            R.drawable.ic_star_empty, null));
                    mStar5Icon.setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                            R.drawable.ic_star_empty, null));
                }
            });

            // Same flow as star one with the value 2, drawing two full stars.
            mStar2Icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {


                    ValueEventListener usersRatingListenerForStar2 = new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                            if (dataSnapshot.getValue() == null) {

                                mUsersRatingReference.setValue(mRatingsIndividualReference.getKey());

                                mRatingsIndividualReference.setValue(2);

                                mUserRatingValue = 2;
                            } else {

                                String usersRatingKey = dataSnapshot.getValue().toString();

                                FirebaseDatabase.getInstance().getReference().child("ratingsIndividual")
                                        .child(mItemHash.toString()).child(usersRatingKey).setValue(2);

                                mUserRatingValue = 2;
                            }

                            mNotRatedText.setText("You rated:");
                            if (getContext() != null) {
                                mNotRatedText.setTextColor(ContextCompat.getColor(getContext(),
                                        R.color.item_color_exotic));
                            }
                            mNotRatedText.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError databaseError) {
                            Log.w("Xur Alert", "loadPost:onCancelled", databaseError.toException());
                        }
                    };
                    mUsersRatingReference.addListenerForSingleValueEvent(usersRatingListenerForStar2);


                    mStar1Icon.setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                            R.drawable.ic_star_full, null));
                    mStar2Icon.setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                            R.drawable.ic_star_full, null));
                    mStar3Icon.setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                            R.drawable.ic_star_empty, null));
                    mStar4Icon.setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                            R.drawable.ic_star_empty, null));
                    mStar5Icon.setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                            R.drawable.ic_star_empty, null));
                }
            });

            // Same flow with the value 3, drawing three full stars.
            mStar3Icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {


                    ValueEventListener usersRatingListenerForStar3 = new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                            if (dataSnapshot.getValue() == null) {

                                mUsersRatingReference.setValue(mRatingsIndividualReference.getKey());

                                mRatingsIndividualReference.setValue(3);

                                mUserRatingValue = 3;
                            } else {

                                String usersRatingKey = dataSnapshot.getValue().toString();

                                FirebaseDatabase.getInstance().getReference().child("ratingsIndividual")
                                        .child(mItemHash.toString()).child(usersRatingKey).setValue(3);

                                mUserRatingValue = 3;
                            }

                            mNotRatedText.setText("You rated:");
                            if (getContext() != null) {
                                mNotRatedText.setTextColor(ContextCompat.getColor(getContext(),
                                        R.color.item_color_exotic));
                            }
                            mNotRatedText.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError databaseError) {
                            Log.w("Xur Alert", "loadPost:onCancelled", databaseError.toException());
                        }
                    };
                    mUsersRatingReference.addListenerForSingleValueEvent(usersRatingListenerForStar3);


                    mStar1Icon.setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                            R.drawable.ic_star_full, null));
                    mStar2Icon.setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                            R.drawable.ic_star_full, null));
                    mStar3Icon.setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                            R.drawable.ic_star_full, null));
                    mStar4Icon.setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                            R.drawable.ic_star_empty, null));
                    mStar5Icon.setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                            R.drawable.ic_star_empty, null));
                }
            });

            // Same flow with the value 4, drawing four full stars.
            mStar4Icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {


                    ValueEventListener usersRatingListenerForStar4 = new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                            if (dataSnapshot.getValue() == null) {

                                mUsersRatingReference.setValue(mRatingsIndividualReference.getKey());

                                mRatingsIndividualReference.setValue(4);

                                mUserRatingValue = 4;
                            } else {

                                String usersRatingKey = dataSnapshot.getValue().toString();

                                FirebaseDatabase.getInstance().getReference().child("ratingsIndividual")
                                        .child(mItemHash.toString()).child(usersRatingKey).setValue(4);

                                mUserRatingValue = 4;
                            }

                            mNotRatedText.setText("You rated:");
                            if (getContext() != null) {
                                mNotRatedText.setTextColor(ContextCompat.getColor(getContext(),
                                        R.color.item_color_exotic));
                            }
                            mNotRatedText.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError databaseError) {
                            Log.w("Xur Alert", "loadPost:onCancelled", databaseError.toException());
                        }
                    };
                    mUsersRatingReference.addListenerForSingleValueEvent(usersRatingListenerForStar4);


                    mStar1Icon.setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                            R.drawable.ic_star_full, null));
                    mStar2Icon.setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                            R.drawable.ic_star_full, null));
                    mStar3Icon.setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                            R.drawable.ic_star_full, null));
                    mStar4Icon.setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                            R.drawable.ic_star_full, null));
                    mStar5Icon.setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                            R.drawable.ic_star_empty, null));
                }
            });

            // Same flow with the value 5, drawing all five stars full.
            mStar5Icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {


                    ValueEventListener usersRatingListenerForStar5 = new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                            if (dataSnapshot.getValue() == null) {

                                mUsersRatingReference.setValue(mRatingsIndividualReference.getKey());

                                mRatingsIndividualReference.setValue(5);

                                mUserRatingValue = 5;
                            } else {

                                String usersRatingKey = dataSnapshot.getValue().toString();

                                FirebaseDatabase.getInstance().getReference().child("ratingsIndividual")
                                        .child(mItemHash.toString()).child(usersRatingKey).setValue(5);

                                mUserRatingValue = 5;
                            }

                            mNotRatedText.setText("You rated:");
                            if (getContext() != null) {
                                mNotRatedText.setTextColor(ContextCompat.getColor(getContext(),
                                        R.color.item_color_exotic));
                            }
                            mNotRatedText.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError databaseError) {
                            Log.w("Xur Alert", "loadPost:onCancelled", databaseError.toException());
                        }
                    };
                    mUsersRatingReference.addListenerForSingleValueEvent(usersRatingListenerForStar5);

                    mStar1Icon.setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                            R.drawable.ic_star_full, null));
                    mStar2Icon.setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                            R.drawable.ic_star_full, null));
                    mStar3Icon.setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                            R.drawable.ic_star_full, null));
                    mStar4Icon.setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                            R.drawable.ic_star_full, null));
                    mStar5Icon.setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                            R.drawable.ic_star_full, null));
                }
            });

            // Both controls open the same dialog; whether the submit creates or edits a review is
            // decided by the comment pointer, not by which control was tapped.
            mWriteAReviewButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getUserReview();
                }
            });

            mEditReviewIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getUserReview();
                }
            });
        }

    }


    /**
     * Opens a dialog to write or edit the user's review. On Submit it updates the tab at once,
     * then reads the comment pointer and either writes a new record or overwrites the existing
     * one, and mirrors that change in the loaded list.
     */
    public void getUserReview() {

        FragmentActivity activity = getActivity();
        if (isAdded() && activity != null) {

            // Inflated with no parent because the dialog supplies its own container.
            View commentEntryView = LayoutInflater.from(getContext()).inflate(R.layout.alert_dialog_comment_entry_layout, null);

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

            builder.setView(commentEntryView);

            final EditText reviewEditText = commentEntryView.findViewById(R.id.review_entry);
            reviewEditText.requestFocus();
            reviewEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
            // Sets only the keyboard input type, so the line settings the layout gives the box are
            // kept while the keyboard offers a Done action and capitalizes sentences.
            reviewEditText.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            // Prefilled from the shown review, so an edit starts from the current text; with no
            // review the box starts empty.
            if (mYourReviewText.getText().toString().length() > 0) {
                reviewEditText.setText(mYourReviewText.getText().toString());
            }

            String message = "Share your thoughts about this item"  + "\n\n" + "(Let's keep it civil. Please remember that using inappropriate language will result in bans.)";
            // Cancel only dismisses the dialog; nothing is written or changed.
            builder.setMessage(message)
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    })
                    .setPositiveButton("Submit", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            String reviewString = reviewEditText.getText().toString();

                            // Text made only of spaces counts as empty: a toast is shown and
                            // nothing is written.
                            if (reviewString.trim().isEmpty()) {
                                Toast.makeText(getContext(), "Reviews cannot be empty", Toast.LENGTH_SHORT).show();
                            } else {


                                ValueEventListener usersCommentListener = new ValueEventListener() {
                                    @Override
                                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                                        // The entry box's context stays set after this tab is
                                        // gone, so a review submitted just before leaving is
                                        // still written.
                                        String username = reviewEditText.getContext().getSharedPreferences(
                                                "user_preferences", Context.MODE_PRIVATE).getString(
                                                "current_user_username", "");
                                        // No pointer means the user has no review for this item
                                        // yet.
                                        if (dataSnapshot.getValue() == null) {


                                            // A new review is written in one write under the key
                                            // pushed in onViewCreated, so no reader sees it with
                                            // fields missing. The pointer under users is written
                                            // afterwards, so the next submit from this view reads
                                            // it and takes the edit branch.
                                            HashMap<String, Object> review = new HashMap<>();
                                            review.put("userName", username);
                                            review.put("timeStamp", System.currentTimeMillis());
                                            // isModerated is stored as the text false, matching
                                            // how comment records are read back as strings.
                                            review.put("isModerated", "false");
                                            review.put("message", reviewString);
                                            // mUserRatingValue starts at 0, so this check only
                                            // prevents a null from being written; a review with no
                                            // star rating is stored with 0.
                                            if (mUserRatingValue == null) {
                                                mUserRatingValue = 0;
                                            }
                                            review.put("userRating", mUserRatingValue);
                                            review.put("userId", mUserId);
                                            mPostReviewReference.setValue(review);


                                            mUserCommentReference.setValue(mPostReviewReference.getKey());


                                            // The local copy goes to the top to match the
                                            // newest-first order; it takes its own
                                            // currentTimeMillis call, so its timestamp can differ
                                            // slightly from the stored one.
                                            mCommentInfoList.add(0, new CommentInfo("false",
                                                    reviewString, mUserId, System.currentTimeMillis(),
                                                    username, mUserRatingValue));

                                            mCommentsRecyclerAdapter.notifyItemInserted(0);
                                        } else {


                                            // Edit path: the existing record is rewritten field by
                                            // field under its own key instead of replaced as one
                                            // map.
                                            String userCommentKey = dataSnapshot.getValue().toString();

                                            DatabaseReference existingCommentReference = FirebaseDatabase.getInstance().getReference().child("comments")
                                                    .child(mItemHash.toString()).child(userCommentKey);


                                            existingCommentReference.child("userName").setValue(username);
                                            // A fresh timeStamp moves the edited review to the
                                            // newest end of the database ordering, so the next
                                            // opening of the tab lists it first.
                                            existingCommentReference.child("timeStamp").setValue(System.currentTimeMillis());
                                            existingCommentReference.child("isModerated").setValue("false");
                                            existingCommentReference.child("message").setValue(reviewString);
                                            if (mUserRatingValue == null) {
                                                mUserRatingValue = 0;
                                            }
                                            existingCommentReference.child("userRating").setValue(mUserRatingValue);
                                            existingCommentReference.child("userId").setValue(mUserId);


                                            // Updates the first loaded entry with this user id. If
                                            // the review is on a page not yet loaded, only the
                                            // database changes. The entry keeps its list position
                                            // although its timestamp is now the newest.
                                            for (int i = 0; i < mCommentInfoList.size(); i++) {

                                                if (mCommentInfoList.get(i).getUserId().equals(mUserId)) {

                                                    mCommentInfoList.get(i).setUserName(username);
                                                    mCommentInfoList.get(i).setTimeStamp(System.currentTimeMillis());
                                                    mCommentInfoList.get(i).setModerated("false");
                                                    mCommentInfoList.get(i).setMessage(reviewString);
                                                    mCommentInfoList.get(i).setUserRating(mUserRatingValue);

                                                    mCommentsRecyclerAdapter.notifyItemChanged(i);

                                                    break;
                                                }
                                            }
                                            // The toast uses the entry box's context, like the
                                            // username read above.
                                            Toast.makeText(reviewEditText.getContext(), "Your review was edited successfully.", Toast.LENGTH_SHORT).show();
                                        }
                                    }

                                    @Override
                                    public void onCancelled(@NonNull DatabaseError databaseError) {
                                        Log.w("Xur Alert", "loadPost:onCancelled", databaseError.toException());
                                    }
                                };

                                mUserCommentReference.addListenerForSingleValueEvent(usersCommentListener);


                                // These run right after the read is started, before it returns, so
                                // the tab shows the review straight away whether it was new or
                                // edited.
                                mWriteAReviewButton.setVisibility(View.GONE);
                                mYourReviewLayout.setVisibility(View.VISIBLE);
                                mYourReviewText.setText(reviewString);
                            }

                        }
                    });

            // The dialog is created first so the show listener can reach its buttons.
            final AlertDialog dialogNotification = builder.create();

            // getButton returns the buttons only once the dialog is showing, so their colours are
            // set in onShow rather than before show.
            dialogNotification.setOnShowListener( new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface arg0) {
                    if (getContext() != null) {
                        dialogNotification.getButton(AlertDialog.BUTTON_POSITIVE)
                                .setTextColor(ContextCompat.getColor(getContext(),
                                        R.color.dialog_fragment_background));
                        dialogNotification.getButton(AlertDialog.BUTTON_NEGATIVE)
                                .setTextColor(ContextCompat.getColor(getContext(),
                                        R.color.dialog_fragment_background));
                    }
                }
            });

            dialogNotification.show();
        }

    }


    /**
     * Draws n full stars followed by empty ones for n from 0 to 5. Any other value reaches the
     * empty default and leaves the stars as they were, and a null argument would throw when
     * unboxed for the switch.
     */
    public void setStarsForRating(Integer usersRating) {

        FragmentActivity activity = getActivity();
        if (isAdded() && activity != null) {

            switch (usersRating) {
                case 0:
                    mStar1Icon.setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                            R.drawable.ic_star_empty, null));
                    mStar2Icon.setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                            R.drawable.ic_star_empty, null));
                    mStar3Icon.setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                            R.drawable.ic_star_empty, null));
                    mStar4Icon.setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                            R.drawable.ic_star_empty, null));
                    mStar5Icon.setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                            R.drawable.ic_star_empty, null));
                    break;
                case 1:
                    mStar1Icon.setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                            R.drawable.ic_star_full, null));
                    mStar2Icon.setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                            R.drawable.ic_star_empty, null));
                    mStar3Icon.setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                            R.drawable.ic_star_empty, null));
                    mStar4Icon.setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                            R.drawable.ic_star_empty, null));
                    mStar5Icon.setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                            R.drawable.ic_star_empty, null));
                    break;
                case 2:
                    mStar1Icon.setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                            R.drawable.ic_star_full, null));
                    mStar2Icon.setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                            R.drawable.ic_star_full, null));
                    mStar3Icon.setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                            R.drawable.ic_star_empty, null));
                    mStar4Icon.setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                            R.drawable.ic_star_empty, null));
                    mStar5Icon.setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                            R.drawable.ic_star_empty, null));
                    break;
                case 3:
                    mStar1Icon.setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                            R.drawable.ic_star_full, null));
                    mStar2Icon.setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                            R.drawable.ic_star_full, null));
                    mStar3Icon.setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                            R.drawable.ic_star_full, null));
                    mStar4Icon.setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                            R.drawable.ic_star_empty, null));
                    mStar5Icon.setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                            R.drawable.ic_star_empty, null));
                    break;
                case 4:
                    mStar1Icon.setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                            R.drawable.ic_star_full, null));
                    mStar2Icon.setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                            R.drawable.ic_star_full, null));
                    mStar3Icon.setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                            R.drawable.ic_star_full, null));
                    mStar4Icon.setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                            R.drawable.ic_star_full, null));
                    mStar5Icon.setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                            R.drawable.ic_star_empty, null));
                    break;
                case 5:
                    mStar1Icon.setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                            R.drawable.ic_star_full, null));
                    mStar2Icon.setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                            R.drawable.ic_star_full, null));
                    mStar3Icon.setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                            R.drawable.ic_star_full, null));
                    mStar4Icon.setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                            R.drawable.ic_star_full, null));
                    mStar5Icon.setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                            R.drawable.ic_star_full, null));
                    break;
                default:
            }
        }
    }


    // Maps alternate item hashes to the hash that reviews and ratings are stored under
    private Long convertItemHash(String itemHash) {

        // Matched on the decimal text of the hash; any hash not listed is parsed back unchanged,
        // so 123 gives 123. When the fragment is detached the method returns 0 instead.
        FragmentActivity activity = getActivity();
        if (isAdded() && activity != null) {

            switch (itemHash) {
                case "796577360":
                    return 1906855381L;
                case "3400283633":
                    return 2203146422L;
                case "1179169099":
                    return 2782999716L;
                case "3450721096":
                    return 3257252969L;
                case "1803778317":
                    return 419976111L;
                case "4060352315":
                    return 197761152L;
                case "2405271937":
                    return 1245809814L;
                case "2405271938":
                    return 1245809813L;
                case "2405271939":
                    return 1245809812L;
                case "925466716":
                    return 2523259393L;
                case "925466717":
                    return 2523259392L;
                case "925466718":
                    return 2523259395L;
                case "4002939008":
                    return 146629029L;
                case "3337759189":
                    return 2954558333L;
                case "2439379860":
                    return 1537074069L;
                case "2002759681":
                    return 1035680666L;
                case "2002759682":
                    return 1035680665L;
                case "3883286570":
                    return 1098931325L;
                case "3883286571":
                    return 1098931324L;
                case "3642110725":
                    return 3392742912L;
                case "3545094010":
                    return 3488362707L;
                case "3545094011":
                    return 3488362706L;
                case "132452792":
                    return 3897389303L;
                case "2094927311":
                    return 458095282L;
                case "3692827145":
                    return 1643575148L;
                case "900910756":
                    return 1862800745L;
                case "900910759":
                    return 1862800746L;
                case "2574019120":
                    return 4284305243L;
                case "2749457084":
                    return 3295711091L;
                case "950745251":
                    return 1862800747L;
                case "502173648":
                    return 1462291111L;
                case "2553961985":
                    return 2897117448L;
                case "3139221735":
                    return 1799380614L;
                case "405059572":
                    return 4284305242L;
                case "858758105":
                    return 510504540L;
                case "507400048":
                    return 68357813L;
                case "3960926756":
                    return 1667080810L;
                case "3960926757":
                    return 1667080811L;
                case "418363297":
                    return 2954558332L;
                case "599049453":
                    return 2782999717L;
                case "1168370782":
                    return 4070560771L;
                case "1168370783":
                    return 4070560770L;
                case "1249787553":
                    return 3918600864L;
                case "943320520":
                    return 1362342075L;
                case "1737050140":
                    return 574694189L;
                case "2999866952":
                    return 2829609851L;
                case "3261527845":
                    return 2389062558L;
                case "4177778015":
                    return 3070357340L;
                case "671504994":
                    return 1667080809L;
                case "1203306856":
                    return 809007411L;
                case "1203306857":
                    return 809007410L;
                case "1407595207":
                    return 197761153L;
                case "728668916":
                    return 2822465023L;
                case "859709617":
                    return 2076339106L;
                case "2046130360":
                    return 1484674161L;
                case "2177224557":
                    return 1219761634L;
                case "3864952146":
                    return 235591051L;
                case "3987871714":
                    return 2166230715L;
                case "3649264718":
                    return 1035680664L;
                case "2615220262":
                    return 1656912113L;
                case "2966741808":
                    return 2422973183L;
                case "171695625":
                    return 2970800254L;
                case "81398002":
                    return 1315823811L;
                case "2767482390":
                    return 2268523867L;
                case "994038265":
                    return 3008550972L;
                case "3050017626":
                    return 2523259394L;
                case "3721047650":
                    return 2600992433L;
                case "1437375562":
                    return 3790373072L;
                case "512777670":
                    return 576499615L;
                case "407148246":
                    return 3926392527L;
                case "1429817243":
                    return 2326396534L;
                case "3768376418":
                    return 458095280L;
                case "3768376419":
                    return 458095281L;
                case "3608857511":
                    return 2808445048L;
                case "53126580":
                    return 3790373075L;
                case "53126581":
                    return 3790373074L;
                case "1611241895":
                    return 1786557270L;
                case "368733541":
                    return 419976108L;
                case "368733543":
                    return 419976110L;
                case "2551549824":
                    return 1190497097L;
                case "1747063685":
                    return 1996008488L;
                case "4035625646":
                    return 866590993L;
                case "3182840395":
                    return 1902412292L;
                case "2132672800":
                    return 1488061763L;
                default:
                    // The text came from String.valueOf on a long, so parsing it back always
                    // succeeds.
                    return Long.parseLong(itemHash);
            }
        }
        // Reached only when detached; onViewCreated calls this method only after the same check
        // has passed.
        return 0L;
    }
}
