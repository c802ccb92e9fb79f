/*
 * Shows past service requests in a list that is refreshed each time the screen resumes. onResume
 * binds an adapter to the current orderList and calls requestsHistory, which sends a GET carrying
 * the stored API token and shows a progress dialog. On success, listReceived filters the reply and
 * hands it to the adapter, switching between the list and the empty-state text. The view fields
 * set in onViewCreated must exist before onResume and the network callbacks use them.
 */
package com.pelverel.pelverel_business.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.pelverel.pelverel_business.MyApplication;
import com.pelverel.pelverel_business.R;
import com.pelverel.pelverel_business.adapter.ServiceHistoryAdapter;
import com.pelverel.pelverel_business.mechanic.MainActivity;
import com.pelverel.pelverel_business.utility.APIErrorAlert;
import com.pelverel.pelverel_business.utility.Constants;
import com.pelverel.pelverel_business.utility.SharedPreferenceManager;
import com.pelverel.pelverel_business.utility.Utils;
import com.pelverel.pelverel_business.utility.VolleyUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class MyServiceHistoryFragment extends Fragment {
    String TAG = "MyServiceHistoryFragment";

    TextView tv_no_order_history;
    ProgressDialog mProgressDialog;
    RecyclerView mRecyclerView;
    ServiceHistoryAdapter mAdapter;
    RecyclerView.LayoutManager layoutManager;
    View rootView;
    /**
     * Starts empty, so the first visit shows nothing until the reply arrives; later resumes show
     * the last filtered list at once.
     */
    JSONArray orderList = new JSONArray();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.my_services_history, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tv_no_order_history = (TextView) view.findViewById(R.id.tv_no_order_history);
        tv_no_order_history.setTypeface(MyApplication.getTypeFace());
        mRecyclerView = (RecyclerView) view.findViewById(R.id.rv_services_list);

        //LINEAR LAYOUT MANAGER
        layoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(layoutManager);
    }

    @Override
    public void onResume() {
        super.onResume();
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.handleApplicationActionBar("My Service History", false);
        mainActivity.MenuToolbar(false);
        // A new adapter is bound on every resume, before the request goes out, so the screen never
        // shows an unbound list.
        mAdapter = new ServiceHistoryAdapter(orderList, getActivity());
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
        requestsHistory();

    }

    /**
     * Walks the reply from the last index to the first, so kept entries come out in reverse order,
     * and keeps only status 2, 3, 6, 7, 8, 9, 10 or 11. For statuses [2, 5, 3] it keeps index 2
     * and then index 0. A missing status reads as 0 and is dropped.
     */
    public void listReceived(JSONArray jsonArray) {
        try {

            orderList = new JSONArray();
            tv_no_order_history.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
            for (int j = jsonArray.length() - 1; j >= 0; j--) {
                // An element that is not an object gives null here; the exception is caught below
                // and the adapter keeps its old data.
                int temp = jsonArray.optJSONObject(j).optInt("status");
                if (temp == 2 || temp == 3 || temp == 6 || temp == 7 || temp == 9 || temp == 8 || temp == 10 || temp == 11) {
                    orderList.put(jsonArray.optJSONObject(j));
                }
            }
            if (orderList.length() == 0) {
                tv_no_order_history.setVisibility(View.VISIBLE);
                mRecyclerView.setVisibility(View.GONE);
            }
            mAdapter.adapterListDataChange(orderList);
            mAdapter.notifyDataSetChanged();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void requestsHistory() {
        String URL = Constants.URL_REQUESTS;

        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, URL, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                mProgressDialog.dismiss();
                try {
                    // The reply is applied only while a MyServiceHistoryFragment still fills
                    // fragment_container, so navigating away drops it. A detached fragment gets
                    // null from getActivity() and the exception is caught.
                    Fragment fragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                    if (fragment != null && fragment instanceof MyServiceHistoryFragment) {
                        listReceived(response);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mProgressDialog.dismiss();
                // The list keeps what it showed before and the shared alert reports the failure
                // under this API's error code.
                APIErrorAlert.getInstance(getActivity()).handleErrorResponses(Constants.ERROR_REQ_HISTORY_API, error);

            }
        }) {
            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("PELVEREL-API-TOKEN", SharedPreferenceManager.getToken(getActivity()));
                return headers;
            }
        };
        // Caching is off, so each resume shows the server's current history instead of a stored
        // reply.
        jsonArrayRequest.setShouldCache(false);
        Utils.retryPolicy(jsonArrayRequest);

        VolleyUtils.getInstance(getActivity()).addToRequestQueue(jsonArrayRequest);
        // The dialog is created after the request is enqueued. Volley delivers callbacks on the
        // main thread after this method returns, so mProgressDialog is set before either listener
        // dismisses it. One still up from an earlier resume goes first.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        mProgressDialog = Utils.getInstance(getActivity()).getProgressDialog(getActivity(), "Please wait");
        mProgressDialog.show();
    }
}
