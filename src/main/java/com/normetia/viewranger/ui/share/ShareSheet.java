/*
 * Builds and launches ACTION_SEND intents for the content a ShareContentProvider supplies. show
 * lists every app that accepts the provider's MIME type in a grid bottom sheet. The quickShare
 * overloads either target one named activity, or narrow the apps to a share type and fall back to
 * a web share URL when none is installed. Each route to an app ends in doShare, which picks the
 * provider getter for the target's share type, waits for the content on the main thread and fires
 * an explicit intent. getShareType maps known package names to the integer types used throughout.
 */
package com.normetia.viewranger.ui.share;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.ui.views.ShareBar;
import com.cocosw.bottomsheet.BottomSheet;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;

public class ShareSheet {
    /**
     * Context used for the sheet, FileProvider URIs and startActivity; setActivity can replace it
     * after construction.
     */
    Activity activity;
    ShareContentProvider mContentProvider;

    private ShareSheet(Activity activity, ShareContentProvider contentProvider){
        this.activity = activity;
        mContentProvider = contentProvider;
    }

    public static void show(Activity activity, ShareContentProvider contentProvider){
        ShareSheet shareSheet = new ShareSheet(activity, contentProvider);
        shareSheet.showInternal();
    }

    private void showInternal(List<ResolveInfo> activities){
        Intent intent = new Intent(Intent.ACTION_SEND).setType(mContentProvider.getMimeType());

        BottomSheet.Builder builder = new BottomSheet.Builder(activity);
        builder.grid();

        builder.title(activity.getString(R.string.track_share_sheetTitle));
        builder.listener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Sheet item ids are assigned 0 to n-1 in list order below, so which doubles as
                // the index into activities.
                ResolveInfo info = activities.get(which);
                doShare(info.activityInfo.packageName, info.activityInfo.name, false);
            }
        });
        int i = 0;
        for(ResolveInfo info: activities){
            builder.sheet(i, info.loadIcon(activity.getPackageManager()), info.loadLabel(activity.getPackageManager()));
            i++;
        }
        builder.show();
    }

    private void showInternal(){
        List<ResolveInfo> activities = getAppsToShareTo(mContentProvider);
        showInternal(activities);
    }

    /**
     * Matches apps by MIME type alone, so a provider that overrides getMimeType changes which apps
     * appear.
     */
    private static List<ResolveInfo> getAppsToShareTo(ShareContentProvider mContentProvider){
        Intent intent = new Intent(Intent.ACTION_SEND).setType(mContentProvider.getMimeType());
        return VRApplication.getAppContext().getPackageManager().queryIntentActivities(intent, 0);
    }

    public static void quickShare(FragmentActivity activity, String packageName, String activityName, ShareContentProvider contentProvider){
        ShareSheet sheet = new ShareSheet(activity, contentProvider);
        sheet.setActivity(activity);
        sheet.doShare(packageName, activityName, true);
    }

    /**
     * Zero matching apps try a web fallback, one match shares straight to it, and several show a
     * sheet limited to them. Type 0 matches apps whose package appears in none of getShareType's
     * lists.
     */
    public static void quickShare(final FragmentActivity activity, int shareType, ShareContentProvider contentProvider){
        List<ResolveInfo> appsToShareTo = getAppsToShareTo(contentProvider);
        List<ResolveInfo> bestAppsForShareType = getBestAppsForShareType(shareType, appsToShareTo);

        if(bestAppsForShareType == null || bestAppsForShareType.isEmpty()){
            // Try the fallback urls
            Observable<String> fallbackUrl = getFallbackUrlForShareType(shareType, contentProvider.getGenericContent());
            // Only types 1, 3 and 5 have a template, so for any other type nothing happens when no
            // app matches.
            if(fallbackUrl != null){
                fallbackUrl.observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<String>() {
                    @Override
                    public void call(String s) {
                        // A null string comes from null content, for example a failed track
                        // upload, and opens nothing.
                        if(s == null){
                            return;
                        }
                        try{
                            // Exceptions from parsing or startActivity, such as no app able to
                            // view the URL, are caught so the call simply ends.
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(s));
                            activity.startActivity(i);
                        }catch (Exception e){

                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        throwable.printStackTrace();
                    }
                });
            }
        }else if(bestAppsForShareType.size() == 1){
            quickShare(activity, bestAppsForShareType.get(0).activityInfo.packageName, bestAppsForShareType.get(0).activityInfo.name, contentProvider);
        }else {
            ShareSheet sheet = new ShareSheet(activity, contentProvider);
            sheet.showInternal(bestAppsForShareType);
        }
    }

    public void setActivity(FragmentActivity activity) {
        this.activity = activity;
    }

    private void doShare(String packageName, String activityName, boolean quickShare){
        // The share count is raised before the content resolves, so it is counted even when the
        // content later turns out null or errors.
        ShareBar.incShareCount(packageName, activityName);

        int shareType = getShareType(packageName);
        // Types 1, 5, 2 and 4 pick the matching provider getter; every other type, 3 and 0
        // included, uses getGenericContent.
        Observable<ShareContentProvider.ShareContent> shareContentObservable = shareType == 1? mContentProvider.getTwitterContent(): shareType == 5 ? mContentProvider.getFacebookContent(): shareType == 2? mContentProvider.getEmailContent(): shareType == 4? mContentProvider.getMessengerContent() : mContentProvider.getGenericContent();
        shareContentObservable.observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<ShareContentProvider.ShareContent>() {
            @Override
            public void call(ShareContentProvider.ShareContent shareContentObservable) {
                // Null content means the provider declined, for example after a refused upload, so
                // no intent is sent.
                if(shareContentObservable == null)
                    return;

                Intent shareIntent = new Intent(Intent.ACTION_SEND);

                // An explicit component skips the system chooser and goes straight to the app
                // picked in the sheet or passed to quickShare.
                shareIntent.setClassName(packageName, activityName);

                shareIntent.setType(mContentProvider.getMimeType());

                shareIntent.putExtra(Intent.EXTRA_SUBJECT, shareContentObservable.subject);

                StringBuilder sb = new StringBuilder();

                if(shareContentObservable.text != null){
                    sb.append(shareContentObservable.text);
                }
                // The link is added only when the text does not carry it already.
                if(shareContentObservable.url != null && (shareContentObservable.text == null || !shareContentObservable.text.contains(shareContentObservable.url))) {
                    // Example: text "Walked 5 km" with url U gives "Walked 5 km U"; with null text
                    // the extra text becomes " U", starting with a space.
                    sb.append(" ").append(shareContentObservable.url);
                }

                shareIntent.putExtra(Intent.EXTRA_TEXT, sb.toString());

                if(shareContentObservable.imageUri != null){
                    try {
                        // Builds a content URI from the image's file path under the app's
                        // ".provider" authority; the read-grant flag gives the receiving app
                        // temporary read access to that URI.
                        Uri uri = FileProvider.getUriForFile(activity,
                                activity.getApplicationContext().getPackageName() + ".provider",
                                new File(shareContentObservable.imageUri.getPath()));
                        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                        shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                activity.startActivity(shareIntent);
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                throwable.printStackTrace();
            }
        });
    }

    /**
     * Keeps the input order and returns an empty list, never null, when nothing matches.
     */
    private static List<ResolveInfo> getBestAppsForShareType(int shareType, List<ResolveInfo> appsToShareTo){
        List<ResolveInfo> result = new ArrayList<>();
        for(ResolveInfo info: appsToShareTo){
            if(getShareType(info.activityInfo.packageName) == shareType){
                result.add(info);
            }
        }

        return result;
    }

    /**
     * Returns null when the type has no template; otherwise maps each content emission to the
     * template with its placeholders filled in URL-encoded form.
     */
    private static Observable<String> getFallbackUrlForShareType(int shareType, Observable<ShareContentProvider.ShareContent> shareContent){
        String url = null;
        if(shareType == 5){
            url = "https://www.facebook.com/sharer/sharer.php?u=%url%";
        }else if(shareType == 1){
            url = "https://twitter.com/share?text=%text%";
        }else if(shareType == 3){
            url = "https://plus.google.com/share?url=%url%";
        }

        if(url != null) {
            final String finalUrl = url;
            return shareContent.map(new Func1<ShareContentProvider.ShareContent, String>() {
                @Override
                public String call(ShareContentProvider.ShareContent shareContent) {
                    if (shareContent == null) {
                        return null;
                    }
                    try {
                        String result = finalUrl;
                        result = result.replace("%subject%", URLEncoder.encode(shareContent.subject != null ? shareContent.subject : "", "utf-8"));
                        // The %text% slot takes the text, else the url, else an empty string;
                        // placeholders missing from the template are left alone, so those replace
                        // calls change nothing.
                        result = result.replace("%text%", URLEncoder.encode(shareContent.text != null ? shareContent.text : shareContent.url != null ? shareContent.url : "", "utf-8"));
                        result = result.replace("%url%", URLEncoder.encode(shareContent.url != null ? shareContent.url : "", "utf-8"));
                        return result;
                    } catch (Exception e) {
                        // An encoding failure returns the raw template with its placeholders still
                        // in it.
                        return finalUrl;
                    }
                }
            });
        }
        return null;
    }

    /**
     * Each check runs in turn, so a package in several lists would get the last match; the lists
     * here do not overlap. Unlisted packages give 0.
     */
    public static int getShareType(String packageName){
        int result = 0;
        if(packageName.equals("com.twitter.android") || packageName.equals("com.levelup.touiteur") || packageName.equals("com.klinker.android.twitter") || packageName.equals("com.amazon.unifiedsharetwitter")){
            result = 1;
        }

        if(packageName.equals("com.amazon.unifiedsharefacebook") || packageName.equals("com.facebook.katana") || packageName.equals("com.facebook.orca")){
            result = 5;
        }

        if(packageName.equals("com.google.android.gm") || packageName.equals("com.onegravity.k10.pro2") || packageName.equals("com.android.email") || packageName.equals("com.google.android.email") || packageName.equals("com.amazon.email") || packageName.equals("com.rim.email")){
            result = 2;
        }

        if(packageName.equals("com.google.android.apps.plus")){
            result = 3;
        }

        if(packageName.equals("com.android.mms") || packageName.equals("com.whatsapp") || packageName.equals("org.telegram.messenger") || packageName.equals("ch.threema.app") || packageName.equals("com.rim.messaging")){
            result = 4;
        }

        return result;
    }
}
