/*
 * Models a tracked buddy as a point map object, keeping a ten-slot history of fix times and
 * lat/lon positions (slot 0 newest) plus the last heading, speed and altitude. addLocationTime
 * shifts or overwrites that history and then emits on the modification subject. getLastPoint
 * lazily converts a slot's lat/lon to a cached integer easting/northing point; for slot 0 it also
 * updates the shared m_position rectangle that getBounds and getCenterPoint rely on. readFromFile
 * and saveToFile store only identity fields in a fixed order, and getSaveSize sums the same
 * fields. convertToMapObject builds a Buddy from the current state when subscribed.
 */
package com.normetia.viewranger.overlay;

import com.normetia.viewranger.VRCoordinate;
import com.normetia.viewranger.VRDoublePoint;
import com.normetia.viewranger.VRIntegerPoint;
import com.normetia.viewranger.VRLatLonCoordinate;
import com.normetia.viewranger.VRRectangle;
import com.normetia.viewranger.VRVrcFileUtils;
import com.normetia.viewranger.coord.VRUnits;
import com.normetia.viewranger.map.VRMapViewState;
import com.normetia.viewranger.mapobjects.Buddy;
import com.normetia.viewranger.mapobjects.MapObject;
import com.normetia.viewranger.models.ObservableModel;
import com.normetia.viewranger.settings.MapSettings;
import com.normetia.viewranger.utils.WeirdMLUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Random;

import rx.Observable;
import rx.Subscriber;
import rx.subjects.PublishSubject;

public class VRBuddy extends VRBaseObject implements ObservableModel {



	/**
	 * Position in the buddy list; setupIcon turns values 1 to 20 into the icon name.
	 */
	private int my_number_in_list;
	private int my_id;
	private String my_pin;
	private String my_imei;
	private String my_phone_number;
	private int my_type;
	/**
	 * Only bit 0 is used, as the on/off flag; loading and saving keep just that bit.
	 */
	private short my_flags;
	/**
	 * Parallel histories indexed by age, slot 0 newest and slot 9 oldest; a time of -1 and a null
	 * lat/lon mark an empty slot, and my_last_point holds EN points derived from my_last_latlon
	 * that are dropped whenever the lat/lon changes.
	 */
	private long[] my_last_time = new long[10];
	private VRDoublePoint[] my_last_latlon = new VRDoublePoint[10];
	private VRIntegerPoint[] my_last_point = new VRIntegerPoint[10];

	private String my_custom_message1;
	private String my_custom_message2;
	private String my_custom_message3;

	/**
	 * -1 heading and speed and NaN altitude mean unknown, as set here and by clearLastPoint.
	 */
	private int my_last_heading;
	private double my_last_speed_kmh;
	private double my_last_altitude_metres;

	/**
	 * Fires null after each addLocationTime so observers can refresh.
	 */
	private PublishSubject<Object> mModificationSubject = PublishSubject.create();

	public VRBuddy()
	{
		super();

		for (int i = 0; i < 10; i++)
			my_last_time[i] = -1;

		my_last_heading = -1;
		my_last_speed_kmh = -1;
		my_last_altitude_metres = Double.NaN;

		// Random id in 0 to 99999; readFromFile replaces it with the stored id.
		my_id = generateId();
	}

	public int getId() {
		return my_id;
	}

	@Override
	public String getName() {
		return my_name;
	}

	public String getPin() {
		return my_pin;
	}

	public void setType(int type) {
		my_type = type;
	}

	public boolean isOn() {
		return ((my_flags & 1) != 0);
	}

	/**
	 * how_many_ago must be 0 to 9 or the array access throws.
	 */
	public long getLastTime(int how_many_ago) {
		return my_last_time[how_many_ago];
	}

	public boolean isLocationValid() {
		return (my_last_latlon[0] != null);
	}

	@Override
	public boolean isDisplayableOnMap() {
		// A point at exactly (0,0) counts as not displayable.
		VRIntegerPoint p = getLastPoint(0);
		if (null != p && (p.x != 0 || p.y != 0 ))
			return true;
		return false;
	}

	public int getLastHeading() {
		return my_last_heading;
	}

	public double getLastSpeedKmh() {
		return my_last_speed_kmh;
	}

	public double getLastAltitude() {
		return my_last_altitude_metres;
	}

