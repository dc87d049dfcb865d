/*
 * Base for interstitial ad helpers. Subclasses supply loading, state and showing, and this class
 * decides when the caller's action runs. show stores the action and runs it at once if no ad is
 * loaded or showing fails; otherwise onAdFailed or onAdDismissed runs it later. Every path calls
 * AdHelper.reload. The static fields are shared by all helpers: the receiver records the audio
 * item from the next Paused playback broadcast while capturePending is set.
 */
package com.E.L.I.lab.dev3939.andapps073;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * This is the base implementation of the show interstitial ad helpers. It keeps track of the audio item
 * that was paused and runs the <code>action</code> parameter of
 * {@link #show(android.app.Activity, Runnable)} when the ad cannot be shown or is finished.
 */
public abstract class InterstitialHelperBase
{
    static boolean audioPlaying;
    static boolean capturePending;
    static AudioItem pausedItem;
    static Context appContext;
    private static AudioServiceReceiver audioReceiver;

    private Runnable pendingAction;

    boolean ready = true;

    static void registerAudioReceiver(Context context)
    {
        // The null check keeps a single static receiver registered no matter how many times this
        // is called.
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps073.broadcast.STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            context.registerReceiver(audioReceiver, filter);
        }

    }

    static void unregisterAudioReceiver(Context context)
    {
        if (audioReceiver != null)
        {
            try
            {
                context.unregisterReceiver(audioReceiver);
            }
            catch (IllegalArgumentException e)
            {
                new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ").append(e.getMessage());
                e.printStackTrace();
            }
            // The field is cleared even when unregistering threw, so a later registerAudioReceiver
            // call creates a new receiver.
            audioReceiver = null;
        }
    }

    public static class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent == null)
            {
                return;
            }
            String action = intent.getAction();
            if (!"com.E.L.I.lab.dev3939.andapps073.broadcast.STATE_CHANGED".equals(action))
            {
                return;
            }
            // valueOf throws if the state extra is missing (null) or does not name a PlaybackState
            // constant.
            AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(intent.getStringExtra("com.E.L.I.lab.dev3939.andapps073.extra.STATE"));
            switch (state)
            {
                case Paused:
                    // Only the first Paused broadcast after capturePending is set is captured; the
                    // flag is then cleared.
                    if (capturePending)
                    {
                        pausedItem = intent.getParcelableExtra("com.E.L.I.lab.dev3939.andapps073.extra.CURRENT_ITEM");
                        capturePending = false;
                    }
                    break;
            }
        }

    }

    /**
     * Clearing the action after running it keeps a later callback from running it a second time.
     */
    private void runPendingAction()
    {
        if (pendingAction != null)
        {
            pendingAction.run();
            pendingAction = null;
        }
    }

    protected abstract boolean isLoaded();

    protected abstract void load();

    protected abstract int getState();

    protected abstract boolean tryShow(Activity activity);

    protected abstract boolean canShow(Activity activity);

    protected void onClosed()
    {
    }

    public final boolean show(Activity activity, Runnable action)
    {
        pendingAction = action;
        // With state UNLOADED, the action runs and is cleared, and tryShow is still attempted. If
        // tryShow then fails, the second runPendingAction finds null and does nothing.
        if (getState() == InterstitialState.UNLOADED)
        {
            // No ad loaded: run the action and request a new ad.
            runPendingAction();
            AdHelper.reload();
        }
        boolean shown = tryShow(activity);
        if (!shown || getState() == InterstitialState.FAILED)
        {
            runPendingAction();
            // Show failed, reload for the next time
            AdHelper.reload();
        }
        return shown;
    }

    protected final void onAdFailed()
    {
        // The action runs only if the ad was loaded or showing; in the other states show has
        // already run it.
        if (getState() == InterstitialState.LOADED || getState() == InterstitialState.SHOWING)
        {
            runPendingAction();
        }
        AdHelper.reload();
    }

    protected final void onAdDismissed()
    {
        if (getState() == InterstitialState.SHOWING)
        {
            runPendingAction();
        }
        AdHelper.reload();
    }
}
