/*
 * Lets the user view and type a position in one of several coordinate systems and turns the entry
 * into an easting/northing point. It runs in two modes. As a search tab page, OK recenters the
 * main map or returns the point to the calling activity. As a popup built by showAsDialog, OK can
 * move a user marker and emits the point on an observable. onCreateView picks the start position,
 * wires OK, Cancel and the type spinner, then builds the entry fields, and updateView rebuilds
 * them when the type or position changes. Each coordinate type goes through matching layout, input
 * filter, fill and parse steps, and every OK result passes through setResult.
 */
package com.normetia.viewranger.ui.main.tabs.search.coordinates;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.normetia.util.VRDebug;
import com.normetia.viewranger.VRDoublePoint;
import com.normetia.viewranger.VRENCoordinate;
import com.normetia.viewranger.VRIntegerPoint;
import com.normetia.viewranger.VRLatLonCoordinate;
import com.normetia.viewranger.VRRectangle;
import com.normetia.viewranger.VRUTM;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRActivityResultClasses.VRActivityResultHandler;
import com.normetia.viewranger.android.VRActivityResultClasses.VRHasActivityResultHandlers;
import com.normetia.viewranger.coord.VRCoordConvertor;
import com.normetia.viewranger.coord.VRUnits;
import com.normetia.viewranger.map.VRMapCursorMode;
import com.normetia.viewranger.map.VRMapView;
import com.normetia.viewranger.overlay.VRBaseObject;
import com.normetia.viewranger.overlay.VRObjectEditor;
import com.normetia.viewranger.overlay.VRUserMarkerPoint;
import com.normetia.viewranger.settings.MapSettings;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.sync.SyncManager;
import com.normetia.viewranger.ui.BaseActivity;
import com.normetia.viewranger.ui.frag_with_header.RecyclerFragmentWithPlaceholder;
import com.normetia.viewranger.ui.main.MainActivity;
import com.normetia.viewranger.ui.main.tabs.search.what3words.What3WordsActivity;
import com.normetia.viewranger.utils.VRExecutorProvider;

import rx.Observable;
import rx.subjects.BehaviorSubject;

public class CoordinateEntryFragment extends RecyclerFragmentWithPlaceholder {

	/**
	 * Current position as easting/northing. The entry fields are filled from it, and
	 * setCoordinates replaces it.
	 */
	private VRIntegerPoint						mPosition;
	private ScrollView							mContentHolder;

	public static int MODE_SEARCH_TAB = 1;
	public static int MODE_POPUP = 2;
	/**
	 * Decides what OK and Cancel do and whether Cancel is shown. onCreate resets it to the search
	 * tab, and showAsDialog sets the popup mode before it builds the view.
	 */
	private int mode = MODE_SEARCH_TAB;
	private Activity mActivity;
	//manual object invoked us
	private VRBaseObject mManualLocationObject = null;
	// manual location to use
	private VRIntegerPoint mManualLocationPosition = null;
	/**
	 * Set only by showAsDialog. setResult dismisses this dialog and, on OK, emits through the
	 * subject below.
	 */
	MaterialDialog mDialog = null;
	BehaviorSubject<VRIntegerPoint> mReturnObservable = null;

	/**
	 * Spinner entry values indexed by spinner position. Each should parse to a coordinate type
	 * number.
	 */
	private String[] mCoordTypeValues = null;
	/**
	 * Type whose fields are shown. getENFromFields parses with it, and the spinner listener and
	 * selectCoordinateType change it.
	 */
	private int mCoordinateType;


	public static CoordinateEntryFragment newInstance() {

		CoordinateEntryFragment fragment = new CoordinateEntryFragment();
		return fragment;
	}

	/**
	 * Stores the point as X/Y arguments. onCreateView reads them back as the manual position,
	 * converted through asIntegerPoint.
	 */
	public static CoordinateEntryFragment newInstance(double x, double y) {

		Bundle args = new Bundle();

		args.putDouble("X", x);
		args.putDouble("Y", y);

		CoordinateEntryFragment fragment = new CoordinateEntryFragment();
		fragment.setArguments(args);
		return fragment;
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Also loaded in showAsDialog, because the popup path builds the view without this
		// lifecycle call.
		mCoordTypeValues = this.getActivity().getResources().getStringArray(R.array.list_coords_values);
		mActivity = getActivity();
		mode = MODE_SEARCH_TAB;
	}

