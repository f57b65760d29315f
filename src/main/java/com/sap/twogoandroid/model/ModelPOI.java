/*
 * Models a named place read from a JSON stream, with a short name, a location and a POIType that
 * the caller assigns at parse time. parse fills the fields key by key and returns null for virtual
 * entries that have no geo location. The comparator ranks POIs by type group, then by distance or
 * by name, street and city. equals and hashCode identify a POI by id, name, street and city. The
 * static block reads a resource, so AppGlobal._context must be set before the class is first used.
 */
package com.sap.twogoandroid.model;

import android.location.Location;
import android.util.JsonReader;

import com.sap.android.util.logging.Logger;
import com.sap.twogoandroid.R;
import com.sap.twogoandroid.activities.ActivityHelper;
import com.sap.twogoandroid.activities.AppGlobal;
import com.sap.twogoandroid.content.JSONHelper;
import com.sap.twogoandroid.misc.MapTileDownloader;
import com.sap.twogoandroid.misc.Misc;

import java.io.IOException;
import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

public class ModelPOI extends AbstractModelPersistentObject {
	public static final String HOME = "HOME";
	public static final String WORK = "WORK";
	private static final long serialVersionUID = 1L;
	/**
	 * Ranking used by getIndexOfType: a type's position here is its sort group, so
	 * CURRENT_LOCATION sorts first and GLOBAL last.
	 */
	private static final POIType[] COMPARE_ORDER;
	public static final int TILE_ZOOM_LEVEL = 17;
	public static final int TILE_WIDTH;
	
	static {
		initTemplate(ModelPOI.class, "Poi", Attribute.id, Attribute.isPOI, Attribute.shortName, Attribute.location);
		// Tile edge in pixels, taken from a dimension resource and passed with TILE_ZOOM_LEVEL to
		// MapTileDownloader in getTileKey.
		TILE_WIDTH = AppGlobal._context.getResources().getDimensionPixelSize(R.dimen.rideViewListImageMaxDimension); 
		COMPARE_ORDER = new POIType[]{POIType.CURRENT_LOCATION, POIType.ADDRESS, POIType.USER, POIType.GLOBAL};
	}
	
	public boolean isPOI;
	public String shortName;
	public ModelLocation location;
	public POIType type;
	
	public static ModelPOI parse(final JsonReader jsonReader, final Model model) throws IOException {
		// Without an explicit type every parsed POI is tagged ADDRESS.
		return parse(jsonReader, model, POIType.ADDRESS);
	}
	
	public static ModelPOI parse(final JsonReader jsonReader, final Model model, final POIType type) throws IOException {
		ModelPOI result;
		if (jsonReader == null) {
			result = null;
		} else {
			result = new ModelPOI();
			
			jsonReader.beginObject();
			while (jsonReader.hasNext()) {
				String name = jsonReader.nextName();
				Attribute attribute = getAttribute(name);
				
				switch (attribute) {
				case id:
					result.id  = JSONHelper.optLong(jsonReader, -1L);
					break;
				case isPOI:
					result.isPOI = JSONHelper.optBoolean(jsonReader, false);
					break;
				case shortName:
					result.shortName = JSONHelper.optString(jsonReader, null);
					break;
				case location:
					result.location = JSONHelper.optJSONObject(jsonReader, model, ModelLocation.class, null);
					break;
				default:
					jsonReader.skipValue();
					break;
				}
			}
			// The type comes from the caller, not from the JSON, so one payload parsed with two
			// different types yields POIs that are not equal.
			result.type = type;
			jsonReader.endObject();

			// A virtual POI, which includes one without a short name, is kept only when its
			// location has geo coordinates; otherwise parse returns null even though the object
			// was fully read.
			if (result.isVirtual()) {
				if ((result.location == null) || (!result.location.isGeoLocationSet())) {
					result = null;
				}
			}
		}
		return result;
	}

	// a POI without a short name is treated as virtual as well
	@Override
	public boolean isVirtual() {
		boolean result = super.isVirtual();
		
		if (!result) {
			if (shortName == null) {
				result = true;
			}
		}
		
		return result;
	}
	
	public String getTileKey() {
		return MapTileDownloader.getTileKey(this, TILE_ZOOM_LEVEL, TILE_WIDTH);
	}
	
