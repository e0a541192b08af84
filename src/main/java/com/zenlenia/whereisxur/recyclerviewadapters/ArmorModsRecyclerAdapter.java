/*
 * Binds a list of node definitions to rows that show a mod icon and a watermark icon, each loaded
 * with Picasso from a relative URL with a fixed host prefix. Tapping a row's mod icon fills one
 * detail panel that is shared by all rows, and whose layout and two text views come from the
 * caller, with that node's upper-cased name and description. Tapping the same row again hides the
 * panel. mAdapterPosition records which row the panel currently describes.
 */
package com.zenlenia.whereisxur.recyclerviewadapters;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenlenia.whereisxur.R;
import com.zenlenia.whereisxur.datamodels.NodeCompleteDefinition;
import com.squareup.picasso.Picasso;

import java.util.List;

public class ArmorModsRecyclerAdapter extends RecyclerView.Adapter<ArmorModsRecyclerViewHolder> {

    final private List<NodeCompleteDefinition> mArmorModsList;
    final private TextView mNodeName, mNodeText;
    final private LinearLayout mNodeLayout;
    private Context mContext;
    /**
     * Adapter position the shared panel is showing, or -1 after a second tap has closed it.
     */
    private int mAdapterPosition = -1;

    public ArmorModsRecyclerAdapter(List<NodeCompleteDefinition> armorModsList, TextView nodeText, TextView nodeName, LinearLayout nodeLayout) {
        this.mArmorModsList = armorModsList;
        this.mNodeText = nodeText;
        this.mNodeName = nodeName;
        this.mNodeLayout = nodeLayout;
    }

    @Override
    public ArmorModsRecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.armor_mods_recyclerview_layout, parent, false);
        // Kept for the Picasso calls in onBindViewHolder; RecyclerView creates a holder before it
        // binds one, so this is set before the first bind.
        mContext = view.getContext();

        return new ArmorModsRecyclerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ArmorModsRecyclerViewHolder holder, int position) {

        String itemIconUrl = mArmorModsList.get(position).getIconUrl();
        // The missing-icon path is a placeholder, so no image request is made for it and the
        // view is cleared.
        if (!itemIconUrl.equals("/img/misc/missing_icon.png")) {
            // Placeholder and error are the same transparent 5x5 drawable, so a slow or failed
            // load leaves the icon area empty.
            Picasso.with(mContext).load("https://www.bungie.net" + itemIconUrl)
                    .placeholder(R.drawable.transparent_5x5)
                    .error(R.drawable.transparent_5x5)
                    .into(holder.mModIcon);
        } else {
            // Cancelling matters for recycled holders: a request still running for this ImageView
            // could otherwise finish later and overwrite the cleared image.
            Picasso.with(mContext).cancelRequest(holder.mModIcon);
            holder.mModIcon.setImageDrawable(null);
        }

        String watermarkIconUrl = mArmorModsList.get(position).getWatermarkUrl();
        if (!watermarkIconUrl.equals("/img/misc/missing_icon.png")) {
            Picasso.with(mContext).load("https://www.bungie.net" + watermarkIconUrl)
                    .placeholder(R.drawable.transparent_5x5)
                    .error(R.drawable.transparent_5x5)
                    .into(holder.mWatermarkIcon);
        } else {
            Picasso.with(mContext).cancelRequest(holder.mWatermarkIcon);
            holder.mWatermarkIcon.setImageDrawable(null);
        }

        // The listener reads holder.getAdapterPosition() instead of the bound position because it
        // outlives this bind and the row may have moved since.
        holder.mModIcon.setOnClickListener(view -> {
            // A tap on the row already shown closes the panel; a tap on any other row replaces the
            // panel's text and moves the selection without hiding it first.
            if (mAdapterPosition == holder.getAdapterPosition()) {
                mNodeLayout.setVisibility(View.GONE);
                mAdapterPosition = -1;
            } else {
                mNodeName.setText(mArmorModsList.get(holder.getAdapterPosition()).getNodeName().toUpperCase());
                setNodeDescription(holder, mNodeText);
                mAdapterPosition = holder.getAdapterPosition();
                mNodeLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mArmorModsList.size();
    }

    /**
     * With a non-empty masterwork stat name this builds styled text. For a value of 10 and a stat
     * name "abc", it gives a bold 1.5x "10", then "  ABC" at 1.2x, then two newlines and the plain
     * description. With an empty stat name only the description is shown.
     */
    private void setNodeDescription(ArmorModsRecyclerViewHolder holder, TextView textView) {
        String statName = mArmorModsList.get(holder.getAdapterPosition()).getMasterworkStatName();
        String nodeDescription = mArmorModsList.get(holder.getAdapterPosition()).getNodeDescription();

        if (!statName.equals("")) {
            String statNumber = mArmorModsList.get(holder.getAdapterPosition()).getMasterworkStatValue().toString();
            Spannable spannableNumber = new SpannableString(statNumber);
            spannableNumber.setSpan(new RelativeSizeSpan(1.5f), 0, spannableNumber.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableNumber.setSpan(new StyleSpan(Typeface.BOLD), 0, spannableNumber.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // setText comes first so that the text from an earlier tap is replaced; the append
            // calls below then extend it.
            textView.setText(spannableNumber);

            final String statNameText = "  " + statName.toUpperCase();
            Spannable spannableStatName = new SpannableString(statNameText);
            spannableStatName.setSpan(new RelativeSizeSpan(1.2f), 0, spannableStatName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            textView.append(spannableStatName);

            final String descriptionText = "\n\n" + nodeDescription;
            textView.append(descriptionText);
        } else {
            textView.setText(nodeDescription);
        }
    }
}
