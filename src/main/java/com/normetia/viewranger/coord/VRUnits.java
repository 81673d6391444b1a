package com.normetia.viewranger.coord;

import com.normetia.viewranger.VR3DDoublePoint;
import com.normetia.viewranger.CoordConvertor;
import com.normetia.viewranger.CoordSystem;
import com.normetia.viewranger.VRCoordType;
import com.normetia.viewranger.VRDoublePoint;
import com.normetia.viewranger.VRIntegerPoint;
import com.normetia.viewranger.VRUTM;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.android.VRStringTable;
import com.normetia.viewranger.settings.MapSettings;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.utils.TranslationUtils;
import com.normetia.viewranger.utilsandroid.DistanceFormatter;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;
import java.util.StringTokenizer;

@Deprecated
public class VRUnits
{

    public static String calculateTileName(int easting, int northing)
    {
        short country = MapSettings.getInstance().getCountry();
        {
            // An override of 0 means none; any other value replaces the map country when choosing
            // the tile scheme.
            short viewCoordType = UserSettings.getInstance().getOverrideCountryCoordType();
            if (viewCoordType != 0)
            {
                country = viewCoordType;
            }
        }

        String result = null;

        if (country == 2)//Ireland tiles
        {
            int column = easting / 100000;
            // Row 0 is the top row: northings 0 to 99999 give row 4. For easting 150000, northing
            // 350000 the column is 1, the row is 1, the index is 6 and the letter is 'G'.
            // Truncating division also puts values down to -99999 into column 0 or row 4.
            int row = 4 - (northing / 100000); //Reverse order

            if (column >= 0 && column <= 3 && row >= 0 && row <= 4)
            {
                char letter = (char) (row * 5 + 'A' + column);
                if (letter >= 'I')
                {
                    ++letter; //Skip the letter 'I'
                }
                // The result stays null outside the 4 by 5 block of Irish tiles.
                result = String.copyValueOf(new char[]{ letter });
            }
            //else the coordinate is outside the tiles bounds
        }
        else//GB Tiles
        {
            final int BASE_EAST = 1000000;
	        final int SHEET_SIZE = 500000;
	        final int ART_LETTER = (int)'A';

            // Java's integer division and % truncate toward zero. The shift keeps both operands
            // non-negative for eastings down to -1000000 and northings down to -500000.
            // parseGridCoordinates undoes the same offsets.
            int shiftedEasting = easting + BASE_EAST; //Shift all values to be positive
            int shiftedNorthing = northing + SHEET_SIZE;

            int mainLetterX = shiftedEasting / SHEET_SIZE;
            int mainLetterY = shiftedNorthing / SHEET_SIZE;
            
            mainLetterY = 5 - mainLetterY; //Reverse order

            // Worked example for easting 300000, northing 200000. The shifted values 1300000 and
            // 700000 give mainLetterX 2 and mainLetterY 5 - 1 = 4. The index is 5*4 + 2 - 5 = 17,
            // which is bumped past 'I' to 'S'.
            char firstLetter = (char) ((5*mainLetterY + mainLetterX) - 5 + ART_LETTER);  //ART_LETTER is the ASCII for 'A'
            if ((firstLetter - ART_LETTER) > 7) { firstLetter++; }//Skip the letter 'I'

            // Continuing the example: 300000 % 500000 / 100000 = 3 and 200000 % 500000 / 100000 =
            // 2, reversed to 2. That gives index 13, which is bumped to 'O', so the tile is "SO".
            int subLetterX = (shiftedEasting % SHEET_SIZE) / (SHEET_SIZE / 5);
            int subLetterY = ((shiftedNorthing % SHEET_SIZE) / (SHEET_SIZE / 5));

            subLetterY = 4 - subLetterY; //Reverse order

            char secondLetter = (char) ((subLetterY * 5 + subLetterX) + ART_LETTER);  //ART_LETTER is the ASCII for 'A' char typecast
           
	        if ((secondLetter - ART_LETTER) > 7) { secondLetter++; } //Skip the letter 'I'

            //Bounds checking
	        if (((firstLetter - ART_LETTER) < 0) || ((firstLetter - ART_LETTER) > 25) ||
		        ((secondLetter - ART_LETTER) < 0) || ((secondLetter - ART_LETTER) > 25))
	        {
		        // Out-of-range GB positions give two spaces, not null, so callers that only check
		        // for null still append them.
		        secondLetter = firstLetter = 0x20;//not found we indicate it with space char
	        }

            result = String.copyValueOf(new char[]{firstLetter, secondLetter});
        }

		return result;
    }

    /**
     * Converts an easting and northing of the current base coordinate system into the values displayed for a coordinate type.
     * @param easting
     * @param northing
     * @param convertToType
     * @return null if no coordinate convertor is available for a latitude/longitude type
     */
    public static VRDoublePoint convertCoordinatesForDisplay(final int easting, final int northing, int convertToType, final VRUTM utmData)
    {
		VRDoublePoint p = null;
		
		if (convertToType == 10)
		{
			p = new VRDoublePoint(easting, northing);
		}
		else if (convertToType == 200)
		{
			VRCoordType fromType = new VRCoordType(MapSettings.getInstance().getCountry() == 2 ? 2 : 1);

			VRDoublePoint converted = VRCoordConvertor.getConvertor()
					.convertENtoEN(easting, northing, (byte) 0, fromType, new VRCoordType(3), utmData);

			// This rounds to whole units. writeCoordinatesToString never sends type 200 here,
			// because getDisplayedTypeAndEN has already converted it.
			p = new VRDoublePoint(Math.round(converted.x), Math.round(converted.y));
		}
		else if (convertToType == 100
					|| convertToType == 101
					|| convertToType == 102)
		{
			p = convertENtoLatLong(easting, northing);
		}
		
		else if (convertToType == 1000 || convertToType == 1001)
		{
			{	
				// utmData is passed on to the converter; writeCoordinatesToString reads zone and
				// band from it after this call.
				CoordSystem from = VRCoordConvertor.getCurrentBaseCoordSystem();
	
				CoordSystem toCoordSystem = new CoordSystem();
				toCoordSystem.setDatum(convertToType == 1000 ? (short) 2 : (short) 11);
				toCoordSystem.setProjection((short) 3);
	
				p = VRCoordConvertor.getConvertor().convertENtoEN((double)easting, (double)northing, from, toCoordSystem, utmData);
			}
		}
		else
		{
			//Derive divisor from coord type.
	        int divFactor;
			// The divisor drops low digits within a 100 km tile. Type 2 keeps 2 digits per axis, 3
			// keeps 3 and 4 keeps 4, while 5 and any other type keep all 5.
			switch(convertToType)
			{
				case 2:
					divFactor = 1000;
					break;
		
				case 3:
					divFactor = 100;
					break;
		
				case 4:
					divFactor = 10;
					break;
		
				default:
					divFactor = 1;
			}
		
			//Apply the division within the 100 km tile
			final int BASE_EAST = 1000000;
			final int BASE_NORTH = 500000;
	        final int TILE_SIZE = 100000;

	        int shiftedEasting = easting + BASE_EAST; //Shift all values to be positive
			// Example for type 3: easting 412345 shifts to 1412345, % 100000 gives 12345, and /
			// 100 gives 123. Northing 287654 shifts to 787654, giving 87654 and then 876. The
			// shift keeps % non-negative, since Java's remainder takes the dividend's sign.
			int gridEAsting   = ((shiftedEasting % TILE_SIZE) / divFactor); //Apply div to make grid easting/northing
	
	        int shiftedNorthing = northing + BASE_NORTH;
	        int gridNorthing  = ((shiftedNorthing % TILE_SIZE) / divFactor); //Apply div to make grid easting/northing
	
			p = new VRDoublePoint(gridEAsting, gridNorthing);
		}
		
		return p;
	}

