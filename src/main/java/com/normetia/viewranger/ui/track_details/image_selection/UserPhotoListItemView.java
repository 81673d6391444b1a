/*
 * Shows one user photo in a track media list row, with a popup menu whose entries depend on
 * ownership and on whether the photo is still only queued locally. update loads a screen-width
 * copy of the photo, through a Thumbor URL for remote photos or a width query for file URLs, and
 * first cancels any load still running from an earlier bind. Owners can delete, can edit server
 * photos and can upload queued ones; other users can only report. Deletion removes a "local:"
 * photo's row from the upload queue database or asks the server to delete the photo, and then
 * refreshes the images tab of the hosting TrackDetailsActivity.
 */
package com.normetia.viewranger.ui.track_details.image_selection;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.normetia.util.VRDebug;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.network.api.ImageService;
import com.normetia.viewranger.network.api.PhotoService;
import com.normetia.viewranger.network.api.models.track.TrackMediaApiModel;
import com.normetia.viewranger.sync.uploadqueue.trackphotos.TrackPhotosUploadDatabase;
import com.normetia.viewranger.sync.uploadqueue.trackphotos.TrackPhotosUploader;
import com.normetia.viewranger.ui.BaseActivity;
import com.normetia.viewranger.ui.dialog.FeatureNeedsLoginDialog;
import com.normetia.viewranger.ui.maps.views.listitems.AbstractModelView;
import com.normetia.viewranger.ui.track_details.TrackDetailsActivity;
import com.normetia.viewranger.ui.track_details.photo_selection.PhotoEditActivity;
import com.normetia.viewranger.ui.track_details.photo_selection.PhotoGalleryActivity;
import com.normetia.viewranger.ui.track_details.tabs.images.TrackDetailsImagesFragment;
import com.normetia.viewranger.ui.utils.ImageUtils;
import com.normetia.viewranger.ui.utils.ScreenUtils;
import com.normetia.viewranger.ui.utils.SnackBarCompat;
import com.github.chrisbanes.photoview.PhotoView;
import com.squareup.pollexor.ThumborUrlBuilder;

