/*
 * Handles cash payment of one request by OTP. onViewCreated parses the request JSON from the
 * "request" argument, stores its id in Constants.CurrentService, fills the header from it and
 * wires two buttons: verify sends the typed OTP, resend asks for a new one. Both buttons use
 * Constants.CurrentService rather than the parsed JSON, so onResume sets that shared id again to
 * point it back at this request. otpResent updates the message and clears the field, and it needs
 * the views that onViewCreated finds.
 */
package com.pelverel.pelverel_business.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.pelverel.pelverel_business.MyApplication;
import com.pelverel.pelverel_business.R;
import com.pelverel.pelverel_business.common.fragment.BaseFragment;
import com.pelverel.pelverel_business.mechanic.MainActivity;
import com.pelverel.pelverel_business.utility.Constants;
import com.pelverel.pelverel_business.utility.SharedPreferenceManager;
import com.pelverel.pelverel_business.utility.Utils;
import com.pelverel.pelverel_business.utility.VolleyUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cash payment of the request passed as JSON under the "request" argument: the OTP the customer
 * received is entered and verified, or sent to him again.
 */
public class VerifyOtpFragment extends BaseFragment {
    String TAG = "VerifyOtpFragment";
    View rootView;
    JSONObject jsonObject;
    TextView message;
    EditText otp;
    Button verify, resend;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.verify_otp_layout, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs before the arguments are parsed, so the state is saved even when the request JSON
        // is bad.
        SharedPreferenceManager.saveEventState(getActivity(), TAG);
        Bundle bundle = getArguments();
        if (bundle != null) {
            try {
                // If the argument is missing or is not valid JSON, this throws into the catch, and
                // both jsonObject and Constants.CurrentService stay as they were.
                jsonObject = new JSONObject(bundle.getString("request"));
                // optString gives "" when the JSON has no "id", so verify and resend would then
                // send an empty id.
                Constants.CurrentService = jsonObject.optString("id");
                // Fills the request summary inside rootView, which onCreateView stored for this
                // call.
                Utils.getInstance(getActivity()).fromReqSetTop(getActivity(), rootView, jsonObject);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        message = (TextView) view.findViewById(R.id.tv_otp_message);
        otp = (EditText) view.findViewById(R.id.et_otp);
        verify = (Button) view.findViewById(R.id.bv_verify_otp);
        resend = (Button) view.findViewById(R.id.bv_resend_otp);
        message.setTypeface(MyApplication.getTypeFace());
        otp.setTypeface(MyApplication.getTypeFace());
        verify.setTypeface(MyApplication.getTypeFace());
        resend.setTypeface(MyApplication.getTypeFace());
        // When the view is built again after a resend, this shows the resent message and clears
        // the OTP field once more.
        if (Constants.ResendState)
            otpResent();

        verify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONObject body = new JSONObject();
                try {
                    // Trimmed so that spaces around the code are not sent; an empty field is still
                    // sent as "" because putOpt skips only null.
                    body.putOpt("otp", otp.getText().toString().trim());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Sends whatever id is shared at tap time, which onResume has set back to this
                // request.
                VolleyUtils.getInstance(getActivity()).verifyOtp(getActivity(), Constants.CurrentService, body);
            }
        });

        resend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VolleyUtils.getInstance(getActivity()).resendOtp(getActivity(), Constants.CurrentService);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).handleApplicationActionBar("Verify OTP", false);
        try {
            // Constants.CurrentService is shared static state that other screens set; setting it
            // again here keeps verify and resend on this request. If parsing failed, jsonObject is
            // null and the NullPointerException lands in the catch.
            Constants.CurrentService = jsonObject.optString("id");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called when a new OTP has gone to the customer.
     */
    public void otpResent() {
        // Uses the views found in onViewCreated, so a call before the view exists would find them
        // null.
        message.setText(getResources().getString(R.string.otp_resent));
        otp.setText("");
    }
}
