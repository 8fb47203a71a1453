/*
 * Requests one splash ad for a given slot code and, once it loads, shows it inside the caller's
 * container. Each callback, covering load error, timeout, empty result, load, show, click, skip
 * and countdown end, is reported as a broadcast through ActionManager with an action named splash_
 * plus the event. Listeners of those broadcasts decide what happens next; the method returns
 * nothing and does no navigation itself.
 */
package com.torbedor.iReader.business.rewardVideo;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.MainThread;
import android.view.View;
import android.view.ViewGroup;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTSplashAd;
import com.torbedor.iReader.idea.ActionManager;

import app.adsdk.TTAdManagerHolder;

public class TTSplash {

	/**
	 * Code and message sent in the error broadcast when the request succeeds but returns no ad.
	 */
	public static final int API_NO_FILL = 100;
	public static final String API_NO_FILL_STR = "请求成功，但没有广告填充";

	/**
	 * 加载开屏广告
	 *
	 * @param timeout 超时时间
	 * @param allowSdkCountdown 是否允许SDK倒计时
	 */
	public static void loadSplash(Context context, String adPosCode, ViewGroup container, long timeout, boolean allowSdkCountdown) {

		AdSlot adSlot = new AdSlot.Builder()
				.setCodeId(adPosCode) //广告位id
				.setSupportDeepLink(true)
				.setImageAcceptedSize(1080, 1920)
				.build();
		TTAdManager adManager = TTAdManagerHolder.getAdManager();
		TTAdNative adNative = adManager.createAdNative(context);
		// The timeout is narrowed to int for the SDK call.
		adNative.loadSplashAd(adSlot, new TTAdNative.SplashAdListener() {
			@Override
			@MainThread
			public void onError(int code, String message) {

				// Error broadcasts carry the SDK's code and message as the extras code and
				// message.
				Intent intent = new Intent("splash_onError");
				intent.putExtra("code", code);
				intent.putExtra("message", message);
				ActionManager.sendBroadcast(intent);
			}

			@Override
			@MainThread
			public void onTimeout() {

				ActionManager.sendBroadcast(new Intent("splash_onTimeout"));
			}

			@Override
			@MainThread
			public void onSplashAdLoad(TTSplashAd ad) {
				// A null ad is reported the same way as an SDK error, with API_NO_FILL as the
				// code.
				if (ad == null) {
					Intent intent = new Intent("splash_onError");
					intent.putExtra("code", API_NO_FILL);
					intent.putExtra("message", API_NO_FILL_STR);
					ActionManager.sendBroadcast(intent);
					return;
				}
				//获取SplashView
				View view = ad.getSplashView();

				// Clears earlier children so only the new splash view is shown.
				container.removeAllViews();
				//把SplashView 添加到ViewGroup中
				container.addView(view);
				//设置不开启开屏广告倒计时功能
				if (!allowSdkCountdown) {
					ad.setNotAllowSdkCountdown();
				}

				//设置SplashView的交互监听器
				ad.setSplashInteractionListener(new TTSplashAd.AdInteractionListener() {
					@Override
					public void onAdClicked(View view, int type) {

						ActionManager.sendBroadcast(new Intent("splash_onAdClicked"));
					}

					@Override
					public void onAdShow(View view, int type) {

						ActionManager.sendBroadcast(new Intent("splash_onAdShow"));
					}

					@Override
					public void onAdSkip() {

						ActionManager.sendBroadcast(new Intent("splash_onAdSkip"));
					}

					@Override
					public void onAdTimeOver() {

						ActionManager.sendBroadcast(new Intent("splash_onAdTimeOver"));
					}
				});

				// Sent after the view is attached and the interaction listener registered, so
				// receivers find the ad already in place.
				ActionManager.sendBroadcast(new Intent("splash_onSplashAdLoad"));
			}
		}, (int) timeout);
	}
}
