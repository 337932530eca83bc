/*
 * Robolectric tests for the Unity bridge: messages sent to Unity, the cached Unity activity,
 * toasts, audio focus, and GPSTool's GPS state, settings screen and reverse geocoding. Each test
 * starts from a fresh activity set as UnityPlayer.currentActivity. setUp resets the static fields
 * of UnityHelper and GPSTool by reflection, so state left by one test cannot reach the next. The
 * UnityMessages rule gives the messages the tests compare, and FakeGeocoder replaces Geocoder's
 * lookup so each test picks the results or a failure.
 */
package com.example.smartbowlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UnityBridgeTest.FakeGeocoder.class)
public class UnityBridgeTest
{
    /**
     * sent() lists each call to Unity as object, method and message separated by spaces, for
     * example "MsgReceiver Log a".
     */
    @Rule public final UnityMessages unity = new UnityMessages();
    private Activity activity;
    private ShadowLocationManager locations;

    /** Geocoder results for the Geocoder that GPSTool creates itself. */
    @Implements(Geocoder.class)
    public static class FakeGeocoder {
        /**
         * Static because GPSTool builds its own Geocoder, so tests set the fake's answer here
         * instead of on an instance; setUp puts back the empty list.
         */
        static List<Address> results = Collections.emptyList();
        static boolean fail;

        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) throws IOException {
            // fail turns the lookup into an IOException, which getAddress answers with null, as
            // addressComesFromLastPassiveFix checks.
            if (fail) throw new IOException("offline");
            return results;
        }
    }

    /**
     * Sets a static field by name even when it is private; the null target works only because the
     * field is static. getDeclaredField finds only fields declared on that exact class.
     */
    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    @Before
    public void setUp() throws Exception {
        // Clearing the cached activity makes getUnityActivity look it up again from UnityPlayer.
        setStatic(UnityHelper.class, "_unityActivity", null);
        // Resetting the location manager and the listening flag lets each test see GPSTool's
        // once-only update request afresh.
        setStatic(GPSTool.class, "locationManager", null);
        setStatic(GPSTool.class, "locationListening", false);
        FakeGeocoder.results = Collections.emptyList();
        FakeGeocoder.fail = false;
        // setup() takes the activity through create, start and resume before it is used.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        locations = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
    }

    /**
     * Grants both location permissions, since getAddress gives null with either one alone.
     */
    private void grantLocation() {
        shadowOf(activity.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Fixed coordinates for a fix; FakeGeocoder ignores them and returns whatever results is set
     * to.
     */
    private static Location fix() {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(31.23);
        location.setLongitude(121.47);
        return location;
    }

    @Test
    public void messagesReachMsgReceiver() {
        UnityMsgSender.log("a");
        UnityMsgSender.warn("b");
        UnityMsgSender.error("c");
        UnityMsgSender.onMessage("cmd", "p");
        UnityMsgSender.onLocationUpdate();
        UnityHelper.callUnity("Other", "Do", "x");
        // Expected forms: UnityMsgSender's calls go to MsgReceiver as Log, Warn and Error;
        // onMessage joins command and parameter with a bar, as in "cmd|p"; onLocationUpdate sends
        // "gps"; callUnity passes object, method and message unchanged.
        assertEquals(Arrays.asList("MsgReceiver Log a", "MsgReceiver Warn b", "MsgReceiver Error c",
                "MsgReceiver OnMessage cmd|p", "MsgReceiver OnLocationUpdate gps", "Other Do x"), unity.sent());
    }

    @Test
    public void unityActivityIsLookedUpAgainWhileMissing() {
        // With no current activity the lookup gives null and nothing is cached, so the next call,
        // once an activity is set, returns it.
        UnityPlayer.currentActivity = null;
        assertNull(UnityHelper.getUnityActivity());
        UnityPlayer.currentActivity = activity;
        assertSame(activity, UnityHelper.getUnityActivity());
    }

    @Test
    public void showToastShowsShortToast() {
        UnityHelper.showToast("hello");
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    public void audioFocusIsRequestedForMusic() {
        AudioTool.test();
        ShadowAudioManager.AudioFocusRequest request =
                shadowOf((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest();
        assertEquals(AudioManager.STREAM_MUSIC, request.streamType);
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, request.durationHint);
    }

    @Test
    public void gpsStateAndSettingsScreen() {
        // hasOpenGPS follows the GPS provider's enabled state both ways.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        assertTrue(GPSTool.hasOpenGPS(activity));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        assertFalse(GPSTool.hasOpenGPS(activity));

        GPSTool.goToOpenGPS(activity);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, started.intent.getAction());
        // goToOpenGPS opens the location settings screen for a result, with request code 1001.
        assertEquals(1001, started.requestCode);
    }

    @Test
    public void addressComesFromLastPassiveFix() {
        grantLocation();
        // getAddress reads the passive provider's last known fix and returns country name, admin
        // area and locality, in that order.
        locations.setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, fix());
        Address address = new Address(Locale.CHINA);
        address.setCountryName("中国");
        address.setAdminArea("上海市");
        address.setLocality("上海");
        FakeGeocoder.results = Collections.singletonList(address);
        assertArrayEquals(new String[]{"中国", "上海市", "上海"}, GPSTool.getAddress(activity));

        // A geocoder failure on the same fix gives null instead of an array.
        FakeGeocoder.fail = true;
        assertNull(GPSTool.getAddress(activity));
    }

    @Test
    public void addressNeedsBothLocationPermissions() {
        locations.setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, fix());
        // Fine location alone gives null, and so does coarse alone below.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertNull(GPSTool.getAddress(activity));
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        assertNull(GPSTool.getAddress(activity));
        // Refused for want of a permission, getAddress also registers no update listeners.
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void withoutFixUpdatesAreRequestedOnceUntilTheFirstFix() {
        grantLocation();
        // With no last fix, two calls still produce one request: one listener each on GPS and
        // network, and two legacy requests in total, not four.
        assertNull(GPSTool.getAddress(activity));
        assertNull(GPSTool.getAddress(activity));
        assertEquals(1, locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
        assertEquals(1, locations.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size());
        assertEquals(2, locations.getLegacyLocationRequests(LocationManager.GPS_PROVIDER).size()
                + locations.getLegacyLocationRequests(LocationManager.NETWORK_PROVIDER).size());

        locations.simulateLocation(LocationManager.GPS_PROVIDER, fix());
        // Location delivery runs on the main looper, so it must be idled before the listeners and
        // the message can be checked.
        shadowOf(Looper.getMainLooper()).idle();
        // The first fix removes both listeners and sends exactly one OnLocationUpdate message with
        // "gps".
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
        assertEquals(Collections.singletonList("MsgReceiver OnLocationUpdate gps"), unity.sent());
    }
}
