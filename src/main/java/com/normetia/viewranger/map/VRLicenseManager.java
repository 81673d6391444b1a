/*
 * Keeps the set of map-pack license keys accepted on this device and answers whether a map pack,
 * or another device id, is licensed. Keys are gathered lazily from the license file in every app
 * folder and from the temporary in-memory keeper. Each key is kept only if its first check code
 * matches one generated from this device's id. The loaded flag guards that one-time read until
 * refreshKeysOnNextRequest clears it. Keys of 12 characters starting with 99 form a separate kind:
 * their map pack id is 99, they carry a digit checksum, and they can vouch for other device ids.
 */
package com.normetia.viewranger.map;

import com.normetia.util.VRDebug;
import com.normetia.viewranger.VRLicenseKeysTemporaryKeeper;
import com.normetia.viewranger.storage.VRAppFolder;
import com.normetia.viewranger.storage.VRAppFolderManager;
import com.normetia.viewranger.ui.utils.DeviceIdUtils;
import com.normetia.viewranger.utils.FileUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

public class VRLicenseManager
{
	private static VRLicenseManager sInstance;

	static
	{
		long allowanceTime = VRConfigureLicense.VR_REGISTRATION_ALLOWANCE_TIME;
	}

	//Thread safe singleton access.
	public static VRLicenseManager getInstance()
	{
		// The unlocked read lets the common case return without locking. The second null check
		// inside the lock stops two threads that both saw null from each creating an instance.
		if(sInstance!=null) return sInstance;
		synchronized(VRLicenseManager.class)
		{
			if(sInstance==null)
				sInstance = new VRLicenseManager();
		}
		return sInstance;
	}
	
	/**
	 * Other device ids already accepted by isMapLicensed(String) through a 99 code. The list is
	 * created on the first such match and only appended to, so later checks for the same id skip
	 * code validation.
	 */
	private Vector<String> my_alternative_imeis_list;
	/**
	 * Items that passed the first device check, deduplicated by whole key string through
	 * VRLicenseItem.equals and hashCode.
	 */
	private final Set<VRLicenseItem> my_license_set = new HashSet<VRLicenseItem>();
	/**
	 * Volatile so readAndValidateLicenseListIfShould can test it outside the lock. It is set true
	 * at the end of doReadAndValidateLicenseList and back to false by refreshKeysOnNextRequest.
	 */
	private volatile boolean my_license_set_loaded = false;
	
	/**
	 * Holds one key string with its parsed map pack id and a validity flag. A null key leaves the
	 * item invalid with id 0, and each validate step can only turn valid into invalid.
	 */
	private class VRLicenseItem
	{
		private String my_whole_key = null;
		private int my_map_id = 0;
		private boolean my_valid = false;
		
		public VRLicenseItem(String wholeKey)
		{
			if(wholeKey != null)
			{
				my_whole_key = wholeKey;
				my_map_id = getMapPakId(wholeKey);
				my_valid = true;
			}
		}
		
		public boolean is99Code()
		{
			return my_map_id == 99;
		}
		
		public void validate1(VRLicenseManager manager)
		{
			if(my_valid && my_whole_key!=null)
				my_valid = manager.isKeyValid1(my_whole_key);
		}

		public void validate2(VRLicenseManager manager)
		{
			if(my_valid && my_whole_key!=null)
				my_valid = manager.isKeyValid2(my_whole_key);
		}

		/**
		 * Unlike validate1 and validate2, this leaves my_valid unchanged and just reports whether
		 * this 99 code vouches for the given device id.
		 */
		public boolean validate3(VRLicenseManager manager, String imeiStr)
		{
			return manager.validateCode3(my_whole_key, imeiStr);
		}
		
		public boolean matches(String key)
		{
			return my_whole_key!=null && my_whole_key.equals(key);
		}
		
		public boolean getIsValid()
		{
			return my_valid;
		}
		
