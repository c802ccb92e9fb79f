/*
 * Shows the estimated charges for one service request, passed in as a JSON string under "request".
 * The total in Constants.invoiceAmount is the base charge plus cost times quantity of every entry
 * in the shared Constants.othersList. The base charge is cached in Constants.baseAmount, or else
 * fetched, with the reply coming back through setBaseCharge. Each other charge becomes an editable
 * row and a part in the invoice that the generate-bill button sends. The add and edit buttons open
 * screen 9 with the same bundle, passing the chosen row through Constants.otherItemIndex.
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
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pelverel.pelverel_business.MyApplication;
import com.pelverel.pelverel_business.R;
import com.pelverel.pelverel_business.mechanic.MainActivity;
import com.pelverel.pelverel_business.utility.Constants;
import com.pelverel.pelverel_business.utility.SharedPreferenceManager;
import com.pelverel.pelverel_business.utility.Utils;
import com.pelverel.pelverel_business.utility.VolleyUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderDetailFragment extends Fragment {
    String TAG = "OrderDetailFragment";

    /**
     * The request being estimated; stays null when the fragment has no arguments.
     */
    JSONObject jsonObject;
    TextView price;
    TextView cost;
    TextView costTop;
    TextView type;
    TextView qty;
    ViewGroup viewGroup;
    ScrollView scrollView;
    Bundle bundle;
    LinearLayout editIcon;
    TextView itemType;
    TextView itemQty;
    TextView itemCost;
    Button generateBill;
    /**
     * Invoice lines, one {"id", "quantity"} object per other charge, filled in the same loop that
     * adds those charges to the total.
     */
    JSONArray parts;
    View rootView;
    TextView serviceChargetext;
    TextView otherchargeText;
    View lv_other;
    LinearLayout ll;
    ImageView fb_add_more;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.order_detail_fragment, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        SharedPreferenceManager.saveEventState(getActivity(),TAG);

        viewGroup = (ViewGroup) view.findViewById(R.id.ll_scroll_container);
        scrollView = (ScrollView) view.findViewById(R.id.scroll_view);
        ll = (LinearLayout) view.findViewById(R.id.ll_heading);
        fb_add_more = (ImageView) view.findViewById(R.id.iv_floating_add_more);
        lv_other = view.findViewById(R.id.lv_other_line);
        serviceChargetext = (TextView) view.findViewById(R.id.tv_order_detail_service_charge_text);
        otherchargeText = (TextView) view.findViewById(R.id.tv_order_detail_other_charge_text);
        type = (TextView) view.findViewById(R.id.tv_order_detail_type);
        qty = (TextView) view.findViewById(R.id.tv_order_detail_qty);
        price = (TextView) view.findViewById(R.id.tv_order_detail_price);
        cost = (TextView) view.findViewById(R.id.tv_order_detail_cost);
        costTop = (TextView) view.findViewById(R.id.order_detail_cost);


        serviceChargetext.setTypeface(MyApplication.getTypeFace());
        otherchargeText.setTypeface(MyApplication.getTypeFace());
        type.setTypeface(MyApplication.getTypeFace());
        qty.setTypeface(MyApplication.getTypeFace());
        price.setTypeface(MyApplication.getTypeFace());
        cost.setTypeface(MyApplication.getTypeFace());
        costTop.setTypeface(MyApplication.getTypeFace());

        generateBill = (Button) view.findViewById(R.id.bv_generate_bill);
        generateBill.setTypeface(MyApplication.getTypeFace());
        parts = new JSONArray();

        try {
            // With no arguments none of the setup below runs, so no rows are built and neither
            // button gets a listener.
            bundle = getArguments();
            if (bundle != null) {
                try {
                    String str = bundle.getString("request");
                    jsonObject = new JSONObject(str);
                    setTop(jsonObject);
                    Constants.CurrentService = jsonObject.optString("id");
                    // A baseAmount of -1 means the base charge has not been fetched yet. The fetch
                    // is asynchronous and its result comes back through setBaseCharge, so
                    // invoiceAmount restarts from 0 and gets the base added then. Otherwise the
                    // cached value is reused, and invoiceAmount restarts from it. Either way the
                    // loop below adds the other charges.
                    if (Constants.baseAmount == -1) {
                        Constants.invoiceAmount = 0;
                        getBaseCharge();
                    } else {
                        cost.setText("" + Constants.baseAmount);
                        Constants.invoiceAmount = Constants.baseAmount;
                    }

                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
                // Sends {"parts": [...]} for this request's id; the loop below has filled parts
                // before any tap can arrive.
                generateBill.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            JSONObject jsonObject1 = new JSONObject();
                            jsonObject1.putOpt("parts", parts);
                            VolleyUtils.getInstance(getActivity()).createInvoice(getActivity(), jsonObject.optString("id"), jsonObject1);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                });
                // The heading, divider and label for other charges appear only when at least one
                // other charge exists.
                if (Constants.othersList.size() > 0) {
                    ll.setVisibility(View.VISIBLE);
                    lv_other.setVisibility(View.VISIBLE);
                    otherchargeText.setVisibility(View.VISIBLE);
                }

                fb_add_more.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        MainActivity mainActivity = (MainActivity) getActivity();
                        // otherItemIndex is still -1 from onResume, so the next screen opens with
                        // no item loaded.
                        mainActivity.displayView(9, bundle);
                    }
                });
                View.OnClickListener click = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String idx = (String) view.getTag();
                        // The tag is the row's child index in viewGroup, and subtracting 6 gives
                        // its othersList index when six children come before the first row: tag
                        // "8" gives index 2, the entry the next screen loads for editing.
                        Constants.otherItemIndex = Integer.parseInt(idx) - 6;
                        MainActivity mainActivity = (MainActivity) getActivity();
                        mainActivity.displayView(9, bundle);
                    }
                };
                // With base 500 and other charges of 120.5 x 2 and 40 x 1, the rows show 241.00
                // and 40.00 and invoiceAmount ends at 781.
                for (int i = 0; i < Constants.othersList.size(); i++) {
                    View rowView = LayoutInflater.from(getActivity()).inflate(R.layout.other_charge_card, viewGroup, false);
                    if (rowView.getParent() != null) {
                        ((ViewGroup) rowView.getParent()).removeView(rowView);
                    }
                    // These fields are overwritten on each pass; this row's icon gets its listener
                    // and tag before the next pass.
                    editIcon = (LinearLayout) rowView.findViewById(R.id.other_edit);
                    itemType = (TextView) rowView.findViewById(R.id.other_item_type);
                    itemQty = (TextView) rowView.findViewById(R.id.other_item_qty);
                    itemCost = (TextView) rowView.findViewById(R.id.other_item_cost);
                    itemType.setTypeface(MyApplication.getTypeFace());
                    itemQty.setTypeface(MyApplication.getTypeFace());
                    itemCost.setTypeface(MyApplication.getTypeFace());

                    itemType.setText(Constants.othersList.get(i).optString("name"));
                    // optInt also reads a quantity saved as text, so "3" gives 3.
                    int qty = Constants.othersList.get(i).optInt("qty");
                    itemQty.setText("" + qty);
                    double number = Constants.othersList.get(i).optDouble("cost") * qty;
                    String num = String.format("%.2f", number);
                    itemCost.setText("" + num);
                    viewGroup.addView(rowView);
                    editIcon.setOnClickListener(click);
                    // The index is read after addView, so it is this row's actual position among
                    // the container's children.
                    int idx = viewGroup.indexOfChild(rowView);
                    editIcon.setTag(Integer.toString(idx));
                    Constants.invoiceAmount = Constants.invoiceAmount + number;
                    try {
                        JSONObject jsonObject1 = new JSONObject();
                        jsonObject1.putOpt("id", Constants.othersList.get(i).optString("id"));
                        jsonObject1.putOpt("quantity", qty);
                        parts.put(jsonObject1);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // When the base charge is still being fetched, this total lacks it until
                // setBaseCharge runs.
                setTotalCharge();

                scrollView.fullScroll(View.FOCUS_DOWN);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.handleApplicationActionBar("Estimated Charges", false);
        mainActivity.handleToolbarRightText("Cancel");
        // Clearing the index on every visit means only the edit icon's listener sets it, right
        // before navigating.
        Constants.otherItemIndex = -1;
        try {
            // jsonObject is null when there were no arguments, and the exception is caught.
            Constants.CurrentService = jsonObject.optString("id");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds the query body from the request: vehicle make, model and version ids plus location
     * lat and lon, sent with the request's service id. Nothing is returned; the reply arrives
     * through setBaseCharge.
     */
    private void getBaseCharge() {
        JSONObject object = new JSONObject();
        JSONObject vehicle = new JSONObject();
        JSONObject location = new JSONObject();
        try {
            vehicle.putOpt("make", jsonObject.optJSONObject("vehicle").optJSONObject("make").optString("id"));
            vehicle.putOpt("model", jsonObject.optJSONObject("vehicle").optJSONObject("model").optString("id"));
            vehicle.putOpt("version", jsonObject.optJSONObject("vehicle").optJSONObject("version").optString("id"));

            location.putOpt("lat", jsonObject.optJSONObject("location").optString("lat"));
            location.putOpt("lon", jsonObject.optJSONObject("location").optString("lon"));

            object.putOpt("vehicle", vehicle);
            object.putOpt("location", location);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        VolleyUtils.getInstance(getActivity()).getBaseCharge(getActivity(), jsonObject.optJSONObject("service").optString("id"), object);
    }

    /**
     * Receives the fetched base charge. value must parse as a double. It adds the base to
     * invoiceAmount, which holds the other charges by now, and refreshes the total. The base is
     * added once: coming back from the other-charges screen fetches it twice, and the second
     * reply finds it added.
     */
    public void setBaseCharge(String value) {
        cost.setText(value);
        if (Constants.baseAmount == -1)
            Constants.invoiceAmount = Constants.invoiceAmount + Double.parseDouble(value);
        // Stored on every reply, so later visits take the cached branch in onViewCreated and skip
        // the fetch.
        Constants.baseAmount = Double.parseDouble(value);
        setTotalCharge();
    }

    /**
     * Shows invoiceAmount with two decimals, e.g. 781.0 becomes "781.00"; only the top cost view
     * changes.
     */
    private void setTotalCharge() {
        String num = String.format("%.2f", Constants.invoiceAmount);
        costTop.setText("" + num);
    }

    /**
     * Needs rootView inflated, so it can run only from onViewCreated onward.
     */
    public void setTop(JSONObject jsonObject) {
        Utils.getInstance(getActivity()).fromReqSetTop(getActivity(), rootView, jsonObject);


    }

}
