/*
 * Spinner adapter for Country items. The closed spinner shows only the flag, while dropdown rows
 * show the flag and " +" with the dial code. Dropdown rows keep a ViewHolder in the view tag for
 * reuse, and flag resources come from Country.getResId with the adapter's context.
 */
package org.weltebex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.weltebex.weltebex.R;
import org.weltebex.models.Country;

public class CountriesAdapter extends ArrayAdapter<Country> {
	private final LayoutInflater mInflater;

	public CountriesAdapter(Context context, int resource,
			List<Country> objects) {
		// R.id.name is the text view id given to ArrayAdapter, but both view methods here are
		// overridden and fill their own views.
		super(context, resource, R.id.name, objects);
		mInflater = LayoutInflater.from(getContext());
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Country item = getItem(position);
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.spinner_value, parent,
					false);
		}
		((ImageView) convertView.findViewById(R.id.flag))
				.setBackgroundResource(item.getResId(getContext()));
		return convertView;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return getCustomView(position, convertView, parent);
	}

	private View getCustomView(int position, View convertView, ViewGroup parent) {

		// Try to get view from convertView. If it's not available, create a new
		// one
		// We do this for improve the performance
		ViewHolder mViewHolder;
		// A new row stores its holder in the tag and a recycled row reads it back, so convertView
		// must be a row built here.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_country, parent,
					false);
			mViewHolder = new ViewHolder();
			mViewHolder.mFlag = (ImageView) convertView
					.findViewById(R.id.flag);
			mViewHolder.countryCode = (TextView) convertView
					.findViewById(R.id.country_code);
			convertView.setTag(mViewHolder);
		} else {
			mViewHolder = (ViewHolder) convertView.getTag();
		}

		Country item = getItem(position);
		int resId = item.getResId(getContext());
		mViewHolder.mFlag.setImageResource(resId);
		// A dial code of 44 shows as " +44".
		mViewHolder.countryCode.setText(" +" + item.getDialCode());

		return convertView;
	}

	private static class ViewHolder {
		ImageView mFlag;
		TextView countryCode;
	}
}
