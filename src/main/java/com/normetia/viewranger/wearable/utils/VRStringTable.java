/*
 * Maps fixed integer string IDs to text supplied by a subclass that reads it from the platform
 * framework. A subclass instance is installed with setStringTable; getString then asks it for an
 * ID until non-null text comes back and keeps that text in a static array shared by every caller.
 * loadResourceString passes other resource IDs straight through without caching. Both lookups
 * depend on setStringTable having been called first; until then getString gives "" and
 * loadResourceString gives null.
 */
package com.normetia.viewranger.wearable.utils;

/**
 * <p>
 * Class to lookup strings in a cache from the framework.
 * </p>
 * 
 */

public abstract class VRStringTable
{
	/**
	 * Each ID doubles as an index into cache, so IDs must stay contiguous from zero and below
	 * NUMBER_OF_STRINGS.
	 */
	public static final int VRStrN = 0;
	public static final int VRStrE = 1;
	public static final int VRStrW = 2;
	public static final int VRStrS = 3;
	public static final int VRStrExitDoor = 4;
	public static final int VRStrKm = 5;
	public static final int VRStrYds = 6;
	public static final int VRStrMi = 7;
	public static final int VRStrM = 8;
	public static final int VRStrFt = 9;
	public static final int VRStrNm = 10;
	public static final int VRStrKmph = 11;
	public static final int VRStrMph = 12;
	public static final int VRStrKnotAbbr = 13;
	public static final int VRStrAny = 14;
	public static final int VRStrGeocache = 15;
	public static final int VRStrDefault = 16;
	public static final int VRStrTrack = 17;
	public static final int VRStrRouteHdr = 18;
	public static final int VRStrTourism = 19;
	public static final int VRStrTownVillage = 20;
	public static final int VRStrWater = 21;
	public static final int VRStrHill = 22;
	public static final int VRStrWoodForest = 23;
	public static final int VRStrSandBeach = 24;
	public static final int VRStrMudStoneBeach = 25;
	public static final int VRStrGazetteer = 26;
	public static final int VRStrFlag = 27;
	public static final int VRStrDot = 28;
	public static final int VRStrCamp = 29;
	public static final int VRStrFirstAid = 30;
	public static final int VRStrHouse = 31;
	public static final int VRStrCar = 32;
	public static final int VRStrFuel = 33;
	public static final int VRStrTrackback = 34;
	public static final int VRStrCircle = 35;
	public static final int VRStrCamera = 36;
	public static final int VRStrTriangle = 37;
	public static final int VRStrSquare = 38;
	public static final int VRStrTinyDot = 39;
	public static final int VRStrWreck = 40;
	public static final int VRStrSkull = 41;
	public static final int VRStrFish = 42;
	public static final int VRStrGreenBuoy = 43;
	public static final int VRStrRedBuoy = 44;
	public static final int VRStrYellowbuoy = 45;
	public static final int VRStrAnchor = 46;
	public static final int VRStrBoat = 47;
	public static final int VRStrWaypoint = 48;
	public static final int VRStrOther = 49;
	public static final int VRStrBlueBall = 50;
	public static final int VRStrLightBlueBall = 51;
	public static final int VRStrDarkBlueBall = 52;
	public static final int VRStrRedBall = 53;
	public static final int VRStrOrangeBall = 54;
	public static final int VRStrYellowBall = 55;
	public static final int VRStrGreenBall = 56;
	public static final int VRStrDarkGreenBall = 57;
	public static final int VRStrBrownBall = 58;
	public static final int VRStrMagentaBall = 59;
	public static final int VRStrPurpleBall = 60;
	public static final int VRStrCyanBall = 61;
	public static final int VRStrBlackBall = 62;
	public static final int VRStrOsiArt = 63;
	public static final int VRStrOsiBall = 64;
	public static final int VRStrOsiBalloon = 65;
	public static final int VRStrOsiHistoric = 66;
	public static final int VRStrOsiBus = 67;
	public static final int VRStrOsiChurch = 68;
	public static final int VRStrOsiCinema = 69;
	public static final int VRStrOsiFarm = 70;
	public static final int VRStrOsiInfo = 71;
	public static final int VRStrOsiLibrary = 72;
	public static final int VRStrOsiMuseum = 73;
	public static final int VRStrOsiRacing = 74;
	public static final int VRStrOsiSports = 75;
	public static final int VRStrOsiStar = 76;
	public static final int VRStrOsiSteam = 77;
	public static final int VRStrOsiTheatre = 78;
	public static final int VRStrOsiTrail = 79;
	public static final int VRStrOsiTree = 80;
	public static final int VRStrOsiUniversity = 81;
	public static final int VRStrOsiVisitorCentre = 82;
	public static final int VRStrOsiZoo = 83;
	public static final int VRStrLargeWpt = 84;
	public static final int VRStrAAHotel = 85;
	public static final int VRStrAARestaurant = 86;
	public static final int VRStrAAPub = 87;
	public static final int VRStrAAChildren = 88;
	public static final int VRStrAAViews = 89;
	public static final int VRStrAAShopping = 90;
	public static final int VRStrAAEntertainment = 91;
	public static final int VRStrAAActivity = 92;
	public static final int VRStrAAPoi = 93;
	public static final int VRStrAABnb = 94;
	public static final int VRStrTVWalks = 95;
	public static final int VRStrRetrieva = 96;
	public static final int VRStrNatGeoIcon = 97;				// National Geographic map
	public static final int VRStrNatGeoInfoIcon = 98;			// National Geographic map
	public static final int VRStrLandmarks = 99;

