/*
 * Represents a point marker on the map overlay. It reads its classification, an optional poi id, a
 * description and flags from a versioned binary record, after the base object fields, and keeps a
 * category object that it resolves from the classification. The description can be skipped while
 * reading and is then loaded on first use through the persistence controller. Bits in my_flags
 * mark search-set, gazetteer and inferior markers, and static factories return comparators that
 * sort markers by modification time, name or distance from a point.
 */
package com.normetia.viewranger.overlay;

import com.normetia.viewranger.VRCategory;
import com.normetia.viewranger.VRIntegerPoint;
import com.normetia.viewranger.VRRectangle;
import com.normetia.viewranger.VRVrcFileUtils;
import com.normetia.viewranger.coord.VRCoordConvertor;
import com.normetia.viewranger.utils.WeirdMLUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Comparator;
import java.util.Vector;

public class VRMarker extends VRBaseObject {
    /**
     * Becomes true once a description has been assigned or loaded. While it is false and
     * my_description is null, getDescription asks the persistence controller for the text.
     */
    protected boolean mLoadedDescription;
    /**
     * Kept in step with my_classification only through setClassification; initParams resets it to
     * null.
     */
    protected VRCategory my_category;
    /**
     * Starts at -1. The value 9 makes isDisplayableOnMap return false.
     */
    protected int my_classification;
    protected String my_description;
    protected int my_poi_set_id;

    /**
     * Both constructors call this to reset the marker fields. mLoadedDescription is not touched
     * here and keeps its default of false.
     */
    protected void initParams() {
        this.my_classification = -1;
        this.my_description = null;
        this.my_category = null;
        this.my_poi_set_id = 0;
    }

    public VRIntegerPoint getPoint() {
        return this.m_position.getCenterPoint();
    }

    public VRRectangle getRect() {
        return this.m_position;
    }

    public VRMarker(VRIntegerPoint point) {
        super(point);
        initParams();
    }

    public VRMarker() {
        initParams();
    }

    /**
     * Reads the marker fields that follow the base fields. The reads must keep this order and
     * these version gates to match the stored layout, because skipping any read shifts every later
     * field. Version 21 reads both the poi id and the description. When skipDescription is true
     * the description is skipped and left for getDescription to load on demand.
     */
    @Override
    public void readFromFile(FileChannel file_channel, ByteBuffer buffer, int version, boolean skipDescription) throws IOException {
        // The base fields come first in the record, so the base reader must run before any marker
        // field is read.
        super.readFromFile(file_channel, buffer, version, skipDescription);
        // Older file versions carry fields that are read and discarded
        if (version < 15) {
            VRVrcFileUtils.readInt(file_channel, buffer);
            VRVrcFileUtils.readInt(file_channel, buffer);
            VRVrcFileUtils.readDouble(file_channel, buffer);
        }
        // This int is present in every version and is read and dropped, but it must still be
        // consumed to reach the classification.
        VRVrcFileUtils.readInt(file_channel, buffer);
        // Goes through setClassification so that my_category is resolved at the same time.
        setClassification(VRVrcFileUtils.readInt(file_channel, buffer));
        if (version < 16) {
            VRVrcFileUtils.readDouble(file_channel, buffer);
        }
        // Records newer than version 21 carry no poi id, so for them my_poiid keeps its prior
        // value.
        if (version <= 21) {
            this.my_poiid = VRVrcFileUtils.readInt(file_channel, buffer);
        }
        if (version >= 21) {
            // Skipping leaves my_description as it was (null after initParams) and
            // mLoadedDescription false, which is what makes getDescription fetch the text later.
            // Versions below 21 read no description at all.
            if (skipDescription) {
                file_channel.position();
                VRVrcFileUtils.skipShortString(file_channel, buffer);
            } else {
                this.my_description = VRVrcFileUtils.readShortString(file_channel, buffer);
            }
        }
        // From version 23 on, the stored byte replaces my_flags. Older records instead get bit 8
        // added to the existing value; for example, version 22 reads no byte and ORs in 8.
        if (version >= 23) {
            this.my_flags = VRVrcFileUtils.readByte(file_channel, buffer);
        } else {
            this.my_flags |= 8;
        }
    }

