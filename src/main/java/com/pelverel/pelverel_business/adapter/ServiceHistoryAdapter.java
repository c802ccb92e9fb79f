/*
 * Shows a JSONArray of service orders as RecyclerView rows, each inflated from one item layout,
 * reading each field by position straight from the array at bind time. onBindViewHolder uses the
 * integer "status" of an order to choose the card background, the status button label and colours,
 * and whether the amount is shown. The same status decides what the button does on click: open a
 * screen in MainActivity, or fetch an invoice or a service through VolleyUtils.
 * adapterListDataChange swaps in a new array and rebinds all rows, and getItemCount treats a null
 * array as empty.
 */
package com.pelverel.pelverel_business.adapter;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.pelverel.pelverel_business.MyApplication;
import com.pelverel.pelverel_business.R;
import com.pelverel.pelverel_business.mechanic.MainActivity;
import com.pelverel.pelverel_business.utility.SharedPreferenceManager;
import com.pelverel.pelverel_business.utility.Utils;
import com.pelverel.pelverel_business.utility.VolleyUtils;

import org.json.JSONArray;

public class ServiceHistoryAdapter extends RecyclerView.Adapter<ServiceHistoryAdapter.ViewHolder> {

    private String TAG = "ServiceHistoryAdapter";
    /**
     * Backing data for every row, held by reference with no copy; it may be null, and
     * adapterListDataChange replaces it.
     */
    private JSONArray orders;
    private SharedPreferences mSharedPreferences;
    private Fragment fragment;
    /**
     * Used for colours, Picasso, Utils and preferences; the click handler casts it to MainActivity
     * for status 10 orders, so it must be that type whenever such an order can be clicked.
     */
    private Activity mActivity;

