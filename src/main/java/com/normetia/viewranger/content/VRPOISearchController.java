/*
 * Runs point-of-interest searches against the web service, local gazetteer files, or both,
 * according to user settings. The results of the last successful search are kept in a static
 * vector for later reads. The gazetteer files and the country read from each are cached in two
 * parallel static arrays. These are filled on the first local search or by an explicit scan, and
 * clearCachedGazetteerInfo discards them so the next local search rescans.
 */
package com.normetia.viewranger.content;

import com.normetia.viewranger.VRCoordinate;
import com.normetia.viewranger.VRRectangle;
import com.normetia.viewranger.VRVrcFileUtils;
import com.normetia.viewranger.overlay.VRMarker;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.storage.VRAppFolder;
import com.normetia.viewranger.storage.VRAppFolderManager;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Vector;

public class VRPOISearchController
{
	private static Vector<VRMarker> sCachedSearchResults;

	// Used to search for POIs
	public static boolean doSearch(String pTextToSearchFor, 
									int pMaxNumberToFind, 
									VRCoordinate pNearbyThisCoordinate, 
									VRRectangle pWithinThisBoundingRect,
									boolean pCallWebService)
	{
		boolean lOK = true;

		Vector<VRMarker> resultPoints = new Vector<VRMarker>();
		UserSettings settings = UserSettings.getInstance();

		// Both searches append to the same vector with a cap of 250 minus what it already holds.
		// If the web search adds 180 markers, the local search may add at most 70.
		if(settings.searchServer() || pCallWebService)
		{
			lOK = VRPOIWebSearchHandler.search(pTextToSearchFor, false, pMaxNumberToFind, pNearbyThisCoordinate, 
					true, true, resultPoints, 250-resultPoints.size());
		}
		if(settings.searchLocal())
		{
			VRPOIIndexSearchHandler lSearchHandler = new VRPOIIndexSearchHandler();
			if (sCachedGazetteerFiles == null)
			{
				findGazetteerFilesAndReadCountry();
			}
			// lOK ends as the result of the last search that ran, so a local success replaces a
			// web failure. If neither search runs, an empty vector is cached and true is returned.
			lOK = lSearchHandler.search(sCachedGazetteerFiles, pTextToSearchFor, null, pWithinThisBoundingRect,
										pMaxNumberToFind, 3,
										resultPoints, 250-resultPoints.size());
		}	
		
		// Only store what available in this session if search was ok
		if (lOK)
			sCachedSearchResults = resultPoints;

		return lOK;
	}
	
	public static Vector<VRMarker> getLastSearchResults()
	{
		return sCachedSearchResults;	
	}

	public static boolean hasSearchResults()
	{
		// Reads the field once, so the null test and isEmpty see the same vector even if it is
		// cleared in between.
		Vector<VRMarker> results = sCachedSearchResults;
		return results != null && !results.isEmpty();
	}

	public static void clearLastSearchResults()
	{
		sCachedSearchResults = null;
	}

	/** A gazetteer file was added: the next local search scans the files again. */
	public static void clearCachedGazetteerInfo()
	{
		sCachedGazetteerFiles = null;
		sCachedGazetteerCountries = null;
	}
	
	public static boolean hasGazetteerForCountry(short pCountry)
	{
		// Returns false until a scan has filled both arrays, and also when their lengths disagree.
		if (sCachedGazetteerFiles == null || sCachedGazetteerCountries == null)
			return false;
		if (sCachedGazetteerFiles.length != sCachedGazetteerCountries.length)
			return false;
		
		// find this country
		for (int i=0; i<sCachedGazetteerCountries.length; i++)
		{
			if (sCachedGazetteerCountries[i] == pCountry)
				return true;
		}
		
		return false;
	}

	private static File[] sCachedGazetteerFiles;
	private static short[] sCachedGazetteerCountries;
	public static void findGazetteerFilesAndReadCountry()
	{
		// A null from the folder search becomes an empty array, so neither array is null after a
		// scan.
		sCachedGazetteerFiles = VRAppFolderManager.getInstance().findAllFilesOfType(".vrg", VRAppFolder.subpathsToExcludeForPremiumMapFiles());
		if (sCachedGazetteerFiles == null)
			sCachedGazetteerFiles = new File[0];
		sCachedGazetteerCountries = new short[sCachedGazetteerFiles.length];
		
		for (int i=0; i<sCachedGazetteerFiles.length;i++)
		{
			FileChannel fc = null;
			try
			{
				fc = new RandomAccessFile(sCachedGazetteerFiles[i], "r").getChannel();
				ByteBuffer buffer = VRVrcFileUtils.allocateBuffer();
				
				// The header is read in order: int file id, short version, int data offset and int
				// country-list offset. Only the id and the list offset are used.
				int fileID = VRVrcFileUtils.readInt(fc, buffer);
				// version
				VRVrcFileUtils.readShort(fc, buffer);
				// Only these two id values are accepted; any other id is thrown as an IOException
				// and handled below.
				boolean valid = fileID == 2257303;
				if (!valid)
					valid = fileID == 3525555;
				if (!valid)
					throw new IOException("Point File id invalid.");
				
				// data offset
				VRVrcFileUtils.readInt(fc, buffer);
				int countryListOffset = VRVrcFileUtils.readInt(fc, buffer);
				// The country defaults to 1 when the file has no country list, and a failed read
				// of the country keeps that default. The values 44 and 6 are also stored as 1.
				short country = 1;
				if (countryListOffset != 0)
				{
					fc.position(countryListOffset);
					try{
						country = VRVrcFileUtils.readShort(fc, buffer);
					}
					catch (IOException e) {}
					if (country==44)
						country = 1;
					if (country == 6)
						country = 1;
				}
				sCachedGazetteerCountries[i] = country;
			}
			catch (IOException e)
			{
				// Any failure, including a bad id, records country 1 instead of skipping the file,
				// so both arrays keep the same length.
				sCachedGazetteerCountries[i] = 1;
			}
			finally
			{
				// Runs for every file, whether the read succeeded or failed.
				if (fc != null)
				{
					try
					{
						fc.close();
					}
					catch (IOException e) {}
				}
			}
		}
	}

}
