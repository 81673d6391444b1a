/*
 * Builds the misc tab: a vertical list of clickable rows plus a separate banner area above it,
 * inflated once in onCreateView and rebuilt from scratch by addRows. Rebuilds happen on creation,
 * on debounced user-info or login changes, on each banner-flag emission and on configuration
 * changes. Each rebuild clears both containers, adds dev-only rows on dev builds, then "My maps",
 * and then asynchronously adds the map shop row (depending on the user profile) and the remaining
 * rows. For logged-in users with the banner not hidden, loadBanner fills the banner area from the
 * same profile request. handleIntent reads a GPX file URI placed by IntentBuilder.importGpx and
 * opens the import dialog.
 */
package com.normetia.viewranger.ui.main.tabs.misc;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.normetia.viewranger.analytics.Analytics;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRIntentBuilder;
import com.normetia.viewranger.android.organizer.VROrganizerActivity;
import com.normetia.viewranger.navigation.DebugUtils;
import com.normetia.viewranger.network.UserIdentity;
import com.normetia.viewranger.network.api.CacheService;
import com.normetia.viewranger.network.api.UserService;
import com.normetia.viewranger.network.api.models.User;
import com.normetia.viewranger.network.compatibility.http.HttpStoreService;
import com.normetia.viewranger.settings.AppSettings;
import com.normetia.viewranger.settings.DebugSettings;
import com.normetia.viewranger.settings.MapSettings;
import com.normetia.viewranger.sync.SyncManager;
import com.normetia.viewranger.sync.uploadqueue.trackphotos.TrackPhotosUploader;
import com.normetia.viewranger.ui.account.AccountOptionsActivity;
import com.normetia.viewranger.ui.dialog.FeatureNeedsLoginDialog;
import com.normetia.viewranger.ui.dialog.FeatureNeedsNetworkDialog;
import com.normetia.viewranger.ui.main.MainFragmentPagerAdapter;
import com.normetia.viewranger.ui.main.tabs.misc.Challenges.ChallengesListActivity;
import com.normetia.viewranger.ui.main.views.BannerItemView;
import com.normetia.viewranger.ui.maps.MapsActivity;
import com.normetia.viewranger.ui.misc.SyncAsyncTask;
import com.normetia.viewranger.ui.outdooractive.OAIntentHelper;
import com.normetia.viewranger.ui.settings.SettingsPreferenceActivity;
import com.normetia.viewranger.ui.settings.dev.DebugSettingsActivity;
import com.normetia.viewranger.ui.shop.ShopActivity;
import com.normetia.viewranger.ui.utils.IntentHelper;
import com.normetia.viewranger.ui.utils.ScreenUtils;
import com.normetia.viewranger.utils.MiscUtils;
import com.normetia.viewranger.utils.SyncUtils;
import com.google.android.gms.analytics.ecommerce.Promotion;

import java.util.concurrent.TimeUnit;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

/**
 * Both observable subscriptions live from onCreateView to onDestroy; the profile requests made
 * inside addRows and loadBanner are not stored in these fields.
 */
public class MiscTabFragment extends Fragment implements MainFragmentPagerAdapter.MainFragmentInterface {

    /**
     * Root view inflated in onCreateView; addRows returns early while it is null.
     */
    ViewGroup mView;
    /**
     * Handle for the merged user-info and login stream, released in onDestroy.
     */
    Subscription mUserIdentitySubscription = null;
    /**
     * Handle for the banner-flag stream, released in onDestroy.
     */
    Subscription mOABannerSubscription = null;

    /**
     * Takes no arguments, so the fragment has no Bundle state to restore.
     */
    public static MiscTabFragment newInstance() {
        MiscTabFragment fragment = new MiscTabFragment();
        return fragment;
    }

