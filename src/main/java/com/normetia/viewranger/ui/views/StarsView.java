/*
 * Shows five star images for a rating rounded to the nearest half star. When editable, the user
 * can set a whole-star rating by tapping a star or reset it with an optional clear button. Stars
 * are found by the tags "rating_star_1" to "rating_star_5" in the inflated layout, and each tap
 * notifies the StarClickLister before the display updates.
 */
package com.normetia.viewranger.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.normetia.viewranger.android.R;

public class StarsView extends LinearLayout {

	private boolean editable;
	private int tint;
	private int emptyTint;
	private boolean hasClear;
	private float rating;

	public StarsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.getTheme().obtainStyledAttributes(
				attrs,
				R.styleable.StarsView,
				0, 0);

		int rating = 0;
		try {
			// attribute indices within R.styleable.StarsView
			editable = a.getBoolean(1, false);
			// The clear button defaults to shown for editable views, and the empty-star tint
			// defaults to the filled tint.
			hasClear = a.getBoolean(0, editable);
			tint = a.getColor(4, 0x777777);
			emptyTint = a.getColor(2, tint);
			// Read as an integer, so the XML rating can only give whole stars.
			rating = a.getInteger(3, 0);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			a.recycle();
		}

		init();
		setRating(rating);
	}

	/**
	 * Does not call setRating, so the stars keep the layout's default images until it is called.
	 */
	public StarsView(Context context, boolean editable, boolean hasClear, int tint, int emptyTint) {
		super(context);
		this.editable = editable;
		this.tint = tint;
		this.emptyTint = emptyTint;
		this.hasClear = hasClear;
		init();
	}

	private void init() {
		LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		li.inflate(R.layout.view_stars_rating, this, true);

		// The clear button is wired up only in editable views; tapping it resets the rating to 0.
		if (editable && hasClear) {
			View clear = findViewById(R.id.clear_stars);
			((ImageView) clear).setColorFilter(tint);
			findViewById(R.id.clear_stars).setVisibility(VISIBLE);
			findViewById(R.id.clear_stars).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.clear();
					}
					setRating(0);
				}
			});

		}
		// Read-only views get no star click listeners.
		if (!editable) {
			return;
		}


		for (int i = 1; i <= 5; i++) {
			final int finalI = i;
			View star = getStar(i);


			star.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.star(finalI);
					}
					setRating(finalI);
				}
			});
		}
	}

	public void setRating(float rating) {
		// The unrounded value is kept for getRating; only the display is rounded.
		this.rating = rating;
		// round to the nearest half star
		rating = (float) Math.round(rating * 2) / 2f;


		int i;
		for (i = 1; i <= 5; i++) {
			getStar(i).setColorFilter(emptyTint);
			getStar(i).setImageResource(R.drawable.rating_star);
		}

		// In a read-only view, 3.3 rounds to 3.5: stars 1 to 3 are filled, and the loop breaks at
		// i = 4, which the half-star branch below then draws.
		for (i = 1; i <= 5; i++) {
			if (!editable && i > rating) {
				break;
			}

			if (i <= rating) {
				getStar(i).setColorFilter(tint);
				getStar(i).setImageResource(R.drawable.rating_star_filled);
			}
		}

		if (((int) rating != rating)) {
			if (i <= 5) {
				getStar(i).setColorFilter(tint);
				getStar(i).setImageResource(R.drawable.rating_star_half);
			}

		}

		postInvalidate();
	}

	public float getRating() {
		return rating;
	}

	private ImageView getStar(int i) {
		return (ImageView) findViewWithTag("rating_star_" + i);
	}

	public void setListener(StarClickLister listener) {
		this.listener = listener;
	}

	private StarClickLister listener;

	public interface StarClickLister {

		public void clear();

		public void star(int value);
	}
}
