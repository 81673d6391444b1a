/*
 * Keeps a process-wide list of countries behind synchronized static accessors, so get, set and
 * clear calls from different threads see one consistent reference. The list is stored as passed,
 * not copied. Country is a mutable name and code pair, ordered by name.
 */
package com.normetia.viewranger.android.mapprompt;

import java.util.List;

public class VRMapPromptCountryList
{

	/**
	 * The other-countries list fetched from the server, kept for the process so the prompt asks
	 * for it once.
	 */
	private static List<Country> sCachedList = null;

	public static synchronized List<Country> cachedListGet()
	{
		return sCachedList;
	}

	public static synchronized void cachedListSet(List<Country> list)
	{
		sCachedList = list;
	}

	public static synchronized void cachedListClear()
	{
		sCachedList = null;
	}

	/**
	 * A country in the list
	 *
	 */
	public static class Country implements Comparable<Country>
	{
		private String mName = null;
		private int mCountryCode = -1;

		public void setName (String inName)
		{
			mName = inName;
		}

		public void setCountryId (int inId)
		{
			mCountryCode = inId;
		}

		public boolean isValid ()
		{
			// Valid only once a non-null name and a code of zero or more are set, since the code
			// starts at -1.
			return (mName != null && mCountryCode >= 0);
		}

		@Override
		public int compareTo (Country inCountry)
		{
			// A null name on either side is replaced in place by an empty string, so null names
			// sort first; e.g. null against "Chad" compares "" with "Chad" and returns a negative
			// number.
			if (mName == null)
			{
				mName = "";
			}
			if (inCountry.mName == null)
			{
				inCountry.mName = "";
			}

			return mName.compareTo (inCountry.mName);
		}

		public String getName ()
		{
			return mName;
		}

		public int getCountryCode ()
		{
			return mCountryCode;
		}
	}
}
