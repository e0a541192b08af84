/*
 * Shows archive sale statistics as a single-column list. onViewCreated reads a JSON string from
 * the fragment's arguments and parses it with Gson into ArchiveStatisticsInfo objects. It then
 * adds up their sale frequencies and passes both the list and that total to
 * ArchiveStatisticsRecyclerAdapter.
 */
package com.zenlenia.whereisxur.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenlenia.whereisxur.R;
import com.zenlenia.whereisxur.datamodels.ArchiveStatisticsInfo;
import com.zenlenia.whereisxur.recyclerviewadapters.ArchiveStatisticsRecyclerAdapter;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class FragmentArchiveStatistics extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_archive_statistics_viewpager_fragment_layout, container , false);

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        FragmentActivity mFragmentActivity = getActivity();

        // Stops setting up the list if the fragment is no longer attached to an activity when the
        // view is created.
        if (!isAdded() || mFragmentActivity == null){
            return;
        }

        RecyclerView mRecyclerView = view.findViewById(R.id.archive_statistics_fragment_recyclerview);

        Gson gson = new Gson();
        String archiveList = getArguments().getString("archive_statistics_list", null);
        // The anonymous TypeToken subclass keeps the generic element type at runtime, so Gson
        // builds ArchiveStatisticsInfo objects rather than untyped maps.
        Type listType = new TypeToken<ArrayList<ArchiveStatisticsInfo>>(){}.getType();
        ArrayList<ArchiveStatisticsInfo> archiveInfoArrayList = gson.fromJson(archiveList, listType);

        // Sum of every entry's sale frequency, given to the adapter alongside the list; for
        // example, frequencies 3, 5 and 2 give a total of 10.
        Integer mTotalSales = 0;
        for (int i = 0; i < archiveInfoArrayList.size(); i++){

            mTotalSales += archiveInfoArrayList.get(i).getSaleFrequency();

        }

        // A span count of 1 makes the grid lay items out as a plain vertical list.
        mRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), 1));
        mRecyclerView.setAdapter(new ArchiveStatisticsRecyclerAdapter(archiveInfoArrayList, getContext(), mTotalSales));

    }
}
