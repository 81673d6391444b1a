/*
 * Runs the place search screen. Text in the search bar drives updateUI, which either queries the
 * places service or shows a dashboard of a nearby row plus recent searches. When offline, it shows
 * a connection error row instead. Rows live in three collections owned by SearchAdapter; they are
 * fetched once in onCreate and then cleared and refilled in place, so the adapter sees every
 * change. onCreate wires the adapter and collections before its final updateUI call, which needs
 * them.
 */
package com.normetia.viewranger.ui.search;

import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.normetia.viewranger.analytics.Analytics;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.network.api.PlacesSearchService;
import com.normetia.viewranger.network.api.models.PlacesSearchModel;
import com.normetia.viewranger.ui.BaseActivity;
import com.normetia.viewranger.ui.main.tabs.inspiration.paging.ProgressBarManager;
import com.normetia.viewranger.ui.search.models.SearchHistoryModel;
import com.normetia.viewranger.ui.search.models.SearchKeywordModel;
import com.normetia.viewranger.ui.search.views.BaseSearchItemView;
import com.normetia.viewranger.ui.search.views.ErrorItemView;
import com.normetia.viewranger.ui.search.views.NearbyItemView;
import com.normetia.viewranger.ui.search.views.PlacesItemView;
import com.normetia.viewranger.ui.search.views.SearchTitleView;
import com.normetia.viewranger.ui.utils.ScreenUtils;
import com.normetia.viewranger.utils.MiscUtils;

