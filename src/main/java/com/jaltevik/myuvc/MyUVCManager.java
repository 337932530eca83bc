/*
 * Drives one USB camera through the herohan CameraHelper and hands every preview frame to the
 * native ProcessBuffer routine from the TransferTexture library. The caller sets the size, stream
 * type and mirror through initCameraHelper, and then OpenCamera selects the first listed device.
 * The state callback then opens the camera at the stored size, starts preview, fetches the
 * UVCControl, applies any brightness or contrast saved earlier, and installs the frame callback.
 * The width, height, pixel format and transform fields are shared between the public setters and
 * that frame callback, which reads them anew for each frame. Closing the camera drops the control
 * and the cached control list, so control reads come back empty until the next open.
 */
package com.jaltevik.myuvc;

import android.hardware.usb.UsbDevice;
import android.util.Log;

import com.herohan.uvcapp.CameraHelper;
import com.herohan.uvcapp.ICameraHelper;
import com.serenegiant.usb.Size;
import com.serenegiant.usb.UVCControl;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class MyUVCManager {
    private final static String TAG = MyUVCManager.class.getSimpleName();
    private static final boolean DEBUG = true;
    static {
        // Runs once when the class is first initialized, so the native ProcessBuffer is bound
        // before any frame arrives. If the library cannot be found, the class fails to initialize
        // with an UnsatisfiedLinkError.
        System.loadLibrary("TransferTexture");
    }

    public CameraHelper mCameraHelper;//设备管理器，使用com.herohan.uvcapp包中实现的管理工具
    protected UVCControl mControl;

    protected Boolean mIsPreviewing = false;    //是否在预览
    /**
     * Passed to setFrameCallback as the requested frame format, and also as the fifth argument of
     * ProcessBuffer.
     */
    protected int mPreviewPixelFormat = 3;    //预览数据格式
    protected int mPreviewWidth = 640;          //默认预览的宽度
    protected int mPreviewHeight = 480;         //默认预览的高度
    /**
     * Size type code used when the camera is opened. initCameraHelper and ChangeCameraInfo map
     * "MJPEG" to 7 and "YUV" to 5, and GetSupportedResolutions keeps only sizes of this type.
     */
    protected int mFormat = 7;     //默认摄像头为MJPEG
    private int mPreviewRotation = 0;           //预览旋转角度，不支持预览旋转，需要后期单独处理

    /**
     * Each flag is a distinct bit, so one rotation and one mirror can be OR-ed into a single int.
     * For example, ROTATE_90 | MIRROR_HORIZONTAL is 1 | 8 = 9.
     */
    public static final int TRANSFORM_NONE = 0;
    public static final int TRANSFORM_ROTATE_90 = 1 << 0;
    public static final int TRANSFORM_ROTATE_180 = 1 << 1;
    public static final int TRANSFORM_ROTATE_270 = 1 << 2;
    public static final int TRANSFORM_MIRROR_HORIZONTAL = 1 << 3;
    public static final int TRANSFORM_MIRROR_VERTICAL = 1 << 4;

    /**
     * Rebuilt by setUvcCtrlList on each GetUvcCtrlList call, and cleared when the camera closes.
     */
    List<UVCCtrl> uvcCtrlList = new ArrayList<>();

    protected int currentRotateTransform = TRANSFORM_NONE;  //当前需要Trans处理的旋转角度
    protected int currentMIRRORTransform = TRANSFORM_NONE;  //当前需要Trans处理的MIRROR角度

    /**
     * Set by SetBrightness and SetContrast so onCameraOpen can write the saved values into a newly
     * fetched control. Nothing here turns them off, so each later open reapplies the last values
     * given.
     */
    protected boolean bSaveTempBrightness = false;
    protected boolean bSaveTempContrast = false;

    protected int tempBrightness = 0;
    protected int tempContrast = 0;
    protected boolean bInit = false;

    /**
     * 将一帧预览数据连同变换标志交给本地代码处理
     */
    native static void ProcessBuffer(ByteBuffer buf, int width, int height, int len, int time, int transform);

    /**
     * The chain runs like this: attach selects the device, device open opens the camera at the
     * stored size, and camera open starts preview and wires the frame callback.
     */
    private final ICameraHelper.StateCallback mStateListener = new ICameraHelper.StateCallback() {
        @Override
        public void onAttach(UsbDevice device) {
            if (DEBUG) Log.v(TAG, "onAttach:");
            selectDevice(device);
        }

        @Override
        public void onDeviceOpen(UsbDevice device, boolean isFirstOpen) {
            // Built from the values stored by initCameraHelper or ChangeCameraInfo, so those must
            // be set before the device opens to take effect here.
            Size tempSize = new Size(mFormat, mPreviewWidth, mPreviewHeight, 30, new ArrayList<>());
            if (DEBUG) Log.v(TAG, "onDeviceOpen:" + tempSize.toString());
            mCameraHelper.openCamera(tempSize);
        }

        @Override
        public void onCameraOpen(UsbDevice device) {
            if (DEBUG) Log.v(TAG, "onCameraOpen:");
            mCameraHelper.startPreview();
            // The control is fetched only when none is held. onCameraClose sets it back to null,
            // so each reopen fetches a new control, turns auto contrast off and then writes the
            // saved values.
            if (mControl == null) {
                mControl = mCameraHelper.getUVCControl();
                mControl.setContrastAuto(false);
                Log("初始化Control。");
                if (bSaveTempBrightness) {
                    mControl.setBrightness(tempBrightness);
                }
                if (bSaveTempContrast) {
                    mControl.setContrast(tempContrast);
                }
            }
            // Runs once per frame and reads the transform and size fields at that moment, so
            // FlipHorizontally, ResetTransform or ChangeCameraInfo take effect on the next frame.
            // The length passed is the buffer's capacity, not its remaining bytes.
            mCameraHelper.setFrameCallback(frame -> {
                int transform = (currentRotateTransform | currentMIRRORTransform);
                ProcessBuffer(frame, mPreviewWidth, mPreviewHeight, frame.capacity(), mPreviewPixelFormat, transform);
            }, mPreviewPixelFormat);

            Log("onCameraOpen " + mPreviewWidth + "x" + mPreviewHeight + " format : " + mPreviewPixelFormat);
            mIsPreviewing = true;
        }

        @Override
        public void onCameraClose(UsbDevice device) {
            if (DEBUG) Log.v(TAG, "onCameraClose:");
            mIsPreviewing = false;
            if (mControl != null) {
                mControl = null;
                uvcCtrlList.clear();
            }
        }

        @Override
        public void onDeviceClose(UsbDevice device) {
            if (DEBUG) Log.v(TAG, "onDeviceClose:");
        }

        @Override
        public void onDetach(UsbDevice device) {
            if (DEBUG) Log.v(TAG, "onDetach:");
        }

        @Override
        public void onCancel(UsbDevice device) {
            if (DEBUG) Log.v(TAG, "onCancel:");
        }
    };

    /**
     * 通过mCameraHelper选择设备
     */
    private void selectDevice(final UsbDevice device) {
        if (DEBUG) Log.v(TAG, "selectDevice:device=" + device.getDeviceName());
        mCameraHelper.selectDevice(device);
    }

    /**
     * A width or height of 0 keeps the previous value, and an unrecognised type or mirror string
     * leaves that setting as it was. A null string throws NullPointerException from the switch.
     * For example, (0, 720, "YUV", "NONE") keeps width 640, sets height 720, sets mFormat to 5 and
     * clears the mirror. The helper is created only on the first call; later calls only update
     * settings.
     */
    public void initCameraHelper(int width, int height, String type, String mirror) {
        if (width != 0) mPreviewWidth = width;
        if (height != 0) mPreviewHeight = height;
        switch (type) {
            case "YUV":
                mFormat = 5;
                break;
            case "MJPEG":
                mFormat = 7;
                break;
        }
        switch (mirror) {
            case "HORIZONTAL":
                currentMIRRORTransform = TRANSFORM_MIRROR_HORIZONTAL;
                break;
            case "VERTICAL":
                currentMIRRORTransform = TRANSFORM_MIRROR_VERTICAL;
                break;
            case "NONE":
                currentMIRRORTransform = TRANSFORM_NONE;
                break;
        }
        Log.d(TAG, "initCameraHelper:width=" + mPreviewWidth + ",height:" + mPreviewHeight + ",mFormat:" + mFormat + ",MIRROR:" + currentMIRRORTransform);
        if (mCameraHelper == null) {
            mCameraHelper = new CameraHelper();
            mCameraHelper.setStateCallback(mStateListener);
        }
    }

    /**
     * After this, OpenCamera, CloseCamera, the flip methods and the brightness and contrast
     * setters do nothing until initCameraHelper creates a new helper.
     */
    public void clearCameraHelper() {
        Log.d(TAG, "clearCameraHelper:");
        if (mCameraHelper != null) {
            mCameraHelper.release();
            mCameraHelper = null;
        }
    }

    /**
     * Selecting a device starts the callback chain that ends in onCameraOpen. With no devices
     * listed, or no helper, nothing happens.
     */
    public void OpenCamera() {
        Log.d(TAG, "openCamera:");
        if (mCameraHelper != null) {
            final List<UsbDevice> devices = mCameraHelper.getDeviceList();
            if (devices != null && devices.size() > 0) {
                mCameraHelper.selectDevice(devices.get(0));
            }
        }
    }

    /**
     * Keeps the helper, so OpenCamera can reopen. The resulting onCameraClose drops the control.
     */
    public void CloseCamera() {
        Log.d(TAG, "closeCamera:");
        if (mCameraHelper != null) {
            mCameraHelper.closeCamera();
        }
    }

    /**
     * Ignored unless a camera is open, and in that case the stored fields stay unchanged too. An
     * unrecognised type keeps the current type. Preview is stopped before the size is applied and
     * restarted afterwards, and GetIsPreviewing reports 0 in between.
     */
    public void ChangeCameraInfo(int width, int height, String type) {
        Log.d(TAG, "ChangeCameraInfo (int width,int height, String format):" + type);
        if (mCameraHelper != null && mCameraHelper.isCameraOpened()) {
            Size tempSize = mCameraHelper.getPreviewSize();
            switch (type) {
                case "YUV":
                    tempSize.type = 5;
                    mFormat = 5;
                    break;
                case "MJPEG":
                    tempSize.type = 7;
                    mFormat = 7;
                    break;
            }
            tempSize.width = width;
            mPreviewWidth = width;
            tempSize.height = height;
            mPreviewHeight = height;
            mIsPreviewing = false;
            mCameraHelper.stopPreview();
            mCameraHelper.setPreviewSize(tempSize);
            mCameraHelper.startPreview();
            mIsPreviewing = true;
        }
    }

    public String[] GetSupportedResolutions() {
        Log.d(TAG, "GetSupportedResolutions called");
        String[] resolutionSize = new String[0];
        Log.d(TAG, "GetSupportedResolutions:");
        if (mCameraHelper != null && mCameraHelper.isCameraOpened()) {
            List<Size> tempSize = mCameraHelper.getSupportedSizeList();
            // 去掉重复元素
            Set<Size> uniqueSet = new HashSet<>(tempSize);
            List<Size> uniqueList = new ArrayList<>(uniqueSet);

            // Sorts widest first, then taller first for equal widths. For example: 1280x720,
            // 640x480, 640x360.
            Collections.sort(uniqueList, new Comparator<Size>() {
                @Override
                public int compare(Size size1, Size size2) {
                    int widthCompare = Integer.compare(size2.width, size1.width);
                    if (widthCompare != 0) {
                        return widthCompare;
                    }
                    return Integer.compare(size2.height, size1.height);
                }
            });
            List<String> resultList = new ArrayList<>();
            for (Size size : uniqueList) {
                // Filtering after the sort keeps the result ordered. Sizes of the other stream
                // type are dropped, so switching type changes the list.
                if (mFormat == size.type) {
                    Log.i(TAG, "GetSupportedResolutions: type" + size.type + ",size" + size.width + "x" + size.height);
                    resultList.add(size.width + "x" + size.height);
                }
            }
            resolutionSize = resultList.toArray(new String[0]);
        }
        return resolutionSize;
    }

    public int GetIsPreviewing() {
        // Returns 1 while previewing and 0 otherwise, as an int.
        return mIsPreviewing ? 1 : 0;
    }

    //设置镜像功能
    public void FlipHorizontally() {
        if (mCameraHelper != null) {
            currentMIRRORTransform = TRANSFORM_MIRROR_HORIZONTAL;
        }
    }


    public void FlipVertically() {
        if (mCameraHelper != null) {
            currentMIRRORTransform = TRANSFORM_MIRROR_VERTICAL;
        }
    }

    /**
     * Unlike the flip methods, this works even without a helper.
     */
    public void ResetTransform() {
        currentRotateTransform = TRANSFORM_NONE;
        currentMIRRORTransform = TRANSFORM_NONE;
    }

    /**
     * Reads mControl, so the list stays empty while the camera is not open. Brightness always
     * reports isAuto false.
     */
    void setUvcCtrlList() {
        uvcCtrlList.clear();
        if (mControl == null) return;
        uvcCtrlList.add(new UVCCtrl("PU_BRIGHTNESS", false, mControl.isBrightnessEnable(), mControl.updateBrightnessLimit(), mControl.getBrightness()));
        // Unlike brightness, contrast reports its auto flag from the control.
        uvcCtrlList.add(new UVCCtrl("PU_CONTRAST", mControl.isContrastAutoEnable(), mControl.isContrastEnable(), mControl.updateContrastLimit(), mControl.getContrast()));
    }

    /**
     * Produces a JSON array of objects with the keys name, isAuto, isEnable, limit and value, or
     * an empty array while the camera is not open. On JSONException the entries built so far are
     * returned.
     */
    public String GetUvcCtrlList() {
        JSONArray resultArray = new JSONArray();

        try {
            setUvcCtrlList();
            for (UVCCtrl uvcCtrl : uvcCtrlList) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("name", uvcCtrl.getName());
                jsonObject.put("isAuto", uvcCtrl.getIsAuto());
                jsonObject.put("isEnable", uvcCtrl.getIsEnable());

                JSONArray limitArray = new JSONArray();
                for (int limitValue : uvcCtrl.getLimit()) {
                    limitArray.put(limitValue);
                }
                jsonObject.put("limit", limitArray);
                jsonObject.put("value", uvcCtrl.getValue());

                resultArray.put(jsonObject);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "GetUvcCtrlList:" + resultArray.toString());
        return resultArray.toString();
    }

    /**
     * Ignored before initCameraHelper or after clearCameraHelper. Otherwise the value is
     * remembered and reapplied on later camera opens.
     */
    public void SetBrightness(int brightness) {
        if (mCameraHelper != null) {
            this.bSaveTempBrightness = true;
            this.tempBrightness = brightness;
            // 相机未打开时只保存数值，打开后再应用
            if (mControl != null) {
                mControl.setBrightness(brightness);
            }
        }
    }

    /**
     * onCameraOpen switches auto contrast off before writing the saved contrast, so that value is
     * applied in manual mode on reopen.
     */
    public void SetContrast(int contrast) {
        if (mCameraHelper != null) {
            bSaveTempContrast = true;
            this.tempContrast = contrast;
            if (mControl != null) {
                mControl.setContrast(contrast);
            }
        }
    }

    /**
     * ResetControlParams
     * 此处只公开一些常用参数的方法，其余可有需要自行添加
     */
    public void resetControlParams() {
        if (mControl == null) return;
        mControl.resetBrightness(); // 默认亮度
        mControl.resetContrast(); // 默认对比度
        mControl.resetContrastAuto(); // 默认自动对比度
    }

    /**
     * UVCControl 可全部重置一遍
     *
     * @param uvcControl：UVCControl
     */
    public void resetAllControlParams(UVCControl uvcControl) {
        uvcControl.resetBrightness(); // 默认亮度
        uvcControl.resetContrast(); // 默认对比度
        uvcControl.resetContrastAuto();    // 默认自动对比度
        uvcControl.resetHue();    // 默认色调
        uvcControl.resetHueAuto();    // 默认自动色调
        uvcControl.resetSaturation(); // 默认饱和度
        uvcControl.resetSharpness();  // 默认清晰度
        uvcControl.resetGamma();  // 默认伽马
        uvcControl.resetWhiteBalance();   // 默认白平衡
        uvcControl.resetWhiteBalanceAuto();   // 默认自动白平衡
        uvcControl.resetBacklightComp();  // 默认背光补偿
        uvcControl.resetGain();   // 默认增益
        uvcControl.resetExposureTimeAbsolute();   // 默认曝光时间
        uvcControl.resetAutoExposureMode();    // 默认自动曝光
        uvcControl.resetIrisAbsolute();   // 默认光圈

        uvcControl.resetFocusAbsolute();  // 默认焦距
        uvcControl.resetFocusAuto();  // 默认自动焦距

        uvcControl.resetZoomAbsolute();  // 默认缩放
        uvcControl.resetPanAbsolute();   // 默认水平平移
        uvcControl.resetTiltAbsolute();  // 默认垂直平移
        uvcControl.resetRollAbsolute();  // 默认滚动角度

        uvcControl.resetPowerlineFrequency();  // 默认电力线频率
    }

    /**
     * Logs at debug level under a fixed tag, whatever the DEBUG flag holds.
     */
    public void Log(String msg) {
        Log.d("Unity : ", "UVCCameraInterface -> " + msg);
    }

}