    public static VRDoublePoint convertENtoLatLong(double easting, double northing)
    {
		VRDoublePoint result = null;

        // This returns null when no convertor is configured. writeCoordinatesToString treats x as
        // latitude and y as longitude.
        CoordConvertor coordConvertor = UserSettings.getInstance().getCoordConvertor();
        if (coordConvertor != null)
        {        
            CoordSystem fromCoordSystem = VRCoordConvertor.getCurrentBaseCoordSystem();
			result = coordConvertor.convertENtoWGS84(easting, northing, fromCoordSystem);
		}
		return result;
	}

    public static VRDoublePoint convertLatLongToEN(final double latitude, final double longitude)
    {
		return convertLatLongToEN(latitude, longitude, VRCoordConvertor.getCurrentBaseCoordSystem());
    }

	public static VRDoublePoint convertLatLongToEN(
				final double latitude,
				final double longitude,
				CoordSystem forCoordSystem)
	{
		VRDoublePoint coord = null;
		
        // A null system falls back to the current base system, and the result is null when no
        // convertor is configured.
        if(forCoordSystem==null)
        {
            forCoordSystem = VRCoordConvertor.getCurrentBaseCoordSystem();
        }
		CoordConvertor coordConvertor = UserSettings.getInstance().getCoordConvertor();
        if(coordConvertor!=null)
        {
            coord = coordConvertor.convertWGS84ToEN(latitude, longitude, forCoordSystem);
        }
		
		return coord;
	}	

    // ----------------------------------------------------------------------------------------------------------

    /**
     * Determines the type and coordinate to display - may convert.
     * @param easting
     * @param northing
     * @param coordType the coordinate type to display
     * @param pReturnECoord the value of easting or northing to display, or null.
     *  If the value requested is outside the display coordinate system's bounds, value is unchanged and UTM is displayed.
     * @return the coordType to display (may be different from original type)
     */
    public static int getDisplayedTypeAndEN(
            int easting, int northing, int coordType,
            VRDoublePoint pReturnECoord)
    {
        // A null argument gets a local point, so the converted values are lost and only the
        // returned type is usable.
        if (pReturnECoord == null) pReturnECoord = new VRDoublePoint();

        //Decide what coordinate type to use
        UserSettings userSettings = UserSettings.getInstance();
        short mapDataCoordType = MapSettings.getInstance().getCountry();
        short viewCoordType = userSettings.getOverrideCountryCoordType();

        if (viewCoordType == 0)
            viewCoordType = mapDataCoordType;

        // displayedType stays 1000 when the conversion below lands outside the display system's
        // bounds. Such points are then shown as UTM, using the unconverted easting and northing.
        int displayedType = 1000;

        boolean isGridType = (coordType == 2) ||
            (coordType == 3) ||
            (coordType == 4) ||
            (coordType == 5);

        // Grid types 2 to 5 need view type 1 or 2, and type 200 needs view type 2. Otherwise the
        // request falls back to 1000, which then skips the conversion block.
        if (isGridType
                ? ((viewCoordType != 1) && (viewCoordType != 2))
                : ((coordType == 200) && (viewCoordType != 2)))
        {
            //grid references not available for this coordinate system - use UTM
            coordType = 1000;
        }

        // Conversion always runs for type 200. For the grid types and type 10 it runs only when an
        // override makes the view system differ from the map data system.
        if (((viewCoordType != mapDataCoordType) || (coordType == 200))
            && (
                (coordType == 2) ||
                (coordType == 3) ||
                (coordType == 4) ||
                (coordType == 5) ||
                (coordType == 10) ||
                (coordType == 200)
                ))
        {
            //the map type and the display type don't match, and we probably need to do some converting...

            //get the coord sys for the type of map we are displaying (base map)
            CoordConvertor coordConvertor = VRCoordConvertor.getConvertor();
            CoordSystem currentMapCoordSystem = coordConvertor.getCoordSystem(mapDataCoordType);

            //get the coord sys for the type of map we want to display (display type)
            CoordSystem displayCoordSystem;
            if (coordType == 200)
            {
                displayCoordSystem = coordConvertor.getCoordSystem(new VRCoordType(3));
            }
            else
            {
                displayCoordSystem = coordConvertor.getCoordSystem(viewCoordType);
            }

            //convert to this coord type...
            VRDoublePoint point = coordConvertor.convertENtoENInternal(
                        easting, northing,
                        currentMapCoordSystem, displayCoordSystem, null);

            // Type 200 skips the bounds test and is always switched.
            if ((coordType == 200)||(displayCoordSystem.bounds.isPointInRect(new VRIntegerPoint((int)point.x, (int)point.y))))
            {
                //it's in bounds switch the coord type
                easting = (int)Math.round(point.x);
                northing = (int)Math.round(point.y);
                displayedType = coordType;
            }
            //else out of bounds - display as UTM
        }
        else
        {
            displayedType = coordType;
        }

        pReturnECoord.set(easting, northing);
        return displayedType;
    }

