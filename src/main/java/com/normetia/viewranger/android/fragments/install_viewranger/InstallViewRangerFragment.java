/*
 * Shows a watch screen with one button that asks the paired phone to open the app's store page. On
 * a click it checks whether the phone has the Play Store and shows a long toast if it does not.
 * Otherwise it sends a browsable view intent to the phone through RemoteIntent and toasts the
 * outcome when the phone answers.
 */
package com.normetia.viewranger.android.fragments.install_viewranger;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.normetia.viewranger.android.fragments.ScreenDataStatus;
import com.normetia.viewranger.android.fragments.VRAbstractMainWearableFragment;
import com.normetia.viewranger.utilsandroid.R;
import com.google.android.wearable.intent.RemoteIntent;
import com.google.android.wearable.playstore.PlayStoreAvailability;

public class InstallViewRangerFragment extends VRAbstractMainWearableFragment {

	public static InstallViewRangerFragment newInstance() {
		return new InstallViewRangerFragment();
	}

	private void initViews(View root) {

		View button = root.findViewById(R.id.wear_install_vr_button);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// getContext() is null once the fragment is detached, so a late click does
				// nothing.
				if (getContext() == null)
					return;

				int playStoreAvailabilityOnPhone = PlayStoreAvailability.getPlayStoreAvailabilityOnPhone(getContext());

				if (playStoreAvailabilityOnPhone != PlayStoreAvailability.PLAY_STORE_ON_PHONE_AVAILABLE) {
					if (getContext() == null )
						return;
					Toast.makeText(getContext(), R.string.android_wear_phoneinstall_error_no_playstore,
							Toast.LENGTH_LONG).show();
					return;
				}

				Intent intent = new Intent(Intent.ACTION_VIEW).addCategory(Intent.CATEGORY_BROWSABLE).setData(
						Uri.parse("market://details?id=com.normetia.viewranger.android"));

				// new Handler() binds to the thread running onClick, so the reply is delivered
				// there; the context is checked again because the reply can arrive after the
				// fragment is detached.
				RemoteIntent.startRemoteActivity(getContext(), intent, new ResultReceiver(new Handler()) {
					@Override
					protected void onReceiveResult(int resultCode, Bundle resultData) {

						if (getContext() == null )
							return;

						if (resultCode == RemoteIntent.RESULT_OK) {
							Toast.makeText(getContext(), R.string.android_wear_phoneinstall_request_sent,
									Toast.LENGTH_SHORT).show();
						} else if (resultCode == RemoteIntent.RESULT_FAILED) {
							Toast.makeText(getContext(), R.string.errorcontent_unknownError, Toast.LENGTH_LONG).show();
						} else {
							// Any code other than RESULT_OK or RESULT_FAILED throws from inside
							// the callback.
							throw new IllegalStateException("Unexpected result " + resultCode);
						}
					}
				});
			}
		});

	}

	@Override
	public ScreenDataStatus getDataStatus() {
		return null;
	}

	@Override
	protected void updateContent() {

	}

	@Override
	protected View getNormalView() {

		// The view is inflated with mMainView as parent for its layout parameters but is not
		// attached; the button is wired before the view is returned.
		View view = LayoutInflater.from(mMainView.getContext()).inflate(
				R.layout.fragment_main_screen_install_vr, mMainView, false);

		initViews(view);

		return view;
	}

	@Override
	protected View getAmbientView() {
		return null;
	}

}
