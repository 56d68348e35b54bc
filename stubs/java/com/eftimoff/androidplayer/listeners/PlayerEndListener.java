// Stand-in for com.eftimoff.androidplayer (not served): called after the last action ends.
package com.eftimoff.androidplayer.listeners;

public interface PlayerEndListener {
    void onEnd();
}