    /**
     * Peeks at a record's classification without consuming it. After VRBaseObject.readAhead it
     * skips what readFromFile reads before the classification: for version below 15 that is an
     * int, an int, a double and an int (4+4+8+4 = 20 bytes), and otherwise the single 4-byte int.
     */
    public static int readAheadCategory(FileChannel file_channel, ByteBuffer buffer, int version) throws IOException {
        long category_position = file_channel.position();
        VRBaseObject.readAhead(file_channel, buffer, version);
        file_channel.position(file_channel.position() + (version < 15 ? 20 : 4));
        int poiClassification = VRVrcFileUtils.readInt(file_channel, buffer);
        // Restoring the saved position lets the caller read the same record again from its start.
        file_channel.position(category_position);
        return poiClassification;
    }

    @Override
    public boolean isDisplayableOnMap() {
        return this.my_classification != 9;
    }

    public int getClassification() {
        return this.my_classification;
    }

    /**
     * The class type that VRPOIClassification.getCategory looks the category up by.
     */
    public int getCategory() {
        return getClassification();
    }

    /**
     * Sets both fields together; assigning my_classification directly would leave my_category out
     * of step.
     */
    public void setClassification(int classification) {
        this.my_classification = classification;
        this.my_category = VRPOIClassification.getClassification().getCategory(this.my_classification);
    }

    /**
     * Marks the description as loaded even when text is null, so getDescription will not then
     * query the persistence controller.
     */
    @Override
    public void setDescription(String text) {
        this.my_description = text;
        this.mLoadedDescription = true;
    }

    /**
     * Appends on a new line. Starting from null, adding "a" gives "a", and adding "b" then gives
     * "a\nb"; an empty description gets no leading newline.
     */
    public void addDescription(String text) {
        if (this.my_description == null) {
            this.my_description = "";
        }
        if (this.my_description.length() > 0) {
            this.my_description += "\n";
        }
        this.my_description += text;
        this.mLoadedDescription = true;
    }

    /**
     * Calls getDescription, so this may trigger the lazy load. Text that is only whitespace counts
     * as empty.
     */
    public boolean isDescriptionEmpty() {
        String description = getDescription();
        return description == null || description.trim().length() == 0;
    }

    @Override
    public String getDescription() {
        VRObjectPersistenceController opc;
        // Loads at most once per successful attempt. A successful load sets the flag even when it
        // returns null, while an IllegalStateException is swallowed and leaves the flag false, so
        // the next call tries again.
        if (this.my_description == null && !this.mLoadedDescription) {
            try {
                opc = VRObjectPersistenceController.getObjectPersistenceController();
                this.my_description = opc.loadPOIDescription(this);
                this.mLoadedDescription = true;
            } catch (IllegalStateException illegalStateException) {
            }
        }
        return this.my_description;
    }

    /**
     * Flag bits used in this class are 8 for pre-23 records, 16 for the search set, 32 for
     * inferior markers and 64 for gazetteer items. The setters here only set bits and never clear
     * them.
     */
    public boolean isGazetteerItem() {
        return (this.my_flags & 64) != 0;
    }

    public void setIsGazetteerItem() {
        this.my_flags |= 64;
    }

    public void setPOISetId(int poi_set_id) {
        this.my_poi_set_id = poi_set_id;
    }

    public void setInferior() {
        this.my_flags |= 32;
    }

    public void setInSearchSet() {
        this.my_flags |= 16;
    }

    public boolean isInSearchSet() {
        return (this.my_flags & 16) != 0;
    }

    public boolean isASearchResult() {
        return isInSearchSet() || isGazetteerItem();
    }

    /**
     * Markers in the search set and markers without a category count as enabled. The type 7 test
     * only matters in subclasses, since getTypeValue returns 0 here.
     */
    public boolean isCategoryEnabled() {
        if (isInSearchSet()) {
            return true;
        }
        VRCategory vRCategory = this.my_category;
        if (vRCategory == null || getTypeValue() == 7) {
            return true;
        }
        return vRCategory.isEnabled();
    }

    public String getCategoryIcon() {
        VRCategory vRCategory = this.my_category;
        if (vRCategory != null) {
            return vRCategory.getIconName();
        }
        return null;
    }

    @Override
    public Object[] distanceSqdFrom(VRIntegerPoint point, double distance) {
        // The distance argument is unused. The result holds the squared distance to the centre and
        // a null second element.
        return new Object[]{point.distanceSqd(getCenterPoint()), null};
    }

    /**
     * Reads the text through getDescription, so the description may be loaded first; the value 3
     * is passed through unchanged.
     */
    public Vector<VRTagField> getTags() {
        Vector<VRTagField> tag_fields = new Vector<>();
        WeirdMLUtils.addTagField(getDescription(), 3, tag_fields);
        return tag_fields;
    }

