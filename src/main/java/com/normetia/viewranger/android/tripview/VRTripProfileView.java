/*
 * Shows one trip profile's data fields, up to eight, in fixed arrangements that depend on how many
 * fields there are and on screen orientation. configureAndLayoutFields is the entry point: it
 * detaches the current field views, can rebuild them from the profile's field types, then calls
 * the portrait or landscape layout. Portrait stacks single fields and horizontal pairs with
 * weights. Landscape nests rows, columns and two-by-two grids inside a horizontal panel. Each
 * field's type picker writes the new type into the profile, saves through VRTripProfilesMgr and
 * rebuilds every field, so the view array always reflects the saved profile.
 */
package com.normetia.viewranger.android.tripview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AnalogClock;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.tripview.picker.VRTripViewPickerListener;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.ui.tripfields.fields.VRTripFieldView;
import com.normetia.viewranger.ui.utils.ScreenUtils;
import com.normetia.viewranger.utils.MiscUtils;

import java.util.ArrayList;
import java.util.List;

/** Fixed Data Fields : What fields are shown where when in Landscape/Portrait */

public class VRTripProfileView extends LinearLayout
{
    /**
     * Holds eight slots once allocated, filled from index 0 up to the profile's field count; the
     * remaining slots stay null, and the landscape layout relies on this when it stops at the
     * first null.
     */
    private VRTripFieldView []			mFields = null;
    private VRTripViewProfileSettings	mProfile = null;
    /**
     * Refers to this view itself; addDataField compares its target panel with this field to tell
     * direct children from fields placed inside pair panels.
     */
    private LinearLayout				mFieldsPanel = this;

    public VRTripProfileView(Context context, VRTripViewProfileSettings in_profile)
    {
        super(context);
        mProfile = in_profile;
        setOrientation(LinearLayout.VERTICAL);
    }

    public VRTripViewProfileSettings getProfile() { return mProfile; }

    /**
     * The listener is passed to every existing non-null field and not to super, so only the fields
     * receive it. Fields created later by a rebuild do not get it unless this is called again.
     */
    @Override
    public void setOnCreateContextMenuListener(View.OnCreateContextMenuListener l)
    {
        if (mFields != null)
            for (int i = 0; i < mFields.length; i++)
                if (mFields[i] != null)
                    mFields[i].setOnCreateContextMenuListener(l);

    }

    /**
     * Removing comes before reinitialising so the old views are detached from nested panels first.
     * With reinitialiseFields false, the same view objects are re-added in a fresh arrangement.
     */
    public void configureAndLayoutFields(boolean reinitialiseFields)
    {
        LinearLayout panelToUse = mFieldsPanel;
        if (panelToUse != null)
        {
            int numberOfFields = mProfile.getNumberOfFields();

            removeFieldsFromLayout(panelToUse);
            if (reinitialiseFields)
            {
                mFields = null;
                initialiseFields(numberOfFields);
            }
            layoutFields(panelToUse, numberOfFields);
        }
    }

    private void layoutFields(LinearLayout panelToLayout, int numberToLayout)
    {
        if (numberToLayout != 1)
        {
            int gap = ScreenUtils.dp(5);
        }

        // Orientation is read on each call, so calling configureAndLayoutFields again after a
        // rotation switches the arrangement.
        if (MiscUtils.isInLandScape(this.getContext()))
            layoutFieldsLandscape(panelToLayout, numberToLayout);
        else
            layoutFieldsPortrait(panelToLayout, numberToLayout);
    }

