package com.pelverel.pelverel_business.adapter;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelverel.pelverel_business.MyApplication;
import com.pelverel.pelverel_business.R;
import com.pelverel.pelverel_business.utility.Constants;

import org.json.JSONArray;

/**
 * Binds check-list entries from a JSONArray. Each element is read as an object with "name" and,
 * when sellable, "cost".
 */
public class CheckListAdapter extends RecyclerView.Adapter<CheckListAdapter.ViewHolder> {

    private JSONArray mItems; /* Array of check-list item objects */
    private Activity mActivity;
    private Fragment fragment;

    // Provide a suitable constructor (depends on the kind of dataset)
    public CheckListAdapter(JSONArray myDataset, Activity activity)
    {
        //setup data-set to binding
        mItems = myDataset;
        mActivity = activity;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public CheckListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.check_list_item, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position)
    {
        // A non-object element makes optJSONObject return null. The resulting exception is caught,
        // and that row keeps what it showed before.
        try
        {
            /* Alternate row background colours */
            if ( position%2 == 0 )
                viewHolder.ll_item_container.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.colorPrimary));
            else
                viewHolder.ll_item_container.setBackgroundColor(ContextCompat.getColor(mActivity,R.color.divider));

            viewHolder.checklist_name.setText(mItems.optJSONObject(position).optString("name"));
            // The price area is hidden first, so a recycled row does not keep a visible price when
            // sellable is off.
            viewHolder.ll_right.setVisibility(View.GONE);
            if ( Constants.sellable ) {
                viewHolder.ll_right.setVisibility(View.VISIBLE);
                viewHolder.checklist_price.setText(mItems.optJSONObject(position).optString("cost"));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    // Return the size of mItems (invoked by the layout manager)
    @Override
    public int getItemCount()
    {
        // A null array shows as an empty list instead of failing.
        return (mItems != null) ? mItems.length() : 0;
    }

    /* update list data */
    public void adapterListDataChange(JSONArray mNewList)
    {
        try
        {
            // The passed array replaces the reference without copying, so later changes to it
            // appear on the next bind.
            mItems = mNewList;
            notifyDataSetChanged();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and you provide access to all the views for a data item in a view holder
    class ViewHolder extends RecyclerView.ViewHolder
    {
        public TextView checklist_name,checklist_price;
        public LinearLayout ll_right;
        public LinearLayout ll_item_container;

        public ViewHolder(final View itemView)
        {
            super(itemView);
            checklist_name = (TextView) itemView.findViewById(R.id.tv_checklist_item_name);
            checklist_price = (TextView) itemView.findViewById(R.id.tv_checklist_item_price);
            checklist_name.setTypeface(MyApplication.getTypeFace());
            checklist_price.setTypeface(MyApplication.getTypeFace());
            ll_right = (LinearLayout) itemView.findViewById(R.id.ll_right);
            ll_item_container = (LinearLayout) itemView.findViewById(R.id.ll_item_container);

        }
    }

}
