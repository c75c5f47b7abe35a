package testutil;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for another app's content provider (e.g. com.talmefen.db.localboss.providers):
 * <pre>
 * OtherAppProvider p = OtherAppProvider.register("com.talmefen.db.localboss.providers");
 * p.rows.put("/macid", "00:11:22");   // a query of content://authority/macid answers one row, one column
 * </pre>
 * Paths without a row answer an empty cursor; every query's selection and cursor are kept.
 */
public class OtherAppProvider extends ContentProvider {
	public final Map<String, String> rows = new HashMap<String, String>();
	public final List<String> selections = new ArrayList<String>();
	public final List<Cursor> cursors = new ArrayList<Cursor>();

	public static OtherAppProvider register(String authority) {
		return Robolectric.buildContentProvider(OtherAppProvider.class).create(authority).get();
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		MatrixCursor c = new MatrixCursor(new String[] { "value" });
		String value = rows.get(uri.getPath());
		if (value != null) {
			c.addRow(new Object[] { value });
		}
		selections.add(selection);
		cursors.add(c);
		return c;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
