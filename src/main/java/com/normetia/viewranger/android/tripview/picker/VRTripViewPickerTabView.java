package com.normetia.viewranger.android.tripview.picker;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.normetia.viewranger.android.VRBitmapCache;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of the field picker: the rows of a tab (group titles and fields). The field the
 * listener reports as selected is ticked; choosing another field hands its type id to the
 * listener and closes the picker.
 */
public class VRTripViewPickerTabView extends ListView {
    private VRTripViewPickerListener mListener;
    private VRBitmapCache mBitmapCache;
    private Runnable mToClose;
    private Handler mHandler = new Handler();
    private List<VRTripViewPickerItem> mFields = new ArrayList<>();
    private FieldsAdapter mAdapter = new FieldsAdapter();

    public VRTripViewPickerTabView(Context context, VRTripViewPickerListener listener, VRBitmapCache bitmapCache, Runnable toClose) {
        super(context);
        mListener = listener;
        mBitmapCache = bitmapCache;
        mToClose = toClose;
        setBackgroundColor(Style.itemBackColor());
        setDivider(null);
        setAdapter(mAdapter);
        setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                VRTripViewPickerItem item = mFields.get(position);
                if (item.isTitle()) return;
                mListener.itemSelected(item.getTypeId());
                if (mToClose != null) mToClose.run();
            }
        });
    }

    public void setFields(List<VRTripViewPickerItem> fields) {
        mFields = fields != null ? fields : new ArrayList<VRTripViewPickerItem>();
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Scrolls to the field with this type id; false if this page doesn't hold it.
     */
    public boolean makeTypeIdVisible(int typeId) {
        for (int i = 0; i < mFields.size(); i++) {
            if (!mFields.get(i).isTitle() && mFields.get(i).getTypeId() == typeId) {
                setSelection(i);
                return true;
            }
        }
        return false;
    }

    private class FieldsAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mFields.size();
        }

        @Override
        public Object getItem(int position) {
            return mFields.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean isEnabled(int position) {
            return !mFields.get(position).isTitle();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            VRTripViewPickerItemView view = convertView instanceof VRTripViewPickerItemView
                    ? (VRTripViewPickerItemView) convertView
                    : new VRTripViewPickerItemView(getContext(), mBitmapCache, mHandler);
            VRTripViewPickerItem item = mFields.get(position);
            view.loadInfo(item, !item.isTitle() && item.getTypeId() == mListener.getSelectedTypeId());
            boolean last = position == mFields.size() - 1;
            view.setPosition(position == 0, last, !last && mFields.get(position + 1).isTitle());
            return view;
        }
    }
}
