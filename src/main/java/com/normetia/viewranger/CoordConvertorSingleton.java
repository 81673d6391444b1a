package com.normetia.viewranger;

/** A shared coord convertor instance, for converting coordinates without a view.
 *     
 */
public class CoordConvertorSingleton extends CoordConvertor {

	private static CoordConvertorSingleton sInstance = null;
	
	public CoordConvertorSingleton() {
		super((short) 0);
		
	}
	
	/**
	 * Created on first call. Later calls return the same instance.
	 */
	public static CoordConvertorSingleton getConvertor() {
		if (sInstance == null) {
			sInstance = new CoordConvertorSingleton();
		}
		return sInstance;
	}


}
