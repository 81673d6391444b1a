/*
 * Hosts the trip view. It builds a VRTripLayoutView that uses a bitmap cache owned by this
 * activity, and it runs the profile dialog that adds, renames, resizes and deletes trip profiles
 * kept in VRTripProfilesMgr. Each change to the profile list is saved through the manager, then
 * pushed to the pager with profilesChanged, then the tab titles are redrawn and a page is
 * selected. The window's keep-screen-on flag set in onCreate is later replaced by the layout
 * view's own setting. The activity listens to VRScreenOnManager only between onResume and onPause.
 */
package com.normetia.viewranger.android.tripview;

import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.WindowManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.android.VRBitmapCache;
import com.normetia.viewranger.ui.BaseActivity;
import com.normetia.viewranger.ui.utils.SnackBarCompat;
import com.normetia.viewranger.utils.VRScreenOnManager;

public class VRTripViewActivity extends BaseActivity implements VRTripProfileViewPager.ProfileCreationListener, VRTripLayoutView.TripMainViewListener, VRScreenOnManager.VRScreenOnInterface {
    /**
     * Set once in onCreate; several methods still check it for null before use.
     */
    private VRTripLayoutView mLayout = null;
    /**
     * Owned by this activity: handed to the layout for its bitmaps and recycled in onDestroy.
     */
    private VRBitmapCache mBitmapCache = new VRBitmapCache();
    private Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the screen on for the whole window until onResume applies the keep-screen-on setting.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The activity is also passed as the layout's TripMainViewListener, which is how
        // showTabsConfigurationDialog gets called.
        mLayout = new VRTripLayoutView(this, mBitmapCache, this);
        setContentView(mLayout);

