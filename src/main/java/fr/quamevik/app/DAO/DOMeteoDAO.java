/*
 * Keeps weather detail files, each a file name and JSON text, in the meteo_detail table of the
 * ports database. Every method waits on DOUtils.tryLockPortsBase, sleeping 100 ms between
 * attempts. It works through a DOPortsQueriesLibrary closed in finally, then clears
 * DOUtils.portsBaseIsLocked, a lock separate from the ASI base lock. saveDetail writes
 * name/content pairs, deleteMeteo empties the table, and getMeteoFiles reads rows back in name
 * order, parsing content as JSON arrays and folding each "bis" file into the file read just before
 * it.
 */
package fr.quamevik.app.DAO;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import fr.quamevik.app.models.DOMeteoFile;
import fr.quamevik.app.utils.DOUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Classe pour le DAO meteo
 */
public class DOMeteoDAO {

    /**
     * Methode pour supprimer les donnees meteo
     *
     * @param pContext contexte
     */
    public static void deleteMeteo(Context pContext) {

        DOPortsQueriesLibrary lPortsQueriesLibrary = null;

        try {

            // Busy-waits for the ports base lock; an interrupt is only printed and waiting goes
            // on.
            while (!DOUtils.tryLockPortsBase()) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            lPortsQueriesLibrary = new DOPortsQueriesLibrary(pContext);
            SQLiteDatabase lSQLDatabase = lPortsQueriesLibrary.getWritableDatabase();

            lSQLDatabase.execSQL("BEGIN;");
            String lQueryCommand = "";
            // Removes all meteo rows inside one transaction.
            lQueryCommand += "DELETE FROM meteo_detail";
            lSQLDatabase.execSQL(lQueryCommand);

            lSQLDatabase.execSQL("COMMIT;");

        } catch (SQLException e) {
            Log.v("DOMeteoDAO", "deleteMeteo : " + e);
        } finally {

            if (lPortsQueriesLibrary != null) {
                try {
                    lPortsQueriesLibrary.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Released only after the helper is closed in finally.
        DOUtils.portsBaseIsLocked = false;

    }

    /**
     * Methode pour enregistrer les donnees detaillees de la meteo
     *
     * @param pFilenames liste des noms de fichier
     * @param pContents  liste des contenus
     * @param pContext   contexte
     */
    public static void saveDetail(Context pContext, ArrayList<String> pContents, ArrayList<String> pFilenames) {

        DOPortsQueriesLibrary lPortsQueriesLibrary = null;

        try {

            while (!DOUtils.tryLockPortsBase()) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            lPortsQueriesLibrary = new DOPortsQueriesLibrary(pContext);
            SQLiteDatabase lSQLDatabase = lPortsQueriesLibrary.getWritableDatabase();

            lSQLDatabase.execSQL("BEGIN;");
            String lQueryCommand = "";
            // INSERT OR REPLACE: an insert that conflicts with a unique constraint replaces the
            // existing row rather than failing.
            lQueryCommand += "INSERT OR REPLACE INTO meteo_detail (";
            lQueryCommand += "filename, content";
            lQueryCommand += ") VALUES (?, ?)";

            // Pairs the two lists by index, so pContents needs at least as many entries as
            // pFilenames, and extra contents are ignored; empty lists commit an empty transaction.
            for (int i = 0; i < pFilenames.size(); ++i) {

                String[] lRow = new String[2];
                lRow[0] = pFilenames.get(i);
                lRow[1] = pContents.get(i);

                lSQLDatabase.execSQL(lQueryCommand, lRow);

            }

            lSQLDatabase.execSQL("COMMIT;");

        } catch (SQLException e) {
            Log.v("DOMeteoDAO", "saveDetail : " + e);
        } finally {

            if (lPortsQueriesLibrary != null) {
                try {
                    lPortsQueriesLibrary.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        DOUtils.portsBaseIsLocked = false;

    }

    /**
     * Methode pour recuperer la liste des fichiers meteo
     *
     * @param pContext contexte
     */
    public static ArrayList<DOMeteoFile> getMeteoFiles(Context pContext) {

        Cursor lCursor = null;
        DOPortsQueriesLibrary lPortsQueriesLibrary = null;
        ArrayList<DOMeteoFile> lMeteoFiles = new ArrayList<>();
        DOMeteoFile lMeteoFile = null;

        try {

            while (!DOUtils.tryLockPortsBase()) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            lPortsQueriesLibrary = new DOPortsQueriesLibrary(pContext);
            SQLiteDatabase lSQLDatabase = lPortsQueriesLibrary.getReadableDatabase();

            String lQueryCommand = "";
            lQueryCommand += "SELECT ";
            lQueryCommand += "COALESCE(filename, ''),";
            lQueryCommand += "COALESCE(content, '') ";
            // Sorting by name puts a "bis" file after the file it belongs to when the names share
            // a prefix, e.g. rows f1, f1bis, f2 give two entries, f1 carrying f1bis as its bis
            // part, then f2.
            lQueryCommand += "FROM meteo_detail ORDER BY filename ASC";

            lCursor = lSQLDatabase.rawQuery(lQueryCommand, null);

            while (lCursor.moveToNext()) {

                // A name containing "bis" anywhere does not start a new entry. Its content is
                // attached to the file read just before it, which is already in the list, and
                // it is skipped when no file was read before it.
                if (lCursor.getString(0).contains("bis")) {
                    if (lMeteoFile == null) {
                        continue;
                    }
                    lMeteoFile.setFilenameBis(lCursor.getString(0));
                    try {
                        lMeteoFile.setContentBis(new JSONArray(lCursor.getString(1)));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    continue;
                }

                // A new entry for each row without "bis"; the variable keeps it so a following bis
                // row can attach to it.
                lMeteoFile = new DOMeteoFile();

                lMeteoFile.setFilename(lCursor.getString(0));

                try {
                    // Unparseable content, including the empty string COALESCE gives for a NULL
                    // column, throws JSONException; the trace is printed and the entry is still
                    // added without content.
                    lMeteoFile.setContent(new JSONArray(lCursor.getString(1)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                lMeteoFiles.add(lMeteoFile);

            }

        } catch (SQLException e) {
            Log.v("DOMeteoDAO", "error getMeteoFiles : " + e);
        } finally {

            if (lCursor != null) {
                lCursor.close();
            }

            if (lPortsQueriesLibrary != null) {
                try {
                    lPortsQueriesLibrary.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Frees the ports base for the next caller once the cursor and helper are closed.
        DOUtils.portsBaseIsLocked = false;

        return lMeteoFiles;

    }

}
