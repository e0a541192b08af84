/*
 * Shows one column of perk icons and, when an icon is tapped, writes that perk's name, type and
 * description into a detail panel owned by the screen. The panel's views and the bucket name come
 * in through the constructor, and the parent adapter passes the same ones to every column, so a
 * tap in any column replaces the one shared panel. Binding sets the icon image, then its border,
 * then the recommended badge, then the tap listener. The tap handler toggles: tapping the perk
 * whose name is already shown hides the panel.
 */
package com.zenlenia.whereisxur.recyclerviewadapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zenlenia.whereisxur.R;
import com.zenlenia.whereisxur.datamodels.NodeCompleteDefinition;
import com.squareup.picasso.Picasso;

import java.util.List;

public class InventoryWeaponsChildRecyclerAdapter extends RecyclerView.Adapter<InventoryWeaponsChildRecyclerViewHolder> {

    private final List<NodeCompleteDefinition> mColumnPerksList;
    private final TextView mNodeText;
    private final TextView mNodeName;
    private final LinearLayout mNodeLayout;
    private final LinearLayout mRecommendedNodeLayout;
    private final String mBucketName;

    /**
     * Set in onCreateViewHolder, which RecyclerView always runs before binding, so the Picasso and
     * ContextCompat calls below have a context when they run.
     */
    private Context mContext;

    public InventoryWeaponsChildRecyclerAdapter(List<NodeCompleteDefinition> columnPerksList,
                                                TextView nodeText,
                                                TextView nodeName,
                                                LinearLayout nodeLayout,
                                                LinearLayout recommendedNodeLayout,
                                                String bucketName){

        this.mColumnPerksList = columnPerksList;
        this.mNodeText = nodeText;
        this.mNodeName = nodeName;
        this.mNodeLayout = nodeLayout;
        this.mRecommendedNodeLayout = recommendedNodeLayout;
        this.mBucketName = bucketName;
    }

