/*
 * Lists request records fetched as a JSON array from a fixed service URL, and keeps the list
 * current through swipe-to-refresh and through local broadcasts that each carry one new request.
 * mList is the shared state: a fetch replaces it with the parsed, sorted result, and a broadcast
 * inserts at its front. After either change the adapter is cleared and refilled from mList. The
 * host activity must implement OnListFragmentInteractionListener. The lifecycle order matters:
 * onAttach supplies the listener, onCreateView builds the adapter, onViewCreated starts the first
 * fetch and prepares the receiver, and onResume and onPause register and unregister that receiver.
 */
package com.pelverel.pelverel_business.workshopOwner.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.google.gson.Gson;
import com.pelverel.pelverel_business.LogStore;
import com.pelverel.pelverel_business.R;
import com.pelverel.pelverel_business.beans.RequestData.RequestPojo;
import com.pelverel.pelverel_business.common.fragment.BaseFragment;
import com.pelverel.pelverel_business.utility.Constants;
import com.pelverel.pelverel_business.utility.RequestComparator;
import com.pelverel.pelverel_business.utility.SharedPreferenceManager;
import com.pelverel.pelverel_business.utility.Utils;
import com.pelverel.pelverel_business.utility.VolleyUtils;
import com.pelverel.pelverel_business.workshopOwner.OnListFragmentInteractionListener;
import com.pelverel.pelverel_business.workshopOwner.adapter.OwnerNewRequestAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewRequestFragment extends BaseFragment
{

    String TAG = "NewRequestFragment";
    /**
     * Argument key for the column count. Without it mColumnCount stays 1, which gives a single
     * vertical list.
     */
    private static final String ARG_COLUMN_COUNT = "column-count";
    LogStore logger;
    private int mColumnCount = 1;
    SwipeRefreshLayout swipeContainer;
    private OnListFragmentInteractionListener mListener;
    RecyclerView recyclerView;
    OwnerNewRequestAdapter ownerNewRequestAdapter;

    BroadcastReceiver mBroadcastReceiver;
    IntentFilter mIntentFilter;
    List<RequestPojo> mList = new ArrayList<>();

    public NewRequestFragment()
    {
    }

    /**
     * Passes the column count through the arguments bundle, so onCreate can restore it after the
     * fragment is re-created.
     */
    @SuppressWarnings("unused")
    public static NewRequestFragment newInstance(int columnCount) {
        NewRequestFragment fragment = new NewRequestFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (getArguments() != null)
        {
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_ownernewrequest_list, container, false);

        // Set the adapter
        Context context = view.getContext();
        recyclerView = (RecyclerView) view.findViewById(R.id.new_list);
        // The adapter is built from the current mList and the listener set in onAttach, before any
        // data arrives. Later updates go through clear and addAll on this same instance.
        ownerNewRequestAdapter = new OwnerNewRequestAdapter(getActivity(),mList, mListener);
        // Counts of 1 or less, including 0 and negatives, give a vertical list. A count of 3 gives
        // a three-column grid.
        if (mColumnCount <= 1) {
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
        } else {
            recyclerView.setLayoutManager(new GridLayoutManager(context, mColumnCount));
        }
        recyclerView.setAdapter(ownerNewRequestAdapter);



        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // The fetch is queued before swipeContainer is looked up. Volley runs its listeners later
        // on the main thread, after this method has returned, so swipeContainer is already
        // assigned when they call setRefreshing.
        getNewRequest(getActivity());

        swipeContainer = (SwipeRefreshLayout) view.findViewById(R.id.swipeContainer);
        // Setup refresh listener which triggers new data loading
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                logger.printLog(TAG,"e","OnFresh : : : ");
                // A swipe reruns the full fetch, which replaces mList rather than merging into it.
                getNewRequest(getActivity());
            }
        });
        // Configure the refreshing colors
        swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        // The filter and receiver are built here, and onResume registers them. onResume always
        // comes after onViewCreated, so both exist by the time it runs.
        mIntentFilter = new IntentFilter();
        mIntentFilter.addAction(Constants.BROADCAST_EVENT);
        mIntentFilter.addAction(Constants.BROADCAST_EVENT_TIMEOUT);

        mBroadcastReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String type = intent.getAction();
                logger.printLog(TAG,"e","Broadcast " + type);
                switch (type)
                {
                    // A BROADCAST_EVENT carries its request as a JSON string under the key
                    // "request", inside the bundle stored under EVENT_BIND.
                    case Constants.BROADCAST_EVENT:

                        if (intent != null)
                        {
                            Bundle bundle = intent.getBundleExtra(Constants.EVENT_BIND);
                            if (bundle != null)
                            {
                                try {

                                    Gson gson = new Gson();
                                    // Gson returns null when the string is null, and the check
                                    // below skips that case.
                                    RequestPojo newRequest = gson.fromJson(bundle.getString("request"), RequestPojo.class);

                                    if (ownerNewRequestAdapter != null && newRequest != null) {
                                        // The new request goes to index 0 without re-sorting, so
                                        // it shows on top even where RequestComparator would place
                                        // it elsewhere. The next fetch puts the list back in
                                        // comparator order.
                                        mList.add(0, newRequest);
                                        ownerNewRequestAdapter.clear();
                                        ownerNewRequestAdapter.addAll(mList);
                                    }
                                } catch (Exception e) {

                                    // A payload that Gson cannot parse is printed and dropped, and
                                    // mList is left unchanged.
                                    e.printStackTrace();
                                }

                            }
                        }


                        break;
                }
            }
        };

    }


    @Override
    public void onResume() {
        super.onResume();
        // Broadcasts reach this fragment only between onResume and onPause. Any sent while it is
        // paused are not seen here.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                mBroadcastReceiver, mIntentFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBroadcastReceiver);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time when the host does not implement the listener, because the adapter
        // built in onCreateView takes this listener.
        if (context instanceof OnListFragmentInteractionListener) {
            mListener = (OnListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment holds no reference to the detached activity.
        mListener = null;
    }

    public void updateNewReq(RequestPojo item)
    {

    }


    public void getNewRequest(final Context _context) {

        String serviceURL = Constants.URL_NEW_REQUEST;

        JsonArrayRequest getNewReq = new JsonArrayRequest(Request.Method.GET, serviceURL,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {

                        // Both listeners stop the swipe spinner, whether the fetch came from a
                        // pull gesture or from onViewCreated.
                        swipeContainer.setRefreshing(false);

                        logger.printLog(TAG,"e",response.toString());

                        // The parsed list replaces mList, so a request inserted by a broadcast
                        // stays listed only if the server also returns it.
                        mList = getRequestsFromJSON(response);
                        if (mList == null) {
                            mList = new ArrayList<>();
                        }
                        // Sorted with RequestComparator before display. A null result was already
                        // turned into an empty list, which sorts without error.
                        Collections.sort(mList, new RequestComparator());

                        if (ownerNewRequestAdapter != null) {
                            ownerNewRequestAdapter.clear();
                            ownerNewRequestAdapter.addAll(mList);
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                swipeContainer.setRefreshing(false);
                logger.printLog(TAG,"e",error.toString());
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                // Volley reads headers when it sends the request, so the current stored token is
                // attached each time, including on a swipe refresh.
                headers.put("PELVEREL-API-TOKEN", SharedPreferenceManager.getToken(_context));
                return headers;
            }
        };

        Utils.retryPolicy(getNewReq);

        VolleyUtils.getInstance(_context).addToRequestQueue(getNewReq);
    }

    /**
     * Converts each element of the array into a RequestPojo with Gson, in server order. It returns
     * null for a null array, and also when any element fails, which discards the items parsed
     * before it. For example, in a four-element array whose second entry is not an object,
     * getJSONObject(1) throws, the first item is dropped and null comes back.
     */
    private ArrayList<RequestPojo> getRequestsFromJSON(JSONArray _requestList) {


        ArrayList<RequestPojo> requests = null;
        RequestPojo item;

        if (_requestList != null) {

            requests = new ArrayList<>();

            try {
                for (int i = 0; i < _requestList.length(); i++) {

                    JSONObject request = _requestList.getJSONObject(i);
                    Gson gson = new Gson();
                    item = gson.fromJson(request.toString(), RequestPojo.class);

                    requests.add(item);
                }

            } catch (JSONException jsonEx) {
                requests = null;
                Log.e(TAG, jsonEx.toString());
            } catch (Exception ex) {
                requests = null;
                Log.e(TAG, ex.toString());
            }
        }

        return requests;
    }

}
