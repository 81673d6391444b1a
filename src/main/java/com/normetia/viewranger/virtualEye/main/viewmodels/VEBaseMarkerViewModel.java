/*
 * Builds and refreshes the state behind an on-screen label for one map object as the user moves.
 * The static create picks a subclass from the object's class, annotation type and route. Each call
 * to updateUserPos recomputes distance, bearings and a spherical position, rebuilds the title and
 * the distance subtitle, and measures the label again when a text length changes. Fields are
 * public and read by callers, and dirty latches true on any text change. Subclasses override the
 * altitude lookup, alignment, rotation, size and importance.
 */
package com.normetia.viewranger.virtualEye.main.viewmodels;

import android.content.Context;

import com.normetia.viewranger.VRCoordinate;
import com.normetia.viewranger.VRMath;
import com.normetia.viewranger.coord.VRUnits;
import com.normetia.viewranger.heightmap.HeightProvider;
import com.normetia.viewranger.overlay.VRBaseObject;
import com.normetia.viewranger.overlay.VRMapAnnotation;
import com.normetia.viewranger.overlay.VRUserMarkerPoint;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.virtualEye.main.VELabelView;
import com.normetia.viewranger.virtualEye.main.VESphericalMaths;

import org.rajawali3d.math.vector.Vector3;

public class VEBaseMarkerViewModel<T extends VRBaseObject> {
    public T object;
    public double distance;
    public double bearingFromNorth;
    public double bearingFromBottom;
    public Vector3 SphericalCoord;
    /**
     * NaN means the terrain height is not known yet; updateUserPos requests it only while it stays
     * NaN, so a NaN result is requested again on the next update.
     */
    public double mapAltitude = Double.NaN;
    public String titleString;
    public String subTitleString;

    public boolean dirty = false;

    /**
     * -1 means the label has not been measured, which makes the first updateUserPos call measure
     * it.
     */
    public int viewWidth = -1;
    public int viewHeight = -1;
    public int viewBitmapWidth = -1;
    public int viewBitmapHeight = -1;


    public VEBaseMarkerViewModel(Context context, T object) {
        this.object = object;
    }

    /**
     * Annotation types 2, 1 and 3 get the place, peak and water view models; other annotation
     * types, user marker points without a route and any other object get this base class.
     */
    public static VEBaseMarkerViewModel create(Context context, VRBaseObject object) {
        if (object instanceof VRMapAnnotation) {
            VRMapAnnotation mapAnnotation = ((VRMapAnnotation)object);
            if (mapAnnotation.getType() == 2) {
                return new VEPlaceMarkerViewModel(context, mapAnnotation);
            } else if (mapAnnotation.getType() == 1) {
                return new VEPeakMarkerViewModel(context, mapAnnotation);
            } else if (mapAnnotation.getType() == 3) {
                return new VEWaterMarkerViewModel(context, mapAnnotation);
            }
        }
        if (object instanceof VRUserMarkerPoint) {
            if (object.getRoute()!=null){
                return new VERouteWaypointMarkerViewModel(context, (VRUserMarkerPoint)object);
            }
        }
        return new VEBaseMarkerViewModel(context, object);
    }

