/*
 * Builds the help screen from an XML resource and gives each entry a click handler. The handlers
 * show help, compose a support email, redeem a voucher behind a login check, activate offline
 * maps, list missing sensors, open the terms, privacy and legal addresses, list open-source
 * licences, or show an about dialog. Two entries are removed when they do not apply: activation
 * when no unlicensed maps exist, and the sensor explanation when the feature is supported. Every
 * click handler returns false. getAboutDialog is static and needs only a Context, so other code
 * can build the same dialog without this screen.
 */
package com.normetia.viewranger.ui.settings.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.preference.Preference;

import com.afollestad.materialdialogs.AlertDialogWrapper;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.normetia.viewranger.VRConfigure;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.ui.account.dialog.LicenseMapOfflineDialog;
import com.normetia.viewranger.ui.account.dialog.RedeemMapVoucherDialog;
import com.normetia.viewranger.ui.dialog.FeatureNeedsLoginDialog;
import com.normetia.viewranger.ui.settings.BasePreferencesFragment;
import com.normetia.viewranger.ui.utils.DeviceIdUtils;
import com.normetia.viewranger.utils.MiscUtils;
import com.normetia.viewranger.utils.VREmailPrompt;
import com.normetia.viewranger.virtualEye.VECompatibilityCheck;

import de.psdev.licensesdialog.LicensesDialog;
import de.psdev.licensesdialog.licenses.ApacheSoftwareLicense20;
import de.psdev.licensesdialog.licenses.BSD3ClauseLicense;
import de.psdev.licensesdialog.licenses.GnuLesserGeneralPublicLicense21;
import de.psdev.licensesdialog.licenses.MITLicense;
import de.psdev.licensesdialog.model.Notice;
import de.psdev.licensesdialog.model.Notices;

import java.util.ArrayList;
import java.util.List;

public class HelpPreferencesFragment extends BasePreferencesFragment {

