// Stand-in for com.eftimoff.androidplayer (not served): plays the action groups in order with view animations.
package com.eftimoff.androidplayer;

import com.eftimoff.androidplayer.actions.property.PropertyAction;
import com.eftimoff.androidplayer.listeners.PlayerEndListener;
import com.eftimoff.androidplayer.listeners.PlayerStartListener;

import java.util.ArrayList;
import java.util.List;

public class Player {
    private final List<List<PropertyAction>> groups = new ArrayList<>();
    private PlayerStartListener startListener;
    private PlayerEndListener endListener;

    public static Player init() {
        return new Player().then();
    }

    public Player animate(PropertyAction action) {
        groups.get(groups.size() - 1).add(action);
        return this;
    }

    public Player then() {
        groups.add(new ArrayList<PropertyAction>());
        return this;
    }

    public Player setPlayerStartListener(PlayerStartListener listener) {
        startListener = listener;
        return this;
    }

    public Player setPlayerEndListener(PlayerEndListener listener) {
        endListener = listener;
        return this;
    }

    public void play() {
        if (startListener != null) startListener.onStart();
        playGroup(0);
    }

    // Starts group i; the next group starts when every action of this one has ended.
    private void playGroup(final int i) {
        if (i == groups.size()) {
            if (endListener != null) endListener.onEnd();
            return;
        }
        List<PropertyAction> group = groups.get(i);
        if (group.isEmpty()) {
            playGroup(i + 1);
            return;
        }
        final int[] left = {group.size()};
        for (PropertyAction action : group) {
            action.start(new Runnable() {
                @Override
                public void run() {
                    if (--left[0] == 0) playGroup(i + 1);
                }
            });
        }
    }
}
