/*
 * Binds one tweet model into a track media list row and lets the owner remove it. update fills the
 * row from the model, choosing a retweet layout or a plain one, and records the image URL that a
 * row click opens full screen. Removal runs from a popup menu with a single entry. deleteImage
 * fetches the track's media from the network and builds a comma-separated list of every tweet id
 * already marked deleted, plus this one. It uploads that list, and hides the row and reloads the
 * images tab only when the server's reply names this id.
 */
package com.normetia.viewranger.ui.track_details.image_selection;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import com.afollestad.materialdialogs.MaterialDialog;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.network.api.CacheService;
import com.normetia.viewranger.network.api.TracksMediaService;
import com.normetia.viewranger.network.api.models.track.TrackMediaApiModel;
import com.normetia.viewranger.network.api.models.track.TrackMediaDeleteResponse;
import com.normetia.viewranger.ui.dialog.FeatureNeedsLoginDialog;
import com.normetia.viewranger.ui.maps.views.listitems.AbstractModelView;
import com.normetia.viewranger.ui.track_details.MediaCardFullscreenActivity;
import com.normetia.viewranger.ui.track_details.TrackDetailsActivity;
import com.normetia.viewranger.ui.track_details.tabs.images.TrackDetailsImagesFragment;
import com.normetia.viewranger.ui.utils.ScreenUtils;
import com.normetia.viewranger.ui.views.UrlImageView;

import java.util.ArrayList;

