/*
 * Turns an incoming link into a list of VRUrlResult objects that describe which screen or store
 * page to show. The path is tested against a fixed chain of substring and segment checks, and only
 * the first matching branch adds results. Route, track and beacon identifiers are decoded with
 * decodeBase64part. Store branches ask the HttpStoreService singleton to build an in-app store URL
 * from an InAppStoreUrlParameters object. A link that matches no branch, or whose identifier fails
 * to decode or parse, yields an empty list rather than null.
 */
package com.normetia.viewranger.android.sharing;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.normetia.util.VRBase64B;
import com.normetia.viewranger.network.compatibility.http.HttpStoreService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class VRLinkParser
{
	/**
	 * A numbered discovery page: type is "curated" or the segment after "groups", and the page is
	 * only returned when id parses as an integer.
	 */
	static public class DiscoveryPage implements VRUrlResult
	{
		public String type = null;
		public int id = 0;
	}
	
	static public class TrackScreen implements VRUrlResult
	{
		public String id = "";
	}
	
	/**
	 * inappUrl is filled in every branch that creates a StorePage; routeId is set only for route
	 * links and userProfileId only for user links.
	 */
	static public class StorePage implements VRUrlResult
	{
		public String inappUrl = null;
		public String routeId = null;
		public String userProfileId = null;
	}
	
	static public class UserPrompts implements VRUrlResult
	{
		
	}
	
	static public class MainScreen implements VRUrlResult { }
	static public class SkylineScreen implements VRUrlResult { }
	static public class MapsScreen implements VRUrlResult { }
	
	/**
	 * Implements Parcelable, so writeToParcel and the Parcel constructor must keep the same field
	 * order: username, then password.
	 */
	static public class BuddyBeaconToAdd implements VRUrlResult, Parcelable
	{
		public String username = null;
		public String password = null;
		
		
		// Parcelable implementation -----------------------------------
		
		public BuddyBeaconToAdd()
		{
			
		}
		
		public BuddyBeaconToAdd( Parcel in )
		{
			username = in.readString();
			password = in.readString();
		}
		
		@Override
		public int describeContents( )
		{
			return 0;
		}

		@Override
		public void writeToParcel( Parcel dest, int flags )
		{
			dest.writeString( username );
			dest.writeString( password );
		}
		
		public static final Parcelable.Creator<BuddyBeaconToAdd> CREATOR =
				new Parcelable.Creator<BuddyBeaconToAdd>( )
		{

			@Override
			public BuddyBeaconToAdd createFromParcel( Parcel parcel )
			{
				return new BuddyBeaconToAdd( parcel );
			}

			@Override
			public BuddyBeaconToAdd[] newArray( int size )
			{
				return new BuddyBeaconToAdd[ size ];
			}
		};

	};
	
	/**
	 * The interface declares no members, so results can only be told apart by their concrete
	 * class.
	 */
	static public interface VRUrlResult
	{
		
	}
	
	/**
	 * @brief Parses a URL and returns the results found in it, or null if the URL has no path.
	 */
	static public List<VRUrlResult> parseUrl( Uri link )
	{
		// Returns null for a null link or when getPath or getPathSegments gives null; in every
		// other case the list is returned, possibly empty.
		if ( link == null )
			return null;
		
		List<VRUrlResult> results = new ArrayList<VRLinkParser.VRUrlResult>( );
		
		String path = link.getPath( );
		List<String> path_segments = link.getPathSegments( );
		String last_path_segment = null;
		String first_path_segment = null;
		
		if ( path == null || path_segments == null )
			return null;
		
		// With an empty path both end segments stay null, which rules out the route, track and
		// user branches and the skyline and user-prompts checks.
		if ( !path_segments.isEmpty( ) )
			last_path_segment = path_segments.get( path_segments.size( ) - 1 );
		
		if ( !path_segments.isEmpty( ) )
			first_path_segment = path_segments.get( 0 );
		
		// Order matters: a curation path also contains "/route/", so it must be tested before the
		// plain route branch. For example "/route/curations/42" gives a curated page with id 42,
		// while a non-numeric last segment adds nothing.
		if ( path.contains( "/route/" ) && path.contains( "/curations/" ) )
		{
			DiscoveryPage new_page = new DiscoveryPage( );
			new_page.type = "curated";
			try
			{
				new_page.id = Integer.parseInt( path_segments.get( path_segments.size() -1 ) );
				results.add( new_page );
			}
			catch ( NumberFormatException e )
			{
				
			}
		}
		else if ( path.contains( "/route/" ) && null != last_path_segment )
		{
			VRUrlResult new_store_page = pathSegmentToRoute( last_path_segment );
			if ( null != new_store_page )
				results.add( new_store_page );
		}
		else if ( path.contains( "/track/" ) && null != last_path_segment )
		{
			last_path_segment = last_path_segment.trim( );
			
			TrackScreen track_screen = new TrackScreen( );
			String track_id = decodeBase64part( last_path_segment );
			
			if ( track_id != null )
			{
				track_screen.id = track_id;
				results.add( track_screen );
			}
		}
		else if ( path.contains( "/user/" ) && null != last_path_segment )
		{
			VRUrlResult new_store_page = pathPartToUser( last_path_segment );
			if ( null != new_store_page )
				results.add( new_store_page );
		}
		else if ( path.contains( "/buddybeacon" ) )
		{
			// fragment holds the query string; it is replaced by the decoded value of the first
			// "a=" parameter, or scanned as is when no such parameter exists, and becomes null if
			// decoding fails.
			String fragment = link.getQuery( );
			
			if ( fragment != null )
			{
				String[] results_split = fragment.split( "&" );
				for ( String part : results_split )
				{
					if ( part.startsWith( "a=" ) )
					{
						fragment = decodeBase64part( part.substring( 2 ) );
						break;
					}
				}
			}
			
			if ( null != fragment )
			{
				// Each "&"-separated entry containing "bb[" becomes its own beacon, so one link
				// can add several.
				String[] fragment_split = fragment.split( "&" );
				
				for ( String fragment_split_part :  fragment_split )
				{
					if ( fragment_split_part.contains( "bb[" ) )
					{
						BuddyBeaconToAdd b = pathPartToBeacon( fragment_split_part );
						if ( b != null )
							results.add( b );
					}
				}
			}
		}
		else if ( path.contains( "/maps" ) )
		{
			// Any path containing "/maps" lands here before the products and groups checks,
			// opening the store with an empty folderId.
			StorePage store_page = new StorePage( );
			
			HttpStoreService.InAppStoreUrlParameters url_params = new HttpStoreService.InAppStoreUrlParameters();
			url_params.folderId = "";
			store_page.inappUrl = HttpStoreService.getInstance().makeInAppStoreRequestURL( url_params );
			
			results.add( store_page );
		}
		else if ( path.contains( "/products/" ) )
		{
			// find "products" in path segments and ignore anything before that
			int startIndex = 0;
			// If no segment equals "products", startIndex ends at the segment count and the size
			// check below fails, so nothing is added.
			for ( startIndex = 0; startIndex < path_segments.size(); startIndex++ )
			{
				if ( path_segments.get( startIndex ).equals( "products" ) )
				{
					break;
				}
			}
			
			// Needs a kind and an identifier after "products": for "/products/map/123", startIndex
			// is 0, size 3 > 2, kind is "map" and the identifier is "123".
			if ( path_segments.size( ) > startIndex + 2 &&
					( path_segments.get( startIndex + 1 ).equals( "map" ) ||
					  path_segments.get( startIndex + 1 ).equals( "guide" ) ||
					  path_segments.get( startIndex + 1 ).equals( "subscription" ) ||
					  path_segments.get( startIndex + 1 ).equals( "folder" ) ) )
			{
				// Folder links build the store page directly from folderId; the other three kinds
				// go through pathPartToProduct.
				if ( path_segments.get( startIndex + 1 ).equals( "folder" ) )
				{
					StorePage store_page = new StorePage( );
					
					HttpStoreService.InAppStoreUrlParameters url_params = new HttpStoreService.InAppStoreUrlParameters();
					url_params.folderId = path_segments.get( startIndex + 2 );
					store_page.inappUrl = HttpStoreService.getInstance().makeInAppStoreRequestURL( url_params );
					
					results.add( store_page );
				}
				else
				{
					VRUrlResult new_store_page = pathPartToProduct( path_segments.get( startIndex + 2 ), path_segments.get( startIndex + 1 ) );
					if ( null != new_store_page )
						results.add( new_store_page );
				}
			}
		}
		else if ( path.contains( "/groups/" ) )
		{
			// find "groups" in path segments and ignore anything before that
			int startIndex = 0;
			// As with products, a missing "groups" segment leaves startIndex at the segment count,
			// so the size check fails.
			for ( startIndex = 0; startIndex < path_segments.size(); startIndex++ )
			{
				if ( path_segments.get( startIndex ).equals( "groups" ) )
				{
					break;
				}
			}
			
			// For "/groups/walks/7", startIndex is 0 and size 3 >= 3, giving type "walks" and id
			// 7.
			if ( path_segments.size( ) >= startIndex + 3 )
			{
				DiscoveryPage new_page = new DiscoveryPage( );
				new_page.type = path_segments.get( startIndex + 1 );
				try
				{
					new_page.id = Integer.parseInt( path_segments.get( startIndex + 2 ) );
					results.add( new_page );
				}
				catch ( NumberFormatException e )
				{
					
				}
			}
		}
		else if ( first_path_segment != null && first_path_segment.equals( "skyline" ) )
		{
			SkylineScreen skyline_screen = new SkylineScreen( );
			results.add( skyline_screen );
		}
		else if ( first_path_segment != null && first_path_segment.equals( "user-prompts" ) )
		{
			UserPrompts user_prompts_page = new UserPrompts( );
			results.add( user_prompts_page );
		}
		else if ( path.contains( "/tab" ) )
		{
			results.add( new MainScreen( ) );
		}
		else if ( link.getScheme() != null && link.getScheme().equals( "viewranger" ) )
		{
			// Last fallback: any other link with the viewranger scheme opens the maps screen;
			// links with other schemes give an empty list.
			results.add( new MapsScreen( ) );
		}
		
		
		return results;
	}
	
	/**
	 * Decodes the segment into a route id and builds a store page for that route's details,
	 * keeping the id in routeId; returns null when decoding fails.
	 */
	private static VRUrlResult pathSegmentToRoute( String segment )
	{
		if ( segment == null )
			return null;
		segment = segment.trim( );
		
		String route_id = decodeBase64part( segment );
		if ( route_id == null )
			return null;
		
		
		HttpStoreService.InAppStoreUrlParameters url_params = new HttpStoreService.InAppStoreUrlParameters();
		url_params.routeDetailsId = route_id;
		
		StorePage page = new StorePage( );
		page.routeId = route_id;
		page.inappUrl = HttpStoreService.getInstance().makeInAppStoreRequestURL( url_params );
		
		return page;
	}

	/**
	 * Cuts any "?..." suffix, so "123?ref=x" becomes "123", then puts the identifier in the
	 * parameter field for its kind; kinds other than map, guide or subscription give null.
	 * productSegment must not be null, since equals is called on it.
	 */
	public static VRUrlResult pathPartToProduct( String segment, String productSegment )
	{
		if ( segment == null )
			return null;
		
		segment = segment.trim( );
		
		// Remove any query.
		String[] segment_split = segment.split( "\\?" );
		segment = segment_split[ 0 ];
		
		if ( segment == null )
			return null;
		
		HttpStoreService.InAppStoreUrlParameters url_params = new HttpStoreService.InAppStoreUrlParameters();
		if ( productSegment.equals( "map" ) )
		{
			url_params.mapId = segment;
		}
		else if ( productSegment.equals( "guide" ) )
		{
			url_params.guideId = segment;
		}
		else if ( productSegment.equals( "subscription" ))
		{
			url_params.subscriptionId = segment;
		}
		else
		{
			return null;
		}
		
		StorePage page = new StorePage( );
		page.inappUrl = HttpStoreService.getInstance().makeInAppStoreRequestURL( url_params );
		
		return page;
	}
	
	/**
	 * Same query cut as pathPartToProduct; the remaining segment becomes both the store request's
	 * userProfileId and the page's userProfileId.
	 */
	private static VRUrlResult pathPartToUser( String segment )
	{
		if ( segment == null )
			return null;
		segment = segment.trim( );
		
		// Remove any query.
		String[] segment_split = segment.split( "\\?" );
		segment = segment_split[ 0 ];
		
		if ( segment == null )
			return null;
		
		HttpStoreService.InAppStoreUrlParameters url_params = new HttpStoreService.InAppStoreUrlParameters( );
		
		url_params.userProfileId = segment;
		
		StorePage page = new StorePage( );
		
		page.userProfileId = segment;
		
		page.inappUrl = HttpStoreService.getInstance().makeInAppStoreRequestURL( url_params );
		
		return page;
	}
	
	/**
	 * Splits on "=", keeps the last piece, then splits that on ";" into a username and an optional
	 * password, both trimmed. For "bb[]=user1;srv" this gives username "user1" and password "srv";
	 * a part with no "=", or ending in "=", gives null.
	 */
	private static BuddyBeaconToAdd pathPartToBeacon( String part )
	{
		String[] split1 = part.split( "=" );
		if ( split1.length < 2 )
			return null;
		
		split1 = split1[ split1.length - 1 ].split( ";" );
		
		BuddyBeaconToAdd b = new BuddyBeaconToAdd( );
		b.username = split1[ 0 ].trim( );
		if ( split1.length > 1 )
			b.password =  split1[ 1 ].trim( );
		return b;
	}
	
	/**
	 * Trims the text and passes it through VRBase64B.fixTruncatedEncoding before decoding, then
	 * reads the bytes as UTF-8; returns null for null input or when an IOException is thrown.
	 */
	private static String decodeBase64part( String part )
	{
		if ( part == null )
			return null;
		
		part = part.trim( );
		
		// Decode the base64 identifier
		try
		{
			byte[] binary_id = VRBase64B.decode( VRBase64B.fixTruncatedEncoding( part ) );
			String result = new String( binary_id, "UTF-8" );
			return result;
		}
		catch ( IOException ex )
		{
			
		}
		
		// Failures.
		return null;
	}
}
