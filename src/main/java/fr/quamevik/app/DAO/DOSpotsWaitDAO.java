/*
 * Stores and reads back pending spots in the local spots_wait SQLite table, with each row mapped
 * to and from a DOAddPost. Every public static method follows the same sequence: poll
 * DOUtils.tryLockBase() every 100 ms until it returns true, open a DOQueriesLibrary helper, run
 * its statement, close the helper in finally, then set DOUtils.baseIsLocked back to false. That
 * shared flag is the only state the methods share, and it makes callers on different threads take
 * turns with the database. Writes run between explicit BEGIN and COMMIT statements, and
 * SQLExceptions are logged rather than thrown.
 */
package fr.quamevik.app.DAO;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import fr.quamevik.app.fluxmodels.DOAddPost;
import fr.quamevik.app.utils.DOUtils;

import java.util.ArrayList;

public class DOSpotsWaitDAO {

    /**
     * Inserts or replaces one pending spot built from oPost. Nothing is returned, and a failing
     * statement is only logged under the "DOSpotsDAO" tag.
     */
    public static void addSpot(DOAddPost oPost, Context oContext){
        // Busy-waits on the shared lock. An interrupt is printed and the loop keeps polling, so
        // this call blocks until the lock is obtained.
        while (!DOUtils.tryLockBase())
        {
            try {
                Thread.sleep(100);
            }catch (InterruptedException oExcept){ oExcept.printStackTrace(); }
        }

        DOQueriesLibrary oDatabase = null;
        try{
            oDatabase = new DOQueriesLibrary(oContext);

            // A writable handle is requested because the statement below modifies the table.
            SQLiteDatabase oSQL = oDatabase.getWritableDatabase();

            //Debut insert
            oSQL.execSQL("BEGIN;");

            String oStringQuery          = "";
            // The column list and the twelve placeholders are matched by position with the String
            // array below, so a new column must go at the same position in both.
            oStringQuery = oStringQuery + "INSERT OR REPLACE INTO spots_wait (";
            oStringQuery = oStringQuery + "nom, ";
            oStringQuery = oStringQuery + "message, ";
            oStringQuery = oStringQuery + "latitude, ";
            oStringQuery = oStringQuery + "longitude, ";
            oStringQuery = oStringQuery + "visible, ";
            oStringQuery = oStringQuery + "note, ";
            oStringQuery = oStringQuery + "id_type_spot, ";
            oStringQuery = oStringQuery + "id_sous_type, ";
            oStringQuery = oStringQuery + "note, ";
            oStringQuery = oStringQuery + "partager, ";
            oStringQuery = oStringQuery + "nb_photos,";
            oStringQuery = oStringQuery + "validite";
            oStringQuery = oStringQuery + ")" +
                    " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

            // Every value is bound as a string, and the booleans become "1" or "0"; for example,
            // isVisible() true gives "1", which getSpotsWait later reads back as true. id_tmp is
            // not listed, so its value comes from the table definition.
            oSQL.execSQL(oStringQuery, new String[]{oPost.getNom(),
                                                    oPost.getMessage(),
                                                    String.valueOf(oPost.getLatitude()),
                                                    String.valueOf(oPost.getLongitude()),
                                                    String.valueOf((oPost.isVisible()?1:0)),
                                                    String.valueOf(oPost.getNote()),
                                                    String.valueOf(oPost.getIdTypeSpot()),
                                                    String.valueOf(oPost.getIdSousTypeSpot()),
                                                    String.valueOf(oPost.getNote()),
                                                    String.valueOf((oPost.isPartager()?1:0)),
                                                    String.valueOf(oPost.getNbPhotos()),
                                                    String.valueOf(oPost.getValidite())});


            //fin d'insertion
            oSQL.execSQL("COMMIT;");

        }catch (SQLException sqlExept){
            Log.v("DOSpotsDAO", "saveSpots : "+sqlExept);

        }finally {
            // The close happens in finally so the helper is released whether the insert succeeded
            // or threw SQLException.
            if(oDatabase!=null){
                try {
                    oDatabase.close();
                }catch (Exception e){e.printStackTrace();}
            }
        }

        // The shared lock is released only after the helper is closed, so the next waiting caller
        // opens the database afresh.
        DOUtils.baseIsLocked = false;
    }

