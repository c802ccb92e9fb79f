/*
 * Shows the user's scheduled requests in a RecyclerView inside a pull-to-refresh layout. When the
 * view is created, and on each pull, it sends a GET to the scheduled-request URL. Each array
 * element is turned into a RequestPojo with Gson, the list is sorted with RequestComparator and it
 * replaces the adapter's contents. The host context must implement
 * OnListFragmentInteractionListener; onAttach captures the listener before onCreateView hands it
 * to the adapter, and onDetach drops it. updateNewReq lets a caller put a single request at the
 * top without fetching again.
 */
package com.pelverel.pelverel_business.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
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
import com.pelverel.pelverel_business.adapter.ScheduledRequestAdapter;
import com.pelverel.pelverel_business.beans.RequestData.RequestPojo;
import com.pelverel.pelverel_business.common.fragment.BaseFragment;
import com.pelverel.pelverel_business.utility.APIErrorAlert;
import com.pelverel.pelverel_business.utility.Constants;
import com.pelverel.pelverel_business.utility.RequestComparator;
import com.pelverel.pelverel_business.utility.SharedPreferenceManager;
import com.pelverel.pelverel_business.utility.Utils;
import com.pelverel.pelverel_business.utility.VolleyUtils;
import com.pelverel.pelverel_business.workshopOwner.OnListFragmentInteractionListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
A fragment representing a list of Items.
<p/>
Activities containing this fragment MUST implement the
{@link OnListFragmentInteractionListener} interface.
* */
public class ScheduledFragment extends BaseFragment {
    String TAG = "ScheduledFragment";
    private static final String ARG_COLUMN_COUNT = "column-count";
    /**
     * Number of columns: 1 or less gives a vertical list and more gives a grid, so 3 gives a
     * three-column GridLayoutManager.
     */
    private int mColumnCount = 1;

    private OnListFragmentInteractionListener mListener;
    RecyclerView recyclerView;
    ScheduledRequestAdapter scheduledRequestAdapter;

    /**
     * Handed to the adapter when it is created; the response handler later replaces this field
     * with a new list and refills the adapter through clear and addAll.
     */
    List<RequestPojo> mList = new ArrayList<>();
    LogStore logger;
    SwipeRefreshLayout swipeContainer;

    @SuppressWarnings("unused")
    public static ScheduledFragment newInstance(int columnCount) {
        ScheduledFragment fragment = new ScheduledFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The list is set up only when the root is a SwipeRefreshLayout; otherwise recyclerView
        // and the adapter stay null, which the response handler checks for.
        View view = inflater.inflate(R.layout.fragment_scheduledrequest_list, container, false);

        // Set the adapter
        if (view instanceof SwipeRefreshLayout) {
            Context context = view.getContext();
            recyclerView = (RecyclerView) view.findViewById(R.id.scheduled_list);

            // mListener has already been set by onAttach, which runs before onCreateView.
            scheduledRequestAdapter = new ScheduledRequestAdapter(getActivity(), mList, mListener);

            if (mColumnCount <= 1) {
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
            } else {
                recyclerView.setLayoutManager(new GridLayoutManager(context, mColumnCount));
            }
            recyclerView.setAdapter(scheduledRequestAdapter);
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The first fetch starts here, before the refresh listener is attached.
        getScheduledRequest(getActivity());

        swipeContainer = (SwipeRefreshLayout) view.findViewById(R.id.scheduled_swipeContainer);
        // Setup refresh listener which triggers new data loading
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                logger.printLog(TAG, "e", "OnFresh : : : ");
                getScheduledRequest(getActivity());
                // Ends the swipe spinner at once; the fetch's own loading indicator covers the
                // wait instead.
                swipeContainer.setRefreshing(false);
            }
        });

        // Configure the refreshing colors
        swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
    }

    @Override
    public void onResume() {
        super.onResume();

        handleActionToolbar("Scheduled Request", false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws a RuntimeException at once if the host does not implement the listener, since the
        // adapter is given this listener.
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
        // Cleared so the fragment no longer holds a reference to the detached host.
        mListener = null;
    }

    public void updateNewReq(RequestPojo item) {
        // Inserts at position 0 without sorting again, and needs the adapter that onCreateView
        // creates.
        scheduledRequestAdapter.addAt(item, 0);
    }

    /**
     * The token header is read from SharedPreferenceManager for the given context each time the
     * headers are built.
     */
    public void getScheduledRequest(Context _context) {
        String url = Constants.URL_SCHEDULED_REQUEST;

        JsonArrayRequest getScheduledReq = new JsonArrayRequest(Request.Method.GET,
                url,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        hideLoadingIndicator();
                        logger.printLog(TAG, "e", response.toString());

                        mList = getRequestsFromJSON(response);
                        // A null result from the parser becomes an empty list.
                        if (mList == null) {
                            mList = new ArrayList<>();
                        }
                        // The list is sorted before it reaches the adapter, so each fetch shows
                        // the comparator's order whatever order the server used.
                        Collections.sort(mList, new RequestComparator());

                        // The adapter is null when the root was not a SwipeRefreshLayout, and the
                        // sorted list is then kept only in mList.
                        if (scheduledRequestAdapter != null) {
                            scheduledRequestAdapter.clear();
                            scheduledRequestAdapter.addAll(mList);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        hideLoadingIndicator();
                        // Failures use the default API error code.
                        APIErrorAlert.getInstance(getActivity()).handleErrorResponses(Constants.ERROR_DEFAULT_APIS, error);
                    }
                } ) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("PELVEREL-API-TOKEN", SharedPreferenceManager.getToken(_context));
                return headers;
            }
        };

        Utils.retryPolicy(getScheduledReq);
        VolleyUtils.getInstance(_context).addToRequestQueue(getScheduledReq);

        // Shown after queueing; Volley's callbacks arrive later on the main thread and hide it.
        showLoadingIndicator("Please wait...");
    }

    /**
     * Returns null for a null array and otherwise builds one RequestPojo per element. Any
     * exception throws away the whole list, so an array of three whose third element fails yields
     * null, not two items.
     */
    private ArrayList<RequestPojo> getRequestsFromJSON(JSONArray _requestList) {
        ArrayList<RequestPojo> requests = null;

        if (_requestList != null) {
            requests = new ArrayList<>();

            try {
                for (int i = 0; i < _requestList.length(); i++) {
                    JSONObject request = _requestList.getJSONObject(i);

                    // A new Gson is created for each element and maps that element's JSON text
                    // onto the RequestPojo fields.
                    Gson gson = new Gson();
                    RequestPojo item = gson.fromJson(request.toString(), RequestPojo.class);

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