	public static final int VRStrNone = 100;
	/**
	 * Serves only to size the table; new IDs must stay below it, or NUMBER_OF_STRINGS must grow
	 * with them.
	 */
	private static final int VRSEndString = 101;
	
    
    /**
     * With VRSEndString at 101 this gives 102 slots, indices 0 to 101, so every ID above,
     * including VRSEndString itself, has a slot.
     */
    private static final int NUMBER_OF_STRINGS = VRSEndString + 1;
    
    // Filled lazily, one entry per string ID.
    private static String[] cache;
    
    /**
     * While this is null, getString skips the lookup entirely.
     */
    private static VRStringTable sStringTable = null;
    
    static {
        cache = new String[NUMBER_OF_STRINGS];
    }
    
    public static void setStringTable(VRStringTable stringTable) {
        // Replacing the table does not clear cache, so IDs already loaded keep the text from the
        // previous table.
        sStringTable = stringTable;
    }

    public static String getString(int stringID) {
        
        String str = "";
        try {
            // An ID at or above NUMBER_OF_STRINGS skips the lookup and yields "". A negative ID
            // throws ArrayIndexOutOfBoundsException, which the catch below also turns into "".
            if (sStringTable != null && stringID < NUMBER_OF_STRINGS) {
                // A null from the loader leaves the slot empty, so this call returns null and the
                // next call for the same ID asks the framework again.
                if (cache[stringID] == null) {
                    // If loading throws, the slot stays null and str keeps its "" value.
                    cache[stringID] = sStringTable.loadStringFromFramework(stringID);
                }
                str = cache[stringID];
            }
        } catch (Exception e) {
        	// Fall back to an empty string
        }
        
        return str;
    }

    /**
     * Loads a non-standard string resource through the installed string table.
     * Returns null if no string table has been set.
     */
    public static String loadResourceString(int resourceID) {
        String str;
            if (sStringTable != null) {
                // Each call reaches the framework afresh, since nothing here is stored in cache.
                str = sStringTable.loadResourceFromFramework(resourceID);
            } else {
                str = null;
            }
        return str;
    }
    
    /**
     * Subclasses supply the text for an ID. getString calls this only for IDs 0 to 101 and keeps
     * every non-null result for the life of the process.
     */
    protected abstract String loadStringFromFramework(int stringID);
    /**
     * Called on every loadResourceString request; the argument passed is a resource ID, not one of
     * the string IDs above.
     */
    protected abstract String loadResourceFromFramework(int stringID);
    
}
