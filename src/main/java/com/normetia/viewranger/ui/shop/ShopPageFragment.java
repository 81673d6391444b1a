/*
 * Shows one shop page, either the homepage, a numbered page or the credits page, chosen from the
 * fragment arguments. The factories write the arguments and onCreateView reads the same keys,
 * picks the matching ShopService request, wraps it with enrich and hands it to load(Observable).
 * The layout also carries a My Maps button that switches to the maps screen and a search card that
 * opens the search screen.
 */
package com.normetia.viewranger.ui.shop;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.network.api.ShopService;
import com.normetia.viewranger.ui.maps.MapsActivity;

import rx.Observable;

public class ShopPageFragment extends AbstractShopFragment
{

    /**
     * Gives an empty bundle, so onCreateView reads pageId as -1, loads the homepage and shows the
     * My Maps button.
     */
    public static ShopPageFragment newInstanceForHomepage()
    {
        ShopPageFragment fragment = new ShopPageFragment();

        Bundle arguments = new Bundle();
        fragment.setArguments( arguments );

        return fragment;
    }

    public static ShopPageFragment newInstanceForPage( int pageId )
    {
        ShopPageFragment fragment = new ShopPageFragment();

        Bundle arguments = new Bundle();
        arguments.putInt( "pageId", pageId );

        fragment.setArguments( arguments );

        return fragment;
    }

    /**
     * putString stores the key even for a null routeId, so the containsKey check in onCreateView
     * is still true and getString gives back null.
     */
    public static ShopPageFragment newInstanceForCredits( String routeId, float currentCreditsRemaining, float currentCreditsRequired )
    {
        ShopPageFragment fragment = new ShopPageFragment();

        Bundle arguments = new Bundle();
        arguments.putBoolean( "forCredits", true );
        arguments.putString( "routeId", routeId );
        arguments.putFloat( "creditUsed", currentCreditsRemaining );
        arguments.putFloat( "creditPerTile", currentCreditsRequired );

        fragment.setArguments( arguments );

        return fragment;
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        // The inflated view is kept across onCreateView calls, so initViews runs once, while the
        // listener and load below run on every call.
        if( mView == null )
        {
            mView = inflater.inflate( R.layout.fragment_shop_page, container, false );
            initViews();
        }

        View myMapsButton = mView.findViewById( R.id.my_maps_button );
        myMapsButton.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                // Skips the click if the fragment is detached or the activity is already closing.
                Activity activity = getActivity();
                if( activity != null && !activity.isFinishing() )
                {
                    Intent intent = MapsActivity.createIntent( activity );
                    activity.startActivity( intent );
                    // Finishes the shop so going back from maps does not return here.
                    activity.finish();
                }
            }
        } );

        // -1 stands for the homepage throughout this class.
        int pageId = -1;

        if( getArguments() != null && getArguments().getBoolean( "forCredits", false ) )
        {
            loadCredits(
                    getArguments().containsKey( "routeId" ) ? getArguments().getString( "routeId" ) : null,
                    getArguments().getFloat( "creditUsed", 0 ),
                    getArguments().getFloat( "creditPerTile", 0 )
            );
        }
        else
        {
            if( getArguments() != null )
            {
                pageId = getArguments().getInt( "pageId", -1 );
            }
            // The My Maps button is only made visible for the homepage; nothing here hides it
            // again.
            if( pageId == -1 )
            {
                myMapsButton.setVisibility( View.VISIBLE );
            }
            // Every onCreateView triggers a fresh load, including when the cached view is reused.
            load( pageId );
        }
        return mView;
    }

    @Override
    protected void initViews()
    {
        super.initViews();
        // mSearchCard is set by the base initViews, so super must run first.
        mSearchCard.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                Intent startSearchIntent = ShopActivity.createIntentForSearch( getContext() );
                // From Lollipop on, the card becomes a shared element named "searchCard", which
                // links it to the view with the same transition name in the new activity.
                if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
                {
                    ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation( getActivity(), mSearchCard, "searchCard" );
                    startActivityForResult( startSearchIntent, 1, options.toBundle() );
                }
                else
                {
                    startActivityForResult( startSearchIntent, 1 );
                }
            }
        } );
    }

    private void loadCredits( String currentRouteId, float currentCreditsRemaining, float currentCreditsRequired )
    {
        // Credits requests go through the same enrich and load path as ordinary pages.
        load(enrich( ShopService.getInstance().getCreditsPage(currentRouteId,currentCreditsRemaining,currentCreditsRequired ) ));
    }

    /**
     * -1 requests the homepage and any other value requests that page id, e.g. 12 calls
     * getPage(12).
     */
    private void load(int pageId)
    {
        Observable observable;
        if( pageId == -1 )
        {
            observable = enrich( ShopService.getInstance().getHomepage() );
        }
        else
        {
            observable = enrich( ShopService.getInstance().getPage( pageId ) );
        }

        load(observable);
    }



}
