/*
 * Hosts every mechanic screen in one fragment container and decides which one shows. Drawer rows
 * go through selectItemPosition, fragments call back through callActivityMethod, and the launch
 * intent and local broadcasts go through openEvent; all three end in the displayView overloads,
 * which hand a fragment to root or push. State is shared through static Constants fields
 * (CurrentService, othersList, otherItemIndex, headerToken) and SharedPreferenceManager flags.
 * onStart starts MyService when the stored flag says it isn't running and binds to it, onStop
 * unbinds, and pusher connect and disconnect requests work only while that binding is up.
 */
package com.pelverel.pelverel_business.mechanic;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.squareup.picasso.Picasso;
import com.pelverel.pelverel_business.CommunicateFragment;
import com.pelverel.pelverel_business.LogStore;
import com.pelverel.pelverel_business.MyApplication;
import com.pelverel.pelverel_business.R;
import com.pelverel.pelverel_business.adapter.DrawerListAdapter;
import com.pelverel.pelverel_business.beans.DrawerListItem;
import com.pelverel.pelverel_business.beans.MechanicDetail;
import com.pelverel.pelverel_business.beans.RequestData.RequestPojo;
import com.pelverel.pelverel_business.common.fragment.AboutFragment;
import com.pelverel.pelverel_business.common.fragment.MyPayments;
import com.pelverel.pelverel_business.common.fragment.MyProfileFragment;
import com.pelverel.pelverel_business.common.fragment.OnlineStatusFragment;
import com.pelverel.pelverel_business.common.fragment.ResetPasswordFragment;
import com.pelverel.pelverel_business.common.fragment.SupportFragment;
import com.pelverel.pelverel_business.fragment.ArrivedFragment;
import com.pelverel.pelverel_business.fragment.CheckListFragment;
import com.pelverel.pelverel_business.fragment.InvoiceFragment;
import com.pelverel.pelverel_business.fragment.MyServiceHistoryFragment;
import com.pelverel.pelverel_business.fragment.OrderDetailFragment;
import com.pelverel.pelverel_business.fragment.OtherChargesFragment;
import com.pelverel.pelverel_business.fragment.PaymentCompleteFragment;
import com.pelverel.pelverel_business.fragment.PaymentMethodFragment;
import com.pelverel.pelverel_business.fragment.RequestFragment;
import com.pelverel.pelverel_business.fragment.ResumeRequestFragment;
import com.pelverel.pelverel_business.fragment.ScheduledFragment;
import com.pelverel.pelverel_business.fragment.ServiceDeliveredFragment;
import com.pelverel.pelverel_business.fragment.VerifyOtpFragment;
import com.pelverel.pelverel_business.pusher.MyPusherConstant;
import com.pelverel.pelverel_business.pusher.MyService;
import com.pelverel.pelverel_business.utility.Constants;
import com.pelverel.pelverel_business.utility.SharedPreferenceManager;
import com.pelverel.pelverel_business.utility.Utils;
import com.pelverel.pelverel_business.utility.VolleyUtils;
import com.pelverel.pelverel_business.workshopOwner.OnListFragmentInteractionListener;
import com.pelverel.pelverel_business.workshopOwner.adapter.MyPaymentHistoryAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The mechanic's main screen. Your Status (view 1) and the steps of a request's job are roots, each
 * replacing the screens shown before; the other screens go on top of the current one.
 */