	public void log() {
		Logger.d(getClass(), toString());
	}
	
	@Override
	public String toString() {
		return "Location " + shortName + " (" + location.latitude + "/" + location.longitude + " at " + location.address + ")";
	}	
	
	@Override
	public int hashCode() {
		ModelWayPoint wp = location.toWayPoint();
		// Uses a subset of the fields equals compares (type is left out), so equal POIs always
		// hash alike.
		return (id + "|" + shortName + "|" + wp.street + "|" + wp.city).hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ModelPOI other = (ModelPOI) obj;
		if (id != other.id)
			return false;
		if (type != other.type)
			return false;
		if (!equals(shortName, other.shortName))
			return false;
		// Street and city come from the waypoint view of each location, so POIs with differing raw
		// locations still match when the derived street and city agree.
		ModelWayPoint thisWP = location.toWayPoint();
		ModelWayPoint otherWP = other.location.toWayPoint();
		if (!equals(thisWP.street, otherWP.street))
			return false;
		if (!equals(thisWP.city, otherWP.city))
			return false;
		return true;
	}
	
	public static enum POIType {
		USER, GLOBAL, ADDRESS, CURRENT_LOCATION
	}
	
	/**
	 * The compare function always compares in the order of: CURRENT_LOCATION, ADDRESS, USER, GLOBAL<br>
	 * Within each group, the items are sorted by<br>
	 * <ul>
	 * <li>short name</li>
	 * <li>street name</li>
	 * <li>city</li>
	 * </ul>
	 * Within the ADDRESS group the distance to the given location is applied instead, if a location is given
	 * 
	 * @param location current location, may be null
	 * @return a comparator as described above
	 */
	public static Comparator<ModelPOI> getComparator(final Location location) {
		return new Comparator<ModelPOI>() {
			public int compare(ModelPOI lhs, ModelPOI rhs) {
				// Difference of group indexes: CURRENT_LOCATION (0) against GLOBAL (3) gives -3,
				// so the current location sorts first. A null type maps to -1 and sorts ahead of
				// every group.
				int result = getIndexOfType(lhs.type) - getIndexOfType(rhs.type);

				// Types are the same -> adopt compare strategy to use
				if (result == 0) {
					// within the type group of address the locations are compared by their distance
					if (((lhs.type == POIType.ADDRESS) )
						&& (location != null)) {
						Long distanceLeft = ModelLocation.distance(location.getLatitude(), location.getLongitude(), lhs.location.latitude, lhs.location.longitude);
						Long distanceRight = ModelLocation.distance(location.getLatitude(), location.getLongitude(), rhs.location.latitude, rhs.location.longitude); 
						// Nearer addresses sort first; equal distances give 0, with no name
						// tie-break.
						result = distanceLeft.compareTo(distanceRight);
					} else {
						result = Misc.compareToIgnoreCase(lhs.shortName, rhs.shortName);
						
						if (result == 0) {
							ModelWayPoint thisWP = lhs.location.toWayPoint();
							ModelWayPoint otherWP = rhs.location.toWayPoint();
							result = Misc.compareToIgnoreCase(thisWP.street, otherWP.street);
							if (result == 0) {
								result = Misc.compareToIgnoreCase(thisWP.city, otherWP.city);
							}
						}
					}
				}
				
				return result;
			}
		};
	}
	
	private static int getIndexOfType(POIType type) {
		// -1 comes back only for a type absent from COMPARE_ORDER, which with this enum means
		// null.
		int result = -1;
		for (int i = 0; i < COMPARE_ORDER.length; i++) {
			if (type == COMPARE_ORDER[i]) {
				result = i;
				break;
			}
		}
		return result;
	}

	public JSONObject toJSON() throws JSONException {
		JSONObject result = new JSONObject();
		result.put("id", id);
		// The name is cut to 8 characters and street and city to 23 via ActivityHelper.cropString.
		result.put("name", ActivityHelper.cropString(shortName, 8));
		
		ModelWayPoint wp = location.toWayPoint();
		result.put("latitude", wp.latitude);
		result.put("longitude", wp.longitude);
		result.put("street", ActivityHelper.cropString(wp.street, 23));
		result.put("city", ActivityHelper.cropString(wp.city, 23));

		return result;
	}
}
