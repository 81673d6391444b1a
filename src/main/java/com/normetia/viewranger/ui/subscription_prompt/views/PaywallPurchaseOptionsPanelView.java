/*
 * Builds a scrolling list of purchase options, one table per option, from the panel model passed
 * to bindData. Each table gets a heading, then bullet rows: two bullets per row when the option
 * has no image, or a single column of bullets beside the image when it has one. A footer row holds
 * one button per displayed product. Buttons look their product up in the embedded model stored by
 * setModel, so that model must be set before bindData builds the footer. Clicks hand the purchase
 * to the owning fragment.
 */
package com.normetia.viewranger.ui.subscription_prompt.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;

import com.normetia.viewranger.analytics.Analytics;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.network.api.models.subscriptions.PaywallEmbeddedModel;
import com.normetia.viewranger.ui.subscription_prompt.PaywallFragment;
import com.normetia.viewranger.ui.utils.ScreenUtils;
import com.normetia.viewranger.ui.views.UrlImageView;

/**
 * Panel registered with the base view under the "PANEL_PURCHASE_OPTIONS" tag and inflated from the
 * purchase-options layout.
 */
public class PaywallPurchaseOptionsPanelView extends PaywallPanelBaseView {
    /**
     * Container that receives one table per purchase option; bindData only appends to it and never
     * clears it, so a second bind adds a second set of tables below the first.
     */
    private LinearLayout mParentView;
    /**
     * Owning fragment, used both to substitute pricing into button texts and to start the purchase
     * flow on click.
     */
    private PaywallFragment mFragment;
    /**
     * Whole embedded paywall, holding the products looked up by id and the paywall id reported
     * with each purchase; stays null until setModel is called.
     */
    PaywallEmbeddedModel mModel = null;

    public PaywallPurchaseOptionsPanelView(Context context, PaywallFragment fragment) {
        super(context, R.layout.paywall_panel_purchase_options, "PANEL_PURCHASE_OPTIONS");
        mFragment = fragment;
        mParentView = findViewById(R.id.topView_container);
        NestedScrollView scrollView = findViewById(R.id.scrollView);
        // The cast relies on the scroll view sitting inside a FrameLayout; the top margin keeps
        // the scrolling content below the toolbar placeholder area.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) scrollView.getLayoutParams();
        params.topMargin = getToolBarPlaceholderHeight();
        scrollView.setLayoutParams(params);
    }

    @Override
    public void setModel(PaywallEmbeddedModel subscriptionProduct) {
        mModel = subscriptionProduct;
    }

