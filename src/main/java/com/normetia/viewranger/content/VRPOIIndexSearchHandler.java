/*
 * Searches point-of-interest files for markers whose names, and optionally categories, match query
 * words inside given bounds, and appends them to a caller's vector up to a limit. search flattens
 * the query strings into one string plus a word count, then doSearch passes each file, with the
 * remaining allowance, to searchInVRMFile or searchInPointFile according to its extension. Each
 * file search opens its own channel and reads every value through one reused ByteBuffer, so the
 * order of reads and seeks decides which field is read. It counts candidates in the spatial tree
 * and for each query word, then walks whichever source has fewer candidates: the bounds tree, or
 * the rarest word's list through VRWordSearch.refineSearch.
 */
package com.normetia.viewranger.content;

import com.normetia.util.VRDebug;
import com.normetia.util.VRPointTree;
import com.normetia.util.VRRectBoundsTree;
import com.normetia.util.VRRectBoundsTreePosition;
import com.normetia.viewranger.VRRectangle;
import com.normetia.viewranger.VRStringUtils;
import com.normetia.viewranger.VRVrcFileUtils;
import com.normetia.viewranger.overlay.VRMarker;
import com.normetia.viewranger.settings.MapSettings;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Vector;

/**
 * Holds no state; every search call works only on its arguments and the files it opens.
 */
public class VRPOIIndexSearchHandler
{
    public VRPOIIndexSearchHandler()
    {
    }

    /**
     * Returns false without opening any file when aList is null, and otherwise returns what
     * doSearch returns. Categories are flattened only when non-empty; otherwise null with a count
     * of zero goes on, while names are always flattened.
     */
    public boolean search( File[] aPOIFiles, String aNames, String aCats,
            VRRectangle aBounds, int aScale, int aSearchType, Vector<VRMarker> aList, int aMaxStops)
    {
        if( aList == null )
        {
            return false;
        }
        
        int aNamesSize = 0;
        int aCatsSize = 0;
        // flattenString answers with a two-element array: the flattened string at index 0 and the
        // word count, as an Integer, at index 1.
        Object[] something = VRStringUtils.flattenString( aNames );
        String flatNames = (String) something[0];
        aNamesSize = ((Integer) something[1]).intValue();
        String flatCats = null;
        if( (aCats != null) && (aCats.length() > 0) )
        {
            something = VRStringUtils.flattenString( aCats );
            flatCats = (String) something[0];
            aCatsSize = ((Integer) something[1]).intValue();
        }
        boolean returnVal = doSearch( aPOIFiles, flatNames, aNamesSize, flatCats, 
                                              aCatsSize, aBounds, aScale, aSearchType,
                                              aList, aMaxStops);
        return returnVal;
    }

    /**
     * Files are searched only when the array is non-null and bit 2 of aSearchType is set;
     * otherwise nothing is read and the result is true. The loop stops at the first file whose
     * search returns false.
     */
    static private boolean doSearch( File[] aPOIFiles, String aNames, int aNamesStringNo,
                                     String aCats, int aCatsStringNo, VRRectangle aBounds, 
                                     int aScale, int aSearchType, Vector<VRMarker> searchResults, 
                                     int aMaxStops )
    {            
        boolean returnValue = true;
        // The allowance counts only markers added during this call, not entries already in the
        // vector. Example: aMaxStops 10 with 3 entries on entry and 7 after the first file gives
        // 10 - (7 - 3) = 6 for the next file.
        int receivedStops = searchResults.size();
        if( aPOIFiles != null && ( (aSearchType & 2) != 0) )
        {
            for( int i = 0; i < aPOIFiles.length && returnValue; i++ )
            {
                // We want to search as many points as possible, so pass in the remaining
                // allowance for points
                int remainingStops = aMaxStops - (searchResults.size() - receivedStops);
                // The match ignores case because the name is upper-cased first, and any name not
                // ending in VRM is treated as a point file.
                if( aPOIFiles[ i ].getName().toUpperCase().endsWith( "VRM" ) )
                {
                    returnValue = searchInVRMFile( aPOIFiles[ i ].getAbsolutePath(), 0, -1, aNames, aNamesStringNo, aCats, aCatsStringNo, aBounds, aScale, aSearchType, searchResults, remainingStops );
                }
                else
                {
                    returnValue = searchInPointFile( aPOIFiles[ i ].getAbsolutePath(), -1, aNames, aNamesStringNo, aCats, aCatsStringNo, aBounds, aScale, aSearchType, searchResults, remainingStops );
                }
            }
        }
        return returnValue;
    }
    
