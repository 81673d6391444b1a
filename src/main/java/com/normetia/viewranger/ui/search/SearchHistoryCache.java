/*
 * Keeps up to three distinct searches in memory, newest first, and mirrors them with Gson to a
 * JSON file in the app's external cache directory. getInstance creates one shared instance lazily.
 * load reads the file only while no list is held, on the disk scheduler, and delivers on the main
 * thread. add and remove rewrite the whole file on the calling thread.
 */
package com.normetia.viewranger.ui.search;

import android.content.Context;

import com.normetia.viewranger.settings.DebugSettings;
import com.normetia.viewranger.ui.search.models.SearchHistoryModel;
import com.normetia.viewranger.ui.utils.VRSchedulers;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

public class SearchHistoryCache
{
	private static SearchHistoryCache sInstance;
	public static String CACHE_FILE = "cachedSearch.json";
	private final File cache;
	private final Gson gson;

	/**
	 * Null until load reads the file or add creates a list. load emits this same list object each
	 * time.
	 */
	private ArrayList<SearchHistoryModel> data;

	public static SearchHistoryCache getInstance( Context context )
	{
		if ( sInstance == null )
			sInstance = new SearchHistoryCache( context );

		return sInstance;
	}

	public SearchHistoryCache( Context context )
	{
		cache = new File( context.getExternalCacheDir(), CACHE_FILE );
		GsonBuilder builder = new GsonBuilder();
		// Fixes the layout of any Date fields, both when writing and when reading the file.
		builder.setDateFormat( "yyyy-MM-dd'T'HH:mm:ssZ" );
		gson = builder.create();
	}

	/**
	 * A model equal to an existing one is ignored and nothing is reordered. Otherwise it goes to
	 * the front and any fourth entry is dropped: [A,B,C] plus D gives [D,A,B].
	 */
	public void add( SearchHistoryModel model )
	{
		if ( data != null )
		{
			for ( SearchHistoryModel model1 : data )
			{
				if ( model1.equals( model ) )
					return;
			}
		}
		else
		{
			data = new ArrayList<>();
		}

		data.add( 0, model );

		// only save most recent 3 searches
		if ( data.size() > 3 )
			data.remove( 3 );

		saveToCache( data );
	}

	/**
	 * Requires data to be set by load or add first; out-of-range positions are ignored.
	 */
	public void remove( int position )
	{
		if ( data.size() <= position )
			return;

		data.remove( position );

		saveToCache( data );
	}

	public Observable<ArrayList<SearchHistoryModel>> load()
	{
		return Observable.create( new Observable.OnSubscribe<ArrayList<SearchHistoryModel>>()
		{
			@Override
			public void call( Subscriber<? super ArrayList<SearchHistoryModel>> subscriber )
			{
				// The file is read again on each load while data stays null, e.g. after a failed
				// or disabled read. With no data, only onCompleted is sent.
				if ( data == null )
					data = loadCacheBlocking();

				if ( data != null )
					subscriber.onNext( data );

				subscriber.onCompleted();
			}
		} )
			.subscribeOn( VRSchedulers.disk() )
			.observeOn( AndroidSchedulers.mainThread() );
	}

	private ArrayList<SearchHistoryModel> loadCacheBlocking()
	{
		// With the cache disabled, nothing is read and load emits no list.
		if ( DebugSettings.getInstance().isCacheDisabled() )
			return null;

		try
		{
			// Any read or parse error is printed and yields null, so load emits nothing.
			String json = FileUtils.readFileToString( cache );
			return (ArrayList<SearchHistoryModel>) gson.fromJson( json, new TypeToken<List<SearchHistoryModel>>()
			{
			}.getType() );
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}

		return null;
	}

	private boolean saveToCache( ArrayList<SearchHistoryModel> data )
	{
		if ( data == null )
			return false;

		try
		{
			String json = gson.toJson( data );
			FileUtils.write( cache, json );
			return true;
		}
		catch ( IOException e )
		{
			e.printStackTrace();
		}
		return false;
	}

	public int totalItems()
	{
		// Requires data to be set by load or add first.
		return data.size();
	}

}
