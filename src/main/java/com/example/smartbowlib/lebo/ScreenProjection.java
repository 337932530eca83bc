/*
 * Gives Unity one entry point for casting. initSDK registers the helper listeners and binds the
 * SDK, after which browsing, connecting and mirroring can be driven. State passes between the
 * helpers: browse results feed connect, which finds a device by IP, and the connected device feeds
 * startMirror. The helpers are static fields, so every ScreenProjection instance shares them.
 */
package com.example.smartbowlib.lebo;

import android.content.Context;

import com.example.smartbowlib.UnityMsgSender;
import com.hpplay.sdk.source.api.LelinkSourceSDK;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScreenProjection
{
    private static AuthFragment mAuthFragment = new AuthFragment();
    private static BrowseFragment mBrowseFragment = new BrowseFragment();
    private static ConnectFragment mConnectFragment = new ConnectFragment();
    private static MirrorFragment mMirrorFragment = new MirrorFragment();

    public void initSDK(Context context){
        // The context is set first because the auth listener reads it on its first success.
        mAuthFragment.setContext(context);
        LelinkSourceSDK.getInstance().setBindSdkListener(mAuthFragment.bindSdkListener)
                .setBrowseResultListener(mBrowseFragment.browseListener)
                .setConnectListener(mConnectFragment.connectListener)
                .setNewPlayListener(mMirrorFragment.playerListener)
                .setSdkInitInfo(context,"YOUR_APP_ID","YOUR_APP_SECRET").bindSdk();
        // The authentication listener is registered on its own through setOption, after bindSdk
        // has been called.
        LelinkSourceSDK.getInstance().setOption(65540, mAuthFragment.authLister);
        UnityMsgSender.log("initSDK");
    }

    public void unBindSdk(){
        LelinkSourceSDK.getInstance().unBindSdk();
        UnityMsgSender.log("unBindSdk");
    }

    public void startBrowse(){
        LelinkSourceSDK.getInstance().startBrowse();
    }

    public void stopBrowse(){
        LelinkSourceSDK.getInstance().stopBrowse();
    }

    public void connect(String uid){
        UnityMsgSender.log("start connect");
        boolean startConnect = false;
        // Compares uid with the IP of each device from the latest browse result and connects to
        // the first match only. With no match, only a log line is sent, not a Unity error.
        for (LelinkServiceInfo info : mBrowseFragment.getBrowseList()) {
            if (info.getIp().equals(uid)) {
                LelinkSourceSDK.getInstance().connect(info);
                startConnect = true;
                break;
            }
        }
        if (!startConnect) {
            UnityMsgSender.log("start connect fail, can not find target.");
        }
    }

    public void setPassword(String password){
        mMirrorFragment.setPassword(password);
    }

    public void startMirror(int vx){
        // Uses the device stored by the last onConnect, which is null before any connection.
        mMirrorFragment.startMirror(mConnectFragment.getSelectInfo(), vx);
    }

    public void stopPlay(){
        LelinkSourceSDK.getInstance().stopPlay();
    }

    public void getConnectList(){
        // The JSON is only logged, not sent as a Unity message, and the method returns nothing.
        List<LelinkServiceInfo> infoList = LelinkSourceSDK.getInstance().getConnectInfos();
        JSONArray jsonList = new JSONArray();
        for (LelinkServiceInfo info : infoList){
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("name", info.getName());
                jsonObject.put("uid", info.getIp());
            } catch (Exception ignored) {}

            jsonList.put(jsonObject);
        }
        UnityMsgSender.log("getConnectList: " + jsonList.toString());
    }
}
