/*
 * Shows one item's name, type and description in a dialog whose colours depend on the item's tier.
 * The item arrives as JSON under "bundle_item_hash_value" in the arguments; onViewCreated parses
 * it with Gson into ItemSummaryInfo and hands it to setViews. onCreateView caches the Context that
 * setViews uses to load fonts, so it must run first. When the dialog is dismissed, the optional
 * banner listener is called with false, and onResume widens the window to the screen width.
 */
package com.zenlenia.whereisxur.dialogfragments;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.zenlenia.whereisxur.R;
import com.zenlenia.whereisxur.datamodels.ItemSummaryInfo;
import com.zenlenia.whereisxur.mainscreens.XurStatusActivity;
import com.google.gson.Gson;

public class NonWeaponArmorDetailDialog extends DialogFragment {

    private Context mContext;
    /**
     * Optional; onDismiss calls it with false and skips it when it is unset.
     */
    private XurStatusActivity.BannerVisibilityListener mBannerVisibilityListener;

    public void setBannerVisibilityListener(XurStatusActivity.BannerVisibilityListener bannerVisibilityListener) {
        mBannerVisibilityListener = bannerVisibilityListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        mContext = getContext();
        return inflater.inflate(R.layout.fragment_non_weapon_armor_detail_dialog, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        ItemSummaryInfo item = new Gson()
                .fromJson(bundle.getString("bundle_item_hash_value"), ItemSummaryInfo.class);
        setViews(item, view);
        super.onViewCreated(view, savedInstanceState);
    }

    public void setViews(ItemSummaryInfo item, View view) {
        TextView itemName = view.findViewById(R.id.fragment_non_weapon_armor_item_name);
        TextView itemType = view.findViewById(R.id.fragment_non_weapon_armor_item_type);
        TextView itemDescription = view.findViewById(R.id.fragment_non_weapon_armor_item_description);
        LinearLayout linearLayout = view.findViewById(R.id.fragment_non_weapon_armor_name_type_layout);
        Typeface boldTypeFace = Typeface.createFromAsset(mContext.getAssets(), "fonts/grotesk_bold.ttf");
        Typeface regularTypeFace = Typeface.createFromAsset(mContext.getAssets(), "fonts/grotesk_regular.ttf");
        itemName.setTypeface(boldTypeFace);
        itemType.setTypeface(regularTypeFace);
        itemDescription.setTypeface(regularTypeFace, Typeface.ITALIC);
        // The name is shown in upper case; type and description are shown as given.
        itemName.setText(item.getItemName().toUpperCase());
        itemType.setText(item.getItemType());
        itemDescription.setText(item.getItemDescription());

        String tierType = item.getTierTypeName();

        // This if has no braces, so it guards the whole tier chain; with no Context, no colours
        // are applied. Matching is exact and case-sensitive, so for example "exotic" falls through
        // to the common colours.
        if(getContext() != null)
            if(tierType.equals("Exotic")) {
                itemName.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.item_color_exotic));
                itemType.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.item_color_exotic));
                linearLayout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.item_color_exotic));
            } else if(tierType.equals("Legendary")) {
                itemName.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.item_color_legendary));
                itemType.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.item_color_legendary));
                linearLayout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.item_color_legendary));
            } else {
                // Any tier other than the two named ones gets the common colours, and only this
                // branch also changes the name and type text to black.
                itemName.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.item_color_common));
                itemType.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.item_color_common));
                linearLayout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.item_color_common));
                itemName.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
                itemType.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
            }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // super runs first so the dialog is already dismissed before the listener is told.
        super.onDismiss(dialog);

        if(mBannerVisibilityListener != null) {
            mBannerVisibilityListener.onChangeVisibility(false);
        }
    }

    @Override
    public void onResume() {
        // Make the dialog span the full screen width
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getDialog().getWindow().setAttributes(params);
        // Call super onResume after sizing
        super.onResume();
    }

}