    /**
     * Weights share out spare height between rows with wrapped content. For example, with 5 fields
     * the main field gets weight 2 and the two pair rows get 3 each, so extra height is split
     * 2:3:3.
     */
    private void layoutFieldsPortrait(LinearLayout panelToUse, int numberToShow)
    {
        panelToUse.setOrientation(LinearLayout.VERTICAL);

        if (numberToShow > 8)
            numberToShow = 8;

        switch (numberToShow)
        {
            // Four equal rows pairing indices 0–1, 2–3, 4–5 and 6–7.
            case 8: // A full 4*2
                addDataFieldPair(panelToUse, 0, 1);
                addDataFieldPair(panelToUse, 2, 1);
                addDataFieldPair(panelToUse, 4, 1);
                addDataFieldPair(panelToUse, 6, 1);
                break;
            case 7: // 1 wide, then 3 rows of 2
                addDataField(panelToUse, 0, 1); // The top field is main
                addDataFieldPair(panelToUse, 1, 1);
                addDataFieldPair(panelToUse, 3, 1);
                addDataFieldPair(panelToUse, 5, 1);
                break;
            case 6:
                addDataField(panelToUse, 0, 1);
                addDataField(panelToUse, 1, 1);
                addDataFieldPair(panelToUse, 2, 1);
                addDataFieldPair(panelToUse, 4, 1);
                break;
            case 5:
                addDataField(panelToUse, 0, 2); // The top field is main
                addDataFieldPair(panelToUse, 1, 3); // Second line has 2 bigger controls
                addDataFieldPair(panelToUse, 3, 3); // Third line has two more
                break;
            case 4:
                addDataField(panelToUse, 0, 2); // The top field is main
                addDataField(panelToUse, 1, 3);
                addDataFieldPair(panelToUse, 2, 3); // Third line has two
                break;
            case 3:
                addDataField(panelToUse, 0, 2); // The top field is main
                addDataField(panelToUse, 1, 3);
                addDataField(panelToUse, 2, 3);
                break;
            case 2:
                addDataField(panelToUse, 0, 1);
                addDataField(panelToUse, 1, 1, false);
                break;
            case 1:
                addDataField(panelToUse, 0, 1, false);
                break;
            // Reached for counts below 1 and uses the four-field arrangement; addDataField skips
            // slots that are null, although addDataFieldPair still adds its empty row panel.
            default:
                addDataField(panelToUse, 0, 2); // The top field is main
                addDataField(panelToUse, 1, 3);
                addDataFieldPair(panelToUse, 2, 3); // Third line has two
                break;
        }

        panelToUse.requestLayout();
    }

    /**
     * Only the leading non-null fields are collected, and the count is capped first at that list's
     * size and then at 8. For example, a request for 6 with only 4 built fields gives the
     * four-field arrangement.
     */
    private void layoutFieldsLandscape(LinearLayout panelToUse, int numberToShow)
    {

        panelToUse.setOrientation(LinearLayout.HORIZONTAL);

        List<VRTripFieldView> fields = new ArrayList<VRTripFieldView>();
        for (int i = 0; i < mFields.length; i++)
        {
            if (mFields[i] == null)
                break;
            fields.add(mFields[i]);
        }

        if (numberToShow > fields.size())
            numberToShow = fields.size();

        if (numberToShow > 8)
            numberToShow = 8;

        switch (numberToShow)
        {
            case 8:
                // The panel is horizontal, so these two 2x2 grids sit side by side: fields 0–3 on
                // the left and 4–7 on the right.
                LinearLayout layoutTop = getGridForFour(fields.get(0), fields.get(1), fields.get(2), fields.get(3));
                LinearLayout layoutBottom = getGridForFour(fields.get(4), fields.get(5), fields.get(6), fields.get(7));
                addViewTo(panelToUse, layoutTop, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1f);
                addViewTo(panelToUse, layoutBottom, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1f);
                break;
            case 7:
            {
                // Left half: field 0 above a row holding fields 1 and 2. Right half: a 2x2 grid of
                // fields 3–6.
                LinearLayout layoutTopLeft = new LinearLayout(getContext());
                layoutTopLeft.setOrientation(LinearLayout.VERTICAL);
                LinearLayout layoutTopRight = new LinearLayout(getContext());
                addViewTo(layoutTopLeft, fields.get(0), LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1f);
                addViewTo(layoutTopLeft, layoutTopRight, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1f);
                addViewTo(layoutTopRight, fields.get(1), LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT, 1f);
                addViewTo(layoutTopRight, fields.get(2), LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT, 1f);
                LinearLayout layoutBottomRight = getGridForFour(fields.get(3),  fields.get(4),  fields.get(5),  fields.get(6));
                addViewTo(panelToUse, layoutTopLeft, LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT, 1f);
                addViewTo(panelToUse, layoutBottomRight, LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT, 1f);
                break;
            }
            case 6:
                LinearLayout layoutTopLeft6 = new LinearLayout(getContext());
                layoutTopLeft6.setOrientation(LinearLayout.VERTICAL);
                addViewTo(layoutTopLeft6, fields.get(0), LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1f);
                addViewTo(layoutTopLeft6, fields.get(1), LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1f);
                LinearLayout layoutBottomRigh6 = getGridForFour(fields.get(2),  fields.get(3), fields.get(4),  fields.get(5));
                addViewTo(panelToUse, layoutTopLeft6, LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT, 1f);
                addViewTo(panelToUse, layoutBottomRigh6, LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT, 1f);
                break;
            case 5:
                // Field 0 fills the left half and a 2x2 grid of fields 1–4 fills the right half.
                addViewTo(panelToUse, fields.get(0), LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT, 1f);
                LinearLayout layoutTop5 = getGridForFour(fields.get(1),  fields.get(2), fields.get(3),  fields.get(4));
                addViewTo(panelToUse, layoutTop5, LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT, 1f);
                break;
            case 4:
            {
                // Field 0 on the left; the right column has field 1 above a row holding fields 2
                // and 3.
                addViewTo(panelToUse, fields.get(0), LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT, 1f);
                LinearLayout layoutTopRight = new LinearLayout(getContext());
                layoutTopRight.setOrientation(LinearLayout.VERTICAL);
                addViewTo(panelToUse, layoutTopRight, LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT, 1f);
                addViewTo(layoutTopRight, fields.get(1), LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1f);

                LinearLayout layoutBottomRight = new LinearLayout(getContext());
                layoutBottomRight.setOrientation(LinearLayout.HORIZONTAL);

                addViewTo(layoutTopRight, layoutBottomRight, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1f);
                addViewTo(layoutBottomRight, fields.get(2), LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT, 1f);
                addViewTo(layoutBottomRight, fields.get(3), LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT, 1f);
                break;
            }
            case 3:
                addViewTo(panelToUse, fields.get(0), LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT, 1f);
                LinearLayout layoutRight = new LinearLayout(getContext());
                layoutRight.setOrientation(LinearLayout.VERTICAL);
                addViewTo(panelToUse, layoutRight, LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT, 1f);
                addViewTo(layoutRight, fields.get(1), LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1f);
                addViewTo(layoutRight, fields.get(2), LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1f);
                break;
            case 2:
                addViewTo(panelToUse, fields.get(0), LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT, 1f);
                addViewTo(panelToUse, fields.get(1), LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT, 1f);
                break;
            case 1:
                addViewTo(panelToUse, fields.get(0), LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1f);
                break;
            default:
                // Reached only when no non-null fields were collected. The portrait helpers are
                // used here, and numberToShow is set to 4 so the margin loop below can run, though
                // it is still bounded by the list size.
                addDataField(panelToUse, 0, 2); // The top field is main
                addDataField(panelToUse, 1, 3);
                addDataFieldPair(panelToUse, 2, 3); // Third line has two
                numberToShow = 4; // hack
                break;
        }


        // The cast works because every field here was added to a LinearLayout, whose params are
        // LinearLayout.LayoutParams.
        for (int i = 0; i < numberToShow && i < fields.size(); i++)
        {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)fields.get(i).getLayoutParams();
            setMargins(params);
        }


