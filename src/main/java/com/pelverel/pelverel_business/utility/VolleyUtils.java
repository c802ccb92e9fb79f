package com.pelverel.pelverel_business.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.pelverel.pelverel_business.R;
import com.pelverel.pelverel_business.common.LoginActivity;
import com.pelverel.pelverel_business.common.fragment.ResetPasswordFragment;
import com.pelverel.pelverel_business.fragment.CheckListFragment;
import com.pelverel.pelverel_business.fragment.OrderDetailFragment;
import com.pelverel.pelverel_business.fragment.ResumeRequestFragment;
import com.pelverel.pelverel_business.fragment.VerifyOtpFragment;
import com.pelverel.pelverel_business.mechanic.LocationUpdateService;
import com.pelverel.pelverel_business.mechanic.MainActivity;
import com.pelverel.pelverel_business.pusher.MyService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Owns the app's one request queue, and the provider API calls that screens make through it.
 */
public class VolleyUtils {

    private static VolleyUtils instance;
    private final Context context;
    private RequestQueue mRequestQueue;
    private ProgressDialog loadingDialog;

    private VolleyUtils(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized VolleyUtils getInstance(Context context) {
        if (instance == null) {
            instance = new VolleyUtils(context);
        }
        return instance;
    }

    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(context);
        }
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        getRequestQueue().add(req);
    }

    public <T> void addToRequestQueue(Request<T> req, String tag) {
        req.setTag(tag);
        getRequestQueue().add(req);
    }

    /**
     * Sends a call with the login token, shows a loading dialog on the activity until the reply,
     * and passes a failure to APIErrorAlert under errorCode. A null body is sent as an empty one.
     */
    public void send(final Activity activity, int method, String url, JSONObject body, String message,
                      final int errorCode, final Response.Listener<JSONObject> listener) {
        JsonObjectRequest request = new JsonObjectRequest(method, url, body, afterLoading(listener), alertOn(activity, errorCode)) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("PELVEREL-API-TOKEN", SharedPreferenceManager.getToken(activity));
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };
        Utils.retryPolicy(request);
        addToRequestQueue(request);
        showLoadingIndicator(activity, message);
    }

    /** Hides the loading dialog, then hands the reply to listener. */
    private <T> Response.Listener<T> afterLoading(final Response.Listener<T> listener) {
        return new Response.Listener<T>() {
            @Override
            public void onResponse(T response) {
                hideLoadingIndicator();
                listener.onResponse(response);
            }
        };
    }

    /** Hides the loading dialog and passes the failure to APIErrorAlert under errorCode. */
    private Response.ErrorListener alertOn(final Activity activity, final int errorCode) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hideLoadingIndicator();
                APIErrorAlert.getInstance(activity).handleErrorResponses(errorCode, error);
            }
        };
    }

    private void showLoadingIndicator(Activity activity, String message) {
        hideLoadingIndicator();
        loadingDialog = new ProgressDialog(activity);
        loadingDialog.setCancelable(false);
        loadingDialog.setMessage(message);
        loadingDialog.show();
    }

    private void hideLoadingIndicator() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        loadingDialog = null;
    }

    /**
     * The fragment on show in the activity's container, or null.
     */
    private static Fragment currentFragment(Activity activity) {
        return ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    public void changePassword(final Activity activity, JSONObject passwords) {
        send(activity, Request.Method.POST, Constants.URL_RESET_PASSWORD, passwords, "Changing password...",
                Constants.ERROR_CHANGE_PASSWORD_API, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Fragment fragment = currentFragment(activity);
                        if (fragment instanceof ResetPasswordFragment)
                            ((ResetPasswordFragment) fragment).passwordResetDone();
                    }
                });
    }

    /**
     * Signs out: the stored login is cleared, the realtime service and its wake-up alarm stop,
     * and the login screen opens.
     */
    public void logout(final Activity activity) {
        send(activity, Request.Method.POST, Constants.URL_LOGOUT, null, "Signing out...",
                Constants.ERROR_LOGOUT_API, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        SharedPreferenceManager.clearAllSharedPref(activity);
                        activity.stopService(new Intent(activity, MyService.class));
                        Utils.setOrUnsetWakeupAlarm(activity, false);
                        Intent intent = new Intent(activity, LoginActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        activity.startActivity(intent);
                        activity.finish();
                    }
                });
    }

    /**
     * Fetches the request and shows the screen for its status, as resuming does.
     */
    public void getService(final Activity activity, String id) {
        send(activity, Request.Method.GET, Constants.URL_REQUESTS + "/" + id, null, "Please wait...",
                Constants.ERROR_DEFAULT_APIS, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        ResumeRequestFragment.showRequestStatus(activity, response);
                    }
                });
    }

    /**
     * Fetches the receipt {request, dispute, render} and shows it (view 3, the JSON under "event").
     */
    public void getInvoice(final Activity activity, String id) {
        send(activity, Request.Method.GET, Constants.URL_INVOICE + id + "/invoice", null, "Getting receipt...",
                Constants.ERROR_GET_INVOICE_API, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Bundle bundle = new Bundle();
                        bundle.putString("event", response.toString());
                        ((MainActivity) activity).displayView(3, bundle);
                    }
                });
    }

    /**
     * Takes the new request, sending the location {lat, lon}, and shows the on-the-way screen
     * (view 6) with the request of the reply; location updates start and the checklist and base
     * charge of an earlier request are dropped, as resuming does. A request someone else took gets 404.
     */
    public void acceptRequest(final Activity activity, JSONObject location, String id) {
        send(activity, Request.Method.POST, Constants.URL_ACCEPT_REQUEST + id + "/accept", location, "Accepting request...",
                Constants.ERROR_ACCEPT_REQ_API, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        activity.startService(new Intent(activity, LocationUpdateService.class));
                        Constants.checkList = null;
                        Constants.baseAmount = -1;
                        ((MainActivity) activity).displayView(6, requestBundle(response));
                    }
                });
    }

    public void reached(Activity activity, String id) {
        reached(activity, id, null);
    }

    /**
     * Reports arrival, with the location when there is a fix (null without), and shows the
     * service-delivered screen (view 7) with the request of the reply.
     */
    public void reached(final Activity activity, String id, JSONObject location) {
        send(activity, Request.Method.POST, Constants.URL_REACHED + id + "/reached", location, "Updating status...",
                Constants.ERROR_REACHED_API, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        ((MainActivity) activity).displayView(7, requestBundle(response));
                    }
                });
    }

    /**
     * The reply's amount goes to the estimate screen, when it is still on show.
     */
    public void getBaseCharge(final Activity activity, String serviceId, JSONObject vehicleAndLocation) {
        send(activity, Request.Method.POST, Constants.URL_BASE_CHARGE + serviceId + "/charge", vehicleAndLocation,
                "Fetching charges...", Constants.ERROR_SERVICE_BASE_CHARGE_API, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Fragment fragment = currentFragment(activity);
                        if (fragment instanceof OrderDetailFragment)
                            ((OrderDetailFragment) fragment).setBaseCharge(response.optString("amount"));
                    }
                });
    }

    /**
     * Generates the bill from the parts and shows the payment screen (view 4) with the request of
     * the reply. A bill generated before gets 403.
     */
    public void createInvoice(final Activity activity, String id, JSONObject parts) {
        send(activity, Request.Method.POST, Constants.URL_INVOICE + id + "/invoice", parts, "Generating bill...",
                Constants.ERROR_CREATE_INVOICE_API, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The charges are in the bill now; the next estimate starts without them.
                        Constants.othersList.clear();
                        ((MainActivity) activity).displayView(4, requestBundle(response.optJSONObject("request")));
                    }
                });
    }

    /**
     * Fills Constants.checkList with the request's items {id, name, cost}; the other-charges
     * screen reads it when ITEM is tapped, the checklist screen shows it at once.
     */
    public void getCheckListSellable(final Activity activity, String id) {
        sendForArray(activity, Constants.URL_GET_CHECKLIST + id + "/checklist", "Fetching checklist...",
                Constants.ERROR_DEFAULT_APIS, new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        Constants.checkList = response;
                        Fragment fragment = currentFragment(activity);
                        if (fragment instanceof CheckListFragment)
                            ((CheckListFragment) fragment).showCheckList();
                    }
                });
    }

    /**
     * The customer pays cash: the server sends him an OTP, and the OTP screen (view 5) opens.
     */
    public void acceptCashPayment(final Activity activity, String id) {
        send(activity, Request.Method.POST, Constants.URL_INVOICE + id + "/payment/cash", null, "Please wait...",
                Constants.ERROR_ACCEPT_CASH_API, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Constants.ResendState = false;
                        ((MainActivity) activity).displayView(5, requestBundle(response));
                    }
                });
    }

    /**
     * Checks the OTP the customer received; a right one closes the request (view 10).
     */
    public void verifyOtp(final Activity activity, String id, JSONObject otp) {
        send(activity, Request.Method.POST, Constants.URL_INVOICE + id + "/payment/verify", otp, "Verifying OTP...",
                Constants.ERROR_VERIFY_PAYMENT_API, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        ((MainActivity) activity).displayView(10, requestBundle(response));
                    }
                });
    }

    /**
     * Sends the customer a new OTP and tells the OTP screen so.
     */
    public void resendOtp(final Activity activity, String id) {
        send(activity, Request.Method.POST, Constants.URL_INVOICE + id + "/payment/resend", null, "Sending OTP...",
                Constants.ERROR_RESEND_OTP_API, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Constants.ResendState = true;
                        Fragment fragment = currentFragment(activity);
                        if (fragment instanceof VerifyOtpFragment)
                            ((VerifyOtpFragment) fragment).otpResent();
                    }
                });
    }

    /**
     * Asks whether the customer has paid online; if so the request is closed (view 10), else 410.
     */
    public void OnlinePayment(final Activity activity, String id) {
        send(activity, Request.Method.GET, Constants.URL_INVOICE + id + "/payment/online", null, "Checking payment...",
                Constants.ERROR_ONLINE_PAYMENT_VERIFY_API, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        ((MainActivity) activity).displayView(10, requestBundle(response.optJSONObject("request")));
                    }
                });
    }

    /**
     * Lists the dispute reasons; the one picked is raised and the request closes as disputed
     * (view 10).
     */
    public void getDisputes(final Activity activity, final String id) {
        sendForArray(activity, Constants.URL_INVOICE + id + "/disputes", "Please wait...",
                Constants.ERROR_GET_DISPUTE_API, new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(final JSONArray response) {
                        String[] titles = new String[response.length()];
                        for (int i = 0; i < response.length(); i++)
                            titles[i] = response.optJSONObject(i).optString("title");
                        new AlertDialog.Builder(activity)
                                .setTitle("Raise dispute")
                                .setItems(titles, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        postDispute(activity, id, response.optJSONObject(which).optInt("id"));
                                    }
                                })
                                .show();
                    }
                });
    }

    private void postDispute(final Activity activity, String id, int disputeId) {
        JSONObject body = new JSONObject();
        try {
            body.put("id", disputeId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        send(activity, Request.Method.POST, Constants.URL_INVOICE + id + "/disputes", body, "Raising dispute...",
                Constants.ERROR_POST_DISPUTE_API, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        SharedPreferenceManager.saveDisputeRaised(activity, true);
                        ((MainActivity) activity).displayView(10, requestBundle(response));
                    }
                });
    }

    /**
     * A GET of a JSON array, sent as send() sends its calls.
     */
    private void sendForArray(final Activity activity, String url, String message, final int errorCode,
                              final Response.Listener<JSONArray> listener) {
        JsonArrayRequest request = new JsonArrayRequest(Request.Method.GET, url, afterLoading(listener), alertOn(activity, errorCode)) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("PELVEREL-API-TOKEN", SharedPreferenceManager.getToken(activity));
                return headers;
            }
        };
        Utils.retryPolicy(request);
        addToRequestQueue(request);
        showLoadingIndicator(activity, message);
    }

    /**
     * The arguments the mechanic's screens read: the request as JSON under "request".
     */
    private static Bundle requestBundle(JSONObject request) {
        Bundle bundle = new Bundle();
        bundle.putString("request", request.toString());
        return bundle;
    }
}