import java.util.ArrayList;
import java.util.Locale;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class SearchActivity extends BaseActivity
{
	private LinearLayoutManager mLayoutManager;
	private SearchAdapter mAdapter;
	private RecyclerView mRecyclerView;
	private SearchEditText mSearchBar;
	private Toolbar mToolbar;
	private ImageButton mCancel;
	private ProgressBarManager mProgress;

	/**
	 * Live references to the adapter's sections: clearing or adding here changes what the list
	 * shows.
	 */
	private SearchCollection mSearchCollection;
	private SearchCollection mKeywordsCollection;
	private SearchCollection mHistoryCollection;

	/**
	 * One-shot flags, so each scroll event and the first filtering event are logged at most once
	 * per activity instance.
	 */
	private boolean analyticsHistoryScrolled;
	private boolean analyticsResultsScrolled;
	private boolean searchAnalyticsSent;

	/**
	 * Last screen logged. updateUI uses it to skip repeat screen events, and the scroll listener
	 * uses it to choose which scroll event to send.
	 */
	private Analytics.Screen currentScreen;

	private String locale;
	private String country;

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_discovery_search );
		AppCompatDelegate.setCompatVectorFromResourcesEnabled( true );

		// Setup Toolbar
		mToolbar = (Toolbar) findViewById( R.id.toolbar );
		setSupportActionBar( mToolbar );

		ActionBar actionBar = getSupportActionBar();
		if ( actionBar != null )
		{
			actionBar.setDisplayHomeAsUpEnabled( true );
			actionBar.setDisplayShowHomeEnabled( true );
			actionBar.setDisplayShowTitleEnabled( true );
		}

		// Locale and country are read once here and sent with every places query.
		locale = getResources().getConfiguration().locale.toString();
		country = Locale.getDefault().getCountry();

		// Setup Search Bar
		mSearchBar = ( SearchEditText ) findViewById( R.id.search_bar );
		mSearchBar.requestFocus();

		mProgress = new ProgressBarManager( (View) findViewById( R.id.progress ) );
		mCancel = ( ImageButton ) findViewById( R.id.cancel );
		mRecyclerView = ( RecyclerView ) findViewById( R.id.suggestions_list );

		// Setup Recycler View
		mLayoutManager = new LinearLayoutManager( this );
		mRecyclerView.setLayoutManager( mLayoutManager );

		// Setup Adapter
		mAdapter = new SearchAdapter( this );
		mSearchCollection = mAdapter.getSearchCollection();
		mKeywordsCollection = mAdapter.getKeywordsCollection();
		mHistoryCollection = mAdapter.getHistoryCollection();

		// Setup Adapter view factory
		mAdapter.setViewFactory( new SuggestionsViewFactory() );
		mRecyclerView.setAdapter( mAdapter );

		// Setup ItemTouch Helper
		SearchItemTouchHelper callback = new SearchItemTouchHelper( this, mAdapter );
		ItemTouchHelper touchHelper = new ItemTouchHelper( callback );
		touchHelper.attachToRecyclerView( mRecyclerView );

		// Setup Listeners
		mCancel.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				// Clearing the text also fires the TextWatcher, which calls updateUI(null), so the
				// call below loads the dashboard a second time.
				mSearchBar.setText( null );
				mCancel.setVisibility( View.INVISIBLE );
				mSearchBar.setHint( getString( R.string.discovery_search_search_hint ) );

				mKeywordsCollection.clear();
				Analytics.logEvent( Analytics.Category.Search, Analytics.Action.Press, "Clear Entry" );

				updateUI( null );
			}
		} );

		mSearchBar.addTextChangedListener( new TextWatcher()
		{
			@Override
			public void beforeTextChanged( CharSequence s, int start, int count, int after )
			{
			}

			@Override
			public void onTextChanged( CharSequence s, int start, int before, int count )
			{
				// One or two characters only show the cancel button and keep the dashboard. From
				// three characters, e.g. "Ben", every keystroke starts a new search.
				if ( s.length() >= 1 )
				{
					mCancel.setVisibility( View.VISIBLE );
					if ( s.length() >= 3 )
					{
						updateUI( s.toString() );
						if ( !searchAnalyticsSent )
						{
							Analytics.logEvent( Analytics.Category.Search, Analytics.Action.Press, "Keyboard Entry - Filtering" );
							searchAnalyticsSent = true;
						}
					}
					else
					{
						updateUI( null );
					}
				}
				else
				{
					mCancel.setVisibility( View.INVISIBLE );
					updateUI( null );
				}
			}

			@Override
			public void afterTextChanged( Editable s )
			{
			}
		} );

		// Editor Action Listener
		mSearchBar.setOnEditorActionListener( new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction( TextView v, int actionId, KeyEvent event )
			{
				// The search key acts only when the first row is a place result, and it clicks
				// that row as the user would. The nearby or error row in the same section fails
				// the holder check. The action is consumed either way.
				if ( actionId == EditorInfo.IME_ACTION_SEARCH && mSearchCollection.size() > 0 )
				{
					RecyclerView.ViewHolder holder = mRecyclerView.findViewHolderForAdapterPosition( 0 );
					if ( holder instanceof PlacesItemView )
					{
						holder.itemView.callOnClick();
						Analytics.logEvent( Analytics.Category.Search, Analytics.Action.Press, "Keyboard Search Action" );
					}
				}
				return true;
			}
		} );

		// Setup Scroll Listener
		mRecyclerView.addOnScrollListener( new RecyclerView.OnScrollListener()
		{
			@Override
			public void onScrolled( RecyclerView recyclerView, int dx, int dy )
			{
				// Zero vertical movement is ignored. Each scroll event is then logged once, chosen
				// by which screen is showing.
				if ( dy == 0 )
					return;

				if ( currentScreen == Analytics.Screen.SearchDashboard && analyticsHistoryScrolled == false )
				{
					analyticsHistoryScrolled = true;
					Analytics.logEvent( Analytics.Category.Search, Analytics.Action.Scroll, "Recent Search" );
				}
				else if ( currentScreen == Analytics.Screen.SearchEntry && analyticsResultsScrolled == false )
				{
					analyticsResultsScrolled = true;
					Analytics.logEvent( Analytics.Category.Search, Analytics.Action.Scroll, "Populated Results" );
				}
			}
		} );

		// First display shows the dashboard, or the error row when offline.
		updateUI( null );
	}

	/**
	 * Non-empty text hides history and searches. Null or empty text clears keywords and reloads
	 * the nearby row and history. Offline, every call shows only the error row and logs no screen
	 * event.
	 */
	private void updateUI( String text )
	{
		if ( MiscUtils.isNetworkConnected() )
		{
			Analytics.Screen screen = null;
			if ( text != null && text.length() > 0 )
			{
				mAdapter.setHistoryVisibility( false );
				doSearch( text );

				screen = Analytics.Screen.SearchEntry;
			}
			else
			{
				mKeywordsCollection.clear();
				getNearbyView();
				getHistoryView();

				screen = Analytics.Screen.SearchDashboard;
			}

			// A screen event is logged only when the screen actually changes, not on every
			// keystroke.
			if ( screen != currentScreen )
			{
				currentScreen = screen;
				Analytics.logShowScreen( screen );
			}
		}
		else
		{
			getConnectionErrorView();
		}
	}

	/**
	 * Each call starts a new query and earlier ones are not cancelled, so replies can arrive out
	 * of order. A reply is applied only if the bar still holds the same text, ignoring case: a
	 * late reply for "Lond" is dropped once the bar reads "London". Each query adds one progress
	 * request and removes it on either result or error.
	 */
	private void doSearch( final String searchText )
	{
		mProgress.addRequest();

		PlacesSearchService.getInstance()
			.getPlaces( locale, country, searchText )
			.observeOn( AndroidSchedulers.mainThread() )
			.subscribe( new Action1<ArrayList<PlacesSearchModel>>()
			{
				@Override
				public void call( ArrayList<PlacesSearchModel> models )
				{
					mProgress.removeRequest();
					String ss = mSearchBar.getText().toString();
					if ( ss.equalsIgnoreCase( searchText ) )
					{
						// Clears any recent-search rows loaded earlier, so only results and the
						// keyword row remain.
						mHistoryCollection.clear();
						mSearchCollection.clear();
						if ( models.size() > 0 )
						{
							for ( PlacesSearchModel searchModel : models )
								mSearchCollection.add( searchModel );
						}
						// The typed text is added as a keyword row after the results, even when no
						// places came back.
						getKeywordView( searchText );
					}
				}
			}, new Action1<Throwable>()
			{
				@Override
				public void call( Throwable throwable )
				{
					mProgress.removeRequest();
				}
			} );
	}

	private void getKeywordView( String keyword )
	{
		mKeywordsCollection.clear();
		mKeywordsCollection.add( new SearchKeywordModel( keyword ) );
	}

	/**
	 * Shows the history section again and reloads it from SearchHistoryCache, which loads off the
	 * main thread and delivers on it. The list is cleared here and again on arrival, so
	 * overlapping loads do not fill it twice.
	 */
	private void getHistoryView()
	{
		mHistoryCollection.clear();
		mAdapter.setHistoryVisibility( true );
		SearchHistoryCache.getInstance( this )
			.load()
			.subscribe( new Action1<ArrayList<SearchHistoryModel>>()
			{
				@Override
				public void call( ArrayList<SearchHistoryModel> searchHistoryModels )
				{
					mHistoryCollection.clear();

					int position = 0;
					for ( SearchHistoryModel historyModel : searchHistoryModels )
					{
						// Each model records its index, starting at 0, which matches its place in
						// the history collection.
						historyModel.setPosition( position );
						mHistoryCollection.add( historyModel );
						position++;
					}
				}
			}, new Action1<Throwable>()
			{
				@Override
				public void call( Throwable throwable )
				{
					throwable.printStackTrace();
				}
			} );
	}

	private void getNearbyView()
	{
		mSearchCollection.clear();
		mSearchCollection.add( new NearbyItemView() );
	}

	/**
	 * Hides history and replaces the search rows with one error row; keyword rows are left as they
	 * are.
	 */
	private void getConnectionErrorView()
	{
		mAdapter.setHistoryVisibility( false );
		mSearchCollection.clear();
		mSearchCollection.add( new ErrorItemView() );
	}

	/**
	 * Unlike the TextWatcher, this searches for any non-empty text, including one or two
	 * characters. Empty text shows the dashboard.
	 */
	public void retry()
	{
		updateUI( mSearchBar.getText().toString() );
	}

	/**
	 * Setting the text fires the TextWatcher, so three or more characters start a search.
	 */
	public void setSearchBarText( String text )
	{
		mSearchBar.setText( text );
	}

	/**
	 * The toolbar's up arrow behaves exactly like Back, including its analytics event.
	 */
	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		int menuId = item.getItemId();
		switch ( menuId )
		{
			case android.R.id.home:
				onBackPressed();
				break;
			default:
				return super.onOptionsItemSelected( item );
		}
		return true;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		Analytics.logEvent( Analytics.Category.Search, Analytics.Action.Press, "Back" );
	}

	@Override
	public void onConfigurationChanged( Configuration newConfig )
	{
		super.onConfigurationChanged( newConfig );
		// Only the row at adapter position 0 is re-padded, and only when it has a bound holder
		// that is neither a search item nor a title. The padding uses margins for the new width,
		// or -1 with no config. All rows are then rebound.
		RecyclerView.ViewHolder holder = mRecyclerView.findViewHolderForAdapterPosition( 0 );

		if ( holder != null && holder.itemView != null && ( !( holder instanceof BaseSearchItemView ) && !( holder instanceof SearchTitleView ) ) )
		{
			int side = ScreenUtils.getListMargins( this, newConfig == null ? -1 : newConfig.screenWidthDp );
			holder.itemView.setPadding( side, 0, side, 0 );
		}

		if ( mAdapter != null )
			mAdapter.notifyDataSetChanged();

		if ( mLayoutManager != null )
			mLayoutManager.requestLayout();
	}
}
