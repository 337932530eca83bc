/*
 * Reaches the Unity player by looking up its class by name at run time. It caches Unity's current
 * activity and forwards string messages to named Unity objects.
 */
package com.example.smartbowlib;

import android.app.Activity;
import android.widget.Toast;

import java.lang.reflect.Method;

public class UnityHelper
{
    private static Activity _unityActivity;
    public static Activity getUnityActivity(){
        // A failed lookup leaves the cache null, so the next call tries again. Until a lookup
        // succeeds, callers such as showToast receive null.
        if (_unityActivity==null){
            try {
                Class<?> classtype = Class.forName("com.unity3d.player.UnityPlayer");
                _unityActivity = (Activity)classtype.getDeclaredField("currentActivity").get(classtype);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return _unityActivity;
    }

    public static void callUnity(String gameObject,String method,String param){
        try {
            Class<?> classtype = Class.forName("com.unity3d.player.UnityPlayer");
            Method m = classtype.getMethod("UnitySendMessage",String.class,String.class,String.class);
            // UnitySendMessage is static, so invoke ignores the class object passed as its
            // receiver.
            m.invoke(classtype,gameObject,method,param);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void showToast(String text){
        Activity activity = getUnityActivity();
        Toast toast = Toast.makeText(activity, text, Toast.LENGTH_SHORT);
        toast.show();
    }
}
