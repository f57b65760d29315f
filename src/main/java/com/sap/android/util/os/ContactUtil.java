/*
 * Reads contacts from the Android contacts provider into ModelFriend objects, and inserts or
 * deletes contacts tagged with the app's package name. readContacts runs one query over a Data
 * table, either all contacts or the profile's data directory. It groups the name, phone, email and
 * postal rows by contact id into one ModelFriend each, then optionally loads each photo through
 * CameraUtil.ensureMaxSize. addTwoGoContact builds a single batch of a raw contact insert followed
 * by data rows that point back at it, and deleteTwoGoContacts finds those raw contacts again by
 * the same SYNC1 tag.
 */
package com.sap.android.util.os;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Profile;
import android.provider.ContactsContract.RawContacts;

import com.sap.android.util.logging.Logger;
import com.sap.twogoandroid.model.ModelFriend;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads the phone's contacts and keeps the app's own contacts, which are marked by the package
 * name in RawContacts.SYNC1.
 */
public class ContactUtil
{
    // DATA1 is the number, address or display name; DATA2/DATA3 are the given and family name.
    private static final String[] DATA_PROJECTION = { Data.CONTACT_ID, Data.DISPLAY_NAME, Data.MIMETYPE, Data.DATA1, Data.DATA2, Data.DATA3 };

    /**
     * The four placeholders are filled from DATA_MIMETYPES, so adding a row kind needs both a new
     * mime type and another question mark.
     */
    private static final String DATA_SELECTION = Data.MIMETYPE + " IN (?, ?, ?, ?)";

    private static final String[] DATA_MIMETYPES = { StructuredName.CONTENT_ITEM_TYPE, Phone.CONTENT_ITEM_TYPE, Email.CONTENT_ITEM_TYPE, StructuredPostal.CONTENT_ITEM_TYPE };

    /**
     * The owner's own contact (the profile), with its photo scaled down to the given size, or null
     * if there is none.
     */
    public static ModelFriend getContactOfPhone(Context context, int width, int height)
    {
        // The profile is read with images always on, whatever the caller wants for other contacts.
        Collection<ModelFriend> contacts = readContacts(context, Uri.withAppendedPath(Profile.CONTENT_URI, Contacts.Data.CONTENT_DIRECTORY), true, width, height);
        // If the profile rows carry several contact ids, the one met first in cursor order wins,
        // because the LinkedHashMap keeps insertion order.
        return contacts.isEmpty() ? null : contacts.iterator().next();
    }

    public static Collection<ModelFriend> getContacts(Context context, boolean loadImages, int width, int height)
    {
        return readContacts(context, Data.CONTENT_URI, loadImages, width, height);
    }

    private static Collection<ModelFriend> readContacts(Context context, Uri dataUri, boolean loadImages, int width, int height)
    {
        // Keyed by contact id so the many data rows of one contact merge into one ModelFriend,
        // returned in order of first appearance.
        Map<Long, ModelFriend> contacts = new LinkedHashMap<Long, ModelFriend>();
        // A null cursor, for example when the provider is unavailable, simply yields an empty
        // collection.
        Cursor cursor = context.getContentResolver().query(dataUri, DATA_PROJECTION, DATA_SELECTION, DATA_MIMETYPES, null);
        if(cursor != null)
        {
            try
            {
                while(cursor.moveToNext())
                {
                    // Column indexes follow DATA_PROJECTION: 0 contact id, 1 display name, 2 mime
                    // type, 3 DATA1, 4 DATA2, 5 DATA3; reordering the projection breaks them.
                    ModelFriend contact = contacts.get(cursor.getLong(0));
                    if(contact == null)
                    {
                        contact = new ModelFriend();
                        // Kept as a decimal string; the image loop turns it back into a long with
                        // Long.parseLong.
                        contact.id = String.valueOf(cursor.getLong(0));
                        contact.source = ModelFriend.ContactSource.DEVICE;
                        // The display name comes from whichever row of the contact arrives first.
                        contact.displayName = cursor.getString(1);
                        contacts.put(cursor.getLong(0), contact);
                    }
                    String mimeType = cursor.getString(2);
                    String data = cursor.getString(3);
                    // A name row sets first and last name, and a later name row overwrites them.
                    // Other rows with a null DATA1 are skipped. Otherwise a phone row goes to
                    // phones, an email row to emails, and anything else, which the selection
                    // limits to postal rows, goes to addresses. For example, a postal row with
                    // DATA1 "Main St 1" is appended to addresses, and duplicates are kept.
                    if(StructuredName.CONTENT_ITEM_TYPE.equals(mimeType))
                    {
                        contact.firstName = cursor.getString(4);
                        contact.lastName = cursor.getString(5);
                    }
                    else if(data != null)
                    {
                        (Phone.CONTENT_ITEM_TYPE.equals(mimeType) ? contact.phones : Email.CONTENT_ITEM_TYPE.equals(mimeType) ? contact.emails : contact.addresses).add(data);
                    }
                }
            }
            finally
            {
                // Closed in finally so the cursor is released even if reading a row throws.
                cursor.close();
            }
        }
        if(loadImages)
        {
            for(ModelFriend contact : contacts.values())
            {
                // One photo query per contact, made only after the cursor is closed.
                contact.image = loadImage(context, Long.parseLong(contact.id), width, height);
            }
        }
        // This is the map's values view, not a copy.
        return contacts.values();
    }