import retrofit2.adapter.rxjava.HttpException;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class TwitterListItemView extends AbstractModelView<TrackMediaApiModel.UserMedia.TwitterMediaInfo>
{
	UrlImageView mTweetImageView;
	TextView mTweetTextView;
	TextView mTwitterName;
	TextView mTwitterHandle;
	UrlImageView mTwitterProfile;
	TextView mTweetdate;
	View mRetweetView;
	View mUserProfile;
	TextView mRetweetUser;
	/**
	 * Null until the first non-null update; the row click and deleteImage both check it, so
	 * neither does anything before a bind.
	 */
	TrackMediaApiModel.UserMedia.TwitterMediaInfo mTweetInfo = null;
	/**
	 * Filled by deleteImage with the ids it sends; this class only ever adds to it.
	 */
	ArrayList<String> deletedIds = new ArrayList<>();
	Context mContext;
	ViewGroup parentView;
	/**
	 * Set by update to the tweet's image URL, or null when the tweet has none or before any bind;
	 * a null value makes the row click do nothing.
	 */
	String tweetFullScreenUrl = null;


	/**
	 * When allowEditing is false the menu button is hidden, so only the click-to-view path
	 * remains.
	 */
	public TwitterListItemView(Context context, ViewGroup parent, boolean allowEditing)
	{
		super(context, parent, LayoutInflater.from(context).inflate(R.layout.listitem_track_media_tweets_new, parent, false));

		mContext = context;
		parentView = parent;
		mTweetImageView = (UrlImageView)itemView.findViewById(R.id.image);
		mTweetTextView = (TextView)itemView.findViewById(R.id.tweet);
		mTwitterName = (TextView)itemView.findViewById(R.id.profilename);
		mTwitterHandle = (TextView)itemView.findViewById(R.id.tweethandle);
		mTwitterProfile = (UrlImageView)itemView.findViewById(R.id.profileimage);
		mTweetdate = (TextView)itemView.findViewById(R.id.tweetdate);
		mRetweetView = itemView.findViewById(R.id.retweetView);
		mUserProfile = itemView.findViewById(R.id.userprofile);
		mRetweetUser = (TextView)itemView.findViewById(R.id.retweetText);

		final View mMenuButton = itemView.findViewById(R.id.dropdownMenu);

		mMenuButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Built anew on each tap and anchored to the dropdown button; its one entry uses
				// item id 1, which the listener below tests for.
				PopupMenu menu = new PopupMenu(mContext, itemView.findViewById(R.id.dropdownMenu));
				menu.getMenu().add(1, 1, 1, mContext.getResources().getString(R.string.trackMedia_media_option_removebutton));

				menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
				{
					@Override
					public boolean onMenuItemClick(final MenuItem menuItem)
					{
						// The removal is passed to FeatureNeedsLoginDialog.showOrRun with
						// deleteImage as the action; any other id just falls through to return
						// true, which consumes the click.
						if(menuItem.getItemId() == 1)
							FeatureNeedsLoginDialog.showOrRun(parentView.getContext(), 0, new Runnable()
							{
								@Override
								public void run()
								{
									deleteImage();
								}
							}, null, true);

						return true;
					}
				});

				menu.show();
			}
		});

		if (!allowEditing)
			mMenuButton.setVisibility(View.GONE);

		itemView.setClickable(true);
		itemView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if(mTweetInfo!=null)
					showImage(mTweetInfo);

			}
		});
	}

	/**
	 * A null model is ignored, and the views are filled only when Deleted is non-null and false; a
	 * null or true Deleted leaves the views as the previous bind left them.
	 */
	@Override
	protected void update(TrackMediaApiModel.UserMedia.TwitterMediaInfo model, Object context)
	{
		if(model == null)
			return;

		mTweetInfo = model;

		if(mTweetInfo.Deleted != null && !mTweetInfo.Deleted)
		{
			// Retweets show the original author's name, handle, picture and text under a
			// "Retweeted by" banner naming Raw's user; plain tweets show Raw's own user and text
			// and hide the banner.
			if(mTweetInfo.retweetedtweet())
			{
				// Show Image

				if(mTweetInfo.Raw.entities.getTweetUrl() != null)
				{
					mTweetImageView.setVisibility(View.VISIBLE);
					tweetFullScreenUrl = mTweetInfo.Raw.entities.getTweetUrl();
					// Clears any bitmap from an earlier bind before the new URL starts loading.
					mTweetImageView.setImageBitmap(null);
					mTweetImageView.setImageUrl(tweetFullScreenUrl, false);
				}
				else
				{
					mTweetImageView.setVisibility(View.GONE);
					tweetFullScreenUrl = null;
				}

				mRetweetView.setVisibility(View.VISIBLE);

				mRetweetUser.setText("Retweeted by " + mTweetInfo.Raw.getUser().name);

				if(mTweetInfo.Raw.retweeted_status.getOriginaltweetedUser() != null)
				{
					TrackMediaApiModel.UserMedia.TwitterMediaInfo.Tweet.Retweet.OriginaltweetUser originalUserInfo = mTweetInfo.Raw.retweeted_status.getOriginaltweetedUser();
					mTwitterName.setText(originalUserInfo.name);
					mTwitterHandle.setText("@" + originalUserInfo.screen_name);
					mTwitterProfile.setImageUrl(originalUserInfo.profile_image_url, false);
				}
				else
				{
					mUserProfile.setVisibility(View.GONE);
				}

				if(mTweetInfo.Raw.retweeted_status.getOriginalTweet() != null)
				{
					mTweetTextView.setVisibility(View.VISIBLE);
					mTweetTextView.setText(mTweetInfo.Raw.retweeted_status.getOriginalTweet());
					mTweetTextView.setMovementMethod(LinkMovementMethod.getInstance());
				}
				else
				{
					mTweetTextView.setText(null);
					mTweetTextView.setVisibility(View.GONE);
				}
			}
			else
			{
				if(mTweetInfo.Raw.entities.getTweetUrl() != null)
				{
					mTweetImageView.setVisibility(View.VISIBLE);
					tweetFullScreenUrl = mTweetInfo.Raw.entities.getTweetUrl();
					// Only the plain-tweet path fixes the image aspect ratio (4 to 3) before
					// loading.
					mTweetImageView.setAspectRatio(1.3333334f);
					mTweetImageView.setImageUrl(tweetFullScreenUrl, ScreenUtils.getSmallestSize(), 0);
				}
				else
				{
					mTweetImageView.setVisibility(View.GONE);
					tweetFullScreenUrl = null;
				}

				if(mTweetInfo.Raw.getUser() != null)
				{
					TrackMediaApiModel.UserMedia.TwitterMediaInfo.Tweet.User profileInfo = mTweetInfo.Raw.getUser();
					mTwitterName.setText(profileInfo.name);
					mTwitterHandle.setText("@" + profileInfo.screen_name);
					mTwitterProfile.setImageUrl(profileInfo.profile_image_url, false);
				}
				else
				{
					mUserProfile.setVisibility(View.GONE);
				}

				// An empty string is treated like null, so the text view is hidden rather than
				// shown blank.
				if(mTweetInfo.Raw.getTweetText() != null && mTweetInfo.Raw.getTweetText().length() > 0)
				{
					mTweetTextView.setVisibility(View.VISIBLE);
					mTweetTextView.setText(mTweetInfo.Raw.getTweetText());
					mTweetTextView.setMovementMethod(LinkMovementMethod.getInstance());
				}
				else
				{
					mTweetTextView.setText(null);
					mTweetTextView.setVisibility(View.GONE);
				}

				mRetweetView.setVisibility(View.GONE);
				mRetweetUser.setText(null);
				
			}
			// Cleared when getTweetDate gives null, so a date from an earlier bind does not stay
			// on the row.
			if(mTweetInfo.getTweetDate(mContext) != null)
				mTweetdate.setText(mTweetInfo.getTweetDate(mContext));
			else
				mTweetdate.setText(null);
		}
	}

	/**
	 * Opens MediaCardFullscreenActivity with the URL recorded by the last update, not one taken
	 * from the tweet argument; with no URL, no activity starts.
	 */
	private void showImage(TrackMediaApiModel.UserMedia.TwitterMediaInfo tweet)
	{

		if (tweetFullScreenUrl != null)
			itemView.getContext().startActivity(MediaCardFullscreenActivity.createIntent(itemView.getContext(), tweetFullScreenUrl));

	}



	private void deleteImage()
	{
		if(mTweetInfo != null)
			deleteImage(mTweetInfo.getTrackID(), mTweetInfo.getId());
	}

	/**
	 * CacheMode.NETWORK_ONLY makes the deleted flags used below come from the network rather than
	 * from a cache.
	 */
	private void deleteImage(final String trackid, final String imageId)
	{
		TracksMediaService.getService().getTrackMedia(trackid, false, CacheService.CacheMode.NETWORK_ONLY)
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe(new Action1<TrackMediaApiModel>()
			{
				@Override
				public void call(TrackMediaApiModel trackMediaInfo)
				{
					StringBuilder builder = new StringBuilder();

					// collect the ids already marked as deleted, then append the one to delete
					for (TrackMediaApiModel.UserMedia.TwitterMediaInfo info : trackMediaInfo.UserMedia.Twitter)
					{
						// Boolean.TRUE.equals treats a null Deleted as not deleted; the target id
						// is skipped here because it is appended once after the loop. Example:
						// entries a (deleted), b (not deleted) and c (the target, deleted) give
						// "a,c".
						if (Boolean.TRUE.equals(info.Deleted) && !info.getId().equalsIgnoreCase(imageId))
						{
							deletedIds.add(info.getId());
							builder.append(info.getId());
							builder.append(",");
						}
					}

					deletedIds.add(imageId);
					builder.append(imageId);

					if (deletedIds.size() > 0)
					{
						// A trackid that is not a decimal integer throws NumberFormatException
						// here, before any upload.
						int trackId = Integer.parseInt(trackid);
						TracksMediaService.getService().uploadDeletedIds(trackId, "twitter", builder.toString())
							.observeOn(AndroidSchedulers.mainThread())
							.subscribe(new Action1<TrackMediaDeleteResponse>()
							{
								@Override
								public void call(TrackMediaDeleteResponse trackMediaDeleteResponse)
								{
									// Splits the reply on commas, so "a,c" gives a and c; the row
									// is hidden only if one part equals imageId, ignoring case.
									String[] Response = trackMediaDeleteResponse.deletedIds.split(",");

									for (String aResponse : Response)
									{
										if (aResponse.equalsIgnoreCase(imageId))
										{
											if(mTweetInfo!=null)
											{
												mTweetInfo.Deleted = true;
												itemView.setVisibility(View.GONE);
												// Casts the parent's context to TrackDetailsActivity
												// and the tab at index 2 to
												// TrackDetailsImagesFragment, so the row must live
												// inside that activity or the cast throws;
												// load(false) then refreshes the tab.
												TrackDetailsImagesFragment fragment = (TrackDetailsImagesFragment)((TrackDetailsActivity)parentView.getContext()).getFragment().getTabFragment(2);
												fragment.load(false);

											}
										}
									}
								}
							}, new Action1<Throwable>()
							{
								@Override
								public void call(Throwable error)
								{
									// A failed upload leaves the item shown.
								}
							});
					}
				}
			}, new Action1<Throwable>()
			{
				@Override
				public void call(Throwable error)
				{
					// Only an HttpException from the fetch shows the dialog, which has a title and
					// a cancel button; other errors are ignored.
					if(error instanceof HttpException)
					{
						MaterialDialog.Builder builder = new MaterialDialog.Builder(itemView.getContext());
						builder.title(mContext.getResources().getString(R.string.trackMedia_no_media_dialog_title));
						builder.negativeText(R.string.dialog_button_cancel);
						builder.show();
					}
				}
			});
	}
}
