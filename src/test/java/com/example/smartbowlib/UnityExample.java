package com.example.smartbowlib;

import android.Manifest;
import android.app.Activity;

import com.example.smartbowlib.lebo.ScreenProjection;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.Arrays;

/**
 * Does Unity's part, and no more: Robolectric is the Android host, this class is the Unity script.
 * Run it with: mvn -B test -Dtest=UnityExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample
{
    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        Shadows.shadowOf(activity.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);

        // Unity bridge
        UnityMsgSender.log("hello from the library");
        UnityHelper.showToast("toast from the library");
        AudioTool.test();
        System.out.println("hasOpenGPS: " + GPSTool.hasOpenGPS(activity));
        System.out.println("getAddress: " + Arrays.toString(GPSTool.getAddress(activity)));

        // Screen projection: the casting SDK's licence check refuses here
        ScreenProjection projection = new ScreenProjection();
        projection.initSDK(activity);
        projection.startBrowse();
        projection.connect("127.0.0.2");
        projection.startMirror(0);
        projection.getConnectList();
        projection.unBindSdk();
    }
}
