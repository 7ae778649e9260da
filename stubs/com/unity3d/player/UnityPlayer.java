// Stand-in for the Unity engine's UnityPlayer (the engine host is not part of this build).
// It keeps the current activity and records each UnitySendMessage so tests and the start runner can read them.
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {

    /** The activity hosting the game; UnityPlayerActivity sets it in onCreate. */
    public static Activity currentActivity;

    /** Every message sent, in order: {gameObject, method, text}. */
    private static final List<String[]> messages = new ArrayList<String[]>();

    /** Records the message the engine would hand to a method of a game object, and prints it. */
    public static void UnitySendMessage(String obj, String method, String text) {
        synchronized (UnityPlayer.class) {
            messages.add(new String[]{obj, method, text});
        }
        System.out.println("[UnitySendMessage] " + obj + "." + method + "(" + text + ")");
    }

    /** A copy of the messages sent so far, oldest first; each entry is {gameObject, method, text}. */
    public static synchronized List<String[]> getMessages() {
        return new ArrayList<String[]>(messages);
    }

    /** Forgets the messages sent so far. */
    public static synchronized void clearMessages() {
        messages.clear();
    }
}