    /**
     * Returns true when the file is searched or skipped for a wrong id or country, and false when
     * reading fails before the search completes. A zero or negative allowance returns true without
     * opening the file.
     */
    static private boolean searchInPointFile( String aFileAndPath, int aPOISetId, String aNames, int aNamesStringNo, String aCats, int aCatsStringNo, VRRectangle aBounds, int aScale, int aSearchType, Vector<VRMarker> searchResults, int aMaxStops )
    {
        if( aMaxStops <= 0 )
        {
            return true;
        }
        
        FileChannel vrcFileChannel = null;
        boolean result = false;
        try
        {
            RandomAccessFile raf = new RandomAccessFile( aFileAndPath, "r" );
            vrcFileChannel = raf.getChannel();
                        
            int length, qtreeHeader, countryPos, possibleNamePos, braaboTreePos;
            short countryCode;
            boolean fileValid;
            // This one buffer serves every read from this file, including those made inside the
            // tree and word-search helpers.
            ByteBuffer fileHeader = VRVrcFileUtils.allocateBuffer();
            
            //read the point file structure header...
            length = VRVrcFileUtils.readInt( vrcFileChannel, fileHeader );
            VRVrcFileUtils.readShort( vrcFileChannel, fileHeader );
            // The first int must equal one of the two accepted values; the short after it is read
            // only to move the channel past it.
            fileValid = (length == 2257303) ? true : false;
            if( !fileValid )
            {
                fileValid = (length == 3525555) ? true : false;
            }
    
    		if (fileValid)
    		{
    			// Eight ints follow in a fixed order: tree header, country position, name index
    			// position, two ignored values, bounds tree position and two more ignored values;
    			// each read advances the channel, so none can be dropped.
    			qtreeHeader = VRVrcFileUtils.readInt( vrcFileChannel, fileHeader );
    			countryPos = VRVrcFileUtils.readInt( vrcFileChannel, fileHeader );
    			possibleNamePos = VRVrcFileUtils.readInt( vrcFileChannel, fileHeader );
    			VRVrcFileUtils.readInt( vrcFileChannel, fileHeader );
				VRVrcFileUtils.readInt( vrcFileChannel, fileHeader );
				braaboTreePos = VRVrcFileUtils.readInt( vrcFileChannel, fileHeader );
				VRVrcFileUtils.readInt( vrcFileChannel, fileHeader );
				VRVrcFileUtils.readInt( vrcFileChannel, fileHeader );

				// Country 1 is the default when the file has no country position or the read
				// fails.
				countryCode = 1;
				if( countryPos != 0 )
				{
				    vrcFileChannel.position( countryPos );
				    try
				    {
				        countryCode = VRVrcFileUtils.readShort( vrcFileChannel, fileHeader );
				    }
				    catch( IOException e )
				    {
				        // If the country code can't be read, country 1 is assumed
				    }
				    // Country codes 44 and 6 count as country 1
				    if( countryCode == 44 )
				    {
				        countryCode = 1;
				    }
				    if( countryCode == 6 )
				    {
				        countryCode = 1;
				    }
				}
				
				// Check if this is the file we want
				fileValid = ( countryCode == MapSettings.getInstance().getCountry() ) ? true : false;
			}
			else
			{
			    // Not an error: the search goes on with the other files
			    result = true;
			    // The exception jumps to the catch with result already true, so no warning is
			    // logged, the method returns true, and doSearch goes on to the next file.
			    throw new IOException( "Point File id invalid.");
			}
			if( !fileValid )
			{
			    // Not an error: the search goes on with the other files
			    result = true;
			    throw new IOException( "Point file country doesn't match");
			}
			
			// -1 means no bounds count is known, 0 means no point lies in the bounds and the whole
			// search is skipped, and a positive value is the candidate count in the bounds tree.
			int possibleCount = -1;
			if( aBounds != null && braaboTreePos != 0)
		    {
			    // The position is saved before the seek and restored after counting.
			    long currentPosition = vrcFileChannel.position();
				vrcFileChannel.position( braaboTreePos );
				possibleCount = VRPointTree.countObjectTreePossible( vrcFileChannel, fileHeader, aBounds, 1 );
				vrcFileChannel.position( currentPosition );
		    }
			
            boolean foundNothingInEither = false;
            int start;
            VRWordSearch foundWords;
            int possibleNameCountLocal = 0;
            int minPossibleNameCount = 0;
            
            // We need to build up a vector of words from the strings we're looking for
            // Each of the words needs to be searched for in turn
            // We use a Vector for VRWordSearch, sorted on ascending order based on result count
            Vector<VRWordSearch> searchWords = new Vector<VRWordSearch>();
            // Each word is looked up in the name index, starting in the flattened string at start.
            // A count of zero means no point can match every word, so the search stops; positive
            // counts are kept ascending ahead of unknown (negative) counts. Example: counts 50, 8,
            // -1, 20 leave the vector as 50; 8, 50; 8, 50, -1; then 8, 20, 50, -1.
            if( possibleCount != 0 && (aNamesStringNo > 0) && (aNames != null) )
            {            
                start = 0;
                int k = 0;
                for( int i = 0; i < aNamesStringNo; i++)
                {
                    foundWords = new VRWordSearch();
                    possibleNameCountLocal = foundWords.doPossibleSearch( aNames, start, vrcFileChannel, fileHeader, possibleNamePos );
                    if( possibleNameCountLocal == 0 )
                    {
                        foundNothingInEither = true;
                        break;
                    }
                    else if( possibleNameCountLocal > 0 )
                    {
                        // minPossibleNameCount keeps the smallest positive word count; zero means
                        // none has been seen yet.
                        if( minPossibleNameCount == 0 || possibleNameCountLocal < minPossibleNameCount )
                        {
                            minPossibleNameCount = possibleNameCountLocal;
                        }
                        for( k = 0; k < searchWords.size(); k++ )
                        {
                            VRWordSearch currentWord = searchWords.elementAt( k );
                            if( currentWord.getPossibleCount() > possibleNameCountLocal 
                                    || currentWord.getPossibleCount() <= 0 )
                            {
                                searchWords.insertElementAt( foundWords, k );
                                break;
                            }
                        }
	                }
	                // The word is appended when its count is unknown, the vector is empty, or the
	                // scan passed every entry without inserting it, which leaves k equal to the
	                // size.
	                if( possibleNameCountLocal < 0 || searchWords.size() <= 0 || k >= searchWords.size() )
	                {
	                    searchWords.add( foundWords );
	                }
                    // The next word starts two characters past where this word's search ended in
                    // the flattened string.
                    start = foundWords.getEnd() + 2;
                }
            }

            if( possibleCount != 0 && foundNothingInEither == false )
            {
                // The bounds tree drives the walk only when its count is known and smaller than
                // the rarest word's count. Example: bounds count 5 with smallest word count 8
                // walks the tree; bounds count 40 with smallest word count 8 refines the word list
                // instead, as does any search with no bounds count.
                if( possibleCount > 0 && ( minPossibleNameCount == 0 || possibleCount < minPossibleNameCount ) )
                {
                    // findByBounds reads from the root node of the bounds tree.
                    vrcFileChannel.position( braaboTreePos );
				    findByBounds( aNames, aCats, aBounds, aScale, 
				        vrcFileChannel, fileHeader, searchWords, aCatsStringNo, 
				        qtreeHeader, aSearchType, searchResults, aMaxStops, aPOISetId );
                }
                else if( searchWords.size() > 0 )
                {
                    VRWordSearch foundWordFile = searchWords.elementAt( 0 );
                    // The first entry has the smallest positive count when any word had one;
                    // refineSearch reads its list and checks the other words against each point.
                    if( foundWordFile != null && foundWordFile.getPossibleCount() > 0 )
                    {
                    	foundWordFile.refineSearch(  aNames, aCats, aBounds, aScale,
                					vrcFileChannel, fileHeader, searchWords, aCatsStringNo, qtreeHeader, aSearchType,
                					searchResults, aMaxStops, aPOISetId, false );

                    }
                }
            }
            // Set only after the chosen walk finishes, so an exception thrown during the walk
            // leaves it false and causes a warning.
            result = true;
        }    
        catch( IllegalArgumentException exception )
        {
            // A warning is logged only for a real read failure; a file skipped on purpose has
            // result true here.
            if( !result )
            {
                VRDebug.logWarning( "Error searching in point file: " 
                        + exception.toString());
            }
        }
        catch( IOException exception )
        {
            if( !result )
            {
                VRDebug.logWarning( "Error searching in point file: " 
                        + exception.toString());
            }
        }
        finally
        {
            // Any failure while closing is ignored, so it cannot change the value returned.
            if( vrcFileChannel != null )
            {
                try
                {
                    vrcFileChannel.close();
                }
                catch( IOException e )
                {
                }
            }
        }
        return result;
    }

    
    /**
     * Unlike point files, no header id or country is checked. The header and bounds tree are read
     * only when bounds are given; without them the candidate count stays -1 and only the word
     * lists are used. Read errors return false, which stops doSearch.
     */
    private static boolean searchInVRMFile( String aFileAndPath, int possibleNamePos, int aPOISetId, String aNames, int aNamesStringNo, String aCats, int aCatsStringNo, VRRectangle aBounds, int aScale, int aSearchType, Vector<VRMarker> searchResults, int aMaxStops )
    {
        if( aMaxStops <= 0 )
        {
            return true;
        }
        
        boolean fileValid = true;
        FileChannel vrcFileChannel = null;
        
        try
        {
            vrcFileChannel = new RandomAccessFile( aFileAndPath, "r" ).getChannel();       

            
            ByteBuffer fileHeader = VRVrcFileUtils.allocateBuffer();
            int qtreeHeader = 0, braaboTreePos = 0, possibleCount = -1;
            long currentPosition = 0;
            
            if( aBounds != null)
		    {
        		// The first int works as a level for the header layout: each later field is read
        		// only when the level reaches its threshold. Example: a level of 14 reads the map
        		// id and rectangle (12), skips the blocks for 20 and 24, reads both list positions
        		// (14) and the boundary position (7), but not annotations (17).
        		qtreeHeader = VRVrcFileUtils.readInt( vrcFileChannel, fileHeader );
        		if( qtreeHeader >= 12 )
				{
				    VRVrcFileUtils.readInt( vrcFileChannel, fileHeader ); // vrm_map_id_
				    if( qtreeHeader >= 20 )
				    {
				        VRVrcFileUtils.readShort( vrcFileChannel, fileHeader ); // vrm_scale_
				        //Read out the 14 unused bytes
				        for (int i = 0 ; i < 14 ; i++)
                        	VRVrcFileUtils.readByte(vrcFileChannel, fileHeader);
				    }
				    if( qtreeHeader >= 24 )
				    {
				        VRVrcFileUtils.readInt( vrcFileChannel, fileHeader ); // vrm_poi_set_id_
				    }
				    VRVrcFileUtils.readRectangle( vrcFileChannel, fileHeader ); // vrm_map_bounds_
				}				
				if( qtreeHeader >= 14 )
				{
				    VRVrcFileUtils.readInt( vrcFileChannel, fileHeader ); // vrm_list_pos2_
				    VRVrcFileUtils.readInt( vrcFileChannel, fileHeader ); // vrm_list_pos_
				}
				if( qtreeHeader >= 7 )
				{
				    VRVrcFileUtils.readInt( vrcFileChannel, fileHeader ); // vrm_boundary_pos_
				}
				if( qtreeHeader >= 17 )
				{
				    VRVrcFileUtils.readInt( vrcFileChannel, fileHeader ); // vrm_annotations_pos_
				}
                // The start of the bounds tree is saved so that readObjectTree can later read the
                // tree again from the same place.
                currentPosition = vrcFileChannel.position();                       
		        // The value returned by the tree count becomes the candidate count for the bounds.
		        braaboTreePos = VRRectBoundsTree.readCountObjectTree( vrcFileChannel, fileHeader, aBounds, qtreeHeader );
				possibleCount = braaboTreePos;
		    }       
						
			int possibleNameCountLocal = 0, start, minPossibleNameCount = 0;
            boolean foundNothingInEither = false;
            
            // We need to build up a vector of words from the strings we're looking for
            // Each of the words needs to be searched for in turn
            // We use a Vector for VRWordSearch, sorted on ascending order based on result count
            Vector<VRWordSearch> searchWords = new Vector<VRWordSearch>();
            VRWordSearch foundWords;
            // Words are ordered as in searchInPointFile: positive counts ascending, unknown counts
            // appended, and a zero count ends the search.
            if( possibleCount != 0 && (aNamesStringNo > 0) && (aNames != null) )
            {            
                start = 0;
                for( int i = 0; i < aNamesStringNo; i++)
                {
                    foundWords = new VRWordSearch();
                    possibleNameCountLocal = foundWords.doPossibleSearch( aNames, start, vrcFileChannel, fileHeader, possibleNamePos );
                    if( possibleNameCountLocal == 0 )
                    {
                        foundNothingInEither = true;
                        break;
                    }
					// k restarts at zero for each word, so an unknown count is appended only
					// through the negative-count test below.
					int k = 0;
                    if( possibleNameCountLocal > 0 )
                    {
                        if( minPossibleNameCount == 0 || possibleNameCountLocal < minPossibleNameCount )
                        {
                            minPossibleNameCount = possibleNameCountLocal;
                        }
	                    for( k = 0; k < searchWords.size(); k++ )
	                    {
                            VRWordSearch currentWord = searchWords.elementAt( k );
                            if( currentWord.getPossibleCount() > possibleNameCountLocal 
                                    || currentWord.getPossibleCount() <= 0 )
                            {
                                searchWords.insertElementAt( foundWords, k );
                                break;
                            }
	                    }
	                }
	                if( possibleNameCountLocal < 0 || searchWords.size() <= 0 || k >= searchWords.size() )
	                {
	                    searchWords.add( foundWords );
	                }
                    start = foundWords.getEnd() + 2;
                }
            }
            if( possibleCount != 0 && foundNothingInEither == false )
            {
                // As for point files, the tree is walked only when its known count is smaller than
                // the smallest word count.
                if( possibleCount > 0 && ( minPossibleNameCount == 0 || possibleCount < minPossibleNameCount ) )
                {
				    // A fresh tree is filled with the objects within the bounds, read from the
				    // saved start position.
				    VRRectBoundsTree newBraaboTree = new VRRectBoundsTree();
					vrcFileChannel.position( currentPosition );                       
        		    
        		    newBraaboTree.readObjectTree( vrcFileChannel, 
						fileHeader, aBounds, qtreeHeader, aPOISetId, null, false, null );

                    VRRectBoundsTreePosition point =  newBraaboTree.getFirst();
						VRMarker marker = null;
					    
					    // Every object is visited; only those that are markers pass to
					    // checkMarkerMatch, and once the allowance reaches zero no more are added,
					    // though the walk goes on.
					    while( point.isNotNull() )
					    {
							marker = newBraaboTree.getNextObject( point );    

							if (marker.isAMarker() && (aMaxStops > 0) )
						    {
								if( VRWordSearch.checkMarkerMatch( 
										marker, aNames, aBounds, aScale, searchWords, aSearchType ) )
								{
								    if( searchResults != null )
								    {
								        searchResults.add( marker );									
								    }
									// A set id is stamped on the marker only when it is zero or
									// more.
									if (aPOISetId >= 0)
									{
										marker.setPOISetId(aPOISetId);
									} 
								    aMaxStops--;
								}						
							}
						}
				    }
                else if( searchWords.size() > 0 )
                {
                    VRWordSearch foundWordFile = searchWords.elementAt( 0 );
                    if( foundWordFile != null && foundWordFile.getPossibleCount() > 0 )
                    {
                    	// Unlike the point-file call, the header level passed is 0 and the final
                    	// flag is true.
                    	foundWordFile.refineSearch( aNames, aCats, aBounds, aScale,
                        				vrcFileChannel, fileHeader, searchWords, aCatsStringNo, 0, aSearchType,
                        				searchResults, aMaxStops, aPOISetId, true );
                    }
                }

            }
        }
        catch( IllegalArgumentException exception )
        {
            // Returning false here also stops doSearch from searching any further files.
            VRDebug.logWarning( "IO error reading VRM file: " 
                    + exception.toString() );
            return false;
        }
        catch( IOException exception )
        {
            VRDebug.logWarning( "IO error reading VRM file: "
                    + exception.toString() );
            return false;
        }
        finally
        {
            if( vrcFileChannel != null )
            {
                try
                {
                    vrcFileChannel.close();
                }
                catch( IOException e )
                {
                }
            }
        }
        return fileValid;
    }

