// Stand-in for the HERE SDK: the address fields of a place.
package com.here.android.mpa.mapping;

import java.util.EnumMap;

public class LocationInfo {
    private final EnumMap<Field, String> fields = new EnumMap<Field, String>(Field.class);

    public LocationInfo(java.util.Map<Field, String> fields) {
        this.fields.putAll(fields);
    }

    public boolean hasField(Field field) { return fields.containsKey(field); }

    public String getField(Field field) { return fields.get(field); }

    public enum Field {
        LOCATION_TEXT, ADDR_CITY_NAME, ADDR_COUNTRY_NAME, ADDR_COUNTRY_CODE, ADDR_HOUSE_NUMBER,
        ADDR_STATE_NAME, ADDR_STREET_NAME, ADDR_POSTAL_CODE
    }
}
