/*
 * Shows an accepted service request while the mechanic travels to the customer, and reports
 * arrival. onViewCreated reads the request JSON from the "request" argument, fills the customer,
 * vehicle and service views, and stores the request id in the shared static
 * Constants.CurrentService. The Arrived button later sends that id through VolleyUtils.reached,
 * with the device location when one is available. Other controls dial the customer, open a dialog
 * that can start navigation to the request location, and ask MainActivity to show another screen.
 * Every click handler reads jsonObject, so they rely on onViewCreated having parsed it.
 */
package com.pelverel.pelverel_business.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.pelverel.pelverel_business.MyApplication;
import com.pelverel.pelverel_business.R;
import com.pelverel.pelverel_business.mechanic.GetLocation;
import com.pelverel.pelverel_business.mechanic.MainActivity;
import com.pelverel.pelverel_business.utility.Constants;
import com.pelverel.pelverel_business.utility.Utils;
import com.pelverel.pelverel_business.utility.VolleyUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ArrivedFragment extends Fragment {
    ImageView iv_Service;
    TextView name;
    ImageView userImage;
    ImageView iv_vehicle_icon;
    TextView car;
    TextView tv_Service;
    ImageView phoneCall;
    Button arrived;
    ImageView trackReq;
    Bundle bundle;
    /**
     * Parsed request, kept for the click handlers and onResume; it stays null when there are no
     * arguments or the string fails to parse.
     */
    JSONObject jsonObject;
    View rootView;
    LinearLayout viewCheckList;
    ProgressBar progressBar,progressBarUser;
    String TAG = "ArrivedFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_accepted_request, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        name = (TextView) view.findViewById(R.id.name2);
        name.setTypeface(MyApplication.getTypeFace());
        userImage = (ImageView) view.findViewById(R.id.acceptedUserImg1);
        iv_vehicle_icon = (ImageView) view.findViewById(R.id.ic_vehicle_icon);

        progressBarUser = (ProgressBar)view.findViewById(R.id.progressBarUserArrived);
        progressBar = (ProgressBar)view.findViewById(R.id.progressBarArrived);

        TextView call_num = (TextView) view.findViewById(R.id.call_num);
        call_num.setTypeface(MyApplication.getTypeFace());
        TextView location = (TextView) view.findViewById(R.id.location2);
        location.setTypeface(MyApplication.getTypeFace());
        car = (TextView) view.findViewById(R.id.car2);
        car.setTypeface(MyApplication.getTypeFace());
        tv_Service = (TextView) view.findViewById(R.id.tv_service2);
        tv_Service.setTypeface(MyApplication.getTypeFace());
        iv_Service = (ImageView) view.findViewById(R.id.iv_service2);

        arrived = (Button) view.findViewById(R.id.bv_arrived);
        arrived.setTypeface(MyApplication.getTypeFace());
        phoneCall = (ImageView) view.findViewById(R.id.phone_call);
        trackReq = (ImageView) view.findViewById(R.id.track_req);

        viewCheckList=(LinearLayout)view.findViewById(R.id.view_checklist);

        // The outer try keeps a failure in view setup from crashing, and the listeners below are
        // registered even when no arguments were given.
        try {
            bundle = getArguments();
            if (bundle != null) {
                try {
                    String event = bundle.getString("request");
                    jsonObject = new JSONObject(event);
                    // Stored in a static field because the Arrived handler reads
                    // Constants.CurrentService at click time rather than this object.
                    Constants.CurrentService=jsonObject.optString("id");
                    name.setText(jsonObject.optJSONObject("customer").optString("name").toUpperCase());
                    // Builds a two-line vehicle label. For example, make "Honda", model "City",
                    // version "VX" and registration "AB12CD" give "Honda City (VX)" with "AB12CD"
                    // on the next line.
                    String carDetail="";
                    carDetail+=jsonObject.optJSONObject("vehicle").optJSONObject("make").optString("name");
                    carDetail+=" "+jsonObject.optJSONObject("vehicle").optJSONObject("model").optString("name");
                    carDetail+=" ("+jsonObject.optJSONObject("vehicle").optJSONObject("version").optString("name")+")";
                    carDetail+="\n"+jsonObject.optJSONObject("vehicle").optString("registration_number");
                    car.setText(carDetail);
                    tv_Service.setText(jsonObject.optJSONObject("service").optString("name"));
                    String uri = jsonObject.optJSONObject("service").optString("icon_small_url");
                    // optString returns an empty string for a missing key, so an empty icon or
                    // picture URL skips the Picasso load and leaves the layout's image in place.
                    if (!uri.equals(""))
                        Picasso.with(getActivity()).load(uri).into(iv_Service);
                    if (!jsonObject.optJSONObject("customer").optString("picture").equals(""))
                        Picasso.with(getActivity()).load(jsonObject.optJSONObject("customer").optString("picture")).into(userImage);
                    // A segment id of 2 selects the bike icon; any other id, or a missing segment
                    // object, selects the car icon.
                    if(jsonObject.optJSONObject("service").optJSONObject("segment")!=null && jsonObject.optJSONObject("service").optJSONObject("segment").optInt("id")==2)
                    {
                        iv_vehicle_icon.setImageResource(R.drawable.bike_icon_repair);
                    }
                    else
                    {
                        iv_vehicle_icon.setImageResource(R.drawable.icon_car_vehicle_list);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            arrived.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    JSONObject location = new JSONObject();
                    try {
                        GetLocation gps = new GetLocation(getActivity());
                        // With a fix, the coordinates go as strings, so latitude 12.5 becomes
                        // "12.5". Without one, the overload that takes no location is called, so
                        // arrival is still reported.
                        Location mLastLocation = gps.getMyLocation();
                        if (mLastLocation != null) {
                            location.putOpt("lat", "" +mLastLocation.getLatitude());
                            location.putOpt("lon", "" +mLastLocation.getLongitude());
                            VolleyUtils.getInstance(getActivity()).reached(getActivity(), Constants.CurrentService, location);
                        } else {
                            VolleyUtils.getInstance(getActivity()).reached(getActivity(), Constants.CurrentService);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            });
            phoneCall.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The prefix and the number are joined with no separator, so prefix "+1" and
                    // mobile "5550100" give "tel:+15550100". ACTION_DIAL only opens the dialer
                    // with that number; the user must still place the call.
                    String number = jsonObject.optJSONObject("customer").optString("mobile_prefix") + jsonObject.optJSONObject("customer").optString("mobile");
                    Intent callIntent = new Intent(Intent.ACTION_DIAL);
                    callIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    callIntent.setData(Uri.parse("tel:" + number));
                    startActivity(callIntent);
                }
            });
            trackReq.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Only the address text is passed; the TRACK button in the dialog reads the
                    // coordinates from jsonObject itself.
                    trackAlert(jsonObject.optJSONObject("location").optString("address"));

                }
            });

            viewCheckList.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((MainActivity) getActivity()).displayView(6);

                }
            });
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    @Override
    public void onResume() {
        // Runs on every return to the foreground. It titles the toolbar with the request number
        // and a Cancel action and rechecks GPS. On API 23 and later it also checks runtime
        // permissions, which exist only from that level.
        super.onResume();
        // A null jsonObject throws here, and the catch skips the rest of this resume's setup.
        try {
            MainActivity mainActivity = (MainActivity) getActivity();
            mainActivity.handleApplicationActionBar(jsonObject.optString("number"), true);
            mainActivity.handleToolbarRightText("Cancel");
            Utils.getInstance(getActivity()).checkGpsState(getActivity());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                Utils.getInstance(getActivity()).checkPermission(getActivity());
            }
            // Rewritten on each resume, so any value stored in the static field while this screen
            // was hidden is replaced before Arrived can be tapped.
            Constants.CurrentService=jsonObject.optString("id");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void setUI(View rootView) {

    }

    /**
     * Shows a non-cancelable dialog with the request address. Back presses and outside taps are
     * ignored, so only TRACK or CLOSE dismiss it.
     */
    public void trackAlert(String address) {

        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.location_alert);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        TextView text = (TextView) dialog.findViewById(R.id.loc_alert_text);
        TextView OK = (TextView) dialog.findViewById(R.id.track_OK);
        TextView cancel = (TextView) dialog.findViewById(R.id.track_cancel);

        // The location_alert layout is reused, with its button labels replaced for this dialog.
        OK.setText("TRACK");
        cancel.setText("CLOSE");

        text.setTypeface(MyApplication.getTypeFace());
        OK.setTypeface(MyApplication.getTypeFace());
        cancel.setTypeface(MyApplication.getTypeFace());

        text.setText(address);

        OK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Double lat = jsonObject.optJSONObject("location").optDouble("lat");
                Double lon = jsonObject.optJSONObject("location").optDouble("lon");
                // The google.navigation URI asks for directions to the coordinates; for example,
                // lat 12.5 and lon 77.6 give "google.navigation:q=12.5,77.6".
                Uri gmmIntentUri = Uri.parse("google.navigation:q=" + lat + "," + lon);
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                mapIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Tying the intent to the Google Maps package makes resolveActivity return null
                // when that app is absent. In that case nothing starts, but the dialog still
                // closes.
                mapIntent.setPackage("com.google.android.apps.maps");
                if (mapIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                    startActivity(mapIntent);
                }
                dialog.dismiss();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }
}
