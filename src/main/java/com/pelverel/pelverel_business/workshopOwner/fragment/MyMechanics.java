/*
 * Fetches a JSON array of mechanics from a fixed service URL and lists them in a vertical
 * RecyclerView, sending a token from shared preferences as a request header. onAttach must run
 * before onCreateView, because the context it saves builds the layout manager and is used to start
 * the fetch. The fetch starts from onCreateView, so every newly created view triggers a fresh
 * request. getMechanicsListFromJSON turns the response into objects, which go to one adapter that
 * is kept across responses, and a loading indicator covers the wait.
 */
package com.pelverel.pelverel_business.workshopOwner.fragment;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.google.gson.Gson;
import com.pelverel.pelverel_business.R;
import com.pelverel.pelverel_business.beans.MechanicList.MechanicListPojo;
import com.pelverel.pelverel_business.common.fragment.BaseFragment;
import com.pelverel.pelverel_business.utility.Constants;
import com.pelverel.pelverel_business.utility.SharedPreferenceManager;
import com.pelverel.pelverel_business.utility.Utils;
import com.pelverel.pelverel_business.utility.VolleyUtils;
import com.pelverel.pelverel_business.workshopOwner.adapter.MyMechanicsAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Use the {@link MyMechanics#newInstance} factory method to
 * create an instance of this fragment.
 */
public class MyMechanics extends BaseFragment {

    private static final String ARG_PARAM1 = "title";
    private static final String ARG_PARAM2 = "show_menu";
    private static final String TAG = MyMechanics.class.getSimpleName();

    private String mTitle;
    private Boolean mShowMenu;
    private ArrayList<MechanicListPojo> mMechanicList;

    private Context mContext;

    private MyMechanicsAdapter myMechanicsAdapter;

    private RecyclerView vwMyMechanics;

    private LinearLayoutManager mLinearLayoutManager;

    public MyMechanics() {
        // Required empty public constructor
    }

    /**
     * Stores the title and menu flag in the arguments bundle rather than in fields, so the
     * framework can hand them back through onCreate when it re-creates the fragment.
     */
    public static MyMechanics newInstance(String _title, Boolean _showMenu) {
        MyMechanics fragment = new MyMechanics();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, _title);
        args.putBoolean(ARG_PARAM2, _showMenu);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mTitle = getArguments().getString(ARG_PARAM1);
            // getBoolean yields false when the key is absent.
            mShowMenu = getArguments().getBoolean(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View layout = inflater.inflate(R.layout.fragment_my_mechanics, container, false);

        vwMyMechanics = (RecyclerView) layout.findViewById(R.id.rv_my_mechanics);
        // mContext is the context saved in onAttach, which the framework calls before
        // onCreateView.
        mLinearLayoutManager = new LinearLayoutManager(mContext);
        vwMyMechanics.setLayoutManager(mLinearLayoutManager);

        // The fetch starts only after vwMyMechanics is assigned, so the response handler finds the
        // list view and can attach the adapter to it.
        getMechanics(mContext);

        return layout;
    }

    public void onButtonPressed(Uri uri) {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so this toolbar call is repeated whenever the fragment returns to
        // the foreground.
        handleActionToolbar("My Mechanics", false);
    }

    public void getMechanics(final Context _context) {

        String serviceURL = Constants.URL_GET_MECHANICS;

        JsonArrayRequest getMechanics = new JsonArrayRequest(Request.Method.GET, serviceURL,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {

                        try {

                            mMechanicList = getMechanicsListFromJSON(response);

                            // A null list means the array was null or one of its elements failed
                            // to parse. Replacing it with an empty list keeps the adapter code
                            // below working.
                            if (mMechanicList == null) {
                                mMechanicList = new ArrayList<>();
                            }

                            // The adapter is built only once, with the list from the first
                            // response. Later responses refill that instance.
                            if (myMechanicsAdapter == null) {
                                myMechanicsAdapter = new MyMechanicsAdapter(_context, mMechanicList, null);
                            } else {
                                myMechanicsAdapter.clear();
                                myMechanicsAdapter.addAll(mMechanicList);
                            }

                            if (vwMyMechanics != null) {
                                vwMyMechanics.setAdapter(myMechanicsAdapter);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {

                            // Runs in finally, so the indicator shown before queueing is hidden
                            // even when building the adapter throws. The error listener hides it
                            // when the request fails.
                            hideLoadingIndicator();
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                hideLoadingIndicator();
                Log.e(TAG, error.toString());
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                // Volley asks for headers when it sends the request, so the token is read from
                // shared preferences at that point and not when the request object is built.
                headers.put("PELVEREL-API-TOKEN", SharedPreferenceManager.getToken(_context));
                return headers;
            }
        };

        Utils.retryPolicy(getMechanics);

        // Shown only once the request is fully built, just before it is queued. Both listeners
        // hide it again.
        showLoadingIndicator("Searching for mechanics...");

        // The tag "Get_Mechanics" labels this request in the shared queue.
        VolleyUtils.getInstance(_context).addToRequestQueue(getMechanics, "Get_Mechanics");
    }

    /**
     * Converts each element of the array into a MechanicListPojo with Gson, keeping the server's
     * order. It returns null for a null array, and also when any element fails, which drops the
     * items already parsed. For example, in a three-element array whose third entry is not an
     * object, getJSONObject(2) throws, the two parsed items are discarded and null comes back.
     */
    private ArrayList<MechanicListPojo> getMechanicsListFromJSON(JSONArray _mechanicList) {


        ArrayList<MechanicListPojo> mechanics = null;
        MechanicListPojo item;

        if (_mechanicList != null) {

            mechanics = new ArrayList<>();

            try {
                for (int i = 0; i < _mechanicList.length(); i++) {

                    JSONObject mechanic = _mechanicList.getJSONObject(i);
                    Gson gson = new Gson();
                    item = gson.fromJson(mechanic.toString(), MechanicListPojo.class);

                    mechanics.add(item);
                }

            } catch (JSONException jsonEx) {
                mechanics = null;
                Log.e(TAG, jsonEx.toString());
            } catch (Exception ex) {
                mechanics = null;
                Log.e(TAG, ex.toString());
            }
        }

        return mechanics;
    }
}
