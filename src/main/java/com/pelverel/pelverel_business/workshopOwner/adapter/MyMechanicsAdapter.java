/*
 * Binds a list of mechanics to RecyclerView rows: each row shows the name, an optional
 * location-update time, a coloured status dot, a distance or current-request line, a photo, and
 * buttons that open the dialer or a map. A null or empty list becomes a single placeholder row.
 * That works because getItemCount and getItemViewType both check the list the same way, and
 * onCreateViewHolder then inflates the matching layout. The host context doubles as the click
 * listener. A row tap goes to onAssignMechanicClicked on AssignRequestActivity when a request is
 * set, or to onItemClickListener on MainActivityWorkshopOwner. The add, remove, clear and addAll
 * methods change the shared list and then notify the RecyclerView.
 */
package com.pelverel.pelverel_business.workshopOwner.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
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
import com.pelverel.pelverel_business.beans.MechanicList.MechanicListPojo;
import com.pelverel.pelverel_business.beans.RequestData.RequestPojo;
import com.pelverel.pelverel_business.utility.Utils;
import com.pelverel.pelverel_business.workshopOwner.AssignRequestActivity;
import com.pelverel.pelverel_business.workshopOwner.MainActivityWorkshopOwner;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class MyMechanicsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = MyMechanicsAdapter.class.getSimpleName();
    /**
     * getItemViewType returns one of these two codes and onCreateViewHolder switches on them. The
     * empty code applies to the whole list at once, never to a single row among others.
     */
    private static final int VIEW_TYPE_EMPTY_LIST = 0;
    private static final int VIEW_TYPE_NON_EMPTY_LIST = 1;
    LogStore logger;
    private ViewHolderItemClickListener viewHolderItemClickListener = null;
    // Data members
    private Context mContext;
    /**
     * Stored by reference from the constructor, so the mutators below also change the caller's
     * list.
     */
    private ArrayList<MechanicListPojo> mMechanicList;
    /**
     * The request being assigned. A row tap calls onAssignMechanicClicked only when this is
     * non-null and the host is AssignRequestActivity. requestUpdate replaces it.
     */
    RequestPojo mRequest;

    public MyMechanicsAdapter(Context _context, ArrayList<MechanicListPojo> _mechanicList, @Nullable RequestPojo request) {
        mContext = _context;
        mMechanicList = _mechanicList;
        mRequest = request;
        // The host context must implement ViewHolderItemClickListener, or this cast throws
        // ClassCastException. A null context yields a null listener, and then taps do nothing.
        viewHolderItemClickListener = (ViewHolderItemClickListener) _context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        Log.d(TAG, "OnCreateViewHolder: " + viewType);
        // getItemViewType returns only these two codes, so each call inflates one of the two
        // layouts.
        switch (viewType) {
            case VIEW_TYPE_EMPTY_LIST:
                View viewEmptyList = LayoutInflater.from(parent.getContext()).inflate(R.layout.no_item_found, parent, false);
                viewEmptyList.setTag("VIEW_EMPTY_LIST");
                viewHolder = new EmptyListViewHolder(viewEmptyList);
                break;
            case VIEW_TYPE_NON_EMPTY_LIST:
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mechanic_list_item, parent, false);
                view.setTag("VIEW_NON_EMPTY_LIST");
                viewHolder = new MechanicsViewHolder(view);
                break;

        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder _holder, final int position) {
        // Indexing by position stays in range because this holder type is created only while the
        // list is non-empty, and getItemCount then equals its size. Every change must go through
        // this adapter's notify calls to keep that true.
        if (_holder instanceof MyMechanicsAdapter.MechanicsViewHolder) {
            Log.i(TAG, "Instance of MechanicViewHolder");
            final MechanicsViewHolder mechanicsViewHolder = (MechanicsViewHolder) _holder;
            if (mMechanicList != null && mMechanicList.size() > 0) {
                final MechanicListPojo mechanic = mMechanicList.get(position);
                mechanicsViewHolder.mechanicName.setText(mechanic.getName());
                // The timestamp is compared as text. The literal "false" hides the label, and any
                // other value is shown after the location_update_tag string. The location and its
                // timestamp must both be non-null here.
                if (mechanic.getLocation().getLocation_updated_at().equals("false")) {
                    mechanicsViewHolder.tv_last_update.setVisibility(View.GONE);
                } else {
                    mechanicsViewHolder.tv_last_update.setVisibility(View.VISIBLE);
                    mechanicsViewHolder.tv_last_update.setText(mContext.getResources().getString(R.string.location_update_tag) + " " + mechanic.getLocation().getLocation_updated_at());
                }
                // The status dot has three cases: offline gives red, online and available gives
                // green, and online but busy gives orange.
                if (!mechanic.getStatus().getOnline()) {
                    mechanicsViewHolder.mechanicLocation.setText("(offline)");
                    mechanicsViewHolder.mechanicStatus.setImageResource(R.drawable.ellipse_red);
                } else if (mechanic.getStatus().getOnline() && mechanic.getStatus().getAvailable()) {

                    // On the assign screen, an available mechanic shows the distance's display
                    // text, or an empty line when either distance level is null. Other screens
                    // show a fixed availability label instead.
                    if (mContext instanceof AssignRequestActivity) {

                        if (mechanic.getDistance() != null && mechanic.getDistance().getDistance() != null) {
                            mechanicsViewHolder.mechanicLocation.setText(mechanic.getDistance().getDistance().getDisplay());
                        } else {
                            mechanicsViewHolder.mechanicLocation.setText("");
                        }

                    } else {
                        mechanicsViewHolder.mechanicLocation.setText("(Available for requests)");
                    }
                    mechanicsViewHolder.mechanicStatus.setImageResource(R.drawable.ellipse_green);
                } else if (mechanic.getStatus().getOnline() && !mechanic.getStatus().getAvailable()) {
                    // Only the first current request is read. Its number is kept when its status
                    // is above 0, and a status above 1 also appends the owner status label.
                    // Example: a first request numbered R12 with status 3 gives "R12(label for
                    // 3)", status 1 gives "R12", and status 0 or no requests gives an empty line.
                    int mLastStatusMax = 0;
                    String lastRequestNumber = "";
                    // No branch hides this view, so setting VISIBLE here keeps a recycled row
                    // consistent.
                    mechanicsViewHolder.mechanicLocation.setVisibility(View.VISIBLE);
                    if (mechanic.getCurrent_requests().size() > 0) {
                        if (mLastStatusMax < mechanic.getCurrent_requests().get(0).getStatus()) {
                            mLastStatusMax = mechanic.getCurrent_requests().get(0).getStatus();
                            lastRequestNumber = mechanic.getCurrent_requests().get(0).getNumber();
                        }
                    }
                    if (mLastStatusMax > 1) {
                        // The label is looked up in Utils.statusListOwner() by the numeric status
                        // code.
                        lastRequestNumber += "(" + Utils.statusListOwner().get(mLastStatusMax) + ")";
                    }
                    // Distance goes on the first line and the request on the second. With no
                    // distance, only the request shows.
                    if (mContext instanceof AssignRequestActivity) {
                        if (mechanic.getDistance() != null && mechanic.getDistance().getDistance() != null) {
                            mechanicsViewHolder.mechanicLocation.setText(mechanic.getDistance().getDistance().getDisplay() + "\n" + lastRequestNumber);
                        } else {
                            mechanicsViewHolder.mechanicLocation.setText(lastRequestNumber);
                        }

                    } else {
                        mechanicsViewHolder.mechanicLocation.setText(lastRequestNumber);
                    }
                    mechanicsViewHolder.mechanicStatus.setImageResource(R.drawable.ellipse_orange);
                }
                // A null or empty picture shows the placeholder.
                if (mechanic.getPicture() != null && mechanic.getPicture().length() > 0) {
                    // Picasso loads the image asynchronously into the view. Loading the
                    // placeholder in the else branch replaces any photo a recycled row still
                    // holds.
                    Picasso.with(mContext).load(mechanic.getPicture()).into(mechanicsViewHolder.mechanicPic);
                } else {
                    Picasso.with(mContext).load(R.drawable.user_placeholder).into(mechanicsViewHolder.mechanicPic);
                }
                // The row's position at tap time is reported.
                mechanicsViewHolder.parentContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Hosts other than these two activities get no callback. On the assign
                        // screen with a null request, the tap also does nothing.
                        if (viewHolderItemClickListener != null) {
                            if (mContext instanceof AssignRequestActivity && mRequest != null) {
                                logger.printLog(TAG, "e", "Assign activity");
                                // getAdapterPosition is used instead of the bound position,
                                // because notifyItemRemoved shifts the later rows without
                                // rebinding them. That would leave the captured position stale.
                                viewHolderItemClickListener.onAssignMechanicClicked(v, mechanicsViewHolder.getAdapterPosition(), mechanic, mRequest);
                            } else if (mContext instanceof MainActivityWorkshopOwner) {
                                viewHolderItemClickListener.onItemClickListener(v, mechanicsViewHolder.getAdapterPosition(), mechanic);
                            }
                        }
                    }
                });

                mechanicsViewHolder.ll_call.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The prefix and number are joined as they are. ACTION_DIAL only opens the
                        // dialer with the number filled in and places no call.
                        String number = (mechanic.getMobile_prefix() + mechanic.getMobile());
                        Intent callIntent = new Intent(Intent.ACTION_DIAL);
                        callIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        callIntent.setData(Uri.parse("tel:" + number));
                        mContext.startActivity(callIntent);
                    }
                });

                mechanicsViewHolder.ll_loc_call.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mechanic.getLocation() != null) {
                            // A NaN coordinate skips the map. The geo URI repeats the point as its
                            // q query so the map marks it, for example 12.5 and 77.6 give
                            // geo:12.5,77.6?q=12.5,77.6.
                            if (!Double.isNaN(mechanic.getLocation().getLatitude()) &&
                                    !Double.isNaN(mechanic.getLocation().getLongitude())) {
                                Uri gmmIntentUri = Uri.parse("geo:" + mechanic.getLocation().getLatitude() + "," + mechanic.getLocation().getLongitude() + "?q=" + mechanic.getLocation().getLatitude() + "," + mechanic.getLocation().getLongitude());

                                // Create an Intent from gmmIntentUri. Set the action to ACTION_VIEW
                                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                                // Make the Intent explicit by setting the Google Maps package
                                mapIntent.setPackage("com.google.android.apps.maps");

                                // Attempt to start an activity that can handle the Intent
                                if (mapIntent.resolveActivity(mContext.getPackageManager()) != null) {
                                    // Reached only when resolveActivity finds a handler. Without
                                    // the maps app the tap does nothing instead of throwing
                                    // ActivityNotFoundException.
                                    mContext.startActivity(mapIntent);
                                }
                            }
                        }
                    }
                });
            }
        } else if (_holder instanceof EmptyListViewHolder) {
            Log.i(TAG, "Instance of EmptyListViewHolder");
            EmptyListViewHolder holder = (EmptyListViewHolder) _holder;
            holder.txtErrorMessage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (viewHolderItemClickListener != null) {
                        // A placeholder tap reports position -1 and a null mechanic, so listeners
                        // must allow for a null mechanic.
                        viewHolderItemClickListener.onItemClickListener(v, -1, null);
                    }
                }
            });
        }

    }

    @Override
    public int getItemCount() {
        // Never below 1, so the placeholder row always has a slot. A null or empty list gives 1,
        // and three mechanics give 3.
        int count = 1;
        if (mMechanicList != null && mMechanicList.size() > 0) {
            count = mMechanicList.size();
        }
        return count;
    }

    @Override
    public int getItemViewType(int _position) {
        int viewType;
        // The type depends only on whether the list has items, never on _position, so all rows
        // share one type.
        if (mMechanicList != null && mMechanicList.size() > 0) {
            viewType = VIEW_TYPE_NON_EMPTY_LIST;
        } else {
            viewType = VIEW_TYPE_EMPTY_LIST;
        }
        Log.d(TAG, "View Type: " + viewType);
        return viewType;
    }

    /**
     * Accepts any _pos from 0 up to the list size, where the size means appending at the end. A
     * null list or null mechanic is ignored. It does a full refresh because the first insert also
     * replaces the placeholder row.
     */
    public void addMechanic(int _pos, MechanicListPojo _mechanic) {
        if (mMechanicList != null && _mechanic != null && _pos >= 0) {
            mMechanicList.add(_pos, _mechanic);
            notifyDataSetChanged();
        }
    }

    public void removeMechanic(int _pos) {
        if (mMechanicList != null && _pos >= 0 && _pos < mMechanicList.size()) {
            mMechanicList.remove(_pos);
            // The last mechanic gives way to the placeholder row, which keeps the count at 1.
            if (mMechanicList.isEmpty())
                notifyDataSetChanged();
            else
                notifyItemRemoved(_pos);
        }
    }

    /**
     * clear and addAll do no null check, so the adapter must have been built with a non-null list.
     * After clear, the placeholder row shows.
     */
    public void clear() {
        mMechanicList.clear();
        notifyDataSetChanged();
    }

    /**
     * Row taps read mRequest at tap time, so the new request applies to the next tap. The refresh
     * rebinds every row.
     */
    public void requestUpdate(RequestPojo item) {
        mRequest = item;
        notifyDataSetChanged();
    }

    public void addAll(List<MechanicListPojo> list) {
        mMechanicList.addAll(list);
        notifyDataSetChanged();
    }

    /**
     * Implemented by the host context. onItemClickListener also receives -1 and a null mechanic
     * from the placeholder row.
     */
    public interface ViewHolderItemClickListener {
        void onItemClickListener(View _view, int _listItemPostion, MechanicListPojo _mechanic);

        void onAssignMechanicClicked(View _view, int _listItemPostion, MechanicListPojo _mechanic, RequestPojo _request);
    }

    /**
     * Looks up every row view once per inflated layout and applies the app typeface.
     * onBindViewHolder then only fills in contents and listeners.
     */
    class MechanicsViewHolder extends RecyclerView.ViewHolder {

        LinearLayout parentContainer, container, ll_call, ll_loc_call;
        CircleImageView mechanicPic;
        ImageView mechanicStatus, ivCall_action;
        TextView mechanicName, mechanicLocation, tv_last_update;

        public MechanicsViewHolder(View itemView) {
            super(itemView);
            parentContainer = (LinearLayout) itemView.findViewById(R.id.parent_item_container_mechanic);
            container = (LinearLayout) itemView.findViewById(R.id.item_container_mechanics);
            ll_call = (LinearLayout) itemView.findViewById(R.id.ll_action_call);
            ll_loc_call = (LinearLayout) itemView.findViewById(R.id.ll_loc_call);
            mechanicPic = (CircleImageView) itemView.findViewById(R.id.iv_mechanic);
            mechanicStatus = (ImageView) itemView.findViewById(R.id.iv_mechanic_status);
            mechanicName = (TextView) itemView.findViewById(R.id.tv_mechanic_name);
            mechanicLocation = (TextView) itemView.findViewById(R.id.tv_distance);
            tv_last_update = (TextView) itemView.findViewById(R.id.tv_last_update);

            ivCall_action = (ImageView) itemView.findViewById(R.id.iv_call_action);


            // The name alone is bold. The other two labels use the plain app typeface.
            mechanicName.setTypeface(MyApplication.getTypeFace(), Typeface.BOLD);
            mechanicLocation.setTypeface(MyApplication.getTypeFace());
            tv_last_update.setTypeface(MyApplication.getTypeFace());
        }

    }

    /**
     * The placeholder row. Its message view only gets a tap handler, and its text comes from the
     * no_item_found layout.
     */
    class EmptyListViewHolder extends RecyclerView.ViewHolder {
        TextView txtErrorMessage;

        public EmptyListViewHolder(View itemView) {
            super(itemView);
            txtErrorMessage = (TextView) itemView.findViewById(R.id.txtErrorMessage);
            txtErrorMessage.setTypeface(MyApplication.getTypeFace());
        }
    }
}
