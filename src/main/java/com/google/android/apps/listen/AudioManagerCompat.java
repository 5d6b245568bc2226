/*
 * Calls AudioManager's audio focus and media button methods by name through reflection, so the
 * class loads and runs on platforms that lack them. The constructor looks up the focus listener
 * interface once, and requestAudioFocus and abandonAudioFocus return false at once when it is
 * absent. Every method turns a reflection failure into a log line and a false result instead of an
 * exception. Callers pass a listener object that implements that interface, and pass the same
 * object to abandon the focus they requested.
 */
package com.google.android.apps.listen;

import android.content.ComponentName;
import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;

/**
 * Reaches the AudioManager calls that only newer platforms provide (audio focus and the media
 * button receiver) through reflection, so the player still runs where they are missing.
 */
class AudioManagerCompat {
    private static final String TAG = "Listen";

    /**
     * The values of the platform's AudioManager constants of the same names.
     */
    static final int AUDIOFOCUS_GAIN = 1;
    static final int AUDIOFOCUS_LOSS = -1;
    static final int AUDIOFOCUS_LOSS_TRANSIENT = -2;
    static final int AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK = -3;
    /**
     * Compared with the Integer the reflective call returns; any other value yields false.
     */
    private static final int AUDIOFOCUS_REQUEST_GRANTED = 1;

    /**
     * AudioManager.OnAudioFocusChangeListener, or null where the platform lacks it.
     */
    Class<?> audioFocusChangeClass = null;

    private AudioManager audioManager;
    private Context context;

    AudioManagerCompat(AudioManager audioManager, Context context) {
        this.audioManager = audioManager;
        this.context = context;
        try {
            // Stays null if the lookup fails, and both focus methods check for that before any
            // reflective call.
            audioFocusChangeClass =
                    Class.forName("android.media.AudioManager$OnAudioFocusChangeListener");
        } catch (ClassNotFoundException e) {
            Log.i(TAG, "no audio focus on this platform");
        }
    }

    /**
     * Requests audio focus for music playback.
     *
     * @param listener the OnAudioFocusChangeListener made for audioFocusChangeClass
     * @return true if the platform call was made and focus granted, otherwise false
     */
    boolean requestAudioFocus(Object listener) {
        if (audioFocusChangeClass == null) {
            return false;
        }
        try {
            // The method is looked up by its (listener, stream, hint) signature on every call; the
            // music stream with a plain gain hint asks for lasting focus.
            Object result = AudioManager.class.getMethod("requestAudioFocus",
                    audioFocusChangeClass, int.class, int.class).invoke(audioManager, listener,
                    AudioManager.STREAM_MUSIC, AUDIOFOCUS_GAIN);
            // The boxed int result is unboxed here; a method missing at runtime lands in the
            // NoSuchMethodException branch and returns false.
            return ((Integer) result).intValue() == AUDIOFOCUS_REQUEST_GRANTED;
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "requestAudioFocus NoSuchMethodException");
        } catch (IllegalAccessException e) {
            Log.e(TAG, "requestAudioFocus IllegalAccessException");
        } catch (InvocationTargetException e) {
            // The cause is logged because the wrapping exception only says that the invoked method
            // threw.
            Log.e(TAG, "requestAudioFocus failed", e.getCause());
        }
        return false;
    }

    /**
     * Gives up the audio focus requested with the same listener.
     *
     * @param listener the listener passed to requestAudioFocus
     * @return true if the platform call was made and granted, otherwise false
     */
    boolean abandonAudioFocus(Object listener) {
        if (audioFocusChangeClass == null) {
            return false;
        }
        try {
            // Matched by the single listener-interface parameter, so the method is only found once
            // audioFocusChangeClass has loaded.
            Object result = AudioManager.class.getMethod("abandonAudioFocus", audioFocusChangeClass)
                    .invoke(audioManager, listener);
            return ((Integer) result).intValue() == AUDIOFOCUS_REQUEST_GRANTED;
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "abandonAudioFocus NoSuchMethodException");
        } catch (IllegalAccessException e) {
            Log.e(TAG, "abandonAudioFocus IllegalAccessException");
        } catch (InvocationTargetException e) {
            Log.e(TAG, "abandonAudioFocus failed", e.getCause());
        }
        return false;
    }

    /**
     * Registers HeadsetEventReceiver as the receiver of media button events.
     *
     * @return true if registered, false where the platform can't do it
     */
    boolean registerMediaButtonEventReceiver() {
        // Unlike the focus methods, this one does not check audioFocusChangeClass; a missing
        // method is logged at info level as an expected case and returns false.
        try {
            // The name is built from context, so events go to HeadsetEventReceiver in this app's
            // package.
            AudioManager.class.getMethod("registerMediaButtonEventReceiver", ComponentName.class)
                    .invoke(audioManager, new ComponentName(context, HeadsetEventReceiver.class));
            return true;
        } catch (NoSuchMethodException e) {
            Log.i(TAG, "registerMediaButtonEventReceiver NoSuchMethodException");
        } catch (IllegalAccessException e) {
            Log.e(TAG, "registerMediaButtonEventReceiver IllegalAccessException");
        } catch (InvocationTargetException e) {
            Log.e(TAG, "registerMediaButtonEventReceiver failed", e.getCause());
        }
        return false;
    }
}
