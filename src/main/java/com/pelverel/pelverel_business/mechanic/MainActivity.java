package com.pelverel.pelverel_business.mechanic;

import android.location.Location;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.pelverel.pelverel_business.CommunicateFragment;
import com.pelverel.pelverel_business.beans.RequestData.RequestPojo;
import com.pelverel.pelverel_business.workshopOwner.OnListFragmentInteractionListener;

import org.json.JSONArray;

public class MainActivity extends AppCompatActivity implements CommunicateFragment, OnListFragmentInteractionListener {

    public static Location mLocation;

    public void handleApplicationActionBar(String title, boolean showMenu) {
    }

    public void handleToolbarRightText(String text) {
    }

    public void displayView(int position) {
    }

    public void displayView(int position, Bundle bundle) {
    }

    public void popStack() {
    }

    public void MenuToolbar(boolean hide) {
    }

    public void cancelRequestPopUp(String reqId, JSONArray reasons) {
    }

    public void cancelledPopup(String reqId, String mechName) {
    }

    @Override
    public void callActivityMethod(Bundle bd) {
    }

    @Override
    public void handleActionBar(String title, boolean isHomeScreen) {
    }

    @Override
    public void handleMenuCross(boolean showNavigationCross) {
    }

    @Override
    public void onNewRequestListFragmentInteraction(RequestPojo item) {
    }

    @Override
    public void onOngoingListFragmentInteraction(RequestPojo item) {
    }

    @Override
    public void onPastRequestListFragmentInteraction(RequestPojo item) {
    }
}
