/*
 * Shows one trip statistic as a small title above a large, auto-sized value whose caption holds
 * the units, chosen by a numeric field-type code. prepareField fills label, value and units from
 * the last GPS fix, the recorded track, the navigator and the document's unit settings. Three
 * second-step callbacks then refresh only their own group of types: position updates, track
 * updates (which also drive the current-time clock), and navigation recalculation. All text
 * changes pass through setLabel, setValue and setUnits. These skip unchanged text and hand the
 * view update to VRUtils.runOnUIThreadOrPost with mHandler. A null value is replaced by the
 * invalid-value placeholder for the field and container type.
 */
package com.normetia.viewranger.android.tripview.fields;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.normetia.util.VRGPSPosition;
import com.normetia.viewranger.VRIntegerPoint;
import com.normetia.util.VRSolarUtils;
import com.normetia.viewranger.VRMapDocument;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.android.VRDeviceSize;
import com.normetia.viewranger.android.controls.Draw;
import com.normetia.viewranger.android.tripview.picker.VRTripViewPicker;
import com.normetia.viewranger.android.utils.VRUtils;
import com.normetia.viewranger.coord.VRCoordConvertor;
import com.normetia.viewranger.coord.VRUnits;
import com.normetia.viewranger.location.VRGPSHolder;
import com.normetia.viewranger.location.VRLocationProvider;
import com.normetia.viewranger.map.VRHeightMapController;
import com.normetia.viewranger.overlay.VRNavigator;
import com.normetia.viewranger.overlay.VRRecordTrackController;
import com.normetia.viewranger.overlay.VRRecordTrackControllerKeeper;
import com.normetia.viewranger.overlay.VRTrack;
import com.normetia.viewranger.tripview.VRTripViewUtils;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.Calendar;

/**
 * Per-instance state that spans calls is the last sunrise/sunset position and the reused clock
 * calendar. Both views are created in the constructor and are never reassigned afterwards.
 */
public class VRTripFieldTextView extends VRTripFieldView
{
	// codes for time formats (12 hour clock, am/pm marker written as the units)
	private static final String mFormat12 = "h:mm:ss";
	/**
	 * Produces the AM/PM marker. The clock code upper-cases it and shows it as the units caption.
	 */
	private static final String mFormat12aa = "aa";
	
	/**
	 * Stays null until the first valid, accurate fix. While it is null, the sunrise/sunset field
	 * recalculates on the next such fix.
	 */
	private VRGPSPosition mLastCalculatedSunsetPosition = null;
		
	/**
	 * Used for heading and bearing, e.g. 123.456 formats as "123.5". It follows the default
	 * locale's decimal symbol.
	 */
	private DecimalFormat singleDecimalFormat = new DecimalFormat("0.0");
	
	private TextView mLabel = null;
	/**
	 * The caption of this view serves as the units text. setUnits compares against it and writes
	 * to it.
	 */
	private VRAutoSizedLabelView mValue = null;
	/**
	 * Created on the first current-time tick and reused for every later tick.
	 */
	private Calendar mCalendar = null;
	
	/**
	 * new Handler() binds to the looper of the thread that constructs the view, normally the UI
	 * thread. Text updates are posted to it.
	 */
	private Handler mHandler = new Handler();
		
	private static final float TEXT_SIZE_THRESHOLD_DP = 2f;
	