    /**
     * Returns every row of spots_wait as a new DOAddPost. An empty table gives an empty list, and
     * after an SQLException the list holds only the rows read before it.
     */
    public static ArrayList<DOAddPost> getSpotsWait(Context oContext){
        ArrayList<DOAddPost> oArrayList = new ArrayList<DOAddPost>();
        Cursor oCursor = null;

        while (!DOUtils.tryLockBase())
        {
            try {
                Thread.sleep(100);
            }catch (InterruptedException oExcept){ oExcept.printStackTrace(); }
        }

        DOQueriesLibrary oDatabase = null;
        try{
            oDatabase = new DOQueriesLibrary(oContext);

            SQLiteDatabase oSQL = oDatabase.getReadableDatabase();

            String oStringQuery = "SELECT ";

            // COALESCE substitutes 0 or '' for NULL columns, so the cursor getters below always
            // receive a value.
            oStringQuery = oStringQuery + "COALESCE(id_tmp, 0), ";
            oStringQuery = oStringQuery + "COALESCE(nom, ''), ";
            oStringQuery = oStringQuery + "COALESCE(message, ''), ";
            oStringQuery = oStringQuery + "COALESCE(latitude, 0), ";
            oStringQuery = oStringQuery + "COALESCE(longitude, 0), ";
            oStringQuery = oStringQuery + "COALESCE(visible, 0), ";
            oStringQuery = oStringQuery + "COALESCE(validite, 0), ";
            oStringQuery = oStringQuery + "COALESCE(id_type_spot, 0), ";
            oStringQuery = oStringQuery + "COALESCE(id_sous_type, 0), ";
            oStringQuery = oStringQuery + "COALESCE(note, 0), ";
            oStringQuery = oStringQuery + "COALESCE(partager, 0), ";
            oStringQuery = oStringQuery + "COALESCE(nb_photos, 0) ";

            oStringQuery = oStringQuery + "FROM spots_wait";

            oCursor = oSQL.rawQuery(oStringQuery,null);

            while(oCursor.moveToNext()){
                // index advances once per getter, so the setter order must follow the SELECT list
                // exactly; validite is the seventh column here, though it is last in the insert.
                int index = 0;
                DOAddPost oPost = new DOAddPost();



                oPost.setIdTmp         ( oCursor.getInt     (index++));
                oPost.setNom           ( oCursor.getString  (index++));
                oPost.setMessage       ( oCursor.getString  (index++));
                oPost.setLatitude      ( oCursor.getDouble  (index++));
                oPost.setLongitude     ( oCursor.getDouble  (index++));
                // Only a stored 1 maps to true; 0 or any other number gives false.
                oPost.setVisible       ( oCursor.getInt     (index++)==1);
                oPost.setValidite      ( oCursor.getInt     (index++));
                oPost.setIdTypeSpot    ( oCursor.getInt     (index++));
                oPost.setIdSousTypeSpot( oCursor.getInt     (index++));
                oPost.setNote          ( oCursor.getInt     (index++));
                oPost.setPartager      ( oCursor.getInt     (index++)==1);
                oPost.setNbPhotos      ( oCursor.getInt     (index++));

                oArrayList.add(oPost);
            }

        }catch (SQLException sqlExept){
            Log.v("DOSpotsDAO", "error getALlSpots : "+sqlExept);

        }finally {
            // The cursor is closed before the helper it came from.
            if(oCursor!=null)
                oCursor.close();

            if(oDatabase!=null){
                try {
                    oDatabase.close();
                }catch (Exception e){e.printStackTrace();}
            }
        }
        DOUtils.baseIsLocked = false;

        return oArrayList;
    }

