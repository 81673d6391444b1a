/*
 * Shows a user's tracks in a two-column grid, loaded either from local track storage or from paged
 * network calls. update() picks the source: a local search when the profile is the device user's
 * and the "On Device" filter is active, otherwise page 1 from the tracks service (for "me") or the
 * user service (by numeric id). Local results are ordered by an SQL order-by string, or for the
 * nearest option sorted in memory by distance from the map centre, and any recording or paused
 * track is put first. Later online pages load when the "load_more" row attaches, tracked through
 * currentPage and the loading flag. For "me", login, recording start/stop and track list changes
 * each call update(), and their subscriptions are registered with the hosting BaseActivity.
 */
package com.normetia.viewranger.ui.main.tabs.profile.tracks;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.normetia.viewranger.VRCoordinate;
import com.normetia.viewranger.analytics.Analytics;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.map.VRMapView;
import com.normetia.viewranger.network.UserIdentity;
import com.normetia.viewranger.network.api.TracksService;
import com.normetia.viewranger.network.api.UserService;
import com.normetia.viewranger.network.api.models.EmbeddedResponse;
import com.normetia.viewranger.network.api.models.track.TrackInfo;
import com.normetia.viewranger.overlay.RecordTrackObservable;
import com.normetia.viewranger.overlay.RecordTrackObservable.TrackEvent;
import com.normetia.viewranger.overlay.VRRecordTrackControllerKeeper;
import com.normetia.viewranger.overlay.VRTrack;
import com.normetia.viewranger.overlay.storage.TrackStorage;
import com.normetia.viewranger.ui.BaseActivity;
import com.normetia.viewranger.ui.account.AccountActivity;
import com.normetia.viewranger.ui.dialog.UnknownErrorDetailsDialog;
import com.normetia.viewranger.ui.main.MainActivity;
import com.normetia.viewranger.ui.main.tabs.inspiration.paging.ProgressBarManager;
import com.normetia.viewranger.ui.main.tabs.map.MapTabFragment;
import com.normetia.viewranger.ui.main.tabs.profile.ProfileTabFragment;
import com.normetia.viewranger.ui.main.tabs.profile.ProfileTabFragmentAdapter;
import com.normetia.viewranger.ui.main.views.BannerItemView;
import com.normetia.viewranger.ui.outdooractive.OAIntentHelper;
import com.normetia.viewranger.ui.utils.MemorySavingUtils;
import com.normetia.viewranger.ui.utils.RecyclerViewSpacesDecoration;
import com.normetia.viewranger.ui.utils.ScreenUtils;
import com.normetia.viewranger.ui.views.ObservableRecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

/**
 * Profile pager tab whose public sort, filter, reduce and selection hooks are called by its
 * parent.
 */
public class ProfileTracksFragment extends Fragment implements ProfileTabFragmentAdapter.ProfileFragmentsInterface {

	private ProfileTracksAdapter mAdapter;
	private ObservableRecyclerView mRecyclerView;
	private String mUserId;
	/**
	 * True when the profile is this device's user; local storage can only be shown when this is
	 * true.
	 */
	private boolean mUserIsLocal = true;
	/**
	 * Set by the filter dialog, where item 0 ("On Device") gives true; it has no effect unless
	 * mUserIsLocal is also true.
	 */
	private boolean mShowingLocal = true;
	private View mView;

	/**
	 * Parallel to mSortItemSql by index: the dialog shows these names and the chosen index selects
	 * the SQL at the same position, so both arrays must keep the same length and order.
	 */
	private int[] mSortItemNames = new int[] {
		R.string.MA_Sort_AZ,
		R.string.MA_Sort_ZA,
		R.string.MA_Sort_Newest,
		R.string.MA_Sort_Oldest,
		R.string.MA_Sort_Nearest };
	/**
	 * "_nearest" is not SQL; updateLocalTracks replaces it with POI_ID and sorts the results in
	 * code.
	 */
	private String[] mSortItemSql = new String[] {
		"NAME COLLATE NOCASE ASC",
		"NAME COLLATE NOCASE DESC",
		"FIRST_POINT_TIMESTAMP DESC,LAST_MODIFIED_TIME DESC",
		"FIRST_POINT_TIMESTAMP ASC,LAST_MODIFIED_TIME ASC",
		"_nearest" };
	/**
	 * Default is index 2, newest first by first point time, then by last modified time.
	 */
	private String mSortOrder = mSortItemSql[2];
	/**
	 * Last page loaded successfully; it is set only in the success callback, so after a failure
	 * the next load-more asks for the same page again.
	 */
	private int currentPage = 1;
	private ProgressBarManager progressBarManager;
	/**
	 * True while an online request is in flight, so the attach listener does not request the next
	 * page twice.
	 */
	private boolean loading;

