/*
 * Shows scheduled requests in a RecyclerView. When the list is null or empty, it reports one item,
 * and that item uses the no_item_found layout with the no_order_history message. Each filled row
 * shows the request number, location address, formatted creation date, service name, a service
 * icon loaded by Picasso and a car or bike segment image. Tapping the assign button passes the
 * row's RequestPojo to the listener. clear, addAll and addAt edit the constructor's list in place
 * and refresh the whole view.
 */
package com.pelverel.pelverel_business.adapter;

import android.app.Activity;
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
 * {@link RecyclerView.Adapter} that can display a {@link RequestPojo} and makes a call to the
 * specified {@link OnListFragmentInteractionListener}.
 */
public class ScheduledRequestAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * This is the constructor's list itself, not a copy, so callers share it and the edit methods
     * below change it directly.
     */
    private final List<RequestPojo> mValues;
    private final OnListFragmentInteractionListener mListener;
    LogStore logger;
    String TAG = "OwnerNewRequestAdapter";
    private Activity mActivity;
    /**
     * getItemViewType picks EMPTY only when mValues is null or empty, so one list never mixes both
     * types.
     */
    private static final int VIEW_TYPE_EMPTY_LIST = 0;
    private static final int VIEW_TYPE_NON_EMPTY_LIST = 1;

    public ScheduledRequestAdapter(Activity mActivity,List<RequestPojo> items, OnListFragmentInteractionListener listener) {
        mValues = items;
        mListener = listener;
        this.mActivity = mActivity;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        View view;
        // Only the two declared types are matched; any other viewType leaves viewHolder null.
        switch (viewType) {
            case VIEW_TYPE_EMPTY_LIST:
                View viewEmptyList = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.no_item_found, parent, false);
                viewEmptyList.setTag("VIEW_EMPTY_LIST");
                viewHolder = new EmptyListViewHolder(viewEmptyList);
                break;
            case VIEW_TYPE_NON_EMPTY_LIST:
                view = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.fragment_scheduled_request_item, parent, false);
                view.setTag("VIEW_NON_EMPTY_LIST");
                viewHolder = new ViewHolder(view);
                break;

        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position)  {

        if (holder instanceof ViewHolder) {
        logger.printLog(TAG,"e","view holder ");
        final ViewHolder _holder = (ViewHolder)holder;
        // The item is stored on the holder so the click listener sends whatever is currently bound
        // to that holder.
        _holder.mItem = mValues.get(position);
        _holder.mIdView.setText(mValues.get(position).getNumber());

        _holder.mAddressView.setText(mValues.get(position).getLocation().getAddress());
        // The raw created_at_unix value is turned into display text by Utils.parseDateUnix.
        String date = Utils.getInstance(mActivity).parseDateUnix(mValues.get(position).getCreated_at_unix());
        _holder.mDateView.setText(date);
        _holder.mtypeView.setText(mValues.get(position).getService().getName());
        Picasso.with(mActivity)
                .load(mValues.get(position).getService().getIcon_small_url())
                .into(_holder.mIconView);

        // A segment id of exactly "1" shows the car icon; any other id string shows the bike icon.
        if(mValues.get(position).getService().getSegment().getId().equals("1")) {
            _holder.segmentImage.setImageResource(R.drawable.car_icon_list);
        }
        else{
            _holder.segmentImage.setImageResource(R.drawable.bike_icon_list);
        }

        // A new listener is set on every bind, replacing the one from the holder's previous item;
        // the null check lets the adapter run without a listener.
        _holder.mAssignView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    mListener.onNewRequestListFragmentInteraction(_holder.mItem);
                }
            }
        });

        } else if ( holder instanceof EmptyListViewHolder ) {


            logger.printLog(TAG,"e","Instance of EmptyListViewHolder");


        }
    }



    @Override
    public int getItemCount() {
        // A null or empty list reports 1 so the empty-state row appears; for example, an empty
        // list gives count 1 and type EMPTY at position 0.
        if(mValues!=null&&mValues.size()>0)
            return mValues.size();
        else
            return 1;
    }

    @Override
    public int getItemViewType(int _position) {
        // The type depends only on whether the list has items, never on _position.
        if (mValues != null && mValues.size() > 0) {
            return VIEW_TYPE_NON_EMPTY_LIST;
        } else {
            return VIEW_TYPE_EMPTY_LIST;
        }
    }


    class EmptyListViewHolder extends RecyclerView.ViewHolder {

            TextView txtErrorMessage;

            public EmptyListViewHolder(View itemView) {
                super(itemView);

                txtErrorMessage = (TextView) itemView.findViewById(R.id.txtErrorMessage);

                // The message is set once at creation because the empty row has nothing to bind.
                txtErrorMessage.setText(mActivity.getResources().getString(R.string.no_order_history));

                txtErrorMessage.setTypeface(MyApplication.getTypeFace());
    
            }
        }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mIdView,mDateView,mAddressView,mtypeView,mAssignText;
        public final ImageView mIconView,segmentImage;
        public final LinearLayout mAssignView;
        public RequestPojo mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mIdView = (TextView) view.findViewById(R.id.scheduled_request_id);
            mDateView = (TextView) view.findViewById(R.id.scheduled_request_date);
            mAddressView = (TextView) view.findViewById(R.id.scheduled_address);
            mtypeView = (TextView) view.findViewById(R.id.scheduled_request_type_text);
            mAssignText = (TextView) view.findViewById(R.id.scheduled_req);
            mIconView = (ImageView) view.findViewById(R.id.scheduled_request_type_icon);
            segmentImage = (ImageView) view.findViewById(R.id.assign_segment_type_icon);
            mAssignView = (LinearLayout) view.findViewById(R.id.scheduled_req_button);

            mIdView.setTypeface(MyApplication.getTypeFace());
            mDateView.setTypeface(MyApplication.getTypeFace());
            mAddressView.setTypeface(MyApplication.getTypeFace());
            mtypeView.setTypeface(MyApplication.getTypeFace());
            mAssignText.setTypeface(MyApplication.getTypeFace());

        }

        @Override
        public String toString() {
            // Appends the bound request number in quotes to the default holder description.
            return super.toString() + " '" + mIdView.getText() + "'";
        }
    }

    /**
     * Empties the shared list; getItemCount then returns 1, so the empty-state row shows after the
     * refresh.
     */
    public void clear() {
        mValues.clear();
        notifyDataSetChanged();
    }

    public void addAll(List<RequestPojo> list) {
        // Appends to the end and then redraws every row, not just the added ones.
        mValues.addAll(list);
        notifyDataSetChanged();
    }

    public void addAt(RequestPojo feedItem, int position) {
        // Null items and negative positions are ignored; other positions go to List.add, so with 3
        // items position 3 appends and position 4 throws IndexOutOfBoundsException.
        if (feedItem != null) {
            if (position >= 0) {
                mValues.add(position, feedItem);
                notifyDataSetChanged();
            }
        }
    }
}
