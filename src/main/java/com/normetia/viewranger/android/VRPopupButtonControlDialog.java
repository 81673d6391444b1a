/*
 * Builds a popup of up to six image buttons in three rows of two, and a ready-made home menu on
 * top of it. Construction inflates the layout and hides every button and row. Each setButton call
 * then reveals one button and its row, so only configured buttons appear. setOnClickListener
 * attaches handlers that report the pressed button's POPUP_BUTTON constant to one shared listener.
 * getVRHomeDialog fills all six slots, picks two icons from pending route and track counts, and
 * sends each press to an activity, a sync action or a plain dismissal.
 */
package com.normetia.viewranger.android;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.normetia.viewranger.VRMapDocument;
import com.normetia.viewranger.overlay.VRObjectEditor;

public class VRPopupButtonControlDialog extends Dialog {
    /**
     * Values passed as which to setButton and to the click listener. Buttons 1 and 2 sit in the
     * first row, 3 and 4 in the second, 5 and 6 in the third.
     */
    public final static int POPUP_BUTTON_1 = 40;
    public final static int POPUP_BUTTON_2 = 41;
    public final static int POPUP_BUTTON_3 = 42;
    public final static int POPUP_BUTTON_4 = 43;
    public final static int POPUP_BUTTON_5 = 44;
    public final static int POPUP_BUTTON_6 = 45;

    /**
     * Shared listener that every button handler reads at click time. It is set by
     * setOnClickListener.
     */
    private DialogInterface.OnClickListener mOnClickListener = null;
    
    /**
     * Kept for the icon, colour and string resource lookups in setButton.
     */
    private Context mContext = null;
    
    public VRPopupButtonControlDialog(Context context, int theme)
    {
        super(context, theme);
        mContext = context;
        initPopupButtonLayout();
    }

    public VRPopupButtonControlDialog(Context context)
    {
        // Uses the platform base Theme, the same theme getVRHomeDialog passes explicitly.
        super(context, android.R.style.Theme);
        mContext = context;
        initPopupButtonLayout();
    }

