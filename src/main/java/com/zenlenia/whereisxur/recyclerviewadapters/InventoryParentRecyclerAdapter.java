/*
 * Builds the outer list of item categories, where each row shows an upper-cased category title
 * above a five-column grid backed by its own InventoryChildRecyclerAdapter. The row count comes
 * from the list of category lists. Titles come from the parallel name list at the same position,
 * or, when that list is null, from eight fixed titles chosen by position. The cost definitions,
 * trait map and instance-info flag pass unchanged to every child adapter, and each child's banner
 * and wish-list events are relayed up to this adapter's listeners.
 */
package com.zenlenia.whereisxur.recyclerviewadapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenlenia.whereisxur.R;
import com.zenlenia.whereisxur.datamodels.ItemSummaryInfo;
import com.zenlenia.whereisxur.mainscreens.ArmoryActivity2;
import com.zenlenia.whereisxur.mainscreens.XurStatusActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class InventoryParentRecyclerAdapter extends RecyclerView.Adapter<InventoryParentRecyclerViewHolder> {

    private final Context mContext;
    /**
     * One inner list per category row; its positions line up with mCategoryNamesList when names
     * are given.
     */
    private final ArrayList<ArrayList<ItemSummaryInfo>> mAllCategoriesList;
    /**
     * May be null, which switches setCategoryName to the built-in titles; otherwise it needs an
     * entry for every category position.
     */
    private final ArrayList<String> mCategoryNamesList;
    private final HashMap<String, ItemSummaryInfo> mCostDefinitionsMap;
    private final boolean shouldRequestInstanceInfo;
    private final HashMap<String, Long> mTraitToEnhancedTraitMap;
    /**
     * Optional and set after construction; the relays built in setChildRecyclerViewAdapter read
     * these fields when an event arrives.
     */
    private XurStatusActivity.BannerVisibilityListener mBannerVisibilityListener;
    private ArmoryActivity2.WishListSelectionListener mWishListSelectionListener;

    public void setBannerVisibilityListener(XurStatusActivity.BannerVisibilityListener bannerVisibilityListener) {
        this.mBannerVisibilityListener = bannerVisibilityListener;
    }
    public void setWishListSelectionListener(ArmoryActivity2.WishListSelectionListener wishListSelectionListener){
        this.mWishListSelectionListener = wishListSelectionListener;
    }

    public InventoryParentRecyclerAdapter(Context context,
                                          ArrayList<ArrayList<ItemSummaryInfo>> allCategoriesList,
                                          ArrayList<String> categoryNamesList,
                                          HashMap<String, ItemSummaryInfo> costDefinitionsMap,
                                          HashMap<String, Long> traitToEnhancedTraitMap,
                                          boolean shouldRequestInstanceInfo){
        mContext = context;
        mAllCategoriesList = allCategoriesList;
        mCategoryNamesList = categoryNamesList;
        mCostDefinitionsMap = costDefinitionsMap;
        mTraitToEnhancedTraitMap = traitToEnhancedTraitMap;
        this.shouldRequestInstanceInfo = shouldRequestInstanceInfo;
    }

    @NonNull
    @Override
    public InventoryParentRecyclerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_adapter_inventory_parent_layout, parent, false);
        return new InventoryParentRecyclerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull InventoryParentRecyclerViewHolder holder, int position) {
        setCategoryName(holder, position);
        setChildRecyclerViewAdapter(holder, position);
    }

    @Override
    public int getItemCount() {
        return mAllCategoriesList.size();
    }

    private void setCategoryName(InventoryParentRecyclerViewHolder holder, int position){
        // The bold font asset is loaded on every bind.
        Typeface typeface = Typeface.createFromAsset(mContext.getAssets(), "fonts/grotesk_bold.ttf");
        holder.mCategoryName.setTypeface(typeface);

        if (mCategoryNamesList == null){
            // Positions 0 to 7 map to fixed titles, so the category lists must arrive in that
            // order; for example, position 4 shows CATALYSTS.
            switch (position){
                case 0:
                    holder.mCategoryName.setText("Exotic Titan Armor".toUpperCase());
                    break;
                case 1:
                    holder.mCategoryName.setText("Exotic Hunter Armor".toUpperCase());
                    break;
                case 2:
                    holder.mCategoryName.setText("Exotic Warlock Armor".toUpperCase());
                    break;
                case 3:
                    holder.mCategoryName.setText("Exotic Gear".toUpperCase());
                    break;
                case 4:
                    holder.mCategoryName.setText("Catalysts".toUpperCase());
                    break;
                case 5:
                    holder.mCategoryName.setText("Legendary Weapons".toUpperCase());
                    break;
                case 6:
                    holder.mCategoryName.setText("Other Offers".toUpperCase());
                    break;
                case 7:
                    holder.mCategoryName.setText("Exotic Ciphers".toUpperCase());
                    break;
            }
        } else {
            // Names are upper-cased here, so "Exotic Gear" is shown as EXOTIC GEAR.
            holder.mCategoryName.setText(mCategoryNamesList.get(position).toUpperCase());
        }
    }

    private void setChildRecyclerViewAdapter(InventoryParentRecyclerViewHolder holder, int position){
        // Five columns with vertical scrolling disabled, so the grid grows to fit its items and
        // scrolling is left to the outer list.
        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(mContext, 5) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        };
        holder.mCategoryItems.setLayoutManager(layoutManager);

        // A fresh child adapter is created on every bind for this position's category.
        InventoryChildRecyclerAdapter adapter = new InventoryChildRecyclerAdapter(mContext, mAllCategoriesList.get(position),
                mCostDefinitionsMap, mTraitToEnhancedTraitMap, shouldRequestInstanceInfo);
        // The relay reads mBannerVisibilityListener at event time rather than capturing its value,
        // so a listener set or replaced after this bind is still used.
        adapter.setBannerVisibilityListener(shouldHideBanner -> {
            if (mBannerVisibilityListener != null){
                mBannerVisibilityListener.onChangeVisibility(shouldHideBanner);
            }
        });

        // The same relay pattern is used for long-press wish-listing; child events arriving while
        // the parent has no listener are dropped.
        adapter.setWishListSelectionListener(itemSummaryInfo -> {
            if (mWishListSelectionListener != null){
                mWishListSelectionListener.onItemWishListed(itemSummaryInfo);
            }
        });

        holder.mCategoryItems.setAdapter(adapter);
    }
}
