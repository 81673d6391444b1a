/*
 * Lets a user set a first name, last name and profile picture, either while creating an account or
 * when editing one; the "updateProfile" argument picks the mode, which decides the views, menu, up
 * button and what the buttons do. On open the form is filled from the current user by a
 * cached-then-network load, held in mLoadSubscription until the view is destroyed. Tapping the
 * photo goes through a CAMERA permission step, clears the ProfileImg cache folder and starts a
 * QiPick request. The result returns through onActivityResult into mCallback, which copies the
 * image there, keeps a 192dp thumbnail in mPhotoFile for upload and shows a 96dp one. Submitting
 * refreshes the user, sends the names and picture together and returns control to AccountActivity.
 */
package com.normetia.viewranger.ui.account;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.normetia.viewranger.analytics.Analytics;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.network.UserIdentity;
import com.normetia.viewranger.network.api.CacheService;
import com.normetia.viewranger.network.api.UserService;
import com.normetia.viewranger.network.api.models.User;
import com.normetia.viewranger.ui.BaseActivity;
import com.normetia.viewranger.ui.dialog.FeatureNeedsPermissionDialog;
import com.normetia.viewranger.ui.utils.ScreenUtils;
import com.normetia.viewranger.ui.utils.SnackBarCompat;
import com.normetia.viewranger.ui.views.UrlImageView;
import com.normetia.viewranger.utils.MiscUtils;
import com.aviadmini.quickimagepick.PickCallback;
import com.aviadmini.quickimagepick.PickRequest;
import com.aviadmini.quickimagepick.PickSource;
import com.aviadmini.quickimagepick.QiPick;
import com.aviadmini.quickimagepick.UriUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;

public class AccountProfileFragment extends AccountFragment
{
	/**
	 * Stores the mode under "updateProfile", which onCreateView reads back; true opens the edit
	 * layout and false the creation-flow layout.
	 */
	public static AccountProfileFragment newInstance(boolean showProfile) {
		AccountProfileFragment fragment = new AccountProfileFragment();
		Bundle args = new Bundle();
		args.putBoolean("updateProfile", showProfile);
		fragment.setArguments(args);
		return fragment;
	}

	private UrlImageView mPhotoImageView;
	private TextView mFirstNameView;
	private TextView mLastNameView;
	/**
	 * Set only once a picked image has been saved; null means no new picture, so submitClicked
	 * skips the upload, and skips the whole request if the names are empty too.
	 */
	private File mPhotoFile = null;
	private View mHeaderContent;
	private boolean updateProfile = false;
	private TextView mProfileMessage;
	/**
	 * Pending user load started by loadCurrentState; onDestroyView unsubscribes it.
	 */
	private Subscription mLoadSubscription;

