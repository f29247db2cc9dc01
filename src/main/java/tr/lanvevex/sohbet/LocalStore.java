/*
 * Caches chat data in SQLite with two tables. messages keeps each server message as JSON text
 * under its numeric id, and outbox holds messages still waiting to be sent. An outbox row moves
 * from enqueue to fileId once its upload is done, and then either to sent, which deletes it, or to
 * error, which keeps it but marks it failed. clear empties both tables.
 */
package tr.lanvevex.sohbet;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONObject;

/** Mesajlar ve giden kutusu için yerel önbellek. */
public final class LocalStore extends SQLiteOpenHelper {
    public LocalStore(Context context) { super(context, "sohbet.db", null, 1); }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE messages(id INTEGER PRIMARY KEY,json TEXT NOT NULL)");
        database.execSQL("CREATE TABLE outbox(id TEXT PRIMARY KEY,peer TEXT NOT NULL,text TEXT NOT NULL,path TEXT,name TEXT,mime TEXT,fileId TEXT,error TEXT)");
    }

    /**
     * Does nothing, so raising the version in the constructor would leave the old tables as they
     * are.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {}

    /**
     * One transaction stores the whole batch or none of it. CONFLICT_REPLACE overwrites a message
     * already stored under the same id, so saving a batch twice still leaves one row per id. An
     * item without a numeric id throws, and the batch is rolled back.
     */
    public void save(JSONArray items) throws Exception {
        SQLiteDatabase database = getWritableDatabase();
        database.beginTransaction();
        try {
            for (int index = 0; index < items.length(); index++) {
                JSONObject item = items.getJSONObject(index);
                ContentValues values = new ContentValues();
                values.put("id", item.getLong("id"));
                values.put("json", item.toString());
                database.insertWithOnConflict("messages", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Reads every stored message and filters in Java, keeping both directions in id order: with me
     * u1 and peer u2, a message from u2 to u1 is kept and one from u2 to u3 is not.
     */
    public JSONArray messages(String me, String peer) throws Exception {
        JSONArray result = new JSONArray();
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT json FROM messages ORDER BY id", null)) {
            while (cursor.moveToNext()) {
                JSONObject message = new JSONObject(cursor.getString(0));
                if ((message.optString("fromId").equals(me) && message.optString("toId").equals(peer))
                        || (message.optString("fromId").equals(peer) && message.optString("toId").equals(me)))
                    result.put(message);
            }
        }
        return result;
    }

    /**
     * id is the primary key, so enqueuing an id that is already queued makes execSQL throw. path,
     * name and mime are null for a text-only message.
     */
    public void enqueue(String id, String peer, String text, String path, String name, String mime) {
        getWritableDatabase().execSQL("INSERT INTO outbox(id,peer,text,path,name,mime) VALUES(?,?,?,?,?,?)",
                new Object[]{id, peer, text, path, name, mime});
    }

    /**
     * Returns rows in insertion order. NULL columns are left out, so has("path") and has("error")
     * tell whether a file or a failure is recorded. Every value comes back as a string.
     */
    public JSONArray pending() throws Exception {
        JSONArray array = new JSONArray();
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT * FROM outbox ORDER BY rowid", null)) {
            while (cursor.moveToNext()) {
                JSONObject value = new JSONObject();
                for (int column = 0; column < cursor.getColumnCount(); column++) {
                    if (!cursor.isNull(column)) value.put(cursor.getColumnName(column), cursor.getString(column));
                }
                array.put(value);
            }
        }
        return array;
    }

    public void fileId(String id, String value) { getWritableDatabase().execSQL("UPDATE outbox SET fileId=? WHERE id=?", new Object[]{value, id}); }
    public void error(String id, String value) { getWritableDatabase().execSQL("UPDATE outbox SET error=? WHERE id=?", new Object[]{value, id}); }
    public void sent(String id) { getWritableDatabase().execSQL("DELETE FROM outbox WHERE id=?", new Object[]{id}); }
    public void clear() { getWritableDatabase().execSQL("DELETE FROM messages"); getWritableDatabase().execSQL("DELETE FROM outbox"); }
}