	/**
	 * Arguments go in a Bundle so they survive fragment recreation; a userId of "me" means the
	 * user's own tracks, and any other value must parse as an Integer in updateOnlineTracks.
	 */
	public static ProfileTracksFragment newInstance(String a_User, boolean userIsLocal) {
		ProfileTracksFragment fragment = new ProfileTracksFragment();
		Bundle args = new Bundle();
		args.putString("userId", a_User);
		args.putBoolean("userIsLocal", userIsLocal);
		fragment.setArguments(args);
		return fragment;
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.fragment_profile_tracks, container, false);
		// Memory saving starts on; onFragmentSelected turns it off while the tab is selected.
		MemorySavingUtils.setHierarchyMemorySaving(mView, true);
		mAdapter = new ProfileTracksAdapter(getActivity());
		// getArguments() is dereferenced directly, so the fragment must be built through
		// newInstance.
		mUserId = getArguments().getString("userId");
		mUserIsLocal = getArguments().getBoolean("userIsLocal", true);

		mRecyclerView = mView.findViewById( R.id.recycler_view );
		int left = (int) getResources().getDimension(R.dimen.small_padding);
		int right = (int) getResources().getDimension(R.dimen.small_padding);
		// Tablets get larger top padding than phones; the sides always use the small padding.
		int top = (int) getResources().getDimension(ScreenUtils.isTablet() ? R.dimen.large_padding : R.dimen.small_padding);
		RecyclerViewSpacesDecoration itemDecoration = new RecyclerViewSpacesDecoration(getActivity(), left, right, top, 0);
		GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 2);
		// Item spans come from the decoration's lookup instead of the default of one column per
		// item.
		layoutManager.setSpanSizeLookup(itemDecoration.getSpaceSizeLookup());
		mRecyclerView.setLayoutManager(layoutManager);
		mRecyclerView.setAdapter(mAdapter);
		mRecyclerView.addItemDecoration(itemDecoration);

		mAdapter.setLocalUser(mUserIsLocal);
		// Another user's tracks always start in non-reduced mode.
		if(!mUserIsLocal ) {
			mAdapter.setReduced(false);
		}

		View createTrackButton = mView.findViewById(R.id.button_create_track);
		createTrackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = MainActivity.createIntent(getActivity());
				MapTabFragment.IntentBuilder.openStartDialog(intent);
				startActivity(intent);
			}
		});

		mRecyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
			@Override
			public void onChildViewAttachedToWindow(View view) {
				Object tag = view.getTag();
				// When the row tagged "load_more" scrolls into view, the next page is fetched,
				// e.g. currentPage 2 requests page 3; this is skipped while a request is running
				// or once the adapter reports no more pages.
				if (tag != null && tag.equals("load_more") && !loading && mAdapter.canLoadMore()) {
					updateOnlineTracks(currentPage + 1);
				}
			}

			@Override
			public void onChildViewDetachedFromWindow(View view) {

			}
		});

		View loginButton = mView.findViewById(R.id.button_login);
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = AccountActivity.createIntent(getActivity(), AccountActivity.Page.AccountLogin);
				getActivity().startActivity(intent);
			}
		});

		View oaButton = mView.findViewById(R.id.button_outdooractive);
		oaButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				OAIntentHelper.INSTANCE.openOutdooractivePlayStore(requireContext());
			}
		});

		// Only the user's own profile reloads on login.
		if (mUserId.equals("me")) {
			Subscription loginSubscription = UserIdentity.getInstance().getLoginObservable()
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(new Action1<Void>() {
								   @Override
								   public void call(Void aVoid) {
									   update();
								   }
							   }
					);
			((BaseActivity) getActivity()).registerSubscription(loginSubscription);
		}

		BannerItemView bannerItemView = mView.findViewById(R.id.oabanner);
		bannerItemView.setUserBannerModel(Analytics.Screen.MyAdventureTracks, Analytics.SourceAction.Tracks, null);

		return mView;
	}

	@Override
	public void onConfigurationChanged(@NonNull Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	public void updateIfNecessary() {
		// Only the nearest order depends on map position, so other orders need no refresh here.
		if ( mSortOrder.equals("_nearest") )
			update();
	}

	private void update() {
		// Both flags must hold for local data; a remote profile always goes online, starting again
		// from page 1.
		if (mUserIsLocal && mShowingLocal) {
			updateLocalTracks();
		} else {
			updateOnlineTracks(1);
		}
	}

	// Update the list of tracks
	@SuppressWarnings({ "deprecation", "unchecked" })
	private void updateLocalTracks() {
		// POI_ID is only a placeholder order; the real nearest order is applied by the comparator
		// in the callback.
		String orderBy = mSortOrder.equals("_nearest") ? "POI_ID" : mSortOrder; // nearest is sorted below
		TrackStorage.getInstance().searchTracks(orderBy)
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(
						new Action1<List<TrackStorage.TrackDatabaseSearchResult>>() {
							@Override
							public void call(List<TrackStorage.TrackDatabaseSearchResult> trackDatabaseSearchResults) {
								if ( trackDatabaseSearchResults != null && mSortOrder.equals("_nearest") ) {
									// Sort nearest manually
									VRMapView vrMapView = VRMapView.getVRMapView();
									if ( vrMapView != null ) {
										final VRCoordinate centerPos = vrMapView.getCenterCoordinate();

										// Orders by ascending distance from the map centre,
										// captured once before sorting; a null entry counts as
										// Double.MAX_VALUE and sorts last. With no map view the
										// list stays in POI_ID order.
										class TrackNearestComparator implements Comparator< TrackStorage.TrackDatabaseSearchResult > {
											@Override
											public int compare(TrackStorage.TrackDatabaseSearchResult a_LHS, TrackStorage.TrackDatabaseSearchResult a_RHS) {
												double trackDistA = dist(a_LHS);
												double trackDistB = dist(a_RHS);
												// Compares explicitly rather than subtracting, so
												// the result stays a proper sign for any pair of
												// doubles.
												if (trackDistA < trackDistB) return -1;
												if (trackDistA > trackDistB) return  1;
												return 0;
											}
											private double dist( TrackStorage.TrackDatabaseSearchResult a_TrackResult ) {
												return a_TrackResult == null ? Double.MAX_VALUE : centerPos.distanceTo(a_TrackResult.position);
											}
										}

										Collections.sort(trackDatabaseSearchResults, new TrackNearestComparator() );
									}
								}

								// Show the current recording or paused track first
								if ( trackDatabaseSearchResults != null ) {
									// The recording entry carries only its poiId and is inserted
									// at index 0 after any sorting, so it is first under every
									// sort order.
									if ( VRRecordTrackControllerKeeper.isRecordingOrPaused() ) {
										TrackStorage.TrackDatabaseSearchResult rec = new TrackStorage.TrackDatabaseSearchResult();
										VRTrack recordedTrack = VRRecordTrackControllerKeeper.getInstance(getContext()).getRecordTrack();
										if ( recordedTrack != null ) {
											rec.poiId = recordedTrack.getPOIID();
											recordedTrack.getServerId();
											trackDatabaseSearchResults.add(0, rec);
										}
									}
									mAdapter.setTrackResults(trackDatabaseSearchResults);
								}

								// An empty or null result hides the grid and shows the no-tracks
								// state when logged in, or the login prompt otherwise.
								if (trackDatabaseSearchResults != null && trackDatabaseSearchResults.size() > 0) {
									mView.findViewById(R.id.recycler_view).setVisibility(View.VISIBLE);
									mView.findViewById(R.id.state_no_tracks).setVisibility(View.GONE);
									mView.findViewById(R.id.state_not_logged_in).setVisibility(View.GONE);
									mAdapter.setTrackResults(trackDatabaseSearchResults);
								} else {
									mView.findViewById(R.id.recycler_view).setVisibility(View.GONE);
									if (UserIdentity.getInstance().isUserLoggedIn()) {
										mView.findViewById(R.id.state_no_tracks).setVisibility(View.VISIBLE);
										mView.findViewById(R.id.state_not_logged_in).setVisibility(View.GONE);
									} else {
										mView.findViewById(R.id.state_no_tracks).setVisibility(View.GONE);
										mView.findViewById(R.id.state_not_logged_in).setVisibility(View.VISIBLE);
									}
								}
							}
						}, new Action1<Throwable>() {
							@Override
							public void call(Throwable throwable) {
								// Storage errors are reported in a dialog; the current list and
								// visibility states are left as they were.
								UnknownErrorDetailsDialog.show(getActivity(), throwable);
							}
						}
				);
	}

	private void updateOnlineTracks(int page) {
		// The full loading state is shown only for page 1; later pages append below the existing
		// list.
		if (page == 1) { mView.findViewById(R.id.state_loading).setVisibility(View.VISIBLE); }
		if (progressBarManager != null) { progressBarManager.addRequest(); }
		loading = true;
		// Load-more is enabled before each request and switched off only once the last page
		// arrives.
		mAdapter.setCanLoadMore(true);
		Observable<EmbeddedResponse> tracksObservable;
		if (mUserId.equals("me")) {
			tracksObservable = TracksService.getService().getMyTracks(page);
		} else {
			// Integer.valueOf throws NumberFormatException for any non-numeric id other than "me".
			tracksObservable = UserService.getService().userTracks(page, Integer.valueOf(mUserId));
		}
		tracksObservable.observeOn(AndroidSchedulers.mainThread()).subscribe(
				new Action1<EmbeddedResponse>() {
					@Override
					public void call(EmbeddedResponse embeddedResponse) {
						if (progressBarManager != null) { progressBarManager.removeRequest(); }
						mView.findViewById(R.id.state_loading).setVisibility(View.GONE);
						loading = false;
						// Page is recorded only on success, so the next load-more continues from
						// here.
						currentPage = page;
						// Page 1 replaces the list through toggleUI; later pages are appended.
						if (page == 1) {
							toggleUI(embeddedResponse.getTracks());
						} else {
							mAdapter.addTracks(embeddedResponse.getTracks());
						}
						// With page_count 3, loading page 3 stops further requests; with
						// page_count 1 the first page already does.
						if (page == embeddedResponse.page_count) {
							mAdapter.setCanLoadMore(false);
						}
					}
				}, new Action1<Throwable>() {
					@Override
					public void call(Throwable throwable) {
						if (progressBarManager != null) { progressBarManager.removeRequest(); }
						loading = false;
						mView.findViewById(R.id.state_loading).setVisibility(View.GONE);
						// On failure loading is cleared, so scrolling the load-more row back into
						// view retries the same page.
						UnknownErrorDetailsDialog.show(getActivity(), throwable);
					}
				}
		);
	}

	/**
	 * An empty first page shows the no-results text and hides the create button and login prompt;
	 * otherwise the grid shows the tracks.
	 */
	private void toggleUI(ArrayList<TrackInfo> tracks) {
		if (tracks == null || tracks.isEmpty()) {
			mView.findViewById(R.id.recycler_view).setVisibility(View.GONE);
			mView.findViewById(R.id.state_no_tracks).setVisibility(View.VISIBLE);
			TextView textView =((TextView) mView.findViewById(R.id.no_tracks_text));
			textView.setText(R.string.MA_noresultsMessage_VRMAModelDataTypeActivity_VRMAUserSourceTypeUser);
			mView.findViewById(R.id.button_create_track).setVisibility(View.GONE);
			mView.findViewById(R.id.state_not_logged_in).setVisibility(View.GONE);
		} else {
			mView.findViewById(R.id.recycler_view).setVisibility(View.VISIBLE);
			mView.findViewById(R.id.state_no_tracks).setVisibility(View.GONE);
			mView.findViewById(R.id.state_not_logged_in).setVisibility(View.GONE);
			mAdapter.setTrackInfos(tracks);
		}
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		// The initial load runs once the view exists, since the callbacks look up views in mView.
		update();
		if (mUserId.equals("me")) {
			// Recording events arrive 500 ms late and only Start and Stop reload, so pause and
			// other events leave the list alone.
			Subscription recordTrackSubscription = RecordTrackObservable.getObservable(false)
					.delay(500, TimeUnit.MILLISECONDS)
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(new Action1<TrackEvent>() {
						@Override
						public void call(TrackEvent event) {
							if (event.type == TrackEvent.EventType.Stop || event.type == TrackEvent.EventType.Start) {
								update();
							}
						}
					});
			((BaseActivity) getActivity()).registerSubscription(recordTrackSubscription);

			// Track list changes from storage also reload, passing 800 to the storage observable.
			Subscription trackListChangedSubscription = TrackStorage.getInstance().getTrackListChangedObservable(800)
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(new Action1< Void >() {
								   @Override
								   public void call(Void aVoid) {
									   update();
								   }
							   }
					);
			((BaseActivity) getActivity()).registerSubscription(trackListChangedSubscription);
		}
	}

	public void onSortButtonClicked() {
		MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
		builder.title(R.string.MA_Sort_Title);
		builder.negativeText(R.string.dialog_button_close);
		String[] items = new String[mSortItemNames.length];
		for ( int i = 0; i < mSortItemNames.length; i++ )
			items[i] = getString(mSortItemNames[i]);
		builder.items(items);

		// current stays -1 when mSortOrder matches no entry; otherwise the last match is
		// preselected.
		int current = -1;
		for ( int i = 0; i < mSortItemSql.length; i++ )
			if ( mSortItemSql[i].equals(mSortOrder) )
				current = i;
		builder.itemsCallbackSingleChoice(current, new MaterialDialog.ListCallbackSingleChoice() {
			@Override
			public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
				String newSortOrder = mSortItemSql[which];
				// Picking the current order again does nothing; a new order scrolls to the top,
				// clears the adapter and reloads.
				if ( newSortOrder != null && !newSortOrder.equals(mSortOrder) ) {
					mSortOrder = newSortOrder;
					mRecyclerView.scrollToPosition(0);
					mAdapter.setTrackResults(null);
					ProfileTracksFragment.this.update();
				}
				return true;
			}
		});
		builder.show();
	}

	public void onFilterButtonClicked() {
		MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
		builder.title("My Library");
		builder.negativeText(R.string.dialog_button_close);
		builder.items("On Device", "Cloud");

		// Preselects 0 ("On Device") or 1 ("Cloud") from mShowingLocal.
		builder.itemsCallbackSingleChoice(mShowingLocal ? 0 : 1, new MaterialDialog.ListCallbackSingleChoice() {
			@Override
			public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
				mShowingLocal = which == 0;
				// Reloads even when the same source is picked again, then lets a
				// ProfileTabFragment parent refresh its filter button.
				ProfileTracksFragment.this.update();
				Fragment parent = getParentFragment();
				if ( parent != null && parent instanceof ProfileTabFragment ) {
					ProfileTabFragment profile = (ProfileTabFragment) parent;
					profile.updateFilterButton();
				}
				return true;
			}
		});
		builder.show();
	}

	/**
	 * True only when both the profile and the filter allow local data, matching the branch
	 * update() takes.
	 */
	public boolean isShowingLocalData() {
		return mUserIsLocal && mShowingLocal;
	}

	public void onReduceButtonClicked() {
		// Flips reduced mode on the adapter, which holds the state.
		mAdapter.setReduced(!mAdapter.getReduced());
	}

	public boolean isReduced() {
		// Checks mAdapter for null because it is only created in onCreateView.
		return mAdapter != null && mAdapter.getReduced();
	}

	/**
	 * Forces the newest-first order and reloads, so the newest track is at the top of the list.
	 */
	public void showNewestTrack() {
		if (mRecyclerView != null) { mRecyclerView.scrollToPosition(0); }
		mSortOrder = mSortItemSql[2];
		update();
	}

	public void scrollToTop() {
		if (mRecyclerView != null) { mRecyclerView.scrollToPosition(0); }
	}
	
	@Override
	public void onFragmentSelected(boolean selected) {
		// Memory saving is switched off while this tab is selected and on again when another tab
		// is chosen.
		if (selected) {
			MemorySavingUtils.setHierarchyMemorySaving(mView, false);
		} else {
			MemorySavingUtils.setHierarchyMemorySaving(mView, true);
		}
	}

}
