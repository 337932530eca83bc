/*
 * Stand-in for Unity's com.unity3d.player.UnityPlayer, the host engine that loads this library.
 * It holds the activity Unity runs in and prints each message that Unity would receive on one
 * line of standard output: object, method and param.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer
{
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String param)
    {
        System.out.println("UnitySendMessage " + gameObject + " " + method + " " + param);
    }
}
