package com.normetia.viewranger.android.map;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import com.normetia.util.VRRectangle;
import com.normetia.viewranger.VRGPXConvertor;
import com.normetia.viewranger.VRMapDocument;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.android.VRFragmentActivity;
import com.normetia.viewranger.android.controls.VRPopupManager;
import com.normetia.viewranger.android.controls.VRTouchDetectorLayout;
import com.normetia.viewranger.android.location.VRLocationDrivenService;
import com.normetia.viewranger.android.map.ui.VRMapLayoutView;
import com.normetia.viewranger.android.mapprompt.VRMapPromptViewMgr;
import com.normetia.viewranger.android.overlay.routescheduling.VRRouteScheduleKeeper;
import com.normetia.viewranger.android.settings.VRUsernameFilter;
import com.normetia.viewranger.android.sharing.VRLinkParser;
import com.normetia.viewranger.content.VRMapSearchController;
import com.normetia.viewranger.content.VRMapSearchItem;
import com.normetia.viewranger.content.VRRouteSearchResultHandler;
import com.normetia.viewranger.location.VRGPSStatusListener;
import com.normetia.viewranger.map.VRMapPart;
import com.normetia.viewranger.map.VRMapView;
import com.normetia.viewranger.map.VRMapViewListener;
import com.normetia.viewranger.overlay.VRBaseObject;
import com.normetia.viewranger.overlay.VRBeaconListeners;
import com.normetia.viewranger.overlay.VRBeaconManager;
import com.normetia.viewranger.overlay.VRNavigator;
import com.normetia.viewranger.overlay.VRObjectEditor;
import com.normetia.viewranger.overlay.VRObjectPersistenceController;
import com.normetia.viewranger.overlay.VRRecordTrackController;
import com.normetia.viewranger.overlay.VRRecordTrackControllerKeeper;
import com.normetia.viewranger.overlay.VRRecordTrackListener;
import com.normetia.viewranger.overlay.VRRecordingErrorMonitor;
import com.normetia.viewranger.overlay.VRRoute;
import com.normetia.viewranger.overlay.VRTrack;
import com.normetia.viewranger.overlay.VRUserMarkerPoint;
import com.normetia.viewranger.overlay.tilesbutton.VRBuyMapTileButtonDownloader;
import com.normetia.viewranger.utils.VRScreenOnManager;

import java.text.DateFormat;
import java.util.Date;

