/*
 * Starts screen mirroring to a connected receiver and passes the SDK's player callbacks on to
 * Unity. startMirror builds the player settings from a quality index and the optional password
 * stored by setPassword, then asks the SDK to mirror. Among the callbacks, only start, stop and
 * error send lebo messages; the rest are only logged. onError maps known codes to readable text
 * and reports any other code as raw numbers.
 */
package com.example.smartbowlib.lebo;

import android.text.TextUtils;

import com.example.smartbowlib.UnityMsgSender;
import com.hpplay.sdk.source.api.INewPlayerListener;
import com.hpplay.sdk.source.api.LelinkPlayerInfo;
import com.hpplay.sdk.source.api.LelinkSourceSDK;
import com.hpplay.sdk.source.bean.CastBean;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;

class MirrorFragment
{
    /**
     * Applies to every later startMirror call until it is replaced. A null or empty value means no
     * cast password is set.
     */
    private String mPassword;

    /**
     * 播放器状态监听器
     */
    public final INewPlayerListener playerListener = new INewPlayerListener()
    {
        @Override
        public void onLoading(CastBean bean) {
            UnityMsgSender.log("onLoading");
        }

        @Override
        public void onStart(CastBean bean) {
            UnityMsgSender.log("onStart");
            UnityMsgSender.onMessage("lebo.onStart","");
        }

        @Override
        public void onPause(CastBean bean) {
            UnityMsgSender.log("onPause");
        }

        @Override
        public void onCompletion(CastBean bean,int type) {
            UnityMsgSender.log("onCompletion 1:" + type);
        }

        @Override
        public void onStop(CastBean bean) {
            UnityMsgSender.log("onStop");
            UnityMsgSender.onMessage("lebo.onStop","");
        }

        @Override
        public void onSeekComplete(CastBean bean,int time) {
            UnityMsgSender.log("onSeekComplete 1:" + time);
        }

        @Override
        public void onInfo(CastBean bean,int what, int extra) {
            UnityMsgSender.log("onInfoA 1:" + what + " 2:" + extra);
        }

        @Override
        public void onInfo(CastBean bean,int what, String extra) {
            UnityMsgSender.log("onInfoB 1:" + what + " 2:" + extra);
        }

        @Override
        public void onError(CastBean bean,int what, int extra) {
            String msg_error = null;
            // The switch is on extra, not what. Codes -2 and 0 share the authentication-failure
            // text.
            switch (extra) {
                case -2:
                case 0:
                    msg_error = "SDK认证失败";
                    break;
                case 210004:
                    msg_error = "接收端不在线";
                    break;
                case 211004:
                    msg_error = "此设备不支持镜像";
                    break;
                case 211001:
                    msg_error = "申请录屏权限发生异常";
                    break;
                case 211002:
                    msg_error = "申请录屏权限被拒绝";
                    break;

                case 211026: //on-the-fly投屏时输入pin失败
                    msg_error = "请输入密码";
                    break;
                case 211051:
                    msg_error = "SDK不支持镜像";
                    break;
                case 211052:
                    msg_error = "接收端不支持此镜像";
                    break;
                case 211053: //无云镜像权益
                    msg_error = "没有云镜像权益";
                    break;
                case 211050:
                    msg_error = "网络通讯异常";
                    break;
                case 211054: //输入异常
                    msg_error = "输入异常";
                    break;
                default:
                    break;
            }

            // Unknown codes fall back to raw numbers; for example, what 1 with extra 99 gives "镜像
            // onError 1/99".
            if (TextUtils.isEmpty(msg_error)) {
                msg_error = "镜像 onError " + what + "/" + extra;
            }

            // The same text is sent twice: once as an error log and once as a lebo.onError
            // message.
            UnityMsgSender.error(msg_error);
            UnityMsgSender.onMessage("lebo.onError",msg_error);
        }

        @Override
        public void onVolumeChanged(CastBean bean,float percent) {
            UnityMsgSender.log("onVolumeChanged 1:" + percent);
        }

        @Override
        public void onPositionUpdate(CastBean bean,long position,long duration) {
            UnityMsgSender.log("onPositionUpdate 1:" + position + " 2:" + duration);
        }
    };

    public void setPassword(String password) {
        mPassword = password;
    }

    /**
     * Call setPassword before this method when a password is needed, because the password is read
     * while the settings are built.
     */
    public void startMirror(LelinkServiceInfo info, int vx) {
        // 将调用方的画质档位换算为SDK分辨率等级
        int resolutionLevel;
        // The mapping runs in reverse: vx 0 gives level 3, 1 gives 2 and 2 gives 1. Any other
        // value, negative ones included, gives level 0.
        switch (vx) {
            case 0:
               resolutionLevel = 3;
                break;
            case 1:
               resolutionLevel = 2;
                break;
            case 2:
               resolutionLevel = 1;
                break;
            default:
                resolutionLevel = 0;
        }

        LelinkPlayerInfo lelinkPlayerInfo = new LelinkPlayerInfo();
        // Bitrate is fixed at level 4 with auto bitrate off, so only the resolution changes with
        // vx.
        lelinkPlayerInfo.setAutoBitrate(false);
        lelinkPlayerInfo.setLelinkServiceInfo(info);
        lelinkPlayerInfo.setBitRateLevel(4);
        lelinkPlayerInfo.setResolutionLevel(resolutionLevel);

        if (!TextUtils.isEmpty(mPassword)) {
            lelinkPlayerInfo.setCastPwd(mPassword);//on-the-fly投屏密码
        }

        lelinkPlayerInfo.setMirrorAudioType(2);

        //投屏横竖屏, 0横屏  1竖屏 , 部分接收端,如电视可能会忽略该设置
        lelinkPlayerInfo.setFullScreen(0);
        LelinkSourceSDK.getInstance().disableExternalAudio();
        // After this call, the SDK reports progress or failure through playerListener, which
        // ScreenProjection.initSDK registered.
        LelinkSourceSDK.getInstance().startMirror(lelinkPlayerInfo);
    }
}
