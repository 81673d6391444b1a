/*
 * Runs the what3words lookup screen, which has a map header with a red dot, a text field holding a
 * three-word address, and a one-page pager listing suggestions. On the first view creation it
 * reads "lat" and "lon" from the arguments into mCoordinate, draws the map there, and asks the
 * service for that coordinate's words. Confirming the text field requests suggestions. An exact
 * first match, or an empty list, is converted to a coordinate, which replaces mCoordinate and
 * moves the map. The done button returns the current mCoordinate to the calling activity as the
 * result.
 */
package com.normetia.viewranger.ui.main.tabs.search.what3words;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.normetia.viewranger.VRCoordinate;
import com.normetia.viewranger.VRCoordinateRect;
import com.normetia.viewranger.VRLatLonCoordinate;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.map.ITileProvider;
import com.normetia.viewranger.map.MapView;
import com.normetia.viewranger.map.SimpleOverlayProvider;
import com.normetia.viewranger.map.overlays.BitmapOverlay;
import com.normetia.viewranger.map_new.utils.MapSelectUtils;
import com.normetia.viewranger.map_new.utils.MapShowObjectsUtils;
import com.normetia.viewranger.network.api.What3WordsService;
import com.normetia.viewranger.network.api.models.What3WordsModel;
import com.normetia.viewranger.ui.BaseActivity;
import com.normetia.viewranger.ui.dialog.UnknownErrorDetailsDialog;
import com.normetia.viewranger.ui.frag_with_header.FragmentWithHeader;
import com.normetia.viewranger.ui.utils.ImageUtils;
import com.normetia.viewranger.ui.utils.ScreenUtils;
import com.normetia.viewranger.utils.exceptions.ExposedException;

import org.json.JSONObject;

