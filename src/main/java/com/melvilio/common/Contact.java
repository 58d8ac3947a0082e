/*
 * Writes and removes the temporary contact through the contacts provider. addContact inserts an
 * empty raw contact, takes its id from the returned URI and attaches a structured-name row and a
 * mobile phone row to it. deleteContact removes raw contacts by primary display name.
 */
package com.melvilio.common;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

/**
 * The temporary contact that a dial saves, so the phone shows its name, and its removal.
 */
public class Contact {
    public static void addContact(String name, String number, Context context) {
        ContentResolver resolver = context.getContentResolver();
        // An empty ContentValues is enough to create the raw contact; its parsed id links both
        // data rows below.
        long rawContactId = ContentUris.parseId(resolver.insert(RawContacts.CONTENT_URI, new ContentValues()));

        ContentValues values = new ContentValues();
        values.put(Data.RAW_CONTACT_ID, rawContactId);
        values.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        values.put(StructuredName.DISPLAY_NAME, name);
        resolver.insert(Data.CONTENT_URI, values);

        // clear() drops the name columns so the phone row carries only its own MIME type and
        // fields.
        values.clear();
        values.put(Data.RAW_CONTACT_ID, rawContactId);
        values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        values.put(Phone.NUMBER, number);
        values.put(Phone.TYPE, Phone.TYPE_MOBILE);
        resolver.insert(Data.CONTENT_URI, values);
    }

    public static void deleteContact(String name, Context context) {
        // Matches on display name alone, so every raw contact with that name is removed, not only
        // the one addContact made.
        context.getContentResolver().delete(RawContacts.CONTENT_URI,
                RawContacts.DISPLAY_NAME_PRIMARY + "=?", new String[]{name});
    }
}
