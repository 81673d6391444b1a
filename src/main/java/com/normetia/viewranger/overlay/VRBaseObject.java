/*
 * Holds one map object's bounding rectangle in a national grid, its name, POI id, route category
 * and difficulty, and a byte of status bits. Loading goes through readBoundsFromFile for the
 * rectangle and readFromFile for the id and name, and readAhead skips a record without decoding
 * it. Position is kept twice: m_position in the grid of mPositionCountry, and optionally
 * m_positionOriginal in mPositionOriginalCountry. The coordinate getters prefer the original
 * whenever both of its parts are set. The ISNEW and NEEDSUPLOAD bits record sync state, and
 * setNew, setSynced and setLocallyModified change them after calling
 * VRObjectEditor.resetObjectStatusCount.
 */
package com.normetia.viewranger.overlay;

import android.text.Html;
import android.text.Spanned;
import android.text.SpannedString;

import com.normetia.viewranger.HasCoordinate;
import com.normetia.viewranger.MemoryKeyValueStore;
import com.normetia.viewranger.VRCoordinate;
import com.normetia.viewranger.VRCoordinateRect;
import com.normetia.viewranger.VRENCoordinate;
import com.normetia.viewranger.VRIntegerPoint;
import com.normetia.viewranger.VRRectangle;
import com.normetia.viewranger.VRVrcFileUtils;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.map.VRMapViewState;
import com.normetia.viewranger.mapobjects.INavigableMapObject;
import com.normetia.viewranger.mapobjects.MapObject;
import com.normetia.viewranger.settings.MapSettings;
import com.normetia.viewranger.utils.WeirdMLUtils;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Vector;

import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;

public class VRBaseObject implements Comparable<VRBaseObject>, HasCoordinate, INavigableMapObject {
    protected short mPositionCountry = -1; // -1 means not set

    /**
     * Kept outside my_flags, so getFlags and setFlags neither carry nor reset the deleted state.
     */
    private boolean mDeleted = false;

    protected String my_icon_name;

    // object bounds in the grid of mPositionCountry
    protected VRRectangle m_position;
    // original bounds before any country conversion
    protected VRRectangle m_positionOriginal = null;
    protected short mPositionOriginalCountry = -1; // -1 means not set

    protected int my_route_category_id = 0;
    protected int my_route_difficulty_id = -1;

    protected int my_poiid = 0;

    protected long my_last_modified_time = 0;
    public MemoryKeyValueStore mProperties;

    private boolean mFlagMakePublic = false;

    protected String my_name = null;

    /**
     * Each constant is one bit of my_flags, so bits combine; a new, hidden object holds 0x01 |
     * 0x04 = 0x05.
     */
    static final byte OBJ_FLAG_ISNEW = (byte) 0x01;
    static final byte OBJ_FLAG_HIDDEN = (byte) 0x04;
    static final byte OBJ_FLAG_UNKNOWN_TYPE = (byte) 0x08;
    protected static final byte OBJ_FLAG_NEEDSUPLOAD = (byte) 0x20;
    /**
     * Exposed whole through getFlags and setFlags, so setFlags replaces every bit at once,
     * including hidden, system-POI and sync bits.
     */
    protected byte my_flags = 0;

    protected byte my_runtime_flags;

    /**
     * Always allocates a rectangle, so m_position is non-null after any constructor; the public
     * constructors chain here and then fill it in place with setRect.
     */
    protected VRBaseObject() {
        m_position = new VRRectangle();
    }

    public VRBaseObject(VRRectangle l) {
        this();
        m_position.setRect(l);
    }

    /**
     * A point becomes a rectangle with equal corners, so its center is the point itself.
     */
    public VRBaseObject(VRIntegerPoint p) {
        this();
        m_position.setRect(p.x, p.y, p.x, p.y);
    }

    /**
     * Reads the POI id as an int only for file version 22 and later, then the name string; for
     * older versions my_poiid keeps its current value.
     */
    public void readFromFile(FileChannel inputChannel, ByteBuffer buffer, int fileVersion, boolean dontReadPointData) throws IOException {
        if (fileVersion >= 22)
            my_poiid = VRVrcFileUtils.readInt(inputChannel, buffer);

        my_name = VRVrcFileUtils.readString(inputChannel, buffer);
    }


