/*
 * Holds the ride preferences of an intent, read from JSON by parse, which maps each known key to a
 * field and skips the rest. The static block hands initTemplate the key "RideSetting" and the
 * attribute list for it. equals and hashCode use the same six fields, role, habit, gender and the
 * three integer limits, so two settings that differ only in their flags or car compare equal.
 */
package com.sap.twogoandroid.model;

import android.util.JsonReader;

import com.sap.android.util.logging.Logger;
import com.sap.twogoandroid.content.JSONHelper;
import com.sap.twogoandroid.misc.C;

import java.io.IOException;

public class ModelRideIntentSettings extends AbstractModelPersistentObject {
	private static final long serialVersionUID = 1L;
	
	static {
		// Runs once when the class is initialized; every attribute listed here has a matching case
		// in parse.
		initTemplate(ModelRideIntentSettings.class, "RideSetting", new Attribute[] {
			Attribute.role, Attribute.acceptedHabit, Attribute.acceptedGender,
			Attribute.maxFreeSeats, Attribute.maxDetourInMinutes,
			Attribute.minShareDurationInPercentage, Attribute.anyRoute,
			Attribute.acceptsPayment, Attribute.claimPayment, Attribute.lightSequence,
			Attribute.car, Attribute.businessTrip, Attribute.poolCarRequest
		});
	}

	public C.ROLE role;
	public C.SMOKER acceptedHabit;
	public C.GENDER acceptedGender;
	public Integer maxFreeSeats;
	/**
	 * Filled from the JSON key maxDetourInMinutes, whose name differs from this field.
	 */
	public Integer maxDetourMinutes;
	/**
	 * Filled from the JSON key minShareDurationInPercentage.
	 */
	public Integer minSharedDurationPercentage; // min. shared duration
	// %
	public Boolean anyRoute;
	public Boolean acceptsPayment;
	public Boolean claimPayment;
	public Boolean lightSequence;
	public ModelCar car;
	public Boolean businessTrip;
	public Boolean poolCarRequest;
	
	public static ModelRideIntentSettings parse(JsonReader reader, Model model) throws IOException {
		// A null reader gives null rather than an empty settings object.
		if (reader == null)
			return null;
		ModelRideIntentSettings model_new_object = new ModelRideIntentSettings(); 
	
		// handle all variables from JSON
			reader.beginObject();
			while(reader.hasNext()) {
				String name = reader.nextName();
				Attribute attribute = getAttribute(name);
				switch (attribute) {
				case role:
					// Enum fields are resolved by C.getEnumValue from the current value in the
					// reader.
					model_new_object.role = C.getEnumValue(C.ROLE.class, reader);
					break;
				case acceptedHabit:
					model_new_object.acceptedHabit = C.getEnumValue(C.SMOKER.class, reader);
					break;
				case acceptedGender:
					model_new_object.acceptedGender = C.getEnumValue(C.GENDER.class, reader);
					break;
				case maxFreeSeats:
					// null is passed as the fallback, as for the boolean fields below, so these
					// wrapper fields may end up null.
					model_new_object.maxFreeSeats = JSONHelper.optInt(reader, null);
					break;
				case maxDetourInMinutes:
					model_new_object.maxDetourMinutes = JSONHelper.optInt(reader, null);
					break;
				case minShareDurationInPercentage:
					model_new_object.minSharedDurationPercentage = JSONHelper.optInt(reader, null);
					break;
				case anyRoute:
					model_new_object.anyRoute = JSONHelper.optBoolean(reader, null);
					break;
				case acceptsPayment:
					model_new_object.acceptsPayment = JSONHelper.optBoolean(reader, null);
					break;
				case claimPayment:
					model_new_object.claimPayment = JSONHelper.optBoolean(reader, null);
					break;
				case lightSequence:
					model_new_object.lightSequence = JSONHelper.optBoolean(reader, null);
					break;
				case car:
					model_new_object.car= JSONHelper.optJSONObject(reader, model, ModelCar.class, null);
					break;
				case businessTrip:
					model_new_object.businessTrip = JSONHelper.optBoolean(reader, null);
					break;
				case poolCarRequest:
					model_new_object.poolCarRequest = JSONHelper.optBoolean(reader, null);
					break;
				default:
					// Keys outside the cases are skipped so the reader moves on to the next name.
					reader.skipValue();
				}
			}
			reader.endObject();
		return model_new_object;
	}

	/**
	 * log intent settings
	 */
	public void log() {
		Logger.d(this.getClass(), toString());
	}

	@Override
	public String toString() {
		return "RideIntentSettings [" + role + "]";
	}

	@Override
	public boolean equals(Object o) {
		if (o != null && o.getClass() == this.getClass()) {
			ModelRideIntentSettings entry = (ModelRideIntentSettings) o;
			// Enums compare by identity; the Integer wrappers go through the two-argument equals
			// helper instead of ==.
			if (this.role == entry.role && this.acceptedHabit == entry.acceptedHabit && this.acceptedGender == entry.acceptedGender) {
				if (equals(this.maxFreeSeats, entry.maxFreeSeats)
						&& equals(this.maxDetourMinutes, entry.maxDetourMinutes)
						&& equals(this.minSharedDurationPercentage, entry.minSharedDurationPercentage)) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Joins the same six fields as equals into one string; a null field prints as "null", so
		// unset values still hash the same way for equal objects.
		return (this.role + ","
				+ this.acceptedHabit + ","
				+ this.acceptedGender + ","
				+ this.maxFreeSeats + ","
				+ this.maxDetourMinutes + ","
				+ this.minSharedDurationPercentage
			).hashCode();
	}

}
