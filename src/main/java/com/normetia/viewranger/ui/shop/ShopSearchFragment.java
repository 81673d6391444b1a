/*
 * Runs a live shop search as the user types. Each text change pushes a tick into a PublishSubject,
 * which is debounced by 500 ms and then calls search() on the main thread; pressing the editor
 * action searches at once. search() skips a term whose results are already on screen, clears the
 * list, and only queries for trimmed terms of three or more characters, dropping responses whose
 * term no longer matches the text box. The debounced subscription is made in onCreate and released
 * in onDestroy, and initViews must run before any search because search reads mSearchText.
 */
package com.normetia.viewranger.ui.shop;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.models.SimpleObservableCollection;
import com.normetia.viewranger.network.api.ShopService;
import com.normetia.viewranger.network.api.models.shop.ShopApiModel;
import com.normetia.viewranger.ui.dialog.UnknownErrorDetailsDialog;

import java.util.concurrent.TimeUnit;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.subjects.PublishSubject;

public class ShopSearchFragment extends AbstractShopFragment
{
    /**
     * Emits null as a plain tick; only the timing of emissions matters, not their value.
     */
    PublishSubject<Void> mSearchSubject = PublishSubject.create();
    Subscription mSearchSubscription = null;
    EditText mSearchText;
    /**
     * The term whose results are currently shown; it is null while a request is pending or after
     * an error, so the same term can be searched again.
     */
    String mCurrentDataSearchTerm = null;
    View mCancelButton = null;


    public static ShopSearchFragment newInstance()
    {
        ShopSearchFragment fragment = new ShopSearchFragment();

        Bundle arguments = new Bundle();

        fragment.setArguments( arguments );

        return fragment;
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        if( mView == null )
        {
            mView = inflater.inflate( R.layout.fragment_shop_search, container, false );
            initViews();
        }
        return mView;
    }

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        // Drops any earlier subscription so only one debounced pipeline feeds search().
        if( mSearchSubscription != null )
        {
            mSearchSubscription.unsubscribe();
        }

        // Typing "lake" quickly fires one search, 500 ms after the last key, instead of four.
        mSearchSubscription = mSearchSubject
                .debounce( 500, TimeUnit.MILLISECONDS )
                .observeOn( AndroidSchedulers.mainThread() )
                .subscribe( new Action1<Void>()
                {
                    @Override
                    public void call( Void x )
                    {
                        //Now do the search
                        search();
                    }
                }, new Action1<Throwable>()
                {
                    @Override
                    public void call( Throwable throwable )
                    {
                        // Shows the error and clears any progress indicator that search() left
                        // showing.
                        UnknownErrorDetailsDialog.show( getActivity(), throwable );
                        hideProgress();
                    }
                } );
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if( mSearchSubscription != null )
        {
            mSearchSubscription.unsubscribe();
        }

    }

    @Override
    protected void initViews()
    {
        super.initViews();

        mCancelButton = mView.findViewById( R.id.cancel );

        mSearchText = ( EditText ) mView.findViewById( R.id.search_text );
        mSearchText.requestFocus();
        mSearchText.addTextChangedListener( new TextWatcher()
        {
            @Override
            public void beforeTextChanged( CharSequence s, int start, int count, int after )
            {


            }

            @Override
            public void onTextChanged( CharSequence s, int start, int before, int count )
            {


            }

            @Override
            public void afterTextChanged( Editable s )
            {

                // Fires for every edit, including the clear done by the cancel button, so emptying
                // the box also schedules a search that clears the list.
                mSearchSubject.onNext( null );

                // The cancel button is visible only while the box holds text.
                if( s.length() >= 1 )
                {
                    mCancelButton.setVisibility( View.VISIBLE );
                }
                else
                {
                    mCancelButton.setVisibility( View.INVISIBLE );
                }
            }
        } );

        mSearchText.setOnEditorActionListener( new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction( TextView v, int actionId, KeyEvent event )
            {
                //Search
                search();
                // Returning false leaves the event unconsumed, so default editor handling still
                // runs.
                return false;
            }
        } );

        mCancelButton.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                mSearchText.setText( null );
                mCancelButton.setVisibility( View.INVISIBLE );
            }
        } );

        mRecyclerView.addOnScrollListener( new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged( RecyclerView recyclerView, int newState )
            {
                super.onScrollStateChanged( recyclerView, newState );
                // Hides the soft keyboard as soon as the user starts dragging the results.
                if( newState == RecyclerView.SCROLL_STATE_DRAGGING )
                {
                    mSearchText.clearFocus();
                    InputMethodManager imm = ( InputMethodManager ) mSearchText.getContext().getSystemService( Context.INPUT_METHOD_SERVICE );
                    imm.hideSoftInputFromWindow( mSearchText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS );
                }
            }
        } );

    }


    private String getSearchTerm()
    {
        // Trimmed, so "  lake " and "lake" count as the same term.
        return mSearchText.getText().toString().trim();
    }


    protected void search()
    {
        final String searchTerm = getSearchTerm();

        // An unchanged term whose results are already shown needs no new request; null never
        // equals a term, so a pending or failed search is always retried.
        if( searchTerm.equals( mCurrentDataSearchTerm ) )
        {
            return;
        }

        // The list is emptied before the length check, so a term that is too short leaves an empty
        // list.
        mAdapter.setCollection( new SimpleObservableCollection() );
        mCurrentDataSearchTerm = null;

        // Terms are checked after trimming: "ab" only clears the list, while "abc" starts a
        // request.
        if( !searchTerm.isEmpty() && searchTerm.length() >= 3 )
        {

            mReloadDataObservable = ShopService.getInstance().search( searchTerm );

            showProgress();
            mReloadDataObservable
                    .observeOn( AndroidSchedulers.mainThread() )
                    .subscribe( new Action1<ShopApiModel>()
                    {
                        @Override
                        public void call( ShopApiModel shopApiModel )
                        {
                            // Drops stale responses: if "lake" is still pending when the text
                            // becomes "lakes", the "lake" result is ignored and progress stays up
                            // for the newer request.
                            if( !getSearchTerm().equals( searchTerm ) )
                            {
                                return;
                            }

                            hideProgress();
                            show( shopApiModel );

                            // Set only after the results are shown, so the early return in
                            // search() means they are really on screen.
                            mCurrentDataSearchTerm = searchTerm;
                        }
                    }, new Action1<Throwable>()
                    {
                        @Override
                        public void call( Throwable throwable )
                        {
                            // mCurrentDataSearchTerm stays null, so the same term is requested
                            // again on the next search.
                            hideProgress();
                            showError( throwable, true );
                        }
                    } );
        }
    }


    @Override
    protected boolean shouldShowCredits()
    {
        return false;
    }

}
