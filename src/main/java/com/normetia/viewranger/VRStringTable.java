/*
 * Maps numeric string ids to localized text through a single pluggable provider. Callers pass one
 * of the public int constants to getString, which asks the installed VRStringTable subclass for
 * the text once and then serves it from a static cache. setStringTable must run before any lookup,
 * because both getString and loadResourceString return null while no table is installed.
 * loadResourceString is a separate path that goes to the provider on every call, with no cache and
 * no range check.
 */
package com.normetia.viewranger;

/**
 * Abstract so that a platform layer can subclass it and supply the two loadXxxFromFramework
 * methods. All lookups go through static methods that use whichever instance was last installed.
 */
public abstract class VRStringTable {

	/**
	 * Size of the cache array and the exclusive upper bound that getString accepts. The highest id
	 * declared below is 254 (VRSEndString), so 255 slots give every constant a slot at its own
	 * index. Any new id must stay below this value, or getString will return null for it.
	 */
	private static final int NUMBER_OF_STRINGS = 255;
	/**
	 * String ids, used directly as cache indexes. The values run from 0 to 254 and each value is
	 * used once, but they are not all declared in numeric order, so check the full list for a free
	 * value before adding one.
	 */
	static final public int	VRStrN			=	0	;
	static final public int	VRStrE			=	1	;
	static final public int	VRStrW			=	2	;
	static final public int	VRStrS			=	3	;
	static final public int	VRStrSW			=	4	;
	static final public int	VRStrSE			=	5	;
	static final public int	VRStrNE			=	6	;
	static final public int	VRStrNW			=	7	;
	static final public int	VRStrOptions		=	8	;
	static final public int	VRStrExit		=	9	;
	static final public int	VRStrExitDoor 	=	10	;
	static final public int	VRStrBack		=	11	;
	static final public int	VRStrNewWpt		=	12	;
	static final public int	VRStrDone		=	13	;
	static final public int	VRStrPanorama 	=   14  ;
	static final public int VRStrSelect     =   15  ;
	static final public int VRStrKm         =   16  ;
	static final public int VRStrYds        =   17  ;
	static final public int VRStrMi         =   18  ;
	static final public int VRStrM          =   19  ;
	static final public int VRStrFt         =   20  ;
	static final public int VRStrNm         =   21  ;
	static final public int VRStrKmph       =   22  ;
	static final public int VRStrMph        =   23  ;
	static final public int VRStrKnotAbbr   =   24  ;
	static final public int VRStrSecs       =   25  ;
	static final public int VRStrMins       =   26  ;
	static final public int VRStrNoPOIs     =   27  ;
	static final public int VRStrNoTracks   =   28  ;
	static final public int VRStrNoRoutes   =   29  ;
	static final public int VRStrNoVisible  =   30  ;
	static final public int VRStrNoResults  =   31  ;
	static final public int VRStrSearching  =   32  ;
	static final public int VRStrNoBookmarks=   33  ;
	static final public int VRStrNoImages   =   34  ;
	static final public int VRStrNoNotes    =   35  ;
	static final public int VRStrNoMaps     =   36  ;
	static final public int VRStrNoLicPoiSets=  37  ;
	static final public int VRStrNoPoiSets  =   38  ;
	static final public int VRStrNoBuddies  =   39  ;
	static final public int VRStrNoWpts     =   40  ;
	static final public int VRStrNotConnected=  41  ;
	static final public int VRStrNotYetValid=   42  ;
	static final public int VRStrHeadingAbbr=   43  ;
	static final public int VRStrAltitudeAbbr=  44  ;
	static final public int VRStrMagneticBearingAbbr=45;
	static final public int VRStrGridBearingAbbr=   46  ;
	static final public int VRStrRotateMode      =  47  ;
	static final public int VRStrSelectMode      =  48  ;
	static final public int VRStrSingleMode      =  49  ;
	static final public int VRStrMoveMode        =  50  ;
	static final public int VRStrPanMode         =  51  ;
	static final public int VRStrRouteMode     =    52  ;
	static final public int VRStrGpsMode        =   53  ;
	static final public int VRStrWatchMode      =   54  ;
	static final public int VRStrBrowseMode     =   55  ;
	static final public int VRStrDirectionMode  =   56  ;
	static final public int VRStrLoadingData    =   57  ;
	
