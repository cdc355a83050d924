package org.weltebex.models;

import android.content.Context;

import java.util.Locale;

/**
 * A country of the sign-up spinner: ISO 3166 code ("IN"), dial code without "+" ("91") and name.
 */
public class Country {
	private final String code;
	private final String dialCode;
	private final String name;

	public Country(String code, String dialCode, String name) {
		this.code = code;
		this.dialCode = dialCode;
		this.name = name;
	}

	public String getCode() {
		return this.code;
	}

	public String getDialCode() {
		return this.dialCode;
	}

	public String getName() {
		return this.name;
	}

	/**
	 * The flag drawable named "flag_" + the lower-case code (R.drawable.flag_in), or 0 when the app
	 * has none, which leaves the ImageView empty.
	 */
	public int getResId(Context context) {
		return context.getResources().getIdentifier("flag_" + code.toLowerCase(Locale.ROOT),
				"drawable", context.getPackageName());
	}

	/** The spinner's text view (R.id.name) shows this. */
	@Override
	public String toString() {
		return this.name;
	}
}
