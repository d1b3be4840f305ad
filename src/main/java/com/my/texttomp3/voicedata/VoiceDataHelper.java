/*
 * Stores the app's text-to-speech works and drafts in an SQLite database at schema version 3. Its
 * TTSData table is read into WorkItem objects; its download_info table is only created here. Reads
 * select rows by type, newest first, and fill each WorkItem through fillRecord. Writes go through
 * exec, which opens the writable database, runs one statement and closes it again. Updates find a
 * row by its time value while deletes use its ID, so each work's time must be unique. Errors are
 * logged and swallowed: callers get an empty or partial list, or false from exec, instead of an
 * exception.
 */
package com.my.texttomp3.voicedata;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.my.texttomp3.bl.storage.StoragePaths;
import com.my.util.log.DebugLog;
import com.my.util.log.Logger;
import com.my.util.file.FileCopyUtil;

import java.util.ArrayList;

public class VoiceDataHelper extends SQLiteOpenHelper
{
    /**
     * The full file path from getDbPath is passed as the database name. Version 3 decides whether
     * onCreate or onUpgrade runs when the database is first opened.
     */
    public VoiceDataHelper(Context context)
    {
        super(context, getDbPath(), null, 3);
    }

    private static VoiceDataHelper instance = null;

    /**
     * Creates one shared helper on first use. Only the first caller's context is used.
     */
    public static synchronized VoiceDataHelper getInstance(Context context)
    {
        if (instance == null) instance = new VoiceDataHelper(context);
        return instance;
    }

    /**
     * The file name is appended with no separator, so the data directory string must already end
     * with one.
     */
    private static String getDbPath()
    {
        String dbPath = StoragePaths.getDataDir();
        String pathName = dbPath + "TextToSpeech1.0.db";
        DebugLog.info("VoiceDataManage", "getDbPathName: " + pathName);
        return pathName;
    }

    /**
     * A new database gets both tables at the current schema, mp3worksName included, so onUpgrade's
     * ALTER never runs on it.
     */
    @Override
    public void onCreate(SQLiteDatabase db)
    {
        DebugLog.debug("VoiceDataManage", "onCreate ");
        createTtsTable(db);
        createDownloadTable(db);
    }

    /**
     * Runs for any older version and adds mp3worksName without checking oldVersion. The existing
     * TTSData must therefore lack that column, or SQLite rejects the duplicate column and the
     * upgrade fails. download_info uses IF NOT EXISTS, so creating it again is harmless.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        DebugLog.debug("VoiceDataManage", "onUpgrade ver:" + oldVersion + "=>" + newVersion);
        db.execSQL("ALTER TABLE TTSData ADD mp3worksName TEXT");
        createDownloadTable(db);
    }

    /**
     * These columns are created here, but no method in this class reads or writes them.
     */
    private void createDownloadTable(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE IF NOT EXISTS download_info(" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "thread_id INTEGER, " +
                "start_pos INTEGER, " +
                "end_pos INTEGER, " +
                "compelete_size INTEGER, " +
                "url TEXT" +
                ");");
    }

    /**
     * The type column separates the lists: 2 marks a draft, while getWorks returns rows of type 1
     * or 3.
     */
    private void createTtsTable(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE IF NOT EXISTS TTSData (" +
                "ID INTEGER PRIMARY KEY AUTOINCREMENT," +
                "type INTEGER," +               // 2: draft
                "text TEXT," +
                "textLength INTEGER," +
                "title TEXT," +
                "desc TEXT," +
                "rawPcmFileName TEXT," +
                "mixPcmFileName TEXT," +
                "lrcFileName TEXT," +
                "voiceName TEXT," +
                "bgMusicName TEXT," +
                "time TEXT," +
                "duration REAL," +
                "ossMp3Url TEXT," +
                "ossLrcUrl TEXT," +
                "shareUrl TEXT," +
                "mp3Purchased INTEGER," +
                "lrcPurchased INTEGER," +
                "mp3worksName TEXT)");
    }

    /**
     * Returns works with the newest ID first. If the query fails part-way, the error is logged and
     * the rows read so far are returned.
     */
    public ArrayList<WorkItem> getWorks()
    {
        ArrayList<WorkItem> works = new ArrayList<WorkItem>();
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try
        {
            db = this.getReadableDatabase();
            // SQLite matches column names regardless of case, so Type refers to the type column.
            // Because that column has INTEGER affinity, the text literals compare equal to the
            // stored numbers 1 and 3.
            cursor = db.rawQuery("SELECT * FROM TTSData WHERE Type is '1' or Type is '3' order by ID DESC", null);
            while (cursor != null && cursor.moveToNext())
            {
                WorkItem work = new WorkItem();
                fillRecord(work, cursor);
                works.add(work);
            }
        }
        catch (Exception e)
        {
            DebugLog.error("VoiceDataManage", "", e);
        }
        // This cleanup runs whether or not the query succeeded. If the database never opened, db
        // is null, and the resulting exception is caught and logged here.
        try
        {
            if (cursor != null) cursor.close();
            db.close();
        }
        catch (Exception e)
        {
            DebugLog.error("VoiceDataManage", "", e);
        }
        return works;
    }