        panelToUse.requestLayout();
    }

    /**
     * addView with a width and height builds the parent LinearLayout's own params, so the cast
     * below holds. The weight is set afterwards on those params and takes effect at the
     * requestLayout that ends each layout method.
     */
    private void addViewTo(LinearLayout to, View view, int width, int height, float weight)
    {
        if (to != null && view != null)
        {
            to.addView(view, width, height);
            if (weight > 0)
            {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)(view.getLayoutParams());
                params.weight = weight;
            }
        }
    }

    /**
     * Margins are in raw pixels, not dp, and the top margin is left as it is.
     */
    private void setMargins(LinearLayout.LayoutParams params)
    {
        params.bottomMargin = 1;
        params.leftMargin = 0;
        params.rightMargin = 0;
    }

    /**
     * Returns a vertical container of two equal rows, a|b above c|d, with each field taking half
     * of its row.
     */
    private LinearLayout getGridForFour(View a, View b, View c, View d)
    {
        LinearLayout grid = new LinearLayout(getContext());
        grid.setOrientation(LinearLayout.VERTICAL);
        LinearLayout top = new LinearLayout(getContext());
        LinearLayout bottom = new LinearLayout(getContext());
        addViewTo(grid, top, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1);
        addViewTo(grid, bottom, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1);

        addViewTo(top, a, LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT, 1);
        addViewTo(top, b, LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT, 1);
        addViewTo(bottom, c, LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT, 1);
        addViewTo(bottom, d, LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT, 1);
        return grid;
    }

    /**
     * removeAllViews on the panel only detaches its direct children, so fields inside nested rows
     * and grids are taken out of their own parents first. Otherwise re-adding them would throw
     * IllegalStateException because the child already has a parent.
     */
    private void removeFieldsFromLayout(ViewGroup panelToUse)
    {
        //For any field views, remove them first
        if (mFields != null)
        {
            for (int i = 0; i < mFields.length; i++)
            {
                if (mFields[i] == null)
                    continue;

                ViewParent parent = mFields[i].getParent();
                if ((parent != panelToUse) && parent instanceof ViewGroup)
                    ((ViewGroup)parent).removeView(mFields[i]);
            }
        }
        if (panelToUse != null)
            panelToUse.removeAllViews();
    }

    /**
     * configureAndLayoutFields sets mFields to null before calling, so each rebuild allocates a
     * fresh array of 8 and creates new views for slots 0 to numFieldsNeeded-1.
     */
    private void initialiseFields(int numFieldsNeeded)
    {
        VRTripViewProfileSettings profile = getProfile();
        if (profile == null)
            return;

        if (mFields == null || numFieldsNeeded >= mFields.length)
        {
            if (mFields == null)
                // We never need more than this so it never has to get expanded
                mFields = new VRTripFieldView[8];

            for (int i = 0; i < numFieldsNeeded; i++)
            {
                // These finals tie each listener to its own slot. getSelectedTypeId returns the
                // type captured at creation, which stays correct because any change rebuilds all
                // fields with the new type.
                final VRTripViewProfileSettings currentProfile = profile;
                final int currentIndex = i;

                final int fieldTypeId = profile.getFieldType(currentIndex);

                //initialise a field
                final VRTripFieldView field = VRTripFieldView.getViewForType(getContext(), fieldTypeId,
                        VRTripFieldView.ContainerType.TripView);
                mFields[i] = field;

                field.setOnFiledTypeChanged(new VRTripViewPickerListener(){

                    @Override
                    public void itemSelected(int selectedItemId)
                    {
                        currentProfile.setFieldType(currentIndex, selectedItemId);
                        VRTripProfilesMgr.getInstance().save();
                        // Rebuilding with true recreates the views so the changed slot shows a
                        // view of the newly chosen type.
                        configureAndLayoutFields(true);
                    }

                    @Override
                    public int getSelectedTypeId()
                    {
                        return fieldTypeId;
                    }

                });
            }
        }
    }

    private void addDataField(LinearLayout panelToUse, int index, int weight)
    {
        addDataField(panelToUse, index, weight, true);
    }

    /**
     * Returns without adding anything when the array is missing or the slot is null. Inside a pair
     * panel both fields get FILL_PARENT on the shared axis with weight 1, so they end up the same
     * size.
     */
    private void addDataField(LinearLayout panelToUse, int index, int weight, boolean visible)
    {
        if (mFields == null)
            return;

        if ((index < 0) || (index > mFields.length))
            return;
        if (mFields[index] == null)
            return;

        LinearLayout.LayoutParams params;
        if (panelToUse == mFieldsPanel && MiscUtils.isInLandScape(getContext()))
        {
            params = new LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.FILL_PARENT,
                    weight);
        }
        else
            params = new LinearLayout.LayoutParams(
                    LayoutParams.FILL_PARENT,
                    LayoutParams.WRAP_CONTENT,
                    weight);

        setMargins(params);
        VRTripFieldView viewToAdd = mFields[index];

        panelToUse.addView(viewToAdd, params);

        // findViewById also checks the view itself, so recolouring both the target panel and the
        // added field covers the field and any matching views in the panel.
        if (UserSettings.getInstance().isNightMode())
        {
            setFieldColorsForNightMode(panelToUse);
            setFieldColorsForNightMode(viewToAdd);
        }

    }

    private void setFieldColorsForNightMode(View viewToAdd)
    {
        int nightModeColor = getResources().getColor(R.color.vr_night_mode_text);

        int idArray[] = {R.id.vr_datafield_navi_label, R.id.vr_datafield_navi_units, R.id.vr_graph_label, R.id.vr_graph_units};

        for (int i = 0; i < idArray.length; i++)
        {
            setViewsColorForId(viewToAdd, idArray[i], nightModeColor);
        }

    }

    /**
     * Only TextViews are recoloured, and any exception is ignored so that one failed lookup does
     * not interrupt adding the field.
     */
    private void setViewsColorForId(View viewToAdd, int id, int newColor)
    {
        try
        {
            View toUse = viewToAdd.findViewById(id);
            if (toUse == null)
            {
                return;
            }
            if (toUse instanceof AnalogClock)
            {
                // analog clocks are left unchanged
            }
            else if (toUse instanceof TextView)
            {
                ((TextView)toUse).setTextColor(newColor);
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Adds a row (a column in landscape) for the fields at index and index+1, each with weight 1.
     * The row panel is added even when both slots are null.
     */
    private void addDataFieldPair(LinearLayout panelToUse, int index, int weight)
    {
        LinearLayout panel = new LinearLayout(getContext());
        LinearLayout.LayoutParams params;

        if (MiscUtils.isInLandScape(getContext()))
        {
            panel.setOrientation(LinearLayout.VERTICAL);
            params = new LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.FILL_PARENT,
                    weight);
        }
        else
        {
            panel.setOrientation(LinearLayout.HORIZONTAL);
            params = new LinearLayout.LayoutParams(
                    LayoutParams.FILL_PARENT,
                    LayoutParams.WRAP_CONTENT,
                    weight);
        }
        panelToUse.addView(panel, params);

        addDataField(panel, index, 1);
        addDataField(panel, index + 1, 1);

    }

    /**
     * Reads the name straight from the profile given to the constructor.
     */
    public String getName()
    {
        return mProfile.getName();
    }
}