    /**
     * Fills this object's own m_position in place rather than replacing it.
     */
    public void readBoundsFromFile(FileChannel inputChannel, ByteBuffer buffer, int fileVersion) throws IOException {
        readBoundsFromFile(inputChannel, buffer, fileVersion, this.m_position);
    }

    /**
     * Reads four ints in the order left, right, bottom, top, which must match the file layout.
     * Before version 9 each is divided by 10 with integer division truncating toward zero, e.g.
     * 12345 becomes 1234 and -15 becomes -1.
     */
    public static void readBoundsFromFile(FileChannel inputChannel, ByteBuffer buffer, int fileVersion, VRRectangle outPosition) throws IOException {
        outPosition.left = VRVrcFileUtils.readInt(inputChannel, buffer);
        outPosition.right = VRVrcFileUtils.readInt(inputChannel, buffer);
        outPosition.bottom = VRVrcFileUtils.readInt(inputChannel, buffer);
        outPosition.top = VRVrcFileUtils.readInt(inputChannel, buffer);
        // older file versions store coordinates scaled by 10
        if (fileVersion < 9) {
            outPosition.left /= 10;
            outPosition.right /= 10;
            outPosition.top /= 10;
            outPosition.bottom /= 10;
        }
    }

    /**
     * Skips a record: for version 22 and later it first jumps a 4-byte field, then reads a length
     * and advances by it from the position after that read. At position 100 with version 22 and
     * length 50, it moves to 104 and ends at 158, if readInt consumes four bytes.
     */
    public static void readAhead(FileChannel inputChannel, ByteBuffer buffer, int fileVersion) throws IOException {
        long startPos = inputChannel.position();
        if (fileVersion >= 22) inputChannel.position(startPos + 4);

        int bytesToSkip = VRVrcFileUtils.readInt(inputChannel, buffer);
        inputChannel.position(inputChannel.position() + bytesToSkip);
    }

    public VRRectangle getBounds() {
        return m_position;
    }

    /**
     * Reprojects only when the grid differs from the target. Bounds come from getCoordinateBounds,
     * which prefers the original rectangle, so repeated conversions start from the original when
     * one is set. The original rectangle and its country are left untouched.
     */
    public void convertCoordinatesIfNecessary(short convertCoordinatesTo) {
        if (getGridPositionCoordType() != convertCoordinatesTo) {
            m_position.setRect(getCoordinateBounds().getENRect(convertCoordinatesTo));
            setGridPositionCoordType(convertCoordinatesTo);
        }
    }

    public VRCoordinateRect getCoordinateBounds() {
        // Both parts are required; clearPositionOriginal resets only the country, and that alone
        // makes this fall back to m_position.
        if (m_positionOriginal != null && mPositionOriginalCountry != -1) {
            // original, if exists, is probably the way to go
            return new VRCoordinateRect(m_positionOriginal, mPositionOriginalCountry);
        }
        return new VRCoordinateRect(m_position, mPositionCountry);
    }

    /**
     * Stores the caller's rectangle itself, unlike the constructors' setRect, so later changes to
     * that rectangle move this object; null is accepted.
     */
    public void setBounds(VRRectangle rect) {
        m_position = rect;
    }

    public void setName(String p_name) {
        my_name = p_name;
    }

    public String getName() {
        return my_name;
    }

