/*
 * Shows the closing screen for a request whose payment is verified or disputed. On view creation
 * it saves its tag as the event state and parses the JSON passed under the "request" argument. It
 * then stores that request's id in Constants.CurrentService, fills the shared header through
 * Utils, and picks the message text from the request's status. The home button resets the saved
 * request state and hands control back to MainActivity's view 1.
 */
package com.pelverel.pelverel_business.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.pelverel.pelverel_business.MyApplication;
import com.pelverel.pelverel_business.R;
import com.pelverel.pelverel_business.mechanic.LocationUpdateService;
import com.pelverel.pelverel_business.mechanic.MainActivity;
import com.pelverel.pelverel_business.utility.Constants;
import com.pelverel.pelverel_business.utility.SharedPreferenceManager;
import com.pelverel.pelverel_business.utility.Utils;

import org.json.JSONObject;

public class PaymentCompleteFragment extends Fragment {
    String TAG = "PaymentCompleteFragment";
    View rootView;
    Bundle bundle;
    /**
     * Starts as an empty object so the status checks still run when there are no arguments or
     * parsing fails; optInt then returns 0 and neither message is set.
     */
    JSONObject jsonObject = new JSONObject();
    TextView verified1, costTop;
    Button backToHome;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.payment_verified_layout, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Saving TAG records this screen as the current event; the home button clears it again.
        SharedPreferenceManager.saveEventState(getActivity(), TAG);
        bundle = this.getArguments();
        if(bundle != null) {
            try {
                String response = bundle.getString("request");
                jsonObject = new JSONObject(response);
                // Shared static that other screens and network calls read as the current request
                // id.
                Constants.CurrentService = jsonObject.optString("id");
                // setTop needs rootView, which onCreateView assigned before onViewCreated runs.
                setTop(jsonObject);
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }

        verified1 = (TextView) view.findViewById(R.id.tv_verified1);
        costTop = (TextView) view.findViewById(R.id.order_detail_cost);
        verified1.setTypeface(MyApplication.getTypeFace());

        // Status 9 shows the dispute message with the request's "number" filled in, and status 7
        // shows the verified text. Any other status keeps the layout's own text.
        if(jsonObject.optInt("status")== 9){
            verified1.setText(getResources().getString(R.string.dispute_message1, jsonObject.optString("number")));
        }
        else if (jsonObject.optInt("status")== 7) {
            verified1.setText(getResources().getString(R.string.verified_payment));
        }

        backToHome = (Button) view.findViewById(R.id.go_home);
        backToHome.setTypeface(MyApplication.getTypeFace());
        backToHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Going home stops the location updates and clears the event state, the request id
                // and the dispute flag before switching to view 1.
                getActivity().stopService(new Intent(getActivity(), LocationUpdateService.class));
                SharedPreferenceManager.saveEventState(getActivity(), "");
                SharedPreferenceManager.saveReqId(getActivity(), "", false);
                SharedPreferenceManager.saveDisputeRaised(getContext(), false);
                ((MainActivity)getActivity()).displayView(1);
            }
        });
    }

    /**
     * Runs on each return to the screen; the cast requires the host activity to be MainActivity.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        ((MainActivity)getActivity()).handleApplicationActionBar("Verify OTP", false);
    }

    /**
     * Fills the header by passing the inflated root view and the request to the Utils singleton.
     */
    public void setTop(JSONObject jsonObject){
        Utils.getInstance(getActivity()).fromReqSetTop(getActivity(), rootView, jsonObject);
    }
}