		public int getMapPak()
		{
			return my_map_id;
		}
		
		@Override
		public boolean equals(Object o)
		{
			// Equality is by whole key, matching hashCode, so the contains check in addLicenseKey
			// finds an existing entry. An item with a null key equals nothing, not even itself.
			if(o instanceof VRLicenseItem)
			{
				VRLicenseItem item = (VRLicenseItem)o;
				return item.matches(my_whole_key);
			}
			else
				return super.equals(o);
		}
		
		@Override
		public int hashCode()
		{
			if(my_whole_key != null)
				return my_whole_key.hashCode();
			else
				return super.hashCode();
		}
	}

	private VRLicenseManager()
	{
	}
	
	public void refreshKeysOnNextRequest()
	{
		// The next call that reads the set reloads from disk and adds to the existing items rather
		// than replacing them.
		my_license_set_loaded = false;
	}
	
	// Checks a 99 code against the given device id, combined with this device's id.
	private boolean validateCode3(String code, String deviceId)
	{
		final String imeiStr;
		imeiStr = DeviceIdUtils.getDeviceId();
		if (    !is99Code(code) || 
				imeiStr == null || 
				deviceId == null)
		{
			return false;
		}
		
		// The four digits at positions 7 to 10 of the code must equal the hash of this device's id
		// followed by the given id.
		int key3 = getKey3(code);
		int code3 = generateCode3(imeiStr, deviceId);
		return key3==code3;
	}

	// Generate a code from 0 up to 9999
	private static int generateCode3(String deviceCode, String codes) 
	{
        // Folds each non-dash character of the first string, then of the second, into a running
        // sum. The position counter k carries on across both loops, and the sum is reduced modulo
        // 1,000,000 after each step. Example: "A" (65) then "B" (66) gives -65*9123 = -592995,
        // then -592995 + (-592995 - 462) * (66 + 2947) = -1788678936, which reduces to -678936.
        // Its absolute value gives 8936 as the last four digits.
        int i = 0;
        int k = 0;
        int l = deviceCode.length();
        int currentSum = 0;
        for( ;i < l; i++)
        {
            char ch = deviceCode.charAt(i);
            if (ch == '-') // Skip dashes, they are not relevant.
        	{
        		continue;
        	}
        	char thisChar = deviceCode.charAt(i);
        	currentSum = currentSum + (currentSum - thisChar) * (k * thisChar + 9123);
            currentSum %= 1000000;
            k++;
        }
        i = 0;
        l = codes.length();
        for( ;i < l; i++)
        {
            char ch = codes.charAt(i);
            if (ch == '-') // Skip dashes, they are not relevant.
            {
            	continue;
            }
            
            currentSum = currentSum + (currentSum - (7 * ch)) * (k * ch + 2947);
            
            currentSum %= 1000000;
            k++;
        }
        if (currentSum < 0)
        	currentSum = -currentSum;
        int result = currentSum % 10000; // Return 4 last digits
        return result;
    }

	// Returns the characters 7 to 10 of a 99 code as a number.
	private static int getKey3(String key)
	{
		// A key that is not a 99 code, or has a non-numeric slice, yields 0. The substring bounds
		// hold because is99Code guarantees length 12.
		int key3;
		if(is99Code(key))
		{
			String strKey3 = key.substring(7, 11);
			
			try
			{
				key3 = Integer.parseInt(strKey3);
			}
			catch(NumberFormatException e)
			{
				key3 = 0;
			}
		}
		else key3 = 0;
		return key3;
	}

	private static boolean is99Code(String key)
	{
		// Keys that fail this test are instead parsed from their end, as in getMapPakId, getKey1
		// and getKey2.
		return key.length() == 12 && key.charAt(0) == '9' && key.charAt(1) == '9';
	}

