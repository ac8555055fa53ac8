/*
 * Stores, clears and reads vessel position and identity records in the ASI table of the local
 * database. Each public method first loops until DOUtils.tryLockBase succeeds, sleeping 100 ms
 * between tries. It then opens a DOQueriesLibrary, does its work, closes the helper in finally and
 * clears DOUtils.baseIsLocked, so these calls run one at a time against the base. The writers wrap
 * their statements in explicit BEGIN/COMMIT, and SQL errors are logged rather than thrown. Records
 * written by saveASI come back from getASIBoats with NULL columns turned into empty strings or
 * zeros.
 */
package fr.quamevik.app.DAO;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import fr.quamevik.app.models.DOASIBoat;
import fr.quamevik.app.utils.DOUtils;

import java.util.ArrayList;

/**
 * Class pour le DAO des donnees ASI
 */
public class DOASIDAO {

    /**
     * Methode pour supprimer les donnees ASI
     *
     * @param pContext contexte
     */
    public static void deleteASI(Context pContext) {

        // Declared outside the try so the finally block can close the helper even when opening the
        // database or running a statement fails.
        DOQueriesLibrary lQueriesLibrary = null;

        try {

            // Busy-waits for the shared base lock; an interrupt during the sleep is only printed
            // and waiting goes on, so the method does not go past this loop without the lock.
            while (!DOUtils.tryLockBase()) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            lQueriesLibrary = new DOQueriesLibrary(pContext);
            SQLiteDatabase lSQLDatabase = lQueriesLibrary.getWritableDatabase();

            // The delete runs inside an explicit transaction; if a statement throws, COMMIT is
            // skipped and the catch below logs the exception.
            lSQLDatabase.execSQL("BEGIN;");
            String lQueryCommand = "";
            // Removes every ASI row, with no filter.
            lQueryCommand += "DELETE FROM ASI";
            lSQLDatabase.execSQL(lQueryCommand);

            lSQLDatabase.execSQL("COMMIT;");

        } catch (SQLException e) {
            Log.v("DOASIDAO", "deleteASI : " + e);
        } finally {

            if (lQueriesLibrary != null) {
                try {
                    lQueriesLibrary.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Releases the lock taken in the loop above; it comes after the finally so the helper is
        // already closed before another caller can take the lock.
        DOUtils.baseIsLocked = false;

    }

    /**
     * Method to save ASI data into the local database
     *
     * @param pASIBoats  liste des bateaux a enregistrer
     * @param pContext   contexte
     */
    public static void saveASI(ArrayList<DOASIBoat> pASIBoats, Context pContext) {

        DOQueriesLibrary lQueriesLibrary = null;

        try {

            // Same lock wait as in deleteASI, so a save never overlaps a delete or read from this
            // class.
            while (!DOUtils.tryLockBase()) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            lQueriesLibrary = new DOQueriesLibrary(pContext);
            SQLiteDatabase lSQLDatabase = lQueriesLibrary.getWritableDatabase();

            // One transaction spans all inserts, so the whole list is committed in a single step
            // rather than one commit per row.
            lSQLDatabase.execSQL("BEGIN;");
            String lQueryCommand = "";
            // INSERT OR REPLACE makes a row that collides with an existing one on a unique
            // constraint of ASI replace it instead of failing.
            lQueryCommand += "INSERT OR REPLACE INTO ASI (";
            lQueryCommand += "MMSI, ";
            lQueryCommand += "TIME, ";
            lQueryCommand += "LONGITUDE, ";
            lQueryCommand += "LATITUDE, ";
            lQueryCommand += "COG, ";
            lQueryCommand += "SOG, ";
            lQueryCommand += "HEADING, ";
            lQueryCommand += "ROT, ";
            lQueryCommand += "NAVSTAT, ";
            lQueryCommand += "IMO, ";
            lQueryCommand += "NAME, ";
            lQueryCommand += "CALLSIGN,";
            lQueryCommand += "TYPE,";
            lQueryCommand += "A, ";
            lQueryCommand += "B, ";
            lQueryCommand += "C, ";
            lQueryCommand += "D, ";
            lQueryCommand += "DRAUGHT, ";
            lQueryCommand += "DEST, ";
            lQueryCommand += "ETA ";
            // Twenty placeholders, one per column above; lRow below fills them in the same order,
            // so adding a column means changing the column list, this count and the array size
            // together.
            lQueryCommand += ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

            // An empty list runs no insert, and the transaction commits with nothing changed.
            for (DOASIBoat lASIBoat : pASIBoats) {

                String[] lRow = new String[20];

                // Every value is bound as text. If a getter returns a null reference,
                // toText binds SQL NULL rather than the text "null".
                lRow[0] = toText(lASIBoat.getMmsi());
                lRow[1] = toText(lASIBoat.getTime());
                lRow[2] = String.valueOf(lASIBoat.getLongitude());
                lRow[3] = String.valueOf(lASIBoat.getLatitude());
                lRow[4] = String.valueOf(lASIBoat.getCog());
                lRow[5] = String.valueOf(lASIBoat.getSog());
                lRow[6] = String.valueOf(lASIBoat.getHeading());
                lRow[7] = String.valueOf(lASIBoat.getRot());
                lRow[8] = String.valueOf(lASIBoat.getNavstat());
                lRow[9] = toText(lASIBoat.getImo());
                lRow[10] = toText(lASIBoat.getName());
                lRow[11] = toText(lASIBoat.getCallsign());
                lRow[12] = String.valueOf(lASIBoat.getType());
                lRow[13] = String.valueOf(lASIBoat.getA());
                lRow[14] = String.valueOf(lASIBoat.getB());
                lRow[15] = String.valueOf(lASIBoat.getC());
                lRow[16] = String.valueOf(lASIBoat.getD());
                lRow[17] = String.valueOf(lASIBoat.getDraught());
                lRow[18] = toText(lASIBoat.getDest());
                lRow[19] = toText(lASIBoat.getEta());

                // Binds the twenty values of lRow to the placeholders and runs the insert once per
                // boat.
                lSQLDatabase.execSQL(lQueryCommand, lRow);

            }

            lSQLDatabase.execSQL("COMMIT;");

        } catch (SQLException e) {
            Log.v("DOASIDAO", "saveASI : " + e);
        } finally {

            if (lQueriesLibrary != null) {
                try {
                    lQueriesLibrary.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        DOUtils.baseIsLocked = false;

    }

    /**
     * Keeps a null reference as Java null so it is bound as SQL NULL; any other value becomes its
     * String.valueOf text.
     */
    private static String toText(Object pValue) {
        return pValue == null ? null : String.valueOf(pValue);
    }

    /**
     * Methode pour gerer la lecture des bateaux
     *
     * @param pContext contexte
     */
    public static ArrayList<DOASIBoat> getASIBoats(Context pContext) {

        Cursor lCursor = null;
        DOQueriesLibrary lQueriesLibrary = null;
        ArrayList<DOASIBoat> lASIBoats = new ArrayList<>();
        DOASIBoat lBoat;

        try {

            while (!DOUtils.tryLockBase()) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            lQueriesLibrary = new DOQueriesLibrary(pContext);
            // Reading only, but it still takes the same base lock as the writers, so it does not
            // run during a save or delete from this class.
            SQLiteDatabase lSQLDatabase = lQueriesLibrary.getReadableDatabase();

            String lQueryCommand = "";
            lQueryCommand += "SELECT ";
            // COALESCE turns NULL text columns into '' and NULL numeric columns into 0, so
            // getString below does not yield null and a boat saved with a null name reads back
            // with an empty one.
            lQueryCommand += "COALESCE(MMSI, ''), ";
            lQueryCommand += "COALESCE(TIME, ''), ";
            lQueryCommand += "COALESCE(LONGITUDE, 0), ";
            lQueryCommand += "COALESCE(LATITUDE, 0), ";
            lQueryCommand += "COALESCE(COG, 0), ";
            lQueryCommand += "COALESCE(SOG, 0), ";
            lQueryCommand += "COALESCE(HEADING, 0), ";
            lQueryCommand += "COALESCE(ROT, 0), ";
            lQueryCommand += "COALESCE(NAVSTAT, 0), ";
            lQueryCommand += "COALESCE(IMO, ''), ";
            lQueryCommand += "COALESCE(NAME, ''), ";
            lQueryCommand += "COALESCE(CALLSIGN, ''), ";
            lQueryCommand += "COALESCE(TYPE, 0), ";
            lQueryCommand += "COALESCE(A, 0), ";
            lQueryCommand += "COALESCE(B, 0), ";
            lQueryCommand += "COALESCE(C, 0), ";
            lQueryCommand += "COALESCE(D, 0), ";
            lQueryCommand += "COALESCE(DRAUGHT, 0), ";
            lQueryCommand += "COALESCE(DEST, ''), ";
            lQueryCommand += "COALESCE(ETA, '') ";
            lQueryCommand += "FROM ASI";

            lCursor = lSQLDatabase.rawQuery(lQueryCommand, null);

            while (lCursor.moveToNext()) {

                lBoat = new DOASIBoat();

                // Column indexes follow the SELECT order above, from 0 for MMSI to 19 for ETA.
                lBoat.setMmsi(lCursor.getString(0));
                lBoat.setTime(lCursor.getString(1));
                lBoat.setLongitude(lCursor.getDouble(2));
                lBoat.setLatitude(lCursor.getDouble(3));
                lBoat.setCog(lCursor.getDouble(4));
                lBoat.setSog(lCursor.getDouble(5));
                lBoat.setHeading(lCursor.getInt(6));
                lBoat.setRot(lCursor.getInt(7));
                lBoat.setNavstat(lCursor.getInt(8));
                lBoat.setImo(lCursor.getString(9));
                lBoat.setName(lCursor.getString(10));
                lBoat.setCallsign(lCursor.getString(11));
                lBoat.setType(lCursor.getInt(12));
                lBoat.setA(lCursor.getInt(13));
                lBoat.setB(lCursor.getInt(14));
                lBoat.setC(lCursor.getInt(15));
                lBoat.setD(lCursor.getInt(16));
                lBoat.setDraught(lCursor.getDouble(17));
                lBoat.setDest(lCursor.getString(18));
                lBoat.setEta(lCursor.getString(19));

                // An empty table gives an empty list.
                lASIBoats.add(lBoat);

            }

        } catch (SQLException e) {
            // On an SQL error the boats read before it are still returned.
            Log.v("DOSpotsDAO", "error getASIBoats : " + e);
        } finally {

            // The cursor is closed before the helper that owns its database.
            if (lCursor != null) {
                lCursor.close();
            }

            if (lQueriesLibrary != null) {
                try {
                    lQueriesLibrary.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        DOUtils.baseIsLocked = false;

        return lASIBoats;

    }

}