	/**
	 * Ids 58 to 61 are plain sequential values that continue straight on from VRStrLoadingData.
	 */
	static final public int  VRStrAndMapData    =   58 ; 
	static final public int  VRStrAny			=   59  ;  
	static final public int  VRStrGeocache		  =  60 ;   
	static final public int  VRStrDefault		  =  61;  
	  
	
	/**
	 * Ids 62 to 102 name profile, GPS and trip readouts. The two time ids, HMS and HM, are
	 * separate entries, so each time format has its own translated text.
	 */
	static final public int  VRStrProfileTimeHMS=   62   ;
	static final public int  VRStrProfileTimeHM=   63  ;
	static final public int  VRStrProfDistance=   64  ;
	static final public int  VRStrProfAltitude =   65  ;
	static final public int  VRStrProfGPSAltitude=   66  ;
	static final public int  VRStrProfSpeed    =   67  ;
	static final public int  VRStrNotConnectedGps =   68  ;
	static final public int  VRStrSatelliteStrength=   69  ;
	static final public int  VRStrNoSatellites=   70  ;
	static final public int  VRStrHdop	 =   71  ; 
	static final public int  VRStrTripDistance=   72 ; 
	static final public int  VRStrSpeed       =   73  ;
	static final public int  VRStrMaxSpeed    =   74 ; 
	static final public int  VRStrAverageSpeed=   75  ;
	static final public int  VRStrMovingAverageSpeed=   76 ; 
	static final public int  VRStrTimeOfDay   =   77  ;
	static final public int  VRStrTime       =   78  ;
	static final public int  VRStrTimeMoving  =   79  ;
	static final public int  VRStrTimeStationary=   80  ;
	static final public int  VRStrLocation    =   81  ;
	static final public int  VRStrAltitude    =   82  ;
	static final public int  VRStrGpsAltitude =   83 ; 
	static final public int  VRStrHeading     =   84  ;
	static final public int  VRStrBearing     =   85 ; 
	static final public int  VRStrArrow       =   86 ; 
	static final public int  VRStrFinalDest   =   87 ; 
	static final public int  VRStrFinalDistance=   88   ;
	static final public int  VRStrFinalETA    =   89 ; 
	static final public int  VRStrFinalETE    =   90 ; 
	static final public int  VRStrNextDest    =   91 ; 
	static final public int  VRStrNextDistance=   92 ; 
	static final public int  VRStrNextETA     =   93 ; 
	static final public int  VRStrNextETE     =   94 ; 
	static final public int  VRStrXTE         =   95 ; 
	static final public int  VRStrVMG         =   96 ; 
	static final public int  VRStrHdopAcc     =   97  ;
	static final public int  VRStrBlank       =   98  ;
	static final public int  VRStrSunset      =   99  ;
	static final public int  VRStrPaceVersusAvSpeed= 100   ; 
	static final public int  VRStrPaceVersusMovingAvSpeed= 101  ;
	static final public int  VRStrPaceVersusFixedSpeed = 102  ;
	/**
	 * Ids 103 to 108 form an ordered scale of HDOP quality labels, from invalid through very good
	 * to bad, each with its own id.
	 */
	static final public int  VRStrHdopInvalid  =   103  ;
	static final public int  VRStrHdopVGood    =   104  ;
	static final public int  VRStrHdopGood     =   105 ; 
	static final public int  VRStrHdopFair     =   106 ; 
	static final public int  VRStrHdopPoor     =   107  ;
	static final public int  VRStrHdopBad      =   108 ;
	static final public int   VRStrSlow         =   109 ;
	static final public int   VRStrFast         =   110 ;
	static final public int   VRStrOK           =   111 ;
	static final public int   VRStrTrack        =   112 ;
	/**
	 * The ids ending in Hdr, from 113 to 154, are header labels and sit in one consecutive block.
	 */
	static final public int   VRStrRouteHdr =  113   ;
	static final public int   VRStrRouteDownloadableHdr = 114 ; 
	static final public int   VRStrTrackHdr      =   115 ;
	static final public int   VRStrPoiHdr        =   116 ;
	static final public int   VRStrWptHdr        =   117 ;
	static final public int   VRStrFeatureHdr    =   118 ;
	static final public int   VRStrLinkTextHdr   =  119  ;
	static final public int   VRStrPositionHdr   =   120  ;
	static final public int   VRStrRouteLengthHdr=   121  ;
	static final public int   VRStrLockedHdr    =  122  ;
	static final public int   VRStrUnlockedHdr   =   123  ;
	static final public int   VRStrHiddenHdr     =   124  ;
	static final public int   VRStrShownHdr     =  125   ;
	static final public int   VRStrPoiSetHdr     =   126  ;
	static final public int   VRStrClassificationHdr=   127   ;
	static final public int   VRStrCreateTimeHdr=   128  ;
	static final public int   VRStrStartDateHdr =   129  ;
	static final public int   VRStrStartTimeHdr =   130  ;
	static final public int   VRStrEndDateHdr   =   131  ;
	static final public int   VRStrEndTimeHdr   =   132   ;
	static final public int   VRStrAvSpeedHdr   =   133 ;
	static final public int   VRStrMaxSpeedHdr  =   134  ;
	static final public int   VRStrLengthGapsHdr=   135  ;
	static final public int   VRStrRealLengthHdr=   136  ;
	static final public int   VRStrGainHdr      =   137  ;
	static final public int   VRStrLossHdr      =   138  ;
	static final public int   VRStrMaxHeightHdr =   139  ;
	static final public int   VRStrMinHeightHdr =   140   ;
	static final public int   VRStrNumPointsHdr =   141  ;
	static final public int   VRStrDescriptionHdr=   142  ;
	static final public int   VRStrImagesHdr    = 143   ;
	static final public int   VRStrNotesHdr     =   144 ;
	static final public int   VRStrDistFromGpsHdr= 145  ;
	static final public int   VRStrDistFromPanoHdr= 146   ;
	static final public int   VRStrSystemHdr    =   147  ;
	static final public int   VRStrGazetteerHdr =   148 ; 
	/**
	 * Ids 159 to 202 name place categories and map symbols, and a separate entry is declared for
	 * each symbol or ball colour.
	 */
	static final public int   VRStrDistFromMapHdr=   149  ;
	static final public int   VRStrToHighestPointHdr= 150   ;
	static final public int   VRStrToClosestPointHdr= 151   ;
	static final public int   VRStrToHerePointHdr=   152  ;
	static final public int   VRStrImageHdr     =   153  ;
	static final public int   VRStrNoteHdr      =   154  ;
	static final public int   VRStrCancel       =   155  ;
	static final public int   VRStrNotShared    =   156  ;
	static final public int   VRStrShared       =   157  ;
	static final public int   VRStrSharedByMe   =   158  ;
	static final public int   VRStrTourism      =   159  ;
	static final public int   VRStrTownVillage  =   160 ;
	static final public int   VRStrWater    = 161;
	static final public int   VRStrHill	= 162;
	static final public int   VRStrWoodForest = 163;
	static final public int   VRStrSandBeach = 164;
	static final public int   VRStrMudStoneBeach = 165;
	static final public int   VRStrGazetteer	 = 166;
	static final public int   VRStrFlag	 = 167;
	static final public int   VRStrDot	 = 168;
	static final public int   VRStrCamp	 = 169;
	static final public int   VRStrFirstAid	 = 170;
	static final public int   VRStrHouse	 = 171;
	static final public int   VRStrCar	 = 172;
	static final public int   VRStrFuel	 = 173;
	static final public int   VRStrTrackback	 = 174;
	static final public int   VRStrCircle	 = 175;
	static final public int   VRStrCamera	 = 176;
	static final public int   VRStrTriangle	 = 177;
	static final public int   VRStrSquare	 = 178;
	static final public int   VRStrTinyDot  = 179;  
	static final public int   VRStrWreck  = 180;  
	static final public int   VRStrSkull  = 181;  
	static final public int   VRStrFish  = 182;  
	static final public int   VRStrGreenBuoy  = 183;  
	static final public int   VRStrRedBuoy  = 184;  
	static final public int   VRStrYellowbuoy  = 185; 
	static final public int   VRStrAnchor  = 186;
	static final public int   VRStrBoat = 187; 
	static final public int   VRStrWaypoint = 188;  
	static final public int   VRStrOther = 189;  
	static final public int   VRStrBlueBall = 190;  
	static final public int   VRStrLightBlueBall = 191;  
	static final public int   VRStrDarkBlueBall = 192;  
	static final public int   VRStrRedBall = 193;  
	static final public int   VRStrOrangeBall = 194;  
	static final public int   VRStrYellowBall = 195;  
	static final public int   VRStrGreenBall = 196;  
	static final public int   VRStrDarkGreenBall = 197;  
	static final public int   VRStrBrownBall = 198;  
	static final public int   VRStrMagentaBall = 199;  
	static final public int   VRStrPurpleBall = 200;  
	static final public int   VRStrCyanBall  = 201;  
	static final public int   VRStrBlackBall  = 202;  
	/**
	 * The Osi group covers 203 to 223 in order. The two NatGeo ids that follow take 249 and 250,
	 * values that lie outside the block they are declared in.
	 */
	static final public int   VRStrOsiArt  = 203;    
	static final public int   VRStrOsiBall   = 204 ;  
	static final public int   VRStrOsiBalloon    = 205 ;  
	static final public int   VRStrOsiHistoric     = 206;   
	static final public int   VRStrOsiBus       = 207;    
	static final public int   VRStrOsiChurch     =  208;  
	static final public int   VRStrOsiCinema      = 209;   
	static final public int   VRStrOsiFarm        =210;    
	static final public int   VRStrOsiInfo        =211;    
	static final public int   VRStrOsiLibrary      =212;   
	static final public int   VRStrOsiMuseum      = 213;   
	static final public int   VRStrOsiRacing      = 214;   
	static final public int   VRStrOsiSports     =  215;  
	static final public int   VRStrOsiStar      =  216;   
	static final public int   VRStrOsiSteam      = 217;   
	static final public int   VRStrOsiTheatre    =  218;  
	static final public int   VRStrOsiTrail     =  219;   
	static final public int   VRStrOsiTree  =  220;   
	static final public int   VRStrOsiUniversity  =  221 ;  
	static final public int   VRStrOsiVisitorCentre  =222 ;    
	static final public int   VRStrOsiZoo  =  223 ;  
	static final public int   VRStrNatGeoIcon  =  249;
	static final public int   VRStrNatGeoInfoIcon  =  250;

