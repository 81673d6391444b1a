/*
 * Turns a stored grid position, or a latitude/longitude coordinate, into display text in one of
 * several numbered coordinate types. writeCoordinatesToString drives each path.
 * getDisplayedTypeAndEN picks the type actually shown, falling back to 1000 when the datum or grid
 * bounds do not suit the requested type, and moves the point into the datum's grid.
 * calculateTileName may add a letter prefix, convertCoordinatesForDisplay shortens or reprojects
 * the point for the chosen type, and the append helpers write the numbers. All conversions use the
 * shared convertor from CoordConvertorSingleton, and one VRUTM object is passed into the
 * reprojection and read back afterwards for its zone and band.
 */
package com.normetia.viewranger.utilsandroid;

import android.content.Context;

import com.normetia.viewranger.CoordConvertor;
import com.normetia.viewranger.CoordConvertorSingleton;
import com.normetia.viewranger.CoordSystem;
import com.normetia.viewranger.VR3DDoublePoint;
import com.normetia.viewranger.VRCoordType;
import com.normetia.viewranger.VRCoordinate;
import com.normetia.viewranger.VRDoublePoint;
import com.normetia.viewranger.VRIntegerPoint;
import com.normetia.viewranger.VRUTM;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class CoordinateFormatter {
    /**
     * Produces the numbers that are printed for coordType. Types 100, 101 and 102 become a
     * latitude/longitude pair, types 1000 and 1001 are reprojected, type 200 is converted between
     * convertor types, and any other type is cut down to a shortened grid reference. Types 2 to 5
     * and 10 only need arithmetic. outUTM reaches the convertor only on the 200, 1000 and 1001
     * paths.
     */
    public static VRDoublePoint convertCoordinatesForDisplay(int x, int y, short coordSystem, int coordType, VRUTM outUTM) {
        VRDoublePoint newPos;

        // Type 10 is shown as full easting/northing, so the point is copied unchanged.
        if (coordType == 10) {

            newPos = new VRDoublePoint(x, y);

        } else if (coordType == 200) {

            // Coordinate system 2 maps to convertor type 2, and every other system maps to type 1.
            VRCoordType fromCoordSys = new VRCoordType(coordSystem == 2 ? 2 : 1);
            VRDoublePoint p = CoordConvertorSingleton.getConvertor().convertENtoEN(x, y, (byte) 0, fromCoordSys, new VRCoordType(3), outUTM);
            // Rounds to whole units so that the caller can print the values as integers.
            newPos = new VRDoublePoint(Math.round(p.x), Math.round(p.y));

        } else if (coordType != 100 && coordType != 101 && coordType != 102) {
            if (coordType != 1000 && coordType != 1001) {
                int chunkSize;
                // Any type other than 2, 3 or 4 (for example 5) keeps every digit of the shortened
                // value, because chunkSize is 1.
                if (coordType == 2) chunkSize = 1000;
                else if (coordType == 3) chunkSize = 100;
                else if (coordType == 4) chunkSize = 10;
                else {
                    chunkSize = 1;
                }

                // The same offsets are used by calculateTileName, so the remainder is the position
                // inside one 100000-unit square. Example: x=345678 and y=123456 give 45678 and
                // 23456, and type 3 (chunkSize 100) then gives 456 and 234. Inputs far enough
                // below zero make the sum negative, and then the remainder is negative too.
                x = (x + 1000000) % 100000;
                y = (y + 500000) % 100000;

                x /= chunkSize;
                y /= chunkSize;

                newPos = new VRDoublePoint(x, y);

            } else {
                double xx = x;
                double yy = y;

                // Types 1000 and 1001 are reprojected from the stored system into a freshly built
                // target system. Type 1000 uses datum 2 and type 1001 uses datum 11, and both use
                // projection 3.
                CoordSystem fromSystem = CoordConvertorSingleton.getConvertor().getCoordSystem(coordSystem);

                CoordSystem toSystem = new CoordSystem();
                toSystem.setDatum((coordType != 1000) ? (short) 11 : (short) 2);

                toSystem.setProjection((short) 3);

                newPos = CoordConvertorSingleton.getConvertor().convertENtoEN(xx, yy, fromSystem, toSystem, outUTM);
            }
        } else {
            // Types 100, 101 and 102 fall through to here, and the result may be null when no
            // convertor exists.
            newPos = convertENtoLatLong(x, y, coordSystem);
        }

        return newPos;
    }

    /**
     * Converts easting/northing in the given coordinate system to WGS84 through the shared
     * convertor. When that convertor has not been created, the method returns null instead of
     * converting.
     */
    public static VRDoublePoint convertENtoLatLong(double x, double y, short coordSystem) {
        VRDoublePoint latLong;

        CoordConvertor convertor = CoordConvertorSingleton.getConvertor();

        if (convertor == null) {
            latLong = null;
        } else {
            CoordSystem fromSystem = CoordConvertorSingleton.getConvertor().getCoordSystem(coordSystem);

            latLong = convertor.convertENtoWGS84(x, y, fromSystem);
        }

        return latLong;
    }

    /**
     * Picks the coordinate type that will actually be shown and writes the matching
     * easting/northing into newPos. A null newPos is replaced by a local object, so the caller
     * then gets only the type. For types 2 to 5, 10 and 200, the point is moved into the datum's
     * grid when a conversion is needed. Other types keep x and y unchanged.
     */
    public static int getDisplayedTypeAndEN(int x, int y, short coordSystem, int coordType, short datum, VRDoublePoint newPos) { //may be null
        if (newPos == null) newPos = new VRDoublePoint();

        // A datum of 0 means the point's own coordinate system.
        if (datum == 0) datum = coordSystem;

        //  What conversion do we need to do?
        int outputType = coordType;
        // Grid types 2 to 5 are kept only for datum 1 or 2, and type 200 only for datum 2.
        // Otherwise the result becomes type 1000.
        if (outputType == 2 || outputType == 3 || outputType == 4 || outputType == 5) {
            if (datum != 1 && datum != 2) {
                outputType = 1000;
            }
        } else if (outputType == 200) {
            if (datum != 2) {
                outputType = 1000;
            }
        }

        // Type 200 is converted even when datum equals coordSystem, because its target is
        // convertor type 3 and not the datum.
        if (datum != coordSystem || outputType == 200) {
            if (outputType == 2 || outputType == 3 || outputType == 4 || outputType == 5
                    || outputType == 10 || outputType == 200) {

                CoordConvertor convertor = CoordConvertorSingleton.getConvertor();

                CoordSystem fromSystem = convertor.getCoordSystem(coordSystem);

                CoordSystem toSystem;
                if (outputType == 200)
                    toSystem = convertor.getCoordSystem(new VRCoordType(3));
                else
                    toSystem = convertor.getCoordSystem(datum);

                // A null is passed in place of a VRUTM because no zone is needed on this path.
                VRDoublePoint p = convertor.convertENtoENInternal(x, y, fromSystem, toSystem, null);

                // The bounds test uses truncated values, while the stored values are rounded. When
                // the point is out of bounds, x and y are left in the source grid for the
                // type-1000 path.
                if (outputType == 200
                        || toSystem.bounds.isPointInRect(new VRIntegerPoint((int) p.x, (int) p.y))) {
                    x = (int) Math.round(p.x);
                    y = (int) Math.round(p.y);
                } else {
                    //  Point is out of bounds, fall back to type 1000
                    outputType = 1000;
                }
            }
        }

        //  Now fill in the location and return the type
        newPos.set(x, y);
        // Example: type 3 with datum 5 returns 1000 at once, and newPos gets the unchanged x and
        // y.
        return outputType;
    }

    /**
     * Handles a latitude/longitude coordinate. It uses the same type fallback rules as the grid
     * overload, but it always projects the coordinate into the target grid, because there is no
     * source grid to keep. A datum of 0 is not replaced here.
     */
    public static int getDisplayedTypeAndEN(VRCoordinate coordinate, int coordType, short datum, VRDoublePoint outPoint) { //may be null
        if (outPoint == null) {
            outPoint = new VRDoublePoint();
        }

        //  What conversion do we need to do?
        int outputType = coordType;
        if (outputType == 2 || outputType == 3 || outputType == 4 || outputType == 5) {
            if (datum != 1 && datum != 2) {
                outputType = 1000;
            }
        } else if (outputType == 200) {
            if (datum != 2) {
                outputType = 1000;
            }
        }

        CoordConvertor coordConv = CoordConvertorSingleton.getConvertor();
        CoordSystem toSystem;
        // Type 200 targets convertor type 3, and every other type targets the grid of the datum.
        if (outputType == 200) {
            toSystem = coordConv.getCoordSystem(new VRCoordType(3));
        } else {
            toSystem = coordConv.getCoordSystem(datum);
        }

        VRDoublePoint p = coordConv.convertLatLongToEN(coordinate.getLatitude(), coordinate.getLongitude(), toSystem);

        // outPoint holds the point in the datum's grid; out of bounds, type 1000 is made from it.
        outPoint.x = (int) Math.round(p.x);
        outPoint.y = (int) Math.round(p.y);
        // Type 200 skips the bounds test, so it is never replaced by 1000 at this step.
        if (outputType != 200 && !toSystem.bounds.isPointInRect(new VRIntegerPoint((int) p.x, (int) p.y))) {
            //  Point is out of bounds, fall back to type 1000
            outputType = 1000;
        }

        return outputType;
    }

    /**
     * Writes a degrees, minutes and seconds value, with seconds to one decimal place and no sign.
     * For example, 3.5 gives "3° 30' 0.0" with spaces and "3°30'0.0" without. Precision 1 lets
     * seconds above 59.9 roll over into the next minute.
     */
    public static void appendDegreesMinuteSecondString(StringBuilder sb, double value, boolean includeSpace) {
        VR3DDoublePoint degrees = CoordinateFormatter.convertToDegreesMinsSecs(value, 1);

        // DecimalFormat.getInstance follows the default locale, so the decimal separator can be a
        // comma.
        NumberFormat formatter = DecimalFormat.getInstance();
        formatter.setMinimumIntegerDigits(1);
        formatter.setMinimumFractionDigits(1);
        formatter.setMaximumFractionDigits(1);

        sb.append((int) degrees.x);
        sb.append("\u00B0");
        if (includeSpace) {
            sb.append(" ");
        }
        sb.append((int) degrees.y);
        sb.append("\'");
        if (includeSpace) {
            sb.append(" ");
        }
        sb.append(formatter.format(degrees.z));
    }

    /**
     * Writes degrees and decimal minutes, with minutes to three decimal places. For example, 10.5
     * gives "10° 30.000'" when includeDegreesSuperscript is true. That flag adds only a space
     * after the degree sign. The sign is dropped, because callers print N/S/E/W separately.
     */
    public static void appendDegreesDecimalMinutesString(StringBuilder sb, double value, boolean includeDegreesSuperscript) {
        VRDoublePoint degrees = CoordinateFormatter.convertToDegreesMins(value, 3);

        NumberFormat formatter = DecimalFormat.getInstance();
        formatter.setMinimumIntegerDigits(1);
        formatter.setMinimumFractionDigits(3);
        formatter.setMaximumFractionDigits(3);

        sb.append((int) degrees.x);
        sb.append("\u00B0");
        if (includeDegreesSuperscript) {
            sb.append(" ");
        }
        sb.append(formatter.format(degrees.y));
        sb.append("\'");
    }

    /**
     * Writes the absolute value with exactly five decimal places, in the default locale's format.
     * For example, -1.25 gives "1.25000", and the caller supplies the hemisphere letter.
     */
    public static void appendDecimalDegreesString(StringBuilder sb, double value) {
        NumberFormat formatter = DecimalFormat.getInstance();
        formatter.setMinimumIntegerDigits(1);
        formatter.setMinimumFractionDigits(5);
        formatter.setMaximumFractionDigits(5);

        sb.append(formatter.format((value >= 0) ? value : value * -1));

    }

    /**
     * Writes a shortened grid number padded or cut to exactly numToShow integer digits, with no
     * grouping. Padding turns 45 into "045" for 3 digits. When a value has more digits,
     * NumberFormat drops the high-order ones, so 45678 gives "678".
     */
    public static void appendNGShortenedString(StringBuilder sb, double value, int numToShow) {
        NumberFormat nf = NumberFormat.getInstance();
        nf.setGroupingUsed(false);
        nf.setParseIntegerOnly(true);
        nf.setMinimumIntegerDigits(numToShow);
        nf.setMaximumIntegerDigits(numToShow);

        sb.append(nf.format(value));
    }

    /**
     * When isXCoord is true, a negative value is moved up by 10000000 before it is truncated, so
     * -1234567 prints as 8765433. writeCoordinatesToString passes true with the y value, which is
     * then followed by the north/south label.
     */
    public static void appendUTMString(StringBuilder sb, double value, boolean isXCoord) {
        if (isXCoord) {
            if (value < 0) value += 10000000.0;
        }
        sb.append((int) value);
    }

    /**
     * Builds the full display string for a grid position. The order of calls matters: first pick
     * the shown type and the datum-grid point, then optionally add the tile letters from that
     * point, then reduce or reproject it, and finally format it by type. An unknown type leaves
     * only the optional tile name.
     */
    public static String writeCoordinatesToString(Context context, int x, int y, short coordSystem, int coordType, short datum, boolean includeTileName) {
        VRDoublePoint displayCoord = new VRDoublePoint();

        coordType = getDisplayedTypeAndEN(x, y, coordSystem, coordType, datum, displayCoord);

        StringBuilder sb = new StringBuilder();

        // Tile letters are built from the point before it is shortened, because calculateTileName
        // needs the full easting and northing.
        if (includeTileName && showTileNameForCoordType(coordType)) {
            String tileName = CoordinateFormatter.calculateTileName((int) displayCoord.x, (int) displayCoord.y, coordSystem, datum);
            if (tileName != null) {

                sb.append(tileName);
                sb.append(' ');
            }
        }

        final VRUTM outUTM = new VRUTM((byte) 0);

        // Type 200 is already converted by getDisplayedTypeAndEN, so running
        // convertCoordinatesForDisplay as well would convert it a second time.
        if (coordType != 200)
            displayCoord.set(convertCoordinatesForDisplay((int) displayCoord.x, (int) displayCoord.y, coordSystem, coordType, outUTM));

        if (coordType == 100) {
            // The x value carries latitude and the y value carries longitude here, so each sign
            // picks the hemisphere label.
            sb.append(context.getString((displayCoord.x >= 0) ? R.string.coordinates_north : R.string.coordinates_south));
            CoordinateFormatter.appendDegreesMinuteSecondString(sb, displayCoord.x, true);
            sb.append(" ");
            sb.append(context.getString((displayCoord.y >= 0) ? R.string.coordinates_east : R.string.coordinates_west));
            CoordinateFormatter.appendDegreesMinuteSecondString(sb, displayCoord.y, true);
        } else if (coordType == 102) {
            sb.append(context.getString((displayCoord.x >= 0) ? R.string.coordinates_north : R.string.coordinates_south));
            CoordinateFormatter.appendDegreesDecimalMinutesString(sb, displayCoord.x, true);
            sb.append(" ");
            sb.append(context.getString((displayCoord.y >= 0) ? R.string.coordinates_east : R.string.coordinates_west));
            CoordinateFormatter.appendDegreesDecimalMinutesString(sb, displayCoord.y, true);
        } else if (coordType == 101) {
            sb.append(context.getString((displayCoord.x >= 0) ? R.string.coordinates_north : R.string.coordinates_south));
            CoordinateFormatter.appendDecimalDegreesString(sb, displayCoord.x);
            sb.append(" ");
            sb.append(context.getString((displayCoord.y >= 0) ? R.string.coordinates_east : R.string.coordinates_west));
            CoordinateFormatter.appendDecimalDegreesString(sb, displayCoord.y);
        } else if (coordType == 5) {
            CoordinateFormatter.appendNGShortenedString(sb, displayCoord.x, 5);
            sb.append(" ");
            CoordinateFormatter.appendNGShortenedString(sb, displayCoord.y, 5);
        } else if (coordType == 4) {
            CoordinateFormatter.appendNGShortenedString(sb, displayCoord.x, 4);
            sb.append(" ");
            CoordinateFormatter.appendNGShortenedString(sb, displayCoord.y, 4);
        } else if (coordType == 3) {
            CoordinateFormatter.appendNGShortenedString(sb, displayCoord.x, 3);
            sb.append(" ");
            CoordinateFormatter.appendNGShortenedString(sb, displayCoord.y, 3);
        } else if (coordType == 2) {
            CoordinateFormatter.appendNGShortenedString(sb, displayCoord.x, 2);
            sb.append(" ");
            CoordinateFormatter.appendNGShortenedString(sb, displayCoord.y, 2);
        } else if (coordType == 10 || coordType == 200) {
            sb.append((int) displayCoord.x);
            sb.append(" ");
            sb.append((int) displayCoord.y);
        } else if (coordType == 1000 || coordType == 1001) {
            // The zone and band come from outUTM, which the reprojection in
            // convertCoordinatesForDisplay received, so this branch depends on that call having
            // run.
            sb.append(outUTM.getZone());
            sb.append(outUTM.getBand());
            sb.append(" ");
            CoordinateFormatter.appendUTMString(sb, displayCoord.x, false);
            sb.append(context.getString(R.string.coordinates_east));
            sb.append(" ");
            CoordinateFormatter.appendUTMString(sb, displayCoord.y, true);
            sb.append(context.getString((displayCoord.y >= 0) ? R.string.coordinates_north : R.string.coordinates_south));
        }

        return sb.toString();
    }

    /**
     * Builds the display string for a latitude/longitude coordinate. It follows the same steps as
     * the grid overload, but datum serves as both the source system and the tile datum. The point
     * has already been projected into that datum's grid.
     */
    public static String writeCoordinatesToString(Context context, VRCoordinate coordinate, int coordType, short datum, boolean includeTileName) {
        VRDoublePoint displayCoord = new VRDoublePoint();

        coordType = getDisplayedTypeAndEN(coordinate, coordType, datum, displayCoord);

        StringBuilder sb = new StringBuilder();

        if (includeTileName && showTileNameForCoordType(coordType)) {
            String tileName = CoordinateFormatter.calculateTileName((int) displayCoord.x, (int) displayCoord.y, datum, datum);

            sb.append(tileName);
            sb.append(' ');
        }

        final VRUTM outUTM = new VRUTM((byte) 0);

        if (coordType != 200) {
            // datum is passed as the source system, because getDisplayedTypeAndEN projected the
            // point into the datum's grid.
            displayCoord.set(convertCoordinatesForDisplay((int) displayCoord.x, (int) displayCoord.y, datum, coordType, outUTM));
        }

        if (coordType == 100) {
            sb.append(context.getString((displayCoord.x >= 0) ? R.string.coordinates_north : R.string.coordinates_south));
            CoordinateFormatter.appendDegreesMinuteSecondString(sb, displayCoord.x, true);
            sb.append(" ");
            sb.append(context.getString((displayCoord.y >= 0) ? R.string.coordinates_east : R.string.coordinates_west));
            CoordinateFormatter.appendDegreesMinuteSecondString(sb, displayCoord.y, true);
        } else if (coordType == 102) {
            sb.append(context.getString((displayCoord.x >= 0) ? R.string.coordinates_north : R.string.coordinates_south));
            CoordinateFormatter.appendDegreesDecimalMinutesString(sb, displayCoord.x, true);
            sb.append(" ");
            sb.append(context.getString((displayCoord.y >= 0) ? R.string.coordinates_east : R.string.coordinates_west));
            CoordinateFormatter.appendDegreesDecimalMinutesString(sb, displayCoord.y, true);
        } else if (coordType == 101) {
            sb.append(context.getString((displayCoord.x >= 0) ? R.string.coordinates_north : R.string.coordinates_south));
            CoordinateFormatter.appendDecimalDegreesString(sb, displayCoord.x);
            sb.append(" ");
            sb.append(context.getString((displayCoord.y >= 0) ? R.string.coordinates_east : R.string.coordinates_west));
            CoordinateFormatter.appendDecimalDegreesString(sb, displayCoord.y);
        } else if (coordType == 5) {
            CoordinateFormatter.appendNGShortenedString(sb, displayCoord.x, 5);
            sb.append(" ");
            CoordinateFormatter.appendNGShortenedString(sb, displayCoord.y, 5);
        } else if (coordType == 4) {
            CoordinateFormatter.appendNGShortenedString(sb, displayCoord.x, 4);
            sb.append(" ");
            CoordinateFormatter.appendNGShortenedString(sb, displayCoord.y, 4);
        } else if (coordType == 3) {
            CoordinateFormatter.appendNGShortenedString(sb, displayCoord.x, 3);
            sb.append(" ");
            CoordinateFormatter.appendNGShortenedString(sb, displayCoord.y, 3);
        } else if (coordType == 2) {
            CoordinateFormatter.appendNGShortenedString(sb, displayCoord.x, 2);
            sb.append(" ");
            CoordinateFormatter.appendNGShortenedString(sb, displayCoord.y, 2);
        } else if (coordType == 10 || coordType == 200) {
            sb.append((int) displayCoord.x);
            sb.append(" ");
            sb.append((int) displayCoord.y);
        } else if (coordType == 1000 || coordType == 1001) {
            sb.append(outUTM.getZone());
            sb.append(outUTM.getBand());
            sb.append(" ");
            CoordinateFormatter.appendUTMString(sb, displayCoord.x, false);
            sb.append(context.getString(R.string.coordinates_east));
            sb.append(" ");
            CoordinateFormatter.appendUTMString(sb, displayCoord.y, true);
            sb.append(context.getString((displayCoord.y >= 0) ? R.string.coordinates_north : R.string.coordinates_south));
        }

        return sb.toString();
    }


    /**
     * Builds grid letters for a point, or returns null when the second branch finds the point
     * outside its 4-by-5 grid. Letters count from char code 65 in rows of five, top row first.
     */
    public static String calculateTileName(int x, int y, short coordSystem, short datum) {
        String tileName = null;

        // Datum 0 falls back to coordSystem. Every system except 2 gets two letters, and system 2
        // gets one.
        if ((datum != 0 ? datum : coordSystem) != 2) {
            x += 1000000;
            int superTileX = x / 500000;

            y += 500000;
            // The first letter comes from 500000-unit squares and the second from 100000-unit
            // squares within them. Example: x=345678 and y=123456 shift to 1345678 and 623456.
            // That gives superTileX 2 and superTileY 4, so the code is 20+2+65-5=82, which becomes
            // 83 'S' after the skip.
            int superTileY = 5 - (y / 500000);

            int superChar = 65;

            int superCode = (superTileY * 5) + superTileX + superChar - 5;

            // skip over I
            if (superCode > 72) {
                superCode++;
            }

            char leftChar = (char) superCode;

            int smallTileX = x % 500000;
            smallTileX /= 100000;

            // In the same example, smallTileX is 3 and the row is 4-1=3. The code is 15+3+65=83,
            // which becomes 84 'T', so the name is "ST".
            superTileY = 4 - ((y % 500000) / 100000);

            superCode = (superTileY * 5) + smallTileX + superChar;

            // skip over I
            if (superCode > 72) {
                superCode++;
            }

            char rightChar = (char) superCode;

            // A letter outside 'A' to 'Z' turns both letters into spaces, so the result is still
            // two characters long.
            if (leftChar < 65 || leftChar > 90 || rightChar < 65 || rightChar > 90) {
                leftChar = ' ';
                rightChar = ' ';
            }

            tileName = String.copyValueOf(new char[]{leftChar, rightChar});

        } else {

            // Example: x=345678 and y=123456 give column 3 and row 4-1=3. The code is 83, which
            // becomes 84 'T' after the skip.
            int superTileX = x / 100000;

            int superTileY = 4 - (y / 100000);

            if (superTileX >= 0 && superTileX <= 3 && superTileY >= 0 && superTileY <= 4) {
                int superChar = 65;

                int superCode = (superTileY * 5) + superTileX + superChar;

                // skip over I
                if (superCode > 72) {
                    superCode++;
                }

                char mainChar = (char) superCode;

                tileName = String.copyValueOf(new char[]{mainChar});
            }
        }

        return tileName;
    }

    /**
     * Splits the absolute value into whole degrees, whole minutes and seconds. Seconds above the
     * precision limit roll over. For example, 10.99999 gives 59 minutes and about 59.96 seconds,
     * which becomes 60 minutes and then 11 degrees, 0 minutes and 0 seconds.
     */
    public static VR3DDoublePoint convertToDegreesMinsSecs(double value, int digitsPrecision) {
        VR3DDoublePoint result;

        double absValue = Math.abs(value);

        double secsPerMinute = 60;
        double secsPerDegree = 3600;

        int degPart = (int) Math.floor(absValue);
        int minPart = (int) Math.floor((absValue - degPart) * secsPerMinute);
        double secPart = ((absValue - degPart) - minPart / secsPerMinute) * secsPerDegree;

        boolean maxSecs;

        // Precision 1 rolls over above 59.9 seconds. Any other precision rolls over above 59.99.
        if (digitsPrecision == 1) {
            maxSecs = secPart > 59.9;
        } else {
            maxSecs = secPart > 59.99;
        }

        if (maxSecs) {
            minPart++;
            secPart = 0;
        } else if (secPart < 0) {
            secPart = 0;
        }

        // The minutes can reach 60 only after the rollover above. Carrying into degrees keeps them
        // in the range 0 to 59.
        if (minPart >= 60) {
            degPart++;
            minPart -= 60;
        }

        result = new VR3DDoublePoint(degPart, minPart, secPart);

        return result;
    }

    /**
     * Splits the absolute value into whole degrees and fractional minutes. Minutes at or above the
     * limit roll over into the next degree. For example, 10.99999 gives 59.9994 minutes, which
     * becomes 11 degrees and 0 minutes.
     */
    public static VRDoublePoint convertToDegreesMins(double value, int digitsPrecision) {

        VRDoublePoint result;

        double absValue = Math.abs(value);

        double minsPerDegree = 60;

        int degPart = (int) Math.floor(absValue);
        double minPart = (absValue - degPart) * minsPerDegree;

        boolean maxMins;

        // Precision 3 rolls over at 59.999 minutes. Any other precision rolls over at 59.9999.
        if (digitsPrecision == 3) {
            maxMins = minPart >= 59.999;
        } else {
            maxMins = minPart >= 59.9999;
        }

        if (maxMins) {
            degPart++;
            minPart = 0;
        } else if (minPart < 0) {
            minPart = 0;
        }

        result = new VRDoublePoint(degPart, minPart);

        return result;
    }

    /**
     * Tile letters are shown for every type except those listed, so types 2 to 5, for example, get
     * them.
     */
    public static boolean showTileNameForCoordType(int type) {
        boolean canShowTileNames = type != 100
                && type != 101
                && type != 102
                && type != 10
                && type != 200
                && type != 1000
                && type != 1001;

        return canShowTileNames;
    }
}
