/*
 * Builds the workshop owner's dashboard: the new-requests child fragment on top, then two
 * RecyclerViews for ongoing and past requests. onAttach takes the host activity as the click
 * listener, and onCreateView then hands it to both adapters. onViewCreated adds the child once and
 * starts two GETs through getRequests. Each reply refills the list its adapter already holds and
 * notifies that adapter. Because the lists are fields, a re-created view shows their previous
 * contents until the new replies arrive.
 */
package com.pelverel.pelverel_business.workshopOwner.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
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
import com.pelverel.pelverel_business.workshopOwner.adapter.OwnerOngoingRequestAdapter;
import com.pelverel.pelverel_business.workshopOwner.adapter.OwnerPastRequestAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * The owner's root screen: his new requests (NewRequestFragment as a child), then his ongoing and
 * his past requests.
 */
public class DashBoardFragment extends BaseFragment {

    /**
     * Tag used for both logger and Log output.
     */
    String TAG = "DashBoardFragment";
    LogStore logger;
    private OnListFragmentInteractionListener mListener;
    // The adapters show these lists by reference, so filling them and notifying is enough.
    List<RequestPojo> mOngoingList = new ArrayList<>();
    List<RequestPojo> mPastList = new ArrayList<>();
    OwnerOngoingRequestAdapter ongoingRequestAdapter;
    OwnerPastRequestAdapter pastRequestAdapter;

    public DashBoardFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dashboard, container, false);

        RecyclerView ongoingList = (RecyclerView) view.findViewById(R.id.ongoing_list);
        ongoingList.setLayoutManager(new LinearLayoutManager(getActivity()));
        // mListener is already set at this point, since onAttach runs before onCreateView.
        ongoingRequestAdapter = new OwnerOngoingRequestAdapter(getActivity(), mOngoingList, mListener);
        ongoingList.setAdapter(ongoingRequestAdapter);

        RecyclerView pastList = (RecyclerView) view.findViewById(R.id.past_list);
        pastList.setLayoutManager(new LinearLayoutManager(getActivity()));
        pastRequestAdapter = new OwnerPastRequestAdapter(getActivity(), mPastList, mListener);
        pastList.setAdapter(pastRequestAdapter);

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The child manager keeps the new requests across a re-created view; it is added once.
        if (getChildFragmentManager().findFragmentById(R.id.new_request_container) == null) {
            getChildFragmentManager().beginTransaction().add(R.id.new_request_container, new NewRequestFragment()).commit();
        }
        // Both calls are asynchronous and run on every view creation, so each return to the
        // dashboard reloads both lists. The two replies may arrive in either order.
        getRequests(getActivity(), Constants.URL_CURRENT_REQUEST, mOngoingList, ongoingRequestAdapter);
        getRequests(getActivity(), Constants.URL_PAST_REQUEST, mPastList, pastRequestAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-applied on every resume, so the title is correct again after another screen has
        // changed the toolbar.
        handleActionToolbar("Dashboard", true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the interface fails here at attach, before any view is
        // made.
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
        // Cleared so the fragment stops referencing the detached activity. Adapters made earlier
        // still hold the reference they were given.
        mListener = null;
    }

    /**
     * Refills list from the array at url, newest first, and redraws the adapter showing it. An
     * element that does not parse empties the list; an error leaves it as it was.
     */
    public void getRequests(final Context _context, String url, final List<RequestPojo> list, final RecyclerView.Adapter adapter) {

        JsonArrayRequest getRequests = new JsonArrayRequest(Request.Method.GET, url,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        logger.printLog(TAG, "e", response.toString());
                        // Cleared before parsing so old entries never mix with new ones: 3 old
                        // entries and a reply of 2 leave 2.
                        list.clear();
                        try {
                            Gson gson = new Gson();
                            for (int i = 0; i < response.length(); i++) {
                                list.add(gson.fromJson(response.getJSONObject(i).toString(), RequestPojo.class));
                            }
                            Collections.sort(list, new RequestComparator());
                        } catch (Exception ex) {
                            // A failure at index 3 of 10 would leave 3 parsed entries behind;
                            // clearing shows an empty list instead.
                            list.clear();
                            Log.e(TAG, ex.toString());
                        }
                        // Runs after a parse either way, so the view always matches the list.
                        adapter.notifyDataSetChanged();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                logger.printLog(TAG, "e", error.toString());
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Volley asks for headers when it sends the request, not when the request is
                // built, so a token saved in between is the one used.
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("PELVEREL-API-TOKEN", SharedPreferenceManager.getToken(_context));
                return headers;
            }
        };

        // Utils applies the retry and timeout settings, which must be in place before the request
        // is queued.
        Utils.retryPolicy(getRequests);

        // Goes on the app's single VolleyUtils queue. Volley delivers replies on the main thread,
        // which is why the listeners can touch the list and adapter directly.
        VolleyUtils.getInstance(_context).addToRequestQueue(getRequests);
    }
}
