/*
 * Reads and writes spot records and their image rows in a local SQLite database opened through
 * DOQueriesLibrary. Every method first loops, sleeping 100 ms between tries, until
 * DOUtils.tryLockBase() returns true. It then opens a fresh helper, runs its SQL, closes the
 * cursor and helper in finally, and afterwards sets DOUtils.baseIsLocked back to false, so calls
 * sharing that flag run one at a time. Writes are wrapped in explicit BEGIN and COMMIT statements,
 * while reads wrap each column in COALESCE and fill DOSpot or DOSpotImage objects by column
 * position. SQLException is logged and swallowed, so callers never see it thrown.
 */
package fr.quamevik.app.DAO;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import fr.quamevik.app.models.DOSpot;
import fr.quamevik.app.models.DOSpotImage;
import fr.quamevik.app.utils.DOAppPreferences;
import fr.quamevik.app.utils.DOUtils;

import java.util.ArrayList;

/**
 * All members are static and the class keeps no fields; the only state shared between calls is the
 * DOUtils.baseIsLocked flag that each method waits on and then clears.
 */
public class DOSpotsDAO {

    /**
     * Empties the spots table in one transaction; rows in spots_image are not touched here, unlike
     * deleteSpot, which removes both.
     */
    public static void deleteSpots(Context context){
        // Blocks the calling thread with no upper bound on waiting; an InterruptedException is
        // printed and the loop simply tries again.
        while (!DOUtils.tryLockBase()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        DOQueriesLibrary db = null;
        try {
            db = new DOQueriesLibrary(context);
            SQLiteDatabase myBase = db.getWritableDatabase();
            myBase.execSQL("BEGIN;");

            String query = "";

            query += "DELETE FROM spots";

            myBase.execSQL(query);
            myBase.execSQL("COMMIT;");

        } catch(android.database.SQLException e) {
            Log.v("DOSpotsDAO", "deleteSpots : " + e);
        } finally {
            if (db != null) {
                try {
                    db.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Placed after the finally block, so the flag is cleared both after a successful commit
        // and after a logged SQLException.
        DOUtils.baseIsLocked = false;
    }

    /**
     * Removes one spot row and then its image rows between a single BEGIN and COMMIT, so both
     * deletes land together. Because spotId is an int it is appended straight into the SQL text,
     * e.g. 42 gives "DELETE FROM spots WHERE id_spot = 42".
     */
    public static void deleteSpot(Context context, int spotId){
        while (!DOUtils.tryLockBase()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        DOQueriesLibrary db = null;
        try {
            db = new DOQueriesLibrary(context);
            SQLiteDatabase myBase = db.getWritableDatabase();
            myBase.execSQL("BEGIN;");

            String query = "";

            query += "DELETE FROM spots WHERE id_spot = "+spotId;

            myBase.execSQL(query);

            query = "";
            query += "DELETE FROM spots_image WHERE spot_id = "+spotId;

            myBase.execSQL(query);

            myBase.execSQL("COMMIT;");

        } catch(android.database.SQLException e) {
            Log.v("DOSpotsDAO", "deleteSpots : " + e);
        } finally {
            if (db != null) {
                try {
                    db.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        DOUtils.baseIsLocked = false;
    }

    /**
     * Upserts every spot, then every image of every spot, inside one transaction. INSERT OR
     * REPLACE overwrites an existing row when the new row conflicts on a unique or primary key, so
     * saving a spot twice keeps one row with the newer values. An empty list still runs BEGIN and
     * COMMIT with no inserts.
     */
    public static void saveSpots(ArrayList<DOSpot> spots, Context context){
        while (!DOUtils.tryLockBase()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        DOQueriesLibrary db = null;
        try {
            db = new DOQueriesLibrary(context);
            SQLiteDatabase myBase = db.getWritableDatabase();
            myBase.execSQL("BEGIN;");

            String query = "";

            query += "INSERT OR REPLACE INTO spots (";
            query += "id_spot, ";
            query += "nom, ";
            query += "message, ";
            query += "latitude, ";
            query += "longitude, ";
            query += "visible, ";
            query += "datemax, ";
            query += "id_type_spot, ";
            query += "id_sous_type_spot, ";
            query += "note, ";
            query += "partager, ";
            query += "date_creation,";
            query += "likes,";
            query += "comments";
            // The 14 placeholders match the 14 listed columns; the bind array below must follow
            // the same order, and the read queries rely on the same column set.
            query += ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

            for(DOSpot sp : spots){
                // Booleans are stored as "1" or "0" and numbers as their decimal strings, e.g. a
                // visible, unshared spot binds "1" for visible and "0" for partager; the readers
                // turn these back into booleans by comparing with 1.
                myBase.execSQL(query, new String[]{ String.valueOf(sp.getIdSpot()),
                        sp.getNom(), sp.getMessage(), String.valueOf(sp.getLatitude()),
                        String.valueOf(sp.getLongitude()), String.valueOf(sp.isVisible() ? 1 : 0),
                        sp.getDatemax(), String.valueOf(sp.getIdTypespot()),
                        String.valueOf(sp.getIdSoustypespot()), String.valueOf(sp.getNote()),
                        String.valueOf(sp.isPartager() ? 1 : 0), sp.getDateCreation(),
                        String.valueOf(sp.getNbLikes()), String.valueOf(sp.getComments())});
            }

            // The spot_id bound for each image comes from the owning spot, not from the image
            // object, so every image is linked to the spot whose list holds it.
            query = "";
            query += "INSERT OR REPLACE INTO spots_image (";
            query += "id_image, ";
            query += "spot_id, ";
            query += "path";

            query += ") VALUES (?, ?, ?)";
            // This second pass runs only after all spot rows were inserted, so the spot and image
            // rows are written in that order within the transaction.
            for(DOSpot sp : spots){
                for(DOSpotImage img : sp.getArrayOfImages()){
                    myBase.execSQL(query, new String[]{String.valueOf(img.getIdImage()), String.valueOf(sp.getIdSpot()), img.getPath()});
                }
            }
            // Reached only if no statement above threw; on an SQLException control jumps to the
            // catch and this COMMIT is skipped.
            myBase.execSQL("COMMIT;");

        } catch(android.database.SQLException e) {
            Log.v("DOSpotsDAO", "saveSpots : " + e);
        } finally {
            if (db != null) {
                try {
                    db.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        DOUtils.baseIsLocked = false;
    }

    /**
     * Returns spots newest first by date_creation, chosen by type as the comment below explains;
     * the list is empty when nothing matches or a query fails.
     */
    public static ArrayList<DOSpot> getSpotsForType(Context context, int type){
        ArrayList<DOSpot> spots = new ArrayList<>();
        while (!DOUtils.tryLockBase()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        DOQueriesLibrary db = null;
        Cursor cursor = null;

        try {
            db = new DOQueriesLibrary(context);
            SQLiteDatabase myBase = db.getReadableDatabase();

            // COALESCE replaces null cells with 0 or an empty string, so the getInt, getDouble and
            // getString calls below always get a value; the select order 0 to 13 is the index each
            // setter reads.
            String query = "SELECT ";
            query += "COALESCE(id_spot, 0), ";
            query += "COALESCE(nom, ''), ";
            query += "COALESCE(message, ''), ";
            query += "COALESCE(latitude, 0), ";
            query += "COALESCE(longitude, 0), ";
            query += "COALESCE(visible, 0), ";
            query += "COALESCE(datemax, ''), ";
            query += "COALESCE(id_type_spot, 0), ";
            query += "COALESCE(id_sous_type_spot, 0), ";
            query += "COALESCE(note, 0), ";
            query += "COALESCE(partager, 0), ";
            query += "COALESCE(date_creation, ''), ";
            query += "COALESCE(likes, 0), ";
            query += "COALESCE(comments, 0) ";

            // 0 selects every spot, -1 every spot whose type is above 3
            if(type == 0){
                query += "FROM spots ORDER BY date_creation DESC";
            }else if(type == -1){
                query += "FROM spots WHERE id_type_spot > ? ORDER BY date_creation DESC";
            }else{
                query += "FROM spots WHERE id_type_spot = ? ORDER BY date_creation DESC";
            }
            // The bind value is prepared for every case: type -1 binds "3", giving id_type_spot >
            // 3, and type 2 binds "2", giving id_type_spot = 2.
            String params[] = new String[1];
            if(type == -1){
                params[0] = String.valueOf(3);
            }else{
                params[0] = String.valueOf(type);
            }

            // The type 0 query contains no placeholder, so it is run without bind arguments.
            if(type == 0){
                cursor = myBase.rawQuery(query, null);
            }else{
                cursor = myBase.rawQuery(query, params);
            }
            // Preferences are read once before the loop, and the same user id is then given to
            // every spot returned.
            DOAppPreferences sharedPreferences = new DOAppPreferences(context);
            while(cursor.moveToNext()) {
                DOSpot sp = new DOSpot();

                sp.setIdSpot(cursor.getInt(0));
                sp.setNom(cursor.getString(1));
                sp.setMessage(cursor.getString(2));
                sp.setLatitude(cursor.getDouble(3));
                sp.setLongitude(cursor.getDouble(4));
                // Only a stored 1 maps to true; 0, a coalesced null or any other number gives
                // false.
                sp.setVisible(cursor.getInt(5) == 1);
                sp.setDatemax(cursor.getString(6));
                sp.setIdTypespot(cursor.getInt(7));
                sp.setIdSoustypespot(cursor.getInt(8));
                sp.setNote(cursor.getInt(9));
                sp.setPartager(cursor.getInt(10) == 1);
                sp.setDateCreation(cursor.getString(11));
                sp.setNbLikes(cursor.getInt(12));
                sp.setComments(cursor.getInt(13));
                // The user id is not a column of spots; it is taken from the app preferences, not
                // from the row.
                sp.setIdUtilisateur(sharedPreferences.getIdUser());

                spots.add(sp);
            }

        } catch(android.database.SQLException e) {
            Log.v("DOSpotsDAO", "error getALlSpots : " + e);
        } finally {
            if(cursor != null)
                cursor.close();

            if (db != null) {
                try {
                    db.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Cleared after the cursor and helper are closed, whether or not the query failed.
        DOUtils.baseIsLocked = false;

        return spots;
    }

    /**
     * Looks up one spot by id and returns null when no row matches or the query fails.
     */
    public static DOSpot getSpotsForId(Context context, int id){
        DOSpot sp = null;
        while (!DOUtils.tryLockBase()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        DOQueriesLibrary db = null;
        Cursor cursor = null;

        try {
            db = new DOQueriesLibrary(context);
            SQLiteDatabase myBase = db.getReadableDatabase();

            String query = "SELECT ";
            query += "COALESCE(id_spot, 0), ";
            query += "COALESCE(nom, ''), ";
            query += "COALESCE(message, ''), ";
            query += "COALESCE(latitude, 0), ";
            query += "COALESCE(longitude, 0), ";
            query += "COALESCE(visible, 0), ";
            query += "COALESCE(datemax, ''), ";
            query += "COALESCE(id_type_spot, 0), ";
            query += "COALESCE(id_sous_type_spot, 0), ";
            query += "COALESCE(note, 0), ";
            query += "COALESCE(partager, 0), ";
            query += "COALESCE(date_creation, ''), ";
            query += "COALESCE(likes, 0), ";
            query += "COALESCE(comments, 0) ";

            // There is no ORDER BY or LIMIT, so if several rows shared the id the loop would
            // overwrite sp each time and keep the last row read.
            query += "FROM spots WHERE id_spot= ?";
            String params[] = new String[1];
            params[0] = String.valueOf(id);

            cursor = myBase.rawQuery(query, params);
            DOAppPreferences sharedPreferences = new DOAppPreferences(context);
            // Each row builds a new DOSpot in the same way as getSpotsForType, including the user
            // id from preferences.
            while(cursor.moveToNext()) {
                sp = new DOSpot();

                sp.setIdSpot(cursor.getInt(0));
                sp.setNom(cursor.getString(1));
                sp.setMessage(cursor.getString(2));
                sp.setLatitude(cursor.getDouble(3));
                sp.setLongitude(cursor.getDouble(4));
                sp.setVisible(cursor.getInt(5) == 1);
                sp.setDatemax(cursor.getString(6));
                sp.setIdTypespot(cursor.getInt(7));
                sp.setIdSoustypespot(cursor.getInt(8));
                sp.setNote(cursor.getInt(9));
                sp.setPartager(cursor.getInt(10) == 1);
                sp.setDateCreation(cursor.getString(11));
                sp.setNbLikes(cursor.getInt(12));
                sp.setComments(cursor.getInt(13));
                sp.setIdUtilisateur(sharedPreferences.getIdUser());
            }

        } catch(android.database.SQLException e) {
            Log.v("DOSpotsDAO", "error getALlSpots : " + e);
        } finally {
            if(cursor != null)
                cursor.close();

            if (db != null) {
                try {
                    db.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        DOUtils.baseIsLocked = false;

        return sp;
    }

    /**
     * Sets the partager column, the one getSpotsForType reads into setPartager, to "1" or "0" for
     * the given spot. An unknown spotId updates no row and raises no error.
     */
    public static void updateSpotVisibility(int spotId, boolean visible, Context context){
        while (!DOUtils.tryLockBase()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        DOQueriesLibrary db = null;
        try {
            db = new DOQueriesLibrary(context);
            SQLiteDatabase myBase = db.getWritableDatabase();
            myBase.execSQL("BEGIN;");

            String query = "";

            query += "UPDATE spots SET partager = ? WHERE id_spot = ?";

            // Both values are bound as strings; the flag follows the same 1/0 convention saveSpots
            // uses.
            myBase.execSQL(query, new String[]{visible ? "1" : "0", String.valueOf(spotId)});
            myBase.execSQL("COMMIT;");

        } catch(android.database.SQLException e) {
            Log.v("DOSpotsDAO", "saveSpots : " + e);
        } finally {
            if (db != null) {
                try {
                    db.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        DOUtils.baseIsLocked = false;
    }

    /**
     * Replaces datemax for one spot with the given string as is, so it should use the same text
     * format saveSpots stores. No row changes if the id is absent.
     */
    public static void updateSpotDateMax(int spotId, String dateMax, Context context){
        while (!DOUtils.tryLockBase()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        DOQueriesLibrary db = null;
        try {
            db = new DOQueriesLibrary(context);
            SQLiteDatabase myBase = db.getWritableDatabase();
            myBase.execSQL("BEGIN;");

            String query = "";

            query += "UPDATE spots SET datemax = ? WHERE id_spot = ?";

            // Binding dateMax instead of joining it into the SQL keeps quotes in the text from
            // changing the statement.
            myBase.execSQL(query, new String[]{dateMax, String.valueOf(spotId)});
            myBase.execSQL("COMMIT;");

        } catch(android.database.SQLException e) {
            Log.v("DOSpotsDAO", "saveSpots : " + e);
        } finally {
            if (db != null) {
                try {
                    db.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        DOUtils.baseIsLocked = false;
    }

    /**
     * Writes the given number as the new likes count; it overwrites the stored value rather than
     * adding to it, e.g. passing 5 stores 5 whatever was there before.
     */
    public static void updateSpotNbLikes(int spotId, int nbLikes, Context context){
        while (!DOUtils.tryLockBase()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        DOQueriesLibrary db = null;
        try {
            db = new DOQueriesLibrary(context);
            SQLiteDatabase myBase = db.getWritableDatabase();
            myBase.execSQL("BEGIN;");

            String query = "";

            query += "UPDATE spots SET likes = ? WHERE id_spot = ?";

            myBase.execSQL(query, new String[]{String.valueOf(nbLikes), String.valueOf(spotId)});
            myBase.execSQL("COMMIT;");

        } catch(android.database.SQLException e) {
            Log.v("DOSpotsDAO", "saveSpots : " + e);
        } finally {
            if (db != null) {
                try {
                    db.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        DOUtils.baseIsLocked = false;
    }

    /**
     * Lists the image rows stored under one spot id, in ascending id_image order, each mapped to a
     * DOSpotImage. The list is empty when the spot has no images or the query fails.
     */
    public static ArrayList<DOSpotImage> getImagesForSpot(Context context, int idSpot){
        ArrayList<DOSpotImage> datas = new ArrayList<>();
        while (!DOUtils.tryLockBase()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        DOQueriesLibrary db = null;
        Cursor cursor = null;

        try {
            db = new DOQueriesLibrary(context);
            SQLiteDatabase myBase = db.getReadableDatabase();

            String query = "SELECT ";
            query += "COALESCE(id_image, 0), ";
            query += "COALESCE(spot_id, 0), ";
            query += "COALESCE(path, '') ";

            // Images are written by saveSpots with the owning spot's id, so this filter returns
            // exactly those rows for that spot.
            query += "FROM spots_image WHERE spot_id = ? ORDER BY id_image ASC";

            // The id is bound as a string parameter, as in the other reads.
            cursor = myBase.rawQuery(query, new String[]{String.valueOf(idSpot)});
            while(cursor.moveToNext()) {
                DOSpotImage image = new DOSpotImage();

                // Column indexes 0 to 2 follow the select order above; a coalesced null path
                // arrives as an empty string.
                image.setIdImage(cursor.getInt(0));
                image.setIdSpot(cursor.getInt(1));
                image.setPath(cursor.getString(2));

                datas.add(image);
            }

        } catch(android.database.SQLException e) {
            Log.v("DOSpotsDAO", "error getSPotsImages : " + e);
        } finally {
            if(cursor != null)
                cursor.close();

            if (db != null) {
                try {
                    db.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Cleared after the finally block, so the lock is released on both the normal and the
        // logged-error path.
        DOUtils.baseIsLocked = false;

        // Returns the list even after an error, holding any images read before the failure.
        return datas;
    }
}