        // Lets the pager report each page view it creates, so onProfileCreated can register it for
        // context menus and lay out its fields.
        mLayout.getPager().setProfileCreationListener(this);
    }

    /**
     * Appends a new user profile with four visible fields and selects its page; when the manager
     * refuses more profiles, only a snackbar is shown.
     */
    private void addTripViewProfile() {
        if (!VRTripProfilesMgr.getInstance().canAddMore()) {
            SnackBarCompat.Builder builder = new SnackBarCompat.Builder(this);
            builder.withMessage(getString(R.string.trackview_profiles_max_reached));
            builder.show();
            return;
        }
        // Only the first slot gets a field type, 3, and -1 marks the others empty; the settings
        // constructor pads the rest of its eight slots with -1.
        int[] typeIds = new int[] { 3, -1, -1, -1 };
        int numberOfFields = VRTripProfilesMgr.getInstance().getProfiles().size();
        String tripName = null;
        // Tries numbered titles starting at the current profile count; e.g. with 3 profiles it
        // tries "<title> 3", then "<title> 4" if that name is taken.
        for (int i = numberOfFields; i < numberOfFields + 100; i++) {
            tripName = getString(R.string.trackview_trip_title) + " " + i;
            if (!VRTripProfilesMgr.getInstance().nameExists(tripName)) {
                break;
            }
        }

        final VRTripViewProfileSettings settings = new VRTripViewProfileSettings(tripName, 4, typeIds);
        // The manager's list is changed in place and saved before the pager is told to rebuild.
        VRTripProfilesMgr.getInstance().getProfiles().add(settings);
        VRTripProfilesMgr.getInstance().save();

        VRTripProfileView view = new VRTripProfileView(this, settings);
        registerForContextMenu(view);

        // profilesChanged must come first so the pager already has the new page; the new profile
        // sits at index numberOfFields, the list size before the add.
        mLayout.getPager().profilesChanged();
        mLayout.getPager().setCurrentItem(numberOfFields - 1 + 1, true);
        mLayout.getTabTitles().postInvalidate();
    }

    /**
     * Deletes the current page's profile and moves to the page now at its index, or to the last
     * page if it was last. It does nothing when there is no current profile or when two or fewer
     * profiles exist, so it never takes the count below two.
     */
    private void removeTripViewProfile() {
        VRTripViewProfileSettings profile = mLayout.getPager().getCurrentProfile();
        if (profile == null) {
            return;
        }
        if (VRTripProfilesMgr.getInstance().getProfiles().size() <= 2) {
            return;
        }
        // The index is read before removal; e.g. removing index 4 of 5 leaves 4 profiles, so
        // tabsNumber is 3 and the pager moves to 3.
        int index = VRTripProfilesMgr.getInstance().getProfiles().indexOf(profile);
        VRTripProfilesMgr.getInstance().getProfiles().remove(profile);
        VRTripProfilesMgr.getInstance().save();

        int newIndex = index;
        int tabsNumber = VRTripProfilesMgr.getInstance().getProfiles().size() - 1;
        if (index > tabsNumber) {
            newIndex = tabsNumber;
        }

        mLayout.getPager().profilesChanged();
        mLayout.getTabTitles().postInvalidate();
        mLayout.getPager().setCurrentItem(newIndex);
    }

    @Override
    protected void onResume() {
        super.onResume();

        VRApplication.activityResumed(this);

        // The layout refreshes its selected tab, then the activity registers for screen-on changes
        // and applies the setting at once, since changes made while paused were not heard.
        if (mLayout != null) {
            mLayout.selectedTabChanged();
        }
        VRScreenOnManager.getInstance().addListener(this);
        screenKeepOnReapply();
    }

    @Override
    protected void onPause() {
        VRApplication.activityPaused();
        // Mirrors onResume, so no screen-on callback reaches the activity while it is paused.
        VRScreenOnManager.getInstance().removeListener(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Recycles the bitmaps the layout cached, which ties their lifetime to this activity.
        mBitmapCache.clearAndRecycle();
        super.onDestroy();
    }

    @Override
    public void showTabsConfigurationDialog() {
        // The dialog listener captures this profile; its checks and edits all apply to it. For a
        // profile that is not a user profile, editing gets null, delete is hidden and save is
        // ignored.
        final VRTripViewProfileSettings profile = mLayout.getPager().getCurrentProfile();
        if (profile == null) {
            return;
        }
        VRTripProfilesDialog.show(this, new VRTripProfilesDialog.VRTripProfilesDialogListener() {
            @Override
            public void addClicked() {
                addTripViewProfile();
            }

            @Override
            public void deleteClicked(Object opaque) {
                if (!profile.isUserProfile()) {
                    return;
                }
                showRemoveProfileDialog();
            }

            @Override
            public void saveClicked(Object opaque, String name, int fields) {
                if (!profile.isUserProfile()) {
                    return;
                }
                if (fields < 1) {
                    fields = 1;
                }
                if (name == null || name.length() < 1) {
                    name = profile.getName();
                }
                // Computed before setNumberOfVisibleFields overwrites the count it compares
                // against.
                final boolean fieldsChanged = (fields != profile.getNumberOfFields());
                profile.setName(name);
                profile.setNumberOfVisibleFields(fields);
                profile.save();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Reads mLayout once into a local so the null check and the later uses see
                        // the same object.
                        VRTripLayoutView layout = mLayout;
                        if (layout != null) {
                            layout.getPager().profilesChanged();
                            // Only a changed field count makes the current page re-lay out its
                            // fields; a rename needs just the pager refresh.
                            if (fieldsChanged) {
                                VRTripProfileViewPager pager = layout.getPager();
                                if (pager != null) {
                                    VRTripProfileView view = pager.getCurrentProfileView();
                                    if (view != null) {
                                        view.configureAndLayoutFields(true);
                                    }
                                }
                            }
                        }
                    }
                });
            }

            @Override
            public Object getEditingObject() {
                if (!profile.isUserProfile()) {
                    return null;
                }
                return profile;
            }

            @Override
            public String getObjectsName() {
                return profile.getName();
            }

            @Override
            public int getCurrentFieldsNumber() {
                return profile.getNumberOfFields();
            }

            @Override
            public boolean canShowDelete() {
                // Delete is offered only for user profiles and only while more than two profiles
                // exist, the same limit removeTripViewProfile enforces.
                if (!profile.isUserProfile()) {
                    return false;
                }
                return VRTripProfilesMgr.getInstance().getProfiles().size() > 2;
            }

            @Override
            public int getMaxFiledsNumber() {
                // Matches the eight field slots that VRTripViewProfileSettings keeps.
                return 8;
            }
        });
    }

    private void showRemoveProfileDialog() {
        // Re-reads the current page's profile instead of using the dialog's, and removes it only
        // when the positive button is pressed.
        VRTripViewProfileSettings s = mLayout.getPager().getCurrentProfile();
        if (s == null || !s.isUserProfile()) {
            return;
        }
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.content(R.string.trackview_edit_deleteTripProfile_confirm);
        builder.positiveText(R.string.deletedialog_button_delete);
        builder.negativeText(R.string.dialog_button_cancel);
        builder.onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                removeTripViewProfile();
            }
        });
        builder.show();
    }

    @Override
    public void onProfileCreated(VRTripProfileView view) {
        registerForContextMenu(view);
        view.configureAndLayoutFields(true);
    }

    @Override
    public void onBackPressed() {
        // The layout gets the first chance to handle back; if it consumes it, the activity stays
        // open.
        if (mLayout != null && mLayout.consumeBackButtonClick())
            return;
        super.onBackPressed();
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu key is passed to the layout, and returning false keeps the system options menu
        // from showing.
        if (mLayout != null) {
            mLayout.menuHardKeyClicked();
        }
        return false;
    }

    @Override
    public void screenKeepOnReapply() {
        // Drops the window-wide flag from onCreate and lets the layout view decide. Its
        // setKeepScreenOn keeps the screen on only while that view is visible.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (mLayout != null) {
            mLayout.setKeepScreenOn(VRScreenOnManager.getInstance().keepScreenOn());
        }
    }
}