    /**
     * For a marker point in a route whose name is "WP" or "WPT" followed only by digits and
     * spaces, e.g. "WPT 003", index 0 gives the start name and the last index the finish name.
     * Other such names are returned unchanged. Any other object that has a route gets the generic
     * waypoint string, including a marker point with a null or empty name. Objects without a route
     * use the stored name, then getFallbackName, then "".
     */
    public String getNameWithFallback() {
        if (getRoute() != null && my_name != null && !my_name.isEmpty() && this instanceof VRUserMarkerPoint){
            int firstDigitOffset = -1;
            // "WPT" is tested first because it also starts with "WP"; in the other order "WPT1"
            // would use offset 2, and "T1" would fail the digit test.
            if (my_name.startsWith("WPT"))
                firstDigitOffset = 3;
            else if (my_name.startsWith("WP"))
                firstDigitOffset = 2;
            // The pattern allows an empty match, so a bare "WP" or "WPT " also counts as a default
            // name.
            if (firstDigitOffset > -1 && my_name.substring(firstDigitOffset).trim().matches("^[0-9 ]*$")) {
                int i = getRoute().getIndex((VRUserMarkerPoint) this);
                // Index 0 is tested before the last index, so a one-point route gets the start
                // name.
                if (i == 0)
                    return VRApplication.getAppContext().getResources().getString(R.string.virtualeye_waypoint_default_start_name);
                else if (i == (getRoute().count() - 1))
                    return VRApplication.getAppContext().getResources().getString(R.string.virtualeye_waypoint_default_finish_name);
                else
                    return my_name;
            }else
                return my_name;
        }
        else if (getRoute() != null)
            return VRApplication.getAppContext().getResources().getString(R.string.route_waypoint);
        if (my_name != null && !my_name.isEmpty())
            return my_name;
        if (getFallbackName() != null)
            return getFallbackName();
        return "";
    }

    public boolean isHidden() {
        return (my_flags & OBJ_FLAG_HIDDEN) != 0;
    }

    public void setHidden(boolean need_hide) {
        // Sets or clears only the hidden bit and keeps the other bits.
        if (need_hide)
            my_flags |= OBJ_FLAG_HIDDEN;
        else
            my_flags &= ~OBJ_FLAG_HIDDEN;
    }

    public void setDeleted(boolean deleted) {
        mDeleted = deleted;
    }

    public boolean isDeleted() {
        return mDeleted;
    }

    public VRIntegerPoint getCenterPoint() {
        // m_position can be null after setBounds(null); a default point is returned then.
        return m_position == null ? new VRIntegerPoint() : m_position.getCenterPoint();
    }

    @Override
    public VRCoordinate getCoordinate() {
        // Uses the center of the original rectangle in its own grid, as getCoordinateBounds does.
        if (m_positionOriginal != null && mPositionOriginalCountry != -1)
            return new VRENCoordinate(
                    m_positionOriginal.getCenterPoint(),
                    mPositionOriginalCountry
            );

        return new VRENCoordinate(
                getCenterPoint(),
                mPositionCountry
        );
    }

    /**
     * Drops the original rectangle but not mPositionOriginalCountry, then places a zero-size
     * rectangle at the coordinate projected into the current map grid. The getters then ignore the
     * original, because the rectangle is null.
     */
    public void setCoordinate(VRCoordinate coordinate) {
        m_positionOriginal = null;

        short currentCountry = MapSettings.getInstance().getCountry();

        VRIntegerPoint p = coordinate.getEN(currentCountry).asIntegerPoint();
        m_position = new VRRectangle(p, p);
        mPositionCountry = currentCountry;
    }

    // returns squared distance and the nearest point on the object (null here)
    public Object[] distanceSqdFrom(VRIntegerPoint aPos, double max_distance_sqr) {
        Object centerObj = null;

        VRIntegerPoint centerPos = getCenterPoint();
        if (aPos != null && centerPos != null)
            centerObj = aPos.distanceSqd(centerPos);

        return new Object[]{centerObj, null};
    }

