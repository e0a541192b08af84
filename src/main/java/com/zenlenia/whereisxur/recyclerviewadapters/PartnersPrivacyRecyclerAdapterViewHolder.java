/*
 * Caches the name TextView of one partner row, found once by id, so the adapter can set its text
 * and click handler on each bind without searching the view again.
 */
package com.zenlenia.whereisxur.recyclerviewadapters;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenlenia.whereisxur.R;

public class PartnersPrivacyRecyclerAdapterViewHolder extends RecyclerView.ViewHolder {

    public TextView mPartnerName;

    public PartnersPrivacyRecyclerAdapterViewHolder(View itemView){
        super(itemView);
        mPartnerName = itemView.findViewById(R.id.partners_privacy_recyclerview_adapter_name);
    }
}
