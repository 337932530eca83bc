/*
 * Tracks which cast receiver is connected and reports connection changes to Unity. onConnect names
 * the protocol from its type code, stores the device for later mirroring and sends lebo.onConnect.
 * onDisconnect turns the SDK's type and extra codes into a readable log line and sends
 * lebo.onDisconnect.
 */
package com.example.smartbowlib.lebo;

import android.text.TextUtils;

import com.example.smartbowlib.UnityMsgSender;
import com.hpplay.sdk.source.api.IConnectListener;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;

class ConnectFragment
{
    /**
     * Set on each successful connect and never cleared on disconnect, so startMirror uses the last
     * device that connected.
     */
    private LelinkServiceInfo mSelectInfo; //当前链接设备信息

    public LelinkServiceInfo getSelectInfo() {
        return mSelectInfo;
    }

    /**
     * 连接状态回调
     */
    public final IConnectListener connectListener = new IConnectListener() {
        @Override
        public void onConnect(LelinkServiceInfo info, int type) {
            UnityMsgSender.log("onConnect:"+info.getName());

            String pro;
            // Types 1, 3 and 4 map to protocol names. Any other type, such as 2, is logged as its
            // raw number after a protocol label.
            if (type == 1) {
                pro = "Lelink";
            } else if (type == 3) {
                pro = "DLNA";
            } else if (type == 4){
                pro = "IM";
            } else {
                pro = "协议:" + type;
            }

            UnityMsgSender.log(pro + "  " + info.getName() + "连接成功");
            mSelectInfo = info;
            UnityMsgSender.onMessage("lebo.onConnect","");
        }

        @Override
        public void onDisconnect(LelinkServiceInfo info, int disConnectType, int extra) {
            // A null device ends the callback early, so Unity gets no lebo.onDisconnect in that
            // case.
            if (info == null) {
                return;
            }

            UnityMsgSender.log("onDisconnect:"+info.getName()+" disConnectType:"+disConnectType+" extra:"+extra);

            String msg_disconnect = null;
            // Only three disconnect types get specific text, and extra refines 212010 and 212000.
            // Extra 212018 gives the same offline text under both of those types.
            if (disConnectType == 212012){
                msg_disconnect =  info.getName() + "等待用户确认";
            }
            else if (disConnectType == 212010) {
                if (extra == 212018) {
                    msg_disconnect =  info.getName() + "不在线";
                } else {
                    msg_disconnect = info.getName() + "连接失败";
                }
            }
            else if (disConnectType == 212000) {
                switch (extra) {
                    case 212013:
                        msg_disconnect =  info.getName() + "连接被拒绝";
                        break;
                    case 212014:
                        msg_disconnect =  info.getName() + "防骚扰响应超时";
                        break;
                    case 212015:
                        msg_disconnect =  info.getName() + "已被加入投屏黑名单";
                        break;
                    case 212018:
                        msg_disconnect = info.getName() + "不在线";
                        break;
                    default:
                        msg_disconnect = info.getName() + "连接断开";
                }
            }

            // Unmatched types fall back to the raw codes; for example, type 5 with extra 7 logs
            // "onDisconnect 5/7".
            if (TextUtils.isEmpty(msg_disconnect)) {
                msg_disconnect = "onDisconnect " + disConnectType + "/"+extra;
            }

            UnityMsgSender.log(msg_disconnect);

            UnityMsgSender.onMessage("lebo.onDisconnect","");
        }
    };
}
