/*
 * Renders one product row in BullittMapListActivity and drives that product's activation. update
 * fills the title, note, icon and action button from the product and styles the button as enabled
 * or disabled. Taps on the row or the button open a confirmation dialog, but only for enabled
 * products. Confirming calls activateProduct, which sends the product id with the activation code
 * held by the activity. When the response brings an instruction, it finishes the activity and
 * hands the instruction to BullittUtils.processInstruction. The view casts getContext() to
 * BullittMapListActivity, so it works only when hosted there.
 */
package com.normetia.viewranger.ui.bullitt;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.models.ObservableModel;
import com.normetia.viewranger.network.api.BullittService;
import com.normetia.viewranger.ui.maps.views.listitems.AbstractModelView;
import com.normetia.viewranger.ui.utils.ScreenUtils;
import com.normetia.viewranger.ui.views.UrlImageView;
import com.normetia.viewranger.utils.MiscUtils;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

public class MapListItemView<T extends ObservableModel> extends AbstractModelView<BullittService.BullittActivationApiProduct> {

    private TextView mTitle;
    private TextView mDesc;
    private UrlImageView mIconView;
    private TextView mActionButtonText;
    private View mActionButton;
    /**
     * Starts true, so taps do nothing before the first update. Each update rewrites it, and the
     * click listeners read it at tap time, so a reused view follows the product it was last bound
     * to.
     */
    private boolean disabledItem = true;
    /**
     * Copied from the activity on every update and sent with the activation request.
     */
    private String code;

    public MapListItemView(Context context, ViewGroup parent) {
        super(context, parent, LayoutInflater.from(context).inflate(R.layout.listitem_bullitt_maps, parent, false));

        mTitle = itemView.findViewById(R.id.text);
        mDesc = itemView.findViewById(R.id.subText);
        mIconView = itemView.findViewById(R.id.map_icon);
        mActionButtonText = itemView.findViewById(R.id.map_action_text);
        mActionButton = itemView.findViewById(R.id.map_action);
    }

    @Override
    protected void update(BullittService.BullittActivationApiProduct model, Object tag) {
        // A null model returns early, leaving the text and listeners from the previous binding in
        // place.
        if (model == null) {
            return;
        }
        // This cast throws if the view is hosted by any other context.
        code = ((BullittMapListActivity) getContext()).getCode();

        // The product is captured for the click listeners, which are replaced on each update.
        final BullittService.BullittActivationApiProduct product = model;
        mTitle.setText(model.name);
        // A null or empty note hides the description line entirely.
        if (model.note != null && model.note.length() > 0) {
            mDesc.setText(model.note);
            mDesc.setVisibility(View.VISIBLE);
        } else {
            mDesc.setVisibility(View.GONE);
        }
        if (model.image != null) {
            // The image is requested at 48 dp square.
            mIconView.setImageUrl(model.image, ScreenUtils.dp(48), ScreenUtils.dp(48));
            mIconView.setVisibility(View.VISIBLE);
        } else {
            mIconView.setVisibility(View.GONE);
        }
        if (model.button != null && model.button.length() > 0) {
            mActionButton.setVisibility(View.VISIBLE);
            mActionButtonText.setText(model.button);
        } else {
            // INVISIBLE keeps the button's space in the layout, unlike the GONE used for the note
            // and icon; the row itself stays tappable.
            mActionButton.setVisibility(View.INVISIBLE);
        }

        // Both branches set the same padding and minimum width; only the background, the text
        // colour and disabledItem differ.
        if (model.disabled) {
            disabledItem = true;
            mActionButtonText.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_thin_line_button_disabled));
            mActionButtonText.setTextColor(ContextCompat.getColor(getContext(), R.color.lightGrey));
            mActionButtonText.setPadding(ScreenUtils.dp(6), ScreenUtils.dp(6), ScreenUtils.dp(6), ScreenUtils.dp(6));
            mActionButtonText.setMinWidth(ScreenUtils.dp(40));
        } else {
            disabledItem = false;
            mActionButtonText.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_thin_line_button));
            mActionButtonText.setTextColor(ContextCompat.getColor(getContext(), R.color.accent));
            mActionButtonText.setPadding(ScreenUtils.dp(6), ScreenUtils.dp(6), ScreenUtils.dp(6), ScreenUtils.dp(6));
            mActionButtonText.setMinWidth(ScreenUtils.dp(40));
        }

        if (mActionButton != null) {
            mActionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The same disabled check guards both the button and the whole row.
                    if (!disabledItem) {
                        showConfirmationDialog(product.id, product.name);
                    }
                }
            });
        }

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!disabledItem) {
                    showConfirmationDialog(product.id, product.name);
                }
            }
        });
    }

    private void showConfirmationDialog(final int productId, String name) {
        // Offline, only a toast appears and no confirmation is offered.
        if (!MiscUtils.isNetworkConnected()) {
            Toast.makeText(getContext(), getContext().getString(R.string.dialog_message_internetRequired), Toast.LENGTH_LONG).show();
        } else {
            final MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(getContext());
            dialogBuilder.title(R.string.bullitt_activation_product_confirmation_title);
            // The message's "%@" placeholder is replaced with the product name by plain text
            // substitution, not by String.format.
            dialogBuilder.content(getContext().getString(R.string.bullitt_activation_product_confirmation_message).replace("%@", name));
            dialogBuilder.positiveText(R.string.dialog_button_confirm);
            dialogBuilder.negativeText(R.string.dialog_button_cancel);
            dialogBuilder.onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog dialog, DialogAction which) {
                    // The request starts and the dialog closes right away; the outcome is reported
                    // later, through a toast or the next screen.
                    activateProduct(productId);
                    dialog.dismiss();
                }
            });
            dialogBuilder.onNegative(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog dialog, DialogAction which) {
                    dialog.dismiss();
                }
            });
            dialogBuilder.show();
        }
    }

    private void activateProduct(int productId) {
        // Uses the code read during update; callbacks run on the main thread because they show
        // toasts and start screens.
        BullittService.getInstance()
                .getInstructionsForProduct(code, productId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<BullittService.BullittActivationApiPostModel>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        // Uses the same "422" test as the activation dialog, but reports through a
                        // toast because this screen has no error view.
                        if (e.getMessage() != null && e.getMessage().contains("422")) {
                            Toast.makeText(getContext(), R.string.bullitt_activate_product_dialog_error, Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(getContext(), R.string.error_noResponse, Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onNext(BullittService.BullittActivationApiPostModel result) {
                        // A null result or a result without an instruction does nothing, and the
                        // list stays open. Otherwise the activity is finished first and then
                        // passed to processInstruction, which starts the next screen or shows a
                        // dialog from it.
                        if (result != null && result.instruction != null) {
                            ((BullittMapListActivity) getContext()).finish();
                            BullittUtils.processInstruction(((BullittMapListActivity) getContext()), result.instruction);
                        }
                    }
                });
    }
}