	/**
	 * Ids 224 to 248 continue the sequence that the Osi block left off at 223.
	 */
	static final public int   VRStrLargeWpt  =  224 ;       
	static final public int   VRStrAAHotel   =   225       ;  
	static final public int   VRStrAARestaurant  =   226  ;   
	static final public int   VRStrAAPub   =   227      ;   
	static final public int   VRStrAAChildren =   228    ;     
	static final public int   VRStrAAViews  =   229       ;  
	static final public int   VRStrAAShopping  =   230      ;  
	static final public int   VRStrAAEntertainment=   231   ;    
	static final public int   VRStrAAActivity  =   232      ;  
	static final public int   VRStrAAPoi   =    233   ;       
	static final public int   VRStrAABnb    =   234     ;     
	static final public int VRStrFileLinkTag = 235;
	static final public int VRStrSoundLinkTag = 236;
	static final public int		VRStrTitleAppName = 237;
	static final public int		VRStrFullAppName = 238;
	static final public int		VRStrAppDirName = 239;
	static final public int VRStrTripTimeKey = 240;
	static final public int	VRStrLockToGPS = 241;
	static final public int	VRStrNoCountries = 242;
	static final public int	VRStrNoLayers = 243;
	static final public int	VRStrStop = 244;
	static final public int VRStrTVWalks = 245; 
	static final public int VRStrRetrieva = 246; 
	static final public int VRStrNoMapsThisCountry = 247; 
	static final public int VRStrNoMapsThisLayer = 248; 
	/**
	 * Value 254 is the largest id, one less than NUMBER_OF_STRINGS, so getString(VRSEndString)
	 * still passes the i < 255 check.
	 */
	static final public int VRSEndString =   254    ;