    public static void appendDegreesMinuteSecondString(StringBuilder sb, double degs, boolean useSpaces)
    {
        // Precision 1 matches the single decimal on seconds. Seconds above 59.9 roll into the next
        // minute, so "60.0" is never printed.
        VR3DDoublePoint d = convertToDegreesMinsSecs(degs, 1);

        // DecimalFormat.getInstance uses the default locale, so the decimal separator varies; the
        // parse methods use the same locale.
        NumberFormat numFormat = DecimalFormat.getInstance();
        numFormat.setMinimumIntegerDigits(1);
        numFormat.setMinimumFractionDigits(1);
        numFormat.setMaximumFractionDigits(1);

        sb.append((int)d.x);
        sb.append("\u00B0");
        if (useSpaces) sb.append(" ");
        sb.append((int)d.y);
        sb.append("'");
        if (useSpaces) sb.append(" ");
        sb.append(numFormat.format(d.z));
    }

    public static void appendDegreesDecimalMinutesString(StringBuilder sb, double degs, boolean useSpaces)
    {
        // Precision 3 matches three decimals on minutes; 59.999 minutes or more roll into the next
        // degree.
        VRDoublePoint d = convertToDegreesMins(degs, 3);

        NumberFormat numFormat = DecimalFormat.getInstance();
        numFormat.setMinimumIntegerDigits(1);
        numFormat.setMinimumFractionDigits(3);
        numFormat.setMaximumFractionDigits(3);

        sb.append((int)d.x);
        sb.append("\u00B0");
        if (useSpaces) sb.append(" ");
        sb.append(numFormat.format(d.y));
        sb.append("'");
    }

    public static void appendDecimalDegreesString(StringBuilder sb, double degs)
    {
        NumberFormat numFormat = DecimalFormat.getInstance();
        numFormat.setMinimumIntegerDigits(1);
        numFormat.setMinimumFractionDigits(5);
        numFormat.setMaximumFractionDigits(5);

        // The sign is dropped; callers show the hemisphere separately.
        if (degs < 0.0) degs *= -1.0;
        sb.append(numFormat.format(degs));
    }

    public static void appendNGShortenedString(StringBuilder sb, double offset, int digits)
    {
        NumberFormat numFormat = NumberFormat.getInstance();
        numFormat.setGroupingUsed(false);
        numFormat.setParseIntegerOnly(true);
        // Setting both the minimum and maximum integer digits pads with zeros and drops higher
        // digits. With 5 digits, 123 gives "00123" and 123456 gives "23456".
        numFormat.setMaximumIntegerDigits(digits);
        numFormat.setMinimumIntegerDigits(digits);
        sb.append(numFormat.format(offset));
    }

    public static void appendUTMString(StringBuilder sb, double offset, boolean isNorth)
    {
        //southern hemisphere northings are shown with the false northing added
        if (isNorth && offset < 0)
        {
            // Example: -1234567 becomes 8765433. parseUTMCoordinates subtracts the same 10000000
            // when south is set.
            offset += 10000000;
        }

        sb.append((int)offset);
    }

    public static String writeCoordinatesToString(int easting, int northing, int coordType, boolean showTileName)
    {

        VRDoublePoint outEastingNorthing = new VRDoublePoint();

        int outCoordType = getDisplayedTypeAndEN(easting, northing, coordType, outEastingNorthing);

        StringBuilder sb = new StringBuilder();
        if (showTileName && showTileNameForCoordType(outCoordType))
        {
            // The tile name must come from the full easting and northing. It has to be computed
            // before convertCoordinatesForDisplay reduces them to offsets within a 100 km tile.
            String tileName = calculateTileName((int)outEastingNorthing.x, (int)outEastingNorthing.y);
            if (tileName != null)
            {
                sb.append(tileName);
                sb.append(' ');
            }
        }


        VRUTM utmData = new VRUTM((byte) 0);
		// getDisplayedTypeAndEN has already converted and rounded type 200 values. Passing them
		// through convertCoordinatesForDisplay would convert them a second time.
		if (outCoordType != 200)
		{
			outEastingNorthing.set(convertCoordinatesForDisplay((int)outEastingNorthing.x, (int)outEastingNorthing.y, outCoordType, utmData));
		}

        if (outCoordType == 100)
        {
            // x is treated as latitude and y as longitude. The string index is chosen by sign,
            // because the degree text itself is unsigned.
            sb.append(VRStringTable.getString(outEastingNorthing.x >= 0.0 ? 0 : 3));

            VRUnits.appendDegreesMinuteSecondString(sb, outEastingNorthing.x, true);

            sb.append(" ");

            sb.append(VRStringTable.getString(outEastingNorthing.y >= 0.0 ? 1 : 2));
            
            VRUnits.appendDegreesMinuteSecondString(sb, outEastingNorthing.y, true);
        }
        else if (outCoordType == 102)
        {
            sb.append(VRStringTable.getString(outEastingNorthing.x >= 0.0 ? 0 : 3));

			VRUnits.appendDegreesDecimalMinutesString(sb, outEastingNorthing.x, true);

            sb.append(" ");

            sb.append(VRStringTable.getString(outEastingNorthing.y >= 0.0 ? 1 : 2));

            VRUnits.appendDegreesDecimalMinutesString(sb, outEastingNorthing.y, true);
        }
        else if (outCoordType == 101)
        {
            sb.append(VRStringTable.getString(outEastingNorthing.x >= 0.0 ? 0 : 3));

            VRUnits.appendDecimalDegreesString(sb, outEastingNorthing.x);

            sb.append(" ");

            sb.append(VRStringTable.getString(outEastingNorthing.y >= 0.0 ? 1 : 2));

            VRUnits.appendDecimalDegreesString(sb, outEastingNorthing.y);
        }
        else if (outCoordType == 5)
        {
            VRUnits.appendNGShortenedString(sb, outEastingNorthing.x, 5);
            sb.append(" ");
            VRUnits.appendNGShortenedString(sb, outEastingNorthing.y, 5);
        }

        else if (outCoordType == 4)
        {
            VRUnits.appendNGShortenedString(sb, outEastingNorthing.x, 4);
            sb.append(" ");
            VRUnits.appendNGShortenedString(sb, outEastingNorthing.y, 4);
        }

        else if (outCoordType == 3)
        {
            VRUnits.appendNGShortenedString(sb, outEastingNorthing.x, 3);
            sb.append(" ");
            VRUnits.appendNGShortenedString(sb, outEastingNorthing.y, 3);
        }

        else if (outCoordType == 2)
        {
            VRUnits.appendNGShortenedString(sb, outEastingNorthing.x, 2);
            sb.append(" ");
            VRUnits.appendNGShortenedString(sb, outEastingNorthing.y, 2);
        }

        else if ((outCoordType == 10) || (outCoordType == 200))
        {
            sb.append((int)outEastingNorthing.x);
            sb.append(" ");
            sb.append((int)outEastingNorthing.y);
        }
		else if ((outCoordType == 1000) || (outCoordType == 1001))
        {
            // Zone and band are read from utmData as filled during convertCoordinatesForDisplay,
            // so this must run after that call.
            sb.append(utmData.getZone());
            sb.append(utmData.getBand());
            sb.append(" ");

            VRUnits.appendUTMString(sb, outEastingNorthing.x, false);
            sb.append(VRStringTable.getString(1));
            sb.append(" ");

            VRUnits.appendUTMString(sb, outEastingNorthing.y, true);
            // The suffix index follows the sign of the northing as stored here. appendUTMString
            // adds the false northing only to its own copy.
            sb.append(VRStringTable.getString(outEastingNorthing.y >= 0.0 ? 0 : 3));
        }
        
        return sb.toString();
    }

