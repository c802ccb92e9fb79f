/*
 * Shows the checklist of the request held in Constants.CurrentService. onViewCreated sets up an
 * empty adapter and asks VolleyUtils for the list; showCheckList later pushes Constants.checkList
 * into the adapter. So whatever handles the reply must fill Constants.checkList before calling
 * showCheckList.
 */
package com.pelverel.pelverel_business.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelverel.pelverel_business.R;
import com.pelverel.pelverel_business.adapter.CheckListAdapter;
import com.pelverel.pelverel_business.common.fragment.BaseFragment;
import com.pelverel.pelverel_business.mechanic.MainActivity;
import com.pelverel.pelverel_business.utility.Constants;
import com.pelverel.pelverel_business.utility.VolleyUtils;

/**
 * The checklist of the current request (Constants.CurrentService), fetched on open.
 */
public class CheckListFragment extends BaseFragment {
    String TAG = "CheckListFragment";
    CheckListAdapter adapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.check_list_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.rv_check_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Starts with no data; rows appear only once showCheckList runs.
        adapter = new CheckListAdapter(null, getActivity());
        recyclerView.setAdapter(adapter);
        // Uses the shared request id as it stands at this moment, so the caller must set
        // Constants.CurrentService before opening this screen.
        VolleyUtils.getInstance(getActivity()).getCheckListSellable(getActivity(), Constants.CurrentService);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).handleApplicationActionBar("Checklist", false);
    }

    /**
     * Works only after onViewCreated has built the adapter; before that, adapter is null.
     */
    public void showCheckList() {
        adapter.adapterListDataChange(Constants.checkList);
    }
}
