/*
 * Binds ContactData items to freshly inflated contact_row views for the picker screen, hiding rows
 * that fail the text filter and writing checkbox changes back into each item and the shared static
 * counter ContactData.a before calling the activity's d(). add and addAll write straight to the
 * contacts list given to the constructor, while remove also calls ArrayAdapter.remove.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.reptilemobile.MultipleContactsPicker.ContactData;
import com.reptilemobile.MultipleContactsPicker.ContactPickerActivity;

import java.util.ArrayList;
import java.util.Collection;

public class ContactListAdapter extends ArrayAdapter {
	/**
	 * Empty means every row shows; a new value takes effect only as rows are next rendered.
	 */
	public String filterText = "";
	public ArrayList<ContactData> contacts;

	@Override
	public void add(Object object) {
		addContact((ContactData) object);
	}

	@Override
	public void remove(Object object) {
		removeContact((ContactData) object);
	}

	ContactPickerActivity pickerActivity;

	public ContactListAdapter(ContactPickerActivity pickerActivity,
			ArrayList<ContactData> contacts) {
		super(pickerActivity,
				LibraryResourceIds.PickerLayoutIds.contact_row,
				contacts);
		this.pickerActivity = pickerActivity;
		this.contacts = contacts;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated on each call and convertView is ignored, so no listener from an
		// earlier row stays attached.
		final View contact = pickerActivity.getLayoutInflater().inflate(
				LibraryResourceIds.PickerLayoutIds.contact_row,
				parent, false);

		final ContactData contactData = (ContactData) getItem(position);

		// This writes into the shared ContactData object, so the placeholder stays for later
		// renders; it is set before the filter reads the name.
		if (contactData.c == null) {
			contactData.c = "---";
		}

		boolean contactMatches = true;
		if (filterText.length() > 0) {
			// Case-sensitive substring match on c, d, g or f; with filter "an", a contact whose g
			// is "plant" stays visible.
			contactMatches = (contactData.c.contains(filterText)
					|| contactData.d.contains(filterText)
					|| contactData.g.contains(filterText) || contactData.f
						.contains(filterText));
		}

		TextView tvName = (TextView) contact
				.findViewById(LibraryResourceIds.PickerViewIds.tvName);
		TextView tvData = (TextView) contact
				.findViewById(LibraryResourceIds.PickerViewIds.tvData);
		CheckBox cbSelect = (CheckBox) contact
				.findViewById(LibraryResourceIds.PickerViewIds.cbSelect);
		View llWrapper = contact
				.findViewById(LibraryResourceIds.PickerViewIds.llWrapper);
		View divider = contact
				.findViewById(LibraryResourceIds.PickerViewIds.divider);

		// Rows that do not match the search text are hidden
		if (contactMatches == false) {
			llWrapper.setVisibility(View.GONE);
			divider.setVisibility(View.GONE);
		} else {
			llWrapper.setVisibility(View.VISIBLE);
			divider.setVisibility(View.VISIBLE);
		}

		tvName.setText(contactData.e);
		tvData.setText(contactData.f + " " + contactData.g);
		// Set before the listener is attached, so showing an already checked row does not change
		// the counter.
		cbSelect.setChecked(contactData.h);

		cbSelect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				contactData.h = isChecked;
				// Checking adds one to a; unchecking subtracts one but never goes below zero: from
				// 2 it goes to 1, from 0 it stays 0.
				if (contactData.h)
					ContactData.a += 1;
				else if (ContactData.a > 0)
					ContactData.a -= 1;

				pickerActivity.d();
			}
		});

		return contact;
	}

	@Override
	public void addAll(Collection collection) {
		contacts.addAll(collection);
	}

	public void addContact(ContactData object) {
		// No observer is notified by this call, unlike removeContact, which also goes through
		// ArrayAdapter.remove.
		contacts.add(object);
	}

	public void removeContact(ContactData object) {
		contacts.remove(object);
		super.remove(object);
	}

}
