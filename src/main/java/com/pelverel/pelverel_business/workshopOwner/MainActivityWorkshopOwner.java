/*
 * Runs the workshop owner's main screen: a toolbar, a side drawer menu and one fragment container
 * whose content is swapped by drawer taps, by the launch intent and by requests from hosted
 * fragments through callActivityMethod. onCreate registers a local broadcast receiver, builds the
 * drawer from resource arrays and places the first screen, usually the dashboard. A request
 * cancellation, whether from the launch intent or a broadcast, shows a popup naming the request
 * and who cancelled it. onStart starts MyService if stored state says it is not running and binds
 * to it, and onStop unbinds. Fragments connect or disconnect the pusher through that binding.
 * Tapping a new request fetches its mechanic list over Volley before the assign screen opens.
 */
package com.pelverel.pelverel_business.workshopOwner;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.design.widget.NavigationView;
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
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.squareup.picasso.Picasso;
import com.pelverel.pelverel_business.CommunicateFragment;
import com.pelverel.pelverel_business.LogStore;
import com.pelverel.pelverel_business.MyApplication;
import com.pelverel.pelverel_business.R;
import com.pelverel.pelverel_business.adapter.DrawerListAdapter;
import com.pelverel.pelverel_business.beans.DrawerListItem;
import com.pelverel.pelverel_business.beans.MechanicDetail;
import com.pelverel.pelverel_business.beans.MechanicList.MechanicListPojo;
import com.pelverel.pelverel_business.beans.RequestData.RequestPojo;
import com.pelverel.pelverel_business.common.fragment.AboutFragment;
import com.pelverel.pelverel_business.common.fragment.MyPayments;
import com.pelverel.pelverel_business.common.fragment.MyProfileFragment;
import com.pelverel.pelverel_business.common.fragment.OnlineStatusFragment;
import com.pelverel.pelverel_business.common.fragment.ResetPasswordFragment;
import com.pelverel.pelverel_business.common.fragment.SupportFragment;
import com.pelverel.pelverel_business.pusher.MyPusherConstant;
import com.pelverel.pelverel_business.pusher.MyService;
import com.pelverel.pelverel_business.utility.Constants;
import com.pelverel.pelverel_business.utility.SharedPreferenceManager;
import com.pelverel.pelverel_business.utility.Utils;
import com.pelverel.pelverel_business.utility.VolleyUtils;
import com.pelverel.pelverel_business.workshopOwner.adapter.MyMechanicsAdapter;
import com.pelverel.pelverel_business.workshopOwner.adapter.MyPaymentHistoryAdapter;
import com.pelverel.pelverel_business.workshopOwner.fragment.DashBoardFragment;
import com.pelverel.pelverel_business.workshopOwner.fragment.MyMechanics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class MainActivityWorkshopOwner extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, OnListFragmentInteractionListener, CommunicateFragment,
        MyMechanicsAdapter.ViewHolderItemClickListener, MyPaymentHistoryAdapter.ViewHolderItemClickListener {

    /**
     * The fragment this activity placed last. The broadcast receiver and the cancel popup re-read
     * it from the container (Back changes the screen, not this field) and branch on its type.
     */
    android.support.v4.app.Fragment fragment = null;

    /**
     * Set in onCreate, but selectItemPosition and displayView each fetch the manager into a local
     * of the same name, so those methods do not read this field.
     */
    android.support.v4.app.FragmentManager fragmentManager;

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
    /**
     * Single shared popup that getPopup creates lazily and dismissPopup closes on pause;
     * cancelledPopup declares its own local dialog of this name and never touches this field.
     */
    Dialog reqDialog;
    /**
     * At most one loading dialog is tracked at a time; hideLoadingIndicator sets it back to null
     * so the next show builds a fresh one.
     */
    ProgressDialog loadingDialog;
    /**
     * Holds the bundle from the most recent cancel broadcast, overwritten on each one.
     */
    Bundle mBundle;

    Activity mActivity;

    /**
     * Built once in onCreate from Utils and not reloaded afterwards; the drawer header reads it,
     * and the profile and status fragments receive it as the "mechanic" parcelable.
     */
    MechanicDetail mechanicDetail;
    TextView userName, userNo;
    ImageView onOff;
    LinearLayout ll_right_container;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mActivity = this;
        // The base URL and the header token must be set before any screen or request here uses
        // them; the token is copied from stored preferences at every creation.
        Constants.setBaseUrl();
        MyPusherConstant.setPusherConstant(getApplicationContext());
        Constants.headerToken = SharedPreferenceManager.getToken(this);
        // The wake-up alarm follows the stored online flag: set when online, unset when offline.
        if (!SharedPreferenceManager.isOnline(this))
            Utils.setOrUnsetWakeupAlarm(this, false);
        else
            Utils.setOrUnsetWakeupAlarm(this, true);

        mechanicDetail = Utils.mechanicDetailBeanSet(this);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(true);
        getSupportActionBar().setElevation(0);
        fragmentManager = getSupportFragmentManager();
        ll_right_container = (LinearLayout) toolbar.findViewById(R.id.ll_right_container);
        toolBarText = (TextView) toolbar.findViewById(R.id.toolbar_title);
        customMenuImageView = (ImageView) toolbar.findViewById(R.id.custom_menu_icon);
        customBackIconImageView = (ImageView) toolbar.findViewById(R.id.custom_back_icon);
        myToolbarRightText = (TextView) toolbar.findViewById(R.id.toolbar_right);
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        top = findViewById(R.id.view_top_dark);
        top.setVisibility(View.VISIBLE);

        // Only these three actions reach the receiver. Because it is registered through
        // LocalBroadcastManager it hears in-process broadcasts only, and since it is unregistered
        // in onDestroy it keeps reacting while the activity is stopped.
        mIntentFilter = new IntentFilter();
        mIntentFilter.addAction(Constants.BROADCAST_PUSHER_RETRY);
        mIntentFilter.addAction(Constants.BROADCAST_REQUEST_CANCELLED);
        mIntentFilter.addAction(Constants.BROADCAST_REQUEST_MECHANIC_CANCELLED);

        // Both cancel actions read their bundle under the same extra key,
        // "com.pelverel.pelverel.business.req.cancelled". A sender of the mechanic variant must use
        // that key too. "name" present means a mechanic cancelled, and absent means the customer
        // did.
        mBroadcastReceiver= new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The filter matches only the three actions above, so the action here is one of
                // the cases; the default branch is never reached through this registration.
                String type = intent.getAction();
                logger.printLog(TAG, "e", "Broadcast " + type);
                switch (type) {
                    case Constants.BROADCAST_REQUEST_CANCELLED:
                        if (intent != null) {
                            mBundle = intent.getBundleExtra(Constants.BROADCAST_REQUEST_CANCELLED);

                            if (mBundle != null) {
                                // "cancelled" holds the request number that cancelledPopup puts
                                // into its message. If it is absent, no popup appears.
                                String cancelled = mBundle.getString("cancelled");
                                if (cancelled != null) {
                                    logger.printLog(TAG, "e", "cancelled popup call ");
                                    cancelledPopup(cancelled, null);
                                }

                            }
                        }
                        break;
                    case Constants.BROADCAST_REQUEST_MECHANIC_CANCELLED:
                        if (intent != null) {
                            mBundle = intent.getBundleExtra(Constants.BROADCAST_REQUEST_CANCELLED);
                            if (mBundle != null) {
                                String cancelled = mBundle.getString("cancelled");
                                String name = mBundle.getString("name");
                                if (cancelled != null) {
                                    cancelledPopup(cancelled, name);
                                }

                            }
                        }
                        break;
                    case Constants.BROADCAST_PUSHER_RETRY:
                        // The retry is forwarded only while the status screen is on show.
                        // Otherwise it is dropped.
                        fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                        if(fragment != null && fragment instanceof OnlineStatusFragment){
                            logger.printLog(TAG, "e", "broadcast received online frgament");

                            ((OnlineStatusFragment) fragment).pusherState();
                        }
                        break;
                    default:
                        break;
                }
            }
        };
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
        navMenuTitles = getResources().getStringArray(R.array.nav_drawer_items_owner);
        navMenuIcons = getResources()
                .obtainTypedArray(R.array.nav_drawer_icons_owner);
        navDrawerItems = new ArrayList<DrawerListItem>();

        // Exactly seven drawer entries are built, and their indices 0 to 6 are the positions
        // selectItemPosition switches on. Both resource arrays need at least seven entries, and a
        // missing icon resolves to -1.
        navDrawerItems.add(new DrawerListItem(navMenuTitles[0], navMenuIcons.getResourceId(0, -1)));
        navDrawerItems.add(new DrawerListItem(navMenuTitles[1], navMenuIcons.getResourceId(1, -1)));
        navDrawerItems.add(new DrawerListItem(navMenuTitles[2], navMenuIcons.getResourceId(2, -1)));
        navDrawerItems.add(new DrawerListItem(navMenuTitles[3], navMenuIcons.getResourceId(3, -1)));
        navDrawerItems.add(new DrawerListItem(navMenuTitles[4], navMenuIcons.getResourceId(4, -1)));
        navDrawerItems.add(new DrawerListItem(navMenuTitles[5], navMenuIcons.getResourceId(5, -1)));
        navDrawerItems.add(new DrawerListItem(navMenuTitles[6], navMenuIcons.getResourceId(6, -1)));

        // Recycle the typed navMenuIcons array
        navMenuIcons.recycle();
        adapter = new DrawerListAdapter(navDrawerItems, MainActivityWorkshopOwner.this);
        mDrawerList.setAdapter(adapter);
        ImageView userImage = (ImageView) findViewById(R.id.userProfilePic);
        // An empty URI skips the Picasso load, so the layout's default image stays. The URI must
        // not be null, because equalsIgnoreCase is called on it.
        if(!mechanicDetail.getmPicUri().equalsIgnoreCase(""))
            Picasso.with(MainActivityWorkshopOwner.this).load(mechanicDetail.getmPicUri()).into(userImage);

        mTitle = toolBarText.getText().toString();

        // Fills the drawer header with name, number, picture and online dot before the drawer can
        // first be opened.
        handleDrawerMenuState();

        mDrawerList.setOnItemClickListener(new DrawerListItemClickListener());

        // The open and close callbacks reread the title text and set it back unchanged, so the
        // toolbar title stays whatever the current screen set.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {

            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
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
                // Re-reads the stored online flag and the mechanic detail on every slide callback,
                // so the dot shows the latest state as soon as the drawer is pulled.
                handleDrawerMenuState();
            }

            @Override
            public void onDrawerStateChanged(int newState) {
                super.onDrawerStateChanged(newState);
            }
        };

        // syncState aligns the toggle with the drawer's current open or closed state after the
        // listener is attached.
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        customBackIconImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops one back-stack entry, or finishes the activity when the stack is empty (see
                // popStack).
                popStack();
            }
        });

        customMenuImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
                // Only opens the drawer; a tap while it is already open does nothing.
                if (!drawer.isDrawerOpen(Gravity.START)) {
                    drawer.openDrawer(Gravity.START);
                }
            }
        });

        ll_right_container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });


        String title = "Your Status";

        // true shows the menu icon and hides the back icon, the root-screen layout of the toolbar.
        handleApplicationActionBar(title, true);


        // The launch intent's action picks the first screen. Every path that places a fragment
        // uses displayView(2), the dashboard. Cancel actions show their popup first, and the
        // returns skip the trailing displayView call below.
        Intent dataIntent = getIntent();
        if (dataIntent != null) {
            String type = dataIntent.getAction();
            if (type != null) {
                logger.printLog(TAG, "e", "data intent " + type);
                switch (type) {
                    case Constants.FCM_OWNER_MESSAGE:
                        displayView(2);
                        break;
                    case Constants.BROADCAST_EVENT:
                        logger.printLog(TAG, "e", Constants.BROADCAST_EVENT);
                        displayView(2);
                        return;
                    // Like the receiver, both cancel variants read the bundle under the
                    // BROADCAST_REQUEST_CANCELLED key. With no bundle or no "cancelled" value this
                    // case returns without calling displayView.
                    case Constants.BROADCAST_REQUEST_CANCELLED: {
                        Bundle bundle = dataIntent.getBundleExtra(Constants.BROADCAST_REQUEST_CANCELLED);

                        if (bundle != null) {
                            String cancelled = bundle.getString("cancelled");
                            if (cancelled != null) {
                                cancelledPopup(cancelled, null);
                                displayView(2);
                            }

                        }
                        return;
                    }
                    case Constants.BROADCAST_REQUEST_MECHANIC_CANCELLED: {
                        Bundle bundle = dataIntent.getBundleExtra(Constants.BROADCAST_REQUEST_CANCELLED);
                        if (bundle != null) {
                            String cancelled = bundle.getString("cancelled");
                            String name = bundle.getString("name");
                            if (cancelled != null) {
                                cancelledPopup(cancelled, name);
                                displayView(2);
                            }

                        }
                        return;
                    }
                    default:
                        break;
                }
                // Reached by unknown actions and by FCM_OWNER_MESSAGE, which breaks instead of
                // returning and so calls displayView(2) once in its case and again here.
                displayView(2);
            }else
            {
                displayView(2);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only the "recreate" action resets the screen to the dashboard. Any other new intent is
        // ignored here, and since setIntent is not called, getIntent() keeps returning the launch
        // intent.
        if ("recreate".equals(intent.getAction())) {
            displayView(2);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The service is started only when the stored flag says it is not running, but it is bound
        // on every start. mServiceBound turns true only once onServiceConnected arrives
        // asynchronously, so pusher requests made before then are skipped.
        Intent i = new Intent(this, MyService.class);
        if (!SharedPreferenceManager.isServiceRunning(this)) {
            startService(i);
            Utils.setOrUnsetWakeupAlarm(this, true);
            logger.printLog(TAG, "d", "Service Running ::");
        }

        bindService(i, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // onStart binds on every start, so every stop releases that binding, also when the
        // connection has not arrived yet or the service has disconnected.
        unbindService(mServiceConnection);
        mServiceBound = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Closes only the shared getPopup dialog; popups built by cancelledPopup are separate
        // dialogs and stay open.
        dismissPopup();
        MyApplication.activityPaused();//On Pause notify the Application
    }

    @Override
    protected void onResume() {
        super.onResume();
        MyApplication.activityResumed();//On Resume notify the Application
        // Checks Google Play Services on every resume, so the check repeats after each return from
        // another screen.
        Utils.getInstance(this).isGooglePlayServicesAvailable(this);
        SharedPreferenceManager.getNotifState(getApplicationContext());

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate, which ties the receiver's lifetime to the
        // activity instance rather than to its visible period.
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mBroadcastReceiver);
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Back closes an open drawer first; otherwise the default handling pops the fragment back
        // stack or, when it is empty, finishes the activity.
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        } else {

            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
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
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        // Only closes the drawer. The drawer entries are handled by DrawerListItemClickListener on
        // the ListView, not by this callback.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(Gravity.START);
        return true;
    }

    /**
     * Refreshes the drawer header. The name is upper-cased, name, number and picture come from the
     * mechanicDetail captured in onCreate, and the online dot reads stored preferences on each
     * call: red when offline, green when online.
     */
    public void handleDrawerMenuState() {
        userName.setText(mechanicDetail.getmName().toUpperCase());
        userNo.setText(mechanicDetail.getmNumber());
        ImageView userImage = (ImageView) findViewById(R.id.userProfilePic);
        if(!mechanicDetail.getmPicUri().equalsIgnoreCase(""))
            Picasso.with(MainActivityWorkshopOwner.this).load(mechanicDetail.getmPicUri()).into(userImage);
        if (!SharedPreferenceManager.isOnline(this))
            onOff.setImageResource(R.drawable.ellipse_red);
        else
            onOff.setImageResource(R.drawable.ellipse_green);
    }

    @Override
    public void onNewRequestListFragmentInteraction(RequestPojo item) {
        logger.printLog(TAG, "e", "item clicked" + item.toString());
        getMechanicListForRequest(this, item);
    }

    @Override
    public void onOngoingListFragmentInteraction(RequestPojo item) {
        logger.printLog(TAG, "e", "item clicked" + item.toString());
        launchOngoingRequestActivity(item);
    }


    @Override
    public void onPastRequestListFragmentInteraction(RequestPojo item) {
        logger.printLog(TAG, "e", "item clicked" + item.toString());
        launchPastRequestActivity(item);
    }

    /**
     * Hosted fragments drive the activity through the bundle's "action" string. A missing or
     * unrecognised action does nothing. The pusher actions act only while the service is bound and
     * the stored connection flag disagrees with the request, so a repeated connect or disconnect
     * is a no-op.
     */
    @Override
    public void callActivityMethod(Bundle bundle) {
        String action = bundle.getString("action");
        if (action != null) {
            switch (action) {
                case "update_menu":
                    handleDrawerMenuState();
                    break;
                case "display_view":
                    // A missing "id" reads as 0, which matches no case in displayView, so the
                    // screen stays as it is.
                    displayView(bundle.getInt("id"));
                    break;
                case "update_app":
                    // Missing flags read as false, so no update prompt is shown.
                    handleUpdate(bundle.getBoolean("updateRequired"), bundle.getBoolean("forceUpdate"));
                    break;

                case "connect_pusher":
                    if(mServiceBound && !SharedPreferenceManager.isPusherConnected(this)){
                        mPelverelService.connectPusher();
                    }
                    break;


                case "disconnect_pusher":
                   if(mServiceBound && SharedPreferenceManager.isPusherConnected(this)){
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

    @Override
    public void onItemClickListener(View v, int position, MechanicListPojo data) {
        // Dispatches on the id of the tapped view, so the same callback serves the error text and
        // the row container; taps on any other view id are ignored.
        switch(v.getId()){
            case R.id.txtErrorMessage:
                Toast.makeText(mActivity, "Error is Clicked", Toast.LENGTH_LONG).show();
                break;
            case R.id.parent_item_container_mechanic:
                launchMechanicDetails(data);
                break;

        }
    }

    @Override
    public void onAssignMechanicClicked(View view, int position, MechanicListPojo data, RequestPojo requestPojo) {

    }

    @Override
    public void onItemClickListener(View view, int position, RequestPojo data) {

    }


    /**
     * Resets the toolbar for a new screen. It hides the keyboard and the right-hand container,
     * restores the primary colour that MenuToolbar may have changed, and shows either the menu
     * icon (showFlag true) or the back icon. The title is drawn in toolBarText because the action
     * bar's own title is turned off.
     */
    public void handleApplicationActionBar(String title, boolean showFlag) {
        final View v = getCurrentFocus();
        if (v != null) {
            // The focus is read again here; it is the same view just checked for null, since
            // nothing in between moves focus.
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        ll_right_container.setVisibility(View.GONE);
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

        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        toolBarText.setTypeface(MyApplication.getTypeFaceLight());
        toolBarText.setText(title);

        getSupportActionBar().show();
        // supportInvalidateOptionsMenu() will call onCreateOptionsMenu()
        supportInvalidateOptionsMenu();
    }

    public void handleToolbarRightText(String title) {
        // The container stays visible only until the next handleApplicationActionBar call, which
        // hides it again; its click listener does nothing.
        ll_right_container.setVisibility(View.VISIBLE);

        myToolbarRightText.setText(title);
    }

    /**
     * Swaps the back icon's image for a close icon without changing which icon is visible, and
     * tints the toolbar with the divider colour only when crossFlag is true. Both changes last
     * until handleApplicationActionBar resets the icon image and colour.
     */
    public void MenuToolbar(boolean crossFlag) {

        customBackIconImageView.setImageResource(R.drawable.ic_close);
        if (crossFlag)
            toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.divider));
        getSupportActionBar().show();
        // supportInvalidateOptionsMenu() will call onCreateOptionsMenu()
        supportInvalidateOptionsMenu();
    }

    public void handleUpdate(boolean showDialog, final boolean forceUpdate) {
        if (showDialog)
            Utils.showUpdatePrompt(this, forceUpdate);
    }


    /**
     * Entries exist only for transactions added with addToBackStack. The dashboard and status
     * screens clear the stack, so from either of them this finishes the activity. Example:
     * dashboard, then Profile, gives one entry, and the first call returns to the dashboard.
     */
    public void popStack() {

        int backStackLen = getSupportFragmentManager().getBackStackEntryCount();
        if (backStackLen > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            finish();
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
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
     * Maps drawer positions 0 to 6 to screens. Three transactions are begun but each case commits
     * at most one; the others are never committed and have no effect. Profile, My Mechanics,
     * Support and About slide in from the bottom and My Payments from the right, and all five are
     * pushed on the back stack so Back returns to the previous screen.
     */
    public void selectItemPosition(int position) {
        android.support.v4.app.FragmentManager fragmentManager = getSupportFragmentManager();
        android.support.v4.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        android.support.v4.app.FragmentTransaction transaction = fragmentManager.beginTransaction().setCustomAnimations(R.anim.fragment_slide_right_enter, 0, R.anim.fragment_slide_left_enter, 0);
        android.support.v4.app.FragmentTransaction transaction2 = fragmentManager.beginTransaction().setCustomAnimations(R.anim.fragment_slide_bottom_enter, 0, 0, 0);

        mDrawerList.setItemChecked(position, true);
        mDrawerList.setSelection(position);
        // The position always comes from the seven-item drawer list, so it indexes within
        // navMenuTitles.
        mTitle = navMenuTitles[position];

        drawer.closeDrawers();
        switch (position) {
            case 0:                // Dashboard
                // Unlike displayView(2), this replaces the container without clearing the back
                // stack, so earlier entries stay poppable beneath the new dashboard.
                fragment = new DashBoardFragment();
                fragmentTransaction.replace(R.id.fragment_container, fragment);
                fragmentTransaction.commit();
                break;
            case 1:                // Your status
                displayView(1);
                break;
            case 2:                // Profile
                fragment = new MyProfileFragment();
                Bundle bundle = new Bundle();
                // Profile gets the same mechanicDetail that the drawer header shows.
                bundle.putParcelable("mechanic", mechanicDetail);
                fragment.setArguments(bundle);
                transaction2.addToBackStack(null).replace(R.id.fragment_container, fragment);
                transaction2.commit();
                break;

            case 3:                // My Mechanics
                fragment = MyMechanics.newInstance("My Mechanics", false);
                transaction2.addToBackStack(null).replace(R.id.fragment_container, fragment);
                transaction2.commit();
                break;

            case 4:                //  My Payments
                fragment = MyPayments.newInstance("My Payments", false);
                transaction.addToBackStack(null).replace(R.id.fragment_container, fragment);
                transaction.commit();
                break;

            case 5:                // Support
                fragment = new SupportFragment();
                transaction2.addToBackStack(null).replace(R.id.fragment_container, fragment);
                transaction2.commit();
                break;

            case 6:                // About
                fragment = new AboutFragment();
                transaction2.addToBackStack(null).replace(R.id.fragment_container, fragment);
                transaction2.commit();
                break;

        }
    }

    /**
     * Positions 1 (status) and 2 (dashboard) first clear the whole back stack and then replace the
     * container, which makes them the root screen. Both operations are queued and run in order, so
     * the pop finishes before the replace. Position 5 pushes the reset-password screen on the
     * stack, and any other value changes nothing.
     */
    public void displayView(int position) {
        android.support.v4.app.FragmentManager fragmentManager = getSupportFragmentManager();
        android.support.v4.app.FragmentTransaction transaction = fragmentManager.beginTransaction().setCustomAnimations(R.anim.fragment_slide_right_enter, 0, R.anim.fragment_slide_left_enter, 0);
        android.support.v4.app.FragmentTransaction transaction2 = fragmentManager.beginTransaction().setCustomAnimations(R.anim.fragment_slide_bottom_enter, 0, 0, 0);

        switch (position) {
            case 1:
                fragment = new OnlineStatusFragment();
                Bundle bundle = new Bundle();
                bundle.putParcelable("mechanic", mechanicDetail);
                fragment.setArguments(bundle);
                // POP_BACK_STACK_INCLUSIVE with a null name removes every entry. Example:
                // dashboard, then Profile, then Support gives two entries, both popped before the
                // status screen goes in.
                fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                transaction.replace(R.id.fragment_container, fragment);
                transaction.commit();
                break;
            case 2:
                fragment = new DashBoardFragment();
                fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                transaction.replace(R.id.fragment_container, fragment);
                transaction.commit();
                break;

            case 5:                // Reset Password
                fragment = new ResetPasswordFragment();
                transaction2.addToBackStack(null).replace(R.id.fragment_container, fragment);
                transaction2.commit();
                break;

        }
    }

    /**
     * Builds the shared notification dialog once and returns the same instance afterwards. It
     * cannot be dismissed by Back or an outside touch, and its window background is transparent so
     * only the layout's own drawing shows.
     */
    public Dialog getPopup() {
        if (reqDialog == null) {

            reqDialog = new Dialog(this);
            reqDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            reqDialog.setContentView(R.layout.notificatin_dialog);
            reqDialog.setCancelable(false);
            reqDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }

        return reqDialog;
    }

    public void showPopup() {

        if (reqDialog == null)
            getPopup();
        // Skips showing while the activity is finishing, since showing a dialog for a finishing
        // activity can fail, and avoids a second show of an already visible dialog.
        if (!isFinishing() && !reqDialog.isShowing())
            reqDialog.show();
    }

    public void dismissPopup() {
        if (reqDialog != null && reqDialog.isShowing()) {
            reqDialog.dismiss();
        }
    }

    private void launchMechanicDetails(MechanicListPojo _data) {
        Intent intent = new Intent(this, MechanicDetailsActivity.class);
        intent.setAction("view");
        intent.putExtra("mechanic_data", _data);
        // With CLEAR_TOP and SINGLE_TOP, an instance of the target already in the task is brought
        // forward and receives onNewIntent, and the activities above it are closed, instead of a
        // second instance being stacked.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    private void launchAssignActivity(RequestPojo _data, String jsonArray) {
        Intent intent = new Intent(this, AssignRequestActivity.class);
        intent.setAction("assign");
        intent.putExtra("request_data", _data);
        // The mechanic list is passed as the raw JSON array text from the server; parsing is left
        // to the assign screen.
        intent.putExtra("mechanic_list", jsonArray);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Bundle bndlanimation = ActivityOptions.makeCustomAnimation(getApplicationContext(), R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit).toBundle();
        startActivity(intent, bndlanimation);
    }

    private void launchOngoingRequestActivity(RequestPojo _data) {
        Intent intent = new Intent(this, OngoingRequestActivity.class);
        intent.setAction("view");
        intent.putExtra("request_data", _data);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Bundle bndlanimation = ActivityOptions.makeCustomAnimation(getApplicationContext(), R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit).toBundle();
        startActivity(intent, bndlanimation);
    }

    private void launchPastRequestActivity(RequestPojo _data) {
        Intent intent = new Intent(this, PastRequestActivity.class);
        intent.setAction("view");
        intent.putExtra("request_data", _data);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Bundle bndlanimation = ActivityOptions.makeCustomAnimation(getApplicationContext(), R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit).toBundle();
        startActivity(intent, bndlanimation);
    }

    private void launchDashboardActivity() {
        // Opens the dashboard activity with the "view" action and no extras, reusing an existing
        // instance through the same flag pair as the other launchers.
        Intent intent = new Intent(this, DashboardActivity.class);
        intent.setAction("view");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    /**
     * Sends a GET to BASE_URL + "provider/requests/<id>/mechanics"; for a request id of 42 the
     * path ends "provider/requests/42/mechanics". The token header is read from preferences when
     * Volley builds the request. On success the array text goes to the assign screen. Any error,
     * including a timeout or a body that is not a JSON array, shows the same "no mechanics" alert,
     * and both outcomes first hide the loader.
     */
    public void getMechanicListForRequest(final Context _context, final RequestPojo item) {
        Constants.setBaseUrl();
        String url = Constants.BASE_URL + "provider/requests/" + item.getId() + "/mechanics";
        JsonArrayRequest getMechanicList = new JsonArrayRequest(Request.Method.GET, url, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                hideLoadingIndicator();
                logger.printLog(TAG, "e", response.toString());
                launchAssignActivity(item, response.toString());
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hideLoadingIndicator();
                logger.printLog(TAG, "e", "getMechanics list : " + error.toString());
                Utils.getInstance(mActivity).alertDialog(mActivity, "", "No mechanics found for assigning the request.");
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("PELVEREL-API-TOKEN", SharedPreferenceManager.getToken(_context));
                return params;
            }
        };
        Utils.retryPolicy(getMechanicList);
        VolleyUtils.getInstance(_context).addToRequestQueue(getMechanicList);
        // The loader is shown after queueing, which still precedes either callback: Volley
        // delivers them on the main thread, and this method is already running there.
        showLoadingIndicator("Getting mechanic details...");
    }

    /**
     * Builds a new dialog on every call, so several cancellations give several stacked popups. The
     * message names mechName when it is given, otherwise the customer. Example: reqId "105" with
     * no name gives "The request no. 105 has been cancelled by the customer." Any exception while
     * building or showing is printed and no popup appears.
     */
    public void cancelledPopup(String reqId, @Nullable String mechName) {

        try {
            logger.printLog(TAG, "e", "cancelled popup method ");
            final Dialog reqDialog = new Dialog(this);
            reqDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            reqDialog.setContentView(R.layout.notif_cancelling);
            reqDialog.setCancelable(false);
            reqDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            TextView textView = (TextView) reqDialog.findViewById(R.id.tv_cancelling);
            if(mechName!=null){
                textView.setText("The request no. "+ reqId+" has been cancelled by "+mechName+".");

            }
            else
                textView.setText("The request no. "+ reqId+" has been cancelled by the customer.");
            textView.setTypeface(MyApplication.getTypeFace());

            Button bv_ok = (Button) reqDialog.findViewById(R.id.cancelling_ok);
            bv_ok.setTypeface(MyApplication.getTypeFace());
            bv_ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Looks up the fragment currently on screen at tap time. Only when it is the
                    // dashboard is a fresh dashboard placed, which also clears the back stack;
                    // other screens are left as they are.
                    fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                    if (fragment != null && fragment instanceof DashBoardFragment) {
                        displayView(2);
                    }
                    reqDialog.dismiss();
                }
            });
            reqDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Valid to call only while mServiceBound is true; it is set from the binder in
     * onServiceConnected.
     */
    MyService mPelverelService;
    boolean mServiceBound = false;
    /**
     * onServiceConnected casts the binder to MyService.MyBinder, so the binding must come from
     * MyService in this process. A disconnect clears only the flag and leaves the binding in place
     * until onStop unbinds it.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mServiceBound = false;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            MyService.MyBinder myBinder = (MyService.MyBinder) service;
            mPelverelService = myBinder.getService();
            mServiceBound = true;

        }
    };

    /**
     * A new dialog is built only when none is showing; a call while one is visible keeps the old
     * dialog and its old message.
     */
    void showLoadingIndicator(String message) {
        if ((loadingDialog == null || !loadingDialog.isShowing()) && this != null) {
            loadingDialog = new ProgressDialog(this);
            loadingDialog.setCancelable(false);
            loadingDialog.setMessage(message);
            loadingDialog.show();
        }
    }

    void hideLoadingIndicator() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            // Clearing the field after dismissing lets the next showLoadingIndicator build a new
            // dialog rather than reuse a dismissed one.
            loadingDialog.dismiss();
            loadingDialog = null;
        }

    }

   View top;

   /**
    * Tag passed to every log call in this class.
    */
   String TAG = "MainActivityWorkshopOwner";
    LogStore logger;
    private DrawerListAdapter adapter;
    private IntentFilter mIntentFilter;
    private BroadcastReceiver mBroadcastReceiver;
}
