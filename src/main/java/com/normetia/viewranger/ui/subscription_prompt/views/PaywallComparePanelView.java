/*
 * Builds a paywall comparison panel as three stacked tables: a green header row of column
 * headings, body rows of feature text, and a footer row of purchase buttons. setModel must be
 * called with the whole paywall model before bindData, because each footer button looks its
 * product up in mModel. Each button's click hands the product and the paywall id to the fragment's
 * purchase flow. bindData only appends rows and never clears the tables, so each call adds another
 * set of rows. Every row is a horizontal LinearLayout whose cells share its width equally through
 * weight 1.
 */
package com.normetia.viewranger.ui.subscription_prompt.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.widget.NestedScrollView;

import com.normetia.viewranger.analytics.Analytics;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.network.api.models.subscriptions.PaywallEmbeddedModel;
import com.normetia.viewranger.ui.subscription_prompt.PaywallFragment;
import com.normetia.viewranger.ui.utils.ScreenUtils;
import com.normetia.viewranger.ui.views.UrlImageView;

import java.util.ArrayList;
import java.util.List;

public class PaywallComparePanelView extends PaywallPanelBaseView {
    private TableLayout mTableHeader;
    private TableLayout mTableBody;
    private TableLayout mTableFooter;
    private LinearLayout mParentView;
    private TextView subTitle;
    private View mPlaceholder;
    /**
     * Supplies the price-filled button text and starts the purchase flow when a footer button is
     * tapped.
     */
    private PaywallFragment mFragment;

    /**
     * Whole paywall model, null until setModel runs. Footer cells resolve product ids through it,
     * and clicks read the paywall id from it.
     */
    PaywallEmbeddedModel mModel = null;

    public PaywallComparePanelView(Context context, PaywallFragment fragment) {
        // The base class inflates the compare layout under the "PANEL_COMPARE" tag, so every
        // findViewById below reads from that layout.
        super(context, R.layout.paywall_panel_compare, "PANEL_COMPARE");
        mFragment = fragment;
        UrlImageView background = (UrlImageView) findViewById(R.id.background);
        subTitle = (TextView) findViewById(R.id.subtitle);
        mTableHeader = (TableLayout) findViewById(R.id.table_header);
        mTableHeader.setStretchAllColumns(true);
        mTableHeader.setShrinkAllColumns(false);
        mTableBody = (TableLayout) findViewById(R.id.table_body);
        mTableBody.setStretchAllColumns(true);
        mTableBody.setShrinkAllColumns(false);
        mTableFooter = (TableLayout) findViewById(R.id.table_footer);
        mTableFooter.setStretchAllColumns(true);
        mTableFooter.setShrinkAllColumns(false);
        mParentView = (LinearLayout) findViewById(R.id.topView_container);
        mPlaceholder = findViewById(R.id.placeholder);

        NestedScrollView scrollView = (NestedScrollView) findViewById(R.id.scrollView);
        // The top margin on the content container equals the base class's toolbar placeholder
        // height, which keeps the tables below the toolbar.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mParentView.getLayoutParams();
        params.topMargin = getToolBarPlaceholderHeight();
        mParentView.setLayoutParams(params);
    }

    @Override
    public void setModel(PaywallEmbeddedModel model) {
        mModel = model;
    }

