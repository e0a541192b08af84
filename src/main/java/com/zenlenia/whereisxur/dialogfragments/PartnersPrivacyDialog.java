/*
 * Lists privacy links in a single-column list, choosing its data from the boolean argument
 * "gdpr_is_ad_partners" that ConsentDialog sets. True shows the ad providers held by the consent
 * SDK; false shows a fixed list of analytics and app policy entries. Both cases feed the same
 * adapter, which receives one list and null for the other.
 */
package com.zenlenia.whereisxur.dialogfragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenlenia.whereisxur.R;
import com.zenlenia.whereisxur.datamodels.CommentInfo;
import com.zenlenia.whereisxur.recyclerviewadapters.PartnersPrivacyRecyclerAdapter;
import com.google.ads.consent.AdProvider;
import com.google.ads.consent.ConsentInformation;

import java.util.ArrayList;
import java.util.List;

public class PartnersPrivacyDialog extends DialogFragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return inflater.inflate(R.layout.fragment_partners_privacy_dialog, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // getArguments must not be null, so the dialog has to be created with an arguments bundle;
        // a missing key reads as false and selects the fixed list.
        boolean isAdPartners = getArguments().getBoolean("gdpr_is_ad_partners");

        RecyclerView partnersPrivacyRecyclerView = view.findViewById(R.id.fragment_partners_privacy_recyclerview);
        // A span count of 1 lays the items out as a plain vertical list.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 1);
        partnersPrivacyRecyclerView.setLayoutManager(gridLayoutManager);
        if(isAdPartners){
            // Read from the consent SDK at the moment the view is built; the adapter gets null in
            // place of the fixed list.
            List<AdProvider> adProviders = ConsentInformation.getInstance(getContext()).getAdProviders();
            PartnersPrivacyRecyclerAdapter adapter = new PartnersPrivacyRecyclerAdapter(adProviders, null, getActivity(), isAdPartners);
            partnersPrivacyRecyclerView.setAdapter(adapter);
        } else {
            ArrayList<CommentInfo> commentInfoArrayList = new ArrayList<>();
            // Each entry fills only the second and fifth constructor arguments, a policy address
            // and a label; all other arguments stay null.
            commentInfoArrayList.add(new CommentInfo(null, "https://policies.google.com/privacy", null, null, "Admob", null));
            commentInfoArrayList.add(new CommentInfo(null, "https://policies.google.com/privacy", null, null, "Google Analytics", null));
            commentInfoArrayList.add(new CommentInfo(null, "https://firebase.google.com/support/privacy/", null, null, "Firebase", null));
            commentInfoArrayList.add(new CommentInfo(null, "https://app-policy.example/privacy-policy/", null, null, "Where is Xur? Privacy Policy", null));
            // Passes null for the provider list, the reverse of the branch above, along with the
            // same flag so the adapter knows which list to read.
            PartnersPrivacyRecyclerAdapter adapter = new PartnersPrivacyRecyclerAdapter(null, commentInfoArrayList, getActivity(), isAdPartners);
            partnersPrivacyRecyclerView.setAdapter(adapter);
        }

        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        // Stretch the dialog to full width
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        // Width fills the screen and height wraps the list; this is set before super.onResume, as
        // in the consent dialog.
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);
        // Call super onResume after sizing
        super.onResume();
    }
}
