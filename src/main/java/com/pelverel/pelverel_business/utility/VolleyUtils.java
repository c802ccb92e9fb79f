package com.pelverel.pelverel_business.utility;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.pelverel.pelverel_business.R;
import com.pelverel.pelverel_business.common.LoginActivity;
import com.pelverel.pelverel_business.common.fragment.ResetPasswordFragment;
import com.pelverel.pelverel_business.pusher.MyService;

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
    private void send(final Activity activity, int method, String url, JSONObject body, String message,
                      final int errorCode, final Response.Listener<JSONObject> listener) {
        JsonObjectRequest request = new JsonObjectRequest(method, url, body, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                hideLoadingIndicator();
                listener.onResponse(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hideLoadingIndicator();
                APIErrorAlert.getInstance(activity).handleErrorResponses(errorCode, error);
            }
        }) {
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

    public void getService(Activity activity, String id) {
    }

    public void getInvoice(Activity activity, String id) {
    }

    public void acceptRequest(Activity activity, JSONObject location, String id) {
    }

    public void reached(Activity activity, String id) {
    }

    public void reached(Activity activity, String id, JSONObject location) {
    }

    public void getBaseCharge(Activity activity, String serviceId, JSONObject vehicleAndLocation) {
    }

    public void createInvoice(Activity activity, String id, JSONObject parts) {
    }

    public void getCheckListSellable(Activity activity, String id) {
    }

    public void acceptCashPayment(Activity activity, String id) {
    }

    public void OnlinePayment(Activity activity, String id) {
    }

    public void getDisputes(Activity activity, String id) {
    }
}