    @Override
    protected void bindData(PaywallEmbeddedModel.PaywallPanelModel model) {
        // A missing panel model or compare section leaves the panel as inflated, with no rows
        // added.
        if (model == null) return;
        if (model.comparePanel == null) return;
        // The subtitle appears only on tablets and only with a non-empty title; in every other
        // case it is hidden.
        if (subTitle != null) {
            if (model.comparePanel.title != null
                    && !model.comparePanel.title.isEmpty()
                    && ScreenUtils.isTablet()) {
                subTitle.setText(model.comparePanel.title);
                subTitle.setVisibility(View.VISIBLE);
            } else {
                subTitle.setVisibility(View.GONE);
            }
        }
        if (mTableHeader != null) {
            if (model.comparePanel.compareTable != null && model.comparePanel.compareTable.length > 0) {
                // One heading per column, in the order of compareTable, so header cells line up
                // with the body and footer cells below them.
                String[] headings = new String[model.comparePanel.compareTable.length];
                for (int i = 0; i < model.comparePanel.compareTable.length; i++) {
                    headings[i] = model.comparePanel.compareTable[i].column.heading;
                }
                mTableHeader.addView(addSingleRow(headings, true, model.comparePanel.compareTable.length));
            }
        }
        if (mTableBody != null) {
            if (model.comparePanel.compareTable != null && model.comparePanel.compareTable.length > 0) {
                // The body row count is the length of the longest column. For example, columns
                // with 3, 5 and 2 rows give 5 body rows.
                int maxRows = 0;
                for (PaywallEmbeddedModel.PaywallComparePanelModel.CompareTable table : model.comparePanel.compareTable) {
                    if (maxRows < table.column.rows.length) {
                        maxRows = table.column.rows.length;
                    }
                }
                // When no column has any rows, this return leaves the whole method, so the footer
                // is not built either.
                if (maxRows <= 0) return;
                for (int i = 0; i < maxRows; i++) {
                    String[] rows = new String[model.comparePanel.compareTable.length];
                    for (int j = 0; j < model.comparePanel.compareTable.length; j++) {
                        String[] columnRows = model.comparePanel.compareTable[j].column.rows;
                        // Shorter columns leave their remaining cells empty
                        rows[j] = i < columnRows.length ? columnRows[i] : null;
                    }
                    // Each body row is a separate child of mTableBody, added in index order.
                    mTableBody.addView(addSingleRow(rows, false, model.comparePanel.compareTable.length));
                }
            }
        }
        if (mTableFooter != null) {
            if (model.comparePanel.compareTable != null && model.comparePanel.compareTable.length > 0) {
                List<View> products = new ArrayList<>();
                // Each column produces one footer entry. It stays null when the column lists no
                // products, and addViewsRow then fills that slot with a spacer so the columns stay
                // aligned.
                for (int i = 0; i < model.comparePanel.compareTable.length; i++) {
                    PaywallEmbeddedModel.PaywallComparePanelModel.ProductsDisplayed[] products1 = model.comparePanel.compareTable[i].column.productsDisplayed;
                    View productsCell = null;
                    if (products1 != null) {
                        // The flag is true for every column except the last, which decides on
                        // which side the cell gets its 1px margin.
                        productsCell = getProductsCellView(products1, i != model.comparePanel.compareTable.length - 1);
                    }
                    products.add(productsCell);
                }
                View prods = addViewsRow(products);
                mTableFooter.addView(prods);
            }
        }
    }

