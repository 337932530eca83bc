/*
 * Stand-in for the UVC camera library that MyUVCManager drives, with one camera: its devices are
 * the USB devices that Android's UsbManager reports, and it makes frames of the preview size
 * itself, since no camera or native library of it runs here.
 * The camera's controls: each holds its value, its default and its limits, and a reset restores
 * the default.
 */
package com.serenegiant.usb;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps every control as a {value, default, min, max} array keyed by name in a map in memory, so
 * no call here reaches a device. The updateBrightnessLimit and updateContrastLimit calls return a
 * new {min, max, default} array, for brightness {-64, 64, 0}. The setters store their argument
 * without checking it against those limits, and the enable checks simply return true.
 */
public class UVCControl {
    /** name -> {value, default, min, max} */
    private final Map<String, int[]> mValues = new LinkedHashMap<>();

    public UVCControl() {
        add("brightness", 0, -64, 64);
        add("contrast", 32, 0, 95);
        add("contrastAuto", 1, 0, 1);
        add("hue", 0, -2000, 2000);
        add("hueAuto", 0, 0, 1);
        add("saturation", 64, 0, 100);
        add("sharpness", 3, 1, 7);
        add("gamma", 100, 100, 300);
        add("whiteBalance", 4600, 2800, 6500);
        add("whiteBalanceAuto", 1, 0, 1);
        add("backlightComp", 1, 0, 2);
        add("gain", 0, 0, 100);
        add("exposureTimeAbsolute", 156, 1, 5000);
        add("autoExposureMode", 8, 1, 8);
        add("irisAbsolute", 0, 0, 10);
        add("focusAbsolute", 0, 0, 1023);
        add("focusAuto", 1, 0, 1);
        add("zoomAbsolute", 0, 0, 10);
        add("panAbsolute", 0, -36000, 36000);
        add("tiltAbsolute", 0, -36000, 36000);
        add("rollAbsolute", 0, 0, 0);
        add("powerlineFrequency", 1, 0, 2);
    }

    private void add(String name, int def, int min, int max) {
        mValues.put(name, new int[]{def, def, min, max});
    }

    private void reset(String name) {
        int[] control = mValues.get(name);
        control[0] = control[1];
    }

    private int[] limit(String name) {
        int[] control = mValues.get(name);
        return new int[]{control[2], control[3], control[1]};
    }

    public boolean isBrightnessEnable() {
        return true;
    }

    public int[] updateBrightnessLimit() {
        return limit("brightness");
    }

    public int getBrightness() {
        return mValues.get("brightness")[0];
    }

    public void setBrightness(int brightness) {
        mValues.get("brightness")[0] = brightness;
    }

    public boolean isContrastEnable() {
        return true;
    }

    public boolean isContrastAutoEnable() {
        return true;
    }

    public int[] updateContrastLimit() {
        return limit("contrast");
    }

    public int getContrast() {
        return mValues.get("contrast")[0];
    }

    public void setContrast(int contrast) {
        mValues.get("contrast")[0] = contrast;
    }

    public void setContrastAuto(boolean auto) {
        mValues.get("contrastAuto")[0] = auto ? 1 : 0;
    }

    public void resetBrightness() { reset("brightness"); }
    public void resetContrast() { reset("contrast"); }
    public void resetContrastAuto() { reset("contrastAuto"); }
    public void resetHue() { reset("hue"); }
    public void resetHueAuto() { reset("hueAuto"); }
    public void resetSaturation() { reset("saturation"); }
    public void resetSharpness() { reset("sharpness"); }
    public void resetGamma() { reset("gamma"); }
    public void resetWhiteBalance() { reset("whiteBalance"); }
    public void resetWhiteBalanceAuto() { reset("whiteBalanceAuto"); }
    public void resetBacklightComp() { reset("backlightComp"); }
    public void resetGain() { reset("gain"); }
    public void resetExposureTimeAbsolute() { reset("exposureTimeAbsolute"); }
    public void resetAutoExposureMode() { reset("autoExposureMode"); }
    public void resetIrisAbsolute() { reset("irisAbsolute"); }
    public void resetFocusAbsolute() { reset("focusAbsolute"); }
    public void resetFocusAuto() { reset("focusAuto"); }
    public void resetZoomAbsolute() { reset("zoomAbsolute"); }
    public void resetPanAbsolute() { reset("panAbsolute"); }
    public void resetTiltAbsolute() { reset("tiltAbsolute"); }
    public void resetRollAbsolute() { reset("rollAbsolute"); }
    public void resetPowerlineFrequency() { reset("powerlineFrequency"); }
}
