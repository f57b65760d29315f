/*
 * Turns raw support-contact strings into typed contacts: createModelSupportContact keeps the raw
 * text, strips a trailing bracketed note into data and classifies data as email, phone or other.
 * parse reads one JSON string value and sends it down the same path. removeIrrelevantPhoneEntries
 * then prunes a contact list in place, dropping phone contacts that match none of the country
 * entries, but only when at least one phone contact does match.
 */
package com.sap.twogoandroid.model;

import android.content.Context;
import android.telephony.PhoneNumberUtils;
import android.util.JsonReader;

import com.sap.android.util.logging.Logger;
import com.sap.android.util.os.PhoneServices;
import com.sap.twogoandroid.misc.Misc;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ModelSupportContact implements Serializable {
    private static final long serialVersionUID = 1L;

    public ContactType type;
    public String      contact;
    public String      data;

    public enum ContactType { EMAIL, PHONE, OTHER };


    public static ModelSupportContact createModelSupportContact(String raw) {
        ModelSupportContact c = null;
        // Null or empty input yields null rather than a contact.
        if (raw != null && !"".equals(raw)) {
            c = new ModelSupportContact();
            c.contact = raw;
            c.data = removeAdditionalInformationInBrackets(raw);
            c.type = getContactType(c.data);
        }

        return(c);
    }


    // ----------------------------------------------------------------
    // JSON parsing
    // ----------------------------------------------------------------

    public static ModelSupportContact parse(JsonReader reader, Model model)  throws IOException {
        ModelSupportContact sp = null;

        if (reader != null) {
            sp = createModelSupportContact(reader.nextString());
        }

        return(sp);
    }


    public static ContactType getContactType(String s) {
        ContactType type = ContactType.OTHER;

        // A null string stays OTHER; any @ makes it EMAIL before the phone check is tried.
        if (s == null) {
        }
        else if (s.contains("@")) {
            type = ContactType.EMAIL;
        }
        else if (PhoneNumberUtils.isWellFormedSmsAddress(s)) {
            type = ContactType.PHONE;
        }

        return(type);
    }


    /**
     * Removes a trailing bracketed note, e.g. "[[NUMBER]] ([[Additional data]])" becomes "[[NUMBER]]".
     */
    private static String removeAdditionalInformationInBrackets(String raw) {

        // Uses the last opening bracket and the first closing bracket after it, and drops
        // everything from that opening bracket on; e.g. "123 (office) x" gives "123", while "123
        // (office" with no closing bracket is only trimmed.
        int lastIndexOfA = raw.lastIndexOf("(");
        if (lastIndexOfA != -1) {
            int lastIndexOfB = raw.indexOf(")", lastIndexOfA);
            if (lastIndexOfB != -1) {
                return(raw.substring(0, lastIndexOfA).trim());
            }
        }
        return(raw.trim());
    }


    public static void removeIrrelevantPhoneEntries(Context context, List<ModelSupportContact> supportContacts) {
        // A phone contact is relevant when Misc.getValidPhoneNumber returns a number starting with
        // any entry of countryIds.
        List<String> countryIds = PhoneServices.getCountryISOs(context);
        // Nothing is removed when either list is null or empty.
        if (supportContacts != null && !supportContacts.isEmpty() && countryIds != null && !countryIds.isEmpty()) {
            List<ModelSupportContact> toBeRemoved = new ArrayList<>(supportContacts.size());
            boolean foundPhoneNumber = false;
            for (ModelSupportContact sc : supportContacts) {
                if (sc.type == ContactType.PHONE) {
                    boolean currentPhoneNumberRelevant = false;
                    for (String country : countryIds) {
                        String validPhoneNumber = Misc.getValidPhoneNumber(context, sc.data);

                        if (validPhoneNumber != null && validPhoneNumber.startsWith(country)) {
                            currentPhoneNumberRelevant = true;
                        }
                    }
                    if (currentPhoneNumberRelevant) {
                        foundPhoneNumber = true;
                    }
                    else {
                        toBeRemoved.add(sc);
                    }
                }
            }
            // Removal waits until the loop ends because removing from supportContacts while
            // iterating it would throw ConcurrentModificationException on standard lists; if no
            // phone contact matched, all of them are kept.
            if (foundPhoneNumber) {
                for (ModelSupportContact sc : toBeRemoved) {
                    // remove matches by equals, which this class does not override, so the exact
                    // collected instances are removed.
                    supportContacts.remove(sc);
                }
            }
        }
    }


    public void log() {
        Logger.d(this.getClass(), toString());
    }


    @Override
    public String toString() {

        return("Support " + contact + ")");
    }
}
