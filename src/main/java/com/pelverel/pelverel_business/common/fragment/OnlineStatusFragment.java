/*
 * Shows a mechanic's profile and online status, and lets the mechanic switch that status on the
 * server. When the view is created, a status-check request is queued. Its response stores the
 * online flag, sets or clears the wakeup alarm, asks the host to connect or disconnect the push
 * channel, and redraws the visible OnlineStatusFragment through setUI. The toggle button's label
 * decides whether apicall posts to the go-online or the go-offline URL. goOnline's response then
 * rewrites the same views and the same stored flag. setUI and pusherState read the stored flag on
 * every resume, so the screen follows whatever the last successful response saved.
 */
package com.pelverel.pelverel_business.common.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.squareup.okhttp.MediaType;
import com.squareup.picasso.Picasso;
import com.pelverel.pelverel_business.LogStore;
import com.pelverel.pelverel_business.MyApplication;
import com.pelverel.pelverel_business.R;
import com.pelverel.pelverel_business.beans.MechanicDetail;
import com.pelverel.pelverel_business.mechanic.GetLocation;
import com.pelverel.pelverel_business.pusher.WakeupAlarmManager;
import com.pelverel.pelverel_business.utility.APIErrorAlert;
import com.pelverel.pelverel_business.utility.Constants;
import com.pelverel.pelverel_business.utility.SharedPreferenceManager;
import com.pelverel.pelverel_business.utility.Utils;
import com.pelverel.pelverel_business.utility.VolleyUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * OnlineStatusFragment shows the current status of the driver.
 */

public class OnlineStatusFragment extends BaseFragment {

    LogStore logger;
    String TAG = "OnlineStatusFragment";
    View rootView;
    Button go_onOff,http_testing,okhttp_testing;
    ProgressBar progressBar;
    ImageView ivOnOff, userImageView, signalIcon;
    TextView tvOnOff, notifyOnOffText, notifyOnOffText1, textStatus;
    Activity mActivity;
    /**
     * Filled from the "mechanic" argument in onViewCreated; its name, number and picture URI fill
     * the header views.
     */
    MechanicDetail mechanicDetail;
    Intent mIntent;
    String response;
    boolean flag;
    private static final MediaType JSON
            = MediaType.parse("application/json; charset=utf-8");
    ProgressDialog mProgressDialog;
    /**
     * Built in onViewCreated. The positive button hides the error alert and repeats apicall, which
     * re-reads the button label to choose the URL. Negative and neutral only hide the alert.
     */
    DialogInterface.OnClickListener onClickListener;

    public OnlineStatusFragment() {
        // Required empty public constructor
    }

    /**
     * Stores the mechanic under the "mechanic" argument key, the same key onViewCreated reads
     * back. A fragment made with the plain constructor has no arguments, so mechanicDetail stays
     * null.
     */
    public static OnlineStatusFragment newInstance(int page, MechanicDetail mechanicDetail) {
        OnlineStatusFragment fragment = new OnlineStatusFragment();
        Bundle args = new Bundle();
        args.putParcelable("mechanic", mechanicDetail);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_go_online, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //get mechanic details from previous fragment
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            mechanicDetail = bundle.getParcelable("mechanic");
        }

        // Queued before the views below are bound. Volley delivers the response on the main thread
        // after onViewCreated has returned, so the views that setUI touches are bound by then.
        checkStatus();

        userImageView = rootView.findViewById(R.id.userImg);
        progressBar = view.findViewById(R.id.progressBar);
        signalIcon = (ImageView) view.findViewById(R.id.signal_icon);
        go_onOff = view.findViewById(R.id.go_onOff);
        http_testing = view.findViewById(R.id.call_testing);
        okhttp_testing = view.findViewById(R.id.call_testing1);
        go_onOff.setTypeface(MyApplication.getTypeFace());

        TextView userName = view.findViewById(R.id.userName);
        userName.setTypeface(MyApplication.getTypeFace());
        // Needs mechanicDetail to be set, so the fragment must have been created through
        // newInstance. An empty picture URI skips the Picasso load and keeps the layout's own
        // image.
        userName.setText(mechanicDetail.getmName().toUpperCase());
        if (!mechanicDetail.getmPicUri().equalsIgnoreCase("")) {
            Picasso.with(getActivity())
                    .load(mechanicDetail.getmPicUri())
                    .into(userImageView);
        }

