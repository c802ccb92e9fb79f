/*
 * Shows the signed-in user's profile from the MechanicDetail passed under the "mechanic" argument
 * and sets the app font on every text view. Tapping change password hands a displayView request to
 * the host activity; tapping sign out calls VolleyUtils.logout. The toolbar title and menu icon
 * are set again on each onResume.
 */
package com.pelverel.pelverel_business.common.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelverel.pelverel_business.MyApplication;
import com.pelverel.pelverel_business.R;
import com.pelverel.pelverel_business.beans.MechanicDetail;
import com.pelverel.pelverel_business.utility.Constants;
import com.pelverel.pelverel_business.utility.VolleyUtils;
import com.squareup.picasso.Picasso;

/**
 * Shows the signed-in user's details (argument "mechanic"), and leads to changing the password
 * and to signing out.
 */
public class MyProfileFragment extends BaseFragment implements View.OnClickListener {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.my_profile_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Needs arguments holding a MechanicDetail under "mechanic"; the fragment reads nothing
        // else to fill its views.
        MechanicDetail mechanic = getArguments().getParcelable("mechanic");
        setText(view, R.id.profile_name, mechanic.getmName());
        setText(view, R.id.profile_mobile, mechanic.getmNumber());
        setText(view, R.id.profile_email, mechanic.getmEmail());
        setText(view, R.id.profile_address, mechanic.getmAddress());
        // The picture URI must be non-null; an empty one skips Picasso and leaves the ImageView as
        // it was inflated.
        if (!mechanic.getmPicUri().equalsIgnoreCase(""))
            Picasso.with(getActivity()).load(mechanic.getmPicUri()).into((ImageView) view.findViewById(R.id.profile_picture));
        // Passing null keeps the layout's own label and only applies the typeface; the returned
        // view then gets the click listener.
        setText(view, R.id.profile_change_password, null).setOnClickListener(this);
        setText(view, R.id.profile_sign_out, null).setOnClickListener(this);
    }

    /**
     * Returns the TextView so that callers can attach a listener in the same expression.
     */
    private static TextView setText(View view, int id, String text) {
        TextView textView = (TextView) view.findViewById(id);
        if (text != null)
            textView.setText(text);
        textView.setTypeface(MyApplication.getTypeFace());
        return textView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the title comes back after another fragment has changed it.
        handleActionToolbar("Profile", false);
        menuIcon(true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.profile_change_password:
                Bundle bundle = new Bundle();
                // The host receives action displayView with id 5; the host decides which screen
                // that number opens.
                bundle.putString("action", Constants.displayView);
                bundle.putInt("id", 5);
                CallActivityMethod(bundle);
                break;
            case R.id.profile_sign_out:
                // Sign-out is left entirely to VolleyUtils.logout, which gets the activity.
                VolleyUtils.getInstance(getActivity()).logout(getActivity());
                break;
        }
    }
}
