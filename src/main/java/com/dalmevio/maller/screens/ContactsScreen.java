/*
 * Reads phone numbers from the device contacts provider into an in-memory list. As the search text
 * changes, that list is filtered into an ArrayAdapter. On API 23 and above, the view asks for
 * READ_CONTACTS, and onResume loads the list once access is granted; loaded prevents a second
 * read. A tapped row goes to ProfileContainerFragment when that is the parent fragment, and
 * otherwise the screen just goes back.
 */
package com.dalmevio.maller.screens;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmevio.maller.MainActivity;
import com.dalmevio.maller.R;
import com.dalmevio.maller.data.ContactObject;
import com.dalmevio.maller.screens.containers.ProfileContainerFragment;
import com.dalmevio.maller.utils.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The phone's contacts that have a phone number, one row per number, with a filter by name or
 * number. A picked contact goes to the profile tab's container, which closes this screen and hands
 * the contact to the SMS screen below it.
 */
public class ContactsScreen extends BaseFragmentScreen {

    private static final String TAG = ContactsScreen.class.getSimpleName();
    /**
     * Request code sent with the contacts permission request.
     */
    private static final int REQUEST_READ_CONTACTS = 1002;

    /**
     * The full list as read; the adapter holds only the rows that match the filter.
     */
    private final List<ContactObject> contacts = new ArrayList<ContactObject>();
    /**
     * Set only after a query finishes without SecurityException, so a failed read is tried again
     * on the next resume.
     */
    private boolean loaded;
    private ContactsAdapter adapter;
    private EditText searchEdit;
    private TextView emptyText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View baseContainer = getBaseContainer(inflater);
        initClear();
        showHeaderText(getString(R.string.from_contacts));
        showLeftButton(R.drawable.back_button, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                getActivity().onBackPressed();
            }
        });

        View screen = inflater.inflate(R.layout.contacts_screen, getScreenContainer(), false);
        getScreenContainer().addView(screen);
        emptyText = (TextView) screen.findViewById(R.id.contactsEmpty);
        ListView listView = (ListView) screen.findViewById(R.id.contactsList);
        listView.setEmptyView(emptyText);
        adapter = new ContactsAdapter(getActivity());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                pick(adapter.getItem(position));
            }
        });
        searchEdit = (EditText) screen.findViewById(R.id.contactsSearch);
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                showContacts();
            }
        });

        // Asks only when nothing is loaded and access is missing. The SDK check guards
        // requestPermissions, which exists only from API 23.
        if (!loaded && !canReadContacts() && Build.VERSION.SDK_INT >= 23) {
            getActivity().requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, REQUEST_READ_CONTACTS);
        }
        // Also sets the empty-state text before any contacts are loaded.
        showContacts();
        return baseContainer;
    }

    /** Reads the contacts once they may be read: on the first showing, or after the user allowed it. */
    @Override
    public void onResume() {
        super.onResume();
        // onResume runs again after the permission dialog closes, which is when a newly granted
        // permission gets its first read.
        if (!loaded && canReadContacts()) {
            loadContacts();
            showContacts();
        }
    }

    @Override
    public void setData(Bundle bundle) {
    }

    private boolean canReadContacts() {
        // Below API 23 the permission is granted at install time, so it counts as allowed.
        return Build.VERSION.SDK_INT < 23
                || getActivity().checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
    }

    private void loadContacts() {
        contacts.clear();
        String[] projection = {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER};
        Cursor cursor = null;
        try {
            // Rows are sorted by display name, one row per phone number, so a contact with two
            // numbers shows twice.
            cursor = getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    projection, null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
            while (cursor != null && cursor.moveToNext()) {
                // Column indexes follow the projection: 0 is the name and 1 is the number.
                String phone = cursor.getString(1);
                // Blank numbers are skipped, and numbers are stored trimmed.
                if (phone != null && phone.trim().length() > 0) {
                    contacts.add(new ContactObject().setName(cursor.getString(0)).setPhone(phone.trim()));
                }
            }
            loaded = true;
        } catch (SecurityException e) {
            Logger.e(TAG, e);
        } finally {
            if (cursor != null) {
                // The cursor is closed on every path, including after a SecurityException.
                cursor.close();
            }
        }
    }

    /** Fills the list with the contacts that match the search text. */
    private void showContacts() {
        // Example: the filter "+7 (912)" gives digits "7912". A contact matches if its lowercased
        // name holds the whole filter, or if its number with non-digits removed holds "7912". A
        // filter with no digits matches by name only, and an empty filter matches all.
        String filter = searchEdit.getText().toString().trim().toLowerCase(Locale.getDefault());
        String digits = filter.replaceAll("[^0-9]", "");
        adapter.clear();
        for (ContactObject contact : contacts) {
            // A contact with no name gets an empty string, so it can match only by number.
            String name = contact.getName() == null ? "" : contact.getName().toLowerCase(Locale.getDefault());
            if (filter.length() == 0 || name.contains(filter)
                    || (digits.length() > 0 && contact.getPhone().replaceAll("[^0-9]", "").contains(digits))) {
                adapter.add(contact);
            }
        }
        // The empty view says one of three things: no access, no contacts on the phone, or nothing
        // matching the filter.
        emptyText.setText(!loaded && !canReadContacts() ? R.string.contacts_no_access
                : contacts.isEmpty() ? R.string.contacts_empty : R.string.list_empty);
    }

    private void pick(ContactObject contact) {
        hideKeyboard();
        Fragment parent = getParentFragment();
        // Only the profile container can take the contact; under any other parent the screen just
        // goes back.
        if (parent instanceof ProfileContainerFragment) {
            ((ProfileContainerFragment) parent).setContact(contact);
        } else {
            ((MainActivity) getActivity()).back();
        }
    }

    private void hideKeyboard() {
        if (searchEdit != null && getActivity() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
        }
    }

    /**
     * Starts with its own empty list, which showContacts clears and fills on each change.
     */
    private static class ContactsAdapter extends ArrayAdapter<ContactObject> {

        private final LayoutInflater inflater;

        ContactsAdapter(Context context) {
            super(context, 0, new ArrayList<ContactObject>());
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row view when the list offers one.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_contact, parent, false);
            }
            ContactObject contact = getItem(position);
            ((TextView) convertView.findViewById(R.id.contactName)).setText(contact.getName());
            ((TextView) convertView.findViewById(R.id.contactPhone)).setText(contact.getPhone());
            return convertView;
        }
    }
}