	/**
	 * Builds the view outside the fragment lifecycle by calling onCreateView with no container,
	 * then shows it in a dialog. The object's center becomes the start position. On OK the object
	 * is moved if it is a user marker that may be repositioned, and the returned subject receives
	 * one point and completes.
	 */
	public Observable<VRIntegerPoint> showAsDialog(
			Activity activity,
			VRBaseObject object) {
		this.mode = MODE_POPUP;
		mActivity = activity;
		mManualLocationObject = object;

		mReturnObservable = BehaviorSubject.create();

		mCoordTypeValues = activity.getResources().getStringArray(R.array.list_coords_values);
		View v = this.onCreateView(LayoutInflater.from(activity),null, null);
		MaterialDialog.Builder builder = new MaterialDialog.Builder(activity);
		builder.customView(v, true);
		mDialog = builder.show();

		return mReturnObservable;
	}

	/**
	 * Same popup path as above, but it starts from a bare easting/northing point, so OK only emits
	 * the point and moves nothing.
	 */
	public Observable<VRIntegerPoint> showAsDialog(
			Activity activity,
			VRIntegerPoint posEN) {
		this.mode = MODE_POPUP;
		mActivity = activity;
		mManualLocationPosition = posEN;

		mReturnObservable = BehaviorSubject.create();

		mCoordTypeValues = activity.getResources().getStringArray(R.array.list_coords_values);
		View v = this.onCreateView(LayoutInflater.from(activity),null, null);
		MaterialDialog.Builder builder = new MaterialDialog.Builder(activity);
		builder.customView(v, true);
		mDialog = builder.show();

		return mReturnObservable;
	}

