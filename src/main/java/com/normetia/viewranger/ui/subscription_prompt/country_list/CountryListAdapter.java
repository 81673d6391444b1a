/*
 * Shows a list of countries in a RecyclerView, highlights the current one and reports taps by
 * adapter position through ItemClickListener.
 */
package com.normetia.viewranger.ui.subscription_prompt.country_list;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.mapprompt.VRMapPromptCountryList.Country;

import java.util.List;

public class CountryListAdapter extends RecyclerView.Adapter<CountryListAdapter.OtherMapsListItemView> implements View.OnClickListener {

	private List<Country> mCountryList;
	private ItemClickListener mListener;
	/**
	 * May be null, in which case no row is highlighted.
	 */
	private Integer mCurrentCountry;

	public CountryListAdapter(List<Country> countryList, Integer currentCountry, ItemClickListener listener) {
		this.mCountryList = countryList;
		this.mListener = listener;
		this.mCurrentCountry = currentCountry;
	}

	@Override
	public OtherMapsListItemView onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_subscription_other_countries, parent, false);
		OtherMapsListItemView holder = new OtherMapsListItemView(view);
		return holder;
	}

	@Override
	public void onBindViewHolder(final OtherMapsListItemView holder, final int position) {
		holder.bindData(mCountryList.get(position));
		// Reads getAdapterPosition at click time rather than the bound position, so the reported
		// index follows the row if items shift; this listener replaces the empty one set in the
		// holder's constructor.
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mListener.itemClicked(holder.getAdapterPosition());
			}
		});
	}



	@Override
	public int getItemCount() {
		return mCountryList.size();
	}

	@Override
	public void onClick(View v) {

	}

	/**
	 * An inner class, so bindData can read the adapter's mCurrentCountry.
	 */
	public class OtherMapsListItemView extends RecyclerView.ViewHolder {

		TextView mNameView;
		ImageView mCurrentCountryIndicator;

		public OtherMapsListItemView(View itemView) {
			super(itemView);
			mNameView = (TextView) itemView.findViewById(R.id.countryname);
			mCurrentCountryIndicator = (ImageView) itemView.findViewById(R.id.currentCountryIndicator);
			itemView.setClickable(true);
			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});

		}

		public void bindData(Country country) {
			mNameView.setText(country.getName());

			// Both branches set visibility and typeface because holders are recycled, and a row
			// made bold for one country would otherwise stay bold for the next; INVISIBLE keeps
			// the indicator's space so names stay aligned.
			if (mCurrentCountry != null && country.getCountryCode() == mCurrentCountry) {
				mCurrentCountryIndicator.setVisibility(View.VISIBLE);
				mNameView.setTypeface(Typeface.DEFAULT_BOLD);
			} else {
				mCurrentCountryIndicator.setVisibility(View.INVISIBLE);
				mNameView.setTypeface(Typeface.DEFAULT);
			}
		}
	}

	/**
	 * Receives the tapped row's index into the list the adapter was built with.
	 */
	public interface ItemClickListener {
		void itemClicked(int position);
	}
}