    // ----------------------------------------------------------------------------------------------------------

    /**
     * Convert degrees to absolute degrees/mins/secs
     * @param decimalDegrees
     * @param precision 1 rounds seconds above 59.9 up to the next minute, otherwise above 59.99
     * @return the degrees, minutes and seconds as x, y and z
     */
    public static VR3DDoublePoint convertToDegreesMinsSecs(final double decimalDegrees, int precision)
    {
        double secsLeft = 0.0;
        double degs;
        double minsLeft;


        // The result is always non-negative; the sign of the input is lost.
        double posDecimalDegrees = Math.abs(decimalDegrees);
        degs = Math.floor(posDecimalDegrees);
        minsLeft = Math.floor((posDecimalDegrees - degs) * 60.0);
        // Example 51.5125: degrees 51, minutes floor(0.5125 * 60) = 30, seconds (0.5125 - 0.5) *
        // 3600 = 45.0. Floating error can make seconds slightly negative, and that is clamped to
        // 0.
        secsLeft = ((posDecimalDegrees - degs) - minsLeft / 60.0) * 3600.0;

        double check = (precision == 1 ? 59.9 : 59.99);
        if (secsLeft > check)
        {
            ++minsLeft;
            secsLeft = 0.0;
        }
        else if (secsLeft < 0.0) { secsLeft = 0.0; }
        // A minute pushed to 60 by the rollover carries into degrees.
        if (minsLeft >= 60)
        {
            ++degs;
            minsLeft -= 60;
        }

        return new VR3DDoublePoint(degs, minsLeft, secsLeft);
    }

    public static VRDoublePoint convertToDegreesMins(final double decimalDegrees, int precision)
    {
        double minsLeft = 0.0;
        double degs;

        double posDecimalDegrees = Math.abs(decimalDegrees);
        degs = Math.floor(posDecimalDegrees);
        // Example: 51.99999 gives 59.9994 minutes, which rolls to 52 degrees 0 minutes with
        // precision 3.
        minsLeft = (posDecimalDegrees - degs) * 60.0;

        double check = (precision == 3 ? 59.999 : 59.9999);
        if (minsLeft >= check)
        {
            ++degs;
            minsLeft = 0.0;
        }
        else if (minsLeft < 0.0) { minsLeft = 0.0; }

        return new VRDoublePoint(degs, minsLeft);
    }

    //__________________________UnitFunctions_______________________________

    public static String writeLengthToString(double metres, int toUnitType, boolean appendUnitString)
    {
		return writeLengthToString(metres, toUnitType, appendUnitString, false);
	}

	public static String writeLengthToString(double metres, int toUnitType, boolean appendUnitString, boolean roundToWhole)
	{
		double[] convertedLength = convertMetersToValueAndTypeForLength(metres, toUnitType);
        return writeDistanceToStringInternal(convertedLength[0], (int) convertedLength[1], appendUnitString, roundToWhole);
    }

    public static String writeDistanceToStringInternal(double length, int unitType, boolean appendUnitString, boolean roundToWhole)
	{
		String unit = DistanceFormatter.UNIT_SPACE + getLengthUnitAbbreviation(unitType);
		NumberFormat numFormat = DecimalFormat.getInstance();

		// Fraction digits shrink as values grow: 3.456 km prints as 3.46, 45.67 as 45.7 and 123.4
		// as 123. Metres, feet and yards are always whole.
		switch (unitType)
		{
			case 3: // km
			case 4: // miles
			case 5: // nautical miles
			{
				if (length < 10.0) {
					numFormat.setMinimumFractionDigits(2);
					numFormat.setMaximumFractionDigits(2);
				} else if (length < 100.0) {
					numFormat.setMinimumFractionDigits(1);
					numFormat.setMaximumFractionDigits(1);
				} else {
					numFormat.setMinimumFractionDigits(0);
					numFormat.setMaximumFractionDigits(0);
				}
				break;
			}

			case 6: // metres
			case 7: // feet
			case 8: // yards
			{
				numFormat.setMinimumFractionDigits(0);
				numFormat.setMaximumFractionDigits(0);
				break;
			}

			// Any other unit type returns null, including the unresolved types 0 to 2.
			default:
			{
				return null;
			}
		}

		// This must stay after the switch so that it overrides the tiered precision.
		if (roundToWhole)
		{
			numFormat.setMinimumFractionDigits(0);
			numFormat.setMaximumFractionDigits(0);
		}
        return numFormat.format(length) + (appendUnitString ? unit : "");
    }

    /**
     * Gets the units string for a distance measurement
     * @param metres the length to write the units for
     * @param unitType the type of units to convert to
     * @return the units string for a distance measurement
     * @see UserSettings
     */
    public static String writeLengthUnitToString(double metres, int unitType)
    {
        // This resolves the unit with the same length-based choice as writeLengthToString, so the
        // abbreviation matches the printed value.
        double[] convertedLength = convertMetersToValueAndTypeForLength(metres, unitType);
        return getLengthUnitAbbreviation((int)convertedLength[1]);
    }

    // Heights follow the length setting: feet for imperial and nautical, else metres (see DistanceFormatter)
    public static int getTypeForHeight(int unitType)
    {
        return DistanceFormatter.getTypeForHeight(unitType);
    }

    public static String writeHeightToString(double metres, int unitType, boolean appendUnitString)
    {
        return DistanceFormatter.writeHeightToString(VRApplication.getAppContext(), metres, unitType, appendUnitString);
    }

    public static String writeHeightUnitToString(double metres, int unitType)
    {
        return DistanceFormatter.writeHeightUnitToString(VRApplication.getAppContext(), metres, unitType);
    }

    public static int getLengthTypeToUse(double metres, int unitType)
    {
        return getTypeForLength(metres, unitType);
    }

