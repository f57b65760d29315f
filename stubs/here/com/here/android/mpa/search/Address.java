// Stand-in for the HERE SDK: the address of a search result.
package com.here.android.mpa.search;

/**
 * Immutable and set whole through its constructor, whereas the HERE SDK address is filled through
 * setters.
 */
public class Address {
    private final String text;
    private final String street;
    private final String houseNumber;
    private final String postalCode;
    private final String city;
    private final String state;
    private final String countryName;
    private final String countryCode;

    public Address(String text, String street, String houseNumber, String postalCode, String city, String state,
            String countryName, String countryCode) {
        this.text = text;
        this.street = street;
        this.houseNumber = houseNumber;
        this.postalCode = postalCode;
        this.city = city;
        this.state = state;
        this.countryName = countryName;
        this.countryCode = countryCode;
    }

    public String getText() { return text; }
    public String getStreet() { return street; }
    public String getHouseNumber() { return houseNumber; }
    public String getPostalCode() { return postalCode; }
    public String getCity() { return city; }
    public String getState() { return state; }
    public String getCountryName() { return countryName; }
    public String getCountryCode() { return countryCode; }
}
