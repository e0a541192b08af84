/*
 * Shows one item's details in a dialog. Its arguments carry the item as Gson JSON, a trait map and
 * a flag saying whether to request instance info. onViewCreated decodes these arguments and passes
 * them to setViews. setViews fills a header with the name and a type line, colours the header by
 * tier, and hands the item's fields to a tabbed pager adapter. setViews uses mContext for fonts,
 * and that field is set in onCreateView, so onCreateView must run first. onResume sizes the window
 * to full width and wrapped height, and dismissal calls the banner listener with false.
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
import androidx.viewpager.widget.ViewPager;

import com.zenlenia.whereisxur.R;
import com.zenlenia.whereisxur.datamodels.ItemSummaryInfo;
import com.zenlenia.whereisxur.mainscreens.XurStatusActivity;
import com.zenlenia.whereisxur.viewpageradapters.ItemAllDetailViewPagerAdapter;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;

import java.util.HashMap;

public class ItemDetailDialog extends DialogFragment {

    private XurStatusActivity.BannerVisibilityListener mBannerVisibilityListener = null;
    /**
     * Captured in onCreateView, because setViews loads its fonts from this context.
     */
    private Context mContext;

    public void setBannerVisibilityListener(XurStatusActivity.BannerVisibilityListener bannerVisibilityListener){
        mBannerVisibilityListener = bannerVisibilityListener;
    }

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        mContext = getContext();
        return inflater.inflate(R.layout.fragment_item_detail_dialog_layout, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        Gson gson = new Gson();

        Bundle args = getArguments();

        // The arguments must be present, since they are read without a null check. The item is
        // rebuilt from its JSON string.
        ItemSummaryInfo itemSummaryInfo = gson.fromJson(args.getString("bundle_item_hash_value"), ItemSummaryInfo.class);
        // getSerializable returns null when this key is absent, and that null is passed through to
        // the adapter unchanged.
        HashMap<String, Long> traitHashMap = (HashMap<String, Long>) args.getSerializable("bundle_trait_to_enhanced_trait_map");
        // The flag defaults to false when it is not supplied.
        boolean shouldRequestInstanceInfo = args.getBoolean("bundle_should_request_instance_info", false);

        setViews(itemSummaryInfo, traitHashMap, shouldRequestInstanceInfo, view);

        super.onViewCreated(view, savedInstanceState);
    }

    public void setViews(ItemSummaryInfo itemSummaryInfo, HashMap<String, Long> traitHashMap, boolean shouldRequestInstanceInfo, View view){

        TextView itemNameView, itemTypeView;
        LinearLayout nameTypeLayout;
        ViewPager viewPager;
        TabLayout tabLayout;

        itemNameView = view.findViewById(R.id.fragment_detail_item_name);
        itemTypeView = view.findViewById(R.id.fragment_detail_item_type);
        nameTypeLayout = view.findViewById(R.id.fragment_detail_name_type_layout);
        viewPager = view.findViewById(R.id.viewpager_item_all_detail);
        tabLayout = view.findViewById(R.id.tablayout_item_all_detail);

        Typeface boldTypeFace = android.graphics.Typeface.createFromAsset(mContext.getAssets(), "fonts/grotesk_bold.ttf");
        Typeface regularTypeFace = android.graphics.Typeface.createFromAsset(mContext.getAssets(), "fonts/grotesk_regular.ttf");
        itemNameView.setTypeface(boldTypeFace);
        itemTypeView.setTypeface(regularTypeFace);

        // Upper-cases the name for the header.
        itemNameView.setText(itemSummaryInfo.getItemName().toUpperCase());

        // Class type 3 is shown as a weapon: the first word of the bucket name plus " W.". For
        // example, "Energy Weapons" gives "Energy W. - <item type>". This needs the bucket name to
        // contain a space.
        if (itemSummaryInfo.getClassType() != 3) {
            if (!itemSummaryInfo.getBucketName().equals("Class Armor")) {
                // For example, class 0 gives "Titan - <item type>". Class types outside 0 to 2
                // give "" from getClassNameAsText, so the text becomes " - <item type>".
                itemTypeView.setText(getClassNameAsText(itemSummaryInfo.getClassType()) + " - " + itemSummaryInfo.getItemType());
            } else {
                // Class armor shows only its item type, with no class prefix.
                itemTypeView.setText(itemSummaryInfo.getItemType());
            }
        } else {
            String itemBucketName = itemSummaryInfo.getBucketName();
            String bucketName = itemBucketName.substring(0, itemBucketName.indexOf(" ")) + " W.";
            itemTypeView.setText(bucketName + " - " + itemSummaryInfo.getItemType());
        }

        String tierTypeName = itemSummaryInfo.getTierTypeName();
        // With no context attached, the header keeps its layout colours.
        if (getContext() != null) {
            // Every tier other than "Exotic" gets the legendary colour.
            if (tierTypeName.equals("Exotic")) {
                itemNameView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.item_color_exotic));
                itemTypeView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.item_color_exotic));
                nameTypeLayout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.item_color_exotic));
            } else {
                itemNameView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.item_color_legendary));
                itemTypeView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.item_color_legendary));
                nameTypeLayout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.item_color_legendary));
            }
        }

        // The tabs are linked to the pager before the adapter is set; the tabs then take their
        // titles from the adapter.
        tabLayout.setupWithViewPager(viewPager);
        viewPager.setAdapter(new ItemAllDetailViewPagerAdapter(getChildFragmentManager(), itemSummaryInfo.getItemDescription(), itemSummaryInfo.getScreenshotUrl(), itemSummaryInfo.getDamageType(), itemSummaryInfo.getItemHash(), itemSummaryInfo.getBucketName(), itemSummaryInfo.getItemType(), itemSummaryInfo.getAmmoType(), itemSummaryInfo.getItemName(), itemSummaryInfo.getTierTypeName(), itemSummaryInfo.getLoreHash(), traitHashMap, shouldRequestInstanceInfo));
    }

    /**
     * Maps class type 0 to 2 to a class name, and any other value to "".
     */
    public String getClassNameAsText(Integer classType){

        String classString;

        switch (classType){
            case 0:
                classString = "Titan";
                break;
            case 1:
                classString = "Hunter";
                break;
            case 2:
                classString = "Warlock";
                break;
            default:
                classString = "";
        }

        return classString;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        if (mBannerVisibilityListener != null){
            mBannerVisibilityListener.onChangeVisibility(false);
        }
    }

    @Override
    public void onResume() {
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();

        // Set the dialog size
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        // Unlike the statistics dialog, the height wraps the content instead of filling the
        // screen.
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;

        // Set the new LayoutParams
        getDialog().getWindow().setAttributes(params);
        // Call super onResume after sizing
        super.onResume();
    }
}