	public void setOn(boolean is_on) {
		if (is_on)
			my_flags |= 1;
		else
			my_flags &= -2;
	}

	public void setNumberInList(int number_in_list) {
		my_number_in_list = number_in_list;
	}

	public int getNumberInList() {
		return my_number_in_list;
	}

	/**
	 * Fixes within 3000 ms of the newest one overwrite slot 0; otherwise history moves. Example:
	 * newest at 10000, when 14000 shifts slots down and fills a fresh slot 0; when 5000 is a
	 * rewind, so slots 1 to 9 are emptied and slot 0 is overwritten.
	 */
	public void addLocationTime(double lat, double lng, long when,
			double altitude_metres, double speed_kmh, int heading) {
		if (Math.abs(when - my_last_time[0]) > 3000L) {
			boolean time_is_rewound = (when <= my_last_time[0]);
			for (int i = 9; i > 0; i--) {
				if (time_is_rewound) {
					if (my_last_latlon[i] != null)
						my_last_latlon[i] = null;
					my_last_time[i] = -1L;
					if (my_last_point[i] != null) {
						my_last_point[i] = null;
					}
				} else {
					my_last_time[i] = my_last_time[i - 1];
					my_last_latlon[i] = my_last_latlon[(i - 1)];
					my_last_point[i] = my_last_point[(i - 1)];
				}
			}
			// After the shift slot 0 and slot 1 share one point object, so slot 0 is nulled to get
			// a new object instead of changing slot 1's.
			if (!time_is_rewound)
				my_last_latlon[0] = null;
		}
		if (my_last_latlon[0] == null) {
			my_last_latlon[0] = new VRDoublePoint(lat, lng);
		} else {
			my_last_latlon[0].set(lat, lng);
		}
		my_last_time[0] = when;
		// Drops the cached EN point so getLastPoint recomputes it from the new lat/lon.
		if (my_last_point[0] != null) {
			my_last_point[0] = null;
		}
		my_last_altitude_metres = altitude_metres;
		my_last_speed_kmh = speed_kmh;
		my_last_heading = heading;

		mModificationSubject.onNext(null);
	}

	/**
	 * Returns null for an empty slot; which must be 0 to 9. Coordinates are truncated to int, and
	 * for slot 0 m_position becomes a zero-size rectangle at the point with the country taken from
	 * MapSettings at that moment.
	 */
	public VRIntegerPoint getLastPoint(int which) {
		if (my_last_point[which] == null)
			if (my_last_latlon[which] != null) {
				VRDoublePoint pt = VRUnits.convertLatLongToEN(
						my_last_latlon[which].x, my_last_latlon[which].y);

				if (my_last_point[which] == null) {
					my_last_point[which] = new VRIntegerPoint(
							(int) pt.x, (int) pt.y);
				} else {
					my_last_point[which].x = (int) pt.x;
					my_last_point[which].y = (int) pt.y;
				}
				if (which == 0) {
					if (m_position == null)
						m_position = new VRRectangle();
					m_position.setRect(my_last_point[which],
							my_last_point[which]);
					mPositionCountry = MapSettings.getInstance().getCountry();
				}
			}
		return my_last_point[which];
	}

	@Override
	public VRCoordinate getCoordinate() {
		if (my_last_latlon[0] != null) {
			return new VRLatLonCoordinate(my_last_latlon[0]);
		}
		return new VRLatLonCoordinate(0.0, 0.0);
	}

	@Override
	public VRRectangle getBounds() {
		if (m_position == null)
			m_position = new VRRectangle();
		// When slot 0 has no cached point, getLastPoint(0) sets m_position if a fix exists; with
		// no fix m_position is returned unchanged.
		if (my_last_point[0] == null)
			getLastPoint(0);
		else {
			m_position.setRect(my_last_point[0], my_last_point[0]);
		}
		return m_position;
	}

	@Override
	public VRIntegerPoint getCenterPoint() {
		return getLastPoint(0);
	}

	/**
	 * keep_location true drops only the cached EN points so they are recomputed on demand; false
	 * also empties the time and lat/lon history and resets heading, speed and altitude to unknown.
	 */
	public void clearLastPoint(boolean keep_location) {
		for (int i = 0; i < 10; i++) {
			if (my_last_point[i] != null)
				my_last_point[i] = null;
			if (keep_location) {
				// pass
			} else {
				if (my_last_latlon[i] != null)
					my_last_latlon[i] = null;
				my_last_time[i] = -1;
				my_last_heading = -1;
				my_last_speed_kmh = -1;
				// 0.0/0.0 evaluates to NaN.
				my_last_altitude_metres = (0.0D / 0.0D);
			}
		}
	}

