/*
 * Shows a workshop owner's service requests as cards in a RecyclerView, or a single "no ongoing
 * request" row when the list is null or empty. getItemCount and getItemViewType agree on that
 * choice, so onCreateViewHolder builds either a full request card or the empty-message row.
 * onBindViewHolder fills a card from its RequestPojo and calls setTextColor to style it by status
 * code. A click on the card's status button sends the request to one of three listener callbacks,
 * picked by the same status code. clear and addAll change the list passed to the constructor,
 * since the adapter keeps that reference rather than a copy.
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
import com.pelverel.pelverel_business.MyApplication;
import com.pelverel.pelverel_business.R;
import com.pelverel.pelverel_business.beans.RequestData.RequestPojo;
import com.pelverel.pelverel_business.utility.SharedPreferenceManager;
import com.pelverel.pelverel_business.utility.Utils;
import com.pelverel.pelverel_business.workshopOwner.OnListFragmentInteractionListener;

import java.util.List;

public class OwnerOngoingRequestAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{

    /**
     * The adapter keeps a reference to the caller's list, so changes made through clear/addAll are
     * also seen by the caller.
     */
    private final List<RequestPojo> mValues;
    private final OnListFragmentInteractionListener mListener;
    /**
     * View type codes returned by getItemViewType and switched on in onCreateViewHolder; each must
     * map to exactly one layout there.
     */
    private static final int VIEW_TYPE_EMPTY_LIST = 0;
    private static final int VIEW_TYPE_NON_EMPTY_LIST = 1;
    /**
     * Used for resources, colors, shared preferences, Utils and Picasso, and read by the inner
     * EmptyListViewHolder when it is built.
     */
    Context mActivity;

    public OwnerOngoingRequestAdapter ( Context activity, List <RequestPojo> items , OnListFragmentInteractionListener listener )
    {
        mValues = items;
        mListener = listener;
        mActivity = activity;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder ( ViewGroup parent , int viewType )
    {
        // Stays null only for a view type other than the two constants, which getItemViewType
        // never returns.
        RecyclerView.ViewHolder viewHolder = null;
        switch ( viewType )
        {
            case VIEW_TYPE_EMPTY_LIST :
            {

                View viewEmptyList = LayoutInflater.from ( parent.getContext () )
                        .inflate ( R.layout.no_item_found, parent, false );
                // Tags let code holding only the root view tell the two row kinds apart.
                viewEmptyList.setTag ( "VIEW_EMPTY_LIST" );

                viewHolder = new EmptyListViewHolder ( viewEmptyList );
            }
            break;

            case VIEW_TYPE_NON_EMPTY_LIST :
            {
                View view = LayoutInflater.from ( parent.getContext () ).inflate ( R.layout.my_order_item, parent, false );
                view.setTag ( "VIEW_NON_EMPTY_LIST" );

                viewHolder = new ViewHolder ( view );
            }
            break;
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder ( RecyclerView.ViewHolder holder , final int position )
    {

        if ( holder instanceof ViewHolder )
        {
            final ViewHolder viewHolder = ( ViewHolder ) holder;
            // The item is stored before the null check, so a null entry leaves mItem null and the
            // card's widgets unbound.
            viewHolder.mItem = mValues.get ( position );

            if ( mValues.get ( position ) != null )
            {

                viewHolder.statusText.setText ( "View Details" );
                // Background, cost visibility and status colour are set before the text fields;
                // see setTextColor for the per-status styling.
                setTextColor ( viewHolder, mValues.get ( position ).getStatus () );
                // Formats the request's creation time, given in Unix time, into display text
                // through the shared Utils instance.
                String date = Utils.getInstance ( mActivity ).parseDateUnix ( mValues.get ( position ).getCreated_at_unix () );
                String s;
                // A scheduled request shows "Request Scheduled" whatever its status; otherwise the
                // label for the status code comes from the owner table or the general table,
                // depending on the role stored in shared preferences.
                if ( mValues.get ( position ).isScheduled () )
                    s = "Request Scheduled";
                else
                {
                    if ( SharedPreferenceManager.isWorkShopOwner ( mActivity ) )
                        s = Utils.statusListOwner ().get ( mValues.get ( position ).getStatus () );
                    else
                        s = Utils.statusList ().get ( mValues.get ( position ).getStatus () );
                }
                viewHolder.orderReceiptStatus.setText (s);
                viewHolder.orderId.setText ( mValues.get ( position ).getNumber () );
                // String concatenation turns the amount into text, so setText shows it directly
                // instead of treating an int as a string resource id.
                viewHolder.orderCost.setText ( "" + mValues.get ( position ).getAmount () );
                viewHolder.orderDate.setText ( date );
                viewHolder.orderType.setText ( mValues.get ( position ).getService ().getName () );
                viewHolder.orderMech.setText ( mValues.get ( position ).getMechanic ().getName () );
                viewHolder.vehicleName.setText ( mValues.get ( position ).getVehicle ().getMake ().getName () + " " + mValues.get ( position ).getVehicle ().getModel ().getName () );

                Picasso.with ( mActivity ).load ( mValues.get ( position ).getService ().getIcon_small_url () ).into ( viewHolder.serviceImage );

                // Segment id "1" gets the car icon and "2" the bike icon; any other id loads no
                // segment icon.
                if ( mValues.get ( position ).getService ().getSegment ().getId ().equals ( "1" ) )
                    Picasso.with ( mActivity ).load ( R.drawable.car_icon_list ).into ( viewHolder.segmentImage );
                else if ( mValues.get ( position ).getService ().getSegment ().getId ().equals ( "2" ) )
                    Picasso.with ( mActivity ).load ( R.drawable.bike_icon_list ).into ( viewHolder.segmentImage );

                Picasso.with ( mActivity ).load ( mValues.get ( position ).getMechanic ().getPicture () ).into ( viewHolder.orderUserImg );

                viewHolder.statusButton.setOnClickListener ( new View.OnClickListener ()
                {
                    @Override
                    public void onClick ( View v )
                    {
                        // The callback is skipped when no listener was given, so a click then does
                        // nothing.
                        if ( null != mListener )
                        {
                            // Routes by status: 1, 3, 4, 5 and 11 open as new requests, 6, 7, 9
                            // and 10 as past requests, and 2 and 8 as ongoing ones. For example,
                            // status 8 calls onOngoingListFragmentInteraction. Any other code,
                            // such as 12, matches no branch and calls no callback.
                            if ( mValues.get ( position ).getStatus () == 1 || mValues.get ( position ).getStatus () == 3 || mValues.get ( position ).getStatus () == 4
                                    || mValues.get ( position ).getStatus () == 5 || mValues.get ( position ).getStatus () == 11 )
                                mListener.onNewRequestListFragmentInteraction ( mValues.get ( position ) );
                            else if ( mValues.get ( position ).getStatus () == 6 || mValues.get ( position ).getStatus () == 7 || mValues.get ( position ).getStatus () == 9
                                    || mValues.get ( position ).getStatus () == 10 )
                                mListener.onPastRequestListFragmentInteraction ( mValues.get ( position ) );
                            else if ( mValues.get ( position ).getStatus () == 2 || mValues.get ( position ).getStatus () == 8 )
                                mListener.onOngoingListFragmentInteraction ( mValues.get ( position ) );
                        }
                    }
                } );
            }


        }
        else if ( holder instanceof EmptyListViewHolder )
        {

        }

    }


    @Override
    public int getItemCount ()
    {
        // An empty or null list still reports one item so that the empty-message row has a slot to
        // show in.
        return mValues != null && mValues.size () > 0 ? mValues.size () : 1;
    }

    @Override
    public int getItemViewType ( int position )
    {
        // The view type depends only on whether the list has items, not on the position, so every
        // row in a non-empty list is a request card.
        return mValues != null && mValues.size () > 0 ? VIEW_TYPE_NON_EMPTY_LIST : VIEW_TYPE_EMPTY_LIST;
    }


    public void clear ()
    {
        // Throws if the adapter was built with a null list; notifyDataSetChanged then redraws the
        // view, which falls back to the empty row when nothing is left.
        mValues.clear ();
        notifyDataSetChanged ();
    }

    // Add a list of items
    public void addAll ( List <RequestPojo> list )
    {
        // Appends after the existing items and redraws the whole list rather than notifying a
        // ranged insert.
        mValues.addAll ( list );
        notifyDataSetChanged ();
    }

    /**
     * Looks up each card widget once and sets the app typeface at creation, so binding a recycled
     * card only changes its contents.
     */
    public class ViewHolder extends RecyclerView.ViewHolder
    {
        public final View mView;
        public RequestPojo mItem;
        public ImageView serviceImage, segmentImage, orderUserImg;
        public TextView orderId, orderDate, orderReceiptStatus, orderMech, orderCost, orderType, statusText, vehicleName;
        public LinearLayout statusButton, mLlview;

        public ViewHolder ( View view )
        {
            super ( view );
            mView = view;


            serviceImage = ( ImageView ) view.findViewById ( R.id.request_type_icon );
            segmentImage = ( ImageView ) view.findViewById ( R.id.segment_type_icon );
            orderUserImg = ( ImageView ) view.findViewById ( R.id.req_user_img );
            orderId = ( TextView ) view.findViewById ( R.id.request_id );
            orderDate = ( TextView ) view.findViewById ( R.id.request_date );
            orderReceiptStatus = ( TextView ) view.findViewById ( R.id.receipt_status );
            orderMech = ( TextView ) view.findViewById ( R.id.req_user_name );
            orderCost = ( TextView ) view.findViewById ( R.id.req_cost );
            orderType = ( TextView ) view.findViewById ( R.id.order_request_type_text );
            vehicleName = ( TextView ) view.findViewById ( R.id.order_request_vehicle_name );
            statusButton = ( LinearLayout ) view.findViewById ( R.id.status_button );
            statusText = ( TextView ) view.findViewById ( R.id.status_text );

            // The card's outer layout, whose background setTextColor swaps for each status.
            mLlview = ( LinearLayout ) view.findViewById ( R.id.req_card );

            orderId.setTypeface ( MyApplication.getTypeFace () );
            orderDate.setTypeface ( MyApplication.getTypeFace () );
            orderReceiptStatus.setTypeface ( MyApplication.getTypeFace () );
            orderMech.setTypeface ( MyApplication.getTypeFace () );
            orderCost.setTypeface ( MyApplication.getTypeFace () );
            orderType.setTypeface ( MyApplication.getTypeFace () );
            statusText.setTypeface ( MyApplication.getTypeFace () );
            vehicleName.setTypeface ( MyApplication.getTypeFace () );


        }

        @Override
        public String toString ()
        {
            // Adds the bound request number to the default description, which helps when logging
            // holders.
            return super.toString () + " '" + orderId.getText () + "'";
        }
    }

    /**
     * Non-static so it can read the outer mActivity for the message string; its text never
     * changes, so onBindViewHolder has nothing to do for it.
     */
    class EmptyListViewHolder extends RecyclerView.ViewHolder
    {
        TextView txtErrorMessage;

        public EmptyListViewHolder ( View itemView )
        {
            super ( itemView );
            txtErrorMessage = ( TextView ) itemView.findViewById ( R.id.txtErrorMessage );
            txtErrorMessage.setText ( mActivity.getResources ().getString ( R.string.no_ongoing_request ) );
            txtErrorMessage.setTypeface ( MyApplication.getTypeFace () );
        }
    }

    /**
     * Styles a card by status. Statuses 6, 7, 9 and 10 show the cost, give the status button the
     * black selectable background and colour the status text (yellow for 6 and 10, the delivered
     * colour for 7, red for 9). Every other status hides the cost with INVISIBLE, which keeps its
     * space in the layout, and uses the default text colour. For example, status 7 gives a visible
     * cost, delivered-coloured status text, the black button and the accent rectangle card.
     */
    void setTextColor ( ViewHolder holder , int status )
    {
        // Statuses 2 and 8 are the ones the click handler treats as ongoing; they get the ongoing
        // background.
        if ( status == 2 || status == 8 )
        {
            holder.orderReceiptStatus.setTextColor ( ContextCompat.getColor ( mActivity, R.color.alltext ) );
            holder.orderCost.setVisibility ( View.INVISIBLE );
            holder.mLlview.setBackgroundResource ( R.drawable.ongoing_service_background );
        }
        else if ( status == 1 || status == 12 )
        {
            holder.orderReceiptStatus.setTextColor ( ContextCompat.getColor ( mActivity, R.color.alltext ) );
            holder.orderCost.setVisibility ( View.INVISIBLE );
            holder.mLlview.setBackgroundResource ( R.drawable.new_req_background );

        }
        else if ( status == 3 || status == 4 || status == 11 )
        {
            holder.orderReceiptStatus.setTextColor ( ContextCompat.getColor ( mActivity, R.color.alltext ) );
            holder.orderCost.setVisibility ( View.INVISIBLE );
            holder.mLlview.setBackgroundResource ( R.drawable.holo_rectangle_accent_color );
        }

        else if ( status == 5 )
        {
            holder.orderReceiptStatus.setTextColor ( ContextCompat.getColor ( mActivity, R.color.alltext ) );
            holder.orderCost.setVisibility ( View.INVISIBLE );
            holder.mLlview.setBackgroundResource ( R.drawable.no_service_background );
        }
        else if ( status == 6 )
        {
            holder.orderCost.setVisibility ( View.VISIBLE );
            holder.orderReceiptStatus.setTextColor ( ContextCompat.getColor ( mActivity, R.color.yellow ) );
            holder.statusButton.setBackgroundResource ( R.drawable.selectable_background_black );
            holder.mLlview.setBackgroundResource ( R.drawable.ongoing_service_background );
        }

        else if ( status == 7 )
        {
            holder.orderCost.setVisibility ( View.VISIBLE );
            holder.orderReceiptStatus.setTextColor ( ContextCompat.getColor ( mActivity, R.color.deliveredcolor ) );
            holder.statusButton.setBackgroundResource ( R.drawable.selectable_background_black );
            holder.mLlview.setBackgroundResource ( R.drawable.holo_rectangle_accent_color );
        }

        else if ( status == 9 )
        {
            holder.orderCost.setVisibility ( View.VISIBLE );
            holder.orderReceiptStatus.setTextColor ( ContextCompat.getColor ( mActivity, R.color.red ) );
            holder.statusButton.setBackgroundResource ( R.drawable.selectable_background_black );
            holder.mLlview.setBackgroundResource ( R.drawable.holo_rectangle_accent_color );
        }
        else if ( status == 10 )
        {
            holder.orderCost.setVisibility ( View.VISIBLE );
            holder.orderReceiptStatus.setTextColor ( ContextCompat.getColor ( mActivity, R.color.yellow ) );
            holder.statusButton.setBackgroundResource ( R.drawable.selectable_background_black );
            holder.mLlview.setBackgroundResource ( R.drawable.holo_rectangle_accent_color );
        }
        else
        {
            holder.orderReceiptStatus.setTextColor ( ContextCompat.getColor ( mActivity, R.color.alltext ) );
            holder.orderCost.setVisibility ( View.INVISIBLE );
            holder.mLlview.setBackgroundResource ( R.drawable.holo_rectangle_accent_color );
        }
    }

}