    protected VRPopupButtonControlDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        mContext = context;
        initPopupButtonLayout();
    }

    private void initPopupButtonLayout() {
        // Must run before addContentView, because the window rejects feature requests once content
        // has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        LayoutInflater inflater = this.getLayoutInflater();

        // Inflated with no parent, so the fill-parent params below decide its size inside the
        // dialog.
        View popupControl = inflater.inflate(R.layout.vr_layout_popup_button_control, null);
        this.addContentView(popupControl, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT));
        
        // All six buttons start hidden so that slots never passed to setButton stay invisible. An
        // id missing from the layout is skipped.
        Button btn = (Button) popupControl.findViewById(R.id.vr_popup_button_control_btn1);
        if (btn != null) {
            btn.setVisibility(View.GONE);
        }
        btn = (Button) popupControl.findViewById(R.id.vr_popup_button_control_btn2);
        if (btn != null) {
            btn.setVisibility(View.GONE);
        }
        btn = (Button) popupControl.findViewById(R.id.vr_popup_button_control_btn3);
        if (btn != null) {
            btn.setVisibility(View.GONE);
        }
        btn = (Button) popupControl.findViewById(R.id.vr_popup_button_control_btn4);
        if (btn != null) {
            btn.setVisibility(View.GONE);
        }
        btn = (Button) popupControl.findViewById(R.id.vr_popup_button_control_btn5);
        if (btn != null) {
            btn.setVisibility(View.GONE);
        }
        btn = (Button) popupControl.findViewById(R.id.vr_popup_button_control_btn6);
        if (btn != null) {
            btn.setVisibility(View.GONE);
        }
        
        // Rows start hidden too, so a row with no configured button takes no space. setButton
        // reveals the row of each button it sets.
        View row = popupControl.findViewById(R.id.vr_popup_control_row1);
        if (row != null) {
            row.setVisibility(View.GONE);
        }
        row = popupControl.findViewById(R.id.vr_popup_control_row2);
        if (row != null) {
            row.setVisibility(View.GONE);
        }
        row = popupControl.findViewById(R.id.vr_popup_control_row3);
        if (row != null) {
            row.setVisibility(View.GONE);
        }
    }

    @Override
    public void show() {
        // Copies the current window attributes and forces fill-parent width and height. They are
        // applied after super.show(), so the size acts on the window as shown.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(this.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.FILL_PARENT;
        lp.height = WindowManager.LayoutParams.FILL_PARENT;
        super.show();
        this.getWindow().setAttributes(lp);
    }
    
    /**
     * Icon-only variant: a text id of -1 fails the >= 0 check, so no text is set.
     */
    public void setButton(int which, int image_resource_id) {
        setButton(which, image_resource_id, -1);
    }

    /**
     * Enabled variant with optional text.
     */
    public void setButton(int which, int image_resource_id, int text_resource_id) {
        setButton(which, image_resource_id, text_resource_id, false);
    }
    
    /*
     * text_resource_id : is <b>optional</b>, ignored if not >= 0
     * disabled : if true, the button will be disabled and its icon dimmed to indicate that it cannot be pushed
     */
    public void setButton(int which, int image_resource_id, int text_resource_id, boolean disabled) {
        
        Button button = null;
        View row = null;
        
        // Maps which to its button and row. An unknown value leaves both null, so the call changes
        // nothing.
        switch (which) {
        case POPUP_BUTTON_1:
            button = (Button) this.findViewById(R.id.vr_popup_button_control_btn1);
            row = this.findViewById(R.id.vr_popup_control_row1);
            break;
        case POPUP_BUTTON_2:
            button = (Button) this.findViewById(R.id.vr_popup_button_control_btn2);
            row = this.findViewById(R.id.vr_popup_control_row1);
            break;
        case POPUP_BUTTON_3:
            button = (Button) this.findViewById(R.id.vr_popup_button_control_btn3);
            row = this.findViewById(R.id.vr_popup_control_row2);
            break;
        case POPUP_BUTTON_4:
            button = (Button) this.findViewById(R.id.vr_popup_button_control_btn4);
            row = this.findViewById(R.id.vr_popup_control_row2);
            break;
        case POPUP_BUTTON_5:
            button = (Button) this.findViewById(R.id.vr_popup_button_control_btn5);
            row = this.findViewById(R.id.vr_popup_control_row3);
            break;
        case POPUP_BUTTON_6:
            button = (Button) this.findViewById(R.id.vr_popup_button_control_btn6);
            row = this.findViewById(R.id.vr_popup_control_row3);
            break;
        }
        
        if (button != null) {
            Drawable drawable = null;
            String button_text = null;
            try {
                // A missing icon or a missing disabled colour throws NotFoundException, which
                // drops the icon and leaves at most a text-only button.
                drawable = mContext.getResources().getDrawable(image_resource_id);
                
                if (disabled) {
                    // SRC_ATOP tints only the icon's drawn pixels with the disabled colour, so its
                    // shape stays visible.
                    drawable.setColorFilter(mContext.getResources().getColor(R.color.btn_popup_text_disabled), PorterDuff.Mode.SRC_ATOP);
                } else {
                    // Clears any tint so an enabled button shows the icon in its own colours.
                    drawable.setColorFilter(null);
                }
            } catch (Resources.NotFoundException e) {
                drawable = null;
            }
            try {
                if (text_resource_id >= 0) {
                    button_text = mContext.getResources().getString(text_resource_id);
                }
            } catch (Resources.NotFoundException e) {
                button_text = null;
            }
            
            if (drawable != null) {
                if (button_text != null) {
                    // setCompoundDrawables draws with the drawable's own bounds, so the icon is
                    // fixed at 40 by 40 whatever its intrinsic size.
                    drawable.setBounds(0, 0, 40, 40);
                    button.setCompoundDrawablePadding(0);
                    button.setCompoundDrawables(null, drawable, null, null);
                    button.setText(button_text);
                } else {
                    // put the drawable at the top and center it
                    button.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
                }
            } else if (button_text != null) {
                // Without an icon, the button shows text alone.
                button.setText(button_text);
            }
            // The button is only disabled here; otherwise its enabled state is left unchanged.
            if (disabled) {
                button.setEnabled(false);
            }
            button.setVisibility(View.VISIBLE);
        }
        
        // The constructor hid every row, so the row must be shown here. The two buttons sharing a
        // row both leave it visible.
        if (row != null) {
            row.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Looks up all six buttons and gives each its own handler, which passes this dialog and that
     * button's constant to the listener. Buttons still hidden get handlers too.
     */
    public void setOnClickListener(DialogInterface.OnClickListener listener) {
        Button btn1 = (Button) this.findViewById(R.id.vr_popup_button_control_btn1);
        Button btn2 = (Button) this.findViewById(R.id.vr_popup_button_control_btn2);
        Button btn3 = (Button) this.findViewById(R.id.vr_popup_button_control_btn3);
        Button btn4 = (Button) this.findViewById(R.id.vr_popup_button_control_btn4);
        Button btn5 = (Button) this.findViewById(R.id.vr_popup_button_control_btn5);
        Button btn6 = (Button) this.findViewById(R.id.vr_popup_button_control_btn6);
        // The listener is stored in the field rather than captured, so each handler uses whatever
        // listener is current when clicked.
        this.mOnClickListener = listener;
        if (btn1 != null) {
            btn1.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // For example, pressing the first button calls listener.onClick(dialog, 40).
                    mOnClickListener.onClick(VRPopupButtonControlDialog.this, POPUP_BUTTON_1);
                }
            });
        }
        if (btn2 != null) {
            btn2.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mOnClickListener.onClick(VRPopupButtonControlDialog.this, POPUP_BUTTON_2);
                }
            });
        }
        if (btn3 != null) {
            btn3.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mOnClickListener.onClick(VRPopupButtonControlDialog.this, POPUP_BUTTON_3);
                }
            });
        }
        if (btn4 != null) {
            btn4.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mOnClickListener.onClick(VRPopupButtonControlDialog.this, POPUP_BUTTON_4);
                }
            });
        }
        if (btn5 != null) {
            btn5.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mOnClickListener.onClick(VRPopupButtonControlDialog.this, POPUP_BUTTON_5);
                }
            });
        }
        if (btn6 != null) {
            btn6.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mOnClickListener.onClick(VRPopupButtonControlDialog.this, POPUP_BUTTON_6);
                }
            });
        }
    }

    /**
     * The given context starts every activity and, for sync, is checked against two activity
     * types. The application context is only used to build intents.
     */
    public static Dialog getVRHomeDialog(final Context context) {
        VRPopupButtonControlDialog d = new VRPopupButtonControlDialog(context, android.R.style.Theme);
        
        // Row 1
        d.setButton(POPUP_BUTTON_1, R.drawable.ic_btn_popup_map, R.string.q_map);
        // Shows the alternate organiser icon when either the new route count or the new track
        // count is positive.
        if (VRObjectEditor.getNewRouteCount() > 0 ||
                VRObjectEditor.getNewTrackCount() > 0) {
            d.setButton(POPUP_BUTTON_2, R.drawable.ic_btn_popup_organiser_new, R.string.q_organizer);
        } else {
            d.setButton(POPUP_BUTTON_2, R.drawable.ic_btn_popup_organiser, R.string.q_organizer);
        }
        
        // Row 2
        d.setButton(POPUP_BUTTON_3, R.drawable.ic_btn_popup_trip, R.string.q_trip_view);
        // Shows the alternate sync icon when getRouteNeedsSyncCount or getTrackNeedsSyncCount is
        // positive.
        if (VRObjectEditor.getRouteNeedsSyncCount() > 0 ||
                VRObjectEditor.getTrackNeedsSyncCount() > 0) {
            d.setButton(POPUP_BUTTON_4, R.drawable.ic_btn_popup_sync_needed, R.string.q_synchronise);
        } else {
            d.setButton(POPUP_BUTTON_4, R.drawable.ic_btn_popup_sync, R.string.q_synchronise);
        }
        
        // Row 3
        d.setButton(POPUP_BUTTON_5, R.drawable.ic_btn_popup_exit, R.string.q_exit);
        d.setButton(POPUP_BUTTON_6, R.drawable.ic_btn_popup_cancel, R.string.q_cancel);
        
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            
            // Dispatches on the button constant. Every case, cancel included, then reaches the
            // dismiss below.
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case POPUP_BUTTON_1:
                    {
                        context.startActivity(
                                VRIntentBuilder.getMapIntent(
                                        context.getApplicationContext(),
                                        null,
                                        true,
                                        false,
                                        false,
                                        false,
                                        false));
                    }
                    break;
                case POPUP_BUTTON_2:{
                    // Opens the organiser for the country of the current map document.
                    context.startActivity(VRIntentBuilder.getOrganizerIntent(
                            context.getApplicationContext(),
                            0,
                            VRMapDocument.getDocument().getCountry(),
                            null,
                            null,
                            null));
                    }
                    break;
                case POPUP_BUTTON_3:
                    {
                        VRIntentBuilder.showTripView(context);
                    }
                    break;
                case POPUP_BUTTON_4:
                    {
                        // Sync needs a non-empty username. Otherwise the activity is asked to show
                        // a dialog, with id 0 for VRListActivity and 5 for VRActivity.
                        if (VRMapDocument.getDocument().getUsername() != null && 
                                VRMapDocument.getDocument().getUsername().length() > 0) {
                            // Only VRListActivity and VRActivity can start a sync; any other
                            // context gets a failure toast.
                            if (context instanceof VRListActivity) {
                                ((VRListActivity)context).doSyncStart();
                            } else if (context instanceof VRActivity) {
                                ((VRActivity)context).doSyncStart();
                            } else {
                                Toast.makeText(context,R.string.q_sync_action_failed, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            // no user name yet: ask the activity to show its user info dialog
                            if (context instanceof VRListActivity) {
                                ((VRListActivity)context).showDialog(0);
                            } else if (context instanceof VRActivity) {
                                ((VRActivity)context).showDialog(5);
                            } else {
                                Toast.makeText(context,R.string.q_sync_action_failed, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case POPUP_BUTTON_5:
                    context.startActivity(VRIntentBuilder.getMapExitIntent(context.getApplicationContext()));
                    break;
                case POPUP_BUTTON_6:
                    // cancel
                    break;
                }
                // Dismiss runs after every action, and any exception it throws is swallowed inside
                // the click handler.
                try {
                    dialog.dismiss();
                } catch (Exception e) {}
            }
        };
        // Attaches the one listener to all six buttons.
        d.setOnClickListener(listener);
        
        return d;
    }

    
}
