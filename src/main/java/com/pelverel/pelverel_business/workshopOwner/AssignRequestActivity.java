/*
 * Shows the mechanics offered for one request and assigns the request to the mechanic whose assign
 * button is tapped. onCreate reads the request and the mechanic list from the intent, sets the
 * title, and hands both to MyMechanicsAdapter. The adapter's assign callback reaches
 * onAssignMechanicClicked, which posts the assignment through VolleyUtils.send and, on success,
 * returns to MainActivityWorkshopOwner.
 */
package com.pelverel.pelverel_business.workshopOwner;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pelverel.pelverel_business.LogStore;
import com.pelverel.pelverel_business.MyApplication;
import com.pelverel.pelverel_business.R;
import com.pelverel.pelverel_business.beans.MechanicList.MechanicListPojo;
import com.pelverel.pelverel_business.beans.RequestData.RequestPojo;
import com.pelverel.pelverel_business.utility.Constants;
import com.pelverel.pelverel_business.utility.SharedPreferenceManager;
import com.pelverel.pelverel_business.utility.VolleyUtils;
import com.pelverel.pelverel_business.workshopOwner.adapter.MyMechanicsAdapter;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the mechanics offered for a request (extras "request_data" and "mechanic_list", the JSON
 * text of GET provider/requests/{id}/mechanics); a tapped mechanic gets the request.
 */
public class AssignRequestActivity extends AppCompatActivity implements MyMechanicsAdapter.ViewHolderItemClickListener {

    String TAG = "AssignRequestActivity";
    LogStore logger;
    RequestPojo mRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_assign_request);
        // This same request object is handed to the adapter below.
        mRequest = getIntent().getParcelableExtra("request_data");

        TextView title = (TextView) findViewById(R.id.assign_request_title);
        title.setTypeface(MyApplication.getTypeFace());
        // For example, number R-7 with a service named Battery gives "Assign R-7: Battery".
        title.setText("Assign " + mRequest.getNumber() + ": " + mRequest.getService().getName());

        // A list that does not parse stays null, and the adapter shows its placeholder row.
        ArrayList<MechanicListPojo> mechanics = null;
        try {
            // The TypeToken keeps the generic element type MechanicListPojo, which Gson needs and
            // a plain class literal would lose.
            mechanics = new Gson().fromJson(getIntent().getStringExtra("mechanic_list"), new TypeToken<ArrayList<MechanicListPojo>>() {
            }.getType());
        } catch (Exception e) {
            logger.printLog(TAG, "e", e.toString());
        }
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.rv_assign_mechanics);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new MyMechanicsAdapter(this, mechanics, mRequest));
    }

    @Override
    public void onItemClickListener(View _view, int _listItemPostion, MechanicListPojo _mechanic) {
    }

    @Override
    public void onAssignMechanicClicked(View _view, int _listItemPostion, MechanicListPojo _mechanic, RequestPojo _request) {
        // Assigns the request that comes with the tap.
        assignRequest(_request, _mechanic);
    }

    /**
     * POST provider/requests/{id}/assign {mechanic_id}; then back to the owner's screen, whose
     * dashboard reloads on "recreate".
     */
    void assignRequest(RequestPojo request, MechanicListPojo mechanic) {
        // The body is {"mechanic_id": id}.
        JSONObject json = new JSONObject();
        try {
            json.put("mechanic_id", mechanic.getId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = Constants.URL_REQUESTS + "/" + request.getId() + "/assign";
        // send adds the login token header, shows a non-cancelable progress dialog until the reply
        // comes, and routes failures to APIErrorAlert under ERROR_ASSIGN_REQ_API.
        VolleyUtils.getInstance(this).send(this, Request.Method.POST, url, json, "Assigning request...",
                Constants.ERROR_ASSIGN_REQ_API, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Intent intent = new Intent(AssignRequestActivity.this, MainActivityWorkshopOwner.class);
                        intent.setAction("recreate");
                        // With CLEAR_TOP and SINGLE_TOP, a running MainActivityWorkshopOwner is
                        // brought forward, the activities above it (this one included) are
                        // finished, and it receives this intent instead of a new instance being
                        // created.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                    }
                });
    }
}
