/*
 * Holds the listeners the casting SDK calls after binding and after platform authentication, and
 * turns each result into a Unity message. On the first successful authentication, the context from
 * setContext is used to read the Android ID, which is passed to the SDK's permission mode. Later
 * successes only forward the event to Unity.
 */
package com.example.smartbowlib.lebo;

import android.content.Context;
import android.provider.Settings;

import com.example.smartbowlib.UnityMsgSender;
import com.hpplay.sdk.source.api.IBindSdkListener;
import com.hpplay.sdk.source.api.LelinkSourceSDK;
import com.hpplay.sdk.source.browse.api.AuthListener;

class AuthFragment
{
    private Context mContext;

    public void setContext(Context context){
        mContext = context;
    }

    /**
     * 绑定授权结果回调监听
     */
    public final IBindSdkListener bindSdkListener = new IBindSdkListener()
    {
        @Override
        public void onBindCallback(boolean success) {
            UnityMsgSender.log("onBindCallback:"+success);
            if (!success) {
                UnityMsgSender.onMessage("lebo.onError","乐播SDK绑定失败");
            }
        }
    };

    /**
     * Cleared on the first authentication success, so setPermissionMode runs once per instance.
     */
    private boolean mFirstAuthSuccess = true;

    public final AuthListener authLister = new AuthListener()
    {
        @Override
        public void onAuthSuccess(String s, String s1) {
            UnityMsgSender.log("onAuthSuccess 1:" + s + " 2:" + s1);
            if (mFirstAuthSuccess) {
                mFirstAuthSuccess = false;
                // setContext must have been called before authentication succeeds, because
                // getAndroidID reads the context's content resolver.
                String ANDROID_ID = getAndroidID(mContext);
                LelinkSourceSDK.getInstance().setPermissionMode(1, ANDROID_ID);
                UnityMsgSender.log("Permission License");
            }
            UnityMsgSender.onMessage("lebo.onAuthSuccess","");
        }

        @Override
        public void onAuthFailed(int i) {
            UnityMsgSender.error("onAuthFailed 1:" + i);
            UnityMsgSender.onMessage("lebo.onError","乐播平台认证失败");
        }
    };

    private String getAndroidID(Context context) {
        String ANDROID_ID= "";
        // If reading the Secure settings table throws, the System table is tried instead. If both
        // fail, the result is an empty string.
        try {
            ANDROID_ID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception| Error e) {
            try {
                ANDROID_ID = Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            } catch (Exception| Error ex) {
                return "";
            }
        }
        return ANDROID_ID;
    }
}