    /**
     * Gets the units string for a distance measurement
     * @param type the type of units
     * @return the units string for a distance measurement
     * @see UserSettings
     */
    public static String getLengthUnitAbbreviation(int type)
    {
        String unit = null;

        // Types 0 to 2 and unknown types give null; resolve them through getTypeForLength first.
        switch (type)
        {
            case 3:
                unit = VRApplication.getAppContext().getString(R.string.units_km);
                break;
            case 4:
                unit = VRApplication.getAppContext().getString(R.string.units_mile);
                break;
            case 5:
                unit = VRApplication.getAppContext().getString(R.string.units_nauticalMile);
                break;
            case 6:
                unit = VRApplication.getAppContext().getString(R.string.units_metre);
                break;
            case 7:
                unit = VRApplication.getAppContext().getString(R.string.units_feet);
                break;
            case 8:
                unit = VRApplication.getAppContext().getString(R.string.units_yds);
                break;
        }
        return unit;
    }



    /**
     * Converts from metres to a standard distance unit
     * @param metres the length in metres
     * @param unitType the units to convert to
     * @return a vector with the converted value as the first element - and the actual unit type as the second
     * @see #convertLengthToMeters
     * @see #getTypeForLength
     */
    public static double[] convertMetersToValueAndTypeForLength(double metres, int unitType)
    {
        unitType = getTypeForLength(metres, unitType);

        // Element 1 holds the unit type as a double, and callers cast it back to int.
        return convertMetersTo(metres, unitType);
    }

    public static double[] convertSpeedArrayToSpeedTypeArray(double[] unitsOfMpm, int speedType, double errorVal)
    {
		if (unitsOfMpm == null) return null;
		
        double[] converted = new double[unitsOfMpm.length];
        for (int i = 0; i<unitsOfMpm.length; i++)
		{
			// Entries equal to errorVal or NaN become NaN. Converted values below 0 are clamped to
			// 0. A null array returns null and an empty one gives an empty result.
			if (unitsOfMpm[i] == errorVal || Double.isNaN(unitsOfMpm[i]))
			{
				converted[i] = Double.NaN;
			}
			else
			{
	            converted[i] = Math.max(0,convertMetresPerSecondToSpeed(speedType, unitsOfMpm[i]));
	        } // i if
        } // i

        return converted;
    } // convertSpeedArrayToSpeedTypeArray.

    public static double[] convertHeightArrayToHeightTypeArray(double[] unitsOfM, int heightType, double errorVal)
    {
		if (unitsOfM == null) return null;
		
        double[] converted = new double[unitsOfM.length];
        for (int i = 0; i<unitsOfM.length; i++)
		{
			if (unitsOfM[i] == errorVal || Double.isNaN(unitsOfM[i]))
			{
				converted[i] = Double.NaN;
			}
			else
			{
	            // Types 1 and 2 both give feet at 3.280839895013123 per metre. Any other type
	            // leaves the entry at the 0.0 it was created with.
	            switch (heightType)
	            {
	                case 0: // metres
	                    converted[i] = unitsOfM[i];
	                    break;
	                case 1: // feet
	                case 2:
	                    converted[i] = unitsOfM[i] * 3.280839895013123;
	                    break;
	            }
	        } // i if
        } // i

        return converted;
    } // convertHeightArrayToHeightTypeArray.


    /**
     * Does the minimum required to convert e.g. metres to miles
     */
    public static double[] convertDistanceArrayToDistanceTypeArray(double[] unitsOfMpm, int distanceType, double errorVal)
    {
		if (unitsOfMpm == null) return null;
		
        double[] converted = new double[unitsOfMpm.length];
        for (int i = 0; i<unitsOfMpm.length; i++)
		{
			// Unlike the speed and height versions, errorVal entries keep errorVal instead of
			// becoming NaN.
			if (unitsOfMpm[i] == errorVal)
			{
				converted[i] = errorVal;
			}
			else if (Double.isNaN(unitsOfMpm[i]))
			{
				converted[i] = Double.NaN;
			}
			else
			{
	            // These are the family codes 0 to 2, not the concrete 3 to 5; any other type
	            // copies the value.
	            switch (distanceType)
	            {
	                case 0: // km
	                    converted[i] = unitsOfMpm[i] / 1000.0;
	                    break;
	                case 1: // miles
	                    converted[i] = unitsOfMpm[i] / 1609.3440000000003;
	                    break;
	                case 2: // nautical miles
	                    converted[i] = unitsOfMpm[i] / 1852.0;
	                    break;
	                default:
	                    converted[i] = unitsOfMpm[i];
	            }
	        } // i if
        } // i

        return converted;
    } // convertDistanceArrayToDistanceTypeArray.

    /**
     * Converts to metres from a standard distance unit
     * @param dist the length in units as specified by unitType
     * @param unitType the units to convert from
     * @return the length expressed in metres
     * @see #convertMetersToValueAndTypeForLength
     */
    public static double convertLengthToMeters(final double dist, int unitType)
    {
        double metres;

        // Family codes 0 to 2 and concrete codes 3 to 5 are both accepted. 7 is feet and 8 is
        // yards of 3 feet; 6 and unknown types pass through. Example: 2 miles give 3218.688 m.
        switch (unitType)
        {
            case 0:
            case 3:
                metres = dist * 1000.0;
                break;
            case 1:
            case 4:
                metres = dist * 1609.3440000000003;
                break;
            case 2:
            case 5:
                metres = dist * 1852.0;
                break;
            case 7:
                metres = dist / 3.280839895013123;
                break;
            case 8:
                metres = dist * 3.0 / 3.280839895013123;
                break;

            default:
                metres = dist;
        }

        return metres;
    }

    public static double[] convertMetersTo(double metres, int unitType)
    {
        double dist = metres;

        // Family codes 0 to 2 are rewritten to the concrete 3 to 5, so the returned type has an
        // abbreviation. An unknown type returns 0 with the type unchanged.
        switch (unitType)
		{
			case 0:
				unitType = 3;
				// fall through
			case 3:
			{
				dist = metres / 1000.0;
				break;
			}
			case 1:
				unitType = 4;
				// fall through
			case 4:
			{
				dist = metres / 1609.3440000000003;
				break;
			}
			case 2:
				unitType = 5;
				// fall through
			case 5:
			{
				dist = metres / 1852.0;
				break;
			}
			case 6:
				//Do Nothing
				break;
			case 7:
			{
				dist = metres * 3.280839895013123;
				break;
			}
			case 8:
			{
				dist = metres * 3.280839895013123 / 3.0;
				break;
			}
			default:
			{
				dist = 0;
			}
        }

        return new double[] { dist, unitType };

    }

