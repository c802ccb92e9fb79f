/*
 * Adds a new other charge or edits an existing one in the shared Constants.othersList. When
 * Constants.otherItemIndex is not -1, that entry is loaded for editing. One sliding panel holds a
 * list that is refilled with either the sellable checklist or the quantities 1 to 49, and the
 * title text, "ITEM" or "QTY", tells onItemClick which choice a tap makes. Saving writes the
 * chosen quantity into the item, replaces or appends it in othersList and returns to screen 8 with
 * the same bundle.
 */
package com.pelverel.pelverel_business.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pelverel.pelverel_business.MyApplication;
import com.pelverel.pelverel_business.R;
import com.pelverel.pelverel_business.mechanic.MainActivity;
import com.pelverel.pelverel_business.utility.Constants;
import com.pelverel.pelverel_business.utility.VolleyUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OtherChargesFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    String TAG="OtherChargesFragment";

    TextView item;
    TextView qty;
    TextView perUnit;
    LinearLayout ll;
    Button save;
    TextView title;
    JSONObject jsonObject;
    /**
     * The entry being edited or the checklist entry just picked; while it is null, save changes
     * nothing.
     */
    JSONObject itemJsonObject;
    Bundle bundle;
    ListView otherListView;
    List<String> mlist;
    ArrayAdapter<String> adapter;
    MainActivity mainActivity;
    /**
     * Position of the picked item in Constants.checkList, or -1 when none is picked.
     */
    int pos = -1;
    View rootView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.other_charges, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        item = (TextView) view.findViewById(R.id.item);
        qty = (TextView) view.findViewById(R.id.qty);
        perUnit = (TextView) view.findViewById(R.id.price_per_unit);
        save = (Button) view.findViewById(R.id.save_other);
        ll = (LinearLayout) view.findViewById(R.id.ll_other_container);
        title = (TextView) view.findViewById(R.id.tv_title);
        otherListView = (ListView) view.findViewById(R.id.other_listView);
        item.setTypeface(MyApplication.getTypeFace());
        qty.setTypeface(MyApplication.getTypeFace());
        perUnit.setTypeface(MyApplication.getTypeFace());
        save.setTypeface(MyApplication.getTypeFace());
        title.setTypeface(MyApplication.getTypeFace());
        perUnit.setVisibility(View.INVISIBLE);
        if (Constants.otherItemIndex != -1) {
            itemJsonObject = Constants.othersList.get(Constants.otherItemIndex);
            perUnit.setVisibility(View.VISIBLE);
            item.setText(itemJsonObject.optString("name"));
            qty.setText(itemJsonObject.optString("qty"));
            perUnit.setText("Rs " + itemJsonObject.optString("cost") + "/unit");
        }
        otherListView.setOnItemClickListener(this);
        mlist = new ArrayList<String>();
        // The adapter keeps mlist itself, so itemList and qtyList refill it in place and
        // notifyDataSetChanged shows the new contents.
        adapter = new ArrayAdapter<String>(getActivity(), R.layout.listitem1, R.id.text_item, mlist);
        otherListView.setAdapter(adapter);
        save.setOnClickListener(this);
        item.setOnClickListener(this);
        qty.setOnClickListener(this);


    }

    @Override
    public void onResume() {
        super.onResume();
        mainActivity = (MainActivity) getActivity();
        mainActivity.handleApplicationActionBar("Other Charges", false);
        mainActivity.handleToolbarRightText("Delete");
        bundle = getArguments();
        if (bundle != null) {
            try {
                String str = bundle.getString("request");
                jsonObject = new JSONObject(str);
                Constants.CurrentService = jsonObject.optString("id");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // The sellable checklist is fetched only while Constants.checkList is null. After that the
        // cached copy is reused until another request is accepted or resumed.
        if (Constants.checkList == null) {
            VolleyUtils.getInstance(getActivity()).getCheckListSellable(getActivity(), Constants.CurrentService);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.item:
                // Rebuilds the labels from the cached checklist; until its fetch has filled it,
                // the list is empty.
                itemList(Constants.checkList);
                title.setText("ITEM");
                pos = -1;

                adapter.notifyDataSetChanged();
                perUnit.setVisibility(View.INVISIBLE);
                getVisibleList();
                break;
            case R.id.qty:
                title.setText("QTY");
                qtyList();

                adapter.notifyDataSetChanged();
                getVisibleList();
                break;

            case R.id.save_other:

                if (itemJsonObject != null) {
                    try {
                        // The quantity is stored as its label text, e.g. "4".
                        itemJsonObject.putOpt("qty", qty.getText().toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // A name already in othersList redirects the save to that entry, so picking
                    // the same item twice updates one row instead of adding a second.
                    exists();
                    if (Constants.otherItemIndex != -1) {
                        // Removing and then re-adding at the same index keeps the row's place in
                        // the list.
                        Constants.othersList.remove(Constants.otherItemIndex);
                        Constants.othersList.add(Constants.otherItemIndex, itemJsonObject);
                    } else {
                        Constants.othersList.add(itemJsonObject);
                    }
                }

                // Goes back even when nothing was picked, leaving othersList unchanged.
                mainActivity.displayView(8, bundle);
                break;

        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, final int i, long l) {

        // Any tap slides the panel down by its height and fades it out over 500 ms, hiding it when
        // the animation ends.
        ll.animate().translationY(ll.getHeight()).alpha(0.0f)
                .setDuration(500)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);

                        ll.setVisibility(View.GONE);
                    }
                });
        if (title.getText().toString().equals("ITEM")) {
            pos = i;
            item.setText(mlist.get(i));
            // The tapped position matches the checklist index because itemList added the names in
            // checklist order.
            itemJsonObject = Constants.checkList.optJSONObject(pos);
            perUnit.setText("Rs " + itemJsonObject.optString("cost") + "/unit");
            perUnit.setVisibility(View.VISIBLE);

        } else {
            qty.setText(mlist.get(i));
        }

    }

    /**
     * Stores the given array as the shared checklist, so passing a new array replaces the cache
     * for later visits.
     */
    public void itemList(JSONArray jsonArray) {
        mlist.clear();
        Constants.checkList = jsonArray;
        // Without a list (its fetch failed), no item is offered.
        for (int i = 0; Constants.checkList != null && i < Constants.checkList.length(); i++) {
            mlist.add(Constants.checkList.optJSONObject(i).optString("name"));
        }
    }

    public void qtyList() {
        mlist.clear();
        // Offers the quantities "1" through "49".
        for (int f = 1; f < 50; f++) {
            mlist.add("" + f);
        }
    }

    public void getVisibleList() {

        // Slides the panel back up and fades it in over 500 ms; it is set VISIBLE when the
        // animation ends.
        ll.animate().translationY(0).alpha(1.0f)
                .setDuration(500)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);

                        ll.setVisibility(View.VISIBLE);
                    }
                });
    }

    /**
     * Compares names without case, and the last match wins: with "Oil" at index 1 and "oil"
     * picked, otherItemIndex becomes 1. With no match the index keeps its value.
     */
    public void exists() {
        for (int i = 0; i < Constants.othersList.size(); i++) {
            String stringName = Constants.othersList.get(i).optString("name");

            if (itemJsonObject.optString("name").equalsIgnoreCase(stringName))
                Constants.otherItemIndex = i;
        }
    }


}