    /**
     * Returns null for a null array, otherwise one row with a cell per string. The length argument
     * is the column count, which only affects body-cell padding.
     */
    private View addSingleRow(String[] strings, boolean highlightText, int length) {
        if (strings == null) return null;
        LinearLayout row = new LinearLayout(getContext());
        LinearLayout.LayoutParams rParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        rParams.gravity = Gravity.CENTER_HORIZONTAL;
        row.setLayoutParams(rParams);
        // The grey row background shows through the gaps left by each cell's 1px side margin and
        // 2px bottom margin, drawing the grid lines between cells.
        row.setBackgroundResource(R.color.lightGrey);
        int count = 0;
        for (String item : strings) {
            TextView cell = new TextView(getContext());
            // Zero width with weight 1 gives every cell an equal share of the row, whatever its
            // text length.
            LinearLayout.LayoutParams cParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
            cParams.gravity = Gravity.CENTER;
            // Every cell except the last keeps its gap on the right; the last cell keeps it on the
            // left instead.
            if (count != strings.length - 1) {
                cParams.rightMargin = 1;
                cParams.bottomMargin = 2;
            } else {
                cParams.leftMargin = 1;
                cParams.bottomMargin = 2;
            }
            cell.setLayoutParams(cParams);
            cell.setGravity(Gravity.CENTER);
            // Header cells use bold light text on the primary green at the secondary text size.
            // Body cells use dark text on off-white at the tertiary size with screen-dependent
            // padding.
            if (highlightText) {
                cell.setTextColor(0xFFFAFAFA);
                cell.setBackgroundResource(R.color.colorPrimaryGreen);
                cell.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
                cell.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.secondary_textsize));
                int padding = (int) getResources().getDimensionPixelSize(R.dimen.small_padding);
                cell.setPadding(padding, padding, padding, padding);
            } else {
                cell.setTextColor(0xFF404040);
                cell.setBackgroundResource(R.color.offWhite);
                cell.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.tertiary_textsize));
                int padding = getResources().getDimensionPixelSize(R.dimen.small_padding_half);
                // Cell padding depends on the screen size and the number of columns
                if (ScreenUtils.getLargestSizeDip() < 500 && length > 5) {
                    padding = (int) (padding * 0.75);
                } else if (ScreenUtils.getLargestSizeDip() < 540 && length > 8) {
                    padding = (int) (padding * 1.0);
                } else {
                    if (ScreenUtils.getLargestSizeDip() >= 660 || length <= 8) {
                        padding = (int) (padding * 1.5);
                    } else {
                        padding = (int) (padding * 1.2);
                    }
                }
                cell.setPadding(padding, padding, padding, padding);
            }
            // A null entry from a shorter column becomes an empty cell, because TextView shows
            // null as empty text.
            cell.setText(item);
            row.addView(cell);
            count++;
        }
        return row;
    }

    /**
     * Stacks one button, plus an optional caption, for each displayed product whose id is found in
     * mModel. Ids not found are skipped, so the cell can end up empty apart from its padding.
     */
    private View getProductsCellView(PaywallEmbeddedModel.PaywallComparePanelModel.ProductsDisplayed[] products, boolean offsetHorizontal) {
        LinearLayout productsCell = new LinearLayout(getContext());
        LinearLayout.LayoutParams cParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        if (offsetHorizontal) cParams.rightMargin = 1;
        else cParams.leftMargin = 1;
        productsCell.setLayoutParams(cParams);
        productsCell.setBackgroundColor(0xFFFEFEFE);
        productsCell.setOrientation(LinearLayout.VERTICAL);
        int margin = getResources().getDimensionPixelSize(R.dimen.small_padding_half);
        productsCell.setPadding(0, margin, 0, margin);
        for (PaywallEmbeddedModel.PaywallComparePanelModel.ProductsDisplayed productDisplayed : products) {
            // This needs mModel to have been set through setModel before bindData runs.
            PaywallEmbeddedModel.PaywallProduct product = mModel.getProduct(productDisplayed.id);
            if (product != null) {
                // The fragment fills pricing for this product id into the configured button text.
                String buttonText = mFragment.getTextWithPricing(productDisplayed.buttonText, productDisplayed.id, true);
                AppCompatButton btnEmbed = new AppCompatButton(getContext(), null, android.R.style.Widget_Button_Small);
                LinearLayout.LayoutParams rParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                rParams.bottomMargin = ScreenUtils.dp(4);
                rParams.topMargin = ScreenUtils.dp(4);
                rParams.gravity = Gravity.CENTER;
                btnEmbed.setLayoutParams(rParams);
                btnEmbed.setBackgroundResource(R.drawable.button_solid_green);
                btnEmbed.setTextColor(0xFFFFFFFF);
                btnEmbed.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
                btnEmbed.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.tertiary_textsize));
                int horizontalPadding = (int) getResources().getDimensionPixelSize(R.dimen.small_padding);
                btnEmbed.setPadding(horizontalPadding, horizontalPadding, horizontalPadding, horizontalPadding);
                btnEmbed.setText(buttonText);
                btnEmbed.setAllCaps(false);
                btnEmbed.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The click passes the resolved product's id, action and object, the
                        // paywall id and the comparison-panel screen for analytics.
                        mFragment.checkAndInitiatePurchaseFlow(product.id, product.buttonAction, product, mModel.paywall.id, Analytics.Screen.ComparisonPanel);
                    }
                });

                productsCell.addView(btnEmbed);

                //Облачко с текстом чуть ниже кнопки
                if (productDisplayed.buttonSubtext != null && !productDisplayed.buttonSubtext.isEmpty()) {
                    // A caption is added under its button only for a non-empty subtext, so
                    // products without one show just the button.
                    TextView cell = new TextView(getContext());
                    LinearLayout.LayoutParams rParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    rParams2.gravity = Gravity.CENTER;
                    cell.setLayoutParams(rParams2);
                    cell.setTextColor(0xFF404040);
                    cell.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
                    cell.setAllCaps(false);
                    cell.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.tertiary_textsize));
                    int padding = getResources().getDimensionPixelSize(R.dimen.small_padding_half);
                    padding = (int) (padding * 1.0);
                    cell.setPadding(padding, padding, padding, padding);
                    cell.setText(productDisplayed.buttonSubtext);
                    productsCell.addView(cell);
                }
            }
        }

        // The weight is set on the params object that was attached earlier, so the cell takes an
        // equal share of the footer row.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) productsCell.getLayoutParams();
        layoutParams.weight = 1;
        return productsCell;
    }

    /**
     * Adds the cells in column order. A null cell becomes an empty View with a product cell's
     * layout params and weight, so it takes an equal share of the row.
     */
    private View addViewsRow(List<View> products) {
        LinearLayout prodsRow = new LinearLayout(getContext());
        LinearLayout.LayoutParams rParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        rParams.gravity = Gravity.CENTER_HORIZONTAL;
        prodsRow.setLayoutParams(rParams);

        for (View view : products) {
            if (view != null) {
                prodsRow.addView(view);
            } else {
                prodsRow.addView(new View(getContext()), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));
            }
        }
        return prodsRow;
    }

    @Override
    protected void updatePlaceholderHeight() {
        int height = getBottomPlaceholderHeight();
        ViewGroup.LayoutParams params = mPlaceholder.getLayoutParams();
        params.height = height;
        mPlaceholder.setLayoutParams(params);
    }
}