import retrofit2.adapter.rxjava.HttpException;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class What3WordsFragment extends FragmentWithHeader {


	What3WordsPagerAdapter mPagerAdapter;
	private Toolbar mToolbar;
	private ViewPager mViewPager;
    private MapView mapView;
    private AppCompatEditText mEditText;
    /**
     * The coordinate shown on the map and returned by the done button; it is replaced each time a
     * words lookup resolves to a coordinate.
     */
    private VRCoordinate mCoordinate = null;


	public static What3WordsFragment newInstance(Bundle arguments) {
		What3WordsFragment fragment = new What3WordsFragment();
		fragment.setArguments(arguments);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is inflated once and cached in mView. On later calls the cached view is
		// detached from any old parent before being returned, because a view can only have one
		// parent.
		if (mView == null) {
			mView = inflater.inflate(R.layout.fragment_what3words, container, false);

			mToolbar = (Toolbar) mView.findViewById(R.id.toolbar);
			mStickyView = (ViewGroup) mView.findViewById(R.id.sticky_header);
			mStickyPreview = mapView = (MapView) mView.findViewById(R.id.map);
            mEditText = (AppCompatEditText) mView.findViewById(R.id.edittext);
			setHeaderSizeResource(R.dimen.localroute_header_placeholder_height, R.dimen.localroute_header_image_height);

            ((BaseActivity) getActivity()).setSupportActionBar(mToolbar);
            ((BaseActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            ((BaseActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);

            // Missing extras read as 0.0, since Bundle.getDouble defaults to zero.
            mCoordinate = new VRLatLonCoordinate(getArguments().getDouble("lat"), getArguments().getDouble("lon"));

            mView.findViewById(R.id.button_done).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sets no result when the activity is gone or already finishing.
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        Intent intent = new Intent();
                        intent.putExtra("lat", mCoordinate.getLatitude());
                        intent.putExtra("lon", mCoordinate.getLongitude());
                        getActivity().setResult(Activity.RESULT_OK, intent);
                        getActivity().finish();
                    }
                }
            });

            // The order matters: show() builds the pager and draws the map at mCoordinate, which
            // must be set above, and lookupCoordinate then fills the text field asynchronously.
            setupEditText();
			show();
            lookupCoordinate(mCoordinate);

		} else {
			if (container != null) {
				container.removeView(mView);
			}
			if (mView.getParent() != null) {
				((ViewGroup) mView.getParent()).removeView(mView);
			}
		}

		return mView;
	}

    private void setupEditText() {
        mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (getActivity() == null || getActivity().isFinishing()) {
                    return false;
                }
                // Accepts either the keyboard's done action or a hardware Enter key-down; the
                // event can be null for keyboard actions, hence the null check.
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                        (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {

                    //Hide keyboard
                    InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);

                    //Look up suggestions for the entered words
                    suggest3Words(v.getText().toString());
                    return true;
                }
                return false;
            }
        });

        //Clear button empties the text field
        mView.findViewById(R.id.clear_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEditText.setText("");
            }
        });

    }

    private void suggest3Words(String words) {
        showLoading();
        // Surrounding spaces are trimmed and each single space becomes a dot, so "apple pie cake"
        // becomes "apple.pie.cake"; two spaces in a row give two dots. The current mCoordinate is
        // sent along with the words.
        final String fixedWords = words.trim().replace(" ", ".");
        ((BaseActivity) getActivity()).registerSubscription(What3WordsService.getService().suggestCoordinates(fixedWords, mCoordinate)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<What3WordsModel>() {
                    @Override
                    public void call(What3WordsModel response) {
                        hideLoading();
                        // The normalised query is passed on so the response can be compared with
                        // what was asked.
                        handleSuggestResponse(response, fixedWords);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        hideLoading();
                        UnknownErrorDetailsDialog.show(getActivity(), throwable);
                    }


                }));
    }

    private void handleSuggestResponse(What3WordsModel response, String words) {

        // If the first suggestion equals the query ignoring case, for example query "a.b.c" and
        // suggestion "A.B.C", the suggestion's own spelling is converted. With no suggestions the
        // query itself is tried directly. When suggestions exist but the first does not match, no
        // conversion happens. In every case the list is refreshed afterwards.
        if(response.suggestions != null && response.suggestions.length > 0 && words != null && words.equalsIgnoreCase(response.suggestions[0].words)) {
            show3WordsCoordinate(response.suggestions[0].words);
        } else if(response.suggestions == null || response.suggestions.length == 0) {
            show3WordsCoordinate(words);
        }
        getContentFragment().showSuggestions(response);
    }

    private void show3WordsCoordinate(String what3words) {
        showLoading();
        ((BaseActivity) getActivity()).registerSubscription(What3WordsService.getService().convertToCoordinates(what3words)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<What3WordsModel>() {
                    @Override
                    public void call(What3WordsModel response) {
                        hideLoading();
                        VRLatLonCoordinate coordiante = response.getCoordinate();
                        showCoordinate(coordiante);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        hideLoading();

                        // For HTTP errors the body is parsed as JSON and its error.message text is
                        // shown in place of the raw exception; if reading or parsing fails, the
                        // original throwable is kept.
                        if (throwable instanceof HttpException) {
                            try {
                                String json = ((HttpException) throwable).response().errorBody().string();
                                String words = new JSONObject(json).getJSONObject("error").getString("message");
                                throwable = new ExposedException(words);
                            } catch (Exception e) {
                            }
                        }
                        UnknownErrorDetailsDialog.show(getActivity(), throwable);
                    }
                }));
        
    }

    /**
     * Fills the text field with the words for the starting coordinate; this neither moves the map
     * nor changes mCoordinate.
     */
    private void lookupCoordinate(VRCoordinate coordinate) {
        showLoading();
        ((BaseActivity) getActivity()).registerSubscription(What3WordsService.getService().convertTo3W(coordinate)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<What3WordsModel>() {
                    @Override
                    public void call(What3WordsModel response) {
                        hideLoading();
                        mEditText.setText(response.words);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        hideLoading();
                        UnknownErrorDetailsDialog.show(getActivity(), throwable);
                    }
                }));
    }

    private void showCoordinate(final VRCoordinate pos) {
        mCoordinate = pos;
        final VRCoordinateRect rect;
        // The visible area is a rect of radius 1000.0 around the point. A tile provider is chosen
        // for a 500 by 300 view, and once it arrives the map is fitted to that rect.
        rect = VRCoordinateRect.fromCenterAndRadius(pos, 1000.0);
        MapSelectUtils.getBestTileProvider(null, rect, 500, 300, false, false, true)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<ITileProvider>() {
                               @Override
                               public void call(ITileProvider iTileProvider) {
                                   MapShowObjectsUtils.showMapWithBounds(mapView, iTileProvider, rect, false);
                                   // Casts the map's overlay provider to SimpleOverlayProvider and
                                   // adds a 12 dp red dot bitmap at the position.
                                   SimpleOverlayProvider overlayProvider = (SimpleOverlayProvider) mapView.getMapDrawer().getOverlayProvider();
                                   overlayProvider.addOverlay(new BitmapOverlay(pos, ImageUtils.getBitmapFromVectorDrawable(VRApplication.getAppContext(), R.drawable.ic_reddot, ScreenUtils.dp(12.0F))));
                               }
                           });

        // One second after this call, whether or not the tile provider has arrived, the map is
        // laid out again and refreshed.
        mapView.postDelayed(new Runnable() {
            @Override
            public void run() {
                mapView.requestLayout();
                mapView.refresh(false);
            }
        }, 1000);
    }

    /**
     * Called by the content fragment when a row is tapped. The words go into the field and are
     * converted straight away, skipping the suggestion step.
     */
    protected void onSuggestionClick(What3WordsModel model) {
        mEditText.setText(model.words);
        show3WordsCoordinate(model.words);
    }

    private void show() {
		if (getActivity() == null || getActivity().isFinishing()) {
			return;
		}

		TextView textView = (TextView) mView.findViewById(R.id.toolbar_title);
		textView.setText("what3words");

		// Setup viewpager
		if (mViewPager == null || mPagerAdapter == null) {

			mPagerAdapter = new What3WordsPagerAdapter(getActivity(), getChildFragmentManager(), getArguments());
			mViewPager = (ViewPager) mView.findViewById(R.id.viewpager);
			mViewPager.setAdapter(mPagerAdapter);
			// The limit equals the page count, so every page stays alive and the content fragment
			// can still be found by its tag.
			mViewPager.setOffscreenPageLimit(mPagerAdapter.getCount());

			mViewPager.addOnPageChangeListener(this);

		}

        if(mapView != null) {
            showCoordinate(mCoordinate);
        }

	}

	private What3WordsContentFragment getContentFragment() {
		return (What3WordsContentFragment) getTabFragment(0);
	}

	@Override
	public Fragment getTabFragment(int position) {
		// Rebuilds the tag that FragmentPagerAdapter gives its pages ("android:switcher:", the
		// pager id, ":", the item id) to fetch the live page; the result is null if that page has
		// not been created yet.
		return getChildFragmentManager().findFragmentByTag("android:switcher:" + mViewPager.getId() + ":" + mPagerAdapter.getItemId(position));
	}

	@Override
	public int getFragmentCount() {
		return mPagerAdapter.getCount();
	}

	/**
	 * showLoading and hideLoading toggle one spinner shared by every request; each handler hides
	 * it on both success and error.
	 */
	private void showLoading() {
		mView.findViewById(R.id.waiting_progress).setVisibility(View.VISIBLE);
	}
	private void hideLoading() {
		mView.findViewById(R.id.waiting_progress).setVisibility(View.GONE);
	}

	/**
	 * Single-page adapter: mCount stays 1, and getItem makes a new content fragment for whichever
	 * position is asked for.
	 */
	public class What3WordsPagerAdapter extends FragmentPagerAdapter {

		int mCount = 1;
		Bundle mArguments;

		public What3WordsPagerAdapter(Context context, FragmentManager fm, Bundle arguments) {
			super(fm);
			mArguments = arguments;

		}

		@Override
		public int getCount() {
			return mCount;
		}

        @Override
        public Fragment getItem(int position) {
            return What3WordsContentFragment.newInstance(mArguments);
        }

    }

}
