/*
 * Binds the costs of one item into small rows, each with a currency icon and an amount. The icon
 * comes from the cost definitions map, looked up by each cost's item hash, and amounts from 100000
 * up are shortened to thousands. One case hides both views: a list holding a single cost of zero.
 */
package com.zenlenia.whereisxur.recyclerviewadapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenlenia.whereisxur.R;
import com.zenlenia.whereisxur.datamodels.CostInfo;
import com.zenlenia.whereisxur.datamodels.ItemSummaryInfo;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

public class InventoryItemCostRecyclerAdapter extends RecyclerView.Adapter<InventoryItemCostRecyclerViewHolder> {

    private final ArrayList<CostInfo> mCostsList;
    /**
     * Shared with the parent adapter; a hash missing from the map falls back to the missing-icon
     * path.
     */
    private final HashMap<String, ItemSummaryInfo> mCostDefinitionsMap;
    private final Context mContext;

    public InventoryItemCostRecyclerAdapter(ArrayList<CostInfo> costsList,
                                            HashMap<String, ItemSummaryInfo> costDefinitionsMap,
                                            Context context){
        mCostsList = costsList;
        mCostDefinitionsMap = costDefinitionsMap;
        mContext = context;
    }

    @NonNull
    @Override
    public InventoryItemCostRecyclerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_adapter_inventory_item_cost_layout, parent, false);
        return new InventoryItemCostRecyclerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull InventoryItemCostRecyclerViewHolder holder, int position) {
        setCostIcon(holder, position);
        setCostValue(holder, position);
    }

    @Override
    public int getItemCount() {
        return mCostsList.size();
    }

    private void setCostIcon(InventoryItemCostRecyclerViewHolder holder, int position){
        // Only a lone zero cost is hidden; a zero inside a list of several costs still shows its
        // icon and 0. Visibility is set on both branches because holders are recycled.
        if (mCostsList.size() == 1 && mCostsList.get(position).getQuantity() == 0){
            holder.mCostIcon.setVisibility(View.GONE);
        } else {
            String iconUrl;
            if (mCostDefinitionsMap.get(mCostsList.get(position).getItemHash()) != null){
                iconUrl = mCostDefinitionsMap.get(mCostsList.get(position).getItemHash()).getIconUrl();
            } else {
                iconUrl = "/img/misc/missing_icon.png";
            }
            // Icon paths are relative and are appended to the image host, as elsewhere in these
            // adapters.
            Picasso.with(mContext).load("https://www.bungie.net" + iconUrl)
                    .into(holder.mCostIcon);
            holder.mCostIcon.setVisibility(View.VISIBLE);
        }
    }

    private void setCostValue(InventoryItemCostRecyclerViewHolder holder, int position){
        if (mCostsList.size() == 1 && mCostsList.get(position).getQuantity() == 0) {
            holder.mCostQuantityText.setVisibility(View.GONE);
        } else {
            // The same regular font as the quantity badge, loaded from assets on every bind.
            Typeface typeface = Typeface.createFromAsset(mContext.getAssets(), "fonts/grotesk_regular.ttf");
            holder.mCostQuantityText.setTypeface(typeface);
            Integer costValue = mCostsList.get(position).getQuantity();
            String quantity;
            // Integer division drops the remainder, so 250000 shows as 250k and 123456 as 123k,
            // while 99999 stays 99999.
            if (costValue >= 100000){
                quantity = costValue/1000 + "k";
            } else {
                quantity = costValue.toString();
            }
            holder.mCostQuantityText.setText(quantity);
            holder.mCostQuantityText.setVisibility(View.VISIBLE);
        }
    }
}