import retrofit2.HttpException;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class UserPhotoListItemView extends AbstractModelView<TrackMediaApiModel.UserMedia.UserPhotoApiModel>
{
	private PhotoView mImageView;
	private TextView mDescription;
	/**
	 * Null until the first non-null update; the menu handler reads its id without a null check, so
	 * it relies on update having run.
	 */
	private TrackMediaApiModel.UserMedia.UserPhotoApiModel mUserPhoto = null;
	private ViewGroup parentView;
	/**
	 * True when editing is not allowed; it selects the report-only menu and is passed to the
	 * gallery, where it also forces the changed flag to false.
	 */
	private boolean mOtherUsersTrack;
	private Context mContext;
	/**
	 * Kept so that update can cancel the previous image load.
	 */
	private Subscription mLoadSubscription;

	/**
	 * Stored only to pass on to PhotoEditActivity.
	 */
	private long mTrackStartTime;
	private long mTrackEndTime;

	public UserPhotoListItemView(final Context context, ViewGroup parent, final boolean allowEditing, final long mTrackStartTime, final long mTrackEndTime)
	{
		super(context, parent, LayoutInflater.from(context).inflate(R.layout.listitem_track_media_user_photo, parent, false));

		this.parentView = parent;
		mContext = context;
		this.mTrackStartTime = mTrackStartTime;
		this.mTrackEndTime = mTrackEndTime;
		mImageView = (PhotoView) itemView.findViewById(R.id.image);

		mDescription = (TextView) itemView.findViewById(R.id.photo_desc);
		mOtherUsersTrack = !allowEditing;

		itemView.findViewById(R.id.dropdownMenu).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				final PopupMenu menu = new PopupMenu(mContext, itemView.findViewById(R.id.dropdownMenu));
				// Owners get Delete (id 1) plus either Edit (id 2) for photos with a server id or
				// Upload (id 4) for ids starting with "local:"; other users get only Report (id
				// 3).
				if (allowEditing)
				{
					menu.getMenu().add(1, 1, 1, UserPhotoListItemView.this.mContext.getResources().getString(R.string.dialog_button_delete));

					if(!mUserPhoto.id.startsWith("local:"))
					{
						menu.getMenu().add(1, 2, 1, UserPhotoListItemView.this.mContext.getResources().getString(R.string.dialog_button_edit));
					}
					else
					{
						menu.getMenu().add(1, 4, 1, "Upload");
					}

					menu.show();
				}
				else
				{
					// another user's track: only reporting is offered
					menu.getMenu().add(1, 3, 1, UserPhotoListItemView.this.mContext.getResources().getString(R.string.photo_report_content_menu_item));
					menu.show();
				}

				// Set after show(), but still in place before any item can be tapped, because the
				// tap is dispatched later on the main thread.
				menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
				{
					@Override
					public boolean onMenuItemClick(final MenuItem menuItem)
					{
						if (menuItem.getItemId() == 1)
							FeatureNeedsLoginDialog.showOrRun(parentView.getContext(), 0, new Runnable()
							{
								@Override
								public void run()
								{
									confirmDeletion();
								}
							}, null, false);
						else if (menuItem.getItemId() == 2)
							FeatureNeedsLoginDialog.showOrRun(parentView.getContext(), 0, new Runnable() {

								@Override
								public void run() {

									// The edit screen gets the photo, its track's server id, and
									// the track's start and end times.
									Intent i = PhotoEditActivity.Companion.createIntent(getContext(), mUserPhoto, mUserPhoto.getTrackServerId(),
											mTrackStartTime, mTrackEndTime);

									final TrackDetailsActivity activity = (TrackDetailsActivity) parentView.getContext();

									activity.startActivityForResult(i, new BaseActivity.VRActivityResultHandler() {
										@Override
										public boolean handleActivityResult(int i, int resultCode, Intent intent) {

											boolean handled = false;

											// Only RESULT_OK refreshes the images tab, with
											// updateImagesCollection(false); any other result
											// returns false and is left unhandled here.
											if(resultCode == Activity.RESULT_OK){

												TrackDetailsImagesFragment fragment = (TrackDetailsImagesFragment)activity.getFragment().getTabFragment(2);

												fragment.updateImagesCollection(false);

												handled = true;

											}

											return handled;
										}
									});

								}
							}, null, true);
						else if (menuItem.getItemId() == 3)
						{
							// The second runnable dismisses the popup menu.
							FeatureNeedsLoginDialog.showOrRun(getContext(), 0, new Runnable()
							{
								@Override
								public void run()
								{
									showReportContentDialog();
								}
							}, new Runnable()
							{
								@Override
								public void run()
								{
									menu.dismiss();
								}
							}, true);
						}
						else if (menuItem.getItemId() == 4)
							FeatureNeedsLoginDialog.showOrRun(parentView.getContext(), 0, new Runnable()
							{
								@Override
								public void run()
								{
									// Uploads the queued photos of this photo's track, this one among them.
									TrackPhotosUploader.getInstance().uploadPhotos(getContext(), mUserPhoto.getTrackPoiId(), false);
								}
							}, null, true);
						return true;
					}
				});
			}

		});

		itemView.setClickable(true);
		itemView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(mUserPhoto !=null)
					showImage( mUserPhoto.getTrackServerId());
			}
		});
	}

	/**
	 * Does nothing before a bind; when the dialog is dismissed, the images tab is refreshed with
	 * updateImagesCollection(true) only if the dialog reports a change.
	 */
	private void showReportContentDialog()
	{
		if (mUserPhoto == null)
			return;

		ReportContentDialog reportContentDialog = new ReportContentDialog(getContext(), mUserPhoto.id, new ReportContentDialog.DismissListener()
		{
			@Override
			public void onDismiss(boolean hasAnythingChanged)
			{
				if (hasAnythingChanged)
				{
					TrackDetailsImagesFragment fragment = (TrackDetailsImagesFragment)((TrackDetailsActivity)parentView.getContext()).getFragment().getTabFragment(2);
					fragment.updateImagesCollection(true);
				}
			}
		});

		reportContentDialog.showDialog();
	}

	@Override
	protected void update(TrackMediaApiModel.UserMedia.UserPhotoApiModel model, Object context)
	{
		if(model == null)
			return;

		mUserPhoto = model;

		mDescription.setText(mUserPhoto.description);

		// Clears the previous bitmap so the old photo is not shown while the new one loads.
		mImageView.setImageBitmap(null);

		String url = mUserPhoto.photo;

		int width = ScreenUtils.getScreenWidthInPx(mImageView.getContext());

		String resizedUrl;
		if(url.startsWith("file://")){

			resizedUrl = url + "?width=" + width;

		}else{
			ThumborUrlBuilder builder = ImageUtils.getImageUrlBuilder2(url);
			// A height of 0 with fit-in has Thumbor scale to the screen width and keep the aspect
			// ratio; WebP output is requested only from API 17 (JELLY_BEAN_MR1) up.
			builder.resize(width, 0);
			builder.fitIn();

			if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)
				builder.filter(ThumborUrlBuilder.format(ThumborUrlBuilder.ImageFormat.WEBP));

			resizedUrl = builder.toUrl();
		}



		// Unsubscribing keeps a slower load from an earlier bind from replacing this photo's
		// bitmap when it arrives.
		if (mLoadSubscription != null)
			mLoadSubscription.unsubscribe();

		mLoadSubscription = ImageService.getService().loadBitmap(resizedUrl)
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe(new Action1<Bitmap>()
			{
				@Override
				public void call(Bitmap bitmap)
				{
					mImageView.setImageBitmap(bitmap);
				}
			});
	}

	/**
	 * Callers pass the track server id. The method reads the images tab's changed flag and resets
	 * it to false, then passes the read value on. A null argument with a track POI id opens the
	 * gallery by that id, with -1 and the photo id; a non-null argument opens it by that string,
	 * with the flag forced to false on another user's track. If both are null, nothing opens.
	 */
	private void showImage(String resizedUrl)
	{
		TrackDetailsActivity activity = (TrackDetailsActivity) parentView.getContext();
		boolean mHasAnythingChanged = ((TrackDetailsImagesFragment)activity.getFragment().getTabFragment(2)).isHasAnythingChanged();
		((TrackDetailsImagesFragment)activity.getFragment().getTabFragment(2)).setHasAnythingChanged(false);

		Intent intent = null;

		if(resizedUrl == null && mUserPhoto.getTrackPoiId()!=null)
			intent = PhotoGalleryActivity.Companion.createIntent(getContext(), mUserPhoto.getTrackPoiId().intValue(), -1, mUserPhoto.id, mHasAnythingChanged);
		else if (resizedUrl!=null)
			intent = PhotoGalleryActivity.Companion.createIntent(getContext(), resizedUrl, mUserPhoto.id, mOtherUsersTrack ? false : mHasAnythingChanged, mOtherUsersTrack);

		if (intent != null)
			getContext().startActivity(intent);
	}

	private void confirmDeletion()
	{
		// The positive button runs deleteImage and then dismisses the dialog; the negative button
		// only dismisses it.
		final MaterialDialog.Builder builder = new MaterialDialog.Builder(getContext());
		builder.content(R.string.photo_remove_are_you_sure);
		builder.positiveText(R.string.dialog_button_delete);
		builder.negativeText(R.string.dialog_button_cancel);
		builder.onPositive(new MaterialDialog.SingleButtonCallback() {

			@Override
			public void onClick(MaterialDialog materialDialog, DialogAction dialogAction)
			{
				deleteImage();
				materialDialog.dismiss();
			}
		});

		builder.onNegative(new MaterialDialog.SingleButtonCallback() {
			@Override
			public void onClick(MaterialDialog materialDialog, DialogAction dialogAction)
			{
				materialDialog.dismiss();
			}
		});

		builder.show();
	}

	private void deleteImage(){

		if(mUserPhoto == null)
			return;

		if(mUserPhoto.id.startsWith("local:")){

			String id = mUserPhoto.id;

			// strip the "local:" prefix to get the upload queue row id
			String rowId = id.substring(6, id.length());

			// An id of just "local:" gives an empty row id and stops here; a non-numeric remainder
			// makes Long.valueOf throw. "local:42" deletes queue row 42.
			if (rowId == null || rowId.isEmpty())
				return;

			boolean success = TrackPhotosUploadDatabase.getInstance().delete(Long.valueOf(rowId));

			// When the delete returns false nothing is refreshed; on success the tab reloads with
			// load(false).
			if(success){
				TrackDetailsImagesFragment imagesFragment = (TrackDetailsImagesFragment)((TrackDetailsActivity)parentView.getContext()).getFragment().getTabFragment(2);
				imagesFragment.load(false);
			}

		}else{

			// Used for any id without the "local:" prefix; on success the images tab is told which
			// id was removed through onPhotoDeletedByUser.
			PhotoService.getService().deletePhoto(mUserPhoto.id)
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Action1<Void>() {
					@Override
					public void call(Void aVoid) {

						((TrackDetailsImagesFragment) ((TrackDetailsActivity) parentView.getContext()).getFragment().getTabFragment(2)).onPhotoDeletedByUser(mUserPhoto.id);

					}
				}, new Action1<Throwable>() {
					@Override
					public void call(Throwable throwable) {

						// Every failure is logged; only an HTTP 403 also shows the wrong-user
						// snackbar with a close action, and other failures show nothing.
						VRDebug.logDebug(throwable.getMessage());

						if(throwable instanceof HttpException){
							HttpException ex = (HttpException)throwable;

							int code = ex.code();

							if(code == 403){
								// Casts getContext() to TrackDetailsActivity for the snackbar
								// builder, so the row must sit inside that activity.
								SnackBarCompat.Builder builder = new SnackBarCompat.Builder((TrackDetailsActivity)getContext());
								builder.withMessageId(R.string.trackMedia_media_error_wronguser);
								builder.withActionMessageId(R.string.dialog_button_close);
								builder.show();

							}

						}



					}
				});

		}
	}

}
