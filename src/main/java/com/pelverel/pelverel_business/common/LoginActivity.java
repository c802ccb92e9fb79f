/*
 * Runs the sign-in flow in a single fragment container: onCreate sets the base URL and pusher
 * constants, builds the custom toolbar and shows the login fragment. displayView switches between
 * login (1) and forgot password (2); forgot password is pushed onto the back stack, while showing
 * login first clears the whole stack. The toolbar back icon pops that stack, or finishes the
 * activity when it is empty. handleApplicationActionBar sets the toolbar title and icons, and
 * openMessagePopup shows a modal message whose OK returns to login after a forgot-password
 * confirmation.
 */
package com.pelverel.pelverel_business.common;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelverel.pelverel_business.LogStore;
import com.pelverel.pelverel_business.MyApplication;
import com.pelverel.pelverel_business.R;
import com.pelverel.pelverel_business.common.fragment.ForgotPasswordFragment;
import com.pelverel.pelverel_business.common.fragment.LoginFragment;
import com.pelverel.pelverel_business.pusher.MyPusherConstant;
import com.pelverel.pelverel_business.utility.Constants;

public class LoginActivity extends AppCompatActivity {

    String TAG = "LoginActivity";
    Toolbar toolbar;
    TextView toolBarText;
    ImageView customMenuImageView, customBackIconImageView;
    Fragment fragment;
    /**
     * Static, so it holds the view of the most recently created LoginActivity; each onCreate
     * reassigns it, and displayView hides it for login and shows it for forgot password.
     */
    public static View top;
    public LinearLayout ll_right_container;
    LogStore logger;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Runs before displayView(1) at the end of onCreate, so both values are set before the
        // first fragment is created.
        Constants.setBaseUrl();
        MyPusherConstant.setPusherConstant(getApplicationContext());
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        top = findViewById(R.id.view_top_dark);
        ll_right_container = (LinearLayout) findViewById(R.id.ll_right_container);
        ll_right_container.setVisibility(View.GONE);
        setSupportActionBar(toolbar);
        // getSupportActionBar only returns this toolbar after setSupportActionBar above, so this
        // order must be kept.
        getSupportActionBar().setElevation(0);
        toolBarText = (TextView) toolbar.findViewById(R.id.toolbar_title);


        customMenuImageView = (ImageView) toolbar.findViewById(R.id.custom_menu_icon);
        customBackIconImageView = (ImageView) toolbar.findViewById(R.id.custom_back_icon);

        customBackIconImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    getSupportFragmentManager().popBackStack();
                } else {
                    finish();
                }
            }
        });
        // Runs on every onCreate, recreation included, so the activity always starts on the login
        // screen.
        displayView(1);
    }


    /**
     * Only 1 and 2 do anything; any other value begins a transaction but never commits it, so the
     * screen stays as it is.
     */
    public void displayView(int position) {

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        switch (position) {
            case 1:
                // Forgot password does not show the bar again itself; it stays hidden until
                // handleApplicationActionBar is called with hideActionBar false.
                getSupportActionBar().hide();

                top.setVisibility(View.GONE);
                // Back from forgot-password's success returns to this login, not to the old one.
                fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                fragment = new LoginFragment();
                // Login is not added to the back stack, so once it shows the back icon finds an
                // empty stack and finishes the activity.
                fragmentTransaction.replace(R.id.fragment_container, fragment);
                fragmentTransaction.commit();
                break;
            case 2:
                top.setVisibility(View.VISIBLE);
                fragment = new ForgotPasswordFragment();
                // Going on the back stack lets the back icon pop back to the login fragment
                // beneath.
                fragmentTransaction.addToBackStack(null).replace(R.id.fragment_container, fragment);
                fragmentTransaction.commit();
                break;

            default:
                break;


        }
    }


    @Override
    protected void onResume() {
        super.onResume();
    }


    /**
     * In both cases the default title and home/up are turned off so only the custom title view
     * shows, and the options menu is rebuilt so menu items match the new state.
     */
    public void handleApplicationActionBar(String actionBarText, boolean hideActionBar) {
        ll_right_container.setVisibility(View.GONE);
        if (hideActionBar) {
            getSupportActionBar().hide();
        } else {
            customBackIconImageView.setImageResource(R.drawable.icon_back);
            customBackIconImageView.setVisibility(View.VISIBLE);
            customMenuImageView.setVisibility(View.GONE);
            toolBarText.setTypeface(MyApplication.getTypeFaceLight());
            toolBarText.setText(actionBarText);
            getSupportActionBar().show();
        }
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        supportInvalidateOptionsMenu();
    }


    public void openMessagePopup(String message) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.notif_message);
        // Not cancelable, so back or an outside touch cannot close it; only the OK button
        // dismisses it.
        dialog.setCancelable(false);
        final TextView tv_message = (TextView) dialog.findViewById(R.id.tv_message_text);
        // A transparent window background lets the notif_message layout's own shape show instead
        // of the default dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        tv_message.setTypeface(MyApplication.getTypeFace());
        tv_message.setText(message);


        TextView btn = (TextView) dialog.findViewById(R.id.tv_okBtn);
        btn.setTypeface(MyApplication.getTypeFace());
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The message is compared trimmed and case-insensitively to forgot_sent_mobile and
                // forgot_sent_email. On a match, the login screen is shown again.
                if (tv_message.getText().toString().trim().equalsIgnoreCase(getResources().getString(R.string.forgot_sent_mobile).trim()) || tv_message.getText().toString().trim().equalsIgnoreCase(getResources().getString(R.string.forgot_sent_email).trim())) {
                    // Case 1 also clears the back stack, so the forgot-password screen is removed
                    // under the new login.
                    displayView(1);
                }

            }
        });
        dialog.show();

    }
}
