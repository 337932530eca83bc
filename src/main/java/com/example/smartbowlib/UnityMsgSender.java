/*
 * Sends strings to a Unity object named MsgReceiver and picks the target method by severity or
 * event. onMessage packs a command and its parameter into one string joined by a pipe.
 */
package com.example.smartbowlib;

import com.unity3d.player.UnityPlayer;

public class UnityMsgSender
{
    public static void log(String text){
        UnityPlayer.UnitySendMessage("MsgReceiver","Log",text);
    }

    public static void warn(String text){
        UnityPlayer.UnitySendMessage("MsgReceiver","Warn",text);
    }

    public static void error(String text){
        UnityPlayer.UnitySendMessage("MsgReceiver","Error",text);
    }

    public static void onMessage(String command,String param){
        // For example, command lebo.onConnect with an empty param is sent as "lebo.onConnect|".
        UnityPlayer.UnitySendMessage("MsgReceiver","OnMessage",command+"|"+param);
    }

    public static void onLocationUpdate(){
        UnityPlayer.UnitySendMessage("MsgReceiver","OnLocationUpdate","gps");
    }
}
