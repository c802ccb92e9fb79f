/*
 * Fills the request-details layout from the RequestPojo parcelled into the starting intent under
 * "request_data". Each line is one labelled field, and setText puts it into its TextView and
 * applies the app's typeface. Everything is shown once, in onCreate.
 */
package com.pelverel.pelverel_business.workshopOwner;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.pelverel.pelverel_business.MyApplication;
import com.pelverel.pelverel_business.R;
import com.pelverel.pelverel_business.beans.RequestData.RequestPojo;
import com.pelverel.pelverel_business.utility.Utils;

/**
 * Shows the request it is given (extra "request_data"). PastRequestActivity shows a past one the
 * same way.
 */
public class OngoingRequestActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request_details);
        // Only the mechanic is checked for null below, so the parcel is expected to carry the
        // service, the vehicle with its make, model and version, and the customer.
        RequestPojo request = getIntent().getParcelableExtra("request_data");
        setText(R.id.request_detail_number, "Request " + request.getNumber());
        // Utils formats the created time, which is given in unix form. On the next line, the
        // status is turned into its owner-facing label by a lookup in Utils.statusListOwner().
        setText(R.id.request_detail_date, Utils.getInstance(this).parseDateUnix(request.getCreated_at_unix()));
        setText(R.id.request_detail_status, Utils.statusListOwner().get(request.getStatus()));
        setText(R.id.request_detail_service, "Service: " + request.getService().getName());
        setText(R.id.request_detail_vehicle, "Vehicle: " + request.getVehicle().getMake().getName() + " " + request.getVehicle().getModel().getName()
                + " " + request.getVehicle().getVersion().getName() + ", " + request.getVehicle().getRegistration_number());
        setText(R.id.request_detail_customer, "Customer: " + request.getCustomer().getName());
        // The mechanic is null until the request is assigned.
        setText(R.id.request_detail_mechanic, "Mechanic: " + (request.getMechanic() != null ? request.getMechanic().getName() : ""));
        setText(R.id.request_detail_amount, "Amount: " + request.getAmount());
    }

    /**
     * Looks up the view by id in the inflated layout. As the cast requires, every id passed must
     * name a TextView there.
     */
    private void setText(int id, String text) {
        TextView textView = (TextView) findViewById(id);
        textView.setText(text);
        textView.setTypeface(MyApplication.getTypeFace());
    }
}
