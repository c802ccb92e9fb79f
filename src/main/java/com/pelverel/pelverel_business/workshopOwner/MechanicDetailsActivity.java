/*
 * Fills a details screen from the serialized mechanic passed in the intent, using one helper that
 * sets each text view's text and the app typeface. The status line is built from the online and
 * available flags. The last-update line is hidden when the mechanic has no update.
 */
package com.pelverel.pelverel_business.workshopOwner;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.pelverel.pelverel_business.MyApplication;
import com.pelverel.pelverel_business.R;
import com.pelverel.pelverel_business.beans.MechanicList.CurrentRequest;
import com.pelverel.pelverel_business.beans.MechanicList.MechanicListPojo;
import com.pelverel.pelverel_business.utility.Utils;

/**
 * Shows the mechanic it is given (extra "mechanic_data"): name, mobile, state and the time of his
 * last location.
 */
public class MechanicDetailsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mechanic_details);
        // The extra must be a MechanicListPojo put in as a Serializable.
        MechanicListPojo mechanic = (MechanicListPojo) getIntent().getSerializableExtra("mechanic_data");
        setText(R.id.mechanic_detail_name, mechanic.getName());
        // Prefix and number are joined with no separator, so "+1" and "5550100" show as
        // "+15550100".
        setText(R.id.mechanic_detail_mobile, mechanic.getMobile_prefix() + mechanic.getMobile());
        // The same three states as the list: offline, available, or busy with his requests.
        String status;
        if (!mechanic.getStatus().getOnline()) {
            status = "Offline";
        } else if (mechanic.getStatus().getAvailable()) {
            status = "Available for requests";
        } else {
            // Each current request adds " number(status text)", so two requests give "Busy with
            // A(x) B(y)". With none, the line is just "Busy with".
            status = "Busy with";
            for (CurrentRequest request : mechanic.getCurrent_requests())
                status += " " + request.getNumber() + "(" + Utils.statusListOwner().get(request.getStatus()) + ")";
        }
        setText(R.id.mechanic_detail_status, status);
        // "false" means his location was never updated.
        TextView lastUpdate = setText(R.id.mechanic_detail_last_update, getResources().getString(R.string.location_update_tag)
                + " " + mechanic.getLocation().getLocation_updated_at());
        if (mechanic.getLocation().getLocation_updated_at().equals("false"))
            lastUpdate.setVisibility(View.GONE);
    }

    /**
     * Returns the view so that the caller can hide it.
     */
    private TextView setText(int id, String text) {
        TextView textView = (TextView) findViewById(id);
        textView.setText(text);
        textView.setTypeface(MyApplication.getTypeFace());
        return textView;
    }
}
