/*
 * Shows a titled list dialog of map objects and reports the one the user picks through an
 * Observable. show creates an AsyncSubject and wires the list's selection callback to push the
 * chosen array element into it. The dialog's dismiss listener completes the subject. An
 * AsyncSubject only delivers its last value on completion, so subscribers get the selection after
 * the dialog closes, and get only completion if it closes with no choice. ItemsAdapter draws each
 * row from the same array, with a name and a type-dependent icon.
 */
package com.normetia.viewranger.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.overlay.RouteMapHead;
import com.normetia.viewranger.overlay.VRBaseObject;
import com.normetia.viewranger.overlay.VRBuddy;
import com.normetia.viewranger.overlay.VRRoute;
import com.normetia.viewranger.overlay.VRTrack;
import com.normetia.viewranger.overlay.VRUserMarkerPoint;
import com.normetia.viewranger.ui.utils.ScreenUtils;

import rx.Observable;
import rx.subjects.AsyncSubject;

public class FatFingerDialog {

    public static Observable<VRBaseObject> show(
            final Context context, final VRBaseObject[] objects, final VRBaseObject passedSelectedObject) {
        // AsyncSubject keeps the latest onNext until onCompleted, so a subscriber attached after
        // show returns still receives the selection once the dialog is dismissed.
        final AsyncSubject<VRBaseObject> observable = AsyncSubject.create();
        final MaterialDialog.Builder builder = new MaterialDialog.Builder(context);

        builder.title(R.string.fatFingerDialog_title);
        builder.adapter(new ItemsAdapter(context, objects), new MaterialDialog.ListCallback() {
            @Override
            public void onSelection(MaterialDialog dialog, View v, int which, CharSequence text) {
                // which is the row position in the adapter built from this same array, so tapping
                // the third row sends objects[2].
                observable.onNext(objects[which]);
                // Dismissing here fires the dismiss listener below, which completes the subject
                // and so releases the value just pushed.
                dialog.dismiss();
            }
        });

        builder.dismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Runs on every dismissal, whether by selection, back press or outside tap;
                // without it subscribers would never see a value or completion.
                observable.onCompleted();
            }
        });
        builder.show();
        // asObservable hides the subject, so callers can subscribe but cannot push values of their
        // own.
        return observable.asObservable();
    }

    /**
     * Read-only adapter over a fixed array; observer registration does nothing because the array
     * is never changed while the dialog is shown.
     */
    private static class ItemsAdapter implements ListAdapter {

        VRBaseObject[] mObjects = null;

        Context mContext;

        public ItemsAdapter(Context context, VRBaseObject[] items) {
            mObjects = items;
            mContext = context;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {

        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {

        }

        @Override
        public int getCount() {
            // A null array gives zero rows rather than a NullPointerException.
            return mObjects == null ? 0 : mObjects.length;
        }

        @Override
        public VRBaseObject getItem(int position) {
            return mObjects[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as is; its text and image are overwritten below for the
            // current object.
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext)
                        .inflate(R.layout.misctab_row, parent, false);
            }

            VRBaseObject object = getItem(position);
            String desc = object.getName();
            // A null or empty name falls back to getFallbackName, and a null fallback shows "-",
            // so setText never gets null.
            if (desc == null || desc.length() == 0) {
                desc = object.getFallbackName();
            }
            if (desc == null) {
                desc = "-";
            }
            // The type checks run in sequence and a later match overwrites an earlier one; objects
            // matching none keep the transparent placeholder. A marker point with a route gets the
            // waypoint icon, one without a route the POI icon.
            int iconResId = R.drawable.transparent_background;
            if (object instanceof VRRoute) {
                iconResId = R.drawable.ic_fatfinger_route;
            }
            if (object instanceof VRTrack) {
                iconResId = R.drawable.ic_fatfinger_track;
            }
            if (object instanceof VRUserMarkerPoint && ((VRUserMarkerPoint) object).getRoute() != null) {
                iconResId = R.drawable.ic_fatfinger_waypoint;
            }
            if (object instanceof VRUserMarkerPoint && ((VRUserMarkerPoint) object).getRoute() == null) {
                iconResId = R.drawable.ic_fatfinger_poi;
            }
            if (object instanceof VRBuddy) {
                iconResId = R.drawable.ic_fatfinger_buddybeacon;
            }

            ((TextView) convertView.findViewById(R.id.text)).setText(desc);

            // RouteMapHead objects show their own bitmap instead of a type icon, or the def_user
            // drawable when they have none; iconResId is not used for them.
            if (object instanceof RouteMapHead) {
                Bitmap bmp = ((RouteMapHead) object).getPlainIcon();
                if (bmp == null) {
                    bmp = BitmapFactory
                            .decodeResource(VRApplication.getAppContext().getResources(),
                                    R.drawable.def_user);
                }
                ((ImageView) convertView.findViewById(R.id.image)).setImageBitmap(bmp);
            } else {
                ((ImageView) convertView.findViewById(R.id.image)).setColorFilter(0xFF555555);
                ((ImageView) convertView.findViewById(R.id.image)).setImageResource(iconResId);
            }

            // The left inset is set on every bind, recycled rows included, with top, right and
            // bottom kept at zero.
            convertView.setPadding(ScreenUtils.dp(16.0F), 0, 0, 0);
            return convertView;
        }

        @Override
        public int getItemViewType(int position) {
            return 1;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public boolean isEmpty() {
            return false;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }
    }
}
