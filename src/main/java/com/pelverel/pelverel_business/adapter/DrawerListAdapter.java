/*
 * Adapts a list of DrawerListItem beans to drawer rows. Each row shows the item's icon and title
 * in the app typeface, and every row but the last carries a bottom divider inflated into its ll
 * container. Because rows are recycled, getView adds or removes that divider on each bind
 * according to the row's position.
 */
package com.pelverel.pelverel_business.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelverel.pelverel_business.MyApplication;
import com.pelverel.pelverel_business.R;
import com.pelverel.pelverel_business.beans.DrawerListItem;

import java.util.List;

/**
 * DrawerListAdapter
 * <p/>
 * Drawer navigation list data
 */
public class DrawerListAdapter extends BaseAdapter{

    private String TAG = "DrawerAdapter";
    private Activity mActivity;
    private List<DrawerListItem> drawerListItems;
    /**
     * Holds the container of the last row that received a divider in getView; it is only passed
     * straight on to addLayout.
     */
    ViewGroup mLinearLayout;

    /* Constructor*/
    public DrawerListAdapter(List<DrawerListItem> items, Activity activity)
    {
        // The list is kept as given, so later changes to it show here after the adapter is told to
        // refresh.
        this.drawerListItems = items;
        mActivity = activity;
    }

    @Override
    public int getCount() {
        return drawerListItems.size();
    }

    @Override
    public DrawerListItem getItem(int position) {
        return drawerListItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids do not follow an item if the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            if (convertView == null) {
                LayoutInflater mInflater = (LayoutInflater) mActivity
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflated with a null parent, so layout params from the row's XML root are not
                // applied.
                convertView = mInflater.inflate(R.layout.drawer_menu_list_item, null);
            }

            ImageView imgIcon = (ImageView) convertView.findViewById(R.id.icon);
            TextView txtTitle = (TextView) convertView.findViewById(R.id.title);
            txtTitle.setTypeface(MyApplication.getTypeFace());
            imgIcon.setImageResource(this.drawerListItems.get(position).getIcon());
            txtTitle.setText(this.drawerListItems.get(position).getTitle());

            // add a divider below every item except the last, once per view
            if ( position < (getCount() - 1)) {
                // Checking for drawer_bottom_line first stops a recycled row from getting a second
                // divider; the else branch strips a divider from a recycled row that has become
                // the last one.
                if (convertView.findViewById(R.id.drawer_bottom_line) == null) {
                    mLinearLayout = (ViewGroup) convertView.findViewById(R.id.ll);
                    addLayout(mLinearLayout);
                }
            } else if (convertView.findViewById(R.id.drawer_bottom_line) != null) {
                ((ViewGroup) convertView.findViewById(R.id.ll)).removeView(convertView.findViewById(R.id.drawer_bottom_line));
            }
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }

        // If any step above throws, the view is returned as far as it got, without a full bind.
        return convertView;
    }

    private void addLayout(ViewGroup vg)
    {
        try
        {
            LayoutInflater layoutInflater = LayoutInflater.from(mActivity);

            // attachToRoot is false so the parent's layout params are used, and then addView
            // appends the divider as ll's last child.
            View child = layoutInflater.inflate(R.layout.drawable_bottom_line, vg, false);

            vg.addView(child);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}/*end DrawerListAdapter*/