	/**
	 * Bounds start at the newest point and grow to cover each older one; with no stored fixes the
	 * new VRRectangle is returned as constructed.
	 */
	public VRRectangle getTrackBounds() {
		VRRectangle a = new VRRectangle();

		int count = getNumberStoredPoints();

		for (int i = 0; i < count; i++) {
			VRIntegerPoint pt = getLastPoint(i);

			if (i == 0)
				a.setRect(pt.x, pt.y, pt.x, pt.y);
			else {
				a.expandToContain(pt);
			}
		}

		return a;
	}

	public void setPin(String pin) {
		my_pin = pin;
	}

	private static int generateId() {
		Random r = new Random();
		return r.nextInt(100000);
	}

	/**
	 * Layout by version: name, pin, id, icon and flags always; imei, phone number and type from
	 * version 2; three custom messages from version 3. The location history is not stored, and an
	 * id of 0 gets a random one.
	 */
	static public VRBuddy readFromFile(FileChannel ch, ByteBuffer temp_buff,
			int version) throws IOException {

		String name = VRVrcFileUtils.readShortString(ch, temp_buff);
		String pin = VRVrcFileUtils.readShortString(ch, temp_buff);
		int id = VRVrcFileUtils.readInt(ch, temp_buff);
		String icon = VRVrcFileUtils.readShortString(ch, temp_buff);
		byte flags = VRVrcFileUtils.readByte(ch, temp_buff);

		String imei = null;
		String phone_num = null;
		int service_type = 0;
		if (version >= 2) {
			imei = VRVrcFileUtils.readShortString(ch, temp_buff);
			phone_num = VRVrcFileUtils.readShortString(ch, temp_buff);
			service_type = VRVrcFileUtils.readInt(ch, temp_buff);
		}

		String cust_msg1 = null;
		String cust_msg2 = null;
		String cust_msg3 = null;
		if (version >= 3) {
			cust_msg1 = VRVrcFileUtils.readShortString(ch, temp_buff);
			cust_msg2 = VRVrcFileUtils.readShortString(ch, temp_buff);
			cust_msg3 = VRVrcFileUtils.readShortString(ch, temp_buff);
		}

		if (id == 0)
			id = generateId();

		VRBuddy b = new VRBuddy();
		b.my_flags = (short) (flags & 1);
		b.my_icon_name = icon;
		b.my_id = id;
		b.my_name = name;
		b.my_pin = pin;
		b.my_type = service_type;
		b.my_imei = imei;
		b.my_phone_number = phone_num;

		b.my_custom_message1 = cust_msg1;
		b.my_custom_message2 = cust_msg2;
		b.my_custom_message3 = cust_msg3;

		return b;
	}

	/**
	 * Always writes the full layout with imei, phone, type and custom messages, so it reads back
	 * only with version 3 or above; order must match readFromFile.
	 */
	public void saveToFile(FileChannel ch, ByteBuffer temp_buff)
			throws IOException {
		VRVrcFileUtils.writeShortString(ch, temp_buff, my_name);
		VRVrcFileUtils.writeShortString(ch, temp_buff, my_pin);
		VRVrcFileUtils.writeInt(ch, temp_buff, my_id);
		VRVrcFileUtils.writeShortString(ch, temp_buff, my_icon_name);
		byte flags = (byte) (my_flags & 1);
		VRVrcFileUtils.writeByte(ch, temp_buff, flags);
		VRVrcFileUtils.writeShortString(ch, temp_buff, my_imei);
		VRVrcFileUtils.writeShortString(ch, temp_buff, my_phone_number);
		VRVrcFileUtils.writeInt(ch, temp_buff, my_type);
		VRVrcFileUtils.writeShortString(ch, temp_buff, my_custom_message1);
		VRVrcFileUtils.writeShortString(ch, temp_buff, my_custom_message2);
		VRVrcFileUtils.writeShortString(ch, temp_buff, my_custom_message3);
	}

