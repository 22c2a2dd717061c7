// Stand-in for the "MultipleContactsPicker" library's ContactPickerActivity (not served on Maven Central): a
// working multi-select picker over the contacts provider. It lists every contact e-mail row (display name,
// then type label and address), filters them by the text typed in the search box, and "Done" returns the
// checked rows as an ArrayList<ContactData> under "CONTACTS_DATA" with RESULT_OK ("Cancel" or back:
// RESULT_CANCELED). The title shows how many rows are checked.
package com.reptilemobile.MultipleContactsPicker;

import java.util.ArrayList;
import java.util.HashMap;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

public class ContactPickerActivity extends Activity {
    public static final String CONTACTS_DATA = "CONTACTS_DATA";

    private final ArrayList<ContactData> contacts = new ArrayList<ContactData>();
    private final ArrayList<ContactData> shown = new ArrayList<ContactData>();
    private ArrayAdapter<String> adapter;
    private ListView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ContactData.a = 0;
        loadContacts();

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        EditText search = new EditText(this);
        search.setHint(android.R.string.search_go);
        layout.addView(search);
        list = new ListView(this);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, new ArrayList<String>());
        list.setAdapter(adapter);
        layout.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        LinearLayout buttons = new LinearLayout(this);
        Button cancel = new Button(this);
        cancel.setText(android.R.string.cancel);
        Button done = new Button(this);
        done.setText(android.R.string.ok);
        buttons.addView(cancel);
        buttons.addView(done);
        layout.addView(buttons);
        setContentView(layout);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ContactData cd = shown.get(position);
                cd.h = list.isItemChecked(position);
                d();
            }
        });
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            public void afterTextChanged(Editable s) {
                filter(s.toString());
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        done.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ArrayList<ContactData> checked = new ArrayList<ContactData>();
                for (ContactData cd : contacts) if (cd.h) checked.add(cd);
                setResult(RESULT_OK, new Intent().putParcelableArrayListExtra(CONTACTS_DATA, checked));
                finish();
            }
        });
        filter("");
    }

    /** One ContactData per e-mail row, with the contact's given and family names. */
    private void loadContacts() {
        HashMap<String, String[]> names = new HashMap<String, String[]>();
        Cursor n = getContentResolver().query(Data.CONTENT_URI,
                new String[] {Data.CONTACT_ID, StructuredName.GIVEN_NAME, StructuredName.FAMILY_NAME},
                Data.MIMETYPE + "=?", new String[] {StructuredName.CONTENT_ITEM_TYPE}, null);
        if (n != null) {
            while (n.moveToNext()) names.put(n.getString(0), new String[] {n.getString(1), n.getString(2)});
            n.close();
        }
        Cursor c = getContentResolver().query(Email.CONTENT_URI,
                new String[] {Email.CONTACT_ID, Contacts.DISPLAY_NAME, Email.TYPE, Email.LABEL, Email.ADDRESS},
                null, null, Contacts.DISPLAY_NAME);
        if (c == null) return;
        while (c.moveToNext()) {
            ContactData cd = new ContactData();
            cd.b = c.getString(0);
            cd.e = c.getString(1);
            cd.f = String.valueOf(Email.getTypeLabel(getResources(), c.getInt(2), c.getString(3)));
            cd.g = c.getString(4);
            String[] given = names.get(cd.b);
            cd.c = given != null && given[0] != null ? given[0] : (cd.e != null ? cd.e : "---");
            cd.d = given != null && given[1] != null ? given[1] : "";
            if (cd.g != null) contacts.add(cd);
        }
        c.close();
    }

    /** Shows the rows whose names, label or address contain text. */
    void filter(String text) {
        shown.clear();
        adapter.clear();
        for (ContactData cd : contacts) {
            if (text.length() == 0 || (cd.e != null && cd.e.contains(text)) || cd.c.contains(text)
                    || cd.d.contains(text) || cd.f.contains(text) || cd.g.contains(text)) {
                shown.add(cd);
                adapter.add(cd.e + "\n" + cd.f + " " + cd.g);
            }
        }
        adapter.notifyDataSetChanged();
        for (int i = 0; i < shown.size(); i++) list.setItemChecked(i, shown.get(i).h);
        d();
    }

    /** Counts the checked rows into ContactData.a and shows the count in the title. */
    public void d() {
        int count = 0;
        for (ContactData cd : contacts) if (cd.h) count++;
        ContactData.a = count;
        setTitle(count + " \u2713");
    }
}
