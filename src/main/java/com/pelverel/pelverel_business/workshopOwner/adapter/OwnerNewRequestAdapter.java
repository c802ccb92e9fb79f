/*
 * Shows a workshop owner's service requests in a RecyclerView, choosing one of three row layouts
 * for each item: a new-request card for status codes 1, 5 and 12, a detailed order card for every
 * other status, and a single placeholder row when the list is null or empty. getItemCount and
 * getItemViewType decide how many rows there are and which type each one is. onCreateViewHolder
 * inflates the matching layout and onBindViewHolder fills it from the RequestPojo at that
 * position. Taps are passed to the OnListFragmentInteractionListener, choosing one of its three
 * callbacks by status code. clear, addAll and addAt change the shared list and then redraw every
 * row.
 */
package com.pelverel.pelverel_business.workshopOwner.adapter;

import android.app.Activity;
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

/**
 * Keeps the caller's list reference, not a copy, so the mutators below change the same list the
 * caller holds.
 */
public class OwnerNewRequestAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Returned by getItemViewType and switched on in onCreateViewHolder, so these three values
     * must stay distinct.
     */
    private static final int VIEW_TYPE_EMPTY_LIST = 0;
    private static final int VIEW_TYPE_NON_EMPTY_LIST = 1;
    private static final int VIEW_TYPE_NON_EMPTY_LIST_ASSIGNED = 2;
    /**
     * Read by position in every bind and click handler, and changed in place by clear, addAll and
     * addAt.
     */
    private final List<RequestPojo> mValues;
    /**
     * May be null, and each click handler checks for that before calling it, so a null listener
     * only makes taps do nothing.
     */
    private final OnListFragmentInteractionListener mListener;
    LogStore logger;String TAG = "OwnerNewRequestAdapter";
    /**
     * Context used for Picasso loads, Utils date parsing, colour lookups and the empty-row message
     * string.
     */
    private   Activity mActivity;
    

    public OwnerNewRequestAdapter(Activity activity, List<RequestPojo> items, OnListFragmentInteractionListener listener) {
        mValues = items;
        mListener = listener;
        mActivity = activity;
    }
    /**
     * Builds a holder for whichever of the three view types getItemViewType returned, tagging each
     * inflated root view with a label for its type.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        switch (viewType) {
            case VIEW_TYPE_EMPTY_LIST:
                View viewEmptyList = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.no_item_found, parent, false);
                // The tag is a plain string label on the root view, so other code can tell the row
                // kind from the view alone.
                viewEmptyList.setTag("VIEW_EMPTY_LIST");

                viewHolder = new EmptyListViewHolder(viewEmptyList);
                break;
            case VIEW_TYPE_NON_EMPTY_LIST:
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.fragment_owner_new_request_item, parent, false);
                v.setTag("VIEW_NON_EMPTY_LIST");

                viewHolder = new ViewHolder(v);
            break;
            case VIEW_TYPE_NON_EMPTY_LIST_ASSIGNED:
                View viewAssigned = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.my_order_item, parent, false);
                viewAssigned.setTag("VIEW_NON_EMPTY_LIST_ASSIGNED");

                viewHolder = new ViewHolderAssigned(viewAssigned);
                break;
        }
        return viewHolder;
        
    }

    /**
     * Branches on the runtime holder class instead of the view type, because onCreateViewHolder
     * already paired each type with its own holder class.
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

        // Checking view holder item object type
        if (holder instanceof ViewHolder) {
            logger.printLog(TAG,"e", "view holder ");
            final ViewHolder newHolder = (ViewHolder) holder;
            // Stores the bound item on the holder, so the holder carries the request it currently
            // shows.
            newHolder.mItem = mValues.get(position);


                newHolder.mIdView.setText(mValues.get(position).getNumber());

                newHolder.mAddressView.setText(mValues.get(position).getLocation().getAddress());

                // The Unix creation time goes through the shared Utils instance to become display
                // text.
                String date = Utils.getInstance(mActivity).parseDateUnix(mValues.get(position).getCreated_at_unix());

                newHolder.mDateView.setText(date);

                newHolder.mtypeView.setText(mValues.get(position).getService().getName());

                // Only statuses 1, 5 and 12 reach this holder, so each bind sets the label and
                // background, and a recycled card never keeps the look of its previous item.
                if ((mValues.get(position).getStatus()) == 1 || (mValues.get(position).getStatus()) == 12) {
                    newHolder.mAssignText.setText("Assign Request");
                    newHolder.mLlview.setBackgroundResource(R.drawable.new_req_background);
                } else if ((mValues.get(position).getStatus()) == 5) {

                    newHolder.mAssignText.setText("No Service");
                    newHolder.mLlview.setBackgroundResource(R.drawable.no_service_background);
                    
                }
            // Loads the service's small icon URL into the type icon, and Picasso handles the fetch
            // and caching.
            Picasso.with(mActivity).load(mValues.get(position).getService().getIcon_small_url()).into(newHolder.mIconView);

            // Segment id "1" picks the car icon and any other id picks the bike icon; for example,
            // an id of "2" shows the bike.
            if (mValues.get(position).getService().getSegment().getId().equals("1")) {
                Picasso.with(mActivity).load(R.drawable.car_icon_list).into(newHolder.assignsegmentImage);
            }else {
                Picasso.with(mActivity).load(R.drawable.bike_icon_list).into(newHolder.assignsegmentImage);
            }

            // Every new-request tap goes to onNewRequestListFragmentInteraction, whatever the
            // status.
            newHolder.mAssignView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (null != mListener) {
                            // Notify the listener that an item has been selected.
                            mListener.onNewRequestListFragmentInteraction(mValues.get(position));
                        }
                    }
                });
            } else if (holder instanceof  EmptyListViewHolder) {
            logger.printLog(TAG,"e", "Instance of EmptyListViewHolder");
            } else if (holder instanceof  ViewHolderAssigned){
                // Fills the detailed card used for every status except 1, 5 and 12.
                ViewHolderAssigned myAssignHolder = (ViewHolderAssigned) holder;
                myAssignHolder.mItem = mValues.get(position);
                if (mValues.get(position) != null) {
                    // Set before setTextColor, which overwrites this label with "Assign Request"
                    // or "No Service" for some statuses, so the order of these two calls matters.
                    myAssignHolder.statusText.setText("View Details");

                    // Picks the status text colour, cost visibility, label and card backgrounds
                    // for this status code.
                    setTextColor(myAssignHolder, mValues.get(position).getStatus());

                    String date = Utils.getInstance(mActivity).parseDateUnix(mValues.get(position).getCreated_at_unix());

                    // Uses the status code as the key into the owner status list to get the text
                    // shown as the receipt status.
                    String status = Utils.statusListOwner().get(mValues.get(position).getStatus());

                    myAssignHolder.orderReceiptStatus.setText(status);

                    myAssignHolder.orderId.setText(mValues.get(position).getNumber());

                    // The raw amount is shown as String.valueOf gives it, with no currency or
                    // number formatting.
                    String amount = String.valueOf(mValues.get(position).getAmount());

                    myAssignHolder.orderCost.setText(amount);

                    myAssignHolder.orderDate.setText(date);

                    myAssignHolder.orderType.setText( mValues.get(position).getService().getName());

                    // Joins the vehicle make and model with one space, for example make "A" and
                    // model "B" gives "A B".
                    myAssignHolder.vehicleName.setText( mValues.get(position).getVehicle().getMake().getName()+" "+ mValues.get(position).getVehicle().getModel().getName());

                    Picasso.with(mActivity).load(mValues.get(position).getService().getIcon_small_url()).into(myAssignHolder.serviceImage);

                    // With no mechanic, the name is empty and the picture the placeholder.
                    if (mValues.get(position).getMechanic() != null) {
                        myAssignHolder.orderMech.setText(mValues.get(position).getMechanic().getName());

                        Picasso.with(mActivity).load(mValues.get(position).getMechanic().getPicture()).into(myAssignHolder.orderUserImg);

                    } else {
                        myAssignHolder.orderMech.setText("");
                        Picasso.with(mActivity).load(R.drawable.user_placeholder).into(myAssignHolder.orderUserImg);
                    }

                    if (mValues.get(position).getService().getSegment().getId().equals("1")) {
                        Picasso.with(mActivity).load(R.drawable.car_icon_list).into(myAssignHolder.segmentImage);
                    }else {
                        Picasso.with(mActivity).load(R.drawable.bike_icon_list).into(myAssignHolder.segmentImage);
                    }

                    
                    // Routes the tap by status: 1, 3, 4, 5, 11 and 12 go to the new-request
                    // callback, 6, 7, 9 and 10 to the past-request callback, and 2 and 8 to the
                    // ongoing callback. Any other code matches no branch and the tap does nothing.
                    myAssignHolder.statusButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (null != mListener) {
                                if (mValues.get(position).getStatus() == 1 || mValues.get(position).getStatus() == 3 || mValues.get(position).getStatus() == 4 || mValues.get(position).getStatus() == 5 || mValues.get(position).getStatus() == 11 || mValues.get(position).getStatus() == 12) {
                                    mListener.onNewRequestListFragmentInteraction(mValues.get(position));
                                } else if (mValues.get(position).getStatus() == 6 || mValues.get(position).getStatus() == 7 || mValues.get(position).getStatus() == 9 || mValues.get(position).getStatus() == 10) {
                                        mListener.onPastRequestListFragmentInteraction(mValues.get(position));
                                    }  else if (mValues.get(position).getStatus() == 2 || mValues.get(position).getStatus() == 8) {

                                        mListener.onOngoingListFragmentInteraction(mValues.get(position));
                                    }
                            }
                        }
                    });
                }

            }
    }

    /**
     * Reports one row when the list is null or empty, so the placeholder can appear; for example,
     * 0 items gives 1 row and 3 items give 3 rows.
     */
    @Override
    public int getItemCount() {
        return (null != mValues && mValues.size() > 0) ? mValues.size() : 1;
    }
    
    /**
     * Must agree with getItemCount: when the list is empty, the single reported row is position 0,
     * and it gets the empty type without the list being read.
     */
    @Override
    public int getItemViewType(int position) {
        int viewType;
        if (mValues != null && mValues.size() > 0) {
            
            // Statuses 1, 5 and 12 use the new-request layout; for example, status 3 falls to the
            // assigned layout here.
            if (mValues.get(position).getStatus() == 1 || mValues.get(position).getStatus() == 5 || mValues.get(position).getStatus() == 12) {
                viewType = VIEW_TYPE_NON_EMPTY_LIST;
            } else {
                viewType = VIEW_TYPE_NON_EMPTY_LIST_ASSIGNED;
            }
        } else {
            viewType = VIEW_TYPE_EMPTY_LIST;
        }
        return viewType;
    }
    
    /**
     * notifyDataSetChanged rebinds every row and asks for the view types again, so an emptied list
     * switches to the placeholder row.
     */
    public void clear() {
        mValues.clear();
        notifyDataSetChanged();
    }

    /**
     * Appends to the end of the shared list, then redraws every row.
     */
    public void addAll(List<RequestPojo> list) {
        mValues.addAll(list);
        notifyDataSetChanged();
    }

    /**
     * A null item or a negative position is ignored without any change. A position greater than
     * the list size makes List.add throw IndexOutOfBoundsException.
     */
    public void addAt(int pos, RequestPojo item) {
        if(item != null && pos >= 0) {
            mValues.add(pos, item);
            notifyDataSetChanged();
        }
    }
    /**
     * Holder for the new-request card; it looks up its child views once here, so binding never
     * searches the layout again.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mIdView;
        public final TextView mDateView;
        public final TextView mAddressView;
        public final TextView mtypeView;
        public final TextView mAssignText;
        public final ImageView mIconView;
        public final ImageView assignsegmentImage;
        public final LinearLayout mAssignView;
        public final LinearLayout mLlview;
        public RequestPojo mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mIdView = (TextView) view.findViewById(R.id.assign_request_id);
            
            mDateView = (TextView) view.findViewById(R.id.assign_request_date);
            
            mAddressView = (TextView) view.findViewById(R.id.assign_address);

            mtypeView = (TextView) view.findViewById(R.id.assign_request_type_text);
            
            mAssignText =  (TextView)view.findViewById(R.id.assign_req);

            mIconView = (ImageView) view.findViewById(R.id.assign_request_type_icon);
            
            assignsegmentImage = (ImageView) view.findViewById(R.id.assign_segment_type_icon);
            
            mAssignView = (LinearLayout) view.findViewById(R.id.assign_req_button);
            
            mLlview = (LinearLayout) view.findViewById(R.id.req_card_new);

            // Applies the app-wide typeface to every text view on the card when the holder is
            // created, not on each bind.
            mIdView.setTypeface(MyApplication.getTypeFace());
            mDateView.setTypeface(MyApplication.getTypeFace());
            mAddressView.setTypeface(MyApplication.getTypeFace());
            mtypeView.setTypeface(MyApplication.getTypeFace());
            mAssignText.setTypeface(MyApplication.getTypeFace());
            
            
        }

        /**
         * Adds the displayed request number to the default description, which helps tell holders
         * apart in logs.
         */
        @Override
        public String toString() {
            return super.toString() + " '" + mIdView.getText() + "'";
        }
    }

    /**
     * Holder for the detailed order card shown for all statuses outside 1, 5 and 12.
     */
    public class ViewHolderAssigned extends RecyclerView.ViewHolder {

        public final View mView;
        public ImageView serviceImage;
        public ImageView segmentImage;
        public ImageView orderUserImg;
        public TextView orderId;
        public TextView orderDate;
        public TextView orderReceiptStatus;
        public TextView orderMech;
        public TextView orderCost;
        public TextView orderType, vehicleName;
        public LinearLayout statusButton;
        public LinearLayout mLlview;
        public TextView statusText;
        public RequestPojo mItem;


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


            // The card container whose background setTextColor swaps for each status.
            mLlview = (LinearLayout)view.findViewById(R.id.req_card);
            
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
     * Holder for the single placeholder row, whose message text is fixed when the holder is
     * created.
     */
    class EmptyListViewHolder extends RecyclerView.ViewHolder {

        TextView txtErrorMessage;

        public EmptyListViewHolder(View itemView) {
            super(itemView);

            txtErrorMessage = (TextView) itemView.findViewById(R.id.txtErrorMessage);
            // Shows the no-order-history string, read through the adapter's activity because this
            // is an inner class.
            txtErrorMessage.setText(mActivity.getResources().getString(R.string.no_order_history));
            txtErrorMessage.setTypeface(MyApplication.getTypeFace());
        }

    }
    /**
     * Styles a detailed card by status code: 1, 3, 4, 5, 11 and 12 hide the cost and set the
     * label, 6, 7, 9 and 10 show the cost and darken the button, 2 and 8 hide the cost, and any
     * other code hides the cost with the accent background.
     */
    void setTextColor ( ViewHolderAssigned mViewHolder, int status) {

        if ((status) == 1) {
            mViewHolder.orderReceiptStatus.setTextColor(ContextCompat.getColor(mActivity, R.color.alltext));
            // INVISIBLE keeps the cost view's space in the layout, so the card keeps its height
            // whether or not a cost is shown.
            mViewHolder.orderCost.setVisibility(View.INVISIBLE);
            mViewHolder.statusText.setText("Assign Request");
            mViewHolder.mLlview.setBackgroundResource(R.drawable.new_req_background);
        } else if ((status) == 3 || (status) == 4 || (status) == 11 || (status) == 12) {
            mViewHolder.orderReceiptStatus.setTextColor(ContextCompat.getColor(mActivity, R.color.alltext));
            mViewHolder.orderCost.setVisibility(View.INVISIBLE);
            mViewHolder.statusText.setText("Assign Request");
            mViewHolder.mLlview.setBackgroundResource(R.drawable.holo_rectangle_accent_color);
        } else if ((status) == 5) {
            mViewHolder.orderReceiptStatus.setTextColor(ContextCompat.getColor(mActivity, R.color.alltext));
            mViewHolder.orderCost.setVisibility(View.INVISIBLE);
            mViewHolder.statusText.setText("No Service");
            mViewHolder.mLlview.setBackgroundResource(R.drawable.no_service_background);
            
        } else if ((status) == 6) {
            mViewHolder.orderCost.setVisibility(View.VISIBLE);
            // Statuses 6 and 10 share the yellow status text, while 7 uses the delivered colour
            // and 9 uses red.
            mViewHolder.orderReceiptStatus.setTextColor(ContextCompat.getColor(mActivity, R.color.yellow));
            mViewHolder.statusButton.setBackgroundResource(R.drawable.selectable_background_black);
            mViewHolder.mLlview.setBackgroundResource(R.drawable.ongoing_service_background);

        } else if ((status) == 7) {
            mViewHolder.orderCost.setVisibility(View.VISIBLE);
            mViewHolder.orderReceiptStatus.setTextColor(ContextCompat.getColor(mActivity, R.color.deliveredcolor));
            mViewHolder.statusButton.setBackgroundResource(R.drawable.selectable_background_black);
            mViewHolder.mLlview.setBackgroundResource(R.drawable.holo_rectangle_accent_color);
        } else if ((status) == 2 || (status) == 8) {
            mViewHolder.orderReceiptStatus.setTextColor(ContextCompat.getColor(mActivity, R.color.alltext));
            mViewHolder.orderCost.setVisibility(View.INVISIBLE);
            // Statuses 2 and 8 share the ongoing background with status 6 but leave the status
            // button background unchanged.
            mViewHolder.mLlview.setBackgroundResource(R.drawable.ongoing_service_background);
        } else if ((status) == 9) {
            mViewHolder.orderCost.setVisibility(View.VISIBLE);
            mViewHolder.orderReceiptStatus.setTextColor(ContextCompat.getColor(mActivity, R.color.red));
            mViewHolder.statusButton.setBackgroundResource(R.drawable.selectable_background_black);
            mViewHolder.mLlview.setBackgroundResource(R.drawable.holo_rectangle_accent_color);
        } else if ((status) == 10) {
            mViewHolder.orderCost.setVisibility(View.VISIBLE);
            mViewHolder.orderReceiptStatus.setTextColor(ContextCompat.getColor(mActivity, R.color.yellow));
            mViewHolder.statusButton.setBackgroundResource(R.drawable.selectable_background_black);
            mViewHolder.mLlview.setBackgroundResource(R.drawable.holo_rectangle_accent_color);
        } else {
            // The fallback branch covers any status code not listed above and applies the default
            // text colour with a hidden cost.
            mViewHolder.orderReceiptStatus.setTextColor(ContextCompat.getColor(mActivity, R.color.alltext));
            mViewHolder.orderCost.setVisibility(View.INVISIBLE);
            mViewHolder.mLlview.setBackgroundResource(R.drawable.holo_rectangle_accent_color);
        }
    }
}
