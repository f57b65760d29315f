/*
 * Reads one stop object from a JsonReader into a ModelSectionStop and resolves its pickUp and
 * dropOff ID sets against a trip's participants. parse drives the read loop and gathers the flat
 * address, comment and coordinate keys into a single ModelLocation. It hands a nested
 * resolvedAddress object to parseResolvedAddress, which writes into that same ModelLocation before
 * parse attaches it to the stop. Stops sort by arrivalTime through compareTo.
 */
package com.sap.twogoandroid.model;

import android.util.JsonReader;

import com.sap.twogoandroid.content.JSONHelper;
import com.sap.twogoandroid.misc.C;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Stop model class
 */
public class ModelSectionStop extends AbstractModelPersistentObject implements Comparable<ModelSectionStop> {

	private static final long serialVersionUID = 1L;

	/**
	 * assign the template for all persistent model elements
	 */
	static {
		// The address, comment, latitude, longitude and resolvedAddress entries are stored on
		// location by parse, not as fields of the stop itself.
		initTemplate(ModelSectionStop.class, "SectionStop", new Attribute[] {
				Attribute.name,
				Attribute.arrivalTime, 
				Attribute.pickUp, 
				Attribute.dropOff,
				Attribute.address,
				Attribute.comment,
				Attribute.latitude,
				Attribute.longitude,
				Attribute.resolvedAddress,
				Attribute.type });
	}

	/**
	 * user defined name for this stop
	 */
	public String name;

	/**
	 * Time of arrival at stop
	 */
	public Long arrivalTime;

	/**
	 * passengers that join at this stop.
	 * <p>
	 * The set contains references to the IDs of these
	 * {@link ModelUser participants} stored in
	 * {@link ModelTrip#participants}
	 */
	public Set<Long> pickUp = new HashSet<Long>();

	/**
	 * passengers that leave at this stop.
	 * <p>
	 * The set contains references to the IDs of these
	 * {@link ModelUser participants} stored in
	 * {@link ModelTrip#participants}
	 */
	public Set<Long> dropOff = new HashSet<Long>();

	/**
	 * Location of stop
	 */
	public ModelLocation location;
	
	/**
	 * type of stop
	 */
	public C.StopType type;

	/**
	 * Returns null for a null reader; otherwise the reader must sit at the start of an object, and
	 * the whole object is consumed, including its closing brace.
	 */
	public static ModelSectionStop parse(JsonReader reader, Model model) throws IOException {
		ModelSectionStop result = null;
		if (reader != null) {
			result = new ModelSectionStop();
			reader.beginObject();
			// Address and coordinate keys can arrive in any order, so they collect here and are
			// attached only after the loop; a parsed stop therefore always has a non-null
			// location, even when the JSON has no location keys.
			ModelLocation l = new ModelLocation();
			while (reader.hasNext()) {
				String name = reader.nextName();
				Attribute attribute = AbstractModelPersistentObject.getAttribute(name);
				switch (attribute) {
				case name:
					result.name = JSONHelper.optString(reader, null);
					break;
				case arrivalTime:
					result.arrivalTime = Model.parseTime(reader, true);
					break;
				case pickUp:
					JSONHelper.optJSONArrayFillLongs(reader, result.pickUp);
					break;
				case dropOff:
					JSONHelper.optJSONArrayFillLongs(reader, result.dropOff);
					break;
				case address:
					l.address = JSONHelper.optString(reader, null);
					break;
				case comment:
					l.comment = JSONHelper.optString(reader, null);
					break;
				case latitude:
					l.latitude = JSONHelper.optDouble(reader, null);
					break;
				case longitude:
					l.longitude = JSONHelper.optDouble(reader, null);
					break;
				case resolvedAddress:
					parseResolvedAddress(reader, l);
					break;
				case type:
					result.type = C.getEnumValue(C.StopType.class, reader);
					break;
				// Names without a case must have their value skipped, or the next nextName call
				// would land on a value instead of a name.
				default:
					reader.skipValue();
				}
			}
			result.location = l;
			reader.endObject();
		}
		return result;
	}

	/**
	 * When JSONHelper.readValue reports a value, the location is marked resolved and the nested
	 * fields are copied; otherwise resolved is set false and nothing more is read. Missing string
	 * fields fall back to an empty string rather than null, the flags to false, and
	 * accessibleByCar to true.
	 */
	private static void parseResolvedAddress(JsonReader reader, ModelLocation l)
			throws IOException {
		if (JSONHelper.readValue(reader)) {
			l.resolved = true;
			reader.beginObject();
			while (reader.hasNext()) {
				String name = reader.nextName();
				Attribute attribute = AbstractModelPersistentObject.getAttribute(name);
				switch (attribute) {
				case label:
					l.label = JSONHelper.optString(reader, "");
					break;
				case street:
					l.street = JSONHelper.optString(reader, "");
					break;
				case houseNumber:
					l.houseNumber = JSONHelper.optString(reader, "");
					break;
				case city:
					l.city = JSONHelper.optString(reader, "");
					break;
				case zip:
					l.zip = JSONHelper.optString(reader, "");
					break;
				case country:
					l.country = JSONHelper.optString(reader, "");
					break;
				case state:
					l.state = JSONHelper.optString(reader, "");
					break;
				case countryCode:
					l.countryCode = JSONHelper.optString(reader, "");
					break;
				case consideredSafe:
					l.consideredSafe = JSONHelper.optBoolean(reader, false);
					break;
				case houseNumberFallback:
					l.houseNumberFallback = JSONHelper.optBoolean(reader, false);
					break;
				case matchLevel:
					l.matchLevel = C.getEnumValue(C.MatchLevel.class, reader);
					break;
				case accessibleByCar:
					l.accessibleByCar = JSONHelper.optBoolean(reader, true);
					break;
				default:
					reader.skipValue();
				}
			}
			reader.endObject();
		}
		else
			l.resolved = false;
	}

	/**
	 * Keeps the order of modelTrip.participants; IDs in pickUp with no matching participant are
	 * left out.
	 */
	public ArrayList<ModelUser> getPickUps(ModelTrip modelTrip) {
		ArrayList<ModelUser> result = new ArrayList<ModelUser>();
		for (ModelUser participant : modelTrip.participants) {
			if (pickUp.contains(participant.id))
				result.add(participant);
		}
		return result;
	}

	/**
	 * Same lookup as getPickUps, using dropOff.
	 */
	public ArrayList<ModelUser> getDropOffs(ModelTrip modelTrip) {
		ArrayList<ModelUser> result = new ArrayList<ModelUser>();
		for (ModelUser participant : modelTrip.participants) {
			if (dropOff.contains(participant.id))
				result.add(participant);
		}
		return result;
	}

	@Override
	public int compareTo(ModelSectionStop another) {
		// Uses the inherited two-argument compareTo, since arrivalTime is a Long that parse may
		// leave null.
		return compareTo(this.arrivalTime, another.arrivalTime);
	}

}
