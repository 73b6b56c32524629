/*
 * Holds inserted rows in memory and their bytes in temp files named by row id, so tests can read
 * back what was saved.
 */
package app.welrolin.mobile;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for Android's MediaStore provider (authority "media"), which Robolectric lacks: it keeps
 * each inserted row's values and the bytes written to it, with just what WelrolinGalleryPlugin.write calls.
 */
public class Gallery extends ContentProvider {
	final Map<Uri, ContentValues> rows = new LinkedHashMap<>();
	private File dir;
	private long next;

	@Override
	public boolean onCreate() {
		try {
			dir = Files.createTempDirectory("gallery").toFile();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public Uri insert(Uri collection, ContentValues values) {
		Uri row = ContentUris.withAppendedId(collection, ++next);
		rows.put(row, new ContentValues(values));
		return row;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri row, String mode) throws FileNotFoundException {
		if (!rows.containsKey(row)) throw new FileNotFoundException(row.toString());
		return ParcelFileDescriptor.open(file(row), ParcelFileDescriptor.parseMode(mode));
	}

	@Override
	public int update(Uri row, ContentValues values, String where, String[] args) {
		if (!rows.containsKey(row)) return 0;
		rows.get(row).putAll(values);
		return 1;
	}

	@Override
	public int delete(Uri row, String where, String[] args) {
		file(row).delete();
		return rows.remove(row) == null ? 0 : 1;
	}

	byte[] bytes(Uri row) throws Exception {
		return Files.readAllBytes(file(row).toPath());
	}

	private File file(Uri row) {
		return new File(dir, String.valueOf(ContentUris.parseId(row)));
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String where, String[] args, String order) { return null; }

	@Override
	public String getType(Uri uri) { return null; }
}