    public ServiceHistoryAdapter(JSONArray list, Activity activity) {
        orders = list;
        mActivity = activity;

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.my_order_item, parent, false);
        ViewHolder viewHolder = new ViewHolder(v);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        // optJSONObject returns null for a missing key, so an order without "service", "customer",
        // "vehicle" or a nested object makes the chained call throw; the catch stops the bind at
        // that point, and later views keep what the recycled holder last showed.
        try {
            holder.orderId.setText(orders.optJSONObject(position).optString("number"));
/*
(1 -> Cars 2 - > Bikes)
*/
            if (orders.optJSONObject(position).optJSONObject("service").optJSONObject("segment").optString("id").equals("1")) {
                holder.segmentImage.setImageResource(R.drawable.car_icon_list);
            } else {
                holder.segmentImage.setImageResource(R.drawable.bike_icon_list);
            }


            holder.orderUser.setText(orders.optJSONObject(position).optJSONObject("customer").optString("name").toUpperCase());
            holder.orderType.setText(orders.optJSONObject(position).optJSONObject("service").optString("name"));
            holder.vehicleName.setText(orders.optJSONObject(position).optJSONObject("vehicle").optJSONObject("make").optString("name")
                    + " " + orders.optJSONObject(position).optJSONObject("vehicle").optJSONObject("model").optString("name"));

            // Each branch sets only some of the views, and holders are recycled, so a view a
            // branch leaves alone keeps its previous row's value (status 3/4/11 never sets
            // statusText, and 2/8 never set the button background); a status not listed here, such
            // as 1 or 5, changes none of them.
            if (orders.optJSONObject(position).optInt("status") == 2) {

                // INVISIBLE hides the button but keeps its space, so the row layout does not shift
                // between scheduled and unscheduled orders.
                if (orders.optJSONObject(position).optBoolean("scheduled")) {
                    holder.statusButton.setVisibility(View.INVISIBLE);
                } else {
                    holder.statusButton.setVisibility(View.VISIBLE);
                }
                holder.reqCard.setBackgroundResource(R.drawable.ongoing_service_background);
                holder.statusText.setText("Resume");
                holder.orderReceiptStatus.setTextColor(ContextCompat.getColor(mActivity, R.color.alltext));
                holder.orderCost.setVisibility(View.INVISIBLE);

            } else if (orders.optJSONObject(position).optInt("status") == 3 || orders.optJSONObject(position).optInt("status") == 4 || orders.optJSONObject(position).optInt("status") == 11) {

                holder.statusButton.setVisibility(View.INVISIBLE);
                holder.orderReceiptStatus.setTextColor(ContextCompat.getColor(mActivity, R.color.alltext));
                holder.orderCost.setVisibility(View.INVISIBLE);
                holder.reqCard.setBackgroundResource(R.drawable.holo_rectangle_accent_color);

            } else if (orders.optJSONObject(position).optInt("status") == 6) {
                holder.statusText.setText("Collect");
                holder.statusButton.setVisibility(View.VISIBLE);
                holder.orderCost.setVisibility(View.VISIBLE);
                holder.orderReceiptStatus.setTextColor(ContextCompat.getColor(mActivity, R.color.yellow));
                holder.statusButton.setBackgroundResource(R.drawable.selectable_background_black);
                // optInt gives 0 for a missing or non-numeric amount and truncates decimals, so
                // 349.99 is shown as "349"; the empty-string prefix turns the int into text for
                // setText.
                holder.orderCost.setText("" + orders.optJSONObject(position).optInt("amount"));
                holder.reqCard.setBackgroundResource(R.drawable.ongoing_service_background);

            } else if (orders.optJSONObject(position).optInt("status") == 7) {

                holder.statusButton.setVisibility(View.VISIBLE);
                holder.statusText.setText("View");
                holder.orderCost.setVisibility(View.VISIBLE);
                holder.orderReceiptStatus.setTextColor(ContextCompat.getColor(mActivity, R.color.deliveredcolor));
                holder.statusButton.setBackgroundResource(R.drawable.selectable_background_black);
                holder.orderCost.setText("" + orders.optJSONObject(position).optInt("amount"));
                holder.reqCard.setBackgroundResource(R.drawable.holo_rectangle_accent_color);

            } else if (orders.optJSONObject(position).optInt("status") == 8) {

                holder.statusButton.setVisibility(View.VISIBLE);
                holder.statusText.setText("Resume");
                holder.orderReceiptStatus.setTextColor(ContextCompat.getColor(mActivity, R.color.alltext));
                holder.orderCost.setVisibility(View.INVISIBLE);
                holder.reqCard.setBackgroundResource(R.drawable.ongoing_service_background);
            } else if (orders.optJSONObject(position).optInt("status") == 9) {

                // Invoice view is visible
                holder.statusButton.setVisibility(View.VISIBLE);
                holder.statusText.setText("View");
                holder.orderCost.setVisibility(View.VISIBLE);
                holder.orderReceiptStatus.setTextColor(ContextCompat.getColor(mActivity, R.color.red));
                holder.statusButton.setBackgroundResource(R.drawable.selectable_background_black);
                holder.orderCost.setText("" + orders.optJSONObject(position).optInt("amount"));
                holder.reqCard.setBackgroundResource(R.drawable.holo_rectangle_accent_color);

            } else if (orders.optJSONObject(position).optInt("status") == 10) {

                holder.statusButton.setVisibility(View.VISIBLE);
                holder.statusText.setText("Verify Now");
                holder.orderCost.setVisibility(View.VISIBLE);
                holder.orderReceiptStatus.setTextColor(ContextCompat.getColor(mActivity, R.color.yellow));
                holder.statusButton.setBackgroundResource(R.drawable.selectable_background_black);
                holder.orderCost.setText("" + orders.optJSONObject(position).optInt("amount"));
                holder.reqCard.setBackgroundResource(R.drawable.holo_rectangle_accent_color);

            }

            // A scheduled order always shows "Request Scheduled"; otherwise the label comes from a
            // lookup keyed by the integer status.
            String status_text = "";
            // optLong gives 0 when "created_at_unix" is missing, and that 0 is passed on to
            // parseDateUnix.
            String date = Utils.getInstance(mActivity).parseDateUnix(orders.optJSONObject(position).optLong("created_at_unix"));

            if (orders.optJSONObject(position).optBoolean("scheduled")) {
                status_text = "Request Scheduled";
            } else {
                // Workshop owners and other users get labels from separate status tables, so the
                // same status can read differently for each.
                if (SharedPreferenceManager.isWorkShopOwner(mActivity)) {
                    status_text = Utils.statusListOwner().get(orders.optJSONObject(position).optInt("status"));
                } else {

                    status_text = Utils.statusList().get(orders.optJSONObject(position).optInt("status"));
                }
            }

            holder.orderReceiptStatus.setText(status_text);
            holder.orderDate.setText(date);

            // Nothing is loaded for an empty URL, so the image view keeps whatever a previous bind
            // put into this recycled holder.
            if (!orders.optJSONObject(position).optJSONObject("service").optString("icon_small_url").equals(""))
                Picasso.with(mActivity).load(orders.optJSONObject(position).optJSONObject("service").optString("icon_small_url")).into(holder.serviceImage);

            if (!orders.optJSONObject(position).optJSONObject("customer").optString("picture").equals(""))
                Picasso.with(mActivity).load(orders.optJSONObject(position).optJSONObject("customer").optString("picture")).into(holder.orderUserImg);

            // The listener is rebuilt on every bind and captures position, but it reads orders
            // when clicked; after adapterListDataChange it therefore reads the new array at that
            // position.
            holder.statusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Status 10 hands the whole order, serialized as JSON text under "request", to
                    // MainActivity screen 5.
                    if (orders.optJSONObject(position).optInt("status") == 10) {
                        MainActivity mainActivity = (MainActivity) mActivity;
                        Bundle bundle = new Bundle();
                        bundle.putString("request", orders.optJSONObject(position).toString());
                        mainActivity.displayView(5, bundle);
                    } else if (orders.optJSONObject(position).optInt("status") == 7 || orders.optJSONObject(position).optInt("status") == 9) {
                        // Statuses 7 and 9 fetch the invoice, and 2, 8 and 6 fetch the service,
                        // each by the order's "id" string; any other status makes the click do
                        // nothing.
                        VolleyUtils.getInstance(mActivity).getInvoice(mActivity, orders.optJSONObject(position).optString("id"));

                    } else if (orders.optJSONObject(position).optInt("status") == 2 || orders.optJSONObject(position).optInt("status") == 8) {

                        VolleyUtils.getInstance(mActivity).getService(mActivity, orders.optJSONObject(position).optString("id"));

                    } else if (orders.optJSONObject(position).optInt("status") == 6) {

                        VolleyUtils.getInstance(mActivity).getService(mActivity, orders.optJSONObject(position).optString("id"));

                    }

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public int getItemCount() {
        // A null array gives zero rows, so the list stays empty rather than failing.
        return orders != null ? orders.length() : 0;
    }

    /**
     * Takes the new array by reference and calls notifyDataSetChanged, so every visible row
     * rebinds from it; no per-item change animation runs.
     */
    public void adapterListDataChange(JSONArray list) {

        try {
            orders = list;
            notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up every child view once per inflated row, so onBindViewHolder only sets values.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        public TextView orderId, orderDate, orderReceiptStatus, orderUser, orderCost, orderType, vehicleName, statusText;
        public ImageView serviceImage, orderUserImg, segmentImage;
        public LinearLayout statusButton, reqCard;
        public ProgressBar progressBarH, progressBar;

        public ViewHolder(View itemView) {
            super(itemView);
            serviceImage = (ImageView) itemView.findViewById(R.id.request_type_icon);
            orderUserImg = (ImageView) itemView.findViewById(R.id.req_user_img);
            segmentImage = (ImageView) itemView.findViewById(R.id.segment_type_icon);
            orderId = (TextView) itemView.findViewById(R.id.request_id);
            orderDate = (TextView) itemView.findViewById(R.id.request_date);
            orderReceiptStatus = (TextView) itemView.findViewById(R.id.receipt_status);
            orderUser = (TextView) itemView.findViewById(R.id.req_user_name);
            orderCost = (TextView) itemView.findViewById(R.id.req_cost);
            orderType = (TextView) itemView.findViewById(R.id.order_request_type_text);
            vehicleName = (TextView) itemView.findViewById(R.id.order_request_vehicle_name);
            statusButton = (LinearLayout) itemView.findViewById(R.id.status_button);
            statusText = (TextView) itemView.findViewById(R.id.status_text);
            progressBarH = (ProgressBar) itemView.findViewById(R.id.progressBarHistory);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar_item);
            reqCard = (LinearLayout) itemView.findViewById(R.id.req_card);

            // The typeface is set once per holder here, so binding never needs to set it again on
            // recycled rows.
            orderId.setTypeface(MyApplication.getTypeFace());
            orderDate.setTypeface(MyApplication.getTypeFace());
            orderReceiptStatus.setTypeface(MyApplication.getTypeFace());
            orderUser.setTypeface(MyApplication.getTypeFace());
            orderCost.setTypeface(MyApplication.getTypeFace());
            orderType.setTypeface(MyApplication.getTypeFace());
            statusText.setTypeface(MyApplication.getTypeFace());
            vehicleName.setTypeface(MyApplication.getTypeFace());

        }

    }


}
