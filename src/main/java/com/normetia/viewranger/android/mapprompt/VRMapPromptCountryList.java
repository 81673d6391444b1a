package com.normetia.viewranger.android.mapprompt;

public class VRMapPromptCountryList
{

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

		/**
		 * Valid only once a name is set and the id is non-negative; -1 means no id yet.
		 */
		public boolean isValid ()
		{
			return (mName != null && mCountryCode >= 0);
		}

		@Override
		public int compareTo (Country inCountry)
		{
			// Comparing turns a null name into an empty string on both countries. After sorting,
			// getName no longer returns null and isValid depends only on the id.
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
