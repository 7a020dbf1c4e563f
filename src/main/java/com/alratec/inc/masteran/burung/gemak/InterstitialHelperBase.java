/*
 * Base class for interstitial ad helpers. show() stores an action to run after the ad and asks the
 * subclass to display it. If the ad is disabled, not shown or already closed, show() runs that
 * action at once and tells AdManager the interstitial is done. Otherwise subclasses call
 * handleFinished or handleFailed later. A single static receiver, shared by all helpers, listens
 * for audio service state broadcasts and records the current item.
 */
package com.alratec.inc.masteran.burung.gemak;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
    /**
     * Static, so every helper subclass shares these values.
     */
    static Context context;
    static AudioItem currentItem;
    static boolean paused;

    protected abstract int getState();

    protected abstract boolean isReady();

    protected void onShown(Activity activity) {
    }

    protected abstract boolean canShow(Activity activity);

    private static AudioServiceReceiver stateReceiver;

    private Runnable pendingAction;

    boolean active = true;

    /**
     * While true, the next Paused broadcast stores its CURRENT_ITEM extra in currentItem, and the
     * flag is then cleared so later pauses do not overwrite it.
     */
    static boolean awaitingCurrentItem;

    /**
     * Registers at most once, since a second call finds stateReceiver set and does nothing.
     */
    static void registerReceiver(Context context) {
        if (stateReceiver == null) {
            IntentFilter stateFilter = new IntentFilter("com.alratec.inc.masteran.burung.gemak.broadcast.STATE_CHANGED");
            stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
            stateReceiver = new AudioServiceReceiver();
            context.registerReceiver(stateReceiver, stateFilter);
        }
    }

    static void unregisterReceiver(Context context) {
        if (stateReceiver != null) {
            // Unregistering a receiver this context never registered throws
            // IllegalArgumentException. The field is cleared anyway, so registerReceiver can
            // register again.
            try {
                context.unregisterReceiver(stateReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }

            stateReceiver = null;
        }
    }

    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && "com.alratec.inc.masteran.burung.gemak.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                String stateName = intent.getStringExtra("com.alratec.inc.masteran.burung.gemak.extra.STATE");
                // valueOf throws if the extra is missing or names no PlaybackState constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Paused:
                        if (InterstitialHelperBase.awaitingCurrentItem) {
                            InterstitialHelperBase.currentItem = (AudioItem) intent.getParcelableExtra("com.alratec.inc.masteran.burung.gemak.extra.CURRENT_ITEM");
                            InterstitialHelperBase.awaitingCurrentItem = false;
                        }
                        break;
                }
            }
        }
    }

    protected abstract boolean display(Activity activity);

    /**
     * Clearing the field after running keeps a later handleFinished or handleFailed from running
     * the same action twice.
     */
    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    public final boolean show(Activity activity, Runnable pendingAction) {
        // Replaces any action left from an earlier call.
        this.pendingAction = pendingAction;

        if (getState() == AdState.Disabled) {
            runPendingAction();
            AdManager.onInterstitialDone();
            return false;
        }

        boolean shown = display(activity);
        // A display that succeeded but left the state Closed counts as finished, so the action
        // runs now.
        if (!shown || getState() == AdState.Closed) {
            runPendingAction();
            AdManager.onInterstitialDone();
        }

        return shown;
    }

    /**
     * The action runs only for Finished or Failed, but AdManager is told the interstitial is done
     * in every state.
     */
    protected final void handleFinished() {
        if (getState() == AdState.Finished || getState() == AdState.Failed) {
            runPendingAction();
        }
        AdManager.onInterstitialDone();
    }

    protected final void handleFailed() {
        if (getState() == AdState.Failed) {
            runPendingAction();
        }
        AdManager.onInterstitialDone();
    }
}
