/*
 * Removes fixed marker words from a link string; a null link stays null.
 */
package com.normetia.viewranger.store;

public class VRStoreUtils {

	/**
	 * Removes each occurrence of the term in lower case, upper case and as given; mixed-case forms
	 * such as "OnlineStoreLink" stay.
	 */
	private static String removeAll(String text, String term) {
		String result = text;
		if (term != null) {
			result = result.replace(term.toLowerCase(), "");
			result = result.replace(term.toUpperCase(), "");
			result = result.replace(term, "");
		}
		return result;
	}

	public static String clearUriPrefixes(String uri) {
		if (uri == null)
			return null;

		String result = uri;
		// The longer marker must go first, or removing ONLINESTORELINK would leave ROUTESEARCH
		// behind.
		result = removeAll(result, "ONLINESTORELINKROUTESEARCH");
		result = removeAll(result, "ONLINESTORELINK");
		result = removeAll(result, "EXTERNALWEBVIEW");
		result = removeAll(result, "INTERNALDEEPLINK");
		return result;
	}

}
