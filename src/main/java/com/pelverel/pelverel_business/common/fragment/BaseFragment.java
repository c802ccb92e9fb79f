/*
 * Gives fragments shared dialog and host-activity plumbing. One progress dialog and one error
 * alert are tracked per fragment, so each new one replaces the old, and onDestroyView dismisses
 * both. onAttach requires the host to implement CommunicateFragment and keeps it as mListener
 * until onDetach. CallActivityMethod, handleActionToolbar and menuIcon forward to that listener
 * and do nothing while the fragment is detached.
 */
package com.pelverel.pelverel_business.common.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pelverel.pelverel_business.CommunicateFragment;
import com.pelverel.pelverel_business.MyApplication;
import com.pelverel.pelverel_business.R;

public class BaseFragment extends Fragment{

    /**
     * Null until a dialog is shown and again after hideLoadingIndicator. It lets a repeated
     * showLoadingIndicator call see that a dialog is already on screen.
     */
    private ProgressDialog loadingDialog;
    private AlertDialog errorAlert;
    CommunicateFragment mListener;

    public void showLoadingIndicator(String message){
        // A new non-cancelable dialog is created only when none is showing. If getContext() is
        // null the call shows nothing and leaves the field unchanged.
        if(loadingDialog == null || !loadingDialog.isShowing()){
            Context context = getContext();
            if(context != null){
                loadingDialog = new ProgressDialog(context);
                loadingDialog.setCancelable(false);
                loadingDialog.setMessage(message);
                loadingDialog.show();
            }
        }
    }

