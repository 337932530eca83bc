/*
 * Stand-in for the screen-casting SDK that ScreenProjection drives (TV receivers on the network
 * and the vendor's authentication server, neither of which exists here).
 * What is being cast; the player callbacks carry it.
 */
package com.hpplay.sdk.source.bean;

public class CastBean {
}