    // ----------------------------------------------------------------------------------------------------------

    /**
     * Work out the type of units for a distance measurement. Type 0 chooses between km and metres, types 1 and 2
     * between feet, yards and miles or nautical miles; any other type is returned unchanged.
     * @param metres the length to work out the unit for
     * @param unitType the type of units to check
     * @return the type of units for a distance measurement
     * @see #convertMetersToValueAndTypeForLength
     * @see UserSettings
     */
    static public int getTypeForLength(double metres, int unitType)
    {
        // Absolute value
        metres = Math.abs(metres);

        if ((unitType == 1) || (unitType == 2))
		{
            // Under 30 m (about 98 feet) feet are used, and up to 999 yards (about 913.5 m) yards.
            // Beyond that it is miles for type 1 and nautical miles for type 2.
            if (metres < 30.0)
            {
                // Return single feet
                return 7;
            }
			if ((metres * 3.280839895013123 / 3) <= 999)
            {
                // Whole number of yards
                return 8;
            }
            // Some miles (or naut. miles)
            return unitType == 1 ? 4 : 5;
        }

        if (unitType == 0)
		{
            // Combination of metres and KM
            if (metres >= 1000)
            {
                unitType = 3;
            }
            else
            {
                unitType = 6;
            }
        }
        
        return unitType;
    }

    // ----------------------------------------------------------------------------------------------------------


    static public int getTypeForSpeed(int unitType)
    {
        int lengthType = 3;

        // Each speed type maps to a concrete per-hour length type: 1, 4, 7 and 8 to miles, 2 and 5
        // to nautical miles, anything else to km. The result is concrete, so getTypeForLength
        // keeps it and speeds never switch to feet or yards.
        switch (unitType)
        {
            case 1:
            case 4:
            case 7:
            case 8:
                lengthType = 4;
                break;

            case 2:
            case 5:
                lengthType = 5;
                break;
        }
        return lengthType;
    }

    // ----------------------------------------------------------------------------------------------------------

    static public String getSpeedUnitAbbreviation(int type)
    {
        String unit = null;

        switch (type)
        {
            case 0:
            case 3:
            case 6:
                unit = VRApplication.getAppContext().getString(R.string.units_kmph);
                break;

            case 1:
            case 4:
            case 7:
            case 8:
                unit = VRApplication.getAppContext().getString(R.string.units_mph);
                break;

            case 2:
            case 5:
                unit = VRApplication.getAppContext().getString(R.string.units_knots);
                break;

        }
        return unit;        
    }

    // ----------------------------------------------------------------------------------------------------------

    /**
     * Returns the value of a speed given in metres per second, in a specified unit.
     * @param inSpeedType the unit to measure speed in
     * @param metresPerSecond the speed as measured in metres per second
     * @return the value of the speed in a specified unit
     */
    public static double convertMetresPerSecondToSpeed(final int inSpeedType, final double metresPerSecond)
    {
        // m/s times 3600 gives metres per hour, which is then converted to that per-hour unit: 10
        // m/s gives 36000 m and so 36 km/h.
        double[] converted = convertMetersToValueAndTypeForLength((metresPerSecond * 3600.0), getTypeForSpeed(inSpeedType));
        return converted[0];
    }

    /**
     * Returns the value of a speed given in a specified unit, in metres per second.
     * @param speedType the unit the speed is given in
     * @param speed the speed in that unit
     * @return the value of the speed in metres per second
     */
    public static double convertSpeedToMetresPerSecond(final int speedType, final double speed)
    {
        // The speed type goes straight to convertLengthToMeters. Example: 36 with type 0 gives
        // 36000 / 3600 = 10 m/s.
        return convertLengthToMeters(speed, speedType)/3600.0;
    }

    public static String writeSpeedMetresPerSecondToString(double metresPerSecond, int unitType, boolean appendUnitString)
    {
        return writeSpeedMetresPerSecondToString(metresPerSecond, unitType, appendUnitString, 1);
    }

    public static String writeSpeedMetresPerSecondToString(double metresPerSecond, int unitType, boolean appendUnitString, int fractionDigits)
    {
        double speed = convertMetresPerSecondToSpeed(unitType, metresPerSecond);

        String unit = getSpeedUnitAbbreviation(unitType);

        NumberFormat numFormat = DecimalFormat.getInstance();
        numFormat.setMaximumFractionDigits(fractionDigits);
        numFormat.setMinimumFractionDigits(fractionDigits);

        return numFormat.format(speed) + (appendUnitString ? (" " + unit) : "");
    }

    // ----------------------------------------------------------------------------------------------------------

    static public double parseDegreesMinutesSeconds(String s)
    {
		// StringTokenizer never returns empty tokens, so empty or delimiter-only input leaves degs
		// null and returns 999.
		StringTokenizer stringtokenizer = new StringTokenizer(s, "\u00B0'\"");
        String degs = stringtokenizer.hasMoreTokens() ? stringtokenizer.nextToken() : null;
        String mins = stringtokenizer.hasMoreTokens() ? stringtokenizer.nextToken() : null;
        String secs = stringtokenizer.hasMoreTokens() ? stringtokenizer.nextToken() : null;

        // 999 marks failure. It lies outside any latitude or longitude, so it cannot collide with
        // a real result.
        double retVal = 999;
        if (degs != null && degs.length() > 0)
        {
            try
            {
                // The integer parser reads only the whole part of the degrees token. Minutes and
                // seconds are always added, so the text is expected unsigned;
                // parseLatLonCoordinates applies the sign afterwards.
                NumberFormat numFormat = NumberFormat.getIntegerInstance();
                retVal = numFormat.parse(degs).intValue();
                if (mins != null && mins.length() > 0)
                {
                    try
                    {
                        double minsval = DecimalFormat.getInstance().parse(mins).doubleValue();

                        retVal += minsval/60.0;
                        if (secs != null && secs.length() > 0)
                        {
                            try
                            {
                                double secsval = DecimalFormat.getInstance().parse(secs).doubleValue();

                                // Example: "51°30'45" gives 51 + 30/60 + 45/3600 = 51.5125.
                                retVal += (secsval/60.0) / 60.0;
                            } catch (ParseException ex)
                            {
                                retVal = 999;
                            } // catch
                        } // secs if
                    } catch (ParseException ex)
                    {
                        retVal = 999;
                    } // catch
                } // mins if
            } catch (ParseException ex)
            {
                retVal = 999;
            } // catch
        } // degs if
        return retVal;
    }

    // ----------------------------------------------------------------------------------------------------------