        TextView mobileNumber = view.findViewById(R.id.mobileNumber);
        mobileNumber.setTypeface(MyApplication.getTypeFace());
        mobileNumber.setText(mechanicDetail.getmNumber());

        //Setting UI components

        ivOnOff = view.findViewById(R.id.ivOnOff);

        tvOnOff = view.findViewById(R.id.tvOnOff);
        TextView tvOnOff1 = view.findViewById(R.id.tvOnOff1);

        tvOnOff.setTypeface(MyApplication.getTypeFace(), Typeface.BOLD);
        tvOnOff1.setTypeface(MyApplication.getTypeFace());

        notifyOnOffText = view.findViewById(R.id.notifyOnOffText);
        notifyOnOffText1 = view.findViewById(R.id.notifyOnOffText1);
        textStatus = view.findViewById(R.id.status_connection);

        notifyOnOffText.setTypeface(MyApplication.getTypeFace());
        notifyOnOffText1.setTypeface(MyApplication.getTypeFace());
        textStatus.setTypeface(MyApplication.getTypeFace());

        // Each tap goes through apicall, which reads this button's label to choose between the
        // online and offline URLs.
        go_onOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                apicall();
            }
        });

        onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    hideErrors();//hide error alert and retry
                    apicall();
                } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                    hideErrors();//hide error alert
                } else if (which == DialogInterface.BUTTON_NEUTRAL) {
                    hideErrors();//hide error alert
                }
            }
        };
    }

    @Override
    public void onResume() {
        super.onResume();
        handleActionToolbar("Your Status", true);
        setUI();
    }

    /**
     * Redraws the screen from the stored online flag, not from the last response. It also asks the
     * host to connect or disconnect the push channel to match. Because onResume calls it each
     * time, the push connection is brought back in line with the saved status on every resume.
     */
    public void setUI() {
        if (!SharedPreferenceManager.isOnline(getActivity())) {
            go_onOff.setText("Go Online");
            ivOnOff.setImageResource(R.drawable.ellipse_red);
            // A char plus a String concatenates, so the label reads with a leading space, for
            // example " Offline!".
            tvOnOff.setText(' ' + "Offline!");
            notifyOnOffText.setText(getResources().getString(R.string.notifyTextOffline));
            notifyOnOffText1.setText(getResources().getString(R.string.notifyTextOffline1));
            disconnectPusher();
            signalIcon.setVisibility(View.INVISIBLE);
            textStatus.setVisibility(View.GONE);
        } else {
            go_onOff.setText("Go Offline");
            ivOnOff.setImageResource(R.drawable.ellipse_green);
            tvOnOff.setText(' ' + "Online");
            notifyOnOffText.setText(getResources().getString(R.string.notifyText));
            notifyOnOffText1.setText(getResources().getString(R.string.notifyText1));
            signalIcon.setVisibility(View.VISIBLE);
            textStatus.setVisibility(View.VISIBLE);
            connectPusher();
        }
        // Runs after either branch so the signal icon and its text reflect the stored
        // push-connection flag.
        pusherState();
    }

    /**
     * Posts the device JSON to the given URL, plus the current location for mobile mechanics. The
     * same handler serves both the go-online and go-offline calls. The server's "online" field,
     * not the URL, decides which state the UI switches to.
     */
    private void goOnline(String url) throws Exception {
         /*Making API call*/
        JSONObject json = new JSONObject();
        json.putOpt("device", Utils.getInstance(getActivity()).deviceJson());
        if (SharedPreferenceManager.isMobileMechanic(getActivity())) {
            //just in case location service fail we go online
            JSONObject location = new JSONObject();
            GetLocation getLocation = new GetLocation(getActivity());
            Location mLocation = getLocation.getMyLocation(); // use this to find the current location of the device.
            // Without a location fix the "location" object is left out and the request still goes
            // out, so changing status does not depend on location.
            if (mLocation != null) {
                location.putOpt("lat", mLocation.getLatitude());
                location.putOpt("lon", mLocation.getLongitude());
                json.putOpt("location", location);
            }
        }
        LogStore.printLog(TAG, "e", json.toString());
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, json,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            hideLoadingIndicator();
                            // optBoolean gives false when "online" is absent or can't be read as a
                            // boolean, so such a reply is handled as offline by the second branch.
                            boolean isOnline = response.optBoolean("online");
                            if (isOnline) // mechanic online
                            {
                                go_onOff.setText("Go Offline");
                                ivOnOff.setImageResource(R.drawable.ellipse_green);
                                tvOnOff.setText(' ' + "Online");
                                signalIcon.setVisibility(View.VISIBLE);
                                textStatus.setVisibility(View.VISIBLE);
                                notifyOnOffText.setText(getResources().getString(R.string.notifyText));
                                notifyOnOffText1.setText(getResources().getString(R.string.notifyText1));
                                SharedPreferenceManager.saveOnlineStatus(getActivity(), true);
                                connectPusher();
                                // Going online arms the wakeup alarm and, for mobile mechanics
                                // only, location updates. The offline branch undoes both.
                                Utils.setOrUnsetWakeupAlarm(getActivity(), true);
                                if (SharedPreferenceManager.isMobileMechanic(getActivity())) {
                                    Utils.setOrUnsetLocationUpdate(getActivity(), true); // so that location update starts.
                                }
                            } else if (!isOnline) { // mechanic offline
                                go_onOff.setText("Go Online");
                                ivOnOff.setImageResource(R.drawable.ellipse_red);
                                tvOnOff.setText(' ' + "Offline!");
                                notifyOnOffText.setText(getResources().getString(R.string.notifyTextOffline));
                                notifyOnOffText1.setText(getResources().getString(R.string.notifyTextOffline1));
                                signalIcon.setVisibility(View.INVISIBLE);
                                textStatus.setVisibility(View.GONE);
                                SharedPreferenceManager.saveOnlineStatus(getActivity(), false); // offline
                                disconnectPusher();
                                Utils.setOrUnsetWakeupAlarm(getActivity(), false);
                                if (SharedPreferenceManager.isMobileMechanic(getActivity())) {
                                    Utils.setOrUnsetLocationUpdate(getActivity(), false); // so that location won't update when its offline.
                                }

                            }
                            // Reads the flag saved just above, so it must stay after
                            // saveOnlineStatus. When offline it hides the icon and text.
                            pusherState();

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        try {
                            hideLoadingIndicator();
                            // On failure the stored status and the UI are left unchanged.
                            APIErrorAlert.getInstance(getActivity()).handleErrorResponses(Constants.ERROR_GO_ONLINE_API, error);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                headers.put("PELVEREL-API-TOKEN", Constants.headerToken);
                headers.put("PELVEREL-API-EMPTY-BODY", "true");
                return headers;
            }
        };
        // With caching off, a repeated toggle always reaches the server instead of reusing a
        // stored reply.
        request.setShouldCache(false);
        Utils.retryPolicy(request);
        VolleyUtils.getInstance(getActivity()).addToRequestQueue(request);
        // Shown after the request is queued. Both listeners hide it first, so it closes whether
        // the call succeeds or fails.
        showLoadingIndicator("Please wait...");
    }

    /**
     * Does its work only while the stored flag says online. A set push-connection flag gives the
     * orange icon and "connected" text; an unset one gives grey and "not connected". When offline
     * it hides both views. The text is parsed as HTML so that the second resource string appears
     * bold.
     */
    public void pusherState() {

        if (SharedPreferenceManager.isOnline(getActivity())) {
            if (SharedPreferenceManager.isPusherConnected(getActivity())) {
                signalIcon.setImageResource(R.drawable.signal_icon_orange);
                textStatus.setText(Html.fromHtml(getActivity().getResources().getString(R.string.and) + "<b> "
                        + getActivity().getResources().getString(R.string.connected) + "</b>"));
            } else {
                signalIcon.setImageResource(R.drawable.signal_icon_grey);
                textStatus.setText(Html.fromHtml(getActivity().getResources().getString(R.string.but) + "<b> "
                        + getActivity().getResources().getString(R.string.not_connected) + "</b>"));
            }
        } else {
            signalIcon.setVisibility(View.INVISIBLE);
            textStatus.setVisibility(View.GONE);
        }
    }

    /**
     * The button label is what decides the call. "Go Online" (trimmed, any case) posts to the
     * go-online URL; any other label posts to the go-offline URL. A JSON failure while goOnline
     * builds the body is printed, and no request is sent.
     */
    void apicall() {
        try {
            if (go_onOff.getText().toString().trim().equalsIgnoreCase("Go Online")) {
                /* Go Online api */
                goOnline(Constants.URL_GO_ONLINE);

            } else {
                goOnline(Constants.URL_GO_OFFLINE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the server for the current status each time the view is created, and syncs the stored
     * flag, alarm and push connection to the answer.
     */
    public void checkStatus() {
        String url = Constants.URL_CHECK_ONLINE_STATUS;
        final JSONObject json = new JSONObject();
        try {
            json.putOpt("device", Utils.getInstance(getActivity()).deviceJson());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest statusReq = new JsonObjectRequest(Request.Method.POST, url, json, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                logger.printLog(TAG, "e", response.toString());
                hideLoadingIndicator();
                try {
                    // optInt yields 0 when "online" is missing, so that case is handled as
                    // offline. Any value other than 0 or 1 changes no stored state, but the menu
                    // and screen are still refreshed below.
                    int status = response.optInt("online");
                    if (status == 0) {//driver offline
                        WakeupAlarmManager alarmManager = new WakeupAlarmManager(getActivity().getApplicationContext());
                        alarmManager.unsetAlarm();
                        SharedPreferenceManager.saveOnlineStatus(getActivity(), false);//driver status offline
                        disconnectPusher();
                    } else if (status == 1) {//driver online
                        SharedPreferenceManager.saveOnlineStatus(getActivity(), true);//driver status online
                        WakeupAlarmManager alarmManager = new WakeupAlarmManager(getActivity().getApplicationContext());
                        alarmManager.setAlarm();
                        connectPusher();
                    }
                    // Runs for every status value and after the stored flag is updated, so the
                    // drawer reflects the new status.
                    handleDrawerMenu();
                    // Redraws whichever OnlineStatusFragment sits in the container, which need not
                    // be this instance. If another fragment is showing, nothing is redrawn here.
                    Fragment fragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                    if (fragment != null && fragment instanceof OnlineStatusFragment) {
                        ((OnlineStatusFragment) fragment).setUI(); // refresh the UI of the fragment currently visible.
                    }
                    // The update action is sent only when updateRequired is true; forceUpdate goes
                    // along with it.
                    if (response.optJSONObject("app").optBoolean("updateRequired")) {
                        handleUpdate(response.optJSONObject("app").optBoolean("updateRequired"), response.optJSONObject("app").optBoolean("forceUpdate"));
                    }

                    // if the driver has a current request, fetch that service
                    if (!SharedPreferenceManager.isWorkShopOwner(getActivity())) {
                        // Workshop owners are skipped. For everyone else, a current_request with a
                        // non-empty id triggers a fetch of that service. A missing object or an
                        // empty id does nothing.
                        if (response.optJSONObject("current_request") != null) {
                            String reqId = response.optJSONObject("current_request").optString("id");
                            if (!reqId.equals("")) {
                                VolleyUtils.getInstance(getActivity()).getService(getActivity(), reqId);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure only the indicator is hidden; the stored flag, alarm and push
                // connection keep their previous values.
                hideLoadingIndicator();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("PELVEREL-API-TOKEN", Constants.headerToken);
                headers.put("Content-Type", "application/json");
                headers.put("APP-PLATFORM", "android");
                headers.put("APP-VERSION","28");
                return headers;
            }
        };
        Utils.retryPolicy(statusReq);
        VolleyUtils.getInstance(getActivity()).addToRequestQueue(statusReq);
        showLoadingIndicator("Please wait...");
    }

    /**
     * Each of these helpers wraps an action name in a Bundle under the "action" key and hands it
     * to CallActivityMethod.
     */
    void disconnectPusher() {
        Bundle bundle = new Bundle();
        bundle.putString("action", "disconnect_pusher");
        CallActivityMethod(bundle);
    }

    void connectPusher() {
        Bundle bundle = new Bundle();
        bundle.putString("action", "connect_pusher");
        CallActivityMethod(bundle);
    }

    /**
     * This method is used to handle the driver drawer menu when there is a change in the menu
     */
    void handleDrawerMenu() {
        Bundle bundle = new Bundle();
        bundle.putString("action", "update_menu");
        CallActivityMethod(bundle);
    }

    /**
     * This method asks the activity to handle an app update
     */
    void handleUpdate(boolean updateRequired, boolean forceupdate) {

        // Both flags travel in the same bundle as the update_app action, under the keys
        // updateRequired and forceUpdate.
        Bundle bundle = new Bundle();
        bundle.putString("action", "update_app");
        bundle.putBoolean("updateRequired", updateRequired);
        bundle.putBoolean("forceUpdate", forceupdate);
        CallActivityMethod(bundle);
    }

}
