// Stand-in for the "MultipleContactsPicker" library's com.reptilemobile.MultipleContactsPicker.ContactData
// (not served on Maven Central), with the field names the app reads: one e-mail row of a contact.
package com.reptilemobile.MultipleContactsPicker;

import android.os.Parcel;
import android.os.Parcelable;

public class ContactData implements Parcelable {
    /** How many rows are checked at the moment. */
    public static int a;
    /** Contact id. */
    public String b;
    /** Given name ("---" when none). */
    public String c;
    /** Family name. */
    public String d;
    /** Display name. */
    public String e;
    /** Label of the e-mail type, e.g. "Home". */
    public String f;
    /** E-mail address. */
    public String g;
    /** Checked. */
    public boolean h;

    public ContactData() {
    }

    ContactData(Parcel in) {
        b = in.readString();
        c = in.readString();
        d = in.readString();
        e = in.readString();
        f = in.readString();
        g = in.readString();
        h = in.readInt() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(b);
        out.writeString(c);
        out.writeString(d);
        out.writeString(e);
        out.writeString(f);
        out.writeString(g);
        out.writeInt(h ? 1 : 0);
    }

    public static final Parcelable.Creator<ContactData> CREATOR = new Parcelable.Creator<ContactData>() {
        @Override
        public ContactData createFromParcel(Parcel in) {
            return new ContactData(in);
        }

        @Override
        public ContactData[] newArray(int size) {
            return new ContactData[size];
        }
    };
}
