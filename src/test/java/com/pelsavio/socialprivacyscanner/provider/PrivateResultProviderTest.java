/*
 * Exercises the private-result content provider through the application's content resolver. The
 * tests cover insert, query, update and delete on the list URI and on item URIs, the MIME type
 * reported for each kind of URI, and the errors raised for URIs the provider does not match. Rows
 * hold a single content column, which contentOf reads back. The first insert is expected to get id
 * 1, so the table starts empty in each test.
 */
package com.pelsavio.socialprivacyscanner.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrivateResultProviderTest {
	private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
	private final Uri list = PrivateResultMetaData.CONTENT_URI;

	private static ContentValues content(String text) {
		ContentValues values = new ContentValues();
		values.put("content", text);
		return values;
	}

	/**
	 * Returns null when the URI matches no row, which is how a deleted item shows. The cursor is
	 * closed even if reading it throws.
	 */
	private String contentOf(Uri uri) {
		Cursor c = resolver.query(uri, null, null, null, null);
		try {
			return c.moveToFirst() ? c.getString(c.getColumnIndex("content")) : null;
		} finally {
			c.close();
		}
	}

	@Test
	public void insertQueryUpdateDelete() {
		Uri first = resolver.insert(list, content("one"));
		Uri second = resolver.insert(list, content("two"));
		assertEquals(1, ContentUris.parseId(first));
		assertEquals("two", contentOf(second));

		assertEquals(1, resolver.update(second, content("three"), null, null));
		assertEquals("three", contentOf(second));
		assertEquals("one", contentOf(first));
		// An update on the list URI with no selection changes every row. It counts two and
		// rewrites the first row too.
		assertEquals(2, resolver.update(list, content("all"), null, null));
		assertEquals("all", contentOf(first));

		assertEquals(1, resolver.delete(first, null, null));
		assertEquals(null, contentOf(first));
		// The first row is already deleted and only the second remains, so deleting through the
		// list URI removes exactly one row.
		assertEquals(1, resolver.delete(list, null, null));
		Cursor c = resolver.query(list, null, null, null, null);
		assertFalse(c.moveToFirst());
		c.close();
	}

	@Test
	public void getTypeTellsListFromItem() {
		// The list URI reports the dir type, and an item URI reports the item type with the same
		// subtype.
		assertEquals("vnd.android.cursor.dir/vnd.fpsa.private", resolver.getType(list));
		assertEquals("vnd.android.cursor.item/vnd.fpsa.private",
				resolver.getType(ContentUris.withAppendedId(list, 1)));
	}

	@Test
	public void unknownUriIsRefused() {
		Uri unknown = Uri.parse("content://" + PrivateResultMetaData.PRIVATE + "/other");
		try {
			// Insert is accepted only on the list URI. An item URI is refused with the same
			// Unknown URI message as an unmatched path.
			resolver.insert(ContentUris.withAppendedId(list, 1), content("x"));
			fail("insert on an item URI");
		} catch (IllegalArgumentException expected) {
			assertTrue(expected.getMessage().contains("Unknown URI"));
		}
		// Each call runs in its own try block, so every operation is checked against the unknown
		// URI separately.
		for (Runnable call : new Runnable[] {
				() -> resolver.query(unknown, null, null, null, null),
				() -> resolver.update(unknown, content("x"), null, null),
				() -> resolver.delete(unknown, null, null) }) {
			try {
				call.run();
				fail("unknown URI accepted");
			} catch (IllegalArgumentException expected) {
				assertTrue(expected.getMessage().contains("Unknown URI"));
			}
		}
	}
}
