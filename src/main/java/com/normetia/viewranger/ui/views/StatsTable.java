/*
 * Lays out labelled statistics as a table of name and value pairs spread over a set number of
 * logical columns. Each logical column takes two table columns: a right-aligned grey name and a
 * value. add, clear and setColumns only change the stored list and settings, and update must be
 * called to rebuild the rows from them. Values are Observables, so each cell starts blank and is
 * filled in on the main thread whenever its Observable emits.
 */
package com.normetia.viewranger.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.util.Pair;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.ui.utils.ScreenUtils;

import java.util.ArrayList;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class StatsTable extends TableLayout {

	private int mColumns = 2;
	/**
	 * Each entry pairs a label with the source of its value; plain strings are wrapped with
	 * Observable.just.
	 */
	private ArrayList<Pair<String, Observable<String>>> mElements = new ArrayList<>();

	public StatsTable(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void add(String name, String value) {
		add(name, Observable.just(value));
	}

	public void add(String name, Observable<String> value) {
		mElements.add(new Pair<>(name, value));
	}

	/**
	 * Views already shown stay until the next update.
	 */
	public void clear() {
		mElements.clear();
	}

	public void setColumns(int columns) {
		mColumns = columns;
	}

	public void update() {

		removeAllViews();

		// Rows needed to hold every element: 5 elements in 2 columns give ceil(2.5) = 3 rows. With
		// the column-by-column fill, row 0 shows elements 0 and 3, row 1 shows 1 and 4, and row 2
		// shows only 2.
		int rows = (int) Math.ceil((double) mElements.size() / (double) mColumns);

		for (int rowIndex = 0; rowIndex < rows; rowIndex++) {
			TableRow tableRow = new TableRow(getContext());
			TableRow.LayoutParams params;

			for (int i = 0; i < mColumns; i++) {
				// elements are filled column by column
				int index = i * rows + rowIndex;
				if (mElements.size() > index) {
					Pair<String, Observable<String>> element = mElements.get(index);
					{
						TextView nameTextView = new TextView(getContext());
						nameTextView.setTextColor(0xFF666666);
						nameTextView.setText(element.first);
						nameTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.secondary_textsize));
						// Names wrap at the smaller of 200dp and the screen's short side divided
						// by 2.8 per logical column: on a 1080px short side with 2 columns, 1080 /
						// 5.6 is about 192px.
						nameTextView.setMaxWidth((int) Math.min((double) ScreenUtils.getSmallestSize() / (mColumns * 2.8), ScreenUtils.dp(200)));
						FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
						lp.gravity = Gravity.TOP | Gravity.RIGHT;
						lp.rightMargin = ScreenUtils.dp(12);
						lp.topMargin = ScreenUtils.dp(1.2f);
						nameTextView.setGravity(Gravity.RIGHT);
						nameTextView.setLayoutParams(lp);

						FrameLayout frameLayout = new FrameLayout(getContext());
						frameLayout.addView(nameTextView);
						// With a single column, the name cell is kept at least 100dp wide.
						if (mColumns == 1) {
							frameLayout.setMinimumWidth(ScreenUtils.dp(100));
						}

						params = new TableRow.LayoutParams();
						params.width = TableRow.LayoutParams.WRAP_CONTENT;
						params.height = TableRow.LayoutParams.WRAP_CONTENT;
						frameLayout.setLayoutParams(params);

						tableRow.addView(frameLayout);
					}
					{
						TextView valueTextView = new TextView(getContext());
						valueTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.secondary_textsize));
						FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
						lp.gravity = Gravity.TOP | Gravity.LEFT;
						valueTextView.setLayoutParams(lp);
						valueTextView.setTextColor(0xFF666666);
						// A single space holds the cell's line height until the first value
						// arrives.
						valueTextView.setText(" ");

						// Each emission replaces the text on the main thread and asks for a new
						// layout, since the value's width can change the column widths.
						element.second.observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<String>() {
							@Override
							public void call(String s) {
								valueTextView.setText(s);
								requestLayout();
							}
						});
						FrameLayout valueParent = new FrameLayout(getContext());
						valueParent.addView(valueTextView);

						params = new TableRow.LayoutParams();
						params.width = TableRow.LayoutParams.WRAP_CONTENT;
						params.height = TableRow.LayoutParams.WRAP_CONTENT;
						valueParent.setLayoutParams(params);

						tableRow.addView(valueParent);
					}
				}
			}

			addView(tableRow);
		}

		// Name cells sit in even table columns and values in odd ones; all may shrink to fit, and
		// only the value columns stretch to take any spare width.
		for (int i = 0; i < mColumns; i++) {
			setColumnShrinkable(i * 2, true);
			setColumnShrinkable(i * 2 + 1, true);
			setColumnStretchable(i * 2 + 1, true);
		}
	}
}