    @Override public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    }

    @Nullable @Override public View onCreateView(final LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false so the Fragment machinery attaches it; addRows below
        // relies on mView already being set.
        mView = (ViewGroup) inflater.inflate(R.layout.fragment_misc_tab, container, false);
        // Initial build, so the rows appear before any stream emits.
        addRows();

        // rebuild the rows when user info or login state changes
        mUserIdentitySubscription = UserIdentity.getInstance().getUserInfoObservable()
                .mergeWith(UserIdentity.getInstance().getLoginObservable())
                .debounce(500, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Void>() {
                    @Override public void call(Void aVoid) {
                        addRows();
                    }
                }, new Action1<Throwable>() {
                    @Override public void call(Throwable error) {
                        // intentionally empty
                    }
                });
        // Any banner-flag emission, true or false, triggers a full rebuild, because addRows
        // rechecks the hidden flag to decide whether loadBanner runs.
        mOABannerSubscription = OAIntentHelper.INSTANCE.getOABannerFlagObservable().observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean aBoolean) {
                        addRows();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable e) {

                    }
                });
        return mView;
    }

    @Override
    public void onDestroy() {
        // Unsubscribing stops further rebuilds from these two streams once the fragment is
        // destroyed.
        super.onDestroy();
        if(mUserIdentitySubscription != null) {
            mUserIdentitySubscription.unsubscribe();
        }
        if(mOABannerSubscription != null) {
            mOABannerSubscription.unsubscribe();
        }
    }

    /**
     * Rebuilds every row from empty; safe to call repeatedly because both containers are cleared
     * first, so rows are never duplicated.
     */
    private void addRows() {
        // Guards calls arriving before onCreateView has stored the root view.
        if (mView == null) {
            return;
        }
        final ViewGroup container = (ViewGroup) mView.findViewById(R.id.container);
        container.removeAllViews();
        final ViewGroup bannersContainer = mView.findViewById(R.id.banners);
        bannersContainer.removeAllViews();

        // The banner needs a logged-in user for the profile request, and the user can hide it
        // through the dismiss listener set in updateBannerView.
        if (UserIdentity.getInstance().isUserLoggedIn() && !OAIntentHelper.INSTANCE.getOABannerHiddenFlag()) {
            loadBanner();
        }

        // Rows in this block exist only on dev builds and sit above "My maps", ending with a
        // divider.
        if (DebugSettings.getInstance().isDevBuild()) {
            addRow("Debug settings", R.drawable.ic_misc_settings_green, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(DebugSettingsActivity.createIntent(getContext()));
                }
            });

            addRow("schedule upload track photos", R.drawable.ic_misc_settings_green, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TrackPhotosUploader.getInstance().scheduleJob(getContext());
                }
            });

            addRow("schedule upload recording track", R.drawable.ic_misc_settings_green, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Schedules the track-upload job with both numeric arguments set to zero.
                    SyncUtils.scheduleUploadTrackJob(getContext(), 0, 0);
                }
            });

            addRow("old terrible map shop", R.drawable.ic_map_shop, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The store URL is built only inside the runnable, so nothing is computed
                    // unless FeatureNeedsNetworkDialog decides to run it.
                    Runnable action = new Runnable() {
                        @Override
                        public void run() {
                            HttpStoreService.InAppStoreUrlParameters inAppStoreUrlParams = new HttpStoreService.InAppStoreUrlParameters();
                            String category = "";
                            inAppStoreUrlParams.folderId = category;
                            String url = HttpStoreService.getInstance().makeInAppStoreRequestURL(inAppStoreUrlParams);
                            Intent inAppStoreUrlIntent = VRIntentBuilder.getInAppStoreUrlIntent(getActivity(), MapSettings.getInstance().getCountry(), null, url, false);
                            getActivity().startActivity(inAppStoreUrlIntent);
                        }
                    };

                    FeatureNeedsNetworkDialog.showOrRun(getActivity(), action);
                }
            });

            addRow("Kill it", R.drawable.ic_stars_clear, new View.OnClickListener() {
                @Override public void onClick(View view) {
                    // Starts a fresh launch of this app's own package, then System.exit ends the
                    // current process, so the app comes back in a new process.
                    Intent intent = getActivity().getPackageManager()
                            .getLaunchIntentForPackage( getActivity().getPackageName() );
                    intent.addFlags(0);
                    startActivity(intent);
                    System.exit(0);
                }
            });

            addRow("clear tripview logs", R.drawable.ic_stars_clear, new View.OnClickListener() {
                @Override public void onClick(View view) {
                    DebugUtils debugUtils = DebugUtils.Companion.newInstance(getContext());
                    debugUtils.clearFile();
                }
            });

            addRow("sync POIs", R.drawable.ic_stars_clear, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SyncManager.syncModules(2);
                }
            });

            addRow("crash 10s delay", R.drawable.ic_stars_clear, new View.OnClickListener() {
                @Override public void onClick(View view) {
                    // Posts to a Handler bound to the main thread's looper; after 10000 ms the
                    // integer division 10 / 0 throws ArithmeticException on that thread.
                    new Handler().postDelayed(new Runnable() {
                        @Override public void run() {
                            int i = 10;
                            int j = 0;
                            System.out.println("crash: " + i / j);                        }
                    }, 10000);

                }
            });

            addLine();
        }

        // Add my maps option
        addRow(R.string.my_maps_title, R.drawable.ic_misc_map3, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = MapsActivity.createIntent(getActivity());
                startActivity(intent);
            }
        });

        // Snapshot of the rows present before the asynchronous part, for example 1 on a normal
        // build (just "My maps") or 10 on a dev build (8 debug rows, 1 divider, "My maps"). Later
        // rows are always appended after this index.
        final int rowCount = container.getChildCount();
        if (UserIdentity.getInstance().isUserLoggedIn()) {
            // The callback may run more than once for one request; each run first removes every
            // child from index rowCount onward, so the shop row and later rows are replaced rather
            // than appended twice.
            UserService.getService().getMe(CacheService.CacheMode.CACHE_THEN_NETWORK)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<User>() {
                        @Override
                        public void call(User user) {
                            // Example: with rowCount 1 and 11 children from an earlier emission,
                            // this removes the 10 children from index 1, leaving only "My maps".
                            container.removeViews(rowCount, container.getChildCount() - rowCount);
                            // A null user or a user with disableMapShop set skips the shop row but
                            // still gets all the other rows.
                            if (user != null && !user.disableMapShop) {
                                // A failure while adding the shop row is printed and ignored so
                                // the remaining rows are still added after it.
                                try {
                                    addRow(R.string.settingstab_shop, R.drawable.ic_misc_mapshop3, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Runnable action = new Runnable() {
                                                @Override
                                                public void run() {
                                                    Intent intent = ShopActivity.createIntent(getActivity());
                                                    startActivity(intent);
                                                }
                                            };
                                            FeatureNeedsNetworkDialog.showOrRun(getActivity(), action);
                                        }
                                    });
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                addOtherOptionsAfterMapShop();
                            } else {
                                addOtherOptionsAfterMapShop();
                            }
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable error) {
                            try {
                                // On error the same trim runs, so any rows from an earlier
                                // successful emission are replaced and the list still ends with
                                // every row that follows the shop.
                                container.removeViews(rowCount, container.getChildCount() - rowCount);
                                addOtherOptionsAfterMapShop();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
        } else {
            // Logged-out users never see the shop row; the other rows are added synchronously.
            addOtherOptionsAfterMapShop();
        }
    }

    /**
     * Appends the fixed tail of the list, grouped by two dividers; it must run after any shop row
     * so that the shop keeps its position right after "My maps".
     */
    private void addOtherOptionsAfterMapShop() {
        // Add user-added POI option
        addRow(R.string.R_Q_SETTINGS_MYPOINTSOFINTEREST, R.drawable.ic_misc_poi3, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), VROrganizerActivity.class);
                // The organizer activity reads "ListMode" to choose its list; 4 is used for points
                // of interest here and 12 for beacons and trackers below.
                intent.putExtra("ListMode", 4);
                getActivity().startActivity(intent);
            }
        });

        // Add challenges list option
        addRow(R.string.challenges_list_menu_item, R.drawable.ic_challenges_trophy_icon, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FeatureNeedsNetworkDialog.showOrRun(getActivity(), new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = ChallengesListActivity.createIntent(getContext());
                        startActivity(intent);
                    }
                });
            }
        });

        // Add beacon/tracker list option
        addRow(R.string.R_Q_SETTINGS_MYBEACONANDTRACKERLIST, R.drawable.ic_misc_buddybeacon3, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), VROrganizerActivity.class);
                intent.putExtra("ListMode", 12);
                getActivity().startActivity(intent);
            }
        });

        // Add account option
        addRow(R.string.R_Q_SETTINGS_MYACCOUNT, R.drawable.ic_misc_account3, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = AccountOptionsActivity.createIntent(getActivity());
                getActivity().startActivity(intent);
            }
        });

        addLine();

        // Add synchronize option
        addRow(R.string.R_Q_SETTINGS_SYNCCONTENT, R.drawable.ic_misc_synchronize3, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The sync only starts if FeatureNeedsLoginDialog runs the runnable; the 0 and
                // null arguments and the trailing true are passed through as given.
                FeatureNeedsLoginDialog.showOrRun(getActivity(), 0, new Runnable() {
                    @Override
                    public void run() {
                        // Starts the async task that takes the activity and 0, then asks
                        // SyncManager to sync everything.
                        new SyncAsyncTask(getActivity(), 0).execute(new Object[]{null});
                        SyncManager.syncEverything();
                    }
                }, null, true);
            }
        });

        // Add import GPX option
        addRow(R.string.R_Q_SETTINGS_IMPORTEXPORTGPX, R.drawable.ic_misc_importexportgpx3, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GpxImportExportDialogs gpx = new GpxImportExportDialogs(getActivity());
                gpx.showImportExportMenu();
            }
        });

        addLine();

        // Display preferences
        addRow(R.string.R_Q_SETTINGS_DISPLAYPREFERENCES, R.drawable.ic_misc_displayprefs3, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(SettingsPreferenceActivity.createIntent(getActivity(), "preferences_display_formap"));
            }
        });
        // Add button to main app settings
        addRow(R.string.settings_main_settings_title, R.drawable.ic_misc_settings_green, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = SettingsPreferenceActivity.createIntent(getActivity(), null);
                startActivity(intent);
            }
        });

        // Help and feedback
        addRow(R.string.R_Q_SETTINGS_HELPANDFEEDBACK, R.drawable.ic_misc_help_green, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(SettingsPreferenceActivity.createIntent(getActivity(), "preferences_help"));
            }
        });
    }

    /**
     * Fills the banner area from the user profile: the premium banner at the top when its
     * requirements are met, then a divider-framed "Buy Premium" row for users who are not premium
     * and have a purchase link.
     */
    private void loadBanner() {
        UserService.getService().getMe(CacheService.CacheMode.CACHE_THEN_NETWORK)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<User>() {
                    @Override
                    public void call(final User user) {
                        // A null profile leaves the banner area as addRows cleared it.
                        if (user == null) {
                            return;
                        }
                        ((ViewGroup) mView.findViewById(R.id.banners)).removeAllViews();
                        if (user.premiumBanner == null) {
                            updateBannerView(null);
                        } else {
                            // Equivalent to "not requiring flyover, or the device supports it": a
                            // banner requiring flyover on a device without support gives (true &&
                            // false) || false = false and is dropped; one without the requirement
                            // gives true whatever the device.
                            boolean requirementsFulfilled = (user.premiumBanner.requires3DFlyoverCompatibility() &&
                                    AppSettings.getInstance().getDeviceSupportsFlyover()) ||
                                    !user.premiumBanner.requires3DFlyoverCompatibility();
                            if (requirementsFulfilled) {
                                updateBannerView(user.premiumBanner);

                            } else {
                                updateBannerView(null);
                            }
                        }
                        //Show 'Buy Premium' option if user isn't a premium user
                        if(user.subscriptionFeatures != null) {
                            // Both a non-premium user and a purchase link are needed; without
                            // subscriptionFeatures no advert row is shown.
                            if (!user.subscriptionFeatures.isPremiumUser() && user.premiumPurchaseLink !=null) {
                                addLineToBannerArea();
                                // The same dimensions and promotion objects are reused by the
                                // press event below, so show and press events carry identical
                                // promotion data.
                                Analytics.Dimensions dimensions = new Analytics.Dimensions() {
                                    @Override
                                    public void assign() {
                                        general = Analytics.Screen.miscTab.toString();
                                    }
                                };
                                Promotion promotion = new Promotion();
                                promotion.setId("Premium Purchase Link");
                                promotion.setName("Premium Purchase Link");
                                promotion.setPosition(Analytics.Screen.miscTab.toString());
                                // The show event is logged each time this row is built, which
                                // happens on every rebuild that reaches here.
                                Analytics.logEcommPromotionEvent(Analytics.Category.PremiumPurchaseLink, Analytics.Action.Show, "Showed Banner", null, dimensions, promotion);
                                addAdvertRow(getString(R.string.prefs_premium_title), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // The deeplink is resolved only while the activity is
                                        // alive and the link exists; the intent is started after
                                        // resolution, again only if the activity is still alive
                                        // and the intent is not null.
                                        if (getActivity() != null && !getActivity().isFinishing() && user.premiumPurchaseLink.deeplink != null) {
                                            IntentHelper.getDeepLinkIntent(getActivity(), user.premiumPurchaseLink.deeplink,
                                                    true, Analytics.SourceAction.miscTab, false)
                                                    .subscribe(new Action1<Intent>() {
                                                        @Override
                                                        public void call(Intent intent) {
                                                            // The press event is logged once the deeplink
                                                            // resolves, before the null and finishing checks, so
                                                            // it is recorded even when no activity is started.
                                                            Analytics.logEcommPromotionPressEvent(Analytics.Category.PremiumPurchaseLink, Analytics.Action.Press, "Pressed Button", null, dimensions, promotion);
                                                            if (getActivity() != null && !getActivity().isFinishing() && intent != null) {
                                                                getActivity().startActivity(intent);
                                                            }
                                                        }
                                                    });
                                        }
                                    }
                                });
                                // Frames the advert row with dividers above and below it.
                                addLineToBannerArea();
                            }
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable error) {
                        try {
                            error.printStackTrace();
                            // On failure the banner area is handed null, which adds nothing.
                            updateBannerView(null);
                        } catch (Exception e) {
                        }
                    }
                });
    }

    /**
     * Adds the banner view at the top of the banner area, or nothing when the argument is null,
     * the activity is gone or finishing, or the device is a phone in landscape.
     */
    private void updateBannerView(User.PremiumBanner premiumBanner) {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        final ViewGroup bannerContainer = (ViewGroup) mView.findViewById(R.id.banners);
        // Created even when it ends up unused, because it is only added in the branch that has a
        // banner model.
        BannerItemView bannerView = new BannerItemView(getActivity());

        if (premiumBanner != null) {
            if (ScreenUtils.isPhone() && MiscUtils.isInLandScape(getContext())) {
                // no banner on phones in landscape
            } else {
                bannerView.setUserBannerModel(premiumBanner, Analytics.Screen.miscTab,
                        Analytics.SourceAction.miscTab, new BannerItemView.OnDismissListener() {
                    @Override
                    public void hideBanner(boolean bannerHidden) {
                        // Dismissing stores the hidden flag through OAIntentHelper; addRows checks
                        // that flag before calling loadBanner.
                        OAIntentHelper.INSTANCE.hideOABanner(bannerHidden);
                    }
                });
                // Index 0 keeps the banner above the divider and advert row that loadBanner may
                // already have appended after this call returns.
                bannerContainer.addView(bannerView, 0);
            }
        }
    }

    /**
     * Inflates one row and appends it at the end of the main container, so rows appear in call
     * order; needs an attached activity for the inflater.
     */
    private void addRow(String title, int iconResId, View.OnClickListener onClickListener) {
        final ViewGroup container = (ViewGroup) mView.findViewById(R.id.container);
        // Passing the container as parent with attachToRoot false lets the row's layout params
        // come from that container while addView below does the attaching.
        View row = getActivity().getLayoutInflater().inflate(R.layout.misctab_row, container, false);

        TextView label = (TextView) row.findViewById(R.id.text);
        label.setText(title);

        ImageView image = (ImageView) row.findViewById(R.id.image);
        image.setImageResource(iconResId);

        final int listMarginsPx = ScreenUtils.getListMargins(getContext());
        // Horizontal padding only, matching the list margins; vertical spacing comes from the row
        // layout itself.
        row.setPadding(listMarginsPx, 0, listMarginsPx, 0);

        row.setOnClickListener(onClickListener);

        container.addView(row);
    }

    /**
     * requireContext throws IllegalStateException when the fragment is not attached to a context.
     */
    private void addRow(int stringResId, int iconResId, View.OnClickListener onClickListener) {
        String label = requireContext().getString(stringResId);
        addRow(label, iconResId, onClickListener);
    }

    /**
     * Same row layout as addRow, but appended to the banner area with pink text and a fixed
     * premium icon.
     */
    private void addAdvertRow(String title, View.OnClickListener onClickListener) {
        ViewGroup bannersLayout = (ViewGroup) mView.findViewById(R.id.banners);
        View row = getActivity().getLayoutInflater().inflate(R.layout.misctab_row, bannersLayout, false);

        TextView label = (TextView) row.findViewById(R.id.text);
        label.setText(title);
        label.setTextColor(getResources().getColor(R.color.accentPink));

        ImageView image = (ImageView) row.findViewById(R.id.image);
        image.setImageResource(R.drawable.ic_premium_icon);

        final int listMarginsPx = ScreenUtils.getListMargins(getContext());
        row.setPadding(listMarginsPx, 0, listMarginsPx, 0);

        row.setOnClickListener(onClickListener);

        bannersLayout.addView(row);
    }

    /**
     * Appends a divider to the main container, full width, in the opaque color 0xffCCCCCC, with a
     * height of ScreenUtils.dpF(1) rounded to the nearest whole pixel (for example 2.625 gives 3).
     */
    private void addLine() {
        View line = new View(getActivity());
        line.setBackgroundColor(0xffCCCCCC);
        ViewGroup container = (ViewGroup) mView.findViewById(R.id.container);
        container.addView(line, ViewGroup.LayoutParams.MATCH_PARENT, Math.round(ScreenUtils.dpF(1)));
    }

    /**
     * Same divider as addLine, placed in the banner area instead of the row list.
     */
    private void addLineToBannerArea() {
        View line = new View(getActivity());
        line.setBackgroundColor(0xffCCCCCC);
        ViewGroup container = (ViewGroup) mView.findViewById(R.id.banners);
        container.addView(line, ViewGroup.LayoutParams.MATCH_PARENT, Math.round(ScreenUtils.dpF(1)));
    }


    //region Handle new intent
    @Override public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilding on configuration change re-evaluates the phone-in-landscape check in
        // updateBannerView, so the banner appears or disappears after rotation.
        addRows();
    }

    public void handleIntent(Intent intent) {
        String action = intent.getAction();
        // An action of "invalid" marks an intent that has already been handled, so its extras are
        // ignored.
        if(action != null && action.equals("invalid")) {
            //Alias used for resetting intent
            return;
        }

        // The extra holds a URI string, set through IntentBuilder.importGpx, which is parsed and
        // passed to the external GPX import dialog.
        if (intent.hasExtra(IntentBuilder.EXTRA_MISCTAB_IMPORT_GPX)) {
            String filePath = intent.getStringExtra(IntentBuilder.EXTRA_MISCTAB_IMPORT_GPX);
            Uri fileUri = Uri.parse(filePath);
            new GpxImportExternalDialog(getActivity()).loadFromUri(fileUri);
        }
    }

    /**
     * The extra key is private, so importGpx is the only way to set it from outside and
     * handleIntent the only reader.
     */
    public static class IntentBuilder {
        private static final String EXTRA_MISCTAB_IMPORT_GPX = "misctab_import_gpx";

        public static Intent importGpx(Intent intent, String fileUri) {
            // Mutates the given intent and returns the same instance, so calls can be chained.
            intent.putExtra(EXTRA_MISCTAB_IMPORT_GPX, fileUri);
            return intent;
        }
    }
    //endregion

    /**
     * MainFragmentInterface implemented below
     */

    @Override
    public int getMapOffsetY() {
        // Returns the smallest int value as this tab's map offset; no other offset is computed
        // here.
        return Integer.MIN_VALUE;
    }

    @Override
    public void onFragmentSelected(boolean visibleToUser) {
        //intentionally left empty
    }

    @Override
    public boolean onBackPressed() {
        // Returning false leaves back-press handling to the caller.
        return false;
    }
}
