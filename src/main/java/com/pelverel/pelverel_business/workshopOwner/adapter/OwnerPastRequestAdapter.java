/*
 * Shows a list of RequestPojo requests in a RecyclerView, using one of three row layouts, or a
 * single placeholder row when the list is null or empty. getItemViewType picks the layout from the
 * item's status, and onCreateViewHolder inflates the matching holder. onBindViewHolder fills the
 * holder from mValues at that position and wires click handlers that pass the item to the
 * OnListFragmentInteractionListener. The list is the caller's own instance, shared by reference,
 * and clear and addAll change it in place before redrawing. Statuses 1 and 5 use a compact card,
 * and every other status uses a detailed card styled by setTextColor.
 */
package com.pelverel.pelverel_business.workshopOwner.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.pelverel.pelverel_business.LogStore;
import com.pelverel.pelverel_business.MyApplication;
import com.pelverel.pelverel_business.R;
import com.pelverel.pelverel_business.beans.RequestData.RequestPojo;
import com.pelverel.pelverel_business.utility.Utils;
import com.pelverel.pelverel_business.workshopOwner.OnListFragmentInteractionListener;

import java.util.List;

public class OwnerPastRequestAdapter
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Passed as the tag argument of each logger.printLog call in onBindViewHolder.
     */
    String TAG = "OwnerPastRequestAdapter";
    LogStore logger;

    /**
     * View type codes are returned by getItemViewType and switched on in onCreateViewHolder, so
     * the two must stay in step; a code with no case leaves onCreateViewHolder returning null.
     */
    private static final int VIEW_TYPE_EMPTY_LIST = 0;
    private static final int VIEW_TYPE_NON_EMPTY_LIST = 1;
    private static final int VIEW_TYPE_NON_EMPTY_LIST_ASSIGNED = 2;


    /**
     * The caller's list is held by reference, not copied, so clear and addAll change the caller's
     * list too, and changes made elsewhere only show after a notify call.
     */
    private final List<RequestPojo> mValues;
    /**
     * May be null; both click handlers check for null before forwarding.
     */
    private final OnListFragmentInteractionListener mListener;
    /**
     * Supplies the context for Picasso loads, Utils date formatting, ContextCompat colours and the
     * empty-list message.
     */
    Context mActivity;

    /**
     * A null items list is treated as empty by getItemCount and getItemViewType, which then show
     * the single placeholder row.
     */
    public OwnerPastRequestAdapter(Context activity, List<RequestPojo> items, OnListFragmentInteractionListener _listener) {
        mValues = items;
        mListener = _listener;
        mActivity = activity;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Stays null if viewType matches none of the three codes below.
        RecyclerView.ViewHolder viewHolder = null;

        switch (viewType) {
            case VIEW_TYPE_EMPTY_LIST:
                View viewEmptyList = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.no_item_found, parent, false);
                viewEmptyList.setTag("VIEW_EMPTY_LIST");
                viewHolder = new EmptyListViewHolder(viewEmptyList);
                break;

            // Compact card, used only for statuses 1 and 5, as decided in getItemViewType.
            case VIEW_TYPE_NON_EMPTY_LIST:
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.fragment_owner_new_request_item, parent, false);
                view.setTag("VIEW_NON_EMPTY_LIST");
                viewHolder = new ViewHolder(view);
                break;

            // Detailed card for all other statuses.
            case VIEW_TYPE_NON_EMPTY_LIST_ASSIGNED:
                View viewAssigned = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.my_order_item, parent, false);
                viewAssigned.setTag("VIEW_NON_EMPTY_LIST_ASSIGNED");
                viewHolder = new ViewHolderAssigned(viewAssigned);
                break;
        }

        return viewHolder;
    }


    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

        // Dispatches on the holder's class, which follows from the view type getItemViewType gave
        // this position.
        if (holder instanceof ViewHolder) {

            logger.printLog(TAG, "e", "view holder ");

            final ViewHolder _holder = (ViewHolder) holder;
            // Keeps the bound item on the holder, so the holder can be matched to its data.
            _holder.mItem = mValues.get(position);
            _holder.mIdView.setText(mValues.get(position).getNumber());
            _holder.mAddressView.setText(mValues.get(position).getLocation().getAddress());
            // Converts the request's creation time, given as a unix timestamp, into display text
            // through Utils.
            String date = Utils.getInstance(mActivity).parseDateUnix(mValues.get(position).getCreated_at_unix());
            _holder.mDateView.setText(date);
            _holder.mtypeView.setText(mValues.get(position).getService().getName());

            // Only statuses 1 and 5 reach this holder, so these two branches cover every case.
            // Label and background are set on every bind because holders are recycled between
            // rows.
            if (mValues.get(position).getStatus() == 1) {
                _holder.mAssignText.setText("Assign Request");
                _holder.mLlview.setBackgroundResource(R.drawable.new_req_background);
            } else if (mValues.get(position).getStatus() == 5) {
                _holder.mAssignText.setText("No Service");
                _holder.mLlview.setBackgroundResource(R.drawable.no_service_background);
            }

            // Picasso loads the service icon from its URL asynchronously into the icon view.
            Picasso.with(mActivity).load(mValues.get(position).getService().getIcon_small_url()).into(_holder.mIconView);
            // A segment id of "1" picks the car icon, and any other id picks the bike icon; for
            // example, id "2" shows the bike.
            if (mValues.get(position).getService().getSegment().getId().equals("1")) {
                Picasso.with(mActivity).load(R.drawable.car_icon_list).into(_holder.segmentImage);
            } else {
                Picasso.with(mActivity).load(R.drawable.bike_icon_list).into(_holder.segmentImage);
            }

            // The handler captures the bind-time position and, on click, passes the item at that
            // index to onNewRequestListFragmentInteraction.
            _holder.mAssignView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != mListener) {
                        mListener.onNewRequestListFragmentInteraction(mValues.get(position));
                    }
                }
            });
        } else if (holder instanceof EmptyListViewHolder) {
            // The placeholder needs no per-row data, because its message is set once in the
            // EmptyListViewHolder constructor.
            logger.printLog(TAG, "e", "Instance of EmptyListViewHolder");
        } else if (holder instanceof ViewHolderAssigned) {

            final ViewHolderAssigned _holder = (ViewHolderAssigned) holder;
            _holder.mItem = mValues.get(position);

            // Skips all text, image and click binding for a null entry.
            if (mValues.get(position) != null) {

                // Sets the default button label first; setTextColor, called next, replaces it with
                // "Assign Request" for statuses 1, 3, 4, 5 and 11, so these two calls must stay in
                // this order.
                _holder.statusText.setText("View Details");

                setTextColor(_holder, mValues.get(position).getStatus());

                String date = Utils.getInstance(mActivity).parseDateUnix(mValues.get(position).getCreated_at_unix());
                // Looks up the display text for the status code in Utils.statusListOwner().
                String status = Utils.statusListOwner().get(mValues.get(position).getStatus());
                _holder.orderReceiptStatus.setText(status);
                _holder.orderId.setText(mValues.get(position).getNumber());
                // Prefixing "" makes the argument a String, so setText shows the amount as text
                // rather than treating a number as a resource id.
                _holder.orderCost.setText("" + mValues.get(position).getAmount());
                _holder.orderDate.setText(date);
                _holder.orderType.setText(mValues.get(position).getService().getName());
                // Joins make and model with a space, for example "Make Model".
                _holder.vehicleName.setText(mValues.get(position).getVehicle().getMake().getName() + " " + mValues.get(position).getVehicle().getModel().getName());

                if (mValues.get(position).getService().getSegment().getId().equals("1")) {
                    Picasso.with(mActivity).load(R.drawable.car_icon_list).into(_holder.segmentImage);
                } else {
                    Picasso.with(mActivity).load(R.drawable.bike_icon_list).into(_holder.segmentImage);
                }

                Picasso.with(mActivity).load(mValues.get(position).getService().getIcon_small_url()).into(_holder.serviceImage);

                // Without a mechanic, the name is empty and the picture the placeholder.
                if (mValues.get(position).getMechanic() != null) {
                    _holder.orderMech.setText(mValues.get(position).getMechanic().getName());
                    Picasso.with(mActivity).load(mValues.get(position).getMechanic().getPicture()).into(_holder.orderUserImg);
                } else {
                    _holder.orderMech.setText("");
                    Picasso.with(mActivity).load(R.drawable.user_placeholder).into(_holder.orderUserImg);
                }

                // Sends the item to a listener method chosen by status: 1, 3, 4, 5 and 11 go to
                // the new-request callback, 6, 7, 9 and 10 to the past-request callback, and 2 and
                // 8 to the ongoing callback. Any other status does nothing on click; for example,
                // status 7 calls onPastRequestListFragmentInteraction.
                _holder.statusButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (null != mListener) {
                            if (mValues.get(position).getStatus() == 1 || mValues.get(position).getStatus() == 3 || mValues.get(position).getStatus() == 4 || mValues.get(position).getStatus() == 5 || mValues.get(position).getStatus() == 11) {
                                mListener.onNewRequestListFragmentInteraction(mValues.get(position));
                            } else if (mValues.get(position).getStatus() == 6 || mValues.get(position).getStatus() == 7 || mValues.get(position).getStatus() == 9 || mValues.get(position).getStatus() == 10) {
                                mListener.onPastRequestListFragmentInteraction(mValues.get(position));
                            } else if (mValues.get(position).getStatus() == 2 || mValues.get(position).getStatus() == 8) {
                                mListener.onOngoingListFragmentInteraction(mValues.get(position));

                            }
                        }
                    }
                });

            }

        }
    }

    @Override
    public int getItemCount() {
        // Reports one row when the list is null or empty, so the placeholder shows; 0 items gives
        // 1 row and 3 items gives 3 rows.
        return mValues != null && mValues.size() > 0 ? mValues.size() : 1;
    }

    @Override
    public int getItemViewType(int _position) {
        int viewType;

        // Checks for an empty list first, so mValues.get is never called on an empty list, where
        // position 0 would be out of range.
        if (mValues == null || mValues.size() == 0) {
            viewType = VIEW_TYPE_EMPTY_LIST;
        } else if ((mValues.get(_position).getStatus() == 1) || (mValues.get(_position).getStatus() == 5)) {
            viewType = VIEW_TYPE_NON_EMPTY_LIST;
        } else {
            viewType = VIEW_TYPE_NON_EMPTY_LIST_ASSIGNED;
        }

        return viewType;
    }


    /**
     * Empties the shared list and redraws, after which getItemCount reports the single placeholder
     * row.
     */
    public void clear() {
        mValues.clear();
        notifyDataSetChanged();
    }

    /**
     * Appends to the end without checking for duplicates, so an item added twice shows as two
     * rows.
     */
    public void addAll(List<RequestPojo> list) {
        mValues.addAll(list);
        notifyDataSetChanged();
    }


    /**
     * Holder for the compact card; it finds its child views once at creation and reuses them on
     * every bind.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mIdView;
        public final TextView mDateView;
        public final TextView mAddressView;
        public final TextView mtypeView;
        public final TextView mAssignText;
        public final ImageView mIconView;
        public final ImageView segmentImage;
        public final LinearLayout mAssignView;
        public RequestPojo mItem;
        public final LinearLayout mLlview;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mIdView = (TextView) view.findViewById(R.id.assign_request_id);
            mDateView = (TextView) view.findViewById(R.id.assign_request_date);
            mAddressView = (TextView) view.findViewById(R.id.assign_address);
            mtypeView = (TextView) view.findViewById(R.id.assign_request_type_text);
            mAssignText = (TextView) view.findViewById(R.id.assign_req);
            mIconView = (ImageView) view.findViewById(R.id.assign_request_type_icon);
            segmentImage = (ImageView) view.findViewById(R.id.assign_segment_type_icon);
            mAssignView = (LinearLayout) view.findViewById(R.id.assign_req_button);
            mLlview = (LinearLayout) view.findViewById(R.id.req_card_new);


            // Applies the app typeface once per holder; binds never change it, so it lasts through
            // recycling.
            mIdView.setTypeface(MyApplication.getTypeFace());
            mDateView.setTypeface(MyApplication.getTypeFace());
            mAddressView.setTypeface(MyApplication.getTypeFace());
            mtypeView.setTypeface(MyApplication.getTypeFace());
            mAssignText.setTypeface(MyApplication.getTypeFace());


        }

        @Override
        public String toString() {
            // Appends the shown request number to the default description so holders can be told
            // apart in logs.
            return super.toString() + " '" + mIdView.getText() + "'";
        }
    }

    /**
     * Holder for the detailed card; its fields are looked up and given the app typeface once, as
     * in ViewHolder.
     */
    public class ViewHolderAssigned extends RecyclerView.ViewHolder {

        public RequestPojo mItem;
        public final View mView;
        public TextView orderId, orderMech, orderDate, orderReceiptStatus, orderCost, orderType, vehicleName;
        public LinearLayout statusButton;
        public TextView statusText;
        public ImageView orderUserImg, serviceImage, segmentImage;
        public LinearLayout mLlview;


        public ViewHolderAssigned(View view) {
            super(view);
            mView = view;


            serviceImage = (ImageView) view.findViewById(R.id.request_type_icon);
            segmentImage = (ImageView) view.findViewById(R.id.segment_type_icon);
            orderUserImg = (ImageView) view.findViewById(R.id.req_user_img);
            orderId = (TextView) view.findViewById(R.id.request_id);
            orderDate = (TextView) view.findViewById(R.id.request_date);
            orderReceiptStatus = (TextView) view.findViewById(R.id.receipt_status);
            orderMech = (TextView) view.findViewById(R.id.req_user_name);
            orderCost = (TextView) view.findViewById(R.id.req_cost);
            orderType = (TextView) view.findViewById(R.id.order_request_type_text);
            vehicleName = (TextView) view.findViewById(R.id.order_request_vehicle_name);
            statusButton = (LinearLayout) view.findViewById(R.id.status_button);
            statusText = (TextView) view.findViewById(R.id.status_text);
            mLlview = (LinearLayout) view.findViewById(R.id.req_card);


            orderId.setTypeface(MyApplication.getTypeFace());
            orderDate.setTypeface(MyApplication.getTypeFace());
            orderReceiptStatus.setTypeface(MyApplication.getTypeFace());
            orderMech.setTypeface(MyApplication.getTypeFace());
            orderCost.setTypeface(MyApplication.getTypeFace());
            orderType.setTypeface(MyApplication.getTypeFace());
            statusText.setTypeface(MyApplication.getTypeFace());
            vehicleName.setTypeface(MyApplication.getTypeFace());


        }

        @Override
        public String toString() {
            return super.toString() + " '" + orderId.getText() + "'";
        }
    }


    /**
     * Inner, non-static class, so its constructor can read mActivity to load the no-order-history
     * message.
     */
    class EmptyListViewHolder extends RecyclerView.ViewHolder {
        TextView txtErrorMessage;

        public EmptyListViewHolder(View itemView) {
            super(itemView);

            txtErrorMessage = (TextView) itemView.findViewById(R.id.txtErrorMessage);
            txtErrorMessage.setText(mActivity.getResources().getString(R.string.no_order_history));
            txtErrorMessage.setTypeface(MyApplication.getTypeFace());

        }
    }


    /**
     * Styles a detailed card by status: it sets the status text colour, shows or hides the cost,
     * sets the card background and, for some statuses, the button label and background. For
     * example, status 9 shows the cost, makes the status text red, gives the button the black
     * selectable background and the card the accent rectangle.
     */
    void setTextColor(ViewHolderAssigned holder, int status) {
        if (status == 1) {
            holder.orderReceiptStatus.setTextColor(ContextCompat.getColor(mActivity, R.color.alltext));
            holder.orderCost.setVisibility(View.INVISIBLE);
            holder.statusText.setText("Assign Request");
            holder.mLlview.setBackgroundResource(R.drawable.new_req_background);
        } else if ((status == 3) || (status == 4) || (status == 11)) {
            holder.orderReceiptStatus.setTextColor(ContextCompat.getColor(mActivity, R.color.alltext));
            holder.orderCost.setVisibility(View.INVISIBLE);
            holder.statusText.setText("Assign Request");
            holder.mLlview.setBackgroundResource(R.drawable.holo_rectangle_accent_color);
        } else if (status == 5) {
            holder.orderReceiptStatus.setTextColor(ContextCompat.getColor(mActivity, R.color.alltext));
            holder.orderCost.setVisibility(View.INVISIBLE);
            holder.statusText.setText("Assign Request");
            holder.mLlview.setBackgroundResource(R.drawable.no_service_background);
        } else if (status == 2 || status == 8) {
            holder.orderReceiptStatus.setTextColor(ContextCompat.getColor(mActivity, R.color.alltext));
            holder.orderCost.setVisibility(View.INVISIBLE);
            holder.mLlview.setBackgroundResource(R.drawable.ongoing_service_background);
        } else if (status == 6) {
            holder.orderCost.setVisibility(View.VISIBLE);
            holder.orderReceiptStatus.setTextColor(ContextCompat.getColor(mActivity, R.color.yellow));
            holder.statusButton.setBackgroundResource(R.drawable.selectable_background_black);
            holder.mLlview.setBackgroundResource(R.drawable.ongoing_service_background);
        } else if (status == 7) {
            holder.orderCost.setVisibility(View.VISIBLE);
            holder.orderReceiptStatus.setTextColor(ContextCompat.getColor(mActivity, R.color.deliveredcolor));
            holder.statusButton.setBackgroundResource(R.drawable.selectable_background_black);
            holder.mLlview.setBackgroundResource(R.drawable.holo_rectangle_accent_color);
        } else if (status == 9) {
            holder.orderCost.setVisibility(View.VISIBLE);
            holder.orderReceiptStatus.setTextColor(ContextCompat.getColor(mActivity, R.color.red));
            holder.statusButton.setBackgroundResource(R.drawable.selectable_background_black);
            holder.mLlview.setBackgroundResource(R.drawable.holo_rectangle_accent_color);
        } else if (status == 10) {
            holder.orderCost.setVisibility(View.VISIBLE);
            holder.orderReceiptStatus.setTextColor(ContextCompat.getColor(mActivity, R.color.yellow));
            holder.statusButton.setBackgroundResource(R.drawable.selectable_background_black);
            holder.mLlview.setBackgroundResource(R.drawable.holo_rectangle_accent_color);
        } else {
            holder.orderReceiptStatus.setTextColor(ContextCompat.getColor(mActivity, R.color.alltext));
            holder.orderCost.setVisibility(View.INVISIBLE);
            holder.mLlview.setBackgroundResource(R.drawable.holo_rectangle_accent_color);
        }

    }
}
