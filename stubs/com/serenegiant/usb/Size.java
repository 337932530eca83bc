/*
 * Stand-in for the UVC camera library that MyUVCManager drives, with one camera: its devices are
 * the USB devices that Android's UsbManager reports, and it makes frames of the preview size
 * itself, since no camera or native library of it runs here.
 * A frame size of one format (5 YUV, 7 MJPEG); equal when type, width and height are.
 */
package com.serenegiant.usb;

import java.util.List;
import java.util.Objects;

public class Size {
    public int type;
    public int width;
    public int height;
    public int fps;
    public List<Integer> fpsList;

    public Size(int type, int width, int height, int fps, List<Integer> fpsList) {
        this.type = type;
        this.width = width;
        this.height = height;
        this.fps = fps;
        this.fpsList = fpsList;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Size)) return false;
        Size other = (Size) o;
        return type == other.type && width == other.width && height == other.height;
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, width, height);
    }

    @Override
    public String toString() {
        return "Size(" + type + ", " + width + "x" + height + "@" + fps + ")";
    }
}