	/**
	 * The bundle is empty; no state is passed in through the arguments.
	 */
	public static HelpPreferencesFragment newInstance() {
		Bundle args = new Bundle();
		HelpPreferencesFragment fragment = new HelpPreferencesFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void createPreferences(Bundle savedInstanceState, String s) {
		// The resource must be inflated first, and every key below must exist in it, because each
		// findPreference result is used without a null check.
		setPreferencesFromResource(R.xml.preferences_help, null);

		findPreference("preference_help_help").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				VRApplication.getApp().showHelp(getActivity());
				return false;
			}
		});
		findPreference("preference_help_contact").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				List<String> email = new ArrayList<String>();
				// The address comes from a string resource; the subject reads "Android <version>,
				// Device:<info>" and the body is empty.
				email.add(getString(R.string.supportEmailAddress));
				String subject = "Android " + VRConfigure.getVersion() + ", Device:" + MiscUtils.getDeviceInfoAsString();
				VREmailPrompt.createEmail(getActivity(), email, subject, "", null);
				return false;
			}
		});
		findPreference("preference_help_redeem").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// The voucher dialog is only built inside the Runnable, so it is created only if
				// showOrRun runs it.
				FeatureNeedsLoginDialog.showOrRun(getActivity(), 0, new Runnable() {
					@Override
					public void run() {
						RedeemMapVoucherDialog redeemMapVoucherDialog = new RedeemMapVoucherDialog(getActivity());
						redeemMapVoucherDialog.show();
					}
				});
				return false;
			}
		});
		findPreference("preference_help_activate").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				LicenseMapOfflineDialog licenseMapOfflineDialog = new LicenseMapOfflineDialog(getActivity());
				licenseMapOfflineDialog.show();
				return false;
			}
		});
		// The listener is attached before this check, so when the map controller reports zero
		// unlicensed maps the entry, listener included, is simply dropped from the screen.
		if (VRApplication.getApp().getMapController().getUnlicensedMapCount() == 0) {
			removePreference("preference_help_activate");
		}
		// Skyline mode
		findPreference("preference_help_skyline").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				try {
					// The message is the not-compatible description followed by one "- name" line
					// per missing sensor, each ending with the system line separator; with two
					// missing sensors that makes three lines.
					List<String> missing = VECompatibilityCheck.getListOfMissingSensors(getActivity());
					final StringBuilder builder = new StringBuilder();
					builder.append(getString(R.string.virtualeye_onboarding_notcompatible_description));
					builder.append(System.getProperty("line.separator"));
					for (final String s : missing) {
						builder.append("- ").append(s).append(System.getProperty("line.separator"));
					}

					MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(getActivity());
					dialogBuilder.title(R.string.virtualeye_compatibility_settings_why_no_skyline);
					dialogBuilder.content(builder);
					dialogBuilder.negativeText(R.string.dialog_button_ok);
					// The only button is the negative one, and it just closes the dialog.
					dialogBuilder.onNegative(new MaterialDialog.SingleButtonCallback() {
						@Override
						public void onClick(final MaterialDialog dialog, final DialogAction which) {
							dialog.dismiss();
						}
					});
					dialogBuilder.show();

				} catch (Exception ignored) {
					ignored.printStackTrace();
				}
				return false;
			}
		});
		// This entry only explains why the feature is unavailable, so it is removed where the
		// feature is supported.
		if (VECompatibilityCheck.isVirtualEyeSupported(getActivity())) {
			removePreference("preference_help_skyline");
		}

		findPreference("preference_help_terms").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				try {
					// The address is looked up by type and opened with an ACTION_VIEW intent; any
					// exception, such as no app able to handle it, is caught and the click does
					// nothing.
					String urlCond = UserSettings.getInstance().getUrlConditions(UserSettings.ID_URL_TYPE_TERMS_FOR_SERVICE);
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(urlCond));
					startActivity(i);
				} catch (Exception e) {
				}
				return false;
			}
		});
		findPreference("preference_help_privacy").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				try {
					// Same pattern as the terms entry, using the privacy address type.
					String urlCond = UserSettings.getInstance().getUrlConditions(UserSettings.ID_URL_TYPE_PRIVACY);
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(urlCond));
					startActivity(i);
				} catch (Exception e) {
				}
				return false;
			}
		});
		findPreference("preference_help_legal").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				try {
					// Same pattern as the terms entry, using the legal address type.
					String urlCond = UserSettings.getInstance().getUrlConditions(UserSettings.ID_URL_TYPE_LEGAL);
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(urlCond));
					startActivity(i);
				} catch (Exception e) {
				}
				return false;
			}
		});
        findPreference("preference_help_license").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The notices are rebuilt on every click; each pairs a library name, address,
                // holder and licence class for the licences dialog.
                Notices notices = new Notices();
                notices.addNotice(new Notice("Android Support Library", "http://developer.android.com/tools/support-library/index.html", "Google", new ApacheSoftwareLicense20()));
                notices.addNotice(new Notice("GSON", "https://github.com/google/gson", "Google", new ApacheSoftwareLicense20()));
                notices.addNotice(new Notice("RxJava", "https://github.com/ReactiveX/RxJava", "Netflix, Inc", new ApacheSoftwareLicense20()));
                notices.addNotice(new Notice("rxandroid", "https://github.com/ReactiveX/RxAndroid", "RxAndroid authors", new ApacheSoftwareLicense20()));
                notices.addNotice(new Notice("disklrucache", "https://github.com/JakeWharton/DiskLruCache", "Jake Wharton", new ApacheSoftwareLicense20()));
                notices.addNotice(new Notice("pollexor", "https://github.com/square/pollexor", "Square, Inc.", new ApacheSoftwareLicense20()));
                notices.addNotice(new Notice("trove4j", "http://trove4j.sourceforge.net/html/overview.html", "Eric D. Friedman", new GnuLesserGeneralPublicLicense21()));
                notices.addNotice(new Notice("cupboard", "https://bitbucket.org/littlerobots/cupboard", "Hugo Visser", new ApacheSoftwareLicense20()));
                notices.addNotice(new Notice("FloatingActionButton", "https://github.com/makovkastar/FloatingActionButton", "Oleksandr Melnykov", new MITLicense()));
                notices.addNotice(new Notice("RangeBar", "https://github.com/edmodo/range-bar", "Edmodo Inc.", new ApacheSoftwareLicense20()));
                notices.addNotice(new Notice("Material Dialogs", "https://github.com/afollestad/material-dialogs", "Aidan Michael Follestad", new MITLicense()));
                notices.addNotice(new Notice("Material-ish Progress", "https://github.com/pnikosis/materialish-progress", "Nico Hormaz\u00e1bal", new ApacheSoftwareLicense20()));
                notices.addNotice(new Notice("image-chooser-library", "https://github.com/robbypond/image-chooser-library", "Kumar Bibek", new ApacheSoftwareLicense20()));
                notices.addNotice(new Notice("SnackBar", "https://github.com/MrEngineer13/SnackBar", "MrEngineer13", new ApacheSoftwareLicense20()));
                notices.addNotice(new Notice("RippleEffect", "https://github.com/traex/RippleEffect", "Robin Chutaux", new MITLicense()));
                notices.addNotice(new Notice("Android flow layout", "https://github.com/ApmeM/android-flowlayout", "Artem Votincev", new ApacheSoftwareLicense20()));
                notices.addNotice(new Notice("MPAndroidChart", "https://github.com/PhilJay/MPAndroidChart", "Philipp Jahoda", new ApacheSoftwareLicense20()));
                notices.addNotice(new Notice("Retrofit", "http://square.github.io/retrofit/", "Square, Inc.", new ApacheSoftwareLicense20()));
                notices.addNotice(new Notice("OKHttp", "http://square.github.io/okhttp/", "Square, Inc.", new ApacheSoftwareLicense20()));
                notices.addNotice(new Notice("simple-xml", "http://simple.sourceforge.net/home.php", "Niall Gallagher", new ApacheSoftwareLicense20()));
                notices.addNotice(new Notice("openiab", "http://onepf.org/openiab/", "One Platform Foundation", new ApacheSoftwareLicense20()));
                notices.addNotice(new Notice("Stetho", "http://facebook.github.io/stetho/", "", new BSD3ClauseLicense()));

                // setIncludeOwnLicense(true) adds the licences dialog library's own notice, and
                // createAppCompat builds the dialog in AppCompat style before it is shown.
                final LicensesDialog.Builder builder = new LicensesDialog.Builder(getActivity());
                builder.setNotices(notices);
                builder.setIncludeOwnLicense(true);
                builder.build().createAppCompat().show();
                return false;
            }
        });

		findPreference("preference_help_about").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				try {
					// If there is no activity or the dialog cannot be built, the exception is
					// caught and nothing appears.
					getAboutDialog(getActivity()).show();
				} catch (Exception e) {
				}
				return false;
			}
		});

	}

	/**
	 * Message layout: the version label, two spaces, the app version, the app store flag in
	 * brackets, a newline, the about text, a blank line and the device ID line; with version 1.2
	 * and flag 3 the first line reads "<label>  1.2 [3] ".
	 */
	public static Dialog getAboutDialog(Context context) {

		AlertDialogWrapper.Builder builder = new AlertDialogWrapper.Builder(context);
		StringBuffer sb = new StringBuffer();
		sb.append(context.getString(R.string.help_about_softwareVersion));
		sb.append("  ");
		sb.append(VRConfigure.getVersion());
		sb.append(" [");
		sb.append(Integer.toString(VRConfigure.getAppStoreFlag()));
		sb.append("] ");
		sb.append("\n");
		sb.append(context.getString(R.string.splashscreen_about));
		sb.append("\n");
		sb.append("\n");
        // Add device ID.
        String aboutstring = context.getString(R.string.activatemap_deviceid);
        String deviceID = DeviceIdUtils.getDeviceId();
        // String.replace is literal and replaces every "%@" in the resource text with the device
        // ID, so no format escaping applies.
        aboutstring = aboutstring.replace("%@", deviceID);
        sb.append(aboutstring);
		builder.setMessage(sb.toString());
		builder.setTitle(R.string.help_about_fullName);
		builder.setPositiveButton(R.string.dialog_button_close, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Closing only dismisses the dialog, and any exception from dismiss is ignored.
				try {
					dialog.dismiss();
				} catch (Exception ignored) {}
			}
		});

		// The dialog is returned without being shown; callers call show() themselves.
		Dialog alert = builder.create();
		return alert;

	}
}
