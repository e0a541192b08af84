/*
 * Shows a flat list of perk nodes as icons and uses one detail panel to show the name and
 * description of the last tapped node. Each bind loads the icon, resets the background to the
 * plain slot shape, then may replace it with an active or inactive border. mAdapterPosition,
 * shared by every row's listener, records which row the panel shows. Tapping that row again hides
 * the panel, and tapping any other row fills it with that row's data.
 */
package com.zenlenia.whereisxur.recyclerviewadapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenlenia.whereisxur.R;
import com.zenlenia.whereisxur.datamodels.NodeCompleteDefinition;
import com.squareup.picasso.Picasso;

import java.util.List;

public class PerkTreeRecyclerAdapter extends RecyclerView.Adapter<PerkTreeRecyclerViewHolder> {

    private List<NodeCompleteDefinition> mNodeList;
    private TextView mNodeName;
    private TextView mNodeText;
    private LinearLayout mNodeLayout;

    /**
     * -1 means the panel shows no row. Otherwise it holds the adapter position that last filled
     * the panel.
     */
    private int mAdapterPosition = -1; //Used to determine if view should be closed or populated with new data
    private Context mContext;

    public PerkTreeRecyclerAdapter(List<NodeCompleteDefinition> perkList,
                                   TextView nodeName,
                                   TextView nodeText,
                                   LinearLayout nodeLayout){

        mNodeList = perkList;
        mNodeName = nodeName;
        mNodeText = nodeText;
        mNodeLayout = nodeLayout;
    }

    @NonNull
    @Override
    public PerkTreeRecyclerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_adapter_perk_tree_layout, parent,false);
        // Set here, before any bind, so the Picasso calls in onBindViewHolder have a context.
        mContext = view.getContext();
        return new PerkTreeRecyclerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final PerkTreeRecyclerViewHolder holder, final int position) {

        String categoryName = mNodeList.get(position).getSocketCategoryName();
        String iconUrl = mNodeList.get(position).getIconUrl();

        // Only the exact string "dummy" is skipped here, and its row shows no icon. An empty path
        // would still be loaded with the host put in front of it.
        if (!mNodeList.get(position).getIconUrl().equals("dummy")){
            Picasso.with(mContext)
                    .load("https://www.bungie.net" + iconUrl)
                    .into(holder.mTalentTreeIcon);
        } else {
            // Cancelling stops a load started for an earlier position from filling a "dummy" row
            // after it is cleared.
            Picasso.with(mContext).cancelRequest(holder.mTalentTreeIcon);
            holder.mTalentTreeIcon.setImageDrawable(null);
        }

        // In column 0, a node with row -1 gets no border at all. Every other node gets one only in
        // the three perk categories. Without one, the row shows its layout's plain slot.
        holder.mTalentTreeIcon.setBackgroundResource(R.drawable.detail_tab_icon_slot_shape);
        if (mNodeList.get(position).getColumn() == 0){
            if (mNodeList.get(position).getRow() != -1){
                if (categoryName.equals("ARMOR PERKS") || categoryName.equals("WEAPON PERKS") || categoryName.equals("GHOST SHELL PERKS")){
                    if (mNodeList.get(position).isActive()) {
                        holder.mTalentTreeIcon.setBackgroundResource(R.drawable.blue_circle_background);
                    } else {
                        // Example: column 2, category "WEAPON PERKS", not active, name "dummy": no
                        // border is set, so the plain slot shape stays.
                        if (!mNodeList.get(position).getNodeName().equals("dummy")) {
                            holder.mTalentTreeIcon.setBackgroundResource(R.drawable.light_gray_only_stroke);
                        }
                    }
                }
            }
        } else if (categoryName.equals("ARMOR PERKS") || categoryName.equals("WEAPON PERKS") || categoryName.equals("GHOST SHELL PERKS")){
            if (mNodeList.get(position).isActive()) {
                holder.mTalentTreeIcon.setBackgroundResource(R.drawable.blue_circle_background);
            } else {
                if (!mNodeList.get(position).getNodeName().equals("dummy")) {
                    holder.mTalentTreeIcon.setBackgroundResource(R.drawable.light_gray_only_stroke);
                }
            }
        }

        // Each bind sets a new listener, which replaces the one a recycled view had for its
        // earlier position.
        holder.mTalentTreeIcon.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {

                // The position is read when tapped, through getAdapterPosition, so it matches the
                // row's place now and not the place it was bound at.
                if (mAdapterPosition == holder.getAdapterPosition()){
                    mNodeLayout.setVisibility(View.GONE);
                    // Resetting to -1 makes the next tap on this row open the panel again and not
                    // close it twice.
                    mAdapterPosition = -1;
                } else {
                    mNodeLayout.setVisibility(View.VISIBLE);
                    mNodeName.setText(mNodeList.get(holder.getAdapterPosition()).getNodeName().toUpperCase());
                    mNodeText.setText(mNodeList.get(holder.getAdapterPosition()).getNodeDescription());
                    // Stored last, so the next tap on the same row takes the hide branch.
                    mAdapterPosition = holder.getAdapterPosition();
                }
            }
        });

    }

    @Override
    public int getItemCount() {
        return mNodeList.size();
    }
}