	private static int generateCode1(String deviceId, int mapPakId) 
	{
        // Mixes each non-dash character of the device id with the map pack id and its position k.
        // Plain int arithmetic with no modulus step is used, and the last five digits of the
        // absolute value are compared with the key1 field.
        int i = 0;
        int k = 0;
        int l = deviceId.length();
        int currentSum = 0;
        for( ;i < l; i++)
        {
        	if (deviceId.charAt(i) == '-')
        		continue;
        	char thisChar = deviceId.charAt(i);
        	int temp = mapPakId * thisChar * 43 / 7 + 917;
            currentSum += currentSum / 2 * temp - 89 - thisChar * thisChar * (k + 91) + currentSum * currentSum / (thisChar + k);
            k++;
        }
        if (currentSum <0)
        	currentSum = -currentSum;
        
        return currentSum % 100000; // Only return five digits.
    }

	private static int generateCode2(String deviceId, int mapPakId, int code1)
	{
        // Weights each non-dash character plus 19 by mapPakId + 7 + its position, adds code1 times
        // (mapPakId + 197) and keeps two digits. Example: device id "1" (49), map pack 5, code1 0:
        // (49 + 19) * 12 = 816, giving 16.
        int i = 0;
        int k = 0;
        int l = deviceId.length();
        int currentSum = 0;
        for( ;i < l; i++)
        {   
        	if (deviceId.charAt(i) == '-')
        		continue;
        	currentSum += (deviceId.charAt(i) + 19) * (mapPakId + 7 + k);
            k++;
        }
        currentSum += code1 * (mapPakId + 197);
        if (currentSum <0)
        	currentSum = -currentSum;
        
        return currentSum % 100; // Only return two digits.
    }
	
	private boolean isKeyValid1(String key)
	{
		// A missing device id rejects every key here, while isKeyValid2 accepts in that case. For
		// a 99 code, key1 is characters 2 to 6 and the map pack id used is 99; otherwise key1 is
		// the five characters before the last two.
		String deviceId = DeviceIdUtils.getDeviceId();
		if(deviceId == null) return false;
		int mapId = getMapPakId(key);
		int code1 = generateCode1(deviceId, mapId);
		int key1 = getKey1(key);
		if(code1 != key1) return false;
		return true;
	}

	private boolean isKeyValid2(String key) 
	{
		String deviceId = DeviceIdUtils.getDeviceId();
		if (deviceId == null) 
		{
			return true;
		}
		else if (is99Code(key))
		{
			// Check 3rd party code checksum.
			int result = 0;
	        // Over the first eleven characters, digits at odd indexes are doubled and the digit
	        // sums of all values are added. The last character must be the amount that lifts that
	        // total to a multiple of 10. Example: "99000000000" sums to 9 + (1 + 8) = 18, so the
	        // check digit must be 2.
	        for (int i = 0; i < key.length()-1; ++i)
	        {
	        	int currentDigit = key.charAt(i)-'0';
	        	if (i % 2 != 0)
	        		currentDigit = currentDigit * 2;
	        	result += (currentDigit / 10) + (currentDigit % 10);
	        }
			result = (result < 0) ? result * -1 : result;
			int checkSum = (result % 10 == 0) ? 0 : 10 - (result % 10);
			return (key.charAt(key.length() - 1) - '0') == checkSum;
		}
		else
		{
			// The second check code is computed but not enforced.
			int mapId = getMapPakId(key);
			int code2 = generateCode2(deviceId, mapId, getKey1(key));
			int key2 = getKey2(key);
			return true;
		}
	}
	