public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, OnListFragmentInteractionListener, CommunicateFragment,
        MyPaymentHistoryAdapter.ViewHolderItemClickListener {

    /**
     * The last fix delivered to the request screen; read by its Accept.
     */
    public static Location mLocation;

    private InputMethodManager imm;
    TextView myToolbarRightText;
    private String[] navMenuTitles;
    private TypedArray navMenuIcons;
    private ArrayList<DrawerListItem> navDrawerItems;
    DrawerLayout drawer;
    TextView toolBarText;
    Toolbar toolbar;
    ImageView customMenuImageView, customBackIconImageView;
    private ListView mDrawerList;
    private String mTitle;

    Activity mActivity;

    MechanicDetail mechanicDetail;
    TextView userName, userNo;
    ImageView onOff;
    LinearLayout ll_right_container;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mActivity = this;
        // Runs before home and the launch intent are handled below, so whatever it prepares is in
        // place before any screen or event is processed.
        Constants.setBaseUrl();
        MyPusherConstant.setPusherConstant(getApplicationContext());
        // The stored token is copied into the static field once, each time the activity is
        // created.
        Constants.headerToken = SharedPreferenceManager.getToken(this);
        // The wakeup alarm follows the stored online flag: set when online, unset when offline.
        if (!SharedPreferenceManager.isOnline(this))
            Utils.setOrUnsetWakeupAlarm(this, false);
        else
            Utils.setOrUnsetWakeupAlarm(this, true);

        // Built once from stored data; the drawer header, the profile screen and the status screen
        // all read this one object.
        mechanicDetail = Utils.mechanicDetailBeanSet(this);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(true);
        getSupportActionBar().setElevation(0);
        ll_right_container = (LinearLayout) toolbar.findViewById(R.id.ll_right_container);
        toolBarText = (TextView) toolbar.findViewById(R.id.toolbar_title);
        customMenuImageView = (ImageView) toolbar.findViewById(R.id.custom_menu_icon);
        customBackIconImageView = (ImageView) toolbar.findViewById(R.id.custom_back_icon);
        myToolbarRightText = (TextView) toolbar.findViewById(R.id.toolbar_right);
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        top = findViewById(R.id.view_top_dark);
        top.setVisibility(View.VISIBLE);

        // FCM_MESSAGE is not in this filter, so that case of openEvent is reached only through the
        // launch intent in onCreate.
        mIntentFilter = new IntentFilter();
        mIntentFilter.addAction(Constants.BROADCAST_PUSHER_RETRY);
        mIntentFilter.addAction(Constants.BROADCAST_EVENT);
        mIntentFilter.addAction(Constants.BROADCAST_INVOICE_UPDATE);
        mIntentFilter.addAction(Constants.BROADCAST_REQUEST_CANCELLED);
        mIntentFilter.addAction(Constants.BROADCAST_REQUEST_WORKSHOP_CANCELLED);

        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                logger.printLog(TAG, "e", "Broadcast " + intent.getAction());
                openEvent(intent);
            }
        };
        // Registered with the application context and unregistered only in onDestroy, so
        // broadcasts are handled while the activity is stopped too, as long as it exists.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mBroadcastReceiver,
                mIntentFilter);

        myToolbarRightText.setTypeface(MyApplication.getTypeFace());

        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        mDrawerList = (ListView) findViewById(R.id.list_slidermenu);

        userName = (TextView) findViewById(R.id.userName);
        userNo = (TextView) findViewById(R.id.userMobile);
        onOff = (ImageView) findViewById(R.id.userOnOff);
        userName.setTypeface(MyApplication.getTypeFace());
        userNo.setTypeface(MyApplication.getTypeFace());
        navMenuTitles = getResources().getStringArray(R.array.nav_drawer_items_mechanic);
        navMenuIcons = getResources()
                .obtainTypedArray(R.array.nav_drawer_icons_mechanic);
        navDrawerItems = new ArrayList<DrawerListItem>();

        // Seven entries, in the order of the cases in selectItemPosition.
        for (int i = 0; i < 7; i++)
            navDrawerItems.add(new DrawerListItem(navMenuTitles[i], navMenuIcons.getResourceId(i, -1)));

        // The icon ids have already been copied into the drawer items; the TypedArray can't be
        // read after recycle.
        navMenuIcons.recycle();
        adapter = new DrawerListAdapter(navDrawerItems, MainActivity.this);
        mDrawerList.setAdapter(adapter);

        // Holds the title shown when the drawer was built; the drawer callbacks read it again from
        // the toolbar.
        mTitle = toolBarText.getText().toString();

        // Fills the header before the drawer is first opened; each drawer slide refreshes it
        // again.
        handleDrawerMenuState();

        mDrawerList.setOnItemClickListener(new DrawerListItemClickListener());

        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {

            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                // Reads the title currently on the toolbar and writes it back unchanged.
                mTitle = toolBarText.getText().toString();
                toolBarText.setText(mTitle);
            }

            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                mTitle = toolBarText.getText().toString();
                toolBarText.setText(mTitle);
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                // Called on every slide, so the online dot and picture match the stored values
                // whenever the drawer is pulled out.
                handleDrawerMenuState();
            }
        };

        drawer.setDrawerListener(toggle);
        // Matches the toggle's icon to whether the drawer starts open or closed.
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        customBackIconImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops one screen, or finishes the activity when nothing is stacked.
                popStack();
            }
        });

        customMenuImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
                if (!drawer.isDrawerOpen(Gravity.START)) {
                    drawer.openDrawer(Gravity.START);
                }
            }
        });

        // The tap follows the text the current screen put there with handleToolbarRightText.
        ll_right_container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Text other than the three cases below does nothing, so the label set by
                // handleToolbarRightText decides the action.
                switch (myToolbarRightText.getText().toString()) {
                    case "Cancel":
                        // The request being cancelled is the one stored in
                        // Constants.CurrentService.
                        cancelRequestPopUp(Constants.CurrentService, cancelReasons());
                        break;
                    case "Delete":
                        // -1 means a new charge is being added; it is simply dropped.
                        if (Constants.otherItemIndex != -1)
                            Constants.othersList.remove(Constants.otherItemIndex);
                        // Reset in every case so the next open of other charges starts as a new
                        // charge.
                        Constants.otherItemIndex = -1;
                        popStack();
                        break;
                    case "Receipt":
                        // The receipt is fetched for the request in Constants.CurrentService.
                        VolleyUtils.getInstance(mActivity).getInvoice(mActivity, Constants.CurrentService);
                        break;
                }
            }
        });

        handleApplicationActionBar("Your Status", true);

        // Home first; what the intent carries opens on top of it or in its place.
        displayView(1);
        // An intent without an action (a plain launch) leaves home showing.
        Intent dataIntent = getIntent();
        if (dataIntent != null && dataIntent.getAction() != null) {
            logger.printLog(TAG, "e", "data intent " + dataIntent.getAction());
            openEvent(dataIntent);
        }
    }

    /**
     * What the notification intents and the local broadcasts carry: a new request opens its
     * screen, a cancellation shows its popup, an invoice update opens the receipt, a push message
     * opens the request it names, and a pusher retry refreshes the status screen.
     */
    private void openEvent(Intent intent) {
        // The action must be non-null, since switching on a null String throws; onCreate checks
        // this, and the filter delivers only its listed actions.
        switch (intent.getAction()) {
            case Constants.BROADCAST_EVENT: {
                Bundle bundle = intent.getBundleExtra(Constants.EVENT_BIND);
                // A BROADCAST_EVENT without its bundle is ignored.
                if (bundle != null)
                    displayView(2, bundle);
                break;
            }
            case Constants.BROADCAST_REQUEST_CANCELLED:
            case Constants.BROADCAST_REQUEST_WORKSHOP_CANCELLED: {
                // Both carry the number under "cancelled", in a bundle under the customer's action.
                Bundle bundle = intent.getBundleExtra(Constants.BROADCAST_REQUEST_CANCELLED);
                // A missing request number shows no popup.
                if (bundle != null && bundle.getString("cancelled") != null) {
                    if (Constants.BROADCAST_REQUEST_CANCELLED.equals(intent.getAction()))
                        cancelledPopup(bundle.getString("cancelled"), null);
                    else
                        cancelledPopup(bundle.getString("cancelled"), "the workshop");
                }
                break;
            }
            case Constants.BROADCAST_INVOICE_UPDATE: {
                Bundle bundle = intent.getBundleExtra(Constants.INVOICE_BIND);
                if (bundle != null) {
                    // The receipt reads the invoice under "event".
                    Bundle invoice = new Bundle();
                    // For example a bundle {"invoice": X} becomes {"event": X}, the key
                    // InvoiceFragment is given.
                    invoice.putString("event", bundle.getString("invoice"));
                    displayView(3, invoice);
                }
                break;
            }
            case Constants.FCM_MESSAGE:
                try {
                    // A missing extra or malformed JSON throws and is caught, so nothing opens; a
                    // missing "id" is passed on as "".
                    JSONObject data = new JSONObject(intent.getStringExtra("event_data"));
                    VolleyUtils.getInstance(this).getService(this, data.optString("id"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case Constants.BROADCAST_PUSHER_RETRY: {
                // Only the status screen reacts; any other screen ignores the retry.
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                if (fragment instanceof OnlineStatusFragment)
                    ((OnlineStatusFragment) fragment).pusherState();
                break;
            }
            default:
                break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Intent i = new Intent(this, MyService.class);
        // Start and alarm depend on the stored flag, but the bind below happens on every start
        // either way.
        if (!SharedPreferenceManager.isServiceRunning(this)) {
            startService(i);
            Utils.setOrUnsetWakeupAlarm(this, true);
            logger.printLog(TAG, "d", "Service Running ::");
        }

        // BIND_AUTO_CREATE creates the service if needed; mServiceBound stays false until
        // onServiceConnected runs.
        bindService(i, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // onStart binds on every start, so every stop releases that binding.
        unbindService(mServiceConnection);
        // onServiceDisconnected is not called on a normal unbind, so the flag is cleared here.
        mServiceBound = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with activityResumed in onResume.
        MyApplication.activityPaused();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MyApplication.activityResumed();
        // Checked again on every resume.
        Utils.getInstance(this).isGooglePlayServicesAvailable(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mBroadcastReceiver);
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Back closes an open drawer first; only with the drawer closed does it pop screens.
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    private class DrawerListItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            selectItemPosition(position);
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // NavigationView items only close the drawer; navigation goes through mDrawerList's rows.
        drawer.closeDrawer(Gravity.START);
        return true;
    }

    /**
     * Refreshes the drawer header from the stored login and the stored online flag.
     */
    public void handleDrawerMenuState() {
        userName.setText(mechanicDetail.getmName().toUpperCase());
        userNo.setText(mechanicDetail.getmNumber());
        ImageView userImage = (ImageView) findViewById(R.id.userProfilePic);
        // An empty picture URI loads nothing, leaving whatever image the layout shows.
        if (!mechanicDetail.getmPicUri().equalsIgnoreCase(""))
            Picasso.with(MainActivity.this).load(mechanicDetail.getmPicUri()).into(userImage);
        if (!SharedPreferenceManager.isOnline(this))
            onOff.setImageResource(R.drawable.ellipse_red);
        else
            onOff.setImageResource(R.drawable.ellipse_green);
    }

    /**
     * A scheduled request's row opens it for resuming.
     */
    @Override
    public void onNewRequestListFragmentInteraction(RequestPojo item) {
        logger.printLog(TAG, "e", "item clicked" + item.toString());
        // Pushed, so back returns to the scheduled list.
        push(ResumeRequestFragment.newInstance(item));
    }

    @Override
    public void onOngoingListFragmentInteraction(RequestPojo item) {
    }

    @Override
    public void onPastRequestListFragmentInteraction(RequestPojo item) {
    }

    @Override
    public void onItemClickListener(View view, int position, RequestPojo data) {
    }

    @Override
    public void callActivityMethod(Bundle bundle) {
        // A bundle without "action" is ignored, and so is any unknown action.
        String action = bundle.getString("action");
        if (action != null) {
            switch (action) {
                case "update_menu":
                    handleDrawerMenuState();
                    break;
                case "display_view":
                    // A missing "id" reads as 0, which no case of displayView(int) handles, so
                    // nothing changes.
                    displayView(bundle.getInt("id"));
                    break;
                case "update_app":
                    handleUpdate(bundle.getBoolean("updateRequired"), bundle.getBoolean("forceUpdate"));
                    break;
                case "connect_pusher":
                    // Dropped while unbound; also skipped when the stored flag already says
                    // connected.
                    if (mServiceBound && !SharedPreferenceManager.isPusherConnected(this)) {
                        mPelverelService.connectPusher();
                    }
                    break;
                case "disconnect_pusher":
                    // Disconnects only when bound and the stored flag says connected.
                    if (mServiceBound && SharedPreferenceManager.isPusherConnected(this)) {
                        mPelverelService.disConnectPusher();
                    }
                    break;
                case "pop_stack":
                    popStack();
                    break;
            }
        }
    }

    @Override
    public void handleActionBar(String title, boolean isMenuIcon) {
        handleApplicationActionBar(title, isMenuIcon);
    }

    @Override
    public void handleMenuCross(boolean hide) {
        MenuToolbar(hide);
    }

    /**
     * Hides the keyboard and the right text, and shows the menu icon (showFlag) or the back arrow.
     */
    public void handleApplicationActionBar(String title, boolean showFlag) {
        final View v = getCurrentFocus();
        if (v != null) {
            // Any keyboard open for the focused view is closed when the screen changes.
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        // Each call hides the right text, so a screen that wants "Cancel", "Delete" or "Receipt"
        // must call handleToolbarRightText after this.
        ll_right_container.setVisibility(View.GONE);
        // Resets the colour MenuToolbar may have changed to the divider colour.
        toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
        if (showFlag) {
            customMenuImageView.setImageResource(R.drawable.menu);
            customBackIconImageView.setVisibility(View.GONE);
            customMenuImageView.setVisibility(View.VISIBLE);
        } else {
            customBackIconImageView.setImageResource(R.drawable.icon_back);
            customBackIconImageView.setVisibility(View.VISIBLE);
            customMenuImageView.setVisibility(View.GONE);
        }

        // The action bar's own title and home button are off; the custom title and icons stand in
        // for them.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        toolBarText.setTypeface(MyApplication.getTypeFaceLight());
        toolBarText.setText(title);

        getSupportActionBar().show();
        // Rebuilds the options menu for the new screen.
        supportInvalidateOptionsMenu();
    }

    /**
     * Shows "Cancel", "Delete" or "Receipt" on the right of the toolbar until the next
     * handleApplicationActionBar; its tap is handled in onCreate.
     */
    public void handleToolbarRightText(String title) {
        ll_right_container.setVisibility(View.VISIBLE);
        myToolbarRightText.setText(title);
    }

    public void MenuToolbar(boolean crossFlag) {
        // Only the image changes; the icon shows only if the last handleApplicationActionBar made
        // the back icon visible.
        customBackIconImageView.setImageResource(R.drawable.ic_close);
        if (crossFlag)
            toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.divider));
        getSupportActionBar().show();
        supportInvalidateOptionsMenu();
    }

    public void handleUpdate(boolean showDialog, final boolean forceUpdate) {
        // Without showDialog nothing happens, whatever forceUpdate is.
        if (showDialog)
            Utils.showUpdatePrompt(this, forceUpdate);
    }

    /**
     * Pops one screen, or finishes the activity when the back stack is already empty.
     */
    public void popStack() {
        int backStackLen = getSupportFragmentManager().getBackStackEntryCount();
        if (backStackLen > 0) {
            // The pop runs asynchronously, after this call returns.
            getSupportFragmentManager().popBackStack();
        } else {
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // A fragment's own request goes on to that fragment.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Other request codes need nothing more here.
        switch (requestCode) {
            // Request code 1 (location): a denial, or an empty result, closes the activity.
            case 1: {
                // An empty result comes when the request is interrupted and is handled like a
                // denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                } else {
                    finish();
                }
                return;
            }
        }
    }

    /**
     * Indexes 0-6 follow the order of nav_drawer_items_mechanic.
     */
    public void selectItemPosition(int position) {
        // Marks the row so the drawer shows which entry is open.
        mDrawerList.setItemChecked(position, true);
        mDrawerList.setSelection(position);
        mTitle = navMenuTitles[position];

        // All drawers close before the new screen is shown.
        drawer.closeDrawers();
        switch (position) {
            case 0:                // Your status
                // Home is a root, so choosing Your Status drops every pushed screen.
                displayView(1);
                break;
            case 1:                // Profile
                Fragment fragment = new MyProfileFragment();
                Bundle bundle = new Bundle();
                // The profile screen gets the same detail object the header shows.
                bundle.putParcelable("mechanic", mechanicDetail);
                fragment.setArguments(bundle);
                push(fragment);
                break;
            case 2:                // Service History
                push(new MyServiceHistoryFragment());
                break;
            case 3:                // Scheduled Requests
                push(ScheduledFragment.newInstance(1));
                break;
            case 4:                // My Payments
                push(MyPayments.newInstance("My Payments", false));
                break;
            case 5:                // Support
                push(new SupportFragment());
                break;
            case 6:                // About
                push(new AboutFragment());
                break;
        }
    }

    /**
     * 1 is home, a root. 5 is the change of password, on top of the current screen, and so is 6,
     * the current request's checklist.
     */
    public void displayView(int position) {
        // Positions other than 1, 5 and 6 do nothing.
        switch (position) {
            case 1:
                // A new status fragment each time, given the current mechanic detail.
                Fragment fragment = new OnlineStatusFragment();
                Bundle bundle = new Bundle();
                bundle.putParcelable("mechanic", mechanicDetail);
                fragment.setArguments(bundle);
                root(fragment);
                break;
            case 5:                // Reset Password
                push(new ResetPasswordFragment());
                break;
            case 6:                // the current request's checklist
                push(new CheckListFragment());
                break;
        }
    }

    /**
     * The screens of a request, each given the bundle as its arguments ("request", or "event" for
     * the receipt). 1 goes home. The steps of a job (2 new request, 4 payment, 5 OTP, 6 on the way,
     * 7 delivered, 8 estimate, 10 payment done) are roots; 3 (receipt) and 9 (other charges) go on
     * top of the current screen.
     */
    public void displayView(int position, Bundle bundle) {
        Fragment fragment;
        // True for roots; the receipt and other charges set it false to be pushed.
        boolean jobStep = true;
        switch (position) {
            case 1:
                // The bundle is ignored here; home gets its own arguments.
                displayView(1);
                return;
            case 2:
                fragment = new RequestFragment();
                break;
            case 3:
                fragment = new InvoiceFragment();
                jobStep = false;
                break;
            case 4:
                fragment = new PaymentMethodFragment();
                break;
            case 5:
                fragment = new VerifyOtpFragment();
                break;
            case 6:
                fragment = new ArrivedFragment();
                break;
            case 7:
                fragment = new ServiceDeliveredFragment();
                break;
            case 8:
                fragment = new OrderDetailFragment();
                break;
            case 9:
                fragment = new OtherChargesFragment();
                jobStep = false;
                break;
            case 10:
                fragment = new PaymentCompleteFragment();
                break;
            default:
                // An unknown position returns without showing anything; the bundle is dropped.
                return;
        }
        // The screen receives the caller's bundle itself as its arguments.
        fragment.setArguments(bundle);
        if (jobStep)
            root(fragment);
        else
            push(fragment);
    }

    /**
     * The screen replaces every screen shown before, with nothing kept below it. (A Your Status
     * kept below a step would start again whenever the back stack is popped, fetch the status and
     * open the current request, as a step, once more.)
     */
    private void root(Fragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // With a null name and INCLUSIVE, every back-stack entry is popped; for a stack of Profile
        // then Checklist, both go. The pop is queued before the commit below, so the replace lands
        // on an empty stack.
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        // Enter slides in from the right; after a pop the returning screen slides in from the
        // left.
        fragmentManager.beginTransaction().setCustomAnimations(R.anim.fragment_slide_right_enter, 0, R.anim.fragment_slide_left_enter, 0)
                .replace(R.id.fragment_container, fragment).commit();
    }

    private void push(Fragment fragment) {
        // Only an enter animation is given; added to the back stack so back or popStack returns to
        // the screen below.
        getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.fragment_slide_bottom_enter, 0, 0, 0)
                .addToBackStack(null).replace(R.id.fragment_container, fragment).commit();
    }

    /**
     * The cancel reasons {id, title}. Each reason gets its 1-based position in
     * request_cancel_reasons as its id, so the third entry is sent as id 3. Reordering the array
     * changes the ids.
     */
    public JSONArray cancelReasons() {
        // An empty array gives an empty reason list and a dialog with no choices.
        String[] cancel_reasons = getResources().getStringArray(R.array.request_cancel_reasons);
        JSONArray reasons_array = new JSONArray();
        try {
            for (int i = 0; i < cancel_reasons.length; i++) {
                JSONObject reason_obj = new JSONObject();
                reason_obj.putOpt("id", (i + 1));
                reason_obj.putOpt("title", cancel_reasons[i]);
                reasons_array.put(reason_obj);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return reasons_array;
    }

    /**
     * Asks why the request is cancelled; the reason picked cancels it.
     */
    public void cancelRequestPopUp(final String reqId, final JSONArray reasons) {
        // The titles keep the order of reasons, so the index tapped is the index of the reason
        // sent.
        String[] titles = new String[reasons.length()];
        for (int i = 0; i < reasons.length(); i++)
            titles[i] = reasons.optJSONObject(i).optString("title");
        new AlertDialog.Builder(this)
                .setTitle("Why do you cancel the request?")
                .setItems(titles, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The whole {id, title} object tapped is sent as the request body.
                        cancelRequest(reqId, reasons.optJSONObject(which));
                    }
                })
                .setNegativeButton("Back", null)
                .show();
    }

    /**
     * Cancels the request with the reason {id, title}: its job state is cleared, the location
     * updates stop, and home shows.
     */
    void cancelRequest(String reqId, JSONObject reason) {
        // For a reqId of 42 the URL is Constants.URL_ACCEPT_REQUEST followed by "42/cancel".
        String url = Constants.URL_ACCEPT_REQUEST + reqId + "/cancel";
        // Only a success listener is passed; the message and error constant go to
        // VolleyUtils.send.
        VolleyUtils.getInstance(this).send(this, Request.Method.POST, url, reason, "Cancel Request..",
                Constants.ERROR_CANCEL_REQ_API, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The stored event state, request id and dispute flag are cleared before
                        // home is shown.
                        SharedPreferenceManager.saveEventState(mActivity, "");
                        SharedPreferenceManager.saveReqId(mActivity, "", false);
                        SharedPreferenceManager.saveDisputeRaised(mActivity, false);
                        // Stops the location posts; stopping a service that isn't running has no
                        // effect.
                        stopService(new Intent(mActivity, LocationUpdateService.class));
                        // Home as a root, so no screen of the cancelled request stays on the
                        // stack.
                        displayView(1);
                    }
                });
    }

    /**
     * Tells the mechanic that a request was cancelled, by the customer when by is null; OK goes
     * home.
     */
    public void cancelledPopup(String reqId, @Nullable String by) {
        try {
            final Dialog reqDialog = new Dialog(this);
            reqDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            reqDialog.setContentView(R.layout.notif_cancelling);
            // Not cancelable, so only OK closes it and back or outside taps don't.
            reqDialog.setCancelable(false);
            reqDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            TextView textView = (TextView) reqDialog.findViewById(R.id.tv_cancelling);
            if (by != null)
                textView.setText("The request no. " + reqId + " has been cancelled by " + by + ".");
            else
                textView.setText("The request no. " + reqId + " has been cancelled by the customer.");
            textView.setTypeface(MyApplication.getTypeFace());

            Button bv_ok = (Button) reqDialog.findViewById(R.id.cancelling_ok);
            bv_ok.setTypeface(MyApplication.getTypeFace());
            bv_ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Home is shown before the dialog is dismissed.
                    displayView(1);
                    reqDialog.dismiss();
                }
            });
            reqDialog.show();
        } catch (Exception e) {
            // Any failure while building or showing the dialog is printed and the popup doesn't
            // appear.
            e.printStackTrace();
        }
    }

    /**
     * Valid only while mServiceBound is true.
     */
    MyService mPelverelService;
    /**
     * Set only by the connection callbacks and by onStop.
     */
    boolean mServiceBound = false;
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called only when the service's process goes away, not on a normal unbind.
            mServiceBound = false;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast holds only for a binder from MyService's onBind.
            MyService.MyBinder myBinder = (MyService.MyBinder) service;
            // Kept until replaced; read only where mServiceBound is true.
            mPelverelService = myBinder.getService();
            mServiceBound = true;
        }
    };

    View top;

    String TAG = "MainActivity";
    LogStore logger;
    private DrawerListAdapter adapter;
    private IntentFilter mIntentFilter;
    private BroadcastReceiver mBroadcastReceiver;
}
