/*
 * Shows a request that can be resumed, filled from a RequestPojo passed in as a Parcelable
 * argument, and lets the user either cancel it through MainActivity or resume it. Resuming sends a
 * POST to the accept-request URL with "/resume" appended. On success it starts
 * LocationUpdateService, records the id as the active request, asks VolleyUtils for the service
 * and hands the response to showRequestStatus. That method is public and static, so the next
 * screen can be picked from a response's "status" field without an instance. The host activity
 * must be a MainActivity, because the click handlers, onResume and showRequestStatus all cast to
 * it.
 */
package com.pelverel.pelverel_business.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.squareup.picasso.Picasso;
import com.pelverel.pelverel_business.MyApplication;
import com.pelverel.pelverel_business.R;
import com.pelverel.pelverel_business.beans.RequestData.RequestPojo;
import com.pelverel.pelverel_business.common.fragment.BaseFragment;
import com.pelverel.pelverel_business.mechanic.LocationUpdateService;
import com.pelverel.pelverel_business.mechanic.MainActivity;
import com.pelverel.pelverel_business.utility.APIErrorAlert;
import com.pelverel.pelverel_business.utility.Constants;
import com.pelverel.pelverel_business.utility.SharedPreferenceManager;
import com.pelverel.pelverel_business.utility.Utils;
import com.pelverel.pelverel_business.utility.VolleyUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ResumeRequestFragment extends BaseFragment {

    String TAG = "ResumeRequestFragment";
    /**
     * Bundle key under which newInstance stores the request and onCreate reads it back.
     */
    static String ARG_REQUEST_POJO = "request-pojo";

    View rootView;
    Button reqClose, accept, cancel;
    TextView locationDistance, name, address, car, tv_Service, time, time1;
    ProgressBar progressBar, progressBarUser;
    ImageView iv_User, ic_vehicle, iv_Service;

    LinearLayout ll_reqButton;

    /**
     * Set only in onCreate from the arguments and stays null when none were given; the try block
     * in onViewCreated then stops at its first use.
     */
    RequestPojo mRequest = null;

    /**
     * The request goes into the arguments rather than a field, so it comes back with the
     * fragment's arguments when the fragment is recreated.
     */
    public static ResumeRequestFragment newInstance(RequestPojo request) {
        ResumeRequestFragment fragment = new ResumeRequestFragment();
        Bundle args = new Bundle();

        args.putParcelable(ARG_REQUEST_POJO, request);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mRequest = getArguments().getParcelable(ARG_REQUEST_POJO);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_request, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // setUI must run first, because every view field is null until it binds them.
        setUI(rootView);

        // Any exception, such as a missing customer or vehicle part, abandons the remaining fields
        // and is only logged, so the buttons below are still wired.
        try {
            locationDistance.setVisibility(View.INVISIBLE);
            name.setText(mRequest.getCustomer().getName().toUpperCase());
            address.setText(mRequest.getLocation().getAddress());

            // Built as "Make Model (Version)" with the registration on a new line; for example,
            // make A, model B, version C and registration R give "A B (C)\nR".
            String carDetail = "";
            carDetail += mRequest.getVehicle().getMake().getName();
            carDetail += " " + mRequest.getVehicle().getModel().getName();
            carDetail += " (" + mRequest.getVehicle().getVersion().getName() + ")";
            carDetail += "\n" + mRequest.getVehicle().getRegistration_number();

            car.setText(carDetail);
            tv_Service.setText(mRequest.getService().getName());
            String uri = mRequest.getService().getIcon_small_url();
            Picasso.with(getActivity()).load(uri).into(iv_Service);
            Picasso.with(getActivity()).load(mRequest.getCustomer().getPicture()).into(iv_User);

            try {
                // The segment id is compared as the string "2" to select the bike icon; a null
                // segment or any other id selects the car icon.
                if (mRequest.getService().getSegment() != null
                        && mRequest.getService().getSegment().getId().equals("2")) {
                    ic_vehicle.setImageResource(R.drawable.bike_icon_repair);
                } else {
                    ic_vehicle.setImageResource(R.drawable.icon_car_vehicle_list);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } catch (Exception e) {

            e.printStackTrace();
        }

        // Cancellation is handed to MainActivity's popup with this request's id and its list of
        // reasons.
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity mainActivity = (MainActivity) getActivity();
                mainActivity.cancelRequestPopUp(mRequest.getId(), mainActivity.cancelReasons());
            }
        });

        // The accept button, relabelled "Start Request" in setUI, starts the resume call.
        accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resumeRequest(getActivity(), mRequest.getId());
            }
        });
    }

    /**
     * Resets the action bar title each time the fragment returns to the foreground.
     */
    @Override
    public void onResume() {
        super.onResume();

        ((MainActivity) getActivity()).handleApplicationActionBar("Resume Request", false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void acceptAction() {
    }

    /**
     * Binds every view from the layout and applies the application typeface. It then sets up the
     * shared request layout for this screen: it shows the button row, hides the close button and
     * both time labels, and relabels accept.
     */
    private void setUI(View view) {
        name = (TextView) view.findViewById(R.id.name);
        name.setTypeface(MyApplication.getTypeFace());

        iv_User = (ImageView) view.findViewById(R.id.iv_user);
        ic_vehicle = (ImageView) view.findViewById(R.id.icon_vehicle);

        address = (TextView) view.findViewById(R.id.address);
        address.setTypeface(MyApplication.getTypeFace());

        locationDistance = (TextView) view.findViewById(R.id.locationDistance);
        locationDistance.setTypeface(MyApplication.getTypeFace());

        car = (TextView) view.findViewById(R.id.car);
        car.setTypeface(MyApplication.getTypeFace());

        tv_Service = (TextView) view.findViewById(R.id.service);
        tv_Service.setTypeface(MyApplication.getTypeFace());

        iv_Service = (ImageView) view.findViewById(R.id.iv_service);

        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        progressBarUser = (ProgressBar) view.findViewById(R.id.progressBarUser);

        time = (TextView) view.findViewById(R.id.time);
        time.setTypeface(MyApplication.getTypeFace(), Typeface.BOLD);

        time1 = (TextView) view.findViewById(R.id.time1);
        time1.setTypeface(MyApplication.getTypeFace());

        cancel = (Button) view.findViewById(R.id.req_cancel);
        cancel.setTypeface(MyApplication.getTypeFace());

        reqClose = (Button) view.findViewById(R.id.req_close);
        reqClose.setTypeface(MyApplication.getTypeFace());

        accept = (Button) view.findViewById(R.id.req_accept);
        accept.setTypeface(MyApplication.getTypeFace());

        ll_reqButton = (LinearLayout) view.findViewById(R.id.req_llButtons);

        ll_reqButton.setVisibility(View.VISIBLE);
        reqClose.setVisibility(View.GONE);
        time.setVisibility(View.GONE);
        time1.setVisibility(View.GONE);
        accept.setText("Start Request");
    }

    public void resumeRequest(Activity mActivity, String id) {
        // The URL is the accept-request base with the id and "/resume" appended; for example, id
        // 42 gives URL_ACCEPT_REQUEST + "42/resume".
        String url = Constants.URL_ACCEPT_REQUEST + id + "/resume";

        JsonObjectRequest resume_req = new JsonObjectRequest(
                Request.Method.POST,
                url,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // An exception anywhere in this handler is logged and the indicator is
                        // hidden again, so the screen never stays blocked.
                        try {
                            hideLoadingIndicator();

                            // On success the location service starts, the checklist and base charge
                            // of an earlier request are dropped and the id is stored as the active
                            // request before any screen change.
                            Intent intent = new Intent(mActivity, LocationUpdateService.class);
                            mActivity.startService(intent);
                            Constants.checkList = null;
                            Constants.baseAmount = -1;

                            SharedPreferenceManager.saveReqId(mActivity, id, true);

                            // Uses mRequest's id, which is the same id the accept handler passed
                            // in as id.
                            VolleyUtils.getInstance(mActivity).getService(mActivity, mRequest.getId());

                            showRequestStatus(mActivity, response);
                        } catch (Exception e) {
                            e.printStackTrace();
                            hideLoadingIndicator();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        hideLoadingIndicator();
                        // Failures go to the shared alert handler with the resume-specific error
                        // code.
                        APIErrorAlert.getInstance(mActivity).handleErrorResponses(Constants.ERROR_RESUME_REQ_API, error);
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("PELVEREL-API-TOKEN", Constants.headerToken);
                headers.put("PELVEREL-API-EMPTY-BODY", "true");
                return headers;
            }
        };

        // Retry settings are applied before queueing. The loading indicator goes up after the
        // request is queued; Volley delivers its callbacks later on the main thread, so the
        // indicator is shown before either listener hides it.
        Utils.retryPolicy(resume_req);
        VolleyUtils.getInstance(mActivity).addToRequestQueue(resume_req);

        showLoadingIndicator("Request resuming...");
    }

    /**
     * Shows the screen for the request's status, the request going along as JSON under
     * "request". Also used for a request fetched by VolleyUtils.getService.
     */
    public static void showRequestStatus(final Activity mActivity, JSONObject response) {
        Bundle bundle = new Bundle();
        bundle.putString("request", response.toString());

        MainActivity mainActivity = (MainActivity) mActivity;

        // optInt yields 0 when "status" is missing or not numeric, and 0 matches no branch, so
        // nothing is shown.
        int status = response.optInt("status");

        // Each status opens a MainActivity view by index, passing the request bundle, except
        // statuses 3 and 4, which clear the active id. Statuses 7 and 9 both open view 10, and
        // statuses 6 and 10 can both open view 5.
        if (status == 2) {
            mainActivity.displayView(6, bundle);
        } else if (status == 3) {
            // These outcomes clear the stored active request id.
            SharedPreferenceManager.saveReqId(mActivity, "", false);
            mainActivity.cancelledPopup(response.optString("number"), null);
        } else if (status == 4) {
            SharedPreferenceManager.saveReqId(mActivity, "", false);
            mainActivity.displayView(1);
        } else if (status == 6) {
            // When a payment object exists, only an unverified CASH payment opens view 5, and any
            // other payment changes nothing. When there is no payment, view 4 opens.
            JSONObject object = response.optJSONObject("invoice").optJSONObject("payment");
            if (object != null) {
                if (object.optString("mode").equals("CASH") && !object.optBoolean("verified")) {
                    mainActivity.displayView(5, bundle);
                }
            } else {
                mainActivity.displayView(4, bundle);
            }
        } else if (status == 7) {
            mainActivity.displayView(10, bundle);
        } else if (status == 8) {
            mainActivity.displayView(7, bundle);
        } else if (status == 9) {
            mainActivity.displayView(10, bundle);
        } else if (status == 10) {
            mainActivity.displayView(5, bundle);
        }
    }
}
