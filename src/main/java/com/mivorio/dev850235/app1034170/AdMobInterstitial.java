/*
 * Shows AdMob interstitial ads through the InterstitialHelperBase hooks and pauses app audio while
 * one is on screen. initializeInterstitial creates an ad on the application context and loads it
 * with a request from buildAdRequest. showInterstitial asks AudioService to pause playback, then
 * shows a loaded ad. The listener clears interstitialAd after a failure or close, so each later
 * show needs a fresh initializeInterstitial call, and on close it asks AudioService to resume
 * paused audio.
 */
package com.mivorio.dev850235.app1034170;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class AdMobInterstitial extends InterstitialHelperBase {
	private String adUnitId;
    /**
     * Null until initializeInterstitial runs, and null again after a failed load, a close, or
     * destroy/release.
     */
    InterstitialAd interstitialAd;

    public AdMobInterstitial(String adUnitId) {
		this.adUnitId = adUnitId;
	}

    /**
     * Adds each id in list order and returns the same builder; a null builder comes back
     * untouched, while a null list throws NullPointerException at isEmpty.
     */
    private static AdRequest.Builder addTestDevices(AdRequest.Builder b, List<String> deviceIds) {
		if (b != null) {
			if (!deviceIds.isEmpty()) {
				for (int i = 0; i < deviceIds.size(); i++) {
					b.addTestDevice(deviceIds.get(i));
				}
			}
		}
		return b;
	}
	/**
	 * Adds fixed test device ids, and when AdConsent forbids personalized ads, attaches AdMob
	 * network extras that ask for non-personalized ones.
	 */
	private static AdRequest buildAdRequest() {
		AdRequest.Builder builder = new AdRequest.Builder();
		builder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");
		builder = addTestDevices(builder, Arrays.asList("C3A07D917FB812C0D983BB0E8D5D9AF5", "54ECB63777CA3A9837821C6F65597541", "39AC1E0681DF6192A1296E1C7D59C841", "EE6ADD045A3DB3B101625D6445959A80", "62D023E4E59CB4BA182D1FE9D285D0E5", "227AC149C3E11155016989EEA03C7765", "40D0E80D3564CD8BAB1502DD480FCC84", "E478379C828DDE4B9ED70FA2DF3EA108", "C51A0605F37ACDBBE2B50644DF698F1B"));
		if (!"".isEmpty()) {
			List<String> deviceList = new ArrayList<>();
			if (!"".isEmpty()) {
				String[] testDeviceIds = "".split("\\s*,\\s*");
				deviceList = Arrays.asList(testDeviceIds);
			}
			builder = addTestDevices(builder, deviceList);
		}
		// Request non-personalized ads when personalized ones are not allowed
		if (!AdConsent.isPersonalizedAdsAllowed()) {
			Bundle extras = new Bundle();
			extras.putString("npa", "1");
			builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
		}
		return builder.build();
	}

	/**
	 * Returns false with no side effects unless an ad is loaded. Listening for the pause broadcast
	 * starts before the service is asked to pause. The ad is shown whether or not the service
	 * exists.
	 */
	@Override protected final boolean showInterstitial(Activity activity) {
		if (interstitialAd != null && interstitialAd.isLoaded()) {
			broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(activity);
			pendingContext = activity;
			startListeningForPause();
			awaitingAudioPause = true;
			// startService returns null when no matching service is found, and audioServiceExists
			// records that.
			audioServiceExists = activity.startService(new Intent("com.mivorio.dev850235.app1034170.audio.action.PAUSE_IF_PLAYING", null, activity, AudioService.class)) != null;
			// With no service, no pause broadcast will come, so the waiting state is undone and
			// onAdClosed takes its short path.
			if (!audioServiceExists) {
				Log.e("InterstitialHelperBase", "No audio service, so no point listening for PAUSED broadcast!");
				pendingContext = null;
				awaitingAudioPause = false;
				stopListeningForPause();
			}
			interstitialAd.show();
			return true;
		}
		return false;
	}
	/**
	 * Returns false only for a null activity, and true even while a load is still pending. An ad
	 * that exists but is not loaded is replaced before loading.
	 */
	@Override protected final boolean initializeInterstitial(final Activity activity) {
		if (activity != null) {
			// The application context is used so the ad does not hold on to the activity. An ad
			// already loaded is kept for the next show.
			if (interstitialAd == null || !interstitialAd.isLoaded()) {
				interstitialAd = new InterstitialAd(activity.getApplicationContext());
				interstitialAd.setAdUnitId(adUnitId);
			}
			if (interstitialAd != null) {
				if (!interstitialAd.isLoaded()) {
					AdRequest request = buildAdRequest();
					interstitialAd.setAdListener(new AdListener() {
						// Dropping the ad makes the next initializeInterstitial call build and
						// load a new one.
						@Override public void onAdFailedToLoad(int errorCode) {
							interstitialAd = null;
							AdMobInterstitial.this.onInterstitialFailed();
						}

						@Override public void onAdLoaded() {
						}

						@Override public void onAdOpened() {
						}

						// A shown ad is spent, so it is cleared. With no service or no stored
						// context, only the base class is told of the close.
						@Override public void onAdClosed() {
							interstitialAd = null;
							Context context = pendingContext;
							if (context == null || !audioServiceExists) {
								pendingContext = null;
								onInterstitialClosed();
								return;
							}
							stopListeningForPause();
							// Resume the audio that was paused for the interstitial
							if (pausedAudioItem != null) {
								Intent audioServiceIntent = new Intent("com.mivorio.dev850235.app1034170.audio.action.PLAY_IF_PAUSED", null, context, AudioService.class);
								audioServiceIntent.putExtra("com.mivorio.dev850235.app1034170.extra.AUDIO_ITEM", pausedAudioItem);
								context.startService(audioServiceIntent);
								pausedAudioItem = null;
							} else {
								// No item was reported paused, so waiting for the pause reply
								// stops.
								awaitingAudioPause = false;
							}
							pendingContext = null;
							onInterstitialClosed();
						}
					});
					interstitialAd.loadAd(request);
				}
				return true;
			}
		}
		return false;
	}

	@Override protected final boolean isInterstitialLoaded() {
		return interstitialAd != null && interstitialAd.isLoaded();
	}
	@Override protected final void destroyInterstitial() {
		if (interstitialAd != null) {
			interstitialAd = null;
		}
	}
	@Override protected final void releaseInterstitial() {
		if (interstitialAd != null) {
			interstitialAd = null;
		}
	}
	@Override protected final boolean isSupported() {return true;}
	@Override protected final int getAdType() {return AdType.ADMOB;}
}
