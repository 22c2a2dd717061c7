/*
 * Looks up a contact through ContactsContract, either by an e-mail address or by a contact URI
 * returned from a picker, and fills a ContactInfo. Both paths find the contact id first and then
 * load the photo through the shared loadPhoto. Each path returns null when its inputs are null or
 * no row matches.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;

import java.io.InputStream;

/**
 * Reads a contact's name, e-mail address and photo from the contacts provider.
 */
public class ContactLookup {

	public static class ContactInfo {
		public String name;
		public String email;
		public Bitmap photo;
	}

	/** The contact owning the given e-mail address, or null when no contact has it. */
	public static ContactInfo loadContactByEmail(String email, ContentResolver cr) {
		if (email == null || cr == null) return null;
		// Exact match on the address; if several contacts share it, the first row returned is
		// used.
		Cursor c = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
				new String[]{ContactsContract.CommonDataKinds.Email.CONTACT_ID, ContactsContract.Contacts.DISPLAY_NAME},
				ContactsContract.CommonDataKinds.Email.ADDRESS + "=?", new String[]{email}, null);
		if (c == null) return null;
		try {
			if (!c.moveToFirst()) return null;
			ContactInfo ci = new ContactInfo();
			// The id and name come from the same Email row, because the projection joins the
			// contact's display name.
			long id = c.getLong(0);
			ci.name = c.getString(1);
			ci.email = email;
			ci.photo = loadPhoto(id, cr);
			return ci;
		} finally {
			c.close();
		}
	}

	/** The contact a picker returned (a contacts URI): its name, first e-mail address and photo; null if not found. */
	public static ContactInfo loadContactByUri(Uri contactUri, ContentResolver cr) {
		if (contactUri == null || cr == null) return null;
		Cursor c = cr.query(contactUri, new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME}, null, null, null);
		if (c == null) return null;
		// The name is read and the cursor closed before the e-mail query opens a second cursor.
		ContactInfo ci = new ContactInfo();
		long id;
		try {
			if (!c.moveToFirst()) return null;
			id = c.getLong(0);
			ci.name = c.getString(1);
		} finally {
			c.close();
		}
		// Only the first address is kept; a contact with none ends up with a null email.
		Cursor e = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
				new String[]{ContactsContract.CommonDataKinds.Email.ADDRESS},
				ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=?", new String[]{String.valueOf(id)}, null);
		if (e != null) {
			try {
				if (e.moveToFirst()) ci.email = e.getString(0);
			} finally {
				e.close();
			}
		}
		ci.photo = loadPhoto(id, cr);
		return ci;
	}

	/**
	 * Returns null if the contact has no photo or if opening or decoding the photo throws.
	 */
	private static Bitmap loadPhoto(long contactId, ContentResolver cr) {
		try {
			InputStream in = ContactsContract.Contacts.openContactPhotoInputStream(cr,
					ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId));
			if (in == null) return null;
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (Exception ex) {
			return null;
		}
	}
}