    public void hideLoadingIndicator(){
        if(loadingDialog != null && loadingDialog.isShowing()){
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }


    /**
     * Three-button variant: atitle/o1 become the positive button (button1), btitle/o2 the negative
     * (button2), and ctitle/o3 the neutral (button3). The message goes into the custom
     * base_fragment_alert layout rather than setMessage. The buttons are looked up only after
     * show(), since AlertDialog creates them when it is shown. Returns null when the fragment has
     * no activity.
     */
    public AlertDialog showError(String msg, String atitle, DialogInterface.OnClickListener o1, String btitle, DialogInterface.OnClickListener o2, String ctitle, DialogInterface.OnClickListener o3){
        // An earlier alert is dismissed first, even when the activity check below then returns
        // null, so at most one alert from this fragment is on screen.
        hideErrors();

        AlertDialog returnValue = null;

        Activity activity = getActivity();

        if(activity == null){
            return returnValue;
        }

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        View vv = inflater.inflate(R.layout.base_fragment_alert, null);

        AlertDialog alert = new AlertDialog.Builder(activity)
                .setView(vv)
                .setPositiveButton(atitle, o1)
                .setNegativeButton(btitle, o2)
                .setNeutralButton(ctitle, o3)
                .setCancelable(false)
                .create();
        errorAlert = alert;
        errorAlert.show();
        TextView tv = (TextView) vv.findViewById(R.id.base_alert_text);
        tv.setText(msg);
        Button button1 = (Button) errorAlert.findViewById(android.R.id.button1);
        Button button2 = (Button) errorAlert.findViewById(android.R.id.button2);
        Button button3 = (Button) errorAlert.findViewById(android.R.id.button3);
        button1.setTextColor(ContextCompat.getColor(getActivity(), R.color.alltext));
        button2.setTextColor(ContextCompat.getColor(getActivity(), R.color.alltext));
        button3.setTextColor(ContextCompat.getColor(getActivity(), R.color.alltext));
        tv.setTypeface(MyApplication.getTypeFace());
        button1.setTypeface(MyApplication.getTypeFace(), Typeface.BOLD);
        button2.setTypeface(MyApplication.getTypeFace(), Typeface.BOLD);
        button3.setTypeface(MyApplication.getTypeFace(), Typeface.BOLD);
        // Text size is in sp: this variant uses 16, the shorter variants 15.
        tv.setTextSize(16);
        returnValue = errorAlert;

        return returnValue;

    }

    /**
     * Two-button variant: the second button is set as neutral, not negative, so it is fetched as
     * android.R.id.button3.
     */
    public AlertDialog showError(String msg, String atitle, DialogInterface.OnClickListener o1, String btitle, DialogInterface.OnClickListener o2){
        hideErrors();

        AlertDialog returnValue = null;

        Activity activity = getActivity();

        if(activity == null){
            return returnValue;
        }

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        View vv = inflater.inflate(R.layout.base_fragment_alert, null);

        AlertDialog alert = new AlertDialog.Builder(activity)
                .setView(vv)
                .setPositiveButton(atitle, o1)
                .setNeutralButton(btitle, o2)
                .setCancelable(false)
                .create();
        errorAlert = alert;
        errorAlert.show();
        TextView tv = (TextView) errorAlert.findViewById(R.id.base_alert_text);
        Button button1 = (Button) errorAlert.findViewById(android.R.id.button1);
        Button button2 = (Button) errorAlert.findViewById(android.R.id.button3);
        tv.setText(msg);
        button1.setTextColor(ContextCompat.getColor(getActivity(), R.color.alltext));
        button2.setTextColor(ContextCompat.getColor(getActivity(), R.color.alltext));
        tv.setTypeface(MyApplication.getTypeFace());
        button1.setTypeface(MyApplication.getTypeFace(), Typeface.BOLD);
        button2.setTypeface(MyApplication.getTypeFace(), Typeface.BOLD);
        tv.setTextSize(15);
        returnValue = errorAlert;

        return returnValue;

    }

    /**
     * One-button variant with only a positive button; styling matches the other variants.
     */
    public AlertDialog showError(String msg, String atitle, DialogInterface.OnClickListener o1){
        AlertDialog returnValue = null;

        hideErrors();
        Activity activity = getActivity();

        if(activity == null){
            return returnValue;
        }

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        View vv = inflater.inflate(R.layout.base_fragment_alert, null);

        AlertDialog alert = new AlertDialog.Builder(activity)
                .setView(vv)
                .setPositiveButton(atitle, o1)
                .setCancelable(false)
                .create();
        errorAlert = alert;
        errorAlert.show();
        TextView tv = (TextView) errorAlert.findViewById(R.id.base_alert_text);
        Button button1 = (Button) errorAlert.findViewById(android.R.id.button1);
        button1.setTextColor(ContextCompat.getColor(getActivity(), R.color.alltext));
        tv.setText(msg);
        tv.setTypeface(MyApplication.getTypeFace());
        button1.setTypeface(MyApplication.getTypeFace(), Typeface.BOLD);
        tv.setTextSize(15);
        returnValue = errorAlert;

        return returnValue;
    }

    /**
     * errorAlert is kept after dismissal, and later calls pass over it because isShowing() is then
     * false.
     */
    public void hideErrors(){
        if(errorAlert != null){
            if(errorAlert.isShowing()){
                errorAlert.dismiss();
            }
        }
    }

    @Override
    public void onDestroyView(){
        // Both dialogs are dismissed before the view is torn down, so neither stays attached to
        // the departing window.
        hideLoadingIndicator();
        hideErrors();
        super.onDestroyView();
    }
    @Override

    public void onAttach(Context context) {
        super.onAttach(context);
        // A host activity that does not implement CommunicateFragment fails at attach time with a
        // RuntimeException.
        if (context instanceof CommunicateFragment) {
            mListener = (CommunicateFragment) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the forwarding methods below become no-ops after detach.
        mListener = null;
    }

    public void CallActivityMethod(Bundle bundle){
        if(mListener != null){
            mListener.callActivityMethod(bundle);
        }
    }

    public void handleActionToolbar(String title,boolean isName){
        if(mListener != null){
            mListener.handleActionBar(title,isName);
        }
    }

    public void menuIcon(boolean flag){
        if(mListener != null){
            mListener.handleMenuCross(flag);
        }
    }
}
