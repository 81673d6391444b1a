/*
 * Shows a list of icon identifiers in a RecyclerView, one row per array entry, each row with a
 * label and an image, and reports taps by position. onCreateViewHolder inflates a row layout.
 * onBindViewHolder passes the identifier to IconViewHolder.bindData and sets a click listener that
 * forwards the holder's current adapter position to the IconClickListener given at construction.
 * bindData looks up the label and image through VRIcons and pads small icons into a 24dp slot. The
 * adapter indexes the caller's array directly, so positions passed back index that same array.
 */
package com.normetia.viewranger.ui.icon_select;

import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.overlay.VRIcons;
import com.normetia.viewranger.ui.utils.IconSizeUtils;
import com.normetia.viewranger.ui.utils.ScreenUtils;

import java.io.File;

public class IconSelectAdapter extends RecyclerView.Adapter<IconSelectAdapter.IconViewHolder> implements View.OnClickListener {

    /**
     * Backing data for every position; getItemCount is its length, so it must not be null.
     */
    private String[] mIconList;
    /**
     * Receives row taps; the row listener calls it without a null check, so it must be non-null by
     * the time a row is tapped.
     */
    IconClickListener mListener;


    /**
     * The position comes from getAdapterPosition at tap time, which RecyclerView reports as
     * NO_POSITION (-1) when the row is no longer bound.
     */
    public interface IconClickListener {
        void itemClicked(int position);
    }


    public IconSelectAdapter(String[] iconList, IconClickListener listener) {
        mIconList = iconList;
        mListener = listener;
    }


    @Override
    public void onClick(View v) {
    }


    @Override
    public IconViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View view = layoutInflater.inflate(R.layout.listitem_icon_details, parent, false);
        return new IconViewHolder(view);
    }


    @Override
    public void onBindViewHolder(final IconViewHolder holder, int position) {
        holder.bindData(mIconList[position]);
        // A new listener replaces the one from the holder's previous row on each bind; it reads
        // the position at click time instead of capturing position, so it stays correct if items
        // shift.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.itemClicked(holder.getAdapterPosition());
            }
        });
    }


    @Override
    public int getItemCount() {
        return mIconList.length;
    }


    /**
     * Looks up the row's two views once in the constructor so each bind reuses them; mIconID keeps
     * the last bound identifier.
     */
    public static class IconViewHolder extends RecyclerView.ViewHolder {
        String mIconID;
        TextView textViewName;
        ImageView imageViewIcon;


        public IconViewHolder(View itemView) {
            super(itemView);
            textViewName = (TextView) itemView.findViewById(R.id.name);
            imageViewIcon = (ImageView) itemView.findViewById(R.id.image);
        }


        public void bindData(String iconID) {
            mIconID = iconID;
            // A positive string resource ID gives a localized name; otherwise the raw identifier
            // is shown, so an empty identifier gives an empty label.
            int nIconStringID = VRIcons.getStringID(iconID);
            if (nIconStringID > 0) {
                textViewName.setText(VRApplication.getAppContext().getResources().getString(nIconStringID));
            } else {
                textViewName.setText(mIconID);
            }


            // Image sources are tried in order: bundled drawable resource, then an icon file, else
            // the image is cleared so a recycled row does not keep its previous icon.
            if (VRIcons.getIconIdForName(mIconID) > 0) {
                imageViewIcon.setImageResource(VRIcons.getIconIdForName(mIconID));
            } else {
                File file = VRIcons.getIconFileForName(mIconID);
                if (file != null) {
                    imageViewIcon.setImageURI(Uri.fromFile(file));
                } else {
                    imageViewIcon.setImageBitmap(null);
                }
            }

            // Smaller icons are centred by padding them up to the 24dp slot
            int iconSize = ScreenUtils.dp(24);
            iconSize = (int)IconSizeUtils.getIconsize(mIconID, iconSize);
            // Example: if ScreenUtils.dp(24) gives 72 and the icon size is 48, the padding is (72
            // - 48) / 2 = 12 on each side; the int cast truncates, so a gap of 25 also gives 12.
            if(iconSize < ScreenUtils.dp(24)) {
                int iconPadding = (int) ((float) (ScreenUtils.dp(24) - iconSize) / 2);
                imageViewIcon.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
            } else {
                // Reset explicitly because a recycled holder may still carry padding from a
                // smaller icon.
                imageViewIcon.setPadding(0,0,0,0);
            }
        }
    }
}
