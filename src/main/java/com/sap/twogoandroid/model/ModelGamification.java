/*
 * Holds gamification figures read from JSON: shared distance in raw, kilometre and mile forms,
 * experience totals, and status strings for distance, experience, leaderboard and lottery. parse
 * hands the points and status sub-objects to their own helpers, which fill the same instance. The
 * keys sharedDistance and experience mean a number under points but a status string under status.
 * getSharedDistance and getUnitString choose miles or kilometres from the same user check, so a
 * value and its label agree.
 */
package com.sap.twogoandroid.model;

import android.content.Context;
import android.util.JsonReader;

import com.sap.twogoandroid.R;
import com.sap.twogoandroid.content.JSONHelper;

import java.io.IOException;

public class ModelGamification extends AbstractModelPersistentObject {

	private static final long serialVersionUID = 1L;

	public String sharedDistanceStatus;
	/**
	 * The raw value, used by getSharedDistance only when the unit-specific value is missing.
	 */
	private Long sharedDistance; // never use this, use getSharedDistance(user) method
	private Long sharedDistanceKM;
	private Long sharedDistanceMI;

	public String experienceStatus;
	public Double experience;
	public Double experienceLast30;
	public Double experienceThisMonth;

	public String leaderboardStatus;
	public String lotteryStatus;

	static {
		// The template lists only the two top-level keys that parse dispatches on.
		initTemplate(ModelGamification.class, "Gamification", new Attribute[] { Attribute.points, Attribute.status });
	}

	public static ModelGamification parse(JsonReader reader, Model model) throws IOException {
		ModelGamification modelGamification = null;

		if (reader != null) {
			modelGamification = new ModelGamification();
			reader.beginObject();
			while (reader.hasNext()) {
				final String name = reader.nextName();
				switch (getAttribute(name)) {
				case points:
					parsePoints(reader, modelGamification);
					break;
				case status:
					parseStatus(reader, modelGamification);
					break;
				default:
					reader.skipValue();
					break;
				}
			}
			reader.endObject();
		}

		return modelGamification;
	}

	/**
	 * The nested object is entered only when JSONHelper.readValue reports a value. Numbers come
	 * through optLong and optDouble with null fallbacks, so fields for missing keys stay null.
	 */
	private static void parsePoints(JsonReader reader, ModelGamification modelGamification) throws IOException {
		if (JSONHelper.readValue(reader)) {
			reader.beginObject();
			while (reader.hasNext()) {
				final String name = reader.nextName();
				switch (getAttribute(name)) {
				case sharedDistance:
					modelGamification.sharedDistance = JSONHelper.optLong(reader, null);
					break;
				case sharedDistanceKM:
					modelGamification.sharedDistanceKM = JSONHelper.optLong(reader, null);
					break;
				case sharedDistanceMI:
					modelGamification.sharedDistanceMI = JSONHelper.optLong(reader, null);
					break;
				case experience:
					modelGamification.experience = JSONHelper.optDouble(reader, null);
					break;
				case experienceThisMonth:
					modelGamification.experienceThisMonth = JSONHelper.optDouble(reader, null);
					break;
				case experienceLast30:
					modelGamification.experienceLast30 = JSONHelper.optDouble(reader, null);
					break;
				default:
					reader.skipValue();
					break;
				}
			}
			reader.endObject();
		}
	}

	/**
	 * Reuses the sharedDistance and experience keys, but here they carry status text into the
	 * Status fields rather than numbers.
	 */
	private static void parseStatus(JsonReader reader, ModelGamification modelGamification) throws IOException {
		if (JSONHelper.readValue(reader)) {
			reader.beginObject();
			while (reader.hasNext()) {
				final String name = reader.nextName();
				switch (getAttribute(name)) {
				case sharedDistance:
					modelGamification.sharedDistanceStatus = JSONHelper.optString(reader, null);
					break;
				case experience:
					modelGamification.experienceStatus = JSONHelper.optString(reader, null);
					break;
				case lottery:
					modelGamification.lotteryStatus = JSONHelper.optString(reader, null);
					break;
				case leaderboard:
					modelGamification.leaderboardStatus = JSONHelper.optString(reader, null);
					break;
				default:
					reader.skipValue();
					break;
				}
			}
			reader.endObject();
		}
	}

	@Override
	public String toString() {
		return "Gamification";
	}

	/** Returns the shared distance as a number in the user's unit (miles or kilometres),
	 * converted from the raw value if no unit-specific value is present.
	 */
	public Long getSharedDistance(ModelUser user) {
		// A null user falls back to kilometres. Example: with no sharedDistanceKM and a raw value
		// of 12345, kilometres give round(12.345) = 12 and miles give round(7.67) = 8. The factors
		// treat the raw value as metres. The result is null when neither a unit value nor a raw
		// value is present.
		boolean useMiles = user != null && user.usesMiles();
		Long result = useMiles ? sharedDistanceMI : sharedDistanceKM;
		if (result == null && sharedDistance != null) {
			double f = useMiles ? 0.00062137 : 0.001; 
			result = Math.round(sharedDistance * f);
		}
		return result;
	}

	public String getUnitString(Context context, ModelUser user) {
		boolean useMiles = user != null && user.usesMiles();
		return useMiles ? context.getResources().getString(R.string.label_miles) : context.getResources().getString(R.string.label_km);
	}
}