    /**
     * Works like getWorks but returns drafts (type 2). A query error is logged without its
     * exception, and cleanup sits in a finally block.
     */
    public ArrayList<WorkItem> getDrafts()
    {
        ArrayList<WorkItem> works = new ArrayList<WorkItem>();
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try
        {
            db = this.getReadableDatabase();
            cursor = db.rawQuery("SELECT * FROM TTSData WHERE type is '2' order by ID DESC", null);
            while (cursor != null && cursor.moveToNext())
            {
                WorkItem work = new WorkItem();
                fillRecord(work, cursor);
                works.add(work);
            }
        }
        catch (Exception e)
        {
            Logger.error("VoiceDataManage", "Get draft from database fail.");
        }
        finally
        {
            try
            {
                if (cursor != null) cursor.close();
                db.close();
            }
            catch (Exception e)
            {
                DebugLog.error("VoiceDataManage", "", e);
            }
        }
        return works;
    }

    private void fillRecord(WorkItem work, Cursor cursor)
    {
        // Columns are read by name, so their order in the table does not matter. Flags stored as
        // integers become true when non-zero. duration is treated as milliseconds in ttsInfo, and
        // the int cast applies before dividing: 125000 gives 125000 / 60000 = 2 minutes and 125000
        // / 1000 % 60 = 5 seconds, shown as 2:05.
        work.id = cursor.getInt(cursor.getColumnIndex("ID"));
        work.duration = cursor.getDouble(cursor.getColumnIndex("duration"));
        work.type = cursor.getInt(cursor.getColumnIndex("type"));
        work.text = cursor.getString(cursor.getColumnIndex("text"));
        work.textLength = cursor.getInt(cursor.getColumnIndex("textLength"));
        work.title = cursor.getString(cursor.getColumnIndex("title"));
        work.desc = cursor.getString(cursor.getColumnIndex("desc"));
        work.rawPcmFileName = cursor.getString(cursor.getColumnIndex("rawPcmFileName"));
        work.mixPcmFileName = cursor.getString(cursor.getColumnIndex("mixPcmFileName"));
        work.lrcFileName = cursor.getString(cursor.getColumnIndex("lrcFileName"));
        work.voiceName = cursor.getString(cursor.getColumnIndex("voiceName"));
        work.bgMusicName = cursor.getString(cursor.getColumnIndex("bgMusicName"));
        work.time = cursor.getString(cursor.getColumnIndex("time"));
        work.ossLrcUrl = cursor.getString(cursor.getColumnIndex("ossLrcUrl"));
        work.ossMp3Url = cursor.getString(cursor.getColumnIndex("ossMp3Url"));
        work.shareUrl = cursor.getString(cursor.getColumnIndex("shareUrl"));
        work.mp3Purchased = cursor.getInt(cursor.getColumnIndex("mp3Purchased")) != 0;
        work.lrcPurchased = cursor.getInt(cursor.getColumnIndex("lrcPurchased")) != 0;
        work.mp3worksName = cursor.getString(cursor.getColumnIndex("mp3worksName"));
        // The list rows' info line: the time the work was made and its duration (m:ss).
        work.ttsInfo = String.format("%s  %d:%02d", work.time, (int) work.duration / 60000, (int) work.duration / 1000 % 60);
    }

    /**
     * Opens the writable database, runs one statement (binding args when given) and closes the
     * database again. Returns false if opening or running fails. After a failed open, db is null,
     * so close throws; that exception is caught and logged.
     */
    protected boolean exec(String op, Object[] args)
    {
        boolean ok = true;
        SQLiteDatabase db = null;
        try
        {
            db = this.getWritableDatabase();
            if (args != null) db.execSQL(op, args);
            else db.execSQL(op);
        }
        catch (Exception e)
        {
            DebugLog.error("VoiceDataManage", "", e);
            ok = false;
        }
        try
        {
            db.close();
        }
        catch (Exception e)
        {
            DebugLog.error("VoiceDataManage", "", e);
        }

        return ok;
    }

