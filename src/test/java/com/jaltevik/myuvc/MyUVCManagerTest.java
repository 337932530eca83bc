/*
 * Runs MyUVCManager against a USB camera registered with Robolectric's UsbManager shadow, and
 * checks preview state, sizes, mirror transforms and control values. Frames are observed only
 * through the log: the texture plugin writes a line for each frame under the TransferTexture tag,
 * and awaitFrame polls ShadowLog for an exact match. Control values are read from UVCControl's
 * private map by reflection. release() clears the helper after every test.
 */
package com.jaltevik.myuvc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.serenegiant.usb.Size;
import com.serenegiant.usb.UVCControl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MyUVCManagerTest
{
    private final MyUVCManager manager = new MyUVCManager();

    private UsbDevice camera;

    @Before
    public void attachCamera() {
        // Built anew for each test and registered with permission granted, so OpenCamera can reach
        // the device.
        camera = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0x5678, 0xEF, 2, 1, "Maker",
                "Camera", "1.0", new UsbConfiguration[0], "SN1", false, false, false, false, false).build(new IUsbSerialReader.Default());
        UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        shadowOf(usb).addOrUpdateUsbDevice(camera, true);
    }

    @After
    public void release() {
        // Runs after every test, including those that never opened the camera.
        manager.clearCameraHelper();
    }

    @SuppressWarnings("unchecked")
    static Map<String, int[]> values(UVCControl control) throws Exception {
        // Each entry maps a control name to an int array; these tests treat index 0 as the current
        // value and index 1 as the default.
        Field field = UVCControl.class.getDeclaredField("mValues");
        field.setAccessible(true);
        return (Map<String, int[]>) field.get(control);
    }

    /** Waits for the texture plugin to report a frame with this text. */
    static void awaitFrame(String frame) throws InterruptedException {
        // 200 polls with a 10 ms sleep give the frame about two seconds to appear before the test
        // fails.
        for (int i = 0; i < 200; i++) {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TransferTexture")) {
                if (item.msg.equals(frame)) return;
            }
            Thread.sleep(10);
        }
        // The failure message lists every line logged under the tag, showing which frames did
        // arrive.
        fail("no frame " + frame + " in " + ShadowLog.getLogsForTag("TransferTexture"));
    }

    @Test
    public void openPreviewsAndFramesReachTheTexturePlugin() throws Exception {
        // "HORIZONTAL" mirroring makes the frames carry transform=8, the same value
        // FlipHorizontally gives later.
        manager.initCameraHelper(1280, 720, "MJPEG", "HORIZONTAL");
        manager.OpenCamera();
        assertEquals(1, manager.GetIsPreviewing());
        Size size = manager.mCameraHelper.getPreviewSize();
        // MJPEG sizes are expected with 7 as the first constructor argument and YUV sizes with 5,
        // and the chosen size reports 30 fps.
        assertEquals(new Size(7, 1280, 720, 0, null), size);
        assertEquals(30, size.fps);
        // Opening the camera leaves contrastAuto at 0; resetControlParams later sets it to 1.
        assertEquals(0, values(manager.mControl).get("contrastAuto")[0]);
        // The frame length is width times height times 3: 1280 times 720 is 921600, and times 3 is
        // 2764800. The same rule gives 921600 for 640x480 and 230400 for 320x240.
        awaitFrame("frame 1280x720 len=2764800 format=3 transform=8");

        manager.CloseCamera();
        assertEquals(0, manager.GetIsPreviewing());
        // Closing drops the control object as well as stopping the preview.
        assertNull(manager.mControl);
    }

    @Test
    public void aCameraPluggedInAfterInitOpensByItselfAndClosesWhenPulledOut() throws Exception {
        manager.initCameraHelper(640, 480, "MJPEG", "NONE");
        Intent plug = new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, camera);
        // The attach broadcast reaches the manager only once the main looper runs, which is why
        // idle is called before the preview state is checked.
        RuntimeEnvironment.getApplication().sendBroadcast(plug);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, manager.GetIsPreviewing());
        awaitFrame("frame 640x480 len=921600 format=3 transform=0");

        // setAction changes the same intent object, so the detach broadcast carries the same
        // device extra.
        RuntimeEnvironment.getApplication().sendBroadcast(plug.setAction(UsbManager.ACTION_USB_DEVICE_DETACHED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, manager.GetIsPreviewing());
    }

    @Test
    public void zeroSizeKeepsThePreviousValueAndNoDeviceOpensNothing() {
        // On a fresh manager, zero sizes leave width and height at 640 and 480, while the format
        // still changes: "YUV" maps to 5.
        manager.initCameraHelper(0, 0, "YUV", "NONE");
        assertEquals(640, manager.mPreviewWidth);
        assertEquals(480, manager.mPreviewHeight);
        assertEquals(5, manager.mFormat);

        // With the camera removed from the UsbManager, OpenCamera has no device to open and the
        // preview stays off.
        shadowOf((UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE)).removeUsbDevice(camera);
        manager.OpenCamera();
        assertEquals(0, manager.GetIsPreviewing());
    }

    @Test
    public void afterClearCallsThatNeedTheHelperDoNothing() {
        manager.initCameraHelper(640, 480, "YUV", "NONE");
        // Each call below needs the helper, so after clearing they change neither the preview
        // state, the transform nor the saved-brightness flag.
        manager.clearCameraHelper();
        manager.OpenCamera();
        manager.FlipHorizontally();
        manager.SetBrightness(5);
        assertEquals(0, manager.GetIsPreviewing());
        assertEquals(MyUVCManager.TRANSFORM_NONE, manager.currentMIRRORTransform);
        assertEquals(false, manager.bSaveTempBrightness);
    }

    @Test
    public void changeCameraInfoRestartsThePreviewOnlyWhileOpen() throws Exception {
        manager.initCameraHelper(1280, 720, "MJPEG", "NONE");
        // While the camera is closed, ChangeCameraInfo leaves the stored size untouched.
        manager.ChangeCameraInfo(320, 240, "YUV");
        assertEquals(1280, manager.mPreviewWidth);

        manager.OpenCamera();
        // While the camera is open, the preview restarts at the new size and format, and frames
        // keep arriving.
        manager.ChangeCameraInfo(640, 480, "YUV");
        assertEquals(1, manager.GetIsPreviewing());
        assertEquals(new Size(5, 640, 480, 0, null), manager.mCameraHelper.getPreviewSize());
        awaitFrame("frame 640x480 len=921600 format=3 transform=0");
    }

    @Test
    public void resolutionsOfTheCurrentFormatWithoutRepeatsLargestFirst() {
        manager.initCameraHelper(1280, 720, "MJPEG", "NONE");
        // Before OpenCamera there are no sizes to list.
        assertEquals(0, manager.GetSupportedResolutions().length);
        manager.OpenCamera();
        // Only sizes of the current format are listed, each once and largest first; after the
        // switch to YUV, only its two sizes remain.
        assertArrayEquals(new String[]{"1920x1080", "1280x720", "640x480", "640x360"}, manager.GetSupportedResolutions());
        manager.ChangeCameraInfo(640, 480, "YUV");
        assertArrayEquals(new String[]{"640x480", "320x240"}, manager.GetSupportedResolutions());
    }

    @Test
    public void flipsChangeTheTransformOfTheNextFrames() throws Exception {
        manager.initCameraHelper(320, 240, "YUV", "NONE");
        manager.OpenCamera();
        // Frames that follow a flip carry the new transform: 8 after the horizontal flip, then 16
        // after the vertical one.
        manager.FlipHorizontally();
        awaitFrame("frame 320x240 len=230400 format=3 transform=8");
        manager.FlipVertically();
        awaitFrame("frame 320x240 len=230400 format=3 transform=16");
        // The frames from before the flips already had transform=0, so the log is cleared to make
        // awaitFrame match only a frame sent after the reset.
        ShadowLog.clear();
        manager.ResetTransform();
        awaitFrame("frame 320x240 len=230400 format=3 transform=0");
    }

    @Test
    public void controlsAreListedAndApplied() throws Exception {
        manager.initCameraHelper(640, 480, "MJPEG", "NONE");
        // With no camera open, the list is an empty JSON array.
        assertEquals("[]", manager.GetUvcCtrlList());
        manager.OpenCamera();
        // Each control is an object holding its name, its auto and enable flags, a limit of
        // minimum, maximum and default, and its current value.
        assertEquals("[{\"name\":\"PU_BRIGHTNESS\",\"isAuto\":false,\"isEnable\":true,\"limit\":[-64,64,0],\"value\":0},"
                + "{\"name\":\"PU_CONTRAST\",\"isAuto\":true,\"isEnable\":true,\"limit\":[0,95,32],\"value\":32}]",
                manager.GetUvcCtrlList());
        manager.SetBrightness(10);
        assertEquals(10, manager.mControl.getBrightness());

        manager.CloseCamera();
        // A value set while the camera is closed is applied when it next opens, and the brightness
        // of 10 set before the close survives as well.
        manager.SetContrast(50);
        manager.OpenCamera();
        assertEquals(10, manager.mControl.getBrightness());
        assertEquals(50, manager.mControl.getContrast());

        // Reset brings both controls back to the third limit entry and turns contrast auto on
        // again.
        manager.resetControlParams();
        assertEquals(0, manager.mControl.getBrightness());
        assertEquals(32, manager.mControl.getContrast());
        assertEquals(1, values(manager.mControl).get("contrastAuto")[0]);
    }

    @Test
    public void resetAllRestoresEveryDefault() throws Exception {
        UVCControl control = new UVCControl();
        // Each current value is moved 7 away from its default, so every entry has something to
        // restore.
        for (int[] value : values(control).values()) value[0] = value[1] + 7;
        manager.resetAllControlParams(control);
        for (Map.Entry<String, int[]> value : values(control).entrySet()) {
            assertEquals(value.getKey(), value.getValue()[1], value.getValue()[0]);
        }
    }
}
