/*
 * Shows support contacts: a "Global" heading with one business phone and email row, then for each
 * city a heading, a row per phone, a row per email and a separator line, all appended to a scroll
 * container. The data is the "support" object of a settings JSON cached in shared preferences. If
 * no cached string exists, a loading indicator is shown and Settings fetches the JSON, stores it
 * and then builds the same UI. Each phone row opens the dialer on tap. Each email row opens a mail
 * chooser on tap.
 */
package com.pelverel.pelverel_business.common.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.pelverel.pelverel_business.LogStore;
import com.pelverel.pelverel_business.MyApplication;
import com.pelverel.pelverel_business.R;
import com.pelverel.pelverel_business.beans.SupportDetails.SupportData;
import com.pelverel.pelverel_business.utility.Constants;
import com.pelverel.pelverel_business.utility.SharedPreferenceManager;
import com.pelverel.pelverel_business.utility.Utils;
import com.pelverel.pelverel_business.utility.VolleyUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SupportFragment extends BaseFragment {

    /**
     * Log tag passed to logger in the click listeners and the request error callback.
     */
    String TAG = "SupportFragment";
    View rootView;
    LogStore logger;
    ScrollView scrollView;
    /**
     * Linear container inside the scroll view; setUI only appends children to it and never removes
     * any.
     */
    ViewGroup viewGroup;
    /**
     * Assigned in Settings from the shared VolleyUtils queue rather than created per fragment.
     */
    RequestQueue mRequestQueue;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.support, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        scrollView = (ScrollView) view.findViewById(R.id.support_scroll);
        viewGroup = (ViewGroup) view.findViewById(R.id.ll_support_scroll_container);


        // A non-empty cached settings string is rendered directly without any network call;
        // otherwise the settings are requested.
        String str = SharedPreferenceManager.getSettingsResponse(getActivity());

        if (!str.equals("")) {
            JSONObject response = null;
            try {
                // If the cached text is not valid JSON, the exception is only printed, no request
                // is sent and the container stays empty.
                response = new JSONObject(str);
                setUI(response);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // The indicator is hidden again in both Settings callbacks.
            showLoadingIndicator("Loading..");
            Settings();

        }


    }

    @Override
    public void onResume() {

        super.onResume();
        // Runs on every resume, so the toolbar is reset each time this screen comes back to the
        // front.
        handleActionToolbar("Support", false);
        menuIcon(true);
    }

    /**
     * One listener serves every phone row: it reads the number from the tapped TextView's own
     * text, so a row needs no stored data. A tap does nothing unless Utils.isValidMobile accepts
     * the trimmed text.
     */
    View.OnClickListener clickActionCall = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            TextView txt = (TextView) v;
            String str = txt.getText().toString().trim();
            logger.printLog(TAG, "e", str);
            if (Utils.isValidMobile(str)) {
                // ACTION_DIAL only opens the dialer with the number filled in; the user still has
                // to place the call.
                Intent callIntent = new Intent(Intent.ACTION_DIAL);
                callIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                callIntent.setData(Uri.parse("tel:" + str));
                startActivity(callIntent);
            }
        }
    };
    /**
     * Shared by every email row; like the call listener, it takes the address from the tapped
     * view's text and acts only if Utils.isValidEmail accepts it.
     */
    View.OnClickListener clickActionEmail = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            TextView txt = (TextView) v;
            String str = txt.getText().toString().trim();
            logger.printLog(TAG, "e", str);
            if (Utils.isValidEmail(str)) {
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("application/octet-stream");
                // The message/rfc822 type is the one left on the intent, so the chooser offers
                // apps that handle mail messages.
                emailIntent.setType("message/rfc822");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{str});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "");
                emailIntent.putExtra(Intent.EXTRA_TEXT, "");
                // When no app can take the intent, startActivity throws ActivityNotFoundException,
                // which is caught and logged instead of crashing the fragment.
                try {
                    startActivity(Intent.createChooser(emailIntent, "Send mail..."));

                } catch (ActivityNotFoundException ex) {
                    logger.printLog(TAG, "e", "no  client exists");
                }
            }
        }
    };
    /**
     * Scratch references that setUI reassigns for each row it builds; after setUI they point at
     * the last row's views.
     */
    TextView tv_email;
    TextView tv_phone;

    /**
     * Gson maps response.support into SupportData; with no "support" object or no business entry,
     * nothing is added. Rows are appended in order: Global heading, business row, separator, then
     * for each city a heading, phone rows, email rows and a separator. Example: two cities each
     * with one phone and two emails give 3 + 2 × (1 + 1 + 2 + 1) = 13 children.
     */
    void setUI(JSONObject response) {
        SupportData details = null;
        Gson gson = new Gson();
        if (response != null) {

            if (response.optJSONObject("support") != null) {
                details = gson.fromJson(response.optJSONObject("support").toString(), SupportData.class);
            }

            if (details != null && details.getBusiness() != null) {

                // Inflating against viewGroup gives the row the container's layout params without
                // attaching it. The getParent guard detaches any existing parent, because addView
                // throws IllegalStateException for a view that already has one.
                View global = LayoutInflater.from(getActivity()).inflate(R.layout.expandable_list_grp, viewGroup, false);
                if (global.getParent() != null) {
                    ((ViewGroup) global.getParent()).removeView(global);
                }

                TextView tv_global = (TextView) global.findViewById(R.id.listTitle);
                tv_global.setTypeface(MyApplication.getTypeFace(), Typeface.BOLD);
                tv_global.setText("Global");

                viewGroup.addView(global);


                View list = LayoutInflater.from(getActivity()).inflate(R.layout.expandable_list_item, viewGroup, false);
                if (list.getParent() != null) {
                    ((ViewGroup) list.getParent()).removeView(list);
                }
                tv_email = (TextView) list.findViewById(R.id.expandedListItemEmail);
                tv_phone = (TextView) list.findViewById(R.id.expandedListItem);
                tv_email.setTypeface(MyApplication.getTypeFace());
                tv_phone.setTypeface(MyApplication.getTypeFace());

                // The business row shows both fields; city rows below reuse the same layout but
                // hide one of them.
                tv_phone.setVisibility(View.VISIBLE);
                tv_email.setVisibility(View.VISIBLE);

                tv_phone.setText(details.getBusiness().getPhone());
                tv_email.setText(details.getBusiness().getEmail());
                tv_email.setOnClickListener(clickActionEmail);
                tv_phone.setOnClickListener(clickActionCall);


                viewGroup.addView(list);

                View gline = LayoutInflater.from(getActivity()).inflate(R.layout.line_bar, viewGroup, false);
                if (gline.getParent() != null) {
                    ((ViewGroup) gline.getParent()).removeView(gline);
                }
                viewGroup.addView(gline);

                // A null city list leaves only the Global block. Null phone or email arrays for a
                // city skip just those rows, but the city heading and separator are still added.
                if (details.getBusiness().getCities() != null) {
                    for (int i = 0; i < details.getBusiness().getCities().size(); i++) {
                        View cityName = LayoutInflater.from(getActivity()).inflate(R.layout.expandable_list_grp, viewGroup, false);
                        if (cityName.getParent() != null) {
                            ((ViewGroup) cityName.getParent()).removeView(cityName);
                        }
                        TextView tv_City = (TextView) cityName.findViewById(R.id.listTitle);
                        tv_City.setTypeface(MyApplication.getTypeFace(), Typeface.BOLD);
                        tv_City.setText(details.getBusiness().getCities().get(i).getName());

                        viewGroup.addView(cityName);

                        if (details.getBusiness().getCities().get(i).getPhone() != null) {
                            for (int k = 0; k < details.getBusiness().getCities().get(i).getPhone().length; k++) {
                                View cityPhoneItem = LayoutInflater.from(getActivity()).inflate(R.layout.expandable_list_item, viewGroup, false);
                                if (cityPhoneItem.getParent() != null) {
                                    ((ViewGroup) cityPhoneItem.getParent()).removeView(cityPhoneItem);
                                }
                                tv_email = (TextView) cityPhoneItem.findViewById(R.id.expandedListItemEmail);
                                tv_phone = (TextView) cityPhoneItem.findViewById(R.id.expandedListItem);
                                tv_phone.setTypeface(MyApplication.getTypeFace());
                                // GONE rather than INVISIBLE, so the hidden email field takes no
                                // space and the row shows just the phone number.
                                tv_email.setVisibility(View.GONE);
                                tv_phone.setVisibility(View.VISIBLE);
                                tv_phone.setText(details.getBusiness().getCities().get(i).getPhone()[k]);
                                tv_phone.setOnClickListener(clickActionCall);

                                viewGroup.addView(cityPhoneItem);
                            }
                        }

                        if (details.getBusiness().getCities().get(i).getEmail() != null) {
                            for (int j = 0; j < details.getBusiness().getCities().get(i).getEmail().length; j++) {
                                View cityEmailItem = LayoutInflater.from(getActivity()).inflate(R.layout.expandable_list_item, viewGroup, false);
                                if (cityEmailItem.getParent() != null) {
                                    ((ViewGroup) cityEmailItem.getParent()).removeView(cityEmailItem);
                                }
                                tv_email = (TextView) cityEmailItem.findViewById(R.id.expandedListItemEmail);
                                tv_phone = (TextView) cityEmailItem.findViewById(R.id.expandedListItem);
                                tv_email.setTypeface(MyApplication.getTypeFace());
                                // The mirror of the phone rows: the phone field is removed from
                                // layout and only the address is shown and clickable.
                                tv_phone.setVisibility(View.GONE);
                                tv_email.setVisibility(View.VISIBLE);
                                tv_email.setText(details.getBusiness().getCities().get(i).getEmail()[j]);
                                tv_email.setOnClickListener(clickActionEmail);
                                viewGroup.addView(cityEmailItem);

                            }
                        }
                        // The closing separator for each city, added even when the city has no
                        // phones or emails.
                        View line = LayoutInflater.from(getActivity()).inflate(R.layout.line_bar, viewGroup, false);
                        if (line.getParent() != null) {
                            ((ViewGroup) line.getParent()).removeView(line);
                        }
                        viewGroup.addView(line);
                    }
                }
            }
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    // Settings
    public void Settings() {

        // Sends a GET to the settings URL. On success it saves the raw JSON to shared preferences,
        // so later views of this screen render from the cache, then hides the loading indicator
        // and builds the UI. On error it hides the indicator, logs the error and leaves the
        // container empty.
        String url = Constants.URL_PUSHER_SETTINGS;

        mRequestQueue = VolleyUtils.getInstance(getActivity()).getRequestQueue();

        JsonObjectRequest settings = new JsonObjectRequest(Request.Method.GET, url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                SharedPreferenceManager.saveSettingsResponse(getActivity(), response.toString());
                hideLoadingIndicator();
                setUI(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hideLoadingIndicator();
                logger.printLog(TAG, "e", error.toString());
            }

        });

        // This turns off Volley's own response cache, so each fetch goes to the network; the only
        // cache used is the shared preference string.
        settings.setShouldCache(false);
        mRequestQueue.add(settings);


    }

}
