/*
 * Lets the user change their password. The button checks the three fields, then sends the old and
 * new values through VolleyUtils.changePassword. passwordResetDone confirms with a toast and sends
 * the Constants.popStack action to CallActivityMethod.
 */
package com.pelverel.pelverel_business.common.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.pelverel.pelverel_business.MyApplication;
import com.pelverel.pelverel_business.R;
import com.pelverel.pelverel_business.utility.Constants;
import com.pelverel.pelverel_business.utility.Utils;
import com.pelverel.pelverel_business.utility.VolleyUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ResetPasswordFragment extends BaseFragment {
    EditText oldPassword, newPassword, confirmPassword;
    Button resetPassword;
    private JSONObject resetJson;

    View rootView;
    String TAG = "ResetPasswordFragment";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.reset_password_fragment, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            oldPassword = view.findViewById(R.id.old_password);
            newPassword = view.findViewById(R.id.new_password);
            confirmPassword = view.findViewById(R.id.confirm_password);
            resetPassword = view.findViewById(R.id.reset_password);
            resetPassword.setTypeface(MyApplication.getTypeFace());
            oldPassword.setTypeface(MyApplication.getTypeFace());
            newPassword.setTypeface(MyApplication.getTypeFace());
            confirmPassword.setTypeface(MyApplication.getTypeFace());

            resetPassword.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    JSONObject jsonObject = new JSONObject();
                    String old = oldPassword.getText().toString();
                    String newP = newPassword.getText().toString();
                    String conf = confirmPassword.getText().toString();

                    // Checks run in order: an empty old password is rejected first, then a
                    // mismatch between the new and confirm fields. A blank new password passes
                    // when the confirm field is also blank, because only equality is tested.
                    if (old.isEmpty()) {
                        Utils.getInstance(getActivity()).alertDialog(getActivity(), "Error", getResources().getString(R.string.enter_password));
                    } else if (!newP.equals(conf)) {
                        Utils.getInstance(getActivity()).alertDialog(getActivity(), "Error", getResources().getString(R.string.conf_mismatch));
                    } else {
                        try {
                            jsonObject.putOpt("old", old);
                            // The confirm value is sent as "new". It equals the new-password text
                            // here because of the check above.
                            jsonObject.putOpt("new", conf);
                            // The outcome of the request is handled inside changePassword. A
                            // JSONException is only printed, and nothing is sent.
                            VolleyUtils.getInstance(getActivity()).changePassword(getActivity(), jsonObject);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }


                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        handleActionToolbar("Change Password", false);
        menuIcon(true);
    }

    /**
     * Shows a long success toast, then hands the action named by Constants.popStack to
     * CallActivityMethod.
     */
    public void passwordResetDone() {
        Toast.makeText(getActivity(), "Password changed.", Toast.LENGTH_LONG).show();
        Bundle bundle = new Bundle();
        bundle.putString("action", Constants.popStack);
        CallActivityMethod(bundle);
    }
}