    private static Drawable loadImage(Context context, long contactId, int width, int height)
    {
        // Asks for the high-resolution photo; a contact without a photo gives a null stream and no
        // image.
        InputStream is = Contacts.openContactPhotoInputStream(context.getContentResolver(), ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId), true);
        if(is == null)
        {
            return null;
        }
        try
        {
            Bitmap bitmap = BitmapFactory.decodeStream(is);
            // decodeStream returns null for data it cannot decode, which leaves the contact
            // without an image.
            return bitmap != null ? new BitmapDrawable(context.getResources(), CameraUtil.ensureMaxSize(bitmap, width, height)) : null;
        }
        finally
        {
            try
            {
                is.close();
            }
            catch(IOException e)
            {
                // A close failure is only logged, since the drawable has already been built.
                Logger.d(ContactUtil.class, "Cannot close contact photo.", e);
            }
        }
    }

    public static void addTwoGoContact(Context context, String displayName, String firstName, String lastName, String formattedAddress, String city, String street, String zip, String phone, String email)
    {
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        // This must stay operation 0, because every data row's back reference points at index 0.
        // Null account type and name make the contact local, and SYNC1 carries the package name
        // that deleteTwoGoContacts matches.
        ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
            .withValue(RawContacts.ACCOUNT_TYPE, null)
            .withValue(RawContacts.ACCOUNT_NAME, null)
            .withValue(RawContacts.SYNC1, context.getPackageName())
            .build());
        ops.add(newData(StructuredName.CONTENT_ITEM_TYPE)
            .withValue(StructuredName.DISPLAY_NAME, displayName)
            .withValue(StructuredName.GIVEN_NAME, firstName)
            .withValue(StructuredName.FAMILY_NAME, lastName)
            .build());
        // The postal row is always added, even when every address field is null.
        ops.add(newData(StructuredPostal.CONTENT_ITEM_TYPE)
            .withValue(StructuredPostal.FORMATTED_ADDRESS, formattedAddress)
            .withValue(StructuredPostal.CITY, city)
            .withValue(StructuredPostal.STREET, street)
            .withValue(StructuredPostal.POSTCODE, zip)
            .withValue(StructuredPostal.TYPE, StructuredPostal.TYPE_OTHER)
            .build());
        // Phone and email rows are optional and are only added when given.
        if(phone != null)
        {
            ops.add(newData(Phone.CONTENT_ITEM_TYPE).withValue(Phone.NUMBER, phone).withValue(Phone.TYPE, Phone.TYPE_MOBILE).build());
        }
        if(email != null)
        {
            ops.add(newData(Email.CONTENT_ITEM_TYPE).withValue(Email.ADDRESS, email).withValue(Email.TYPE, Email.TYPE_WORK).build());
        }
        try
        {
            // Failures of the batch are only logged, so the caller gets no signal that nothing was
            // inserted.
            context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
        }
        catch(Exception e)
        {
            Logger.e(ContactUtil.class, "Cannot add contact " + displayName, e);
        }
    }

    private static ContentProviderOperation.Builder newData(String mimeType)
    {
        // The back reference fills RAW_CONTACT_ID with the id returned by operation 0, the raw
        // contact insert.
        return ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0).withValue(Data.MIMETYPE, mimeType);
    }

    /**
     * Removes the contacts addTwoGoContact created, at once and for good (as a sync adapter).
     */
    public static void deleteTwoGoContacts(Context context)
    {
        Uri uri = RawContacts.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
        // Matches every raw contact whose SYNC1 equals this package name, regardless of account.
        context.getContentResolver().delete(uri, RawContacts.SYNC1 + " = ?", new String[] { context.getPackageName() });
    }
}