    @Override
    protected void bindData(PaywallEmbeddedModel.PaywallPanelModel model) {
        if (model == null) {
            return;
        }
        if (model.purchaseOptionsPanel != null) {
            if (model.purchaseOptionsPanel.purchaseOptions != null) {
                if (model.purchaseOptionsPanel.purchaseOptions.length > 0) {


                    for (int i = 0; i < model.purchaseOptionsPanel.purchaseOptions.length; i++) {
                        TableLayout table = new TableLayout(getContext(), null);
                        // Stretching all columns lets the single-cell rows added below fill the
                        // table's width.
                        table.setStretchAllColumns(true);
                        table.setShrinkAllColumns(false);
                        int padding = getResources().getDimensionPixelSize(R.dimen.small_padding_half);
                        // The large bottom padding separates one option's table from the next,
                        // while the sides and top only get half of the small padding.
                        table.setPadding(padding, padding, padding, getResources().getDimensionPixelSize(R.dimen.large_padding));


                        // The table is attached to the parent first and filled afterwards; the
                        // final view tree is the same either way.
                        mParentView.addView(table);

                        PaywallEmbeddedModel.PaywallPurchaseOptionsPanelModel.PurchaseOption option = model.purchaseOptionsPanel.purchaseOptions[i];
                        {
                            View header = addTableHeader(option.heading, option.highlighted);
                            table.addView(header);
                        }
                        // Without an image, bullets are packed two to a row across the full width.
                        if (option.image == null) {
                            // two bullets per row when there is no image
                            for (int k = 0; k < option.bullets.length; k += 2) {
                                // Pairs bullets by stepping k by two. With three bullets, k=0
                                // builds [b0, b1] and k=2 builds [b2, null]. The null slot is
                                // skipped in addSingleRow, so the last row holds a single cell.
                                // Only the row with k == 0 is flagged first and gets the larger
                                // top padding.
                                View row = addSingleRow(new String[]{option.bullets[k], k + 1 >= option.bullets.length ? null : option.bullets[k + 1]}, k == 0);
                                table.addView(row);
                            }
                        } else {
                            // With an image, one white horizontal row is split by equal weights
                            // between a vertical bullet list on the left and the image on the
                            // right.
                            LinearLayout tableRow = new LinearLayout(getContext());
                            tableRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                            tableRow.setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.white));
                            tableRow.setOrientation(LinearLayout.HORIZONTAL);
                            table.addView(tableRow);

                            LinearLayout listView = new LinearLayout(getContext());
                            // Zero width plus weight 1 gives the bullet list exactly half of the
                            // row, matching the image container's identical params.
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
                            params.gravity = Gravity.START;
                            listView.setLayoutParams(params);
                            listView.setOrientation(LinearLayout.VERTICAL);

                            for (int k = 0; k < option.bullets.length; k++) {
                                // Each bullet becomes its own one-cell row, stacked vertically
                                // inside the left column.
                                View row = addSingleRow(new String[]{option.bullets[k]}, k == 0);
                                listView.addView(row);
                            }
                            tableRow.addView(listView);
                            if (option.image != null) {
                                LinearLayout imageContainer = new LinearLayout(getContext());
                                {
                                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
                                    layoutParams.gravity = Gravity.CENTER;
                                    imageContainer.setLayoutParams(layoutParams);
                                }
                                imageContainer.setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.white));
                                {
                                    UrlImageView imageView = new UrlImageView(getContext());
                                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                                    layoutParams.gravity = Gravity.CENTER;
                                    imageView.setLayoutParams(layoutParams);
                                    // The image is fetched from the option's URL, with the
                                    // screen's smallest dimension passed along as a size argument.
                                    imageView.setImageUrl(option.image, ScreenUtils.getSmallestSize(), 0);
                                    imageContainer.addView(imageView);
                                }
                                tableRow.addView(imageContainer);
                            }
                        }
                        // Every option ends with its product button row, built even when no listed
                        // product is found, in which case the row is empty.
                        View footer = getProductsButtonView(option.productsDisplayed);
                        table.addView(footer);
                    }
                }
            }
        }
    }


    /**
     * Returns a full-width bold heading in near-white text, on the primary green background when
     * the option is highlighted and medium grey otherwise. It returns null when there is no
     * heading text.
     */
    private View addTableHeader(String info, boolean highlight) {
        if (info == null) {
            return null;
        }
        TextView tableRowTextView = new TextView(getContext());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        tableRowTextView.setLayoutParams(params);
        tableRowTextView.setTextColor(0xffFAFAFA);
        tableRowTextView.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        // The dimension is already converted to pixels, so the size is set in PX units to avoid
        // scaling it a second time.
        tableRowTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.primary_textsize));
        int padding = getResources().getDimensionPixelSize(R.dimen.small_padding);
        // The large left padding lines the heading text up with the large horizontal padding of
        // the bullet cells.
        tableRowTextView.setPadding(getResources().getDimensionPixelSize(R.dimen.large_padding), padding, padding, padding);
        if (highlight) {
            tableRowTextView.setBackgroundResource(R.color.colorPrimaryGreen);
        } else {
            tableRowTextView.setBackgroundResource(R.color.mediumGrey);
        }
        tableRowTextView.setText(info);
        return tableRowTextView;
    }

    /**
     * Builds one horizontal row (the LinearLayout default) with an inflated bullet cell for each
     * non-null string. Each cell has weight 1, so two cells split the width in half and a lone
     * cell takes the whole row.
     */
    private View addSingleRow(String[] info, boolean isFirst) {
        if (info == null) {
            return null;
        }
        LinearLayout tableRow = new LinearLayout(getContext());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        tableRow.setLayoutParams(params);
        tableRow.setBackgroundResource(android.R.color.white);


        for (String subInfo : info) {
            if (subInfo == null) {
                continue;
            }
            // Inflated without a root, so the layout's own root params are dropped and replaced
            // just below.
            View purchaseOptionView = LayoutInflater.from(getContext()).inflate(R.layout.listitem_purchase_option, null);
            TextView textView = purchaseOptionView.findViewById(R.id.benefits_text);
            ImageView bulletImage = purchaseOptionView.findViewById(R.id.bullet);
            LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
            params2.gravity = Gravity.START;
            purchaseOptionView.setLayoutParams(params2);
            textView.setTextColor(ContextCompat.getColor(getContext(), R.color.textPrimary));
            textView.setBackgroundResource(android.R.color.white);
            textView.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.tertiary_textsize));
            textView.setText(subInfo);
            int smallPadding = getResources().getDimensionPixelSize(R.dimen.small_padding);
            int largePadding = getResources().getDimensionPixelSize(R.dimen.large_padding);
            // Only the first row gets the large top padding, for example top=large for k == 0 and
            // top=0 for later rows. The small bottom padding on every cell spaces the rows apart.
            purchaseOptionView.setPadding(largePadding, isFirst ? largePadding : 0, largePadding, smallPadding);

            tableRow.addView(purchaseOptionView);
        }

        return tableRow;
    }

    /**
     * Builds one horizontal row holding a button column for each displayed product whose id
     * resolves in mModel; ids with no matching product are skipped. Each column holds the button
     * and, when present, a subtext line.
     */
    private View getProductsButtonView(PaywallEmbeddedModel.PaywallPurchaseOptionsPanelModel.PurchaseOption.ProductDisplayed[] productDisplayeds) {
        LinearLayout tableRow = new LinearLayout(getContext());
        tableRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        tableRow.setBackgroundColor(0xffFEFEFE);
        tableRow.setOrientation(LinearLayout.HORIZONTAL);
        {
            int padding = getResources().getDimensionPixelSize(R.dimen.small_padding_half);
            tableRow.setPadding(0, padding, 0, padding);
        }
        for (PaywallEmbeddedModel.PaywallPurchaseOptionsPanelModel.PurchaseOption.ProductDisplayed productDisplayed : productDisplayeds) {
            // The lookup reads the model stored by setModel, which is why that call must come
            // first.
            PaywallEmbeddedModel.PaywallProduct product = mModel.getProduct(productDisplayed.id);
            if (product == null) {
                continue;
            }
            LinearLayout buttonContainer = new LinearLayout(getContext());
            buttonContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            buttonContainer.setBackgroundColor(0xffFEFEFE);
            buttonContainer.setOrientation(LinearLayout.VERTICAL);
            // The button label runs through the fragment's pricing substitution for this product
            // id, with the flag set to true here and to false for the subtext.
            String text = mFragment.getTextWithPricing(productDisplayed.buttonText, productDisplayed.id, true);
            // Uses the platform small-button style as the default style; the background, colours,
            // padding and text size are all overridden below.
            AppCompatButton button = new AppCompatButton(getContext(), null, android.R.style.Widget_Button_Small);
            {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.bottomMargin = ScreenUtils.dp(4);
                params.topMargin = ScreenUtils.dp(4);
                params.leftMargin = ScreenUtils.dp(4);
                params.gravity = Gravity.CENTER;
                button.setLayoutParams(params);
            }

            button.setBackgroundResource(R.drawable.button_solid_green);
            button.setTextColor(0xffFFFFFF);
            button.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL | Typeface.BOLD));
            button.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.tertiary_textsize));
            int padding = getResources().getDimensionPixelSize(R.dimen.small_padding);
            button.setPadding(padding, padding, padding, padding);
            button.setText(text);
            button.setAllCaps(false);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The captured product supplies its id and action. The paywall id is read from
                    // mModel when the click happens, and the screen tag tells analytics the
                    // purchase began from this panel.
                    mFragment.checkAndInitiatePurchaseFlow(product.id, product.buttonAction, product, mModel.paywall.id, Analytics.Screen.PurchaseOptionsPanel);
                }
            });
            buttonContainer.addView(button);

            // A subtext line is added only for a non-null, non-empty string, and it gets the same
            // pricing substitution as the button text.
            if (productDisplayed.buttonSubtext != null && !productDisplayed.buttonSubtext.isEmpty()) {

                TextView subTextView = new TextView(getContext());
                {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.gravity = Gravity.CENTER;
                    subTextView.setLayoutParams(params);
                }
                subTextView.setTextColor(0xff404040);
                subTextView.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
                subTextView.setAllCaps(false);
                subTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.tertiary_textsize));
                // Reuses the button's padding variable, now set to half of the small padding for
                // the subtext.
                padding = getResources().getDimensionPixelSize(R.dimen.small_padding_half);
                subTextView.setPadding(padding, padding, padding, padding);
                subTextView.setText(mFragment.getTextWithPricing(productDisplayed.buttonSubtext, productDisplayed.id, false));
                buttonContainer.addView(subTextView);
            }
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) buttonContainer.getLayoutParams();
            // The column keeps WRAP_CONTENT width, so weight 1 only splits the leftover space
            // evenly. For example, columns of 100px and 60px in a 360px row share the remaining
            // 200px as 100px each, giving 200px and 160px.
            params.weight = 1;
            tableRow.addView(buttonContainer);
        }
        return tableRow;
    }
}
