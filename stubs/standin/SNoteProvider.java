/*
 * Stand-in for the S Note app's provider (com.samsung.android.provider.snote2, or com.infraware.provider.SNoteProvider
 * when the app's provider package is installed), on the shared SQLite stand-in: fileMgr (notes), fileMgrDetail (a
 * note's components, keyed by snb_id), appInfo (one row, AppName). A note is a zip file at its syncpath (or path) in
 * this phone's storage folder, one entry per component, named by the component's detail path. The user's app writes a
 * component by giving its detail row a `content`; a query of fileMgrDetail without projection shows each component's
 * content read from the note file. URIs of another authority are refused, as a real provider refuses them.
 * openFile commands (mode ignored; query parameters filename, privatekey, json), as the sync adapter calls them:
 * deleteTMPALL empties the work area; openSNB/openSPD unpacks note `filename` into the work area of `privatekey` and
 * marks the detail rows whose component checksum (MD5) changed dirty; fileMgrDetail opens component `filename` there
 * read-write; deleteDETAIL deletes it there; createSNB/createSPD packs the work files of json's FILEDETAIL paths into the
 * note file at json's FILES syncpath (or path); deleteTMP drops the work area of `privatekey`.
 */
package standin;

import static java.nio.charset.StandardCharsets.UTF_8;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class SNoteProvider extends SqliteProvider {

    private String authority;
    private File notes;
    private File work;

    /** The detail rows' column naming their note. */
    protected String fk() {
        return "snb_id";
    }

    @Override
    protected String[] schema() {
        return new String[] {
            "CREATE TABLE fileMgr (_id INTEGER PRIMARY KEY AUTOINCREMENT, path TEXT, name TEXT, syncpath TEXT,"
                + " syncname TEXT, GoogleId TEXT, EvernoteId TEXT, ModifiedTime INTEGER, FileSize INTEGER, IsLocked INTEGER,"
                + " HasFavorites INTEGER, HasVoiceRecord INTEGER, HasTag INTEGER, TemplateType INTEGER, CoverType INTEGER,"
                + " FolderPath TEXT, IsFolder INTEGER DEFAULT 0, ChildFolderCount INTEGER, InnerNoteCount INTEGER,"
                + " account_name TEXT, account_type TEXT, content TEXT, Tag_Content TEXT, sync1 TEXT, sync2 TEXT, sync3 TEXT,"
                + " sync4 TEXT, dirty INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0)",
            "CREATE TABLE fileMgrDetail (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + fk() + " INTEGER, path TEXT,"
                + " checksum TEXT, dirty INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0)",
            "CREATE TABLE appInfo (_id INTEGER PRIMARY KEY AUTOINCREMENT, AppName TEXT)",
            "INSERT INTO appInfo (AppName) VALUES ('SNOTE')"
        };
    }

    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        authority = info.authority;
        super.attachInfo(context, info);
    }

    @Override
    public boolean onCreate() {
        File root = new File(getContext().getCacheDir(), authority + "-" + System.nanoTime());
        notes = new File(root, "storage");
        work = new File(root, "work");
        return super.onCreate();
    }

    @Override
    protected Target target(Uri uri, String where, String[] args) {
        if (!authority.equals(uri.getAuthority())) {
            throw new SecurityException(uri + " is not of " + authority);
        }
        return super.target(uri, where, args);
    }

    private static boolean detail(Uri uri) {
        return "fileMgrDetail".equals(uri.getPathSegments().get(0));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        Cursor c = super.query(uri, projection, selection, args, sortOrder);
        if (projection != null || !detail(uri)) {
            return c;
        }
        String[] cols = Arrays.copyOf(c.getColumnNames(), c.getColumnCount() + 1);
        cols[cols.length - 1] = "content";
        MatrixCursor out = new MatrixCursor(cols);
        while (c.moveToNext()) {
            Object[] row = new Object[cols.length];
            for (int i = 0; i < c.getColumnCount(); i++) {
                row[i] = c.getType(i) == Cursor.FIELD_TYPE_INTEGER ? (Object) c.getLong(i) : c.getString(i);
            }
            File note = noteFile(c.getLong(c.getColumnIndex(fk())));
            byte[] part = note == null || !note.isFile() ? null : unzip(note).get(c.getString(c.getColumnIndex("path")));
            row[cols.length - 1] = part == null ? null : new String(part, UTF_8);
            out.addRow(row);
        }
        c.close();
        return out;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        values = new ContentValues(values);
        Object content = values.get("content");
        values.remove("content");
        Uri row = super.insert(uri, values);
        if (content != null && detail(uri)) {
            write(ContentUris.parseId(row), content);
        }
        return row;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        if (!values.containsKey("content") || !detail(uri)) {
            return super.update(uri, values, selection, args);
        }
        values = new ContentValues(values);
        Object content = values.get("content");
        values.remove("content");
        Target t = target(uri, selection, args);
        List<Long> ids = new ArrayList<>();
        try (Cursor c = db.query(t.table, new String[] {"_id"}, t.where, t.args, null, null, null)) {
            while (c.moveToNext()) {
                ids.add(c.getLong(0));
            }
        }
        int n = super.update(uri, values, selection, args);
        for (long id : ids) {
            write(id, content);
        }
        return n;
    }

    /** The user's app saves a component into its note file; the note becomes dirty. */
    private void write(long detailId, Object content) {
        try (Cursor c = db.query("fileMgrDetail", new String[] {fk(), "path"}, "_id = " + detailId, null, null, null, null)) {
            File note = c.moveToFirst() ? noteFile(c.getLong(0)) : null;
            if (note == null) {
                return;
            }
            Map<String, byte[]> parts = note.exists() ? unzip(note) : new LinkedHashMap<>();
            parts.put(c.getString(1), content instanceof byte[] ? (byte[]) content : content.toString().getBytes(UTF_8));
            zip(note, parts);
            db.execSQL("UPDATE fileMgr SET dirty = 1 WHERE _id = " + c.getLong(0));
        }
    }

    /** The note file of a fileMgr row, or null. */
    private File noteFile(long noteId) {
        try (Cursor c = db.query("fileMgr", new String[] {"COALESCE(syncpath, path)"}, "_id = " + noteId, null, null,
                null, null)) {
            return c.moveToFirst() && !c.isNull(0) ? new File(notes, c.getString(0)) : null;
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        target(uri, null, null);
        String name = uri.getQueryParameter("filename");
        File dir = new File(work, String.valueOf(uri.getQueryParameter("privatekey")));
        try {
            switch (uri.getLastPathSegment()) {
                case "deleteTMPALL":
                    delete(work);
                    return null;
                case "deleteTMP":
                    delete(dir);
                    return null;
                case "openSNB":
                case "openSPD":
                    unpack(name, dir);
                    return null;
                case "fileMgrDetail":
                    dir.mkdirs();
                    return ParcelFileDescriptor.open(new File(dir, base(name)),
                            ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE);
                case "deleteDETAIL":
                    delete(new File(dir, base(name)));
                    return null;
                case "createSNB":
                case "createSPD":
                    pack(new JSONObject(uri.getQueryParameter("json")), dir);
                    return null;
                default:
                    throw new FileNotFoundException(uri.toString());
            }
        } catch (JSONException | UncheckedIOException e) {
            throw new FileNotFoundException(e.toString());
        }
    }

    /** Unpacks a note into dir and marks its detail rows whose component changed dirty, with the new checksum. */
    private void unpack(String noteFile, File dir) throws FileNotFoundException {
        File note = new File(notes, String.valueOf(noteFile));
        if (!note.isFile()) {
            throw new FileNotFoundException(noteFile);
        }
        Map<String, byte[]> parts = unzip(note);
        delete(dir);
        dir.mkdirs();
        for (Map.Entry<String, byte[]> e : parts.entrySet()) {
            writeFile(new File(dir, base(e.getKey())), e.getValue());
        }
        String rows = "path = ? AND " + fk() + " IN (SELECT _id FROM fileMgr WHERE COALESCE(syncpath, path) = ?)";
        for (Map.Entry<String, byte[]> e : parts.entrySet()) {
            String sum = md5(e.getValue());
            ContentValues v = new ContentValues();
            v.put("checksum", sum);
            v.put("dirty", 1);
            db.update("fileMgrDetail", v, rows + " AND (checksum IS NULL OR checksum != ?)",
                    new String[] {e.getKey(), noteFile, sum});
        }
    }

    /** Packs the work files of the note's components (json FILEDETAIL paths) into its note file. */
    private void pack(JSONObject json, File dir) throws JSONException {
        JSONObject files = json.getJSONObject("FILES");
        JSONArray details = json.getJSONArray("FILEDETAIL");
        Map<String, byte[]> parts = new LinkedHashMap<>();
        for (int i = 0; i < details.length(); i++) {
            String path = details.getJSONObject(i).getString("path");
            try {
                parts.put(path, Files.readAllBytes(new File(dir, base(path)).toPath()));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        zip(new File(notes, files.has("syncpath") ? files.getString("syncpath") : files.getString("path")), parts);
    }

    private static String base(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    private static String md5(byte[] b) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(b)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void delete(File f) {
        File[] kids = f.listFiles();
        for (int i = 0; kids != null && i < kids.length; i++) {
            delete(kids[i]);
        }
        f.delete();
    }

    private static void writeFile(File f, byte[] b) {
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(b);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static Map<String, byte[]> unzip(File f) {
        Map<String, byte[]> parts = new LinkedHashMap<>();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(f))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null;) {
                parts.put(e.getName(), in.readAllBytes());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return parts;
    }

    private static void zip(File f, Map<String, byte[]> parts) {
        f.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f))) {
            for (Map.Entry<String, byte[]> e : parts.entrySet()) {
                out.putNextEntry(new ZipEntry(e.getKey()));
                out.write(e.getValue());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