public class VRMapActivity extends VRFragmentActivity
implements
VRTouchDetectorLayout.VRTouchDetectorListener,
VRMapUIActionsListener,
VRRouteSearchResultHandler,
VRGPSStatusListener,
VRMapView.ScaleBar,
VRMapViewListener,
VRBeaconListeners.VRBeaconReportingListener,
VRRecordTrackListener,
VRRecordingErrorMonitor.VRRecordingErrorListener,
VRBuyMapTileButtonDownloader.OnCreditsListener,
VRScreenOnManager.VRScreenOnInterface
{
	/**
	 * These action strings are public static but not final, so any code can reassign them.
	 */
	public static String ACTION_MAP_EXIT = "com.normetia.viewranger.android.VRMapActivity.ACTION_MAP_EXIT";
	public static String ACTION_LOAD_MAP_N_CONTINUE_TILES_WIZARD = "com.normetia.viewranger.android.VRMapActivity.ACTION_LOAD_MAP_N_CONTINUE_TILES_WIZARD";
	public static String ACTION_LOAD_MAP_AND_ROUTE = "com.normetia.viewranger.android.VRMapActivity.ACTION_LOAD_MAP_AND_ROUTE";

	@Override
	public void cursorModeChanged(int mode)
	{
		// Widget visibility is updated before the selection text and the redraw, so they reflect
		// the new mode.
		updateWidgetVisibility();
		if (mLayout != null)
		{
			mLayout.getDefaultView().setSelectionText(getMapView().getSelectionText());
		}
		
		getMapView().requestDraw();
	}
	
	@Override
	public void objectSelected(VRBaseObject selected)
	{
		String selectText = null;
		if (getMapView() != null)
		{
			selectText = getMapView().getSelectionText();
		}
		// Only the text is read here. Message 5 carries it to mMessageHandler, which does the UI
		// update.
		mMessageHandler.sendMessage(mMessageHandler.obtainMessage(5, selectText));
	}
	
	private VRMapLayoutView mLayout = null;

    private Handler mHandler = null;

    private static boolean sCanShowTips = true;

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
	}        
	
	@SuppressWarnings("deprecation")
	private void askForPasswordAndAddBuddy(final String username, final Runnable afterwards)
	{		
		// Orientation 1 is LinearLayout.VERTICAL, which stacks the labels and fields.
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(1);
		ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		
		TextView namelabel = new TextView(this);
		namelabel.setText(R.string.IDS_USERNAME);
		layout.addView(namelabel, params);
		
		
		final EditText watchname = new EditText(this);
		watchname.setText(username);
		watchname.setInputType(InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
		watchname.setFilters(new InputFilter[]{new VRUsernameFilter()});
		layout.addView(watchname, params);
		
		TextView pinlabel = new TextView(this);
		pinlabel.setText(R.string.IDS_ENTER_PASSWORD);
		layout.addView(pinlabel, params);
		
		final EditText pin = new EditText(this);
		// The pin is numeric only and masked on screen.
		pin.setInputType(InputType.TYPE_CLASS_NUMBER);
		pin.setTransformationMethod(PasswordTransformationMethod.getInstance());
		layout.addView(pin, params);
		
		ScrollView scrollview = new ScrollView(this);
		scrollview.addView(layout);

		AlertDialog alertdialog = new AlertDialog.Builder(this).setTitle(R.string.IDS_ADD_BUDDY)
				.setView(scrollview)
				.setPositiveButton(R.string.IDS_OK, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						VRBeaconManager manager = VRApplication.getApp().getBeaconManager();
						
						String name = watchname.getText().toString();
						// An empty name, or a name already in the buddy list, shows a toast and
						// does not run afterwards. Only a successful add runs it.
						if (name != null  &&  name.length() != 0)
						{
							//add
							if (manager.getBuddyForName(name) != null)
							{
								Toast.makeText(VRMapActivity.this, R.string.IDS_DUPLICATE_BUDDY, Toast.LENGTH_LONG).show();
								setResult(RESULT_CANCELED);
							}
							else
							{
								manager.userAddBuddy(name, pin.getText().toString(), false);
								
								//make him locate himself.
								doLocateOneBuddy(name);
								
								afterwards.run();
							}
						}
						else
						{
							Toast.makeText(VRMapActivity.this, R.string.IDS_MUST_PASS_NAME, Toast.LENGTH_LONG).show();
							setResult(RESULT_CANCELED);
						}
						
						// The dialog is dismissed on every path, and any exception from dismissing
						// is swallowed.
						try
						{
							dialog.dismiss();
						}
						catch (Exception e)
						{
						}
					}
				})
				.setNegativeButton(R.string.IDS_CANCEL, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						dialog.cancel();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						dialog.cancel();
					}
				})
				.create();
		
		alertdialog.show();
	}
	
	/**
	 * Returns the lowercased path, not the original. Returns null for a null uri or an extension
	 * the GPX convertor cannot import.
	 */
	private String getPathOfFileToImpot(Uri uri)
	{
		if (uri == null)
		{
			return null;
		}
		
		String filePath = uri.getPath();
		filePath = filePath.toLowerCase();
		if (VRGPXConvertor.getExtensionCanBeImported(filePath, true))
		{
			return filePath;
		}
		
		return null;
	}
	
	private void checkBuddyPasswordAndAdd(final VRLinkParser.BuddyBeaconToAdd buddy,
			final String alternativeEncodedPassword, final Runnable afterwards)
	{
		// The pin checks and the add run on a new worker thread, not the UI thread.
		Runnable run = new Runnable()
		{
			public void run()
			{
				String encodedPassword = null;
				boolean pinHasAlreadyBeenEncoded = false;
				
				//prefer pre-encoded password if it is valid pin
				if (alternativeEncodedPassword != null  &&
						VRBeaconManager.checkPin(buddy.username, alternativeEncodedPassword))
				{
					encodedPassword = alternativeEncodedPassword;
					pinHasAlreadyBeenEncoded = true;
				}
				
				//use explicit password passed in link
				if (encodedPassword == null)
				{
					//test if "explicit password" is already encoded
					encodedPassword = buddy.password;
					// checkPin tells whether the link's password is already in encoded form. The
					// flag is passed on so userAddBuddy knows how to treat it.
					if (VRBeaconManager.checkPin(buddy.username, buddy.password))
					{
						pinHasAlreadyBeenEncoded = true;
					}
					else
					{
						pinHasAlreadyBeenEncoded = false;
					}
				}
				
				// Null only when the alternative was absent or rejected and the link carried no
				// password.
				if (encodedPassword == null)
				{
					//no password available - nothing to add
					afterwards.run();
				}
				else
				{
					//add to users buddy list.
					VRBeaconManager man = VRApplication.getApp().getBeaconManager();
					man.userAddBuddy(buddy.username, encodedPassword, pinHasAlreadyBeenEncoded);
					
					//make him locate himself.
					mHandler.post(new Runnable()
					{
						public void run()
						{
							doLocateOneBuddy(buddy.username);
							afterwards.run();
						}
					});
				}
			}
		};
		
		Thread thread = new Thread(run);
		thread.start();
	}
	
	
	
	@Override
	protected void onNewIntent(Intent intent)
	{
		if(intent != null)
		{
			// Only intents whose action is non-null and not "invalid" are processed. Handled
			// intents are renamed to "invalid" at the end, so a redelivered intent is skipped.
			if ((intent != null) && (intent.getAction() != null) && (!intent.getAction().equals("invalid")))
			{
				if (intent.hasExtra("CanShowTips"))
				{
					// This is static, so the value outlives this activity instance. It changes
					// only when the extra is present.
					sCanShowTips = intent.getBooleanExtra("CanShowTips", true);
				}
				VRMapPromptViewMgr.finishRunningWizard();
				
				if (intent.getAction().equals(Intent.ACTION_VIEW))
				{
                    VRPopupManager popupManager = getPopupMgr();
                    if (popupManager != null) {
                        popupManager.notifyAllToHide(true);
                    }

					//open data passed with the intent
					Uri uri = intent.getData();
					if (uri != null)
					{
						handleExternalURI(uri);
					}
					//select a stored object
					if (intent.hasExtra("ObjectPoiId") && intent.hasExtra("ObjectTypeValue"))
					{
						VRBaseObject obj = null;
						obj = VRObjectPersistenceController.getObjectPersistenceController()
								.loadObject(intent.getIntExtra("ObjectPoiId", 0), 
										intent.getIntExtra("ObjectTypeValue", -1));
						VRRecordTrackController controller = VRRecordTrackControllerKeeper.getInstance();
						int recTrackPOIID = -1;
						VRTrack recordTrack = null;
						if (controller != null)
						{
							recordTrack = controller.getRecordTrack();
							if (recordTrack != null)
							{
								recTrackPOIID = recordTrack.getPOIID();
							}
						}
						//the track being recorded is not stored yet, so use it directly
						if (obj == null
								&& intent.getIntExtra("ObjectTypeValue", -1) == 9
								&& intent.getIntExtra("ObjectPoiId", 0) == recTrackPOIID)
						{
							if (recordTrack != null)
							{
								obj = recordTrack;
							}
						}

						VRBaseObject doSelectObj = obj;
						if (obj != null)
						{
							if (intent.hasExtra("RouteWaypointPoiId"))
							{
								int waypointPOI = intent.getIntExtra("RouteWaypointPoiId", -1);
								VRRoute tmpRoute = obj.getRoute();
								if (tmpRoute != null)
								{
									int waypointIndex = tmpRoute.findPointInRoute(waypointPOI);
									if (waypointIndex >= 0)
									{										
										doSelectObj = tmpRoute.getRoutePoint(waypointIndex);
									}
								}
							}
						}
						
						if (doSelectObj != null)
						{
							getMapView().select(obj);
							if (!intent.getBooleanExtra("dontOpenTopMenu", false))
								objectClicked(obj);
						}
					}
					
					VRApplication app = ((VRApplication)getApplicationContext());
					// Reset on every view intent. It is set true below only when the pan is
					// replaced by the online layer's bounds.
					app.getMapController().setGeographicBoundChange(false);
					//show an online map layer
					if (intent.hasExtra("ShowOnline"))
					{
						int layerId = intent.getIntExtra("ShowOnline", 0);
						VRRectangle newPan = getMapView().swapToShowOnlineMap(layerId, VRApplication.getGps());
						VRMapSearchItem mapItem = VRMapSearchController.getAvailableOnlineMap(layerId);
						if (mapItem != null)
						{
							VRRectangle bounds = mapItem.getGeographicBounds();
							// Empty or missing bounds keep the pan chosen by swapToShowOnlineMap.
							if (bounds != null
									&&
									!bounds.isRectEmpty()
									&&
									//only move to the layer's bounds when the map centre
									//is not already within them
									!bounds.isPointInRect(getMapView().getCenterPoint()))
							{
								newPan.setRect(bounds);
								app.getMapController().setGeographicBoundChange(true);
							}
						}
						setTargetBounds(newPan);
					}
					if (intent.hasExtra("Top") && intent.hasExtra("Left") && intent.hasExtra("Bottom") && intent.hasExtra("Right"))
					{
						// All four extras must be present or the rectangle is skipped. The
						// constructor takes left, top, right, bottom, which is not the order the
						// extras are checked.
						VRRectangle r = new VRRectangle(intent.getIntExtra("Left", 0),
								intent.getIntExtra("Top", 0),
								intent.getIntExtra("Right", 0),
								intent.getIntExtra("Bottom", 0));
						centerAndZoomToBounds(r);
					}
					
					// With no extra, auto scale is forced back on, so every view intent resets it.
					if (intent.hasExtra("AutoScale"))
					{
						setAutoScale(intent.getBooleanExtra("AutoScale", true));
					}

					else
					{
						setAutoScale(true);
					}
					
					if (intent.hasExtra("ShowGrid"))
					{
						setShowGrid(intent.getBooleanExtra("ShowGrid", false));
					}
					
					// A false value leaves the cursor mode unchanged. It does not switch out of
					// mode 7.
					if (intent.hasExtra("LockToWatch"))
					{
						if (intent.getBooleanExtra("LockToWatch", false))
						{
							getMapView().setMapCursorMode(7);
						}
					}
					
					// This runs after LockToWatch, so an explicit mode wins when both extras are
					// sent. A missing value keeps the current mode.
					if (intent.hasExtra("SetMapMode"))
					{
						int newMode = intent.getIntExtra("SetMapMode", getMapView().getMapCursorMode());
						getMapView().setMapCursorMode(newMode);
					}
					
					if (intent.hasExtra("extraLink"))
					{
						String link = intent.getExtras().getString("extraLink");
						openLinkInNavBar(intent.getExtras().getInt("RouteWaypointPoiId", -1), link);
					}
					
					if (intent.hasExtra("launchCommand"))
					{
						int whichCommand = intent.getIntExtra("launchCommand", 0);
						// Unlisted values, including the default 0, are ignored.
						switch (whichCommand)
						{
							case 3:
								actionsMapsSelectPremium();
								break;
							case 4:
								actionsMenuMaps();
								break;
							case 5:
								actionsCreateRouteClicked();
								break;
							case 6:
								actionsCreatePoiClicked();
								break;
							case 8:
								menuBeaconSubmenu();
								break;
							default:			
								break;
						}
					}
				}
                else if (intent.getAction().equals(ACTION_MAP_EXIT))
				{
					exitApp();
				}
                else if (intent.getAction().equals(ACTION_LOAD_MAP_N_CONTINUE_TILES_WIZARD))
				{	        
					if (intent.hasExtra("MapFileFullPath"))
					{
						String mapPath = intent.getExtras().getString("MapFileFullPath");

						startDownloadTilesWizard(mapPath);
					}
				}
                else if (intent.getAction().equals(ACTION_LOAD_MAP_AND_ROUTE))
				{
                    getPopupMgr().notifyAllToHide(true);
					String mapPath = null;
					int onlMapLyrId = 0;
					String routeId = null;
			        
					if (intent.hasExtra("MapFileFullPath"))
					{
						mapPath = intent.getExtras().getString("MapFileFullPath");
					}
					if (intent.hasExtra("ShowOnlineMapWithLayerId"))
					{
						onlMapLyrId = intent.getExtras().getInt("ShowOnlineMapWithLayerId");
					}
					if (intent.hasExtra("ShowRouteWithId"))
					{
						routeId = intent.getExtras().getString("ShowRouteWithId");
					}
					
					// A map file takes precedence. The online layer is used only without a file,
					// and layer id 0 means none.
					if (mapPath != null)
					{
						loadMapFromFileName(mapPath);
					}
					else
					{
						if (onlMapLyrId != 0)
						{
							getMapView().swapToShowOnlineMap(onlMapLyrId, VRApplication.getGps());
						}
					}
					if (routeId != null)
					{
						// No matching route, or no route id, leaves the map as loaded above.
						VRBaseObject obj = VRObjectEditor.getRouteForServerId(routeId);
						if (obj != null)
						{
							VRObjectEditor.makeVisibleAndGetMapMoveToBounds(obj);
							getMapView().select(obj);
		        			
							getMapView().panAndZoomToGPSAndBoundsOf(obj);
							getMapView().requestDraw();
		        			
		        			showPopupForMapObject(obj);
						}
					}
				}		
					
				//mark the intent as handled
				if (getIntent() != null)
				{
					getIntent().setAction("invalid");
				}
				setIntent(null);
			} 	
			// Reached only for a non-null intent, whether or not it was handled above.
			super.onNewIntent(intent);
		}
	}
	
	@Override
	protected void doShowDialog(int dialogId)
	{
		// Any exception from showDialog is swallowed, so a failed dialog leaves the activity as it
		// was.
		try
		{
			super.showDialog(dialogId);
		}
		catch (Exception e)
		{
			
		}
	}
	
	/**
	 * Does nothing if no map part matches the file name.
	 */
	public void loadMapFromFileName(String mapPath)
	{
		VRApplication app = ((VRApplication)getApplicationContext());
		VRMapPart part = app.getMapController().getMapByFilename(mapPath);
		if (part != null)
		{
			actionsCancelMapDownloadMode();			
			viewOnPremiumMap(part.getCountry(), part.getScale(), part.getBounds(), false);
			
			// A 1200 by 1200 rectangle centred on the part's centre point is the initial view, not
			// the part's full bounds.
			VRRectangle newBounds = new VRRectangle(part.getBounds().getCenterPoint(), 1200, 1200);
			getMapView().panAndZoomToShow(newBounds, false);
		}
	}
	
	private void promptForWaypointName()
	{
		// The default name is the untitled label, a space, and the current date and time in the
		// default locale format.
		String name = getString(R.string.IDS_UNTITLED_WAYPOINT) + " " + DateFormat.getDateTimeInstance().format(new Date());
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle(R.string.IDS_NEW_WAYPOINT_TITLE);
		
		final EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_CLASS_TEXT);
		input.setText(name);
		alert.setView(input);

		alert.setPositiveButton(R.string.IDS_OK, new DialogInterface.OnClickListener()
		{
		    public void onClick(DialogInterface dialog, int whichButton)
		    {
		      String name = input.getText().toString();
		      VRUserMarkerPoint m = VRObjectEditor.createMark(
		    		  name,
		    		  getMapView().getCenterPoint(), null);
		      // If creation fails, no selection, mode change or message happens, but the dialog is
		      // still dismissed.
		      if (m != null)
		      {
		    	  getMapView().select(m);
		    	  // Cursor mode 5 and message 3 follow a new waypoint. A new route uses mode 6
		    	  // with the same message.
		    	  getMapView().setMapCursorMode(5);
		    	  getMapView().setCenterPoint(m.getPoint(), true);

					if (mLayout != null)
					{
						mLayout.resetShowWidgetsTimeout();						
					}
					
		    	  mMessageHandler.sendEmptyMessage(3);
		      }
		      try
		      {
			      dialog.dismiss();
		      }
		      catch (Exception e)
		      {
		      }
		    }
		});

		alert.setNegativeButton(R.string.IDS_CANCEL, new DialogInterface.OnClickListener()
		{
		    public void onClick(DialogInterface dialog, int whichButton) {
		      dialog.cancel();
		    }
		});

		alert.show();
	}

	private void promptForRouteName()
	{
		String name = getString(R.string.IDS_UNTITLED_ROUTE) + " " + DateFormat.getDateTimeInstance().format(new Date());
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle(R.string.IDS_NEW_ROUTE_TITLE);
		
		final EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_CLASS_TEXT);
		input.setText(name);
		alert.setView(input);

		alert.setPositiveButton(R.string.IDS_OK, new DialogInterface.OnClickListener()
		{
		    public void onClick(DialogInterface dialog, int whichButton)
		    {
		      String name = input.getText().toString();
		      // The route is created at the current map centre point.
		      VRRoute m = VRObjectEditor.createRoute(name, getMapView().getCenterPoint());
		      if (m != null)
		      {
		    	  getMapView().select(m);
		    	  getMapView().setMapCursorMode(6);
		    	  
					if (mLayout != null)
					{
						mLayout.resetShowWidgetsTimeout();
					}

		    	  mMessageHandler.sendEmptyMessage(3);
		      }
		      
			  try
			  {
				  dialog.dismiss();
			  }
			  catch (Exception e)
			  {
			  }
		    }
		});

		alert.setNegativeButton(R.string.IDS_CANCEL, new DialogInterface.OnClickListener()
		{
		    public void onClick(DialogInterface dialog, int whichButton)
		    {
		      dialog.cancel();
		    }
		});

		alert.show();
	}
		
	private void promptOkCancel(String title, String prompt, DialogInterface.OnClickListener impl)
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(title);
		alert.setMessage(prompt);
		alert.setPositiveButton(R.string.IDS_OK, impl);

		alert.setNegativeButton(R.string.IDS_CANCEL, new DialogInterface.OnClickListener()
		{
		    public void onClick(DialogInterface dialog, int whichButton)
		    {
		      dialog.cancel();
		    }
		});

		alert.show();
	}
	
	public void actionsNavigationSilencealarm()
	{
		// Navigation actions do nothing unless the location service is running.
		if (VRLocationDrivenService.isRunning())
		{
			VRNavigator.getInstance().silenceAlarm(true);
	
			VRNavigator.getInstance().recalculate(getMapView().getCenterPoint(), true, false);
			getMapView().requestDraw();
		}
	}


	public void actionsNavigationStepTargetForward()
	{
		if (VRLocationDrivenService.isRunning())
		{
			VRNavigator.getInstance().stepTgtForward();
	
			// The third argument is true after stepping the target and false in the other
			// navigation actions.
			VRNavigator.getInstance().recalculate(getMapView().getCenterPoint(), true, true);
			getMapView().requestDraw();
	
			// Listeners are notified after the recalculation, then the schedule is recomputed from
			// the new target.
			VRNavigator.getInstance().notifyRecalculateListeners();
			//Recalculate Schedule
			VRRouteScheduleKeeper.getInstance().calculatePreSchedule();
		}
	}


	public void actionsNavigationStepTargetBack()
	{
		if (VRLocationDrivenService.isRunning())
		{
			VRNavigator.getInstance().stepTgtBack();
	
			VRNavigator.getInstance().recalculate(getMapView().getCenterPoint(), true, true);
			getMapView().requestDraw();
	
			VRNavigator.getInstance().notifyRecalculateListeners();
			//Recalculate Schedule
			VRRouteScheduleKeeper.getInstance().calculatePreSchedule();
		}
	}


	public void actionsNavigationAutofollowOn(boolean toOnOffState)
	{
		// The auto-follow setting is stored in the document even when the service is not running.
		// Only the navigator reset depends on the service.
		VRMapDocument.getDocument().setAutoFollowRoute(toOnOffState);
		if (VRLocationDrivenService.isRunning())
		{
			VRNavigator.getInstance().resetAutoFollow();
	
			VRNavigator.getInstance().recalculate(getMapView().getCenterPoint(), true, false);
			getMapView().requestDraw();
		}
	}


	public void actionsNavigationStop()
	{
		if (VRLocationDrivenService.isRunning())
		{
			VRNavigator nav = VRNavigator.getInstance();
	
			nav.stopNavigating();
			nav.recalculate(getMapView().getCenterPoint(), true, false);
			// Widget visibility is updated after navigation stops, before the redraw.
			updateWidgetVisibility();
			getMapView().requestDraw();
		}
	}
}
