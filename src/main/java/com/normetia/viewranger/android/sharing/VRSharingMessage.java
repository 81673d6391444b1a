package com.normetia.viewranger.android.sharing;

import android.app.Activity;

import com.normetia.viewranger.overlay.VRRoute;
import com.normetia.viewranger.overlay.VRTrack;
import com.normetia.viewranger.ui.main.tabs.map.dialogs.BuddyBeaconShareProvider;
import com.normetia.viewranger.ui.route_details_local.RouteShareProvider;
import com.normetia.viewranger.ui.share.ShareContentProvider;
import com.normetia.viewranger.ui.share.TrackShareContentProvider;
import com.normetia.viewranger.ui.utils.VRSchedulers;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func2;

/**
 * The share texts of the sharing screen, built by the share content providers off the main
 * thread. The callback gets null when no text could be built.
 */
public class VRSharingMessage {

	public interface TextCallback {
		void onTextReadyInTheBackground(String textMessage);
	}

	public static void getTextForRoute(Activity activity, VRRoute route, TextCallback callback) {
		deliver(new RouteShareProvider(activity, route.getServerId(), route.getRouteCategory()).getGenericContent(), callback);
	}

	public static void getTextForPastTrack(Activity activity, VRTrack track, TextCallback callback) {
		deliver(new TrackShareContentProvider(activity, track, false).getGenericContent(), callback);
	}

	/**
	 * The track's text, then the beacon's, joined by a space; a null track or a false beacon is
	 * left out.
	 */
	public static void getTextForRecordingTrackOrBeacon(Activity activity, VRTrack track, boolean beacon, TextCallback callback) {
		Observable<ShareContentProvider.ShareContent> trackText = track == null ? null : new TrackShareContentProvider(activity, track, false).getGenericContent();
		Observable<ShareContentProvider.ShareContent> beaconText = beacon ? new BuddyBeaconShareProvider(activity).getGenericContent() : null;
		if (trackText == null || beaconText == null) {
			deliver(trackText != null ? trackText : beaconText, callback);
			return;
		}
		deliver(Observable.zip(trackText, beaconText, new Func2<ShareContentProvider.ShareContent, ShareContentProvider.ShareContent, ShareContentProvider.ShareContent>() {
			@Override
			public ShareContentProvider.ShareContent call(ShareContentProvider.ShareContent t, ShareContentProvider.ShareContent b) {
				t.text = t.text + " " + b.text;
				return t;
			}
		}), callback);
	}

	private static void deliver(Observable<ShareContentProvider.ShareContent> content, final TextCallback callback) {
		if (content == null) {
			callback.onTextReadyInTheBackground(null);
			return;
		}
		content.first().subscribeOn(VRSchedulers.cpu()).subscribe(new Action1<ShareContentProvider.ShareContent>() {
			@Override
			public void call(ShareContentProvider.ShareContent shareContent) {
				callback.onTextReadyInTheBackground(shareContent == null ? null : shareContent.text);
			}
		}, new Action1<Throwable>() {
			@Override
			public void call(Throwable throwable) {
				callback.onTextReadyInTheBackground(null);
			}
		});
	}
}