	/**
	 * Receives the QiPick results that onActivityResult forwards; onImagePicked is the only method
	 * here that changes state.
	 */
	private final PickCallback mCallback = new PickCallback()
	{
		@Override
		public void onImagePicked(PickSource source, int type, final Uri imageUri)
		{
			String extension = UriUtils.getFileExtension(getContext(), imageUri);
			File tempImageFile = null;
			try {
				// The extension keeps the copy's type, e.g. "jpg" gives temp_pic.jpg.
				String extensionString = (extension == null) ? "" : "." + extension;

				// Same folder the camera writes into and the photo click clears, so each pick
				// replaces the files from the previous one.
				File tempPicsDir = new File(VRApplication.getAppContext().getExternalCacheDir() + "/ProfileImg");

				tempImageFile = new File(tempPicsDir, "temp_pic" + extensionString);

				// The folder is created before the copy, since the copy needs it to exist.
				tempPicsDir.mkdirs();
				UriUtils.saveContentToFile(getContext(), imageUri, tempImageFile);
			} catch (IOException e) {
				Toast.makeText(getContext(), "Save failed: " + e.getMessage(), Toast.LENGTH_SHORT).show();
			}

			// Continues only if the copy produced a file.
			if (tempImageFile.exists()) {
				// Factor 1 gives the 192dp square that is uploaded; compressAndSaveThumbnail
				// returns the unscaled temp path if it fails, so mPhotoFile still points at a
				// file.
				mPhotoFile = new File(compressAndSaveThumbnail(tempImageFile.getAbsolutePath(),1));
				// Factor 2 gives a 96dp square that is used only for the on-screen preview.
				String factorFile = compressAndSaveThumbnail(tempImageFile.getAbsolutePath(),2);

				Bitmap originalBitmap = BitmapFactory.decodeFile(factorFile);
				mPhotoImageView.setImageBitmap(originalBitmap);
			}
		}

		@Override
		public void onMultipleImagesPicked(int type, final List<Uri> imageUris)
		{
			// Only a toast is shown; no image is stored and mPhotoFile is unchanged.
			Toast.makeText(getContext(), "in multiple image picked", Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onError(PickSource source, int type, String message)
		{
			Log.e("VR", "Err: " + message);
		}

		@Override
		public void onCancel(PickSource source, int type)
		{
			Log.d("VR", "Cancel: " + source.name());
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		mView = inflater.inflate(R.layout.fragment_account_profile, container, false);

		hideProgress();

		// Without arguments the mode stays false, the creation flow.
		if (getArguments() != null) {
			updateProfile = getArguments().getBoolean("updateProfile", false);
		}

		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
		setHasOptionsMenu(true);

		// The fragment's own toolbar becomes the host's action bar; the casts expect a
		// BaseActivity host.
		Toolbar mToolbar = (Toolbar) mView.findViewById(R.id.toolbar);
		((BaseActivity) getActivity()).setSupportActionBar(mToolbar);

		ActionBar actionBar = ((BaseActivity) getActivity()).getSupportActionBar();

		if (actionBar != null) {
			// Up navigation only in edit mode; onOptionsItemSelected handles home by finishing the
			// activity.
			actionBar.setDisplayHomeAsUpEnabled(updateProfile);
			actionBar.setDisplayShowHomeEnabled(updateProfile);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setTitle(getString(updateProfile ? R.string.account_options_update_profile : R.string.account_profile_main_title));
		}

		mPhotoImageView = (UrlImageView) mView.findViewById(R.id.photo_image);
		mPhotoImageView.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_profile_empty));
		mHeaderContent = mView.findViewById(R.id.headerContent);
		TextView laterButton = (TextView) mView.findViewById(R.id.later_button);
		laterButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// In the creation flow "later" tells AccountActivity the profile step is done; in
				// edit mode it logs a skip and closes.
				if (!updateProfile) {
					((AccountActivity) getActivity()).profileSent();
				} else {
					Analytics.logEvent(Analytics.Category.Account, Analytics.Action.Press, "EditProfile - Skip");
					getActivity().finish();
				}
			}
		});

		TextView profileImageTitle = (TextView) mView.findViewById(R.id.profile_image_title);
		View spacer = mView.findViewById(R.id.spacer);

		// Edit mode hides the header, image title and later button and shows the spacer instead;
		// the creation flow does the reverse.
		if (updateProfile) {
			mHeaderContent.setVisibility(View.GONE);
			profileImageTitle.setVisibility(View.GONE);
			laterButton.setVisibility(View.GONE);
			spacer.setVisibility(View.VISIBLE);
		} else {
			mHeaderContent.setVisibility(View.VISIBLE);
			profileImageTitle.setVisibility(View.VISIBLE);
			laterButton.setVisibility(View.VISIBLE);
			spacer.setVisibility(View.GONE);
		}
		mFirstNameView = (TextView) mView.findViewById(R.id.firstname);
		mLastNameView = (TextView) mView.findViewById(R.id.lastname);
		mProfileMessage = (TextView) mView.findViewById(R.id.profile_message);

		mPhotoImageView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{

				// The Runnable starts the pick; FeatureNeedsPermissionDialog is given the CAMERA
				// permission to deal with first.
				FeatureNeedsPermissionDialog.showOrRun((BaseActivity) getActivity(),
						new String[] { Manifest.permission.CAMERA },
						new Runnable()
						{
							@Override
							public void run()
							{

								File tempPicsDir = new File(VRApplication.getAppContext().getExternalCacheDir() + "/ProfileImg");

								// deleteNonTemps true removes every file in the folder, thumbnails
								// included, not just temp_pic copies.
								clearCacheDir(tempPicsDir, true); // clear previously picked images

								// Tying the request to this fragment makes the picker result
								// arrive in this fragment's onActivityResult.
								PickRequest request = QiPick.in(AccountProfileFragment.this);
								request.withCameraPicsDirectory(tempPicsDir);
								// The returned code is passed to solveTriggerResult, which shows a
								// toast for the known failure codes.
								int triggerResult = request.fromMultipleSources(getString(R.string.account_profile_photo_hint), PickSource.CAMERA, PickSource.GALLERY, PickSource.DOCUMENTS);

								solveTriggerResult(triggerResult);
							}
						},
						null, 0, false);
			}
		});

		View mSubmitButton = mView.findViewById(R.id.submit_button);
		mSubmitButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				submitClicked();
			}
		});

		loadCurrentState();

		applyConfiguration(getResources().getConfiguration());

		return mView;
	}

	/**
	 * Decodes the image, centre-crops it to a square (192dp for factor 1, 96dp for factor 2),
	 * turns it upright from its EXIF orientation and writes it as JPEG at quality 100 beside the
	 * source, with "." in the name replaced, e.g. temp_pic.jpg with factor 2 becomes
	 * temp_pic_fact_2.jpg. Returns the new path, or oldPath if anything throws or no bitmap comes
	 * out.
	 */
	private String compressAndSaveThumbnail(String oldPath, int factor)
	{

		Bitmap out = null;
		FileOutputStream fOut = null;
		try
		{
			// The 192dp crop is always made; factor 2 decodes the file again and replaces it with
			// the 96dp crop.
			out = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(oldPath), ScreenUtils.dp(192), ScreenUtils.dp(192));

			if (factor == 2) {
				out = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(oldPath), ScreenUtils.dp(96), ScreenUtils.dp(96));
			}

			ExifInterface exif = new ExifInterface(oldPath);
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

			// ROTATE_270 becomes -90, the same turn; normal, undefined and mirrored orientations
			// leave 0, so no rotation.
			int angle = 0;

			switch (orientation)
			{
				case ExifInterface.ORIENTATION_ROTATE_90:
					angle = 90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					angle = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					angle = -90;
					break;
			}

			File oldFile = new File(oldPath);
			File thumbFile = new File(oldFile.getParent() + File.separator + oldFile.getName().replace(".", "_fact_" + factor + "."));

			fOut = new FileOutputStream(thumbFile);
			// The rotated copy keeps the same width and height, so a 192x192 square stays 192x192.
			if (angle != 0 && out != null) {
				Matrix matrix = new Matrix();
				matrix.setRotate(angle);
				out = Bitmap.createBitmap(out, 0, 0, out.getWidth(), out.getHeight(), matrix, false);
			}

			if (out != null) {
				out.compress(Bitmap.CompressFormat.JPEG, 100, fOut);

				return thumbFile.getAbsolutePath();
			}

		} catch (IOException e)
		{
			Log.i("VR", "" + e.getMessage());
			e.printStackTrace();
		} catch (Exception e)
		{
			Log.i("VR", "" + e.getMessage());
			e.printStackTrace();

		} finally
		{
			// Runs whether or not the write succeeded, so the stream is closed on every path.
			if (fOut != null) {
				try
				{
					fOut.flush();
					fOut.close();
				} catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		return oldPath;
	}

	/**
	 * With deleteNonTemps true every entry is deleted; with false only names containing
	 * "temp_pic", which also matches thumbnails such as temp_pic_fact_1.jpg. A non-directory or a
	 * null listing does nothing.
	 */
	private void clearCacheDir(File directory, boolean deleteNonTemps)
	{

		if (directory.isDirectory())
		{

			File[] files = directory.listFiles();

			if (null == files)
			{
				return;
			}

			for(File file : files) {
				if (deleteNonTemps) {
					file.delete();
				} else {
					if (file.getName().contains("temp_pic")) {
						file.delete();
					}
				}
			}
		}
	}

	/**
	 * Fills the form from the current user. Errors are ignored, so the default empty image and
	 * fields stay as they are. The load ends with the view (onDestroyView).
	 */
	private void loadCurrentState()
	{
		// CACHE_THEN_NETWORK can deliver a cached and then a fresh user, and each onNext
		// overwrites the form again.
		mLoadSubscription = UserService.getService().getMe(CacheService.CacheMode.CACHE_THEN_NETWORK)
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Subscriber<User>()
				{
					@Override
					public void onCompleted()
					{
						// nothing
					}

					@Override
					public void onError(Throwable e)
					{
						// nothing
					}

					@Override
					public void onNext(User user)
					{
						// Names are prefilled only in edit mode; the creation flow starts with
						// empty fields, so submitting them unchanged sends no names.
						if (updateProfile) {
							if (user.firstName != null) {
								mFirstNameView.setText(user.firstName);
							}
							if (user.lastName != null) {
								mLastNameView.setText(user.lastName);
							}
						}
						// Clearing the drawable drops the empty-profile placeholder before the URL
						// image loads.
						if (user.picture != null) {
							mPhotoImageView.setImageDrawable(null);
							mPhotoImageView.setImageUrl(user.picture, true);
						}
						if (user.email != null) {
							// The resource's "%@" placeholder is swapped for the email in bold,
							// then the whole string is parsed as HTML.
							String colored = "<b>" + user.email + "</b>";
							mProfileMessage.setText(Html.fromHtml(getResources().getString(R.string.account_profile_message).replace("%@", colored)));
						} else {
							mProfileMessage.setText("");
						}
					}
				});
	}

	private void submitClicked()
	{
		// With no logged-in user there is nothing to update, so the screen just closes.
		if (!UserIdentity.getInstance().isUserLoggedIn()) {
			getActivity().finish();
			return;
		}

		// hide keyboard
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mLastNameView.getWindowToken(), 0);

		final String firstName = mFirstNameView.getText().toString().trim();
		final String lastName = mLastNameView.getText().toString().trim();


		// No names and no picture counts as finished, with no network call.
		if ((firstName.length() == 0) && (lastName.length() == 0) && ((mPhotoFile == null))) {
			((AccountActivity) getActivity()).profileSent();
			return;
		}

		showProgress(getString(R.string.dialog_message_pleaseWait));

		// The refreshed user supplies the id used by both calls below.
		UserIdentity.getInstance().updateUserInfo() // ensure we have up to date user info
				.observeOn(AndroidSchedulers.mainThread())
				.flatMap(new Func1<User, Observable<User>>()
				{
					@Override
					public Observable<User> call(final User user)
					{
						Observable<User> setNameCall;
						// An empty part is sent as null, e.g. first "Ann" and last "" gives
						// setNames(id, "Ann", null).
						if ((firstName.length() == 0) && (lastName.length() == 0)) {
							setNameCall = Observable.just(user); // nothing to do;
						} else {
							setNameCall = UserService.getService().setNames(Integer.valueOf(user.id),
									(firstName.length() > 0) ? firstName : null,
									(lastName.length() > 0) ? lastName : null);
						}

						Observable<User> setPictureCall;

						if (mPhotoFile != null) {
							try {
								setPictureCall = UserService.getService().setPicture(Integer.valueOf(user.id), RequestBody.create(MediaType.parse("image/*"), mPhotoFile));
							} catch (Exception e) {
								setPictureCall = Observable.just(user);
							}
						} else {
							setPictureCall = Observable.just(user);
						}

						// mergeWith subscribes to both calls and last() passes on only the final
						// user, so success runs once after both; an error from either goes to the
						// error handler.
						return setNameCall.mergeWith(setPictureCall).last();
					}
				})
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Action1<User>()
				{
					@Override
					public void call(User user)
					{
						hideProgress();
						Analytics.logEvent(Analytics.Category.Account, Analytics.Action.EditProfile, "Succeeded");
						UserIdentity.getInstance().notifyAccountUpdated();

						// The activity can be gone by the time the response arrives.
						if (getActivity() != null)
							((AccountActivity) getActivity()).profileSent();
					}
				}, new Action1<Throwable>()
				{
					@Override
					public void call(Throwable throwable)
					{
						hideProgress();

						if (getActivity() == null)
							return; // not much we can do

						Analytics.logEvent(Analytics.Category.Account, Analytics.Action.EditProfile, "Failed");

						// Offline gets the internet-required message, anything else the generic
						// error; both offer a skip that closes the screen.
						if (!MiscUtils.isNetworkConnected()) {
							new SnackBarCompat.Builder(getActivity())
									.withMessageId(R.string.dialog_message_internetRequired)
									.withActionMessageId(R.string.account_create_skip_button)
									.withOnClickListener(new SnackBarCompat.OnMessageClickListener()
									{
										@Override
										public void onMessageClick(Parcelable token)
										{
											getActivity().finish();
											Analytics.logEvent(Analytics.Category.Account, Analytics.Action.Press, "EditProfile - Skip");
										}
									})
									.show();

						} else {
							new SnackBarCompat.Builder(getActivity())
									.withMessageId(R.string.errorcontent_unknownError)
									.withActionMessageId(R.string.account_create_skip_button)
									.withOnClickListener(new SnackBarCompat.OnMessageClickListener()
									{
										@Override
										public void onMessageClick(Parcelable token)
										{
											getActivity().finish();
											Analytics.logEvent(Analytics.Category.Account, Analytics.Action.Press, "EditProfile - Skip");
										}
									})
									.show();
						}
					}
				});
	}

	/**
	 * -1 means no app can pick, -2 the camera file could not be created, -3 no source was given;
	 * any other value shows nothing.
	 */
	private void solveTriggerResult(int triggerResult)
	{
		switch (triggerResult) {
			case -1:
				Toast.makeText(getContext(), "There is no Activity that can pick requested file :(", Toast.LENGTH_SHORT).show();
				break;
			case -2:
				Toast.makeText(getContext(), "Could not create file to save Camera image. Make sure camera pics dir is writable", Toast.LENGTH_SHORT).show();
				break;
			case -3:
				Toast.makeText(getContext(), "Dear dev, multiple source request needs at least one source!", Toast.LENGTH_SHORT).show();
				break;
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// The orientation-based wrapping is reapplied each time the fragment returns to the
		// foreground, as it is on creation and on configuration changes.
		applyConfiguration(getResources().getConfiguration());
	}

	@Override
	public void onDestroyView()
	{
		// The network part of the load may come after the user has left, with no activity.
		mLoadSubscription.unsubscribe();
		super.onDestroyView();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		applyConfiguration(newConfig);
		super.onConfigurationChanged(newConfig);
	}

	private void applyConfiguration(Configuration config)
	{
		// The config argument is not read; both the content and the header view are wrapped with
		// the same argument 0.
		wrapViewBasedOnOrientation(mView.findViewById(R.id.content), 0);
		wrapViewBasedOnOrientation(mHeaderContent, 0);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{

		// QiPick decodes the picker result and calls mCallback, which saves the image.
		QiPick.handleActivityResult(AccountProfileFragment.this, requestCode, resultCode, data, mCallback);
		super.onActivityResult(requestCode, resultCode, data);

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		// The Next item exists only in the creation flow; selecting it runs submitClicked.
		if (!updateProfile)
			inflater.inflate(R.menu.menu_profile_creation_settings, menu);

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId()) {
			case R.id.action_next:
				submitClicked();
				break;

			case android.R.id.home:
				getActivity().finish();
				break;
		}
		// Handled items still fall through to super, so its return value is used rather than true.
		return super.onOptionsItemSelected(item);
	}

}