    public boolean updateUserPos(VRCoordinate userPos, Vector3 groundRotation, double userAlt) {
        VRCoordinate objCoord = object.getCoordinate();
        double bearing = Math.toRadians(userPos.getBearingTo(objCoord));
        distance = object.getCoordinate().distanceTo(userPos);

        if (Double.isNaN(mapAltitude)) {
            updateAltitude(objCoord);
        }

        if (!Double.isNaN(mapAltitude) && !Double.isNaN(userAlt)) {
            double deltaAlt = mapAltitude - userAlt;
            // Elevation angle of the marker seen from the user: a marker 100 above the user at
            // distance 1000 gives atan(0.1), about 0.0997 radians.
            bearingFromBottom = Math.atan(deltaAlt / distance);
        } else {
            bearingFromBottom = 0;
        }

        bearingFromNorth = VRMath.cap_to_0_to_2pi(bearing);
        SphericalCoord = VESphericalMaths.getSpherical(userPos, object.getCoordinate(), groundRotation, mapAltitude);

        boolean isDirty = false;
        // set when the label size may have changed and has to be measured again
        boolean needsLayout = false;
        String titleStr;
        // Route waypoints use the name with fallback, objects without a route use their plain
        // name, and any other object on a route gets an empty title.
        if (object instanceof VRUserMarkerPoint && object.getRoute() != null) {
            titleStr = object.getNameWithFallback();
        } else if (object.getRoute() == null) {
            titleStr = object.getName();
        } else {
            titleStr = "";
        }
        // Names over 40 characters keep their first 36, trimmed, plus an ellipsis, so a
        // 50-character name ends up at most 37 characters long.
        if (titleStr != null && titleStr.length() > 40) {
            titleStr = titleStr.substring(0, 36).trim() + '…';
        }
        if (titleString == null || !titleString.equals(titleStr)) {
            // Only a change in length forces a new measurement; a different title of the same
            // length keeps the previous label size.
            needsLayout = titleString == null || titleString.length() != titleStr.length();
            titleString = titleStr;
            isDirty = true;
        }

        // Index 0 holds the distance in the user's length unit and index 1 holds the unit code.
        double[] subTitleReal = VRUnits.convertMetersToValueAndTypeForLength(distance, UserSettings.getInstance().getLengthType());
        String subTitleUnit = VRUnits.getLengthUnitAbbreviation((int)subTitleReal[1]);
        // Doubling, rounding and halving snaps to the nearest half: 2.3 becomes 4.6, which rounds
        // to 5, so integerPart is 2, and for unit codes 3 to 5 the odd 5 adds ½ to read 2½.
        double subTitleVal = subTitleReal[0] * 2;
        int integerPart = (int)Math.floor(Math.round(subTitleVal) / 2.);

        String subTitleVulgar;
        if ((subTitleReal[1] == 3.0 ||
                subTitleReal[1] == 4.0 ||
                subTitleReal[1] == 5.0) && (int)Math.round(subTitleVal) % 2 == 1) {
            subTitleVulgar = "½";
        } else {
            subTitleVulgar = "";
        }

        // The integer is left out only when it is 0 and a half is shown, so 0.4 in such a unit
        // reads ½ rather than 0½; a six-per-em space then separates the unit.
        String tempStrSubTitle = (integerPart != 0 || subTitleVulgar.isEmpty()) ? "" + integerPart : "";
        tempStrSubTitle += subTitleVulgar + "\u2006" + subTitleUnit;

        if (subTitleString == null || !subTitleString.equals(tempStrSubTitle)) {
            if (subTitleString == null || subTitleString.length() != tempStrSubTitle.length()) {
                needsLayout = true;
            }
            subTitleString = tempStrSubTitle;
            isDirty = true;
        }
        // A negative viewWidth forces the first measurement even when no text length changed.
        if (needsLayout || viewWidth < 0)
        {
            VELabelView tempView = new VELabelView();
            tempView.setName(titleString, subTitleString);
            tempView.setIconFromObject(object);

            viewWidth = tempView.getLabelWidth();
            viewHeight = tempView.getLabelHeight();
            int anchorX = viewWidth / 2;
            int anchorY = viewHeight / 2;
            // Raising 2 to a whole exponent makes each bitmap side a power of two.
            viewBitmapWidth = (int)Math.ceil(Math.pow(2,Math.ceil(VRMath.logBase2(viewWidth))));
            viewBitmapHeight = (int)Math.ceil(Math.pow(2,Math.ceil(VRMath.logBase2(viewHeight))));
        }
        // Nothing in this class sets dirty back to false, while the return value reports only this
        // call's changes.
        if (isDirty) {
            dirty = isDirty;
        }
        return isDirty;
    }

    protected void updateAltitude(VRCoordinate objCoord) {
        mapAltitude = HeightProvider.getInstance().getHeightBlocking(objCoord, true);
    }

    public int getHorizontalAlignment() {
        return 1;
    }

    public int getVerticalAlignment() {
        return 1;
    }

    public boolean isVisibilityEnforced() {
        // Returns false only for map annotations; every other object, and a null object, counts as
        // enforced.
        return object == null || !((object instanceof VRMapAnnotation));
    }

    public double getImportance() {
        // Nearer markers rank higher: distance 500 gives -500, which beats -2000 for distance
        // 2000.
        return -distance;
    }

    public double getSize() {
        // Type 1 annotations use the terrain altitude, other annotations use prominence field 0
        // with NaN mapped to 0, and non-annotations have size 0.
        if (object != null && object instanceof VRMapAnnotation) {
            if (((VRMapAnnotation) object).getType() == 1) {
                return mapAltitude;
            }
            double size;
            size = ((VRMapAnnotation) object).getProminenceField(0);
            if (Double.isNaN(size)) {
                return 0;
            }
            return size;
        }
        return 0;
    }


    public float getRotation() {
        return 45f;
    }
}
