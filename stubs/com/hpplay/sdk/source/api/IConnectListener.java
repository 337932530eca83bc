/*
 * Stand-in for the screen-casting SDK that ScreenProjection drives (TV receivers on the network
 * and the vendor's authentication server, neither of which exists here).
 */
package com.hpplay.sdk.source.api;

import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;

public interface IConnectListener {
    void onConnect(LelinkServiceInfo info, int type);

    void onDisconnect(LelinkServiceInfo info, int disConnectType, int extra);
}