    public Observable<String> getTextDescription() {
        // Work runs on the computation scheduler each time the Observable is subscribed. It emits
        // null when there is no description; otherwise it emits text with line breaks, HTML
        // removed, image tags stripped and the ends trimmed.
        return Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
                String descText = getDescription();
                if (descText == null) {
                    subscriber.onNext(null);
                    subscriber.onCompleted();
                    return;
                }
                descText = descText.replace("<br>", "\n");
                Spanned spannedStr = Html.fromHtml(descText);
                descText = new SpannedString(spannedStr).toString();
                // Image removal works on the already converted plain text, so it matches each
                // image field's text as it appears after Html.fromHtml.
                Vector<VRTagField> fields = getDescriptionTags();
                for (VRTagField field : fields) {
                    if (field.isImage()) {
                        descText = descText.replace(field.getText(), "");
                    }
                }
                descText = descText.trim();
                subscriber.onNext(descText);
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.computation());
    }

    public Vector<VRTagField> getDescriptionTags() {
        // Builds a new Vector on each call, so every caller gets its own list.
        Vector<VRTagField> v = new Vector<VRTagField>();
        WeirdMLUtils.addTagField(getDescription(), 3, v);
        return v;
    }

    public String getServerId() {
        return null;
    }

    public String getBaseObjectId() {
        return null;
    }

    public String getDescription() {
        return null;
    }

    public void setDescription(String description) {
    }

    public int getTypeValue() {
        return 0;
    }

    public int getPOIID() {
        return my_poiid;
    }

    public void setPOIID(int poiid) {
        my_poiid = poiid;
    }

    /**
     * Final, so it always returns the stored field, even when a subclass changes what getPOIID
     * returns.
     */
    public final int getActualPoiId() {
        return my_poiid;
    }

    public byte getFlags() {
        return my_flags;
    }

    public void setFlags(byte flags) {
        my_flags = flags;
    }

    public int getRouteCategory() {
        return my_route_category_id;
    }

    public void setRouteCategory(int category) {
        my_route_category_id = category;
    }

    public int getRouteDifficulty() {
        return my_route_difficulty_id;
    }

    public void setRouteDifficulty(int difficulty) {
        my_route_difficulty_id = difficulty;
    }


    public boolean isAPointType() {
        return false;
    }


    public void setIconName(String new_icon_name) {
        my_icon_name = new_icon_name;
    }

    public void clearSystemPoiFlag() {
        my_flags &= ~OBJ_FLAG_UNKNOWN_TYPE;
    }

    public void setSystemPoiFlag() {
        my_flags |= OBJ_FLAG_UNKNOWN_TYPE;
    }

    public boolean getSystemPoiFlag() {
        // The mask yields 0 or 8 as an int, so the test for greater than zero is a plain bit test.
        return (my_flags & OBJ_FLAG_UNKNOWN_TYPE) > 0;
    }

    public String getFallbackIconName() {
        return null;
    }

    public String getIconName() {
        return my_icon_name;
    }


    public boolean isDisplayableOnMap() {
        return true;
    }

    @Override
    public boolean isInteresting() {
        return true;
    }

    public boolean isLocked() {
        return false;
    }

    public boolean isPublic() {
        return true;
    }

    public String getFallbackName() {
        return null;
    }

    // compare function in cases we need to sort POIs
    public int compareTo(VRBaseObject p2) {
        if (p2 == null) return -1;
        if (p2 == this) return 0;

        int result = 0;
        if (my_name != null && p2 != null && p2.getName() != null)
            result = my_name.compareTo(p2.getName());

        if (0 == result && m_position != null && p2 != null && p2.m_position != null) {
            // if names same then sort by position, relative to 0,0
            VRIntegerPoint ai = m_position.getCenterPoint();
            VRIntegerPoint bi = p2.m_position.getCenterPoint();
            VRIntegerPoint zero = new VRIntegerPoint(0, 0);
            // The distance difference is cut to an int, so distances of 10.4 and 10.9 give
            // (int)(-0.5) = 0 and fall through to the type test.
            result = (int) (ai.distance(zero) - bi.distance(zero));
        }

        if (0 == result) {
            // same position, sort by type then
            result = getTypeValue() - p2.getTypeValue();
            if (0 == result) {
                // same type, sort by POI id
                result = getPOIID() - p2.getPOIID();
            }
        }
        return result;
    }

    public void setLastModifiedTime(long new_modified_time) {
        my_last_modified_time = new_modified_time;
    }

    public long getLastModifiedTime() {
        return my_last_modified_time;
    }

    // point becomes NEW locally
    public void setNew(long new_modified_time) {
        VRObjectEditor.resetObjectStatusCount();

        my_last_modified_time = new_modified_time;
        my_flags &= ~OBJ_FLAG_NEEDSUPLOAD;
        // Ends with ISNEW set whatever its previous state, and NEEDSUPLOAD cleared by the line
        // above.
        my_flags = (byte) ((my_flags & ~OBJ_FLAG_ISNEW) | OBJ_FLAG_ISNEW);
    }

    public void clearNew() {
        my_flags &= ~OBJ_FLAG_ISNEW;
    }

    // Point is now synced with server.
    public void setSynced(long new_modified_time) {
        VRObjectEditor.resetObjectStatusCount();

        my_last_modified_time = new_modified_time;
        my_flags &= ~OBJ_FLAG_ISNEW;
        my_flags &= ~OBJ_FLAG_NEEDSUPLOAD;
    }

    // a positive time marks the object as needing upload, otherwise the upload flag is cleared
    public void setLocallyModified(long new_modified_time) {
        // ISNEW is cleared in both branches. Flags 0x01 with time 5 become 0x20, and with time 0
        // they become 0x00.
        VRObjectEditor.resetObjectStatusCount();

        my_last_modified_time = new_modified_time;

        if (new_modified_time > 0) {
            my_flags &= ~OBJ_FLAG_ISNEW;
            my_flags |= OBJ_FLAG_NEEDSUPLOAD;
        } else {
            my_flags &= ~OBJ_FLAG_ISNEW;
            my_flags &= ~OBJ_FLAG_NEEDSUPLOAD;
        }
    }

    // returns true if point is just new (ISNEW flag)
    public boolean isNew() {
        return (my_flags & OBJ_FLAG_ISNEW) != 0;
    }

    // returns true if point changes hasn't reached server yet
    public boolean needsSync() {
        return (my_flags & OBJ_FLAG_NEEDSUPLOAD) != 0;
    }

    public void saveToGPX(BufferedWriter p_fs, boolean use_wgs_coords) throws IOException {

    }

    public short getGridPositionCoordType() {
        return mPositionCountry;
    }

    public void setGridPositionCoordType(short country) {
        mPositionCountry = country;
    }

    public void setPositionOriginalCountry(short country) {
        mPositionOriginalCountry = country;
    }

    public short getPositionOriginalCountry() {
        return mPositionOriginalCountry;
    }

    /**
     * @return true if the original position country is set and differs from the current position country.
     */
    public boolean getPositionCountryConverted() {
        // Gives false whenever the original country is -1, even when the current grid is set.
        return mPositionOriginalCountry != mPositionCountry && mPositionOriginalCountry != -1;
    }

    /**
     * Sets the original position.
     */
    public void setPositionOriginal(short countryCRS, VRCoordinate coordinate) {
        VRCoordinateRect coordinateRect = VRCoordinateRect.fromCoordinates(coordinate);
        VRRectangle rectangle = coordinateRect.getENRect(countryCRS);
        m_positionOriginal = rectangle;
    }

    public VRRectangle getPositionOriginal() {
        // Creates and keeps an empty rectangle, so m_positionOriginal is non-null afterwards;
        // whether it is used still depends on mPositionOriginalCountry.
        if (m_positionOriginal == null) {
            m_positionOriginal = new VRRectangle();
        }
        return m_positionOriginal;
    }


    public void drawInto(
            VRObjectDrawer od,
            VRMapViewState map_surface,
            VRRectangle toll_box,
            VRBaseObject hidePOI) {
        return;
    }

    public void clearPositionOriginal() {
        // Resetting the country alone disables the original for the getters; the rectangle stays.
        // For a route, every point is cleared too.
        mPositionOriginalCountry = -1;

        if (this instanceof VRRoute) {
            ((VRRoute) this).clearPositionOriginalInAllPoints();
        }
    }

    public boolean isAMarker() {
        return false;
    }

    public VRRoute getRoute() {
        return null;
    }

    @Deprecated
    public boolean getFlagMakePublic() {
        return mFlagMakePublic;
    }

    @Deprecated
    public void setFlagMakePublic(boolean makePublic) {
        mFlagMakePublic = makePublic;
    }

    @Override
    public int getArrivalAlarmDistance() {
        return -1;
    }

    public void setArrivalAlarmDistance(int alarmDistance) {
    }

    /**
     * The base class ignores the value, and isLocked stays false.
     */
    public void setLocked(boolean isLocked) {
    }

    public Observable<? extends MapObject> convertToMapObject() {
        // Emits one null item and completes.
        return Observable.just(null);
    }

}
