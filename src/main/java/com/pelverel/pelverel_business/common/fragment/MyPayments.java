/*
 * Shows the signed-in mechanic's name, a list of paid service requests and three sums for them:
 * the total amount, the Pelverel share and the provider share. newInstance stores a title and menu
 * flag in the arguments; onCreate reads them and onResume passes them to the toolbar.
 * onViewCreated binds the views, attaches an adapter over an empty list and starts a GET request
 * for all requests. The response handler keeps only requests with status 7, 9 or 10, adds up their
 * amounts, writes the formatted sums and replaces the adapter's contents with the filtered list
 * sorted by RequestComparator.
 */
package com.pelverel.pelverel_business.common.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.google.gson.Gson;
import com.pelverel.pelverel_business.LogStore;
import com.pelverel.pelverel_business.MyApplication;
import com.pelverel.pelverel_business.R;
import com.pelverel.pelverel_business.beans.MechanicDetail;
import com.pelverel.pelverel_business.beans.RequestData.RequestPojo;
import com.pelverel.pelverel_business.utility.Constants;
import com.pelverel.pelverel_business.utility.RequestComparator;
import com.pelverel.pelverel_business.utility.Utils;
import com.pelverel.pelverel_business.utility.VolleyUtils;
import com.pelverel.pelverel_business.workshopOwner.adapter.MyPaymentHistoryAdapter;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyPayments extends BaseFragment {
    private static final String TAG = MyPayments.class.getSimpleName();
    private static final String ARG_PARAM_TITLE = "title";
    private static final String ARG_PARAM_SHOW_MENU = "show_menu";
    /**
     * mShowMenu and mTitle stay null when the fragment was created without arguments, and are then
     * passed as null to the toolbar.
     */
    private Boolean mShowMenu;
    private String mTitle;
    private TextView  txtTotalPelverelAmount, txtTotalProviderAmount;
    private TextView txtTotalPelverelValue, txtTotalProviderValue;
    private TextView txt_payment_history_tag;
    private TextView txtPaymentReceiverName;
    private CircleImageView civProfilePic;
    private TextView txtMessage;
    private TextView txtTotalAmount;
    private Context mContext;
    /**
     * Handed to the adapter at view creation, then replaced by a new list on each response; the
     * adapter is refreshed through clear and addAll, not by sharing this reference.
     */
    private ArrayList<RequestPojo> mServiceRequest = new ArrayList<>();
    private RecyclerView rcvPaymentHistoryList;
    private MyPaymentHistoryAdapter myPaymentHistoryAdapter;
    LogStore logger;
    /**
     * Running sums filled by getServiceRequestListFromJSON and reset both there and in
     * onViewCreated.
     */
    int total = 0, pelverel_total, provider_total;


    public MyPayments() {
        // Required empty public constructor
    }


    /**
     * Use this instead of the constructor so the title and menu flag survive recreation through
     * the arguments bundle.
     */
    public static MyPayments newInstance(String _title, Boolean _showMenu) {
        MyPayments myPayents = new MyPayments();
        Bundle bundle = new Bundle();
        bundle.putString(ARG_PARAM_TITLE, _title);
        bundle.putBoolean(ARG_PARAM_SHOW_MENU, _showMenu);
        myPayents.setArguments(bundle);
        return myPayents;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mTitle = getArguments().getString(ARG_PARAM_TITLE);
            mShowMenu = getArguments().getBoolean(ARG_PARAM_SHOW_MENU);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for the layout manager and the request queue, which are set up after attachment.
        mContext = context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.my_payments, container, false);
        return layout;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        MechanicDetail mechanicDetail = Utils.mechanicDetailBeanSet(getActivity());
        // Resets the sums because the fragment object can outlive its view and a new request
        // starts below.
        total = 0;
        pelverel_total = 0;
        provider_total = 0;
        civProfilePic = (CircleImageView) view.findViewById(R.id.civ_profile_pic);
        txtPaymentReceiverName = (TextView) view.findViewById(R.id.txt_payment_receiver_name);
        txtMessage = (TextView) view.findViewById(R.id.txt_message);
        txtTotalAmount = (TextView) view.findViewById(R.id.txt_total_amount);
        txtTotalPelverelAmount = (TextView) view.findViewById(R.id.txt_pelverel_amount_total);
        txtTotalProviderAmount = (TextView) view.findViewById(R.id.txt_provider_amount_total);
        txtTotalPelverelValue = (TextView) view.findViewById(R.id.txt_pelverel_value_total);
        txtTotalProviderValue = (TextView) view.findViewById(R.id.txt_provider_value_total);
        txt_payment_history_tag = (TextView) view.findViewById(R.id.tv_payment_history_tag);
        rcvPaymentHistoryList = (RecyclerView) view.findViewById(R.id.rcv_payment_history_list);
        txtPaymentReceiverName.setTypeface(MyApplication.getTypeFace());
        txtMessage.setTypeface(MyApplication.getTypeFace());
        txtTotalAmount.setTypeface(MyApplication.getTypeFace());
        txtTotalPelverelAmount.setTypeface(MyApplication.getTypeFace());
        txtTotalProviderAmount.setTypeface(MyApplication.getTypeFace());
        txtTotalProviderValue.setTypeface(MyApplication.getTypeFace());
        txtTotalPelverelValue.setTypeface(MyApplication.getTypeFace());
        txt_payment_history_tag.setTypeface(MyApplication.getTypeFace());
        txtPaymentReceiverName.setText(mechanicDetail.getmName());
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext);
        rcvPaymentHistoryList.setLayoutManager(linearLayoutManager);
        // The adapter starts over the empty list and gets rows only when the response arrives.
        myPaymentHistoryAdapter = new MyPaymentHistoryAdapter(getActivity(), mServiceRequest);
        rcvPaymentHistoryList.setAdapter(myPaymentHistoryAdapter);
        // A new download starts each time the view is created, for example when the fragment comes
        // back from the back stack.
        getServiceRequest(mContext);
        // Turns off nested scrolling for the list so it does not take part in a parent's
        // scrolling.
        rcvPaymentHistoryList.setNestedScrollingEnabled(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        this.handleActionToolbar(mTitle, mShowMenu);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    public void getServiceRequest(final Context _context) {
        String url = Constants.URL_REQUESTS;
        JsonArrayRequest getHistory = new JsonArrayRequest(Request.Method.GET, url, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                try {
                    // A null result means either a null array or a parse failure; both become an
                    // empty list so the adapter is cleared instead of keeping stale rows.
                    mServiceRequest = getServiceRequestListFromJSON(response);
                    if (mServiceRequest == null) {
                        mServiceRequest = new ArrayList<>();
                    }
                    Collections.sort(mServiceRequest, new RequestComparator());
                    // Builds an adapter here only if none exists yet; it is then filled only when
                    // the list view is bound.
                    if (myPaymentHistoryAdapter == null) {
                        myPaymentHistoryAdapter = new MyPaymentHistoryAdapter(_context, mServiceRequest);
                    }
                    if (rcvPaymentHistoryList != null) {
                        myPaymentHistoryAdapter.clear();
                        myPaymentHistoryAdapter.addAll(mServiceRequest);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    logger.printLog(TAG, "e", e.getLocalizedMessage());
                } finally {
                    // The loading indicator is hidden whether parsing succeeds or throws.
                    hideLoadingIndicator();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hideLoadingIndicator();
                logger.printLog(TAG, "e", error.getLocalizedMessage());

            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                // Every payments request carries the token header from Constants.
                headers.put("PELVEREL-API-TOKEN", Constants.headerToken);
                return headers;
            }

        };
        Utils.retryPolicy(getHistory);
        String msg = getResources().getString(R.string.msg_downloading_payment_history);
        // Shown before enqueueing and hidden in both callbacks.
        this.showLoadingIndicator(msg);
        VolleyUtils.getInstance(_context).addToRequestQueue(getHistory);
    }

    /**
     * Returns null for a null array or when any element fails to parse; otherwise returns only the
     * requests with status 7, 9 or 10. The sums are written to the screen only when the whole loop
     * completes, so on failure the screen keeps its previous totals.
     */
    private ArrayList<RequestPojo> getServiceRequestListFromJSON(JSONArray _List) {
        total = 0;
        pelverel_total = 0;
        provider_total = 0;
        ArrayList<RequestPojo> serviceRequest = null;
        if (_List != null) {
            serviceRequest = new ArrayList<>();
            RequestPojo item;
            JSONObject request;
            Gson gson;
            try {
                for (int i = 0; i < _List.length(); i++) {
                    request = _List.getJSONObject(i);
                    // Gson maps each element to RequestPojo by field name.
                    gson = new Gson();
                    item = gson.fromJson(request.toString(), RequestPojo.class);
                    // Only paid requests count towards the totals
                    if (item.getStatus() == 7 || item.getStatus() == 9 || item.getStatus() == 10) {
                        // For example, amounts 100 with status 7, 50 with status 3 and 200 with
                        // status 10 give a total of 300, and the status-3 request is also left out
                        // of the list.
                        total = total + item.getAmount();
                        pelverel_total = pelverel_total + item.getPelverelAmount();
                        provider_total = provider_total + item.getProviderAmount();
                        serviceRequest.add(item);
                    }
                }
                // Called from the Volley response path, which runs on the main thread, so the
                // views can be updated directly.
                setTotalAmount(total, pelverel_total, provider_total);
            } catch (JSONException jsonEx) {
                serviceRequest = null;
                Log.e(TAG, jsonEx.toString());
            } catch (Exception ex) {
                serviceRequest = null;
                Log.e(TAG, ex.toString());
            }
        }
        return serviceRequest;
    }

    /**
     * Formats each value with US digit grouping, so 1234567 shows as "1,234,567".
     */
    public void setTotalAmount(int totalAmount, int pelverel_total, int provider_total) {
        if (txtTotalAmount != null) {
            // Only the total view is null-checked before being written.
            txtTotalAmount.setText(NumberFormat.getNumberInstance(Locale.US).format(totalAmount));
        }
        txtTotalPelverelValue.setText(NumberFormat.getNumberInstance(Locale.US).format(pelverel_total));
        txtTotalProviderValue.setText(NumberFormat.getNumberInstance(Locale.US).format(provider_total));
    }

}