    @NonNull
    @Override
    public InventoryWeaponsChildRecyclerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The parent is passed with attachToRoot false so the view takes its layout params from
        // the parent, while RecyclerView attaches the view itself.
        @SuppressLint("InflateParams") View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_adapter_inventory_weapons_child_layout, parent,false);
        mContext = view.getContext();
        return new InventoryWeaponsChildRecyclerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull InventoryWeaponsChildRecyclerViewHolder holder, int position) {
        // Each call also clears what it doesn't set, so a recycled holder keeps no icon, border or
        // badge from an earlier position.
        setNodeIcon(holder,position);
        setNodeIconBorder(holder,position);
        setRecommendedIcon(holder,position);
        setClickListener(holder);
    }

    @Override
    public int getItemCount() {
        return mColumnPerksList.size();
    }

    private void setNodeIcon(@NonNull InventoryWeaponsChildRecyclerViewHolder holder, int position) {
        String iconUrl = mColumnPerksList.get(position).getIconUrl();
        // The path must not be null, or equals throws. An empty path means no icon and goes to the
        // else branch.
        if (!iconUrl.equals("")) {
            // The host is put in front of the relative path. Placeholder and error are both a
            // transparent image, so a slow or failed load leaves an empty slot and not an earlier
            // item's icon.
            Picasso.with(mContext)
                    .load("https://www.bungie.net" + iconUrl)
                    .placeholder(R.drawable.transparent_5x5)
                    .error(R.drawable.transparent_5x5)
                    .into(holder.mNodeIcon);
        } else {
            // Cancelling first stops a load started for an earlier position from landing in this
            // recycled view after it is cleared.
            Picasso.with(mContext).cancelRequest(holder.mNodeIcon);
            holder.mNodeIcon.setImageDrawable(null);
        }
    }

    /**
     * A non-intrinsic perk gets a border only in the three perk categories. An intrinsic perk gets
     * one only in the "Ghost" bucket. Anything else gets no border.
     */
    private void setNodeIconBorder(@NonNull InventoryWeaponsChildRecyclerViewHolder holder, int position) {
        // Both layers are cleared first because some branches below set neither.
        holder.mNodeIcon.setForeground(null);
        holder.mNodeIcon.setBackground(null);
        NodeCompleteDefinition node = mColumnPerksList.get(position);
        String categoryName = node.getSocketCategoryName();
        // Example: type "Enhanced Trait", category "WEAPON PERKS", not active, gives the gradient
        // foreground over the not-enabled background. An "Intrinsic" perk in any bucket but
        // "Ghost" gets nothing.
        if (!node.getPerkType().equals("Intrinsic")) {
            boolean isEnhancedTrait = node.getPerkType().equals("Enhanced Trait");
            if (categoryName.equals("ARMOR PERKS") || categoryName.equals("WEAPON PERKS") || categoryName.equals("GHOST SHELL PERKS")) {
                if (node.isActive()) {
                    if (isEnhancedTrait) {
                        holder.mNodeIcon.setForeground(ContextCompat.getDrawable(mContext, R.drawable.gradient_enhanced_trait));
                        holder.mNodeIcon.setBackgroundResource(R.drawable.node_enhanced_trait_background_enabled);
                    } else {
                        holder.mNodeIcon.setBackgroundResource(R.drawable.blue_circle_background);
                    }
                } else {
                    if (isEnhancedTrait) {
                        holder.mNodeIcon.setForeground(ContextCompat.getDrawable(mContext, R.drawable.gradient_enhanced_trait));
                        holder.mNodeIcon.setBackgroundResource(R.drawable.node_enhanced_trait_background_not_enabled);
                    } else {
                        holder.mNodeIcon.setBackgroundResource(R.drawable.light_gray_only_stroke);
                    }
                }
            }
        } else {
            // Intrinsic perks never get the gradient foreground, only a plain active or inactive
            // ring.
            if (mBucketName.equals("Ghost")) {
                if (node.isActive()) {
                    holder.mNodeIcon.setBackgroundResource(R.drawable.blue_circle_background);
                } else {
                    holder.mNodeIcon.setBackgroundResource(R.drawable.light_gray_only_stroke);
                }
            }
        }
    }

    private void setRecommendedIcon(@NonNull InventoryWeaponsChildRecyclerViewHolder holder, int position) {
        NodeCompleteDefinition node = mColumnPerksList.get(position);
        // Visibility is set in both cases on every bind, so a recycled holder drops a badge from
        // an earlier position.
        if (node.isRecommended()) {
            holder.mRecommendedIcon.setVisibility(View.VISIBLE);
        } else {
            holder.mRecommendedIcon.setVisibility(View.GONE);
        }
    }

    /**
     * The listener reads the position when tapped, through getAdapterPosition, not the position it
     * was bound at, so it follows items that move.
     */
    private void setClickListener(@NonNull InventoryWeaponsChildRecyclerViewHolder holder) {
        holder.mNodeIcon.setOnClickListener(view -> {
            NodeCompleteDefinition node = mColumnPerksList.get(holder.getAdapterPosition());
            // The panel may show "NAME | type" from the branch below, so the suffix is cut before
            // comparing. Example: "PERK A | Trait" becomes "PERK A".
            String nodeName = mNodeName.getText().toString();
            if (nodeName.contains(" | "))
                nodeName = nodeName.substring(0, nodeName.indexOf(" | "));

            // Matching is by uppercased name only, so any node with the same name as the shown one
            // hides the panel. The name is cleared so the next tap on it opens the panel again.
            if (node.getNodeName().toUpperCase().equals(nodeName)) {
                mNodeLayout.setVisibility(View.GONE);
                mNodeName.setText("");
            } else {
                // With a type, the name is followed by a " | type" suffix, which is what the strip
                // above removes. With an empty type, only the name is shown.
                if (!node.getPerkType().isEmpty()) {
                    SpannableString nodeSpan = new SpannableString(node.getNodeName().toUpperCase());
                    mNodeName.setText(nodeSpan);
                    SpannableString typeSpan = new SpannableString(" | " + node.getPerkType());
                    // The dim color covers the whole suffix, separator included, so only the name
                    // keeps full strength.
                    typeSpan.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.colorWhiteTransparentAlpha54)), 0, typeSpan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    mNodeName.append(typeSpan);
                } else {
                    mNodeName.setText(node.getNodeName().toUpperCase());
                }
                // The recommended row follows the tapped node every time, so it never keeps the
                // state of the last perk shown.
                if (node.isRecommended()) {
                    mRecommendedNodeLayout.setVisibility(View.VISIBLE);
                } else {
                    mRecommendedNodeLayout.setVisibility(View.GONE);
                }
                // The text is filled before the panel is shown, so it never appears with stale
                // content.
                mNodeText.setText(node.getNodeDescription());
                mNodeLayout.setVisibility(View.VISIBLE);
            }
        });
    }
}
