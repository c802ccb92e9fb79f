/*
 * Lets the user settle the current request by cash or online payment, or raise a dispute instead.
 * On view creation it saves its tag as the event state and resets Constants.baseAmount to -1. It
 * then parses the "request" argument, stores its id in Constants.CurrentService and fills the
 * header. Every action passes that shared id to the VolleyUtils singleton, and cash first asks for
 * a yes/no confirmation in a dialog. onResume sets the action bar title and the "Receipt" toolbar
 * text, then reads the id from the parsed request again so that the buttons send this screen's id.
 */
package com.pelverel.pelverel_business.fragment;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelverel.pelverel_business.MyApplication;
import com.pelverel.pelverel_business.R;
import com.pelverel.pelverel_business.mechanic.MainActivity;
import com.pelverel.pelverel_business.utility.Constants;
import com.pelverel.pelverel_business.utility.SharedPreferenceManager;
import com.pelverel.pelverel_business.utility.Utils;
import com.pelverel.pelverel_business.utility.VolleyUtils;

import org.json.JSONObject;

public class PaymentMethodFragment extends Fragment{
    String TAG = "PaymentMethodFragment";
    String renderString = "";
    View rootView;
    Bundle bundle;
    /**
     * Stays null when there are no arguments or parsing fails; the optString call in onResume then
     * throws inside its try block and is caught.
     */
    JSONObject jsonObject;
    TextView costTop, chooseText, byCash, byOnline;
    ImageView cash, online;
    Button raiseDispute;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.payment_option_layout, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        SharedPreferenceManager.saveEventState(getActivity(), TAG);
        // Set before the arguments are read, so each entry to this screen starts with a base
        // amount of -1 whatever earlier screens left there.
        Constants.baseAmount = -1;
        bundle = this.getArguments();
        if(bundle != null) {
            try {
                String response = bundle.getString("request");
                jsonObject = new JSONObject(response);
                // The buttons below read this static, not jsonObject, when they send the request
                // id.
                Constants.CurrentService = jsonObject.optString("id");
                setTop(jsonObject);
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }

        costTop = (TextView) view.findViewById(R.id.order_detail_cost);

        cash = (ImageView)view.findViewById(R.id.iv_cash);
        online = (ImageView)view.findViewById(R.id.iv_online);
        chooseText = (TextView) view.findViewById(R.id.choose_text);
        byCash = (TextView) view.findViewById(R.id.tv_by_cash);
        byOnline = (TextView) view.findViewById(R.id.tv_by_online);
        raiseDispute = (Button)view.findViewById(R.id.raise_dispute);

        chooseText.setTypeface(MyApplication.getTypeFace());
        byCash.setTypeface(MyApplication.getTypeFace());
        byOnline.setTypeface(MyApplication.getTypeFace());
        raiseDispute.setTypeface(MyApplication.getTypeFace());

        // Only cash asks for confirmation; the online and dispute buttons call the server straight
        // away.
        cash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cashAlert();
            }
        });

        online.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VolleyUtils.getInstance(getActivity()).OnlinePayment(getActivity(), Constants.CurrentService);
            }
        });

        raiseDispute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VolleyUtils.getInstance(getActivity()).getDisputes(getActivity(), Constants.CurrentService);
            }
        });
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The cast requires the host activity to be MainActivity.
        MainActivity mainActivity = (MainActivity)getActivity();
        mainActivity.handleApplicationActionBar("Accept Payment", false);
        mainActivity.handleToolbarRightText("Receipt");
        try {
            Constants.CurrentService = jsonObject.optString("id");
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }


    public void setTop(JSONObject jsonObject){
        Utils.getInstance(getActivity()).fromReqSetTop(getActivity(), rootView, jsonObject);
    }

    /**
     * Reuses the GPS alert layout as a yes/no prompt, with its header hidden and its buttons
     * relabelled. The dialog is not cancelable, so it closes only through YES or NO.
     */
    public void cashAlert() {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.gps_alert_layout);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        TextView header = (TextView) dialog.findViewById(R.id.gps_alert_header);
        TextView message = (TextView) dialog.findViewById(R.id.gps_alert_text);
        TextView ok = (TextView) dialog.findViewById(R.id.gps_OK);
        TextView cancel = (TextView) dialog.findViewById(R.id.gps_cancel);

        ok.setText("YES");
        cancel.setText("NO");

        header.setTypeface(MyApplication.getTypeFaceLight(), Typeface.BOLD);
        message.setTypeface(MyApplication.getTypeFace());
        ok.setTypeface(MyApplication.getTypeFace());

        header.setVisibility(View.GONE);
        message.setText(getActivity().getResources().getString(R.string.cash_alert));

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // YES sends the cash acceptance for the shared request id and then closes the
                // dialog; NO only closes it.
                VolleyUtils.getInstance(getActivity()).acceptCashPayment(getActivity(), Constants.CurrentService);
                dialog.dismiss();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

}
