/*
 * Shows a delivered service from a request passed as a JSON string under "request" in the
 * arguments, and lets the user move on to billing. onViewCreated records this screen as the saved
 * event state and fills the customer, location, vehicle and service views. It also wires the
 * button that opens MainActivity view 8 with the same bundle. Both onViewCreated and onResume
 * publish the request id to Constants.CurrentService. onResume also sets the action bar title to
 * the request number and its right-hand text to "Cancel".
 */
package com.pelverel.pelverel_business.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.pelverel.pelverel_business.MyApplication;
import com.pelverel.pelverel_business.R;
import com.pelverel.pelverel_business.mechanic.MainActivity;
import com.pelverel.pelverel_business.utility.Constants;
import com.pelverel.pelverel_business.utility.SharedPreferenceManager;
import com.pelverel.pelverel_business.utility.Utils;

import org.json.JSONObject;

public class ServiceDeliveredFragment extends Fragment {
    String TAG = "ServiceDeliveredFragment";

    View rootView;
    /**
     * Starts empty so that onResume reads "number" and "id" as empty strings when the arguments
     * are missing or fail to parse.
     */
    JSONObject jsonObject = new JSONObject();
    TextView name, location, car, tv_Service;
    ImageView userImg, iv_Service, iv_vehicle;
    ProgressBar progressBarUser;
    /**
     * Kept as a field so the bill button passes the same arguments on; it is null when none were
     * given.
     */
    Bundle bundle;
    Button generateBill;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView =  inflater.inflate(R.layout.fragment_service_delivered, container, false);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Binds the views first, because every view field below is null until then.
        setUI(rootView);

        // The saved event state is this class's TAG string.
        SharedPreferenceManager.saveEventState(getActivity(), TAG);

        try {
            bundle = getArguments();
            if (bundle != null) {
                try {
                    String event = bundle.getString("request");
                    jsonObject = new JSONObject(event);

                    // The id is published here and again in onResume.
                    Constants.CurrentService = jsonObject.optString("id");

                    name.setText(jsonObject.optJSONObject("customer").optString("name").toUpperCase());
                    location.setText(jsonObject.optJSONObject("location").optString("address"));
                    String s = jsonObject.optJSONObject("customer").optString("mobile_prefix") +
                            jsonObject.optJSONObject("customer").optString("mobile");
                    String carDetail = "";
                    // Same format as the resume screen: "Make Model (Version)" with the
                    // registration on a new line.
                    carDetail += jsonObject.optJSONObject("vehicle").optJSONObject("make").optString("name");
                    carDetail += " " + jsonObject.optJSONObject("vehicle").optJSONObject("model").optString("name");
                    carDetail += " (" + jsonObject.optJSONObject("vehicle").optJSONObject("version").optString("name") + ")";
                    carDetail += "\n" + jsonObject.optJSONObject("vehicle").optString("registration_number");
                    car.setText(carDetail);
                    tv_Service.setText(jsonObject.optJSONObject("service").optString("name"));

                    String uri = jsonObject.optJSONObject("service").optString("icon_small_url");

                    // Picasso rejects an empty path, so blank URLs skip loading.
                    if (!uri.equals(""))
                        Picasso.with(getActivity())
                                .load(uri)
                                .into(Utils.getInstance(getActivity()).getTarget(iv_Service));
                    // The customer picture likewise loads only when it is not empty, and goes
                    // straight into userImg.
                    if (!jsonObject.optJSONObject("customer").optString("picture").equals(""))
                        Picasso.with(getActivity()).load(jsonObject.optJSONObject("customer").optString("picture")).into(userImg);

                    // optInt accepts a numeric id or a numeric string, so 2 and "2" both select
                    // the bike icon; a missing segment selects the car icon.
                    if (jsonObject.optJSONObject("service").optJSONObject("segment") != null
                            && jsonObject.optJSONObject("service").optJSONObject("segment").optInt("id") == 2) {
                        iv_vehicle.setImageResource(R.drawable.bike_icon_repair);
                    } else {
                        iv_vehicle.setImageResource(R.drawable.icon_car_vehicle_list);
                    }
                } catch (Exception e) {
                    // A request missing a part leaves the rest unset; the bill button still works.
                    e.printStackTrace();
                }
            }

            generateBill.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MainActivity mainActivity = (MainActivity) getActivity();
                    // Passes the original bundle, so the next view receives the same "request"
                    // JSON.
                    mainActivity.displayView(8, bundle);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        MainActivity mainActivity = (MainActivity) getActivity();
        // The title is the request number, and it is empty when no request was parsed.
        mainActivity.handleApplicationActionBar(jsonObject.optString("number"), true);
        mainActivity.handleToolbarRightText("Cancel");
        try {
            Constants.CurrentService = jsonObject.optString("id");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Binds the views and applies the application typeface to the text views and the bill button.
     */
    private void setUI(View view) {
        name = (TextView) view.findViewById(R.id.nameBill);
        name.setTypeface(MyApplication.getTypeFace());

        userImg = (ImageView) view.findViewById(R.id.deliveredUserImg);
        iv_vehicle = (ImageView) view.findViewById(R.id.iv_vehicle_icon);
        progressBarUser = (ProgressBar) view.findViewById(R.id.progressBarUserDelivered);

        location = (TextView) view.findViewById(R.id.locationBill);
        location.setTypeface(MyApplication.getTypeFace());

        car = (TextView) view.findViewById(R.id.carBill);
        car.setTypeface(MyApplication.getTypeFace());

        tv_Service = (TextView) view.findViewById(R.id.serviceBill);
        tv_Service.setTypeface(MyApplication.getTypeFace());

        iv_Service = (ImageView) view.findViewById(R.id.iv_serviceBill);
        generateBill = (Button) view.findViewById(R.id.generateBill);
        generateBill.setTypeface(MyApplication.getTypeFace());
    }
}