	// OK / Cancel must set result themselves
	@Override
	public View onCreateView(
		LayoutInflater inflater,
		ViewGroup container,
		Bundle savedInstanceState) {

		// Starts from the user's unit type. The spinner, or the fill step when the point can't be
		// shown in this type, may switch it later.
		mCoordinateType = UserSettings.getInstance().getUnitType();
		// Arguments from newInstance(x, y) replace any position passed to showAsDialog.
		if (getArguments() != null) {
			mManualLocationPosition = new VRDoublePoint(getArguments().getDouble("X"), getArguments().getDouble("Y")).asIntegerPoint();
		}

		mView = inflater.inflate(R.layout.fragment_coordentry, container, false);
		mContentHolder = (ScrollView) mView.findViewById(R.id.vr_coord_scr_entry);


		// Start position precedence: first the manual object's center, then the manual point, then
		// the main map's center.
		if(mManualLocationObject != null){
			mPosition = mManualLocationObject.getCenterPoint();
		} else {
			if(mManualLocationPosition != null) {
				mPosition = new VRIntegerPoint(mManualLocationPosition);
			} else {
				// With neither manual source, the host is cast to MainActivity. If it has no main
				// map, the view is returned with no button or spinner listeners and no entry
				// fields.
				MainActivity mainActivity = (MainActivity) mActivity;
				if (mainActivity.getMainMap() == null)
					return mView;

				mPosition = mainActivity.getMainMap().getMapView().getCenterPoint();
			}
		}

		Button btn = (Button) mView.findViewById(R.id.vr_coord_btn_ok);

		if (btn != null) {
			btn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Parses the visible fields with the current type. A null result or a point
					// outside the country's bounds shows the warning dialog instead of producing a
					// result.
					VRDoublePoint pt = getENFromFields(mContentHolder, mCoordinateType);
					if (validateResults(pt)) {
						Intent data = new Intent();
						// setResult requires both of these keys before it treats the result as OK.
						data.putExtra("com.normetia.viewranger.android.VRCoordinateEntryActivity.DATA_EASTING", pt.x);
						data.putExtra("com.normetia.viewranger.android.VRCoordinateEntryActivity.DATA_NORTHING", pt.y);
						setResult(true, data);
					} else
						showInvalidCoordinatesDialog();
				}
			});
		}

		// On the search tab, OK is relabelled to go to the maps, and Cancel is hidden below.
		if (mode == MODE_SEARCH_TAB)
			btn.setText(R.string.SearchTab_Search_Coordinates_Goto_Maps);

		btn = (Button) mView.findViewById(R.id.vr_coord_btn_cancel);
		if (btn != null) {
			btn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// With no data, setResult only dismisses the popup. On the search tab it has
					// no effect.
					setResult(false);
				}
			});

			if(mode == MODE_SEARCH_TAB){
				btn.setVisibility(View.GONE);
			}
		}

		if (mContentHolder!=null)
		{
			// Initial build for the starting type: inflate the layout, set its input filters, fill
			// it from mPosition and add it.
			mContentHolder.removeAllViews();
			View coordView = getCoordinateEntryLayout(mCoordinateType);
			configureCoordinateEntryInput(coordView, mCoordinateType);
			fillCoordinateEntryFields(mContentHolder, mPosition, mCoordinateType);
			mContentHolder.addView(coordView);
		}

		final Spinner coordTypeSpiner = (Spinner) mView.findViewById(R.id.vr_coord_spn_type);
		if (coordTypeSpiner != null) {
			// Moves the spinner to the starting type before the listener is attached.
			selectCoordinateType(mCoordinateType);
			coordTypeSpiner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

					try {
						int type = Integer.parseInt(mCoordTypeValues[position]);
						// type 2000 opens the what3words lookup instead of switching the entry fields
						if (type == 2000) {
							// Puts the spinner back on the current type so the what3words entry
							// does not stay selected and the shown fields keep their layout.
							selectCoordinateType(mCoordinateType);
							// The lookup starts from the current position, as an easting/northing
							// coordinate in the map's country.
							VRENCoordinate enCoord = new VRENCoordinate(mPosition, MapSettings.getInstance().getCountry());
							Intent intent = What3WordsActivity.createIntent(mView.getContext(), enCoord);

							// A BaseActivity host receives a handler together with the request. A
							// host implementing VRHasActivityResultHandlers instead gets a handler
							// registered and then starts the request itself.
							if(mView.getContext() instanceof BaseActivity) {
								((BaseActivity) mView.getContext()).startActivityForResult(intent, new BaseActivity.VRActivityResultHandler() {

									public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {

										if (resultCode == Activity.RESULT_OK) {
											// Missing lat or lon extras default to 0. The lat/lon
											// is converted to easting/northing for the map's
											// country.
											VRLatLonCoordinate latlonCoord = new VRLatLonCoordinate(data.getDoubleExtra("lat", 0), data.getDoubleExtra("lon", 0));
											VRDoublePoint pt = latlonCoord.getEN(MapSettings.getInstance().getCountry());

											// In a popup, the lookup result acts like an OK press.
											// On the search tab it only replaces the shown
											// position.
											if (mode == MODE_POPUP) {
												Intent d = new Intent();
												d.putExtra("com.normetia.viewranger.android.VRCoordinateEntryActivity.DATA_EASTING", pt.x);
												d.putExtra("com.normetia.viewranger.android.VRCoordinateEntryActivity.DATA_NORTHING", pt.y);
												setResult(true, d);
											} else {
												setCoordinates(pt.asIntegerPoint());
											}
											return true;
										}

										return false;
									}
								});
							}
							if(mView.getContext() instanceof VRHasActivityResultHandlers) {
								((VRHasActivityResultHandlers)mView.getContext()).setResultHandler(new VRActivityResultHandler()
								{
									public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {

										// Only handles request code 61677, the code passed to
										// startActivityForResultMy below. Any other result returns
										// false so other handlers can take it.
										if (requestCode == 61677 && resultCode == Activity.RESULT_OK) {
											VRLatLonCoordinate latlonCoord = new VRLatLonCoordinate(data.getDoubleExtra("lat", 0), data.getDoubleExtra("lon", 0));
											VRDoublePoint pt = latlonCoord.getEN(MapSettings.getInstance().getCountry());

											if (mode == MODE_POPUP) {
												Intent d = new Intent();
												d.putExtra("com.normetia.viewranger.android.VRCoordinateEntryActivity.DATA_EASTING", pt.x);
												d.putExtra("com.normetia.viewranger.android.VRCoordinateEntryActivity.DATA_NORTHING", pt.y);
												setResult(true, d);
											} else {
												setCoordinates(pt.asIntegerPoint());
											}
											return true;
										}

										return false;
									}
								});

								((VRHasActivityResultHandlers)mView.getContext()).startActivityForResultMy(intent, 61677);
							}
						} else {
							// Another type keeps the same position and rebuilds the fields in the
							// new system.
							mCoordinateType = type;
							updateView();
						}
					} catch (NumberFormatException ex) {
						// A spinner value that is not a number is logged and ignored, and the type
						// stays as it was.
						VRDebug.logWarning("Invalid Coord Type: " + mCoordTypeValues[position] + ": " + ex.toString());
					}
				}

				public void onNothingSelected(AdapterView<?> adapterView) {
					return;
				}
			});
		}

		return mView;
	}

	/**
	 * Replaces the shown layout with the one for mCoordinateType, then applies its filters and
	 * fills it from mPosition. Does nothing when the layout had no scroll holder.
	 */
	private void updateView()
	{
		if (mContentHolder == null)
			return;

		mContentHolder.removeAllViews();


		mContentHolder.addView(getCoordinateEntryLayout(mCoordinateType));

		configureCoordinateEntryInput(mContentHolder, mCoordinateType);
		fillCoordinateEntryFields(mContentHolder, mPosition, mCoordinateType);

		// Asks the holder's parent to lay out again so it is measured for the new field set.
		mContentHolder.getParent().requestLayout();
	}

	/**
	 * Stores a point built from the given one and rebuilds the fields around it. It is used by the
	 * search tab for the what3words result.
	 */
	public void setCoordinates(VRIntegerPoint point) {
		mPosition = new VRIntegerPoint(point);
		updateView();
	}

	/**
	 * Linear search for the spinner value equal to the type's decimal string. With no match, both
	 * the spinner and mCoordinateType stay unchanged.
	 */
	private void selectCoordinateType(int coordinateType) {
		Spinner coordTypeSpiner = (Spinner) mView.findViewById(R.id.vr_coord_spn_type);
		if (coordTypeSpiner != null) {
			String typeStr = Integer.toString(coordinateType);
			for (int index = 0; index < mCoordTypeValues.length; ++index) {
				if (mCoordTypeValues[index].equals(typeStr)) {
					mCoordinateType = coordinateType;
					coordTypeSpiner.setSelection(index);
					break;
				}
			}
		}
	}

	private void showInvalidCoordinatesDialog()
	{
		MaterialDialog.Builder builder = new MaterialDialog.Builder(mActivity);
		builder.title(R.string.notification_warning);
		builder.content(R.string.error_invalid_coordinate);
		builder.neutralText(R.string.dialog_button_close);
		builder.show();
	}

	/**
	 * Types 100 to 102 use the lat/lon layout and 1000/1001 the UTM layout. All other types,
	 * listed or not, fall back to the grid layout.
	 */
	private View getCoordinateEntryLayout(int coordinateType)
	{
		int layoutToInflate = R.layout.coordentry_ng;

		switch (coordinateType) {
			case 2:
			case 3:
			case 4:
			case 5:
			case 10:
			case 200:
				layoutToInflate = R.layout.coordentry_ng;
				break;

			case 100:
			case 101:
			case 102:
				layoutToInflate = R.layout.coordentry_latlon;
				break;

			case 1000:
			case 1001:
				layoutToInflate = R.layout.coordentry_utm;
				break;
		}

		LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		return inflater.inflate(layoutToInflate, null);
	}

	private void fillCoordinateEntryFields(View parent, VRIntegerPoint point, int desiredType) {

		VRDoublePoint enPt = new VRDoublePoint();
		// Asks VRUnits which type can actually show this point and writes the point's
		// easting/northing into enPt. The returned type can differ from desiredType.
		int displayUnit = VRUnits.getDisplayedTypeAndEN(point.x, point.y,
				desiredType, enPt);

		VRUTM converted = new VRUTM((byte) 0);
		VRDoublePoint displayPt;
		// Type 200 shows enPt unchanged. Other types are converted for display, and any UTM zone
		// is written into converted.
		if (displayUnit != 200)
			displayPt = VRUnits.convertCoordinatesForDisplay((int) enPt.x, (int) enPt.y, desiredType, converted);
		else
			displayPt = new VRDoublePoint(enPt);

		if(displayUnit != desiredType) {
			// update spinner
			selectCoordinateType(displayUnit);
			// The fields are left unfilled. selectCoordinateType records the type that can be
			// displayed and moves the spinner, whose listener then rebuilds the fields for that
			// type.
			return;
		}
		boolean isNorth = true;
		EditText editor;
		switch (desiredType) {
		case 2:
		case 3:
		case 4:
		case 5:
			fillShortenedNGFields(parent, enPt, displayPt, desiredType);
			break;

		case 100:
		case 101:
		case 102:
			fillLatLonFields(parent, displayPt, desiredType);
			break;

		case 10:
		case 200:
			editor = (EditText) parent.findViewById(R.id.vr_coord_ng_edt_easting);
			if (editor != null)
				editor.setText(Integer.toString((int) displayPt.x));

			editor = (EditText) parent.findViewById(R.id.vr_coord_ng_edt_northing);
			if (editor != null)
				editor.setText(Integer.toString((int) displayPt.y));
			break;

		case 1000:
		case 1001:
			// southern hemisphere: show the northing with the false northing added
			isNorth = displayPt.y >= 0;
			// For example, a northing of -250000 is shown as 9750000 and the south option is
			// checked.
			if (!isNorth)
				displayPt.y += 1E07;

			editor = (EditText) parent.findViewById(R.id.vr_coord_utm_edt_easting);
			if (editor != null)
				editor.setText(Integer.toString((int) displayPt.x));

			editor = (EditText) parent.findViewById(R.id.vr_coord_utm_edt_northing);
			if (editor != null)
				editor.setText(Integer.toString((int) displayPt.y));

			editor = (EditText) parent.findViewById(R.id.vr_coord_utm_edt_zone);
			// Zone number comes from the conversion done above.
			if (editor != null)
				editor.setText(Byte.toString(converted.getZone()));

			RadioButton northOption = (RadioButton) parent.findViewById(R.id.vr_coord_utm_opt_north);
			if (northOption != null && isNorth)
				northOption.setChecked(true);
			RadioButton southOption = (RadioButton) parent.findViewById(R.id.vr_coord_utm_opt_south);
			if (southOption != null && !isNorth)
				southOption.setChecked(true);
			break;
		}
	}

	/**
	 * Sets digit-only and maximum-value filters per type so that only plausible values can be
	 * typed. The grid types share configureNGFields, and lat/lon has its own helper.
	 */
	private void configureCoordinateEntryInput(View parent, int desiredType) {
		// runs the correct fields to coordinate type
		if (desiredType == 2 || desiredType == 3
				|| desiredType == 4
				|| desiredType == 5) {
			configureNGFields(parent, desiredType);
		} else if (desiredType == 100 || desiredType == 101 || desiredType == 102) {
			configureLatLonFields(parent, desiredType);
		} else if (desiredType == 10 || desiredType == 200) {
			configureNGFields(parent, desiredType);
		} else if (desiredType == 1000 || desiredType == 1001) {
			EditText editor;

			editor = (EditText) parent.findViewById(R.id.vr_coord_utm_edt_easting);
			if (editor != null) {
				InputFilter filters[] = new InputFilter[2];
				filters[0] = DigitsKeyListener.getInstance();
				// Digits only, with VRMaxValueFilter given 1000000 as the value limit and 7 as the
				// digit limit. The northing below uses a limit of 10000000.
				filters[1] = new VRMaxValueFilter(1000000, 7);
				editor.setFilters(filters);
			}

			editor = (EditText) parent.findViewById(R.id.vr_coord_utm_edt_northing);
			if (editor != null) {
				InputFilter filters[] = new InputFilter[2];
				filters[0] = DigitsKeyListener.getInstance();
				filters[1] = new VRMaxValueFilter(10000000, 7);
				editor.setFilters(filters);
			}

			editor = (EditText) parent.findViewById(R.id.vr_coord_utm_edt_zone);
			if (editor != null) {
				InputFilter filters[] = new InputFilter[1];
				// Zone input is restricted by VRUTMZoneFilter alone, without the digit listener.
				filters[0] = new VRUTMZoneFilter();
				editor.setFilters(filters);
			}

		}
	}

	/**
	 * Fills easting and northing as shortened grid strings with a digit count set by the type. The
	 * tile name is filled only for types that show it.
	 */
	private void fillShortenedNGFields(View parent, VRDoublePoint enCoords, VRDoublePoint displayCoords, int coordinateType) {
		
		// Type 5 keeps the default of 5 digits, and types 2 to 4 use their own number. For
		// example, type 3 gives 3-digit easting and northing strings.
		int length = 5;
		switch (coordinateType) {
		case 2:
			length = 2;
			break;
		case 3:
			length = 3;
			break;
		case 4:
			length = 4;
			break;
		}
		StringBuilder builder = new StringBuilder();

		EditText editor = (EditText) parent.findViewById(R.id.vr_coord_ng_edt_easting);
		if (editor != null) {
			VRUnits.appendNGShortenedString(builder, displayCoords.x, length);
			editor.setText(builder.toString());
		}

		// Clears the shared builder so the northing does not get appended after the easting text.
		builder.delete(0,builder.length());
		editor = (EditText) parent.findViewById(R.id.vr_coord_ng_edt_northing);
		if (editor != null) {
			VRUnits.appendNGShortenedString(builder, displayCoords.y, length);
			editor.setText(builder.toString());
		}

		if(VRUnits.showTileNameForCoordType(coordinateType)){
			editor = (EditText) parent.findViewById(R.id.vr_coord_ng_edt_tile);
			if (editor != null) {
				// The tile name is worked out from the full easting/northing, not from the
				// shortened display values.
				String tileName = VRUnits.calculateTileName((int)enCoords.x, (int)enCoords.y);
				editor.setText(tileName);
			}
		}
	}

	/**
	 * Derives a value limit and a digit limit for each editor from the type, then sets the tile
	 * editor's visibility and filters.
	 */
	private void configureNGFields(View parent, int desiredType)
	{
		int maxEN_valDigits = 4;
		int maxEN_valDisplayed = 9999;
		int maxNval = 4;
		int maxN_valDisplayed = 9999;

		switch (desiredType)
		{
		case 2:
			maxEN_valDigits = 2;
			maxEN_valDisplayed = 99;
			maxNval = maxEN_valDigits;
			maxN_valDisplayed = maxEN_valDisplayed;
			break;
		case 3:
			maxEN_valDigits = 3;
			maxEN_valDisplayed = 999;
			maxNval = maxEN_valDigits;
			maxN_valDisplayed = maxEN_valDisplayed;
			break;
		case 4:
			maxEN_valDigits = 4;
			maxEN_valDisplayed = 9999;
			maxNval = maxEN_valDigits;
			maxN_valDisplayed = maxEN_valDisplayed;
			break;
		case 5:
			maxEN_valDigits = 5;
			maxEN_valDisplayed = 99999;
			maxNval = maxEN_valDigits;
			maxN_valDisplayed = maxEN_valDisplayed;
			break;
		default:
			{
				// Types 10 and 200, and any other type not listed, reach this branch. The
				// country's raw grid bounds supply the limits.
				VRRectangle map_bounds = VRCoordConvertor.getConvertor().getRawGridBounds(MapSettings.getInstance().getCountry());

				// Type 200 gets a fixed limit of 1000000 on both axes. Other types use the grid's
				// right and bottom edges.
				if (desiredType == 200) {
					maxEN_valDisplayed = 1000000;
					maxN_valDisplayed = 1000000;
				} else {
					//use raw grid coordinates
					maxEN_valDisplayed = map_bounds.right;
					maxN_valDisplayed = map_bounds.bottom;
				}
				// Digit limit is the length of the limit in decimal. For example, a bound of
				// 700000 allows 6 digits and 1000000 allows 7.
				maxEN_valDigits = Integer.toString(maxEN_valDisplayed).length();
				maxNval = Integer.toString(maxN_valDisplayed).length();

				break;
			}
		}

		EditText editor;

		editor = (EditText) parent.findViewById(R.id.vr_coord_ng_edt_easting);
		if (editor != null)
		{
			InputFilter filters[] = new InputFilter[2];
			filters[0] = DigitsKeyListener.getInstance();
			filters[1] = new VRMaxValueFilter(maxEN_valDisplayed, maxEN_valDigits);
			editor.setFilters(filters);
		}

		EditText northingEditor = (EditText) parent.findViewById(R.id.vr_coord_ng_edt_northing);
		if (editor != null)
		{
			InputFilter filters[] = new InputFilter[2];
			filters[0] = DigitsKeyListener.getInstance();
			filters[1] = new VRMaxValueFilter(maxN_valDisplayed, maxNval);
			northingEditor.setFilters(filters);
		}

		editor = (EditText)parent.findViewById(R.id.vr_coord_ng_edt_tile);
		TextView tileName = (TextView)parent.findViewById(R.id.vr_coord_ng_txt_tile);
		if(editor != null) {
			if(VRUnits.showTileNameForCoordType(desiredType)) {
				tileName.setVisibility(View.VISIBLE);
				editor.setVisibility(View.VISIBLE);
				// Plain text with no suggestions, so tile letters are not autocorrected.
				editor.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD|InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
				// Country codes 1 and 2 each get their own tile filter. Other countries keep the
				// editor's existing filters.
				switch (MapSettings.getInstance().getCountry()) {
					case 1:
						editor.setFilters(new InputFilter[]{new VROSTileFilter()});
						break;
					case 2:
						editor.setFilters(new InputFilter[]{new VROSITileFilter()});
						break;
				}
			}
			else {
				editor.setVisibility(View.GONE);
				tileName.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * point.x fills the latitude editor and point.y the longitude editor. The radio buttons carry
	 * the hemisphere, and zero counts as north or east.
	 */
	private void fillLatLonFields(View parent, VRDoublePoint point, int desiredType)
	{
		EditText latEditor = (EditText) parent.findViewById(R.id.vr_coord_latlon_edt_latdegrees);
		EditText lonEditor = (EditText) parent.findViewById(R.id.vr_coord_latlon_edt_londegrees);

		StringBuilder latBuilder = new StringBuilder();
		StringBuilder lonBuilder = new StringBuilder();
		switch (desiredType)
		{
		case 100:
			VRUnits.appendDegreesMinuteSecondString(latBuilder, point.x, false);
			VRUnits.appendDegreesMinuteSecondString(lonBuilder, point.y, false);
			break;

		case 102:
			VRUnits.appendDegreesDecimalMinutesString(latBuilder, point.x, false);
			VRUnits.appendDegreesDecimalMinutesString(lonBuilder, point.y, false);
			break;

		default:
			VRUnits.appendDecimalDegreesString(latBuilder, point.x);
			VRUnits.appendDecimalDegreesString(lonBuilder, point.y);
			break;
		}

		if (latEditor != null)
			latEditor.setText(latBuilder.toString());
		if (lonEditor != null)
			lonEditor.setText(lonBuilder.toString());

		RadioButton opt = (RadioButton) parent.findViewById(R.id.vr_coord_latlon_opt_north);
		if (opt != null)
			if (point.x >= 0.0)
				opt.setChecked(true);

		opt = (RadioButton) parent.findViewById(R.id.vr_coord_latlon_opt_south);
		if (opt != null)
			if (point.x < 0.0)
				opt.setChecked(true);

		opt = (RadioButton) parent.findViewById(R.id.vr_coord_latlon_opt_east);
		if (opt != null)
			if (point.y >= 0.0)
				opt.setChecked(true);

		opt = (RadioButton) parent.findViewById(R.id.vr_coord_latlon_opt_west);
		if (opt != null)
			if (point.y < 0.0)
				opt.setChecked(true);
	}

	/**
	 * Filter style matches fillLatLonFields: 101 uses decimal degrees, 102 degrees with decimal
	 * minutes, and every other type degrees, minutes and seconds. The limits are 90 for latitude
	 * and 180 for longitude.
	 */
	private void configureLatLonFields(View parent, int desiredType)
	{
		EditText latEditor = (EditText) parent.findViewById(R.id.vr_coord_latlon_edt_latdegrees);
		if (latEditor != null)
		{
			InputFilter filters[] = new InputFilter[1];
			switch (desiredType)
			{
			case 101:
				filters[0] = new VRLatLonFilter(90.0);
				break;
			case 102:
				filters[0] = new VRLatLonFilter.DegreesDecimalMinutesFilter(90);
				break;
			default:
				filters[0] = new VRLatLonFilter.DegreesMinutesSecondsFilter(90);
				break;
			}
			latEditor.setFilters(filters);
		}

		EditText lonEditor = (EditText) parent.findViewById(R.id.vr_coord_latlon_edt_londegrees);
		if (lonEditor != null)
		{
			InputFilter filters[] = new InputFilter[1];

			switch (desiredType)
			{
			case 101:
				filters[0] = new VRLatLonFilter(180.0);
				break;
			case 102:
				filters[0] = new VRLatLonFilter.DegreesDecimalMinutesFilter(180);
				break;
			default:
				filters[0] = new VRLatLonFilter.DegreesMinutesSecondsFilter(180);
				break;
			}

			lonEditor.setFilters(filters);
		}
	}

	/**
	 * Reads the raw field text for the given type from mView and hands it to the matching VRUnits
	 * parser. Returns null for an unknown type or when a required editor is missing, which
	 * validateResults then rejects.
	 */
	private VRDoublePoint getENFromFields(View parent, int fieldsType) {
		// runs the correct fields to coordinate type
		if (fieldsType == 2 || fieldsType == 3
				|| fieldsType == 4
				|| fieldsType == 5
				|| fieldsType == 10
				|| fieldsType == 200) {
			EditText editor = (EditText) mView.findViewById(R.id.vr_coord_ng_edt_easting);
			if (editor != null) {
				String easting = editor.getText().toString();

				editor = (EditText) mView.findViewById(R.id.vr_coord_ng_edt_northing);
				if (editor != null) {
					String northing = editor.getText().toString();

					editor = (EditText) mView.findViewById(R.id.vr_coord_ng_edt_tile);
					// Stays null when the layout has no tile editor.
					String tileName = null;
					if(editor != null){
						tileName = editor.getText().toString();
					}

					return VRUnits.parseGridCoordinates(tileName, easting, northing, fieldsType);
				}
			}
			return null;
		} else if (fieldsType == 100 || fieldsType == 101 || fieldsType == 102) {
			EditText editor = (EditText) mView.findViewById(R.id.vr_coord_latlon_edt_latdegrees);
			if (editor != null) {
				String lat = editor.getText().toString();

				editor = (EditText) mView.findViewById(R.id.vr_coord_latlon_edt_londegrees);
				if (editor != null) {
					String lon = editor.getText().toString();

					RadioButton westOption = (RadioButton) mView.findViewById(R.id.vr_coord_latlon_opt_west);
					RadioButton southOption = (RadioButton) mView.findViewById(R.id.vr_coord_latlon_opt_south);

					// Hemisphere flags come from the south and west options. A missing option
					// counts as unchecked.
					return VRUnits.parseLatLonCoordinates(
							southOption == null ? false : southOption.isChecked(),
							lat,
							westOption == null ? false : westOption.isChecked(),
							lon,
							fieldsType);
				}
			}
			return null;
		} else if (fieldsType == 1000 || fieldsType == 1001) {
			EditText editor = (EditText) mView.findViewById(R.id.vr_coord_utm_edt_easting);
			if (editor != null) {
				String easting = editor.getText().toString();

				editor = (EditText) mView.findViewById(R.id.vr_coord_utm_edt_northing);
				if (editor != null) {
					String northing = editor.getText().toString();
					String zone = null;
					editor = (EditText) mView.findViewById(R.id.vr_coord_utm_edt_zone);
					if (editor != null)
						zone = editor.getText().toString();

					RadioButton southOption = (RadioButton) mView.findViewById(R.id.vr_coord_utm_opt_south);
					// Without a south option, the entry is parsed as northern.
					boolean isSouth = southOption == null ? false : southOption.isChecked();

					return VRUnits.parseUTMCoordinates(zone, easting, northing, isSouth, fieldsType);
				}
			}
			return null;
		}

		return null;
	}

	/**
	 * Converts the easting/northing to lat/long and checks it against the bounds of the map's
	 * current country. A null parse result is always invalid.
	 */
	private static boolean validateResults(VRDoublePoint result) {
		if (result != null) {
			VRDoublePoint latlon = VRUnits.convertENtoLatLong(result.x, result.y);
			VRCoordConvertor coordcon = VRCoordConvertor.getConvertor();
			return coordcon.isPointInBounds(latlon.x, latlon.y, MapSettings.getInstance().getCountry());
		}

		return false;
	}

	/**
	 * Passing null data is harmless: with ok false, the check in the overload stops before it
	 * reads data.
	 */
	private void setResult(boolean ok) {
		setResult(ok, null);
	}
	private void setResult(boolean ok, Intent data) {
		// Both extras must be present. The doubles are truncated to int, so 351234.9 becomes
		// 351234.
		if (ok && data.hasExtra("com.normetia.viewranger.android.VRCoordinateEntryActivity.DATA_EASTING") && data.hasExtra("com.normetia.viewranger.android.VRCoordinateEntryActivity.DATA_NORTHING"))
		{
			VRIntegerPoint pt = new VRIntegerPoint();
			pt.x = (int)data.getDoubleExtra("com.normetia.viewranger.android.VRCoordinateEntryActivity.DATA_EASTING", 0);
			pt.y = (int)data.getDoubleExtra("com.normetia.viewranger.android.VRCoordinateEntryActivity.DATA_NORTHING", 0);

			if (mode == MODE_SEARCH_TAB) {

				if (mActivity instanceof MainActivity) {
					// center the main map on the entered point and switch to the map tab
					VRMapView mapview = ((MainActivity)mActivity).getMainMap().getMapView();
					if (mapview != null) {
						// GPS tracking is switched to panning before recentering, so the cursor
						// mode no longer follows GPS.
						if (mapview.getMapCursorMode() == VRMapCursorMode.TRACK_GPS)
							mapview.setMapCursorMode(VRMapCursorMode.PAN_IMAGE);
						mapview.setCenterPoint(pt, true);
					}

					// Relaunches MainActivity with an intent that switches it to the map tab.
					Intent intent = new Intent(MainActivity.createIntent(mActivity));
					MainActivity.IntentBuilder.switchTab(intent, MainActivity.Tab.Map);
					mActivity.startActivity(intent);
				} else {
					// Any other host receives the point as int posX/posY extras and is finished
					// with RESULT_OK.
					Intent d = new Intent();
					d.putExtra("posX", pt.x);
					d.putExtra("posY", pt.y);

					mActivity.setResult(Activity.RESULT_OK, d);
					mActivity.finish();
				}
			}

			if (mode == MODE_POPUP) {
				if (data != null && mManualLocationObject != null) {
					// The object's current center is the default if an extra were missing, and it
					// is also the base for the move offset.
					final VRIntegerPoint current = mManualLocationObject.getCenterPoint();
					pt.x = (int) data.getDoubleExtra("com.normetia.viewranger.android.VRCoordinateEntryActivity.DATA_EASTING", current.x);
					pt.y = (int) data.getDoubleExtra("com.normetia.viewranger.android.VRCoordinateEntryActivity.DATA_NORTHING", current.y);

					if (mManualLocationObject instanceof VRUserMarkerPoint) {
						final VRUserMarkerPoint mp = (VRUserMarkerPoint) mManualLocationObject;
						if (VRObjectEditor.canSetPosition(mp)) {
							final VRIntegerPoint newEN = pt;
							// The move and the sync run on the medium-priority executor, off the
							// click handler.
							VRExecutorProvider.getMediumPriorityExecutor().execute(new Runnable() {
								@Override
								public void run() {
									// Moves by the difference from the old center. For example, a
									// center of (1000, 2000) and a new point of (1500, 1800) move
									// the marker by (500, -200).
									VRObjectEditor.moveObjectBy(mp, VRIntegerPoint.subtract(newEN, current), true);
									SyncManager.syncModules(false, 2);
								}
							});
						}
					}
				}

				if (mReturnObservable != null) {
					// Emits once and completes. Being a BehaviorSubject, it also hands this value
					// to a subscriber that arrives after the emit.
					mReturnObservable.onNext(pt);
					mReturnObservable.onCompleted();
				}

				if (mDialog != null) {
					mDialog.dismiss();
				}
			}
		}

		// Cancel in a popup only closes the dialog.
		if (!ok && mode == MODE_POPUP) {
			if (mDialog != null) {
				mDialog.dismiss();
			}
		}
	}
}