	/**
	 * 
	 * @param context
	 * @param containerType the container the field is shown in
	 */
	public VRTripFieldTextView(Context context, ContainerType containerType)
	{
		super(context, containerType);
		
		// Night mode is read only here and in adjustTextSizeForTrackController. A later mode
		// change does not recolour an existing field by itself.
		boolean nightMode = VRMapDocument.getDocument().isNightMode();
		int textValueColor = getResources().getColor(R.color.tripview_text_value_normal);
		if (nightMode)
		{
			textValueColor = getResources().getColor(R.color.vr_night_mode_text);
		}
		
		// Create two rows, one for the title and the other for the big value text
		LinearLayout pnl = new LinearLayout(context);
		pnl.setGravity(Gravity.CENTER_HORIZONTAL);
		pnl.setOrientation(LinearLayout.VERTICAL);		
		addView(pnl, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		
		// Create title view
		mLabel = new TextView(context);
		formatLabelTextView(mLabel);
		formatLabelBackground(mLabel);
		// Kept in a local so the phone-size shrink below can scale it, e.g. 14 becomes 13.3.
		float secondaryTextSize = secondaryTextSize();
		mLabel.setTextSize(secondaryTextSize);
		pnl.addView(mLabel, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		// Create the text view for the big value text
		mValue = new VRAutoSizedLabelView(context);
		mValue.setTextColor(textValueColor, textValueColor);
		mValue.setCaptionTextColor(textValueColor, textValueColor);
		// Default caption sizing. Map containers override it to 8dp text with 4dp spacing.
		mValue.setCaptionTextSize(dp(12));
		mValue.setCaptionSpace(dp(6));
		mValue.setCaptionAlign(VRAutoSizedLabelView.HAlign.Center);
		// The value view takes its pressed/selected drawable state from the panel rather than
		// tracking its own.
		mValue.setDuplicateParentStateEnabled(true);
		pnl.addView(mValue, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		
		// Map title bar and map display fields split the height by weight. Every other container
		// keeps wrap-content rows with side margins.
		if (containerType==ContainerType.MapTitleBar || containerType==ContainerType.MapDisplay)
		{
			// Small fix for small devices to reduce height on map view field widget
			if (VRDeviceSize.likePhone())
			{
				mLabel.setTextSize(0.95f*secondaryTextSize);
			}
			
			// Center all text
			LinearLayout.LayoutParams param;
			mLabel.setPadding(dip(14), 0, dip(14), 0);
			// Two lines, bottom-aligned, so a long title wraps upward and sits directly above the
			// value.
			mLabel.setSingleLine(false);
			mLabel.setMaxLines(2);
			mLabel.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL);
			
			// The cast holds because pnl.addView built LinearLayout params for the child. It must
			// come after addView, or getLayoutParams would not be these params.
			param = (LinearLayout.LayoutParams) mLabel.getLayoutParams();
			// Height 0 with weights makes the rows share the panel height 1 : 1.75. For example,
			// 110 px left after the 5dp bottom margin splits into 40 px for the label and 70 px
			// for the value.
			param.height = 0;
			param.weight = 1;
			
			mValue.setMaxHeightPercentage(1f);
			mValue.setMaxWidthPercentage(0.82f);	//to allow a little padding from the widget edge
			mValue.setCaptionAlign(VRAutoSizedLabelView.HAlign.Center);
			mValue.setCaptionSpace(dp(4));
			mValue.setCaptionTextSize(dp(8));
			
			param = (LinearLayout.LayoutParams) mValue.getLayoutParams();
			param.height = 0;
			param.weight = 1.75f;
			param.bottomMargin = dp(5);
			
			// If not night mode then set the label a different color
			if (nightMode==false)
			{
				// On map containers in day mode the label and units become light grey and the
				// value white.
				this.setTextColor(Color.LTGRAY, Color.WHITE, Color.LTGRAY);
			}
		}
		else
		{
			// Adjust margins so that text views do not go to the edge of the screen
			LinearLayout.LayoutParams param;
			param = (LinearLayout.LayoutParams) mValue.getLayoutParams();
			// Keeps an 8dp gap on each side of the value so its text stops short of the screen
			// edge.
			param.leftMargin = param.rightMargin = dp(8);
			param.weight = 1;
		}
	}
	
	/**
	 * Resets the label to 15sp and gives label, value and units one shared colour. This replaces
	 * the grey/white map-container scheme set in the constructor.
	 */
	public void adjustTextSizeForTrackController()
	{
		if (mLabel!=null)
		{
			mLabel.setTextSize(15f);
		}
		int textValueColor = getResources().getColor(R.color.tripview_text_value_normal);
		if (VRMapDocument.getDocument().isNightMode()){
			textValueColor = getResources().getColor(R.color.vr_night_mode_text);
		}
		setTextColor(textValueColor, textValueColor, textValueColor);
	}
	
	/**
	 * Relies on the constructor having created both views. Two of the three colours are each
	 * passed to both colour slots of the value view.
	 */
	public void setTextColor(int labelTextColor, int valueTextColor, int valueUnitColor)
	{
		mLabel.setTextColor(labelTextColor);
		mValue.setTextColor(valueTextColor, valueTextColor);
		mValue.setCaptionTextColor(valueUnitColor, valueUnitColor);
	}
	
	@Override
	public void setLabel(String label)
	{
		// The label view is only null before construction completes. In that case the call is
		// ignored.
		if (mLabel==null)
			return;
		
		// Every colon is removed and a null label becomes empty. For example, a label built as
		// text + ": --" is shown as text + " --".
		String s = (label!=null)? label.replace(":", "").trim() : "";
		// Skips posting when the view already holds the same string. This avoids re-layout on
		// every refresh tick.
		if (!s.equals(mLabel.getText()))
		{
			final String txt = s;
			VRUtils.runOnUIThreadOrPost(mHandler, new Runnable() {
				@Override
				public void run() {
					mLabel.setText(txt);						
				}				
			});
		}
	}		

	/**
	 * setValue()
	 * checks if the value is different
	 * @param value
	 */
	@Override
	public void setValue(String value)
	{
		if (mValue==null)
			return;
		
		// A null value stands for "no data". It is turned into the invalid-value placeholder for
		// this field and container type, so callers can simply pass null.
		if (value == null)
			value = VRTripViewUtils.getInvalidValueStringForType(getFieldType(), getContainerType());
		
		// Compares before posting, so repeated identical values cost no UI work.
		if (!value.equals(mValue.getText()))
		{
			final String txt = value; //final so that it can be used from the runnable below
			VRUtils.runOnUIThreadOrPost(mHandler, new Runnable() {
				@Override
				public void run() {
					mValue.setText(txt);						
				}				
			});
			
		}
	}		

	/**
	 * set a double value.  We use one object for all values, so we use the same
	 * decimal formatter here.
	 * @param value
	 */
	@Override
	public void setValue(double value)
	{
		// Uses the default-locale NumberFormat rather than singleDecimalFormat. It keeps up to
		// three fraction digits with grouping, so 1234.5678 becomes "1,234.568" in an English
		// locale.
		setValue(DecimalFormat.getInstance().format(value));
	}

	@Override
	public void setUnits(String units)
	{
		// Null units become an empty caption.
		if (units==null) units = "";
		
		String s = mValue.getCaption();
		
		// The comparison ignores case, so changing only the letter case, e.g. "KM" to "km", is not
		// applied. A null current caption always triggers the update.
		if (s!=null && units.equalsIgnoreCase(s))
			return;
		
		{
			final String txt = units;
			VRUtils.runOnUIThreadOrPost(mHandler, new Runnable() {
				@Override
				public void run() {
					mValue.setCaption(txt);
				}			
			});
		}
	}
	
	@Override
	public void prepareField()
	{
		//initially clear any previous unit text
		setUnits("");

		// With no record controller, recordTrack stays null and every track-based type below shows
		// the placeholder.
		VRRecordTrackController rc = VRRecordTrackControllerKeeper.getInstance();
		VRTrack recordTrack = null;
		if (rc != null)
		{
			//retrieve track from record controller
			recordTrack = rc.getRecordTrack();
		}
		VRNavigator navi = VRNavigator.getInstance();

		VRGPSHolder gps = VRApplication.getGps();

		int lengthType = VRMapDocument.getDocument().getLengthType();
		// Every type first gets the picker title as its label. A few cases overwrite it
		// afterwards.
		setLabel(str(VRTripViewPicker.titleResourceForFieldType(getFieldType())));
			
		// Type codes not listed here keep the picker title and an empty caption, and their value
		// text is left unchanged.
		switch (getFieldType())
		{
			case -1: // invalid field
				setLabel("");
				setUnits("");
				setValue("");
				break;
						
			case 4: // sunrise / sunset
			{				
				// Placeholder caption. It is replaced by the solar noon text once an accurate fix
				// is available.
				setUnits(VRUnits.writeHeightUnitToString(0, lengthType));
				VRGPSPosition pos = gps.getLastGPSPosition();
				// Only a valid and accurate fix is used. Storing it gives
				// onPositionUpdateSecondStep the point from which the 1 km move is measured.
				if (pos!=null && pos.isValid() && pos.isAccurate())
				{
					mLastCalculatedSunsetPosition = pos;
					setLabel(VRSolarUtils.getSunriseString(pos.latitude(),pos.longitude()));
					setValue(VRSolarUtils.getSunsetString(pos.latitude(),pos.longitude()));
					setUnits(VRSolarUtils.getSolarNoonString(pos.latitude(), pos.longitude()));
				}
				else
				{
					// Without a usable fix, all three rows show their own names followed by
					// dashes, and the colon is stripped again by setLabel.
					setLabel(str(R.string.q_sunrise)+": --");
					setValue(str(R.string.q_sunset)+": --");
					setUnits(str(R.string.q_solar_noon)+": --");					
				}
				break;
			}
			case 7: // current position
				{
					setLabel(str(R.string.q_location));
					if (gps!=null)
					{
						VRGPSPosition pos = gps.getLastGPSPosition();
						if (pos!=null)
						{
							// Easting and northing depend on the document's country grid, so the
							// same fix can print differently per country setting.
							short country = VRMapDocument.getDocument().getCountry();
							setValue(VRUnits.writeCoordinatesToString(pos.easting(country), pos.northing(country), 
									lengthType, true));
						}
						else
						{
							setValue(null);
						}
					}
					break;
				}
			case 8: // current speed
				{
					setUnits(VRUnits.getSpeedUnitAbbreviation(lengthType));	//includes /hr or /h
					
					VRGPSPosition pos = gps.getLastGPSPosition();
					if (pos!=null)
					{
						// The fix reports speed in km/h. It is converted to metres per second
						// because every speed formatter here takes m/s.
						double metersPerSec = VRUnits.convertSpeedToMetresPerSecond(3, pos.speedInKph());
						// This path lets VRTripViewUtils decide whether a decimal digit is shown.
						// The position-update path formats without that choice.
						this.setValue(speedMetresPerSecondToString(metersPerSec, lengthType));		
					}
					else
					{
						setValue(null);
					}
					break;
				}
			case 11: // average speed
            {
                setUnits(VRUnits.getSpeedUnitAbbreviation(lengthType));

				if (recordTrack!=null)
				{
					double avSpeedMetresPerSec = recordTrack.getAverageSpeed();
					this.setValue(speedMetresPerSecondToString(avSpeedMetresPerSec, lengthType));
				}
				else
				{
					setValue(null);
				}
				break;
            }
			case 12: // average moving speed
            {
                setUnits(VRUnits.getSpeedUnitAbbreviation(lengthType));

				if (recordTrack!=null)
				{
					double avMovingSpeedMetresPerSec = recordTrack.getAverageMovingSpeed();
					this.setValue(speedMetresPerSecondToString(avMovingSpeedMetresPerSec, lengthType));
				}
				else
				{
					setValue(null);
				}
				break;
            }
			case 13: // maximum speed
			{
                setUnits(VRUnits.getSpeedUnitAbbreviation(lengthType));
                
				if (rc!=null)
				{
					// Maximum speed comes from the record controller, not from the track.
					double maxSpeedMetresPerSec = rc.getMaximumRecordedGPSSpeed();
					this.setValue(speedMetresPerSecondToString(maxSpeedMetresPerSec, lengthType));
				}
				else
				{
					setValue(null);
				}
				break;
			}
			case 9: // current heading
				{
					VRGPSPosition pos = gps.getLastGPSPosition();
					// A heading of exactly 0 is treated like a missing fix and shows the
					// placeholder.
					if (pos!=null && pos.heading()>0)
					{
						this.setValue(this.singleDecimalFormat.format(pos.heading()));
					}
					else
					{
						setValue(null);
					}
					break;
				}
            
            
			case 10: // current GPS height
				{
					// The unit is set before the fix is checked, so the placeholder still carries
					// a height unit. A real height then replaces it with the unit chosen for that
					// magnitude.
					setUnits(VRUnits.writeHeightUnitToString(0, lengthType)); //ensure includes prefix
					
					VRGPSPosition pos = gps.getLastGPSPosition();
					if (pos!=null && pos.isValid())
					{
						double height = VRGPSHolder.getGPSAltitude(pos);
						setValue(VRUnits.writeHeightToString(height, lengthType, false)); //value part
						setUnits(VRUnits.writeHeightUnitToString(height, lengthType)); //units
					}
					else
					{
						setValue(null);
					}
					
					break;
				}
			case 14: // track length
				{
					// Zero-length unit first, then the unit for the actual length. The formatter
					// may switch units by size, so value and unit are both derived from the same
					// dist.
					setUnits(VRUnits.writeLengthUnitToString(0, lengthType)); //ensure includes prefix

					if (recordTrack!=null)
					{
						double dist = recordTrack.getLength();
						setValue(VRUnits.writeLengthToString(dist, lengthType, false)); //value part
						setUnits(VRUnits.writeLengthUnitToString(dist, lengthType));
					}
					else
					{
						setValue(null);
					}
					break;
				}
			case 15: // track duration
			{
				if (recordTrack!=null)
				{
					long durationMS = recordTrack.getDuration();
					setValue(VRUnits.writeHoursMinutesSecondsFromMillis(durationMS));
				}
				else
				{
					setValue(null);
				}
				break;		
			}				
			case 16: // track moving time
				{
					if (recordTrack!=null)
					{
						long durationMS = recordTrack.getTimeWhileMoving();
						setValue(VRUnits.writeHoursMinutesSecondsFromMillis(durationMS));				
					}
					else
					{
						setValue(null);
					}
					break;
				}
			case 17: // track stationary time
				{
					if (recordTrack!=null)
					{
						long durationMS = recordTrack.getTimeWhileStationary();
						setValue(VRUnits.writeHoursMinutesSecondsFromMillis(durationMS));				
					}
					else
					{
						setValue(null);
					}
					break;
				}
			case 18: // track height gain
				{
					if (recordTrack!=null)
					{
						double height = recordTrack.getHeightGain();
						setValue(VRUnits.writeHeightToString(height, lengthType, false));
						setUnits(VRUnits.writeLengthUnitToString(height, lengthType));
					}
					else
					{
						// Without a track the caption still shows the zero-height unit next to the
						// placeholder.
						setUnits(VRUnits.writeLengthUnitToString(0, lengthType)); //ensure includes prefix
						setValue(null);
					}
					break;
                }
			case 19: // track height loss
			{
				if (recordTrack!=null)
				{
					double height = recordTrack.getHeightLoss();
					setValue(VRUnits.writeHeightToString(height, lengthType, false));
					setUnits(VRUnits.writeLengthUnitToString(height, lengthType));
				}
				else
				{
					setUnits(VRUnits.writeLengthUnitToString(0, lengthType)); //ensure includes prefix
					setValue(null);
				}
				break;
			}
			case 20: // track maximum height
				{
					if (recordTrack!=null)
					{
						double height = recordTrack.getMaxHeight();
						setValue(VRUnits.writeHeightToString(height, lengthType, false ));
						setUnits(VRUnits.writeLengthUnitToString(height, lengthType));
					}
					else
					{
						setUnits(VRUnits.writeLengthUnitToString(0, lengthType)); //ensure includes prefix
						setValue(null);
					}
					break;
				}
			case 21: // track minimum height
				{
					if (recordTrack!=null)
					{
						double height = recordTrack.getMinHeight();
						setValue(VRUnits.writeHeightToString(height, lengthType, false));
						setUnits(VRUnits.writeLengthUnitToString(height, lengthType));
					}
					else
					{
						setUnits(VRUnits.writeLengthUnitToString(0, lengthType)); //ensure includes prefix
						setValue(null);
					}
					break;
				}
			case 23: // navigation bearing
				{
					double bearing = navi.getBearing();
					// A negative bearing means none is available and shows the placeholder.
					if (bearing>=0)
					{
						setValue(this.singleDecimalFormat.format(bearing));
					}
					else
					{
						setValue(null);
					}
					break;
				}
			case 24: // name of the navigation end
				{
					// Covers both a missing navigator and one that is idle.
					if (navi==null || !navi.isNavigating())
					{
						setValue(null);
						break;
					}
					setValue(navi.getNameEnd());
					break;
				}
			case 25: // distance to the navigation end
				{
					// Set first so the idle and negative-distance cases still show a length unit.
					setUnits(VRUnits.writeLengthUnitToString(0, lengthType) );
					
					if (navi==null || !navi.isNavigating())
					{
						setValue(null);
						break;
					}
					
					double dist = navi.getDistanceToEnd();
					if (dist>=0)
					{
						setValue(VRUnits.writeLengthToString(dist, lengthType, false));
						setUnits(VRUnits.writeLengthUnitToString(dist, lengthType));
					}
					else
					{
						setValue(null);
					}
					break;
				}
			case 26: // arrival time at the navigation end
				{
					// -1 marks "no estimate", so the check below falls to the placeholder unless
					// navigation produced a non-negative time.
					long durationMS = -1;
					if (navi!=null && gps!=null)
					{
						if (navi.isNavigating())
						{
							durationMS = navi.getTimeToEnd(VRLocationProvider.getGpsInstance(getContext()).getLocationStats());
						}
					}
					if (durationMS>=0)
					{
	    				// Arrival is now plus the remaining time, formatted as a local clock time.
	    				// For example, 5,400,000 ms remaining at 10:00 shows the default-locale
	    				// form of 11:30. Long.valueOf is needed because DateFormat.format(Object)
	    				// treats a Number as epoch milliseconds.
	    				setValue(DateFormat.getTimeInstance().format(Long.valueOf(System.currentTimeMillis() + durationMS))); //gets local time format
					}
					else
					{							
						setValue(null);
					}
					break;				
				}
			case 27: // time remaining to the navigation end
				{
					// This starts at 0 rather than -1, so when navigation is idle or gps is null
					// the non-negative branch still runs and a zero duration is formatted.
					long durationMS = 0;
					if (navi!=null && gps!=null)
					{
						if (navi.isNavigating())
						{
							durationMS = navi.getTimeToEnd(VRLocationProvider.getGpsInstance(getContext()).getLocationStats());
						}
					}
					if (durationMS>=0)
					{
						setValue(VRUnits.writeHoursMinutesSecondsFromMillis(durationMS));
					}
					else
					{							
						setValue(null);
					}
					break;
				}
			case 28: // name of the next navigation point
				{
					if (navi==null || !navi.isNavigating())
					{
						setValue(null);
						break;
					}
					setValue(navi.getNameNext());
					break;
				}
			case 29: // distance to the next navigation point
				{
					setUnits(VRUnits.writeLengthUnitToString(0, lengthType));
					
					if (navi==null || !navi.isNavigating())
					{
						setValue(null);
						break;
					}
					
					double dist = navi.getDistanceToNext();
					if (dist>=0)
					{
						setValue(VRUnits.writeLengthToString(dist, lengthType, false));
						setUnits(VRUnits.writeLengthUnitToString(dist, lengthType));
					}
					else
					{
						setValue(null);
					}
					break;
				}
			case 30: // arrival time at the next navigation point
				{
					long durationMS = -1;
					if (navi!=null)
					{
						if (navi.isNavigating())
						{
							// The next-point estimate needs no location statistics, so only the
							// navigator is checked here.
							durationMS = navi.getTimeToNext();
						}
					}
					if (durationMS>=0)
					{
	    				setValue(DateFormat.getTimeInstance().format(Long.valueOf(System.currentTimeMillis() + durationMS)));
					}
					else
					{							
						setValue(null);
					}
					break;				
				}
			case 31: // time remaining to the next navigation point
				{
					long durationMS = 0;
					if (navi!=null && gps!=null)
					{
						if (navi.isNavigating())
						{
							durationMS = navi.getTimeToNext();
						}
					}
					if (durationMS>=0)
					{
						setValue(VRUnits.writeHoursMinutesSecondsFromMillis(durationMS));
					}
					else
					{							
						setValue(null);
					}
					break;
				}
			case 32: // cross track error
				{
					setUnits(VRUnits.writeLengthUnitToString(0, lengthType));
					
					if (navi==null || !navi.isNavigating())
					{
						setValue(null);
						break;
					}
					
					double xte = navi.getXTE();
					if (xte>=0)
					{
						// Values below 1000 use the height formatter and unit, larger ones the
						// length formatter and unit. For example, 250 goes through
						// writeHeightToString, while 1500 goes through writeLengthToString, where
						// a larger unit may apply.
						if (xte<1000)
						{
							setValue(VRUnits.writeHeightToString(xte, lengthType, false));
							setUnits(VRUnits.writeHeightUnitToString(xte, lengthType));
						}
						else
						{
							setValue(VRUnits.writeLengthToString(xte, lengthType, false));
							setUnits(VRUnits.writeLengthUnitToString(xte, lengthType));
						}
					}
					else
					{
						setValue(null);
					}
					break;
				}
			case 33: // velocity made good
			{
				setUnits(VRUnits.getSpeedUnitAbbreviation(lengthType));
				setLabel(str(R.string.q_vmg));
				
				// VMG is only shown while the navigator reports a route.
				if (navi!=null && navi.isARoute())
				{
					double vmgKPH = navi.getVMG();
					// For example, 18 km/h divides by 3.6 to 5 m/s before formatting.
					double vmgMPS = (vmgKPH / 3.6); //km/h to m/s
					setValue(VRUnits.writeSpeedMetresPerSecondToString(vmgMPS, lengthType, false));
				}
				else
				{
					setValue(null);
				}
				break;
			}
			case 40: // current time
				// Starts as the placeholder. onRecordTrackUpdatedSecondStep writes the actual
				// clock time on each track update.
				setValue(null);
				setUnits(null);
				break;
			case 48: // height from the height map
			{
				setUnits(VRUnits.writeHeightUnitToString(0, lengthType));
				VRGPSPosition pos = gps.getLastGPSPosition();
				if (pos!=null && pos.isValid())
				{
					short country = VRMapDocument.getDocument().getCountry();
					VRHeightMapController controller = VRHeightMapController.getHeightMapController();
					// The height map is queried at the fix's grid coordinates for the current
					// country, independent of the GPS altitude.
					double height = controller.calculateHeight(pos.easting(country),pos.northing(country));
					if (height==-32000.0) // height unknown
					{
						setValue(null);
					}
					else
					{
						setValue(VRUnits.writeHeightToString(height, lengthType, false));
						setUnits(VRUnits.writeHeightUnitToString(height, lengthType));
					}
				}
				else
				{
					setValue(null);
				}
				
				break;				
			}

		}
		
	}
	
	@Override
	public void onPositionUpdateSecondStep(final VRGPSPosition newPosition)
	{
		// Read on every update so a change of country or length setting shows on the next fix.
		short country = VRMapDocument.getDocument().getCountry();
		int lengthType = VRMapDocument.getDocument().getLengthType();
		
		// Only position-driven types are refreshed here. Cases other than 4 call methods on
		// newPosition directly, so callers pass a non-null position.
		switch (getFieldType())
		{
			case 4: // sunrise / sunset
			{
				// Only update the sunrise data if we move more than 1km from where we last calculated it
				// so that we don't bog down with the calculations constantly
				if (newPosition!=null && newPosition.isValid() && newPosition.isAccurate())
				{
					final VRIntegerPoint newPt = new VRIntegerPoint(newPosition.easting(country),newPosition.northing(country));
					// Starting at the 1000 m threshold forces a calculation when there is no
					// previous position.
					double distance = 1000.0;
					if (mLastCalculatedSunsetPosition!=null)
					{
						final VRIntegerPoint oldPt = new VRIntegerPoint(mLastCalculatedSunsetPosition.easting(country), mLastCalculatedSunsetPosition.northing(country));
						distance = VRCoordConvertor.getConvertor().distanceBetweenPointsMetres(newPt, oldPt);
					}

					// A fix 600 m from the last calculation point leaves the rows untouched, while
					// one 1200 m away recalculates and becomes the new reference point.
					if (distance >= 1000.0)
					{
						mLastCalculatedSunsetPosition = newPosition;
						this.setLabel(VRSolarUtils.getSunriseString(newPosition.latitude(), newPosition.longitude()));
						this.setValue(VRSolarUtils.getSunsetString(newPosition.latitude(),newPosition.longitude()));
						this.setUnits(VRSolarUtils.getSolarNoonString(newPosition.latitude(),newPosition.longitude()));
					}
				}
				break;
			}
			case 7: // current position
			{
				// Coordinates here are formatted with the document's unit type, whereas
				// prepareField passes its length type.
				this.setValue(VRUnits.writeCoordinatesToString(newPosition.easting(country), newPosition.northing(country), 
						VRMapDocument.getDocument().getUnitType(), true));
				break;
			}
			case 8: // current speed
			{
				// Speed is only trusted when the fix flags its course data as valid. Otherwise the
				// placeholder is shown.
				if (newPosition.courseDataValid())
				{
					double metersPerSec = VRUnits.convertSpeedToMetresPerSecond(3, newPosition.speedInKph());
					// Always formatted with the plain speed formatter, with no decimal choice from
					// speedMetresPerSecondToString.
					this.setValue(VRUnits.writeSpeedMetresPerSecondToString(metersPerSec, lengthType, false));
				}
				else
				{
					setValue(null);
				}
				break;
			}
			case 10: // current GPS height
			{
				// Only the value is updated here. The caption keeps whatever unit prepareField
				// chose.
				if (newPosition.altitudeDataValid())
				{
					this.setValue(VRUnits.writeHeightToString(VRGPSHolder.getGPSAltitude(newPosition), lengthType, false));
				}
				else
				{
					setValue(null);
				}
				break;
			}
			case 9: // current heading
			{
				if (newPosition.courseDataValid())
				{
					this.setValue(this.singleDecimalFormat.format(newPosition.heading()));
				}
				else
				{
					setValue(null);
				}
				break;
			}
		}
	}
	/**
	 * Update the fields if the value needs to change from the previous value.
	 * (Second step for real-time updating) 
	 * @param recordTrack
	 */
	@Override
	protected void onRecordTrackUpdatedSecondStep(final VRTrack recordTrack)
	{	
		// The current-time field uses each track update as its clock tick, whether or not a track
		// exists.
		if (getFieldType() == 40) // current time
		{
			if (mCalendar==null)
			{
				mCalendar = Calendar.getInstance();
			}
			
			mCalendar.setTimeInMillis(System.currentTimeMillis());
			// For example, at 14:05:09 the value becomes "2:05:09" and the caption the upper-cased
			// afternoon marker, such as "PM".
			this.setValue(android.text.format.DateFormat.format(mFormat12, mCalendar).toString().toUpperCase());
			this.setUnits(android.text.format.DateFormat.format(mFormat12aa, mCalendar).toString().toUpperCase());
		}
		else
		{
			// Every other field type, including types the switch below does not handle, is cleared
			// to the placeholder when the track is null.
			if (recordTrack==null)
			{
				this.setValue(null);
			}
			else
			{
				VRMapDocument doc = VRMapDocument.getDocument();
				switch (getFieldType())
				{
					case 11: // average speed
					{
						this.setValue(VRUnits.writeSpeedMetresPerSecondToString(recordTrack.getAverageSpeed(), doc.getLengthType(), false));
						break;
					}
					case 12: // average moving speed
					{
						this.setValue(VRUnits.writeSpeedMetresPerSecondToString(recordTrack.getAverageMovingSpeed(), doc.getLengthType(), false));
						break;					
					}
					case 13: // maximum speed
					{
						// As in prepareField, maximum speed is read from the record controller
						// rather than from recordTrack.
						VRRecordTrackController rc = VRRecordTrackControllerKeeper.getInstance();
						if (rc!=null)
						{
							double maxSpeedMetresPerSec = rc.getMaximumRecordedGPSSpeed();
							this.setValue(VRUnits.writeSpeedMetresPerSecondToString(maxSpeedMetresPerSec, VRMapDocument.getDocument().getLengthType(), false));
						}
						else
						{
							setValue(null);
						}
						
						break;
					}
					case 14: // track length
					{
						this.setValue(VRUnits.writeLengthToString(recordTrack.getLength(), doc.getLengthType(), false));
						// Value and unit both come from the same track length, so a change of unit
						// by magnitude keeps them consistent.
						this.setUnits(VRUnits.writeLengthUnitToString(recordTrack.getLength(),VRMapDocument.getDocument().getLengthType()));
						break;
					}
					case 15: // track duration
					{
						long durationMS = recordTrack.getDuration();
						this.setValue(VRUnits.writeHoursMinutesSecondsFromMillis(durationMS));
						break;
					}
					case 16: // track moving time
					{
						long durationMS = recordTrack.getTimeWhileMoving();
						this.setValue(VRUnits.writeHoursMinutesSecondsFromMillis(durationMS));
						break;
					}
					case 17: // track stationary time
					{
						long durationMS = recordTrack.getTimeWhileStationary();
						this.setValue(VRUnits.writeHoursMinutesSecondsFromMillis(durationMS));
						break;
					}
					case 18: // track height gain
					{
						setValue(VRUnits.writeHeightToString(recordTrack.getHeightGain(), doc.getLengthType(), false));
						setUnits(VRUnits.writeLengthUnitToString(recordTrack.getHeightGain(), doc.getLengthType()));
						break;
					}
					case 19: // track height loss
					{
						setValue(VRUnits.writeHeightToString(recordTrack.getHeightLoss(), doc.getLengthType(), false));
						setUnits(VRUnits.writeHeightUnitToString(recordTrack.getHeightLoss(), doc.getLengthType()));
						break;
					}
					case 20: // track maximum height
					{
						setValue(VRUnits.writeHeightToString(recordTrack.getMaxHeight(), doc.getLengthType(), false ));
						setUnits(VRUnits.writeHeightUnitToString(recordTrack.getMaxHeight(), doc.getLengthType()));
						break;
					}
					case 21: // track minimum height
					{
						setValue(VRUnits.writeHeightToString(recordTrack.getMinHeight(), doc.getLengthType(), false ));
						setUnits(VRUnits.writeHeightUnitToString(recordTrack.getMinHeight(), doc.getLengthType()));
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Update the fields if the value needs to change from the previous value.
	 * (Second step for real-time updating)
	 */
	@Override
	protected void onNavigationStateRecalculatedSecondStep()
	{
		// Non-navigation types are ignored entirely here.
		if (VRTripViewUtils.requiresNavigation(getFieldType()))
		{
			VRNavigator navi = VRNavigator.getInstance();
			if (!navi.isNavigating())
			{
				// One placeholder write covers every navigation type. Units are left as they were.
				setValue(null); //handles all navigation fields
			}
			else
			{
				VRMapDocument doc = VRMapDocument.getDocument();
				VRGPSHolder gps = VRApplication.getGps();
				switch (getFieldType())
				{
					case 23: // navigation bearing
					{
						double bearing = navi.getBearing();
						if (bearing>=0)
						{
							String buff = this.singleDecimalFormat.format(bearing);
							this.setValue(buff);
						}
						else
						{
							setValue(null);
						}
						break;
					}
					case 24: // name of the navigation end
					{
						this.setValue(navi.getNameEnd());
						break;
					}
					case 25: // distance to the navigation end
					{
						double dist = navi.getDistanceToEnd();
						if (dist>=0)
						{
							setValue(VRUnits.writeLengthToString(dist, doc.getLengthType(), false));
							setUnits(VRUnits.writeLengthUnitToString(dist, doc.getLengthType()));
						}
						else
						{
							// A negative distance restores the zero-distance unit so the caption
							// does not keep a stale unit.
							setValue(null);
							setUnits(VRUnits.writeLengthUnitToString(0, doc.getLengthType()));
						}
						break;
					}
					case 26: // arrival time at the navigation end
					{
						// Arrival at the end uses the GPS location statistics. The next-point
						// estimates below take no arguments.
						long duration = navi.getTimeToEnd(VRLocationProvider.getGpsInstance(getContext()).getLocationStats());
						if (duration>=0)
						{
		    				setValue(DateFormat.getTimeInstance().format(Long.valueOf(System.currentTimeMillis() + duration))); //gets local time format
						}
						else
						{							
							setValue(null);
						}
						break;				
					}
					case 27: // time remaining to the navigation end
					{
						long duration = navi.getTimeToEnd(VRLocationProvider.getGpsInstance(getContext()).getLocationStats());
						if (duration>=0)
						{
							setValue(VRUnits.writeHoursMinutesSecondsFromMillis(duration));
						}
						else
						{							
							setValue(null);
						}
						break;
					}
					case 28: // name of the next navigation point
					{
						setValue(navi.getNameNext());
						break;
					}
					case 30: // arrival time at the next navigation point
					{
						long duration = navi.getTimeToNext();
						if (duration>=0)
						{
		    				setValue(DateFormat.getTimeInstance().format(Long.valueOf(System.currentTimeMillis() + duration)));
						}
						else
						{							
							setValue(null);
						}
						break;				
					}
					case 29: // distance to the next navigation point
					{
						double dist =  navi.getDistanceToNext();
						if (dist>=0)
						{
							setValue(VRUnits.writeLengthToString(dist, doc.getLengthType(), false));
							setUnits(VRUnits.writeLengthUnitToString(dist, doc.getLengthType()));
						}
						else
						{
							setValue(null);
							setUnits(VRUnits.writeLengthUnitToString(0, doc.getLengthType()));
						}
						break;
					}
					case 31: // time remaining to the next navigation point
					{
						long duration =navi.getTimeToNext();
						if (duration>=0)
						{
							setValue(VRUnits.writeHoursMinutesSecondsFromMillis(duration));
						}
						else
						{							
							setValue(null);
						}
						break;
					}
					case 32: // cross track error
					{
						double xte = navi.getXTE();
						if (xte>=0)
						{
							if (xte<1000)
							{
								setValue(VRUnits.writeHeightToString(xte, doc.getLengthType(), false));
								setUnits(VRUnits.writeHeightUnitToString(xte, doc.getLengthType()));							
							}
							else
							{
								setValue(VRUnits.writeLengthToString(xte, doc.getLengthType(), false));
								setUnits(VRUnits.writeLengthUnitToString(xte, doc.getLengthType()));
							}
						}
						else
						{
							setValue(null);
							setUnits(VRUnits.writeLengthUnitToString(0, doc.getLengthType()));
						}
						break;					
					}
					case 33: // velocity made good
					{
						// Unlike prepareField, there is no route check here: any active navigation
						// produces a VMG value.
						double vmgKPH = navi.getVMG();
						double vmgMPS = (vmgKPH / 3.6); //km/h to m/s
						setValue(VRUnits.writeSpeedMetresPerSecondToString(vmgMPS, doc.getLengthType(), false));
						
						break;
					}
				}
			}
		}
	}
	
	protected String speedMetresPerSecondToString(double metersPerSec, int lengthType)
	{
		// The speed decides whether one fraction digit or none is shown, so one field can switch
		// between the two forms as speed changes.
		boolean frationDigits = VRTripViewUtils.showDecimalForSpeed(metersPerSec);
		return VRUnits.writeSpeedMetresPerSecondToString(metersPerSec, lengthType, false, frationDigits?1:0);
	}
		
	/**
	 * Converts a dp size to whole device pixels for the margins and caption sizes above, using
	 * this view's resources.
	 */
	int dp(int dpPixels){
		return Draw.dpToPixel(getResources(), dpPixels);
	}
}