	/**
	 Adds license key for map pack. Validates the key and stores it for later use.
	 @param licenseString key
	 @return key was added or already known, i.e. was valid. */
	public synchronized boolean addLicenseKey(String licenseString)
	{
		if (licenseString == null)
			return false;
		
		readAndValidateLicenseListIfShould();
		
		VRLicenseItem item = new VRLicenseItem(licenseString);
		// Loading the stored set first lets a known key return true without being checked or
		// written again.
		if(my_license_set.contains(item))
			return true; //already added
		
		//Quick codes validation.
		if(!isKeyValid1(licenseString)) return false;
		if(!isKeyValid2(licenseString)) return false;
		
				
		// writeKeyToLicenseFiles returns true if the line was appended in at least one folder.
		if(!writeKeyToLicenseFiles(licenseString))
		{
			//No license file could be written, so keep the key in memory instead.
			VRLicenseKeysTemporaryKeeper.getInstance().addKey(licenseString);
		}
			
		//Newly purchased map, so clear up demo time files.
		clearupDemoTimeFiles();

		//Validate against device id.
		item.validate1(this);
		
		// validate2 runs after the item is already in the set. An item failing it stays in the set
		// with my_valid false, and isMapLicensed(int) then skips it.
		if(item.getIsValid())
		{
			my_license_set.add(item);
			item.validate2(this);
		}
		getMapPakId(licenseString);
		return true;
	}

	private String getDemoTimeFileName(int index)
	{
		// Returns the main default folder's demo file path, or null when there is no main folder.
		VRAppFolder mainFolder = VRAppFolderManager.getMainDefault();
		if(mainFolder == null) return null;
		
		return mainFolder.getDemoFilePath();
	}
	
	private void clearupDemoTimeFiles()
	{
		// Delete all time files to avoid giving user extra time.
		for(int i = 0; i<1; ++i)
		{
			String demoTimeFileName = getDemoTimeFileName(i);
			if(demoTimeFileName==null) continue;
			
			final File f = new File(demoTimeFileName);
			try
			{
				// A missing file is not an error here: File.delete then just returns false.
				f.delete();
			}
			catch(SecurityException e)
			{
				VRDebug.logWarning("No permission to delete demo time file: " + e.toString());
			}
		}	
		
	}
	
	private void readAndValidateLicenseListIfShould()
	{
		// The unlocked test relies on the flag being volatile. The recheck under the lock keeps
		// two callers from both loading.
		if(my_license_set_loaded) return;
		synchronized(this)
		{
			if(!my_license_set_loaded) //recheck
			{
				doReadAndValidateLicenseList();
			}
		}
	}
	
	//reads list of licenses and validates them.
	private synchronized void doReadAndValidateLicenseList()
	{
		// Collecting into a string set first collapses a key that appears in the keeper and in
		// several files before any validation runs.
		Set<String> licenses = new HashSet<String>();
		licenses.addAll(VRLicenseKeysTemporaryKeeper.getInstance().getCopyOfKeys());
		
		String licenseFileSubPath = VRAppFolder.getLicenseFileSubPath();
		List<String> licenseFilePaths = VRAppFolderManager.getInstance().getPathsForAllFolders(licenseFileSubPath);
		
		FileInputStream fis = null;
		String thisReadLicense = null;
		
		try
		{
			for(int iPath=0; iPath<licenseFilePaths.size(); ++iPath)
			{
				String thisFileName = licenseFilePaths.get(iPath);
				File thisFile = new File(thisFileName);
				boolean inTempFolder = false;
				
				// A path is read on disk when the file exists. Otherwise a file of the same base
				// name in internal storage is read, and its valid keys are written back into the
				// license folders.
				if(thisFile.exists())
				{
					inTempFolder = false;
					fis = new FileInputStream(thisFile);
				}
				else
				{
					inTempFolder = true;
					try
					{
						fis = FileUtils.getInternalFileForRead(thisFile.getName());
					}
					catch(FileNotFoundException e)
					{
						fis = null;
					}
				}
				
				if(fis != null)
				{
					BufferedReader br = new BufferedReader(new InputStreamReader(fis));
					// Each line is one key, as written by writeKeyToLicenseFile.
					thisReadLicense = br.readLine();
					
					while(thisReadLicense != null)
					{
						licenses.add(thisReadLicense);
						
						if(inTempFolder)
						{
							//Validate and restore it in the license folders.
							VRLicenseItem validitem = new VRLicenseItem(thisReadLicense);
							validitem.validate1(this);
							if(validitem.getIsValid())
							{
								writeKeyToLicenseFiles(thisReadLicense);
							}
						}
						
						thisReadLicense = br.readLine();
					}
					
					br.close();
					// Clearing fis after br.close means the finally block only closes a stream
					// left open by an exception.
					fis = null;
				}
			}
		}
		catch(IOException e)
		{
			// An IOException stops reading the remaining paths. Keys gathered so far are still
			// validated below, and the set is still marked loaded.
			VRDebug.logWarning("Exception reading mLicense files: " + e.toString());
		}
		finally
		{
			if(fis!=null)
				try
				{
					fis.close();
				}
				catch (IOException e)
				{
					VRDebug.logWarning("Exception closing mLicense file: " + e.toString());
				}
		}
		
		// Loaded keys pass through validate1 only; the checksum and validate2 step happen in
		// addLicenseKey.
		for(String license : licenses)
		{
			VRLicenseItem item = new VRLicenseItem(license);
			item.validate1(this);
			if(item.getIsValid())
				my_license_set.add(item);
		}
		// Set even after a read error, so the files are not read again until
		// refreshKeysOnNextRequest.
		my_license_set_loaded=true;
	}
	
