// Stand-in for the HERE SDK: a search result place.
package com.here.android.mpa.search;

public class Location {
    private final Address address;

    public Location(Address address) {
        this.address = address;
    }

    public Address getAddress() { return address; }
}
