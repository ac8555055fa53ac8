/*
 * Provides the SQLiteOpenHelper for the app's position database and prepares its file before use.
 * open() resolves the databases folder from the context. It copies the bundled asset into place
 * when the file is missing or when DOPositionsDAO.isCorrompue reports it unreadable, then deletes
 * three older database files if they are present. Because onCreate and onUpgrade do nothing, the
 * tables exist only through that copied file, so open() needs to run before the DAO reads or
 * writes.
 */
package fr.quamevik.app.DAO;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import fr.quamevik.app.activities.DOMainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Helper for quamevik_database_v4.sqlite, whose tables come only from the bundled asset copied by
 * open().
 */
public class DOQueriesLibrary extends SQLiteOpenHelper {

    //The Android's default system path of your application database.
    public static String DB_PATH = "/data/data/fr.quamevik.app/databases/";

    /**
     * Older database file names that open() deletes on every run when they exist.
     */
    private static String DB_NAME_OLD = "quamevik_database.sqlite";
    private static String DB_NAME_OLD2 = "quamevik_database_v2.sqlite";
    private static String DB_NAME_OLD3 = "quamevik_database_v3.sqlite";
    private static String DB_NAME = "quamevik_database_v4.sqlite";
    /**
     * The asset keeps the first file name, while the copy on disk is written under DB_NAME.
     */
    private static String DB_ASSET_NAME = "quamevik_database.sqlite";

    public static void open(Context p_oContext) {
        if(DOMainActivity.ISDEBUG) {
            System.out.println("LOGCLEM open database");
        }
        // Replaces the hard-coded default path with the folder the platform reports for this app.
        DB_PATH = p_oContext.getDatabasePath(DB_NAME).getParent() + "/";
        File m_oBaseFile = new File(DB_PATH + DB_NAME);

        if (!m_oBaseFile.exists()) {
            creerBase(p_oContext);
        }
        else {
            if(DOMainActivity.ISDEBUG) {
                System.out.println("LOGCLEM test si corrompue");
            }
            if (DOPositionsDAO.isCorrompue(p_oContext)) {
                System.out.println("LOGCLEM la base est corrompue !!");
                // A damaged file is discarded and replaced by a fresh asset copy, so any positions
                // it held are lost.
                m_oBaseFile.delete();
                creerBase(p_oContext);
            }
        }

        File m_oFileToDelete = new File(DB_PATH + DB_NAME_OLD);
        if (m_oFileToDelete.exists()) {
            m_oFileToDelete.delete();
        }

        m_oFileToDelete = new File(DB_PATH + DB_NAME_OLD2);
        if (m_oFileToDelete.exists()) {
            m_oFileToDelete.delete();
        }

        m_oFileToDelete = new File(DB_PATH + DB_NAME_OLD3);
        if (m_oFileToDelete.exists()) {
            m_oFileToDelete.delete();
        }
    }

    /**
     * Streams the asset into DB_PATH + DB_NAME in 1024-byte chunks until read reports no more
     * bytes; mkdir creates only the last folder level, and any IOException is rethrown as an Error
     * that escapes open().
     */
    private static void creerBase(Context p_oContext) {
        try {
            // Open your local db as the input stream
            InputStream m_oBDInputStream = p_oContext.getAssets().open(DB_ASSET_NAME);
            try {
                new File(DB_PATH).mkdir();

                File m_oBDFile = new File(DB_PATH + DB_NAME);
                m_oBDFile.createNewFile();

                OutputStream m_oBDOutputStream = new FileOutputStream(m_oBDFile);
                try {
                    byte[] m_hBuffer = new byte[1024];
                    int length;
                    while ((length = m_oBDInputStream.read(m_hBuffer)) > 0) {
                        m_oBDOutputStream.write(m_hBuffer, 0, length);
                    }

                    m_oBDOutputStream.flush();
                }
                finally {
                    m_oBDOutputStream.close();
                }
            }
            finally {
                m_oBDInputStream.close();
            }
        }
        catch (IOException e)
        {
            throw new Error("error while copying database : " + e.getLocalizedMessage());
        }
    }

    public DOQueriesLibrary(Context pContext) {
        // Version 1 with no cursor factory; the helper opens the file named DB_NAME in the
        // context's database folder.
        super(pContext, DB_NAME, null, 1);
    }

    /**
     * Empty, so a file this helper creates on its own, without the asset copy, has no positions
     * table.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

}
