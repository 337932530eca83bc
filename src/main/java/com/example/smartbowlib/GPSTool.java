/*
 * Reports the device's country, province and city, and asks the system for location fixes when
 * none is cached. getAddress reads the passive provider's last known location and reverse-geocodes
 * it. When nothing is cached, it registers one shared listener on the GPS and network providers
 * and returns null. The first fix removes that listener, clears the locationListening flag and
 * notifies Unity, so the caller can call getAddress again. All methods share the LocationManager
 * cached in a static field.
 */
package com.example.smartbowlib;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class GPSTool
{
    private static final String TAG = "GPSTool";
    private static LocationManager locationManager;

    /**
     * Returns the cached manager. A null context works only after an earlier call with a context
     * has filled the cache; otherwise the result is null.
     */
    private static LocationManager getLocationManager(Context context){
        if (locationManager != null) {
            return locationManager;
        }

        if (context!=null) {
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }

        return locationManager;
    }

    public static boolean hasOpenGPS(Activity activity)
    {
        LocationManager manager = getLocationManager(activity);
        if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
            return true;
        }

        return false;
    }

    public static void goToOpenGPS(Activity activity)
    {
        Intent callGPSSettingIntent = new Intent(
                Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // Request code 1001 marks this launch in the activity's onActivityResult. The settings
        // screen lets the user turn the location source on.
        activity.startActivityForResult(callGPSSettingIntent,1001);
    }

    /**
     * Set under the class lock in getAddress and cleared by the listener once a fix arrives. It
     * stops repeated getAddress calls from registering the listener again while a fix is pending.
     */
    private static boolean locationListening;
    private static LocationListener locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location)
            {
                Log.d(TAG,"onLocationChanged");
                // Passing null relies on getAddress having already filled the cached manager when
                // it registered this listener. Removing the listener here makes the request
                // one-shot.
                getLocationManager(null).removeUpdates(this);
                locationListening = false;
                UnityMsgSender.onLocationUpdate();
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras)
            {
                Log.d(TAG,"onStatusChanged: "+ provider + " status: " + status+" extras: "+extras);
            }

            @Override
            public void onProviderEnabled(String provider) {
                Log.d(TAG,"onProviderEnabled: "+provider);
            }

            @Override
            public void onProviderDisabled(String provider) {
                Log.d(TAG,"onProviderDisabled: "+provider);
            }
        };

    /***
     * 获取位置
     * @return 地理位置[国家，省份，城市]
     */
    public static String[]getAddress(Activity activity){
        Log.d(TAG,"getProvince");

        if (activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return null;
        }

        if (activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return null;
        }

        LocationManager locManager = getLocationManager(activity);

        // Reads the passive provider's cache, so no new fix is requested at this step. A null
        // result sends control into the listener branch below.
        Location location = locManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);

        if (location==null){
            synchronized (GPSTool.class) {
                if (!locationListening) {
                    locationListening = true;
                    // Both providers deliver to the same listener, and removeUpdates on the first
                    // fix stops updates from both.
                    locManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                            0, 0, locationListener);
                    locManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                        0, 0, locationListener);
                }
            }
            Log.w(TAG,"获取位置信息失败");
            return null;
        }
        Log.d(TAG,"获取位置信息成功");

        double lat = location.getLatitude();
        Log.d(TAG,"纬度：" + lat);
        double lng = location.getLongitude();
        Log.d(TAG,"经度：" + lng);

        // 基于纬度、经度返回解析后地址
        List<Address> addressList = null;
        Geocoder geocoder = new Geocoder(activity, Locale.getDefault());
        try {
            // 解析经纬度
            addressList = geocoder.getFromLocation(lat, lng, 1);
        } catch (IOException e) {
            Log.e(TAG,"getFromLocation-ERROR" + "\n" + e.getMessage());
        }

        String [] address = null;
        // The geocoder was asked for at most one result, so the loop keeps the last, and only,
        // address. An IOException or an empty list leaves the method returning null.
        if (addressList!=null && addressList.size()>0){
            for(int i = 0; i < addressList.size(); i++){
                Address ad = addressList.get(i);
                address = new String[]{ad.getCountryName(), ad.getAdminArea(), ad.getLocality()};
            }
        }

        return address;
    }
}
