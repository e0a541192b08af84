/*
 * Shows a list of partner names in a RecyclerView, and tapping a name opens its privacy link
 * through an ACTION_VIEW intent. A flag fixed at construction picks the data source: ad providers,
 * which supply a name and a privacy policy URL, or CommentInfo entries, whose user name is the
 * label and whose message is the link. getItemCount and onBindViewHolder both read only the chosen
 * list, so the other list is never touched and may be null.
 */
package com.zenlenia.whereisxur.recyclerviewadapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenlenia.whereisxur.R;
import com.zenlenia.whereisxur.datamodels.CommentInfo;
import com.google.ads.consent.AdProvider;

import java.util.ArrayList;
import java.util.List;

public class PartnersPrivacyRecyclerAdapter extends RecyclerView.Adapter<PartnersPrivacyRecyclerAdapterViewHolder>{

    private List<AdProvider> mAdPartnersList;
    private ArrayList<CommentInfo> mTechnologyPartnersList;
    private Context mContext;
    private boolean isAdPartners;

    public PartnersPrivacyRecyclerAdapter(List<AdProvider> adPartnersList, ArrayList<CommentInfo> technologyPartnersList,
                                          Context context, boolean adPartners){
        this.mAdPartnersList = adPartnersList;
        this.mTechnologyPartnersList = technologyPartnersList;
        this.mContext = context;
        this.isAdPartners = adPartners;
    }
    @NonNull
    @Override
    public PartnersPrivacyRecyclerAdapterViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches each row to the parent itself.
        View partnersPrivacyView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recycler_adapter_partners_privacy_layout,parent,false);

        return new PartnersPrivacyRecyclerAdapterViewHolder(partnersPrivacyView);
    }

    @Override
    public void onBindViewHolder(@NonNull final PartnersPrivacyRecyclerAdapterViewHolder holder, int position) {
        // Each bind replaces the click listener, so a recycled row never keeps a listener from an
        // earlier item.
        if(isAdPartners){
            holder.mPartnerName.setText(mAdPartnersList.get(position).getName());
            holder.mPartnerName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read again at tap time through getAdapterPosition, so the
                    // tap uses the row's current place even after items above it were added or
                    // removed.
                    String url = mAdPartnersList.get(holder.getAdapterPosition()).getPrivacyPolicyUrlString();
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    mContext.startActivity(i);
                }
            });
        }else{
            holder.mPartnerName.setText(mTechnologyPartnersList.get(position).getUserName());
            holder.mPartnerName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Here the CommentInfo message holds the link and the user name is only the
                    // label.
                    String url = mTechnologyPartnersList.get(holder.getAdapterPosition()).getMessage();
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    mContext.startActivity(i);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // Counts the same list that onBindViewHolder indexes, so every bound position is within
        // that list.
        if(isAdPartners){
            return mAdPartnersList.size();
        }else{
            return mTechnologyPartnersList.size();
        }
    }
}