	/**
	 * Must stay in step with saveToFile: the fixed ints and byte plus each string's short-string
	 * size.
	 */
	public int getSaveSize() {
		// id, flags and type
		int size = 4 + 1 + 4;

		size += VRVrcFileUtils.getShortSaveSize(my_name);
		size += VRVrcFileUtils.getShortSaveSize(my_pin);
		size += VRVrcFileUtils.getShortSaveSize(my_imei);
		size += VRVrcFileUtils.getShortSaveSize(my_phone_number);
		size += VRVrcFileUtils.getShortSaveSize(my_icon_name);

		size += VRVrcFileUtils.getShortSaveSize(my_custom_message1);
		size += VRVrcFileUtils.getShortSaveSize(my_custom_message2);
		size += VRVrcFileUtils.getShortSaveSize(my_custom_message3);

		return size;
	}

	@Override
	public String getIconName() {
		if (my_icon_name == null) {
			setupIcon();
		}
		return my_icon_name;
	}

	@Override
	public String getFallbackIconName() {
		return VRIcons.getDefaultWptIcon();
	}

	/**
	 * Only runs while no icon is set; list numbers 1 to 20 become icon names "1" to "20", anything
	 * else the default POI icon.
	 */
	private void setupIcon() {
		if (my_icon_name != null)
			return;
		if ((my_number_in_list <= 0) || (my_number_in_list >= 21))
			my_icon_name = VRIcons.getDefaultPoiIcon();
		else
			my_icon_name = Integer.toString(my_number_in_list);
	}

	/**
	 * Counts filled slots from 0 up to the first empty one, so a gap ends the count.
	 */
	public int getNumberStoredPoints() {
		for (int i = 0; i < 10; i++) {
			if (my_last_latlon[i] == null)
				return i;
		}
		return 10;
	}

	/**
	 * Type 0 means HTTP is used; readFromFile sets the type from the stored service type.
	 */
	public boolean getUseHttp() {
		return (my_type == 0);
	}

	@Override
	public void drawInto(VRObjectDrawer drawer,
						 final VRMapViewState vrMapView, final VRRectangle clip_rect,
						 final VRBaseObject user_context) {
		drawInto(drawer, vrMapView, clip_rect, user_context, false);
	}

	public void drawInto(VRObjectDrawer drawer,
						 final VRMapViewState vrMapView, final VRRectangle clip_rect,
						 final VRBaseObject user_context, boolean selectedTool) {
		drawer.drawBuddy(this, vrMapView, clip_rect, user_context, selectedTool);
	}

	@Override
	public String getBaseObjectId() {
		// For example id 42 gives "buddy-42", which getIdFromBaseObjectId parses back.
		return "buddy-"+getId();
	}

	public static boolean isOfTypeByBaseObjectId( String baseObjectId) {
		if (baseObjectId.startsWith("buddy-")){
			return true;
		}
		return false;
	}

	/**
	 * Returns -1 for null or a suffix that is not an integer.
	 */
	public static int getIdFromBaseObjectId(String baseObjectId) {
		if (baseObjectId == null){
			return -1;
		}

		try {
			// skip the "buddy-" prefix
			return Integer.parseInt(baseObjectId.substring(6));
		} catch (NumberFormatException exc){
			exc.printStackTrace();
		}

		return -1;
	}

	@Override
	public Observable<MapObject> convertToMapObject() {
		// The Buddy is built on each subscription, so it reflects the state at subscribe time; one
		// item is emitted, then completion.
		return Observable.create(new Observable.OnSubscribe<MapObject>() {
			@Override
			public void call(Subscriber<? super MapObject> subscriber) {

				Buddy buddy = new Buddy();

				buddy.setCoordinate(getCoordinate());
				buddy.setName(VRBuddy.this.getName());
				buddy.setMapObjectId(getBaseObjectId());
				buddy.setModDate(getLastModifiedTime());
				buddy.setIcon(getIconName());
				buddy.setIconIsDefault(false);
				buddy.setDescription(WeirdMLUtils.buildDisplayDocument(getDescription(), 500, null, null));

				subscriber.onNext(buddy);
				subscriber.onCompleted();
			}
		});
	}

	@Override
	public boolean isNew() {
		return false;
	}

	@Override
	public Observable<Object> getModificationObservable() {
		return mModificationSubject.asObservable();
	}

	@Override
	public int getTypeValue() {
		return 11;
	}

	@Override
	public boolean isAPointType() {
		return true;
	}

}
