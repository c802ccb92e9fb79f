/*
 * Sends a password-reset request for a mobile number or an e-mail address. onClick uses the mobile
 * field if it is filled, otherwise the e-mail field, records which one in flag, and posts
 * {"login": value} through forgotPassword on the Volley queue while a progress dialog shows. When
 * "status" is true, the host LoginActivity shows a message that matches the channel; on a network
 * or HTTP error the dialog closes and APIErrorAlert reports the failure. The host must be a
 * LoginActivity, which onResume and the response handler cast to.
 */
package com.pelverel.pelverel_business.common.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.pelverel.pelverel_business.MyApplication;
import com.pelverel.pelverel_business.R;
import com.pelverel.pelverel_business.common.LoginActivity;
import com.pelverel.pelverel_business.utility.APIErrorAlert;
import com.pelverel.pelverel_business.utility.Constants;
import com.pelverel.pelverel_business.utility.Utils;
import com.pelverel.pelverel_business.utility.VolleyUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPasswordFragment extends Fragment implements View.OnClickListener{

    /**
     * Set by forgotPassword right after queuing. Volley delivers its callbacks on the main thread,
     * so the field is assigned before either callback dismisses it.
     */
    ProgressDialog mProgressDialog;
    private View rootView;
    private EditText forgotMobile,forgotEmail;
    private Button submitButton;
    String TAG = ForgotPasswordFragment.class.getSimpleName();

    /**
     * True when the mobile number was submitted, false for e-mail. Written by onClick and read by
     * errorMessage.
     */
    boolean flag;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.forgot_password_layout, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        forgotMobile = (EditText)view.findViewById(R.id.forgot_mobile_no);
        forgotEmail = (EditText)view.findViewById(R.id.forgot_email);
        forgotMobile.setTypeface(MyApplication.getTypeFace());
        forgotEmail.setTypeface(MyApplication.getTypeFace());
        submitButton =(Button) view.findViewById(R.id.submit);
        submitButton.setTypeface(MyApplication.getTypeFace());
        submitButton.setOnClickListener(this);

    }

    @Override
    public void onResume() {
        super.onResume();
        ((LoginActivity) getActivity()).handleApplicationActionBar("Forgot Password",false);
        // top is a static view on LoginActivity and is made visible each time this screen resumes.
        LoginActivity.top.setVisibility(View.VISIBLE);
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.submit:
                JSONObject jsonObject = new JSONObject();
                // mobile number takes precedence; fall back to the e-mail field
                String forgot = forgotMobile.getText().toString();
                if(forgot.isEmpty()){
                    forgot = forgotEmail.getText().toString();
                    flag = false;
                }else{
                    flag = true;
                }
                // If both fields are empty, an alert asks for input and no request is made. Text
                // made only of spaces counts as filled, since isEmpty() does not trim.
                if(forgot.isEmpty()){
                    Utils.getInstance(getActivity()).alertDialog(getActivity(),"Error",getResources().getString(R.string.enter_email_number));
                }else{
                    try {
                        // A JSONException from putOpt is only printed, and no request is sent in
                        // that case.
                        jsonObject.putOpt("login",forgot);
                        forgotPassword(getActivity(),jsonObject,flag);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            default:
                break;
        }
    }
    /**
     * Picks the alert wording from the channel recorded at the last submit.
     */
    public void errorMessage(){
        if(flag){
            Utils.getInstance(getActivity()).alertDialog(getActivity(),"","Invalid mobile number.");
        }else{
            Utils.getInstance(getActivity()).alertDialog(getActivity(),"","Invalid email ID.");
        }
    }

    public void forgotPassword(final Activity mActivity, JSONObject jsonBody, final boolean flag){
        String forgotPasswordURL = Constants.URL_FORGOT_PASSWORD;

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST,
                forgotPasswordURL, jsonBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            mProgressDialog.dismiss();
                            // optBoolean returns false when "status" is missing or not
                            // boolean-like, so such a response only closes the dialog and shows no
                            // message.
                            boolean status = response.optBoolean("status");

                            if(status){
                                String forgotMessage;
                                if(flag)
                                    forgotMessage = mActivity.getResources().getString(R.string.forgot_sent_mobile);
                                else
                                    forgotMessage = mActivity.getResources().getString(R.string.forgot_sent_email);

                                // A host that is not a LoginActivity throws ClassCastException
                                // here; the catch below logs it and dismisses the dialog.
                                LoginActivity st = (LoginActivity)mActivity;
                                st.openMessagePopup(forgotMessage);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            mProgressDialog.dismiss();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mProgressDialog.dismiss();
                // The error is tagged with the forgot-password API identifier so APIErrorAlert can
                // tell which call failed.
                APIErrorAlert.getInstance(mActivity).handleErrorResponses(Constants.ERROR_FORGOT_PASSWORD_API, error);
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                // JsonObjectRequest already serializes jsonBody as the request body; only the
                // headers are supplied here.
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };

        Utils.getInstance(mActivity);
        // The retry policy is attached before queuing because Volley reads a request's policy when
        // it runs that request.
        Utils.retryPolicy(jsonObjReq);
        VolleyUtils.getInstance(mActivity).addToRequestQueue(jsonObjReq);
        mProgressDialog = Utils.getInstance(mActivity).getProgressDialog(mActivity, "Updating");
        mProgressDialog.show();
    }
}