    /**
     * Returns an id_tmp value from spots_wait, or 0 when the table has no rows or the query fails.
     */
    public static int getLastId(Context oContext){
        int                iId       = 0;
        DOQueriesLibrary oDatabase = null;
        Cursor oCursor             = null;

        while (!DOUtils.tryLockBase())
        {
            try {
                Thread.sleep(100);
            }catch (InterruptedException oExcept){ oExcept.printStackTrace(); }
        }

        try{
            oDatabase = new DOQueriesLibrary(oContext);

            SQLiteDatabase oSQL = oDatabase.getReadableDatabase();

            String oStringQuery = "SELECT ";

            // With two arguments, SQLite's max is the scalar form compared within each row, so the
            // query yields one row per table row rather than a single aggregate.
            oStringQuery = oStringQuery + "MAX(id_tmp, 0) ";

            oStringQuery = oStringQuery + "FROM spots_wait";

            oCursor = oSQL.rawQuery(oStringQuery,null);

            // Each row overwrites iId, so the result is the value from whichever row the cursor
            // returns last.
            while(oCursor.moveToNext()){
                iId = oCursor.getInt(0);
            }

        }catch (SQLException sqlExept){
            Log.v("DOSpotsDAO", "error getALlSpots : "+sqlExept);

        }finally {
            if(oCursor!=null)
                oCursor.close();

            if(oDatabase!=null){
                try {
                    oDatabase.close();
                }catch (Exception e){e.printStackTrace();}
            }
        }
        DOUtils.baseIsLocked = false;

        return iId;
    }

    /**
     * Removes every row of spots_wait inside one BEGIN/COMMIT pair, using the same lock-and-close
     * sequence as the other methods.
     */
    public static void deleteSpots(Context oContext){
        while (!DOUtils.tryLockBase())
        {
            try {
                Thread.sleep(100);
            }catch (InterruptedException oExcept){ oExcept.printStackTrace(); }
        }

        DOQueriesLibrary oDatabase = null;
        try{
            oDatabase = new DOQueriesLibrary(oContext);

            SQLiteDatabase oSQL = oDatabase.getWritableDatabase();

            oSQL.execSQL("BEGIN;");

            String oStringQuery = "";
            // There is no WHERE clause, so all pending spots are dropped at once.
            oStringQuery = oStringQuery + "DELETE FROM spots_wait ";

            oSQL.execSQL(oStringQuery);


            oSQL.execSQL("COMMIT;");

        }catch (SQLException sqlExept){
            Log.v("DOSpotsDAO", "deleteSpots : "+sqlExept);

        }finally {
            if(oDatabase!=null){
                try {
                    oDatabase.close();
                }catch (Exception e){e.printStackTrace();}
            }
        }
        DOUtils.baseIsLocked = false;

    }

    /**
     * Deletes only rows whose id_tmp equals idTmp. If no row matches, the table is left unchanged
     * and no error is raised.
     */
    public static void deleteSpot(Context oContext,int idTmp){
        while (!DOUtils.tryLockBase())
        {
            try {
                Thread.sleep(100);
            }catch (InterruptedException oExcept){ oExcept.printStackTrace(); }
        }

        DOQueriesLibrary oDatabase = null;
        try{
            oDatabase = new DOQueriesLibrary(oContext);

            SQLiteDatabase oSQL = oDatabase.getWritableDatabase();

            oSQL.execSQL("BEGIN;");

            String oStringQuery = "";
            // idTmp is an int, so concatenating it yields only a number literal; for example, 7
            // gives "DELETE FROM spots_wait WHERE id_tmp = 7".
            oStringQuery = oStringQuery + "DELETE FROM spots_wait WHERE id_tmp = "+idTmp;

            oSQL.execSQL(oStringQuery);


            oSQL.execSQL("COMMIT;");

        }catch (SQLException sqlExept){
            Log.v("DOSpotsDAO", "deleteSpots : "+sqlExept);

        }finally {
            if(oDatabase!=null){
                try {
                    oDatabase.close();
                }catch (Exception e){e.printStackTrace();}
            }
        }
        DOUtils.baseIsLocked = false;

    }
}