	/**
	 * These three ids are declared in descending order, 253 down to 251, and they fill the values
	 * left between the NatGeo ids and VRSEndString.
	 */
	static final public int   VRStrHours   =   253    ;
	static final public int   VRStrNone  =  252     ;
	static final public int   VRStrLandmarks  =  251 ;




	// Hold an array of translated strings for the view ranger strings, indexed by string ID.
	private static String[] cache = new String[NUMBER_OF_STRINGS];
	/**
	 * The provider that fills the cache and answers resource lookups. It is null until
	 * setStringTable is called, and while it is null every lookup returns null.
	 */
	private static VRStringTable sStringTable = null;

	/**
	 * Replaces the provider. The cache is not cleared here, so ids already loaded keep their
	 * earlier text. A newly installed table only supplies ids that have not been fetched yet.
	 */
	public static void setStringTable(VRStringTable stringTable) {
		sStringTable = stringTable;
	}
	
	/**
	 * Forwards the id to the provider without caching or range checking, so each call reaches
	 * loadResourceFromFramework again. It returns null when no provider is installed.
	 */
	static public String loadResourceString(int id) {
		return sStringTable != null ? sStringTable.loadResourceFromFramework(id) : null;
	}

	/**
	 * Returns the text for a string id, loading it from the provider on first use. It returns null
	 * when no provider is set or when i is 254 or above the table range; for example,
	 * getString(255) returns null without calling the provider.
	 */
	public static String getString(int i) {
		String s = null;
		if (sStringTable != null) {
			// This guard keeps ids at 255 and above out of the cache array, whose last index is
			// 254.
			if (i < NUMBER_OF_STRINGS) {
				// A null slot means the text has not been loaded. If the provider itself returns
				// null, the slot stays null and the provider is asked again on the next call for
				// that id.
				if (cache[i] == null) {
					cache[i] = sStringTable.loadStringFromFramework(i);
				}

				// The cache slot is read even right after it is filled, so the first call and
				// later calls return the same reference.
				s = cache[i];
			}
		}

		return s;
	}
	/**
	 * Implemented by the platform layer to return the text for a string id. getString calls it at
	 * most once per id while its result is non-null.
	 */
	protected abstract String loadStringFromFramework(int i);
	/**
	 * Implemented by the platform layer for loadResourceString. It receives the caller's id
	 * unchanged and is called on every lookup.
	 */
	protected abstract String loadResourceFromFramework(int i);
}