    static public double parseDegreesDecimalMinutes(String s)
    {
		StringTokenizer stringtokenizer = new StringTokenizer(s, "\u00B0'");
        String degs = stringtokenizer.hasMoreTokens() ? stringtokenizer.nextToken() : null;
        String mins = stringtokenizer.hasMoreTokens() ? stringtokenizer.nextToken() : null;
        double retVal = 999;
        if (degs != null)
        {
            try
            {
                NumberFormat numFormat = NumberFormat.getIntegerInstance();
                retVal = numFormat.parse(degs).intValue();
                if (mins != null)
                {
                    try
                    {
                        double minsval = DecimalFormat.getInstance().parse(mins).doubleValue();

                        retVal += minsval/60.0;
                    } catch (ParseException ex)
                    {
                        retVal = 999;
                    } // catch
                } // mins if
            } catch (ParseException ex)
            {
                retVal = 999;
            } // catch
        } // degs if
        return retVal;
    }

    // ----------------------------------------------------------------------------------------------------------

    static public double parseDecimalDegrees(String s)
    {
        double retVal = 999;
        try
        {
            // NumberFormat.parse(String) reads a leading number and ignores trailing text, so only
            // input without a leading number fails.
            retVal = DecimalFormat.getInstance().parse(s).doubleValue();
        } catch (ParseException ex)
        {
            // 999 marks a parse failure
        } // catch
        return retVal;
    }

    // ----------------------------------------------------------------------------------------------------------

    /**
     * Parse the input latitude and longitude into an easting and northing of the current base coordinate system.
     * @return null if the coordinate type is not a latitude/longitude type or a value could not be parsed
     */
    static public VRDoublePoint parseLatLonCoordinates(final boolean negateLatitude, final String latitude, final boolean negateLongitude, final String longitude, int coordType)
    {
        VRDoublePoint retVal = null;
        if (coordType == 102 ||
            coordType == 101 ||
            coordType == 100)
        {
            retVal = new VRDoublePoint();


            switch (coordType)
            {
                case 100:
                    retVal.x = VRUnits.parseDegreesMinutesSeconds(latitude);
                    retVal.y = VRUnits.parseDegreesMinutesSeconds(longitude);
                    break;
                case 102:
                    retVal.x = VRUnits.parseDegreesDecimalMinutes(latitude);
                    retVal.y = VRUnits.parseDegreesDecimalMinutes(longitude);
                    break;
                case 101:
                    retVal.x = VRUnits.parseDecimalDegrees(latitude);
                    retVal.y = VRUnits.parseDecimalDegrees(longitude);
                    break;
            } // switch


            // 999 is the failure mark from all three parsers; any other value counts as parsed.
            if (retVal.x == 999 || retVal.y == 999)
            {
                retVal = null;// caused an exception
            } else {
                if (negateLatitude)
                {
                    retVal.x = -retVal.x;
                }
                if (negateLongitude)
                {
                    retVal.y = -retVal.y;
                }

                // This can still return null when no convertor is configured.
                retVal = VRUnits.convertLatLongToEN(retVal.x, retVal.y);
            } // exception check


        } // o if
        return retVal;
    } // parseLatLonCoordinates.

    // ----------------------------------------------------------------------------------------------------------

    /**
     * Parse the input UTM coordinates into an easting and northing of the current base coordinate system.
     *
     * @param utmZone
     * @param utmEasting
     * @param utmNorthing
     * @param south true if the northing is given for the southern hemisphere
     * @return null if the coordinate type is not UTM or a value could not be parsed
     */
    static public VRDoublePoint parseUTMCoordinates(String utmZone, String utmEasting, String utmNorthing, boolean south, final int coordType)
    {
        if (coordType != 1000 && coordType != 1001)
        {
            return null;
        }

        VRDoublePoint retVal = new VRDoublePoint();

        try
        {
			NumberFormat format = DecimalFormat.getInstance(); 

			// Both numbers are parsed before the zone, and a failure in either returns null.
			retVal.x = format.parse(utmEasting).doubleValue();
            retVal.y = format.parse(utmNorthing).doubleValue();
        } catch (ParseException ex)
        {
            return null;
        }

		{
			byte utmZoneNumber = 0;
			{
				try
				{
					// Byte.parseByte rejects non-numeric text and values outside -128 to 127, and
					// either case returns null.
					utmZoneNumber = Byte.parseByte(utmZone);
				}
				catch (NumberFormatException ex)
				{
					return null;
				}
			}

			CoordSystem from = new CoordSystem();
			// These are the same datum and projection codes as the 1000/1001 branch of
			// convertCoordinatesForDisplay, so parsing and display agree.
			from.setDatum(coordType == 1000 ? (short) 2 : (short) 11);
			from.setProjection((short) 3);
			from.setUtmZone(utmZoneNumber);

			// This removes the southern false northing, so 6000000 becomes -4000000; it is the
			// inverse of appendUTMString.
			if (south) { retVal.y -= 10000000.0; }

			retVal = VRCoordConvertor.getConvertor().convertENtoEN(retVal.x, retVal.y, from, VRCoordConvertor.getCurrentBaseCoordSystem(), null);
		}

		return retVal;

	}

    // ----------------------------------------------------------------------------------------------------------