    @Override
    public int getTypeValue() {
        return 0;
    }

    @Override
    public boolean isAMarker() {
        return true;
    }

    @Override
    public boolean isAPointType() {
        return true;
    }

    /**
     * Orders by my_last_modified_time with the largest first. For times 100 and 200, compare
     * returns 1, so 200 sorts ahead.
     */
    public static Comparator<VRMarker> getUpdateComparatorAsc() {
        return new Comparator<VRMarker>() {
            @Override
            public int compare(VRMarker recording1, VRMarker recording2) {
                long long_a = recording1.my_last_modified_time;
                long long_b = recording2.my_last_modified_time;
                if (long_a < long_b) {
                    return 1;
                }
                return long_a > long_b ? -1 : 0;
            }
        };
    }

    /**
     * The operands are swapped relative to the comparator above, so the oldest modification time
     * comes first.
     */
    public static Comparator<VRMarker> getUpdateComparatorDesc() {
        return new Comparator<VRMarker>() {
            @Override
            public int compare(VRMarker recording1, VRMarker recording2) {
                long long_a = recording2.my_last_modified_time;
                long long_b = recording1.my_last_modified_time;
                if (long_a < long_b) {
                    return 1;
                }
                return long_a > long_b ? -1 : 0;
            }
        };
    }

    /**
     * Markers with a null name come first, then names in A-to-Z order compared in upper case, so
     * "b" and "B" tie.
     */
    public static Comparator<VRMarker> getNameComparatorDesc() {
        return new Comparator<VRMarker>() {
            @Override
            public int compare(VRMarker recording1, VRMarker recording2) {
                if (recording1.getName() == null && recording2.getName() == null) {
                    return 0;
                }
                if (recording1.getName() == null) {
                    return -1;
                }
                if (recording2.getName() == null) {
                    return 1;
                }
                return recording1.getName().toUpperCase().compareTo(recording2.getName().toUpperCase());
            }
        };
    }

    /**
     * Null names go last, and names run Z to A because the operands of compareTo are swapped.
     */
    public static Comparator<VRMarker> getNameComparatorAsc() {
        return new Comparator<VRMarker>() {
            @Override
            public int compare(VRMarker recording1, VRMarker recording2) {
                if (recording1.getName() == null && recording2.getName() == null) {
                    return 0;
                }
                if (recording1.getName() == null) {
                    return 1;
                }
                if (recording2.getName() == null) {
                    return -1;
                }
                return recording2.getName().toUpperCase().compareTo(recording1.getName().toUpperCase());
            }
        };
    }

    /**
     * Puts the nearest marker first and computes up to four distances per comparison. A -1 from
     * distanceToPosGPS places that marker before all measured ones.
     */
    public static Comparator<VRMarker> getNearByComparatorAsc(final VRIntegerPoint aCenterPoint) {
        return new Comparator<VRMarker>() {
            @Override
            public int compare(VRMarker recording1, VRMarker recording2) {
                if (recording1.distanceToPosGPS(aCenterPoint) > recording2.distanceToPosGPS(aCenterPoint)) {
                    return 1;
                }
                if (recording1.distanceToPosGPS(aCenterPoint) < recording2.distanceToPosGPS(aCenterPoint)) {
                    return -1;
                }
                return 0;
            }
        };
    }

    /**
     * Puts the farthest marker first, so -1 results end up last.
     */
    public static Comparator<VRMarker> getNearByComparatorDesc(final VRIntegerPoint aCenterPoint) {
        return new Comparator<VRMarker>() {
            @Override
            public int compare(VRMarker recording1, VRMarker recording2) {
                if (recording2.distanceToPosGPS(aCenterPoint) > recording1.distanceToPosGPS(aCenterPoint)) {
                    return 1;
                }
                if (recording2.distanceToPosGPS(aCenterPoint) < recording1.distanceToPosGPS(aCenterPoint)) {
                    return -1;
                }
                return 0;
            }
        };
    }

    /**
     * Any negative result is returned as -1, and so is NaN, because NaN fails the >= test.
     */
    public double distanceToPosGPS(VRIntegerPoint aCenterPoint) {
        double distance = VRCoordConvertor.getConvertor().distanceBetweenPointsMetres(aCenterPoint, getCenterPoint());
        if (distance >= 0.0d) {
            return distance;
        }
        return -1.0d;
    }
}
