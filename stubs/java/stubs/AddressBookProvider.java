/*
 * Device stand-in: the phone's address book. Robolectric has no contacts provider, so a run
 * registers this one for ContactsContract.AUTHORITY, e.g.
 * Robolectric.setupContentProvider(AddressBookProvider.class, ContactsContract.AUTHORITY), and
 * fills it with add(name, number). Each contact has one number, so a contact's id and its phone
 * row's id are the same. The rows are static: they outlive a test, so tests call clear() first.
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AddressBookProvider extends ContentProvider {

    /** Columns of a phone row (Phone.CONTENT_URI): _id, contact_id, display_name, data1, data2, mimetype. */
    private static final String[] PHONE_COLUMNS = {Phone._ID, Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER,
            Phone.TYPE, Phone.MIMETYPE};
    /** Columns of a contact row (Contacts.CONTENT_URI). */
    private static final String[] CONTACT_COLUMNS = {ContactsContract.Contacts._ID,
            ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER};

    private static final List<Row> rows = new ArrayList<Row>();
    private static long nextId = 1;
    private static AddressBookProvider current;

    static final class Row {
        final long id;
        final String name;
        final String number;

        Row(long id, String name, String number) {
            this.id = id;
            this.name = name;
            this.number = number;
        }
    }

    static final class NameOrder implements Comparator<Row> {
        @Override
        public int compare(Row a, Row b) {
            return a.name.compareToIgnoreCase(b.name);
        }
    }

    /** Adds a contact with one mobile number and returns its id (also its phone row's _id). */
    public static long add(String name, String number) {
        long id;
        synchronized (rows) {
            id = nextId++;
            rows.add(new Row(id, name, number));
        }
        notifyChanged();
        return id;
    }

    public static void remove(long id) {
        synchronized (rows) {
            for (int i = rows.size() - 1; i >= 0; i--) {
                if (rows.get(i).id == id) {
                    rows.remove(i);
                }
            }
        }
        notifyChanged();
    }

    /** Empties the book and starts ids at 1 again. */
    public static void clear() {
        synchronized (rows) {
            rows.clear();
            nextId = 1;
        }
        notifyChanged();
    }

    /** Tells observers of the contacts and of the phone rows, as the real provider does. */
    private static void notifyChanged() {
        AddressBookProvider provider = current;
        Context context = provider == null ? null : provider.getContext();
        if (context != null) {
            context.getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
            context.getContentResolver().notifyChange(Phone.CONTENT_URI, null);
        }
    }

    @Override
    public boolean onCreate() {
        current = this;
        return true;
    }

    /**
     * Answers content://com.android.contacts/data/phones[/ID] and .../contacts[/ID]. Selection is
     * not supported (the app sends none); a sort order naming display_name sorts by name, otherwise
     * rows come in the order they were added.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> path = uri.getPathSegments();
        boolean phones = path.size() >= 2 && path.get(0).equals("data") && path.get(1).equals("phones");
        boolean contacts = path.size() >= 1 && path.get(0).equals("contacts");
        int idAt = phones ? 2 : 1;
        if (!phones && !contacts || path.size() > idAt + 1) {
            return null;
        }
        String[] columns = projection != null ? projection : phones ? PHONE_COLUMNS : CONTACT_COLUMNS;
        List<Row> found = new ArrayList<Row>();
        synchronized (rows) {
            for (Row row : rows) {
                if (path.size() == idAt || path.get(idAt).equals(String.valueOf(row.id))) {
                    found.add(row);
                }
            }
        }
        // Any sort order that mentions display_name sorts by name alone, case-insensitively, and
        // is reversed if it contains desc; the real provider applies the whole ORDER BY clause.
        if (sortOrder != null && sortOrder.toLowerCase().contains("display_name")) {
            Collections.sort(found, new NameOrder());
            if (sortOrder.toLowerCase().contains("desc")) {
                Collections.reverse(found);
            }
        }
        MatrixCursor cursor = new MatrixCursor(columns);
        for (Row row : found) {
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                values[i] = value(row, columns[i]);
            }
            cursor.addRow(values);
        }
        if (getContext() != null) {
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return cursor;
    }

    private static Object value(Row row, String column) {
        if (column.equals(Phone._ID) || column.equals(Phone.CONTACT_ID)) {
            return row.id;
        } else if (column.equals(Phone.DISPLAY_NAME)) {
            return row.name;
        } else if (column.equals(Phone.NUMBER)) {
            return row.number;
        } else if (column.equals(Phone.TYPE)) {
            // Every number reads as mobile; the real provider returns the type stored with each
            // number.
            return Phone.TYPE_MOBILE;
        } else if (column.equals(Phone.MIMETYPE)) {
            return Phone.CONTENT_ITEM_TYPE;
        } else if (column.equals(ContactsContract.Contacts.HAS_PHONE_NUMBER)) {
            return 1;
        }
        return null;
    }

    @Override
    public String getType(Uri uri) {
        List<String> path = uri.getPathSegments();
        boolean phones = path.size() >= 2 && path.get(0).equals("data");
        boolean one = path.size() == (phones ? 3 : 2);
        if (phones) {
            return one ? Phone.CONTENT_ITEM_TYPE : Phone.CONTENT_TYPE;
        }
        return one ? ContactsContract.Contacts.CONTENT_ITEM_TYPE : ContactsContract.Contacts.CONTENT_TYPE;
    }

    /** The book changes only through add, remove and clear. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Nothing is stored and null is returned, where the real provider inserts the row and
        // returns its uri; delete and update here likewise change nothing and report zero rows.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