    /**
     * Parse the input easting and northing
     * @param eastingTile The tile letters
     * @param eastingText The easting
     * @param northingText The northing
     *
     * @return input coordinates converted into a VRDoublePoint in current projection coordinates.
     */
    static public VRDoublePoint parseGridCoordinates(String eastingTile, String eastingText, String northingText, int coordType)
    {
        if (
			coordType != 10 &&
			coordType != 5 &&
			coordType != 4 &&
			coordType != 3 &&
			coordType != 2 &&
			coordType != 200)
        {
            return null;
        }

        VRDoublePoint retVal = new VRDoublePoint();

        try
        {
            NumberFormat numFormat = DecimalFormat.getInstance();
            retVal.x = numFormat.parse(eastingText).doubleValue();
            retVal.y = numFormat.parse(northingText).doubleValue();

            // The multiplier is the inverse of the divisor in convertCoordinatesForDisplay: "123"
            // at type 3 becomes 12300 within the tile.
            int multiplier = 1;

            if ((coordType == 2)) multiplier = 1000;
            if ((coordType == 3)) multiplier = 100;
            if ((coordType == 4)) multiplier = 10;
    		
            short country = MapSettings.getInstance().getCountry();
            short coordSysType = UserSettings.getInstance().getOverrideCountryCoordType();

            if (coordSysType == 0)
            {
                coordSysType = country;
            }

            int eastingBase = 0;
            int northingBase = 0;

			// Types 10 and 200 carry full eastings and northings, so no tile letters are read and
			// both bases stay 0.
			if (coordType != 10 && coordType != 200)
			{
				if (coordSysType == 2)
				{
	                //Irish tile names are a single letter
	                if ((eastingTile == null) || (eastingTile.length() != 1))
	                    return null;

					// This is the inverse of calculateTileName: 'G' gives index 6, so the easting
					// base is 100000 and the northing base is (4 - 1) * 100000 = 300000.
					int ix = (int)eastingTile.charAt(0) - (int)'A';

	                //there is no 'I' letter in the grid
	                if (ix >= ('J' - 'A')) ix--;

	                //out of bounds?
	                if ((ix < 0)||(ix >=25))
	                    return null;

					eastingBase = (ix % 5) * 100000;
					northingBase = (4 - (ix / 5)) * 100000;
				}
				else
				{
					//British tile names are two letters
	                if ((eastingTile == null) || (eastingTile.length() != 2))
	                    return null;

					// Letters must be upper case, since lower case gives indexes above 24 and
					// returns null. For "SO", S is 18, reduced to 17, and O is 14, reduced to 13.
					int ix = (int)eastingTile.charAt(0)-(int)'A';
	                int iy = (int)eastingTile.charAt(1)-(int)'A';

	                //there is no 'I' letter in the grid
	                if (ix > 7)ix--;
	                if (iy > 7)iy--;

	                //out of bounds?
	                if ((ix < 0)||(ix >=25)||(iy < 0)||(iy >=25))
	                    return null;

	                // Continuing "SO": the easting base is (2 - 2) * 500000 + 3 * 100000 = 300000.
	                // The northing base is (3 - 3) * 500000 + (4 - 2) * 100000 = 200000. Both
	                // match what calculateTileName encodes.
	                eastingBase = ((ix % 5)-2)*500000;
		            northingBase = ((3 - (ix / 5))*500000);
		            eastingBase += ((iy % 5)*100000);
		            northingBase += ((4 - (iy / 5))*100000);
	            } // Not ireland.
			}

                
            retVal.x = eastingBase + (retVal.x * multiplier);
            retVal.y = northingBase + (retVal.y * multiplier);

            // Values entered in the override system or in type 200 are converted back into the map
            // data system and rounded, mirroring getDisplayedTypeAndEN.
            if ((coordSysType != country) || (coordType == 200))
            {
                CoordConvertor coordConvertor = VRCoordConvertor.getConvertor();

                CoordSystem fromBaseMap =
                        coordType == 200
                            ? coordConvertor.getCoordSystem(new VRCoordType(3))
                            : coordConvertor.getCoordSystem(coordSysType);
                CoordSystem fromMapData = coordConvertor.getCoordSystem(country);

                VRDoublePoint tmpPos = coordConvertor.convertENtoENInternal(
                            retVal.x, retVal.y,
                            fromBaseMap, fromMapData, 
                            new VRUTM((byte)0));

                retVal.x = Math.round(tmpPos.x);
                retVal.y = Math.round(tmpPos.y);
            }
        } catch (ParseException ex)
        {
            return null;
        } // catch
        return retVal;
    }

    // ----------------------------------------------------------------------------------------------------------

    static public String writeHoursMinutesSecondsFromMillis(long millis)
    {
        // "%%0%dd" with 2 builds the pattern "%02d".
        final String FORMAT = "%%0%dd";
        int digits = 2;
        String format = String.format(Locale.UK, FORMAT, digits);
        long theSecs = millis/1000;

        String returnVal = "";
        {
            String secs = String.format(format, theSecs % 60);
            String mins = String.format(format, (theSecs % 3600) / 60);
            // Hours do not wrap at 24 and may exceed two digits. Example: 3725000 ms gives
            // "01:02:05".
            String hours = String.format(format, theSecs / 3600);
            returnVal = hours + ":" + mins + ":" + secs;
        }
        return returnVal;
    }

    static public String writeHoursMinutesFromMillis(long millis)
    {
        return DistanceFormatter.writeHoursMinutesFromMillis(millis);
    }

    public static String getNameOfCountry(short country)
    {
        return TranslationUtils.getNameOfCountry(country);
    }

    public static double getSpeedInKph(double metresPerSecond) { return DistanceFormatter.getSpeedInKph(metresPerSecond); }
    public static double getSpeedInMilesPH(double metresPerSecond) { return DistanceFormatter.getSpeedInMilesPH(metresPerSecond); }
    public static double getSpeedInKnots(double metresPerSecond) { return DistanceFormatter.getSpeedInKnots(metresPerSecond); }

    /**
	 *  Translates milliseconds array to seconds array. It always copy
	 * information, will not update milliseconds array. Accuracy is lost in this
	 * process.
	 *  
	 */
	public static double[] convertMillisecondsToSeconds(long[] mss) 
	{
		if (mss == null) return  null;
		
        double[] result = new double[mss.length];

        for (int i = 0; i < result.length; i++) 
		{
			// The integer division happens before the store, so 1999 ms becomes 1.0, not 1.999.
			result[i] = mss[i] / 1000;
		}

		return result;
	}

	static public String timeToText(long ms)
	{
		// Zero and negative durations give an empty string.
		if (ms < 1) { return ""; }
		String ans = "";
		
		long s = (ms/1000) % 60;
		long mins = (ms/(1000*60)) % 60;
		long hours = (ms/(1000*60*60)) % 24;
		// 1000*60*60*24 is 86400000, which stays within int range.
		long days = (ms/(1000*60*60*24));
		
		if (days > 0)
			ans += days + " " + VRApplication.getAppContext().getString(R.string.units_days) + " ";
		if (hours > 0)
			ans += hours + " " + VRApplication.getAppContext().getString(R.string.units_hours) + " ";
		if (mins > 0)
			ans += mins + " " + VRApplication.getAppContext().getString(R.string.units_mins) + " ";
		// Seconds appear only when days, hours and minutes are all zero. So 90500 ms reads as one
		// minute alone, and 500 ms as zero seconds.
		if (ans.equals("")) {
			ans += s + " " + VRApplication.getAppContext().getString(R.string.units_secs) + " ";
		}
		
		return ans.trim();
	}

    public static boolean showTileNameForCoordType(int coordType)
    {
        // This is true for grid types 2 to 5 and also for any unlisted type.
        return coordType != 100 && coordType != 101 && coordType != 102
                && coordType != 10 && coordType != 200
                && coordType != 1000 && coordType != 1001;
    }
}