	/**
	 * This is a recursive function which is called to find all points
	 * on the current qtree, and is given the file coordinates of the qtree node
	 * to search. This method looks inside each qtree child node in turn, and
	 * calls itself again for each child node, and then checks the points
	 * stored at the current node for matches.
	 *
	 * @param aBounds search bounds
	 * @param aMaxStops maximum number of matches to add
	 * @return number of matches added
	 */
	static private int findByBounds( String aName, String aCat, VRRectangle aBounds, int aScale, FileChannel vrcFileChannel, 
	        ByteBuffer fileHeader, Vector<VRWordSearch> searchWords, int aCatsStringNo, 
		    int qtreeHeader, int aSearchType, Vector<VRMarker> searchResults, int aMaxStops, int aPOISetId ) throws IOException 
	{
    	//if the node is outside the bounds, then there are no points to add
    	if (!(VRVrcFileUtils.readRectangle( vrcFileChannel, fileHeader ).intersects(aBounds))) 
	    {
	        return 0;
	    }
	    // A node is read as: rectangle, a flag byte that must equal 1, a child count byte, the int
	    // position of the node's own points, then one index byte and int position per child. Only
	    // child index 0 has a slot; entries for other indexes are read past and dropped.
	    final int oneQuad = 1;
	    int has_qtree = VRVrcFileUtils.readByte( vrcFileChannel, fileHeader );
	    if( has_qtree != oneQuad )
	    {
	        return 0;
	    }
        // Read how many quads we have
	    int has_points = VRVrcFileUtils.readByte( vrcFileChannel, fileHeader ); 
	    // Read where the points of this node start
	    int quad_pos = VRVrcFileUtils.readInt( vrcFileChannel, fileHeader ); 

	    // now find the pos of each qtree
	    int[] posOfQuads = new int[oneQuad];
	    int i = 0;
	    for (i = 0 ; i < oneQuad ; ++i )
	        posOfQuads[i] = 0;
	    // read in the quad pos
	    int quadPos = 0;
	    // Every child entry is read, whatever its index, so the channel ends past the node's child
	    // table.
	    for (i = 0 ; i < has_points /*count of quads*/ ; ++i) 
	    {
	        quadPos = VRVrcFileUtils.readByte( vrcFileChannel, fileHeader ); 
	        int pos = VRVrcFileUtils.readInt( vrcFileChannel, fileHeader );
	        if( quadPos < oneQuad )
	        {
	            posOfQuads[quadPos] = pos;
	        }
	    }
    	// for this node of the qtree, now look at each quad file and recurse if possible, collecting results
    	boolean canRead = true;
    	int found = 0;
	    // Children are searched first, each with the allowance reduced by matches already found.
	    // Example: aMaxStops 10 and a child adding 4 leaves 6 for this node's own points.
	    if( has_points > 0 )
	    {
		    for( i = 0; i < oneQuad; i++ )
		    {
		        if( posOfQuads[i] == 0 )
		        {
		            continue;
		        }
	            try
	            {
	                // A seek failure, or a seek to or past the end of the file, clears canRead;
	                // that stops the recursion and skips this node's points.
	                vrcFileChannel.position( posOfQuads[i] );
                }
                catch( IllegalArgumentException exception )
                {
                    canRead = false;
                }
                // We should never seek beyond the end of the file
				if( vrcFileChannel.position() >= vrcFileChannel.size() )
				{
                    canRead = false;
                }
                if( !canRead )
                {
                    break;
                }
		        found += findByBounds( aName, aCat, aBounds, aScale, vrcFileChannel, 
		                fileHeader, searchWords, aCatsStringNo, 
					    qtreeHeader, aSearchType, searchResults, aMaxStops - found, aPOISetId );
		    }
		}
	    // search within the nodes of the current qtree level
	    if (canRead && (quad_pos != 0) && (found < aMaxStops) ) 
	    {
			// The node's own points are checked only when every seek worked, the node has a points
			// position and the allowance is not used up.
			long offset = quad_pos;
			try
			{
				// FileChannel.position rejects a negative offset with IllegalArgumentException;
				// that is ignored here, leaving the channel where it was.
				vrcFileChannel.position(offset);
			}
			catch( IllegalArgumentException exception )
			{
			}
			long channelPos = vrcFileChannel.position();
			long channelSize = vrcFileChannel.size();
		    // The points block begins with an int count of points, and checkMatch reads that many
		    // points from the channel.
		    int intPoints = VRVrcFileUtils.readInt( vrcFileChannel, fileHeader );            
		    long posBeforePoint = vrcFileChannel.position();
            
            found += VRWordSearch.checkMatch( intPoints, aName, aCat, aBounds, aScale, 
	                vrcFileChannel, fileHeader, searchWords, aCatsStringNo, 
				    qtreeHeader, aSearchType, searchResults, aMaxStops - found, aPOISetId, false );
			                    
            // The channel returns to just after the point count, whatever checkMatch read.
            vrcFileChannel.position( posBeforePoint);										
    	}
    	// The total counts matches added by the children and by this node.
    	return found;
	}
}
