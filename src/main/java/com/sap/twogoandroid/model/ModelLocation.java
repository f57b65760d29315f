/*
 * Represents a geographic location: its coordinates, free-text address and comment, and an
 * optional resolved postal address. Instances come from four sources: JSON through parse, which
 * hands the nested resolved-address object to parseResolvedAddress; HERE search results and map
 * markers through the getInstance overloads, which fill the address fields and then let
 * updateMatchLevel grade them; and plain Android fixes, which supply coordinates only. Every
 * distance check, including duplicate removal and the same-location test, goes through the
 * Haversine distance method with a 10 m threshold. Equality and hashing use only latitude and
 * longitude. Ordering uses only the address text.
 */
package com.sap.twogoandroid.model;

import android.util.JsonReader;

import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.mapping.LocationInfo;
import com.here.android.mpa.mapping.MapCartoMarker;
import com.here.android.mpa.search.Address;
import com.here.android.mpa.search.Location;
import com.sap.android.util.logging.Logger;
import com.sap.twogoandroid.content.JSONHelper;
import com.sap.twogoandroid.misc.C;
import com.sap.twogoandroid.misc.Misc;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class ModelLocation extends AbstractModelPersistentObject implements Comparable<ModelLocation> {
    private static final long serialVersionUID = 1L;

    public String address;
    public String comment;
    public Double latitude;
    public Double longitude;

    /**
     * Starts false, and each getInstance factory that fills address data sets it to false again
     * explicitly.
     */
    public boolean addressLocationModified = false;

    // resolved address

    public String label;
    public String street;
    public String houseNumber;
    public String city;
    public String zip;
    public String country;
    public String state;
    public String countryCode;
    public boolean consideredSafe;
    public boolean houseNumberFallback;
    public C.MatchLevel matchLevel;
    public boolean accessibleByCar;
    /**
     * True only when address data was actually resolved, that is, a non-null resolvedAddress
     * object was read or a HERE factory built the instance. The coordinate-only factory leaves it
     * false.
     */
    public boolean resolved = false;
    public String addressLine1;
    public String addressLine2;

    static {
        // Registers the attribute lists for the outer "GeoLocation" object and the nested
        // "ResolvedAddress" object with initTemplate. The attributes listed here match the cases
        // that parse and parseResolvedAddress handle.
        initTemplate(ModelLocation.class, "GeoLocation", new Attribute[]{Attribute.address, Attribute.comment,
                Attribute.latitude, Attribute.longitude, Attribute.resolvedAddress});

        initTemplate(ModelLocation.class, "ResolvedAddress", new Attribute[]{Attribute.label, Attribute.street,
                Attribute.houseNumber, Attribute.city, Attribute.zip, Attribute.country, Attribute.state,
                Attribute.countryCode, Attribute.consideredSafe, Attribute.houseNumberFallback, Attribute.matchLevel,
                Attribute.accessibleByCar, Attribute.addressLine1, Attribute.addressLine2});

    }

    /**
     * Returns null without touching the stream when the reader is null. Otherwise it consumes
     * exactly one JSON object, so the reader must be positioned at its start.
     */
    public static ModelLocation parse(JsonReader reader, Model parentModel) throws IOException {
        ModelLocation parsedLocation = null;
        if (reader != null) {

            parsedLocation = new ModelLocation();

            reader.beginObject();
            while (reader.hasNext()) {
                String nextName = reader.nextName();
                // Field names are mapped through getAttribute. Any name without a case below falls
                // to skipValue, so unknown fields are consumed rather than left in the stream.
                Attribute attribute = getAttribute(nextName);

                switch (attribute) {
                case address: {
                    parsedLocation.address = JSONHelper.optString(reader, null);
                    break;
                }
                case comment: {
                    parsedLocation.comment = JSONHelper.optString(reader, null);
                    break;
                }
                case latitude: {
                    parsedLocation.latitude = JSONHelper.optDouble(reader, (Double) null);
                    break;
                }
                case longitude: {
                    parsedLocation.longitude = JSONHelper.optDouble(reader, (Double) null);
                    break;
                }
                case resolvedAddress: {
                    parseResolvedAddress(reader, parsedLocation);
                    break;
                }
                default: {
                    reader.skipValue();
                }

                } // end of switch
            }
            reader.endObject();

        }

        return parsedLocation;
    }

    private static void parseResolvedAddress(JsonReader reader, ModelLocation parsedLocation) throws IOException {
        // The comment's null handling means that a JSON null here leaves resolved false and all
        // resolved-address fields at their defaults.
        if (JSONHelper.readValue(reader)) { // Handle NULL values
            parsedLocation.resolved = true;
            reader.beginObject();
            while (reader.hasNext()) {
                String nextName = reader.nextName();
                Attribute attribute = getAttribute(nextName);

                switch (attribute) {
                case label: {
                    // Missing string values default to "" for most resolved fields. The exceptions
                    // are addressLine1 and addressLine2, which default to null.
                    parsedLocation.label = JSONHelper.optString(reader, "");
                    break;
                }
                case street: {
                    parsedLocation.street = JSONHelper.optString(reader, "");
                    break;
                }
                case houseNumber: {
                    parsedLocation.houseNumber = JSONHelper.optString(reader, "");
                    break;
                }
                case city: {
                    parsedLocation.city = JSONHelper.optString(reader, "");
                    break;
                }
                case zip: {
                    parsedLocation.zip = JSONHelper.optString(reader, "");
                    break;
                }
                case country: {
                    parsedLocation.country = JSONHelper.optString(reader, "");
                    break;
                }
                case state: {
                    parsedLocation.state = JSONHelper.optString(reader, "");
                    break;
                }
                case addressLine1: {
                    parsedLocation.addressLine1 = JSONHelper.optString(reader, null);
                    break;
                }
                case addressLine2: {
                    parsedLocation.addressLine2 = JSONHelper.optString(reader, null);
                    break;
                }
                case countryCode: {
                    parsedLocation.countryCode = JSONHelper.optString(reader, "");
                    break;
                }
                case consideredSafe: {
                    parsedLocation.consideredSafe = JSONHelper.optBoolean(reader, false);
                    break;
                }
                case houseNumberFallback: {
                    parsedLocation.houseNumberFallback = JSONHelper.optBoolean(reader, false);
                    break;
                }
                case matchLevel: {
                    parsedLocation.matchLevel = C.getEnumValue(C.MatchLevel.class, reader);
                    break;
                }
                case accessibleByCar: {
                    // Unlike the other flags, this one defaults to true when its value is absent.
                    parsedLocation.accessibleByCar = JSONHelper.optBoolean(reader, true);
                    break;
                }
                default: {
                    reader.skipValue();
                }

                } // end of switch

            }
            reader.endObject();
        }

    }

    // Removed all address which have same geo location and also more definite
    // address starting with same text
    public static void removeDuplicates(List<ModelLocation> locations) {
        // Iterates over a copy so that iter.remove() can change the live list without a
        // ConcurrentModificationException. An entry already removed from the list can still act as
        // the reference for later removals.
        for (ModelLocation loc : new ArrayList<>(locations)) {
            Iterator<ModelLocation> iter = locations.iterator();
            while (iter.hasNext()) {
                ModelLocation locAdded = iter.next();

                String addressLabelToCheck = loc.label.toLowerCase(Locale.ENGLISH);
                String addedLocationLabel = locAdded.label.toLowerCase(Locale.ENGLISH);
                // Only the longer label is dropped, and only when it lies within 10 m. For
                // example, "Main St" and "Main St 5, Berlin" 4 m apart keep "Main St". Identical
                // labels never remove each other because of the equals check.
                if (addedLocationLabel.startsWith(addressLabelToCheck)
                        && !addedLocationLabel.equals(addressLabelToCheck) && loc.getDistanceInMeter(locAdded) < 10) {
                    iter.remove();
                }

            }
        }
    }

    /**
     * Takes the coordinates from the separate coordinate argument, not from the search result.
     * Address text fills both address and label, and the instance is marked safe and resolved.
     */
    public static ModelLocation getInstance(GeoCoordinate coordinate, Location location) {
        Address address = location.getAddress();
        ModelLocation wayPoint = new ModelLocation();
        wayPoint.address = address.getText();
        wayPoint.label = address.getText();
        wayPoint.addressLocationModified = false;
        wayPoint.city = address.getCity();
        wayPoint.comment = null;
        wayPoint.consideredSafe = true;
        wayPoint.country = address.getCountryName();
        wayPoint.countryCode = address.getCountryCode();
        wayPoint.houseNumber = address.getHouseNumber();
        wayPoint.houseNumberFallback = false;
        wayPoint.latitude = coordinate.getLatitude();
        wayPoint.longitude = coordinate.getLongitude();
        wayPoint.resolved = true;
        wayPoint.state = address.getState();
        wayPoint.street = address.getStreet();
        wayPoint.zip = address.getPostalCode();

        updateMatchLevel(wayPoint);
        return wayPoint;
    }

    /**
     * Gives null for a null fix. Otherwise it fills only the coordinates and leaves resolved
     * false, so isFullAddress is false for the result.
     */
    public static ModelLocation getInstance(android.location.Location location) {
        ModelLocation wayPoint = null;
        if (location != null) {
            wayPoint = new ModelLocation();
            wayPoint.latitude = location.getLatitude();
            wayPoint.longitude = location.getLongitude();
            wayPoint.resolved = false;
        }
        return wayPoint;
    }

    /**
     * Fields missing from the marker's info stay null through getField. The whole result is
     * discarded (null) unless updateMatchLevel finds a house number.
     */
    public static ModelLocation getInstance(MapCartoMarker marker) {
        com.here.android.mpa.mapping.Location location = marker.getLocation();
        LocationInfo locationInfo = location.getInfo();
        ModelLocation wayPoint = new ModelLocation();
        wayPoint.address = getField(locationInfo, LocationInfo.Field.LOCATION_TEXT);
        wayPoint.label = getField(locationInfo, LocationInfo.Field.LOCATION_TEXT);
        wayPoint.addressLocationModified = false;
        wayPoint.city = getField(locationInfo, LocationInfo.Field.ADDR_CITY_NAME);
        wayPoint.comment = null;
        wayPoint.consideredSafe = true;
        wayPoint.country = getField(locationInfo, LocationInfo.Field.ADDR_COUNTRY_NAME);
        wayPoint.countryCode = getField(locationInfo, LocationInfo.Field.ADDR_COUNTRY_CODE);
        wayPoint.houseNumber = getField(locationInfo, LocationInfo.Field.ADDR_HOUSE_NUMBER);
        wayPoint.houseNumberFallback = false;
        GeoCoordinate coordinate = location.getCoordinate();
        wayPoint.latitude = coordinate.getLatitude();
        wayPoint.longitude = coordinate.getLongitude();
        wayPoint.resolved = true;
        wayPoint.state = getField(locationInfo, LocationInfo.Field.ADDR_STATE_NAME);
        wayPoint.street = getField(locationInfo, LocationInfo.Field.ADDR_STREET_NAME);
        wayPoint.zip = getField(locationInfo, LocationInfo.Field.ADDR_POSTAL_CODE);
        updateMatchLevel(wayPoint);

        if (wayPoint.matchLevel != C.MatchLevel.houseNumber) {
            wayPoint = null;
        }
        return wayPoint;
    }

    private static String getField(LocationInfo locationInfo, LocationInfo.Field field) {
        String result = null;
        if (locationInfo.hasField(field)) {
            result = locationInfo.getField(field);
        }
        return result;
    }

    /**
     * Picks the most specific non-blank field in the order house number, street, city, state, and
     * falls back to country. For example, street "Main St" with house number "  " gives street,
     * because blank after trim counts as absent.
     */
    private static void updateMatchLevel(ModelLocation wayPoint) {
        wayPoint.matchLevel = C.MatchLevel.country;
        if (!(wayPoint.houseNumber == null || "".equals(wayPoint.houseNumber.trim()))) {
            wayPoint.matchLevel = C.MatchLevel.houseNumber;
        } else if (!(wayPoint.street == null || "".equals(wayPoint.street.trim()))) {
            wayPoint.matchLevel = C.MatchLevel.street;
        } else if (!(wayPoint.city == null || "".equals(wayPoint.city.trim()))) {
            wayPoint.matchLevel = C.MatchLevel.city;
        } else if (!(wayPoint.state == null || "".equals(wayPoint.state.trim()))) {
            wayPoint.matchLevel = C.MatchLevel.state;
        }

    }

    public boolean isGeoLocationSet() {
        // Either coordinate for which Misc.isZero is true makes the location count as unset, as
        // does a null coordinate.
        return latitude != null && longitude != null && !Misc.isZero(latitude) && !Misc.isZero(longitude);
    }

    public boolean isFullAddress() {
        boolean resultFound = false;
        // The check is case-sensitive. Street, city and house number must each appear as
        // substrings of label. For example, label "Main St 5, Berlin" with street "Main St",
        // number "5" and city "Berlin" passes.
        if (resolved && matchLevel == C.MatchLevel.houseNumber && label != null) {
            boolean streetFound = street != null && label.contains(street) ? true : false;
            boolean cityFound = city != null && label.contains(city) ? true : false;
            boolean houseNumberFound = houseNumber != null && label.contains(houseNumber) ? true : false;
            resultFound = streetFound && cityFound && houseNumberFound;

        }
        return resultFound;
    }

    public String getShortName(ModelLocation from) {
        // Prefers the city when it differs from the origin's city, then the street when it differs
        // from the origin's street. A null origin accepts the first non-empty one.
        if (city != null && !"".equals(city) && (from == null || !city.equals(from.city))) {
            return city;
        } else if (street != null && !"".equals(street) && (from == null || !street.equals(from.street))) {
            return street;
        }
        // When neither field distinguishes the location, the two address lines are joined with the
        // "[br/]" marker.
        return addressLine1 + "[br/]" + addressLine2;
    }

    public void log() {
        Logger.d(getClass(), toString());
    }

    /**
     * Empty address text passes. Only a null address or missing or NaN coordinates throw.
     */
    public void validate() {
        if (latitude == null || longitude == null || Double.isNaN(latitude) || Double.isNaN(longitude)) {
            throw new RuntimeException("Location without geo location is not valid");
        }
        if (address == null) {
            throw new RuntimeException("Location without address is not valid");
        }
    }

    public static boolean isValidTagnameChar(char c) {
        // Character.isLetterOrDigit accepts Unicode letters and digits, not only ASCII.
        return Character.isLetterOrDigit(c) || c == '.' || c == '-' || c == '_';
    }

    /**
     * Gives 0 when either location is null. The cast applies to distance before the division, so
     * integer division truncates, for example 2,999 m gives 2.
     */
    public static int getDistanceInKm(ModelLocation a, ModelLocation b) {
        int result = 0;
        if ((a != null) && (b != null)) {
            long distance = distance(a.latitude, a.longitude, b.latitude, b.longitude);
            result = (int) distance / 1000;
        }
        return result;
    }

    public long getDistanceInMeter(ModelLocation other) {
        long distance = 0;
        // A null other yields 0 m, so isConsideredSameLocation treats null as the same place.
        if (other != null) {
            distance = distance(latitude, longitude, other.latitude, other.longitude);
        }
        return distance;

    }

    /**
     * Returns a new instance in which every field other than the two coordinates keeps its default
     * value.
     */
    public ModelLocation stripToCoordinates() {
        ModelLocation result = new ModelLocation();
        result.latitude = this.latitude;
        result.longitude = this.longitude;
        return result;
    }

    // Haversine great-circle distance in meters
    public static long distance(double lat1, double lon1, double lat2, double lon2) {
        double a_lat = toRad(lat1);
        double a_lon = toRad(lon1);
        double b_lat = toRad(lat2);
        double b_lon = toRad(lon2);

        double phi1 = a_lat;
        double phi2 = b_lat;
        double delta_phi = b_lat - a_lat;
        double delta_lambda = b_lon - a_lon;

        // Here a is the haversine of the central angle and c the angle itself in radians. For two
        // points one degree of latitude apart on the same meridian, c ≈ 0.0174533 and the result
        // is about 111,195 m.
        double a = Math.sin(delta_phi / 2) * Math.sin(delta_phi / 2) + Math.cos(phi1) * Math.cos(phi2)
                * Math.sin(delta_lambda / 2) * Math.sin(delta_lambda / 2);
        double c = 2 * Math.asin(Math.sqrt(a));

        // earth's mean radius in meters
        long distance = (long) (6371010 * c);

        return distance;

    }

    private static double toRad(double a) {
        return Math.PI * a / 180;
    }

    @Override
    public String toString() {
        return "Location " + " [" + "] (" + latitude + "/" + longitude + " at " + address + ")";
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj instanceof ModelLocation) {
            ModelLocation other = (ModelLocation) obj;
            // Only the coordinates decide equality. Address and label are ignored, so hashCode
            // must use the same two fields.
            result = Misc.equals(longitude, other.longitude) && Misc.equals(latitude, other.latitude);
        }
        return result;
    }

    @Override
    public int hashCode() {
        int prime = 31;
        int result = 1;
        result = prime * result + Misc.hashCode(latitude);
        result = prime * result + Misc.hashCode(longitude);
        return result;
    }

    @Override
    public int compareTo(ModelLocation another) {
        // Orders by address text through the inherited compareTo helper, independent of the
        // coordinate-based equals.
        return compareTo(address, another.address);
    }

    public boolean isConsideredSameLocation(ModelLocation another) {
        // Uses the same 10 m threshold as removeDuplicates.
        return getDistanceInMeter(another) < 10;
    }

    public ModelWayPoint toWayPoint() {
        ModelWayPoint result = new ModelWayPoint();
        result.latitude = latitude;
        result.longitude = longitude;
        // The text is chosen in this order: address, then label, then "lat,lon" built from the
        // coordinates when both are blank.
        String compareAddress = address;
        if (compareAddress == null || "".equals(compareAddress.trim())) {
            if (label != null && !"".equals(label.trim())) {
                compareAddress = label;
            } else {
                compareAddress = Double.toString(result.latitude) + "," + Double.toString(result.longitude);
            }
        }
        // Splits at the first comma only. For example, "Main St 5, 10115 Berlin" gives street
        // "Main St 5" and zipCity "10115 Berlin". Text without a comma fills only street.
        List<String> addressParts = getAddressParts(compareAddress);
        result.street = addressParts.get(0);
        if (addressParts.size() > 1) {
            result.zipCity = addressParts.get(1);
        }

        result.city = city;
        // When city is empty, it is taken from zipCity with the postcode removed. For example, zip
        // "10115" turns "10115 Berlin" into "Berlin".
        if (result.city == null || result.city.equals("")) {
            result.city = result.zipCity;
            if (zip != null && result.city != null && result.city.contains(zip)) {
                result.city = result.city.replace(zip, "").trim();
            }
        }

        result.comment = comment;
        // The stored address is the chosen text, which may be the label or the coordinate string,
        // not necessarily the original address.
        result.address = compareAddress;
        return result;
    }

    private List<String> getAddressParts(String address) {
        // Always returns one or two trimmed parts. Further commas stay inside the second part.
        int indexOfFirstComma = address.indexOf(",");
        List<String> result = new ArrayList<String>();
        if (indexOfFirstComma != -1) {
            result.add(address.substring(0, indexOfFirstComma).trim());
            result.add(address.substring(indexOfFirstComma + 1).trim());
        } else {
            result.add(address);
        }

        return result;
    }

    public ModelPOI getTempPOI() {
        ModelPOI tempPoi = new ModelPOI();
        // The id -1 marks a POI that was not loaded with a real id. The location field refers to
        // this same instance, so later changes to it show through the POI.
        tempPoi.id = -1L;
        tempPoi.shortName = city;
        tempPoi.type = ModelPOI.POIType.USER;
        tempPoi.location = this;
        return tempPoi;
    }
}
