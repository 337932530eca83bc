/*
 * Stand-in for the screen-casting SDK that ScreenProjection drives (TV receivers on the network
 * and the vendor's authentication server, neither of which exists here).
 * The settings of one mirroring session.
 */
package com.hpplay.sdk.source.api;

import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;

public class LelinkPlayerInfo {
    private LelinkServiceInfo serviceInfo;
    private boolean autoBitrate = true;
    private int bitRateLevel;
    private int resolutionLevel;
    private String castPwd;
    private int mirrorAudioType;
    private int fullScreen;

    public void setLelinkServiceInfo(LelinkServiceInfo info) {
        serviceInfo = info;
    }

    public void setAutoBitrate(boolean auto) {
        autoBitrate = auto;
    }

    public void setBitRateLevel(int level) {
        bitRateLevel = level;
    }

    public void setResolutionLevel(int level) {
        resolutionLevel = level;
    }

    public void setCastPwd(String pwd) {
        castPwd = pwd;
    }

    public void setMirrorAudioType(int type) {
        mirrorAudioType = type;
    }

    public void setFullScreen(int screen) {
        fullScreen = screen;
    }
}
