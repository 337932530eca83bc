/*
 * Holds one camera control's name, auto and enabled flags, value range and current value, for
 * serialization by MyUVCManager. The constructor and getLimit both clone the range array, so
 * neither the caller's array nor a returned copy can change the stored range. A null range makes
 * the constructor throw NullPointerException.
 */
package com.jaltevik.myuvc;

import java.util.Arrays;

public class UVCCtrl {

    private String name;    // 对应UVC协议里面的CT、PU
    private boolean isAuto; // 是否支持自动调节
    private boolean isEnable;   // 控件是否可用
    /**
     * Stored as given by the control; GetUvcCtrlList writes it out in this same order.
     */
    private int[] limit;    // 取值范围
    private int value;  // 当前参数数值

    public UVCCtrl(String name, boolean isAuto, boolean isEnable, int[] limit, int value) {
        this.name = name;
        this.isAuto = isAuto;
        this.isEnable = isEnable;
        this.limit = limit.clone();
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public boolean getIsAuto() {
        return isAuto;
    }

    public boolean getIsEnable() {
        return isEnable;
    }

    public int[] getLimit() {
        return limit.clone();
    }

    public int getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "UVCCtrlManager{" +
                "name=" + name +
                "isAuto=" + isAuto +
                ", isEnable=" + isEnable +
                ", limit=" + Arrays.toString(limit) +
                ", value=" + value +
                '}';
    }

}
