/*
 * Requests music-stream audio focus for the Unity activity. A single static listener receives the
 * focus changes and only logs each one.
 */
package com.example.smartbowlib;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

public class AudioTool
{
    private static AudioManager.OnAudioFocusChangeListener listener = new AudioManager.OnAudioFocusChangeListener()
    {
        @Override
        public void onAudioFocusChange(int focusChange)
        {
            Log.i("AudioTool", "focusChange:"+focusChange);
        }
    };

    public static void test()
    {
        Context context = UnityHelper.getUnityActivity();

        AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        // AUDIOFOCUS_GAIN asks for focus with no set end, and the same listener instance is
        // registered on every call.
        am.requestAudioFocus(listener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }
}
