/*
 * Shows a login form pre-filled with the last saved user name, checks that both fields are filled,
 * and posts the credentials with a device description to the login endpoint through Volley. On
 * success it stores role flags and login details in shared preferences and opens the mechanic or
 * workshop-owner main screen in a fresh task. The host must be LoginActivity, which also handles
 * the forgot-password link. The progress dialog field is created just before each request is
 * queued and is dismissed by both the success and error callbacks.
 */
package com.pelverel.pelverel_business.common.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.pelverel.pelverel_business.LogStore;
import com.pelverel.pelverel_business.MyApplication;
import com.pelverel.pelverel_business.R;
import com.pelverel.pelverel_business.common.LoginActivity;
import com.pelverel.pelverel_business.mechanic.MainActivity;
import com.pelverel.pelverel_business.utility.APIErrorAlert;
import com.pelverel.pelverel_business.utility.Constants;
import com.pelverel.pelverel_business.utility.SharedPreferenceManager;
import com.pelverel.pelverel_business.utility.Utils;
import com.pelverel.pelverel_business.utility.VolleyUtils;
import com.pelverel.pelverel_business.workshopOwner.MainActivityWorkshopOwner;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginFragment extends Fragment implements View.OnClickListener {
    RelativeLayout rlLogin;
    /**
     * Replaced on every call to login and dismissed in either Volley callback, so it must be
     * assigned before the request is queued.
     */
    private ProgressDialog mProgressDialog;
    /**
     * userIdStr first holds the stored user name for pre-filling, then the trimmed field text once
     * LoginTask runs.
     */
    private String userIdStr, userPasswordStr;
    EditText etPassword, etUserId;
    Fragment fragment;
    String TAG = "LoginFragment";
    LogStore logger;
    TextView tvForgotPassword;
    View rootView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.login_fragment, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Reads the name saved by setUserNamePreference after a previous successful login, so a
        // returning user only types the password.
        userIdStr = SharedPreferenceManager.getUserNameStringPreference(getContext());
        rlLogin = (RelativeLayout) view.findViewById(R.id.rlLogin);
        rlLogin.setOnClickListener(this);
        etUserId = (EditText) view.findViewById(R.id.etUserId);
        etUserId.setTypeface(MyApplication.getTypeFace());
        etPassword = (EditText) view.findViewById(R.id.etPassword);
        etPassword.setTypeface(MyApplication.getTypeFace());
        etUserId.setText(userIdStr);
        TextView tvLogin = (TextView) rootView.findViewById(R.id.tvLogin);
        tvLogin.setTypeface(MyApplication.getTypeFace());
        tvForgotPassword = (TextView) rootView.findViewById(R.id.tvForgotPassword);
        tvForgotPassword.setTypeface(MyApplication.getTypeFace());
        tvForgotPassword.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((LoginActivity) getActivity()).handleApplicationActionBar("", true);
        LoginActivity.top.setVisibility(View.GONE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rlLogin:
                // Emptiness is checked on the untrimmed text, so a field holding only spaces
                // passes here and is sent as an empty string after trimming in LoginTask.
                if (etUserId.getText().toString().isEmpty()) {
                    Utils.getInstance(getActivity()).alertDialog(getActivity(), "", getResources().getString(R.string.enter_email));
                } else if (etPassword.getText().toString().isEmpty()) {
                    Utils.getInstance(getActivity()).alertDialog(getActivity(), "", getResources().getString(R.string.enter_password));
                } else
                    LoginTask();
                break;

            case R.id.tvForgotPassword:
                ((LoginActivity) getActivity()).displayView(2);
                break;
        }
    }

    private void showToast(String msg) {
        Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Builds the request body with keys "login", "password" and "device"; putOpt leaves out
     * "device" when deviceJson returns null. If building the JSON throws, the trace is printed and
     * no request is sent.
     */
    public void LoginTask() {
        try {
            userIdStr = etUserId.getText().toString().trim();
            userPasswordStr = etPassword.getText().toString().trim();
            final JSONObject obj = new JSONObject();
            obj.put("login", userIdStr);
            obj.put("password", userPasswordStr);
            obj.putOpt("device", Utils.getInstance(getActivity()).deviceJson());
            login(getActivity(), obj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the body as a JSON POST; mActivity is used for preferences, the next activity and
     * error alerts, so it must be the activity that shows this fragment.
     */
    private void login(final Activity mActivity, final JSONObject jsonObject) {
        String url = Constants.URL_LOGIN;
        // Only the login name is logged, never the password
        logger.printLog(TAG, "e", jsonObject.optString("login"));
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        logger.printLog(TAG, "e", response.toString());
                        mProgressDialog.dismiss();
                        try {
                            // Only the first role decides the account kind. For example,
                            // {"roles":[{"name":"mechanic"}],"type":{"type":2}} stores workshop
                            // owner false and mobile mechanic true; type 1 stores mobile mechanic
                            // false. Any other first role name stores workshop owner true and
                            // leaves the mobile mechanic flag as it was.
                            JSONArray roles = response.optJSONArray("roles");
                            if (roles.optJSONObject(0).optString("name").equals("mechanic")) {
                                SharedPreferenceManager.saveWorkshopOwner(mActivity, false);
                                if (response.optJSONObject("type") != null) {
                                    if (response.optJSONObject("type").optInt("type") == 1)
                                        SharedPreferenceManager.saveMobileMechanic(mActivity, false);
                                    else
                                        SharedPreferenceManager.saveMobileMechanic(mActivity, true);
                                }
                            } else
                                SharedPreferenceManager.saveWorkshopOwner(mActivity, true);
                            Intent intent;
                            // Reads back the flag written just above to choose between the two
                            // main screens.
                            if (SharedPreferenceManager.isWorkShopOwner(mActivity)) {
                                intent = new Intent(mActivity, MainActivityWorkshopOwner.class);
                            } else {
                                intent = new Intent(mActivity, MainActivity.class);
                            }
                            // NEW_TASK together with CLEAR_TASK drops the login screen from the
                            // back stack, so Back cannot return to it after login.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            // Stores the login, the password and the raw response text, taken from
                            // the sent body rather than the text fields.
                            SharedPreferenceManager.saveLoginDetails(mActivity, jsonObject.optString("login"), jsonObject.optString("password"), response.toString());
                            // This is the value read at the start of onViewCreated on the next
                            // visit.
                            SharedPreferenceManager.setUserNamePreference(mActivity, jsonObject.optString("login"));
                            mActivity.startActivity(intent);
                            mActivity.finish();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mProgressDialog.dismiss();
                // Passes the login error code so the shared alert helper can show a message for
                // this endpoint.
                APIErrorAlert.getInstance(mActivity).handleErrorResponses(Constants.ERROR_LOGIN_API, error);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                return headers;
            }

        };
        Utils.getInstance(mActivity).retryPolicy(request);
        // Shown before enqueueing so that either callback always finds a dialog to dismiss.
        mProgressDialog = Utils.getInstance(mActivity).getProgressDialog(mActivity, "Processing");
        mProgressDialog.show();
        VolleyUtils.getInstance(mActivity).addToRequestQueue(request);
    }

}