	//Checks if map for mapPakId is licensed.
	public synchronized boolean isMapLicensed(int mapPakId)
	{
		readAndValidateLicenseListIfShould();
		/*
		 mapPakId == 0
		 these are free maps, no any mLicense needed.*/
		if (mapPakId == 0) return true;
		for(VRLicenseItem item: my_license_set)
		{
			if(item.getIsValid() && item.getMapPak() == mapPakId)
				return true;
		}
		return false;
	}

	private static boolean matchImei(String imeiToMatch, String imeiStr)
	{
		// Walks imeiStr, skipping every dash in it but only one dash at a time in imeiToMatch. It
		// succeeds when all of imeiStr matched and at most one character of imeiToMatch is left
		// over. Example: imeiStr "12-34" with imeiToMatch "1234" is true, and imeiStr "1234" with
		// imeiToMatch "12345" is true too.
		int i=0, j=0;
		int l = imeiStr.length();
		for( ;i < l; ++i)
		{
			if (imeiStr.charAt(i) == '-') // Skip dashes, they are not relevant.
	        {
	        	continue;
	        }
	        if (j >= imeiToMatch.length())
	        	return false;
	        if (imeiToMatch.charAt(j) == '-')
	        	++j;
	        if (j >= imeiToMatch.length())
	        	return false;
	        else if (imeiStr.charAt(i) != imeiToMatch.charAt(j))
	        {
				return false;
		    }
			else
			{
				++j;
			}
		}
		
		if (i == l && j >= imeiToMatch.length() - 1)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	public synchronized boolean isMapLicensed(String imeiToMatch)
	{
		readAndValidateLicenseListIfShould();
		
		// Accepts another device id if it matches this device's id, matches one accepted earlier,
		// or is vouched for by a stored 99 code. In the last case the id is remembered.
		final String imeiStr;
		imeiStr = DeviceIdUtils.getDeviceId();
		if (    imeiStr == null || 
				imeiToMatch == null)
		{
			return false;
		}
		
		// Check if same IMEI was matched before
		if (matchImei(imeiStr, imeiToMatch))
		{
			return true;
		}
		else if (my_alternative_imeis_list != null)
		{
			for (int i = 0; i < my_alternative_imeis_list.size(); ++i)
			{
				if (matchImei(my_alternative_imeis_list.elementAt(i), imeiToMatch))
					return true;
			}
		}
		
		// Check license codes
		for(VRLicenseItem item: my_license_set)
		{
			// Only 99 codes carry a third check code. getIsValid is not consulted, so items
			// invalidated by validate2 are still tried.
			if(!item.is99Code()) 
			{
				continue;
			}
			if (item.validate3(this, imeiToMatch))
			{
				if (my_alternative_imeis_list == null)
					my_alternative_imeis_list = new Vector<String>();
				my_alternative_imeis_list.add(imeiToMatch);
				return true;
			}
		}
		return false;
	}
	//------------------------------------------------------------------------------------------
	//Retrieve ints from license String. Just checks length first.
	
	private static int getMapPakId(String key)
	{
		// Example: "1231234567" has ten characters, so its first three, "123", are the map pack
		// id. Keys of seven characters or fewer, or with a non-numeric prefix, give 0, which
		// isMapLicensed treats as free.
		if(is99Code(key)) return 99;
		if(key.length() > 7)
		{
			String strMapPakId = key.substring(0, key.length()-7);
			int mapPakId;
			try
			{
				mapPakId = Integer.parseInt(strMapPakId);
			}
			catch(NumberFormatException e)
			{
				mapPakId = 0;
			}
			return mapPakId;
		}
		return 0;
	}

	private static int getKey1(String key)
	{
		if(is99Code(key))
		{
			String strKey1 = key.substring(2, 7);
			
			int key1;
			try
			{
				key1 = Integer.parseInt(strKey1);
			}
			catch(NumberFormatException e)
			{
				key1 = 0;
			}
			
			return key1;
		}
		
		// Example: for "1231234567", key1 is "12345", and getKey2 takes the last two characters,
		// "67".
		if(key.length() > 7)
		{
			String strKey1 = key.substring(key.length()-7, key.length()-2);
			
			int key1;
			try
			{
				key1 = Integer.parseInt(strKey1);
			}
			catch(NumberFormatException e)
			{
				key1 = 0;
			}
			
			return key1;
		}
		return 0;
	}

	private static int getKey2(String key)
	{
		if(key.length() > 7)
		{
			String strKey2 = key.substring(key.length()-2);
			int key2;
			try
			{
				key2 = Integer.parseInt(strKey2);
			}
			catch(NumberFormatException e)
			{
				key2 = 0;
			}
			return key2;
		}
		return 0;
	}
	
	public synchronized boolean writeKeyToLicenseFiles(String licenseString)
	{
		// Appends the key in every app folder and reports whether at least one append worked.
		// Repeated adds can put the same key on several lines, which the reader's string set
		// collapses.
		boolean ret = false;
		
		String licenseFileSubPath = VRAppFolder.getLicenseFileSubPath();
		List<String> licenseFilePaths = VRAppFolderManager.getInstance().getPathsForAllFolders(licenseFileSubPath);
		
		for(int iPath=0; iPath<licenseFilePaths.size(); ++iPath)
		{
			String thisFilePath = licenseFilePaths.get(iPath);
			if(writeKeyToLicenseFile(thisFilePath, licenseString))
			{
				ret = true;
			}
		}
		
		return ret;
	}
	
	private boolean writeKeyToLicenseFile(String licenseFileName, String licenseString)
	{
		BufferedWriter stream = null;
		boolean ret = false;
		try
		{
			File licenseFile = new File(licenseFileName);
			// Parent folders are created before the first append, and FileWriter in append mode
			// then creates the file.
			if(!licenseFile.exists())
			{
				File parentFolder = licenseFile.getParentFile();
				parentFolder.mkdirs();
			}
			
			stream = new BufferedWriter(new FileWriter(licenseFile, true));
			stream.write(licenseString + "\n");
			
			ret = true;
		}
		catch(IOException e)
		{
			// A failure for one path only reports false, so writeKeyToLicenseFiles still tries the
			// other folders.
			ret = false;
		}
		finally
		{
			if(stream!=null)
			try
			{
				stream.close();
			}
			catch(IOException e)
			{
			}
		}
		
		return ret;
	}
}
