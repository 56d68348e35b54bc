// Stand-in for com.eftimoff.androidplayer (not served): called before the first action starts.
package com.eftimoff.androidplayer.listeners;

public interface PlayerStartListener {
    void onStart();
}
