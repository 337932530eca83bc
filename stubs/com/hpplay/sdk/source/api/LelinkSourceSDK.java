/*
 * Stand-in for the screen-casting SDK that ScreenProjection drives (TV receivers on the network
 * and the vendor's authentication server, neither of which exists here).
 * The local bind works. Authentication with the vendor is a licence check: here it always
 * refuses, and unauthorised the SDK refuses to cast: browsing reports -1 with no receivers,
 * mirroring reports the player error with extra -2, and no receiver is reached.
 */
package com.hpplay.sdk.source.api;

import android.content.Context;

import com.hpplay.sdk.source.bean.CastBean;
import com.hpplay.sdk.source.browse.api.AuthListener;
import com.hpplay.sdk.source.browse.api.IBrowseListener;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;

import java.util.ArrayList;
import java.util.List;

public class LelinkSourceSDK {
    /** The setOption key that hands over the AuthListener. */
    public static final int OPTION_AUTH_LISTENER = 65540;
    /** onAuthFailed code: the authentication server can't be reached. */
    public static final int AUTH_UNREACHABLE = -1;
    /** Disconnect type and extra for a receiver that can't be reached: connect failed, not online. */
    public static final int CONNECT_FAILED = 212010;
    public static final int NOT_ONLINE = 212018;
    /** Player error extra for an SDK that has not been authorised. */
    public static final int NOT_AUTHORISED = -2;

    private static final LelinkSourceSDK sInstance = new LelinkSourceSDK();

    private IBindSdkListener mBindSdkListener;
    private IBrowseListener mBrowseListener;
    private IConnectListener mConnectListener;
    private INewPlayerListener mPlayerListener;
    private AuthListener mAuthListener;
    private Context mContext;
    private boolean mBound;
    private int mPermissionMode;
    private String mPermissionId;
    private boolean mExternalAudio = true;
    private LelinkPlayerInfo mPlayerInfo;

    public static LelinkSourceSDK getInstance() {
        return sInstance;
    }

    public LelinkSourceSDK setBindSdkListener(IBindSdkListener listener) {
        mBindSdkListener = listener;
        return this;
    }

    public LelinkSourceSDK setBrowseResultListener(IBrowseListener listener) {
        mBrowseListener = listener;
        return this;
    }

    public LelinkSourceSDK setConnectListener(IConnectListener listener) {
        mConnectListener = listener;
        return this;
    }

    public LelinkSourceSDK setNewPlayListener(INewPlayerListener listener) {
        mPlayerListener = listener;
        return this;
    }

    public LelinkSourceSDK setSdkInitInfo(Context context, String appId, String appSecret) {
        mContext = context;
        return this;
    }

    public void bindSdk() {
        mBound = mContext != null;
        if (mBindSdkListener != null) mBindSdkListener.onBindCallback(mBound);
    }

    public void unBindSdk() {
        mBound = false;
    }

    public void setOption(int option, Object... values) {
        if (option == OPTION_AUTH_LISTENER && values.length > 0 && values[0] instanceof AuthListener) {
            mAuthListener = (AuthListener) values[0];
            // No authentication server is reachable from here: the check refuses.
            mAuthListener.onAuthFailed(AUTH_UNREACHABLE);
        }
    }

    public void setPermissionMode(int mode, String id) {
        mPermissionMode = mode;
        mPermissionId = id;
    }

    public void startBrowse() {
        if (mBrowseListener != null) mBrowseListener.onBrowse(-1, new ArrayList<>());
    }

    public void stopBrowse() {
    }

    public void connect(LelinkServiceInfo info) {
        if (mConnectListener != null) mConnectListener.onDisconnect(info, CONNECT_FAILED, NOT_ONLINE);
    }

    public void disableExternalAudio() {
        mExternalAudio = false;
    }

    public void startMirror(LelinkPlayerInfo info) {
        mPlayerInfo = info;
        if (mPlayerListener != null) mPlayerListener.onError(new CastBean(), 0, NOT_AUTHORISED);
    }

    public void stopPlay() {
        mPlayerInfo = null;
    }

    public List<LelinkServiceInfo> getConnectInfos() {
        // No receiver is ever reached from here, so none is connected.
        return new ArrayList<>();
    }
}
