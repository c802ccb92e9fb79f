/*
 * Returns the device's best cached location from the GPS and network providers without asking for
 * a new fix. getMyLocation reads the last-known fix from each enabled provider. It reads the GPS
 * fix only when a fine or coarse location permission is granted. It then keeps the fix with the
 * smaller accuracy radius, or the only one present. Any exception is printed, and whatever had
 * been chosen so far is returned, which may be null.
 */
package com.pelverel.pelverel_business.mechanic;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.ActivityCompat;

public class GetLocation {
    Context mContext;

    public GetLocation(Context context)
    {
        mContext = context;
    }
    public Location getMyLocation(){
        Location locationGps = null;
        Location locationNetwork = null;
        Location locationFused = null;
        // The context stored by the constructor supplies the LocationManager, which is fetched
        // again on every call.
        LocationManager mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        try {
            if(mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        || ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    locationGps = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                }
            }
            if(mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                locationNetwork = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }

            // When both fixes exist, the one with the smaller accuracy radius is picked. The other
            // fix is discarded.
            if(locationGps != null && locationNetwork != null){
                // Ties go to GPS. With both fixes at 20 m, the GPS fix is kept.
                if(locationGps.getAccuracy() <= locationNetwork.getAccuracy()){
                    locationFused = locationGps;
                }else
                    locationFused = locationNetwork;
            }else if(locationGps != null){
                locationFused = locationGps;
            }else if(locationNetwork != null){
                locationFused = locationNetwork;
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
        // Null when neither enabled provider has a cached fix, or when an exception interrupted
        // the work before a fix was chosen.
        return locationFused;
    }

}