    /**
     * Writes each set field with its own UPDATE, choosing the row by time. Null strings are
     * skipped, leaving their columns unchanged. The purchase flags are written only when true, so
     * this method can set them to 1 but never back to 0. Each statement runs on its own, so a
     * failure part-way leaves the earlier updates in place.
     */
    public void updateRecord(WorkItem item)
    {
        if (item.title != null)
        {
            Object[] args = {item.title, item.time};
            String sql = String.format("update TTSData set title=? where time=?");
            exec(sql, args);
        }

        if (item.desc != null)
        {
            Object[] args = {item.desc, item.time};
            String sql = String.format("update TTSData set desc=? where time=?");
            exec(sql, args);
        }

        if (item.ossMp3Url != null)
        {
            Object[] args = {item.ossMp3Url, item.time};
            String sql = String.format("update TTSData set ossMp3Url= ? where time = ?;");
            exec(sql, args);
        }

        if (item.ossLrcUrl != null)
        {
            Object[] args = {item.ossLrcUrl, item.time};
            String sql = String.format("update TTSData set ossLrcUrl= ? where time = ?;");
            exec(sql, args);
        }

        if (item.shareUrl != null)
        {
            Object[] args = {item.shareUrl, item.time};
            String sql = String.format("update TTSData set shareUrl= ? where time = ?;");
            exec(sql, args);
        }

        if (item.mp3Purchased)
        {
            // Inside this branch the flag is true, so the bound value is always 1.
            Object[] args = {(item.mp3Purchased ? 1 : 0), item.time};
            String sql = String.format("update TTSData set mp3Purchased= ? where time = ?;");
            exec(sql, args);
        }

        if (item.lrcPurchased)
        {
            Object[] args = {(item.lrcPurchased ? 1 : 0), item.time};
            String sql = String.format("update TTSData set lrcPurchased= ? where time = ?;");
            exec(sql, args);
        }

        if (item.mp3worksName != null)
        {
            Object[] args = {item.mp3worksName, item.time};
            String sql = String.format("update TTSData set mp3worksName= ? where time = ?;");
            exec(sql, args);
        }
    }

    /**
     * Inserts the fixed columns first, then fills the optional columns through updates keyed by
     * time. item.time must therefore be set, and unique, before calling.
     */
    public void insertRecord(WorkItem item)
    {
        // insert
        if (item.text == null) item.text = "";
        // Values bind in the same order as the column list below, so the two must change together.
        // Booleans are stored as 1 or 0.
        Object[] args = {item.type,
                         item.duration,
                         item.text,
                         item.textLength,
                         item.rawPcmFileName,
                         item.voiceName,
                         item.time,
                         (item.mp3Purchased ? 1 : 0),
                         (item.lrcPurchased ? 1 : 0)};
        String sql = String.format("insert into TTSData(" +
                                           "'type'," +
                                           "'duration'," +
                                           "'text'," +
                                           " 'textLength'," +
                                           " 'rawPcmFileName'," +
                                           "'voiceName'," +
                                           "'time'," +
                                           " 'mp3Purchased'," +
                                           "'lrcPurchased') " +
                                           "VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?);");
        exec(sql, args);

        // update more info
        if (item.mixPcmFileName != null)
        {
            sql = String.format("update TTSData set mixPcmFileName= ? where time = ?;");
            exec(sql, new Object[]{item.mixPcmFileName, item.time});
        }
        if (item.lrcFileName != null)
        {
            sql = String.format("update TTSData set lrcFileName = ? where time = ?;");
            exec(sql, new Object[]{item.lrcFileName, item.time});
        }
        if (item.bgMusicName != null)
        {
            sql = String.format("update TTSData set bgMusicName = ? where time = ?;");
            exec(sql, new Object[]{item.bgMusicName, item.time});
        }

        // update more info
        updateRecord(item);
    }

    /**
     * Deletes the work's files before its row. Each file name that is non-null and non-empty is
     * removed; the mp3 is removed through getWorksPath. The row is then deleted by its int ID,
     * formatted straight into the SQL. If that delete fails, the files are already gone.
     */
    public void deleteRecord(WorkItem item)
    {
        if (item.mixPcmFileName != null && item.mixPcmFileName.length() > 0)
        {
            FileCopyUtil.deleteFile(item.mixPcmFileName);
        }
        if (item.rawPcmFileName != null && item.rawPcmFileName.length() > 0)
        {
            FileCopyUtil.deleteFile(item.rawPcmFileName);
        }
        if (item.lrcFileName != null && item.lrcFileName.length() > 0)
        {
            FileCopyUtil.deleteFile(item.lrcFileName);
        }
        if (item.mp3worksName != null && item.mp3worksName.length() > 0)
        {
            FileCopyUtil.deleteFile(item.getWorksPath());
        }

        String sql = String.format("delete from TTSData where ID = %d;", item.id);
        exec(sql, null);
    }
}
