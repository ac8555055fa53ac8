/*
 * Stores and reads boat position records in the positions table of the local SQLite file, and
 * checks whether that file can still be read. Each static method follows the same shape: it waits
 * for the shared DOUtils lock by polling tryLockBase every 100 ms, opens a fresh DOQueriesLibrary
 * helper and runs its SQL. It then closes the cursor and helper in a finally block and sets
 * DOUtils.baseIsLocked back to false. isCorrompue is the check DOQueriesLibrary.open uses to
 * decide whether the file must be replaced by a new copy.
 */
package fr.quamevik.app.DAO;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import fr.quamevik.app.activities.DOMainActivity;
import fr.quamevik.app.models.DOPosition;
import fr.quamevik.app.utils.DOUtils;

import java.util.ArrayList;

public class DOPositionsDAO {

    /**
     * Removes every row from positions inside an explicit BEGIN/COMMIT pair; an SQLException is
     * only logged, so the caller gets no sign that nothing was deleted.
     */
    public static void deletePositions(Context p_oContext) {
        DOQueriesLibrary m_oBaseQueries = null;
        SQLiteDatabase m_oDatabase;
        String m_sQuery = "";
        // Polls the shared lock every 100 ms; an interrupt is printed and the wait goes on, so
        // this blocks until tryLockBase returns true.
        while (!DOUtils.tryLockBase()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        try {
            m_oBaseQueries = new DOQueriesLibrary(p_oContext);
            m_oDatabase = m_oBaseQueries.getWritableDatabase();
            m_oDatabase.execSQL("BEGIN;");

            m_sQuery = "";
            m_sQuery += "DELETE FROM positions";
            m_oDatabase.execSQL(m_sQuery);

            m_oDatabase.execSQL("COMMIT;");
        } catch (SQLException e) {
            Log.v("DOPositionsDAO", "deleteSpots : " + e);
        } finally {
            if (m_oBaseQueries != null) {
                try {
                    m_oBaseQueries.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        // The lock is given back only after the finally block, so the helper is already closed by
        // the time it is released.
        DOUtils.baseIsLocked = false;
    }

    /**
     * Returns all stored positions in ascending date order; an empty table gives an empty list
     * rather than null, and after an SQLException the rows read so far are still returned.
     */
    public static ArrayList<DOPosition> getPositions(Context p_oContext) {
        DOQueriesLibrary m_oBaseQueries = null;
        SQLiteDatabase m_oDatabase;
        ArrayList<DOPosition> m_oPosition = new ArrayList<DOPosition>();
        Cursor m_oCursor = null;
        String m_sQuery = "";
        while (!DOUtils.tryLockBase()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        try {
            m_oBaseQueries = new DOQueriesLibrary(p_oContext);
            m_oDatabase = m_oBaseQueries.getReadableDatabase();

            m_sQuery = "";
            m_sQuery += "SELECT ";
            // COALESCE maps NULL columns to 0 or an empty string, so the typed getters below never
            // see NULL; a row with a NULL latitude comes back as 0.0.
            m_sQuery += "COALESCE(id_bateau, 0), ";
            m_sQuery += "COALESCE(latitude, 0), ";
            m_sQuery += "COALESCE(longitude, 0), ";
            m_sQuery += "COALESCE(speed, 0), ";
            m_sQuery += "COALESCE(cap, 0), ";
            m_sQuery += "COALESCE(date, '') ";
            m_sQuery += "FROM positions ";
            // Dates are sorted as stored values, so the order is chronological only if their text
            // format sorts that way.
            m_sQuery += "ORDER BY date ASC";

            m_oCursor = m_oDatabase.rawQuery(m_sQuery, null);

            while (m_oCursor.moveToNext()) {
                DOPosition m_oOnePosition = new DOPosition();

                // Column indexes follow the SELECT order above; cap is read as an int while speed
                // keeps its fractional part.
                m_oOnePosition.setIdBoat(m_oCursor.getInt(0));
                m_oOnePosition.setLatitude(m_oCursor.getDouble(1));
                m_oOnePosition.setLongitude(m_oCursor.getDouble(2));
                m_oOnePosition.setSpeed(m_oCursor.getDouble(3));
                m_oOnePosition.setCap(m_oCursor.getInt(4));
                m_oOnePosition.setDate(m_oCursor.getString(5));
                m_oPosition.add(m_oOnePosition);

            }
        } catch (SQLException e) {
            Log.v("DOPositionsDAO", "error getSPotsImages : " + e);
            if (DOMainActivity.ISDEBUG) {
                System.out.println("LOGCLEM test si corrompue error getPositions " + e.getMessage());
            }
        } finally {
            if (m_oCursor != null) {
                m_oCursor.close();
            }
            if (m_oBaseQueries != null) {
                try {
                    m_oBaseQueries.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        DOUtils.baseIsLocked = false;
        return m_oPosition;
    }

    /**
     * Writes one position; INSERT OR REPLACE overwrites a row that clashes with a unique key of
     * the table instead of failing, with any such key coming from the bundled schema.
     */
    public static void savePositions(DOPosition p_oPosition, Context p_oContext) {
        while (!DOUtils.tryLockBase()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        DOQueriesLibrary m_oBaseQueries = null;
        SQLiteDatabase m_oDatabase;
        String m_sQuery = "";
        try {
            m_oBaseQueries = new DOQueriesLibrary(p_oContext);
            m_oDatabase = m_oBaseQueries.getWritableDatabase();

            m_oDatabase.execSQL("BEGIN;");

            m_sQuery = "";
            m_sQuery += "INSERT OR REPLACE INTO positions (";
            m_sQuery += "id_bateau, ";
            m_sQuery += "latitude, ";
            m_sQuery += "longitude, ";
            m_sQuery += "speed, ";
            m_sQuery += "cap, ";
            m_sQuery += "date ";
            m_sQuery += ") VALUES (?, ?, ?, ?, ?, ?)";
            // Values are bound through placeholders as strings rather than pasted into the SQL
            // text; SQLite converts each one by its column type, so a latitude of 48.5 is sent as
            // the text 48.5.
            m_oDatabase.execSQL(m_sQuery, new String[]{String.valueOf(p_oPosition.getIdBoat()),
                    String.valueOf(p_oPosition.getLatitude()),
                    String.valueOf(p_oPosition.getLongitude()),
                    String.valueOf(p_oPosition.getSpeed()),
                    String.valueOf(p_oPosition.getCap()),
                    p_oPosition.getDate()});

            m_oDatabase.execSQL("COMMIT;");
        } catch (SQLException e) {
            Log.v("DOPositionsDAO", "saveSpots : " + e);
        } finally {
            if (m_oBaseQueries != null) {
                try {
                    m_oBaseQueries.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        DOUtils.baseIsLocked = false;
    }

    /**
     * Returns true when reading the whole positions table raises an SQLException, which open()
     * treats as a damaged file; a readable file, even one with no rows, gives false.
     */
    public static boolean isCorrompue(Context p_oContext) {
        DOQueriesLibrary m_oBaseQueries = null;
        SQLiteDatabase m_oDatabase;
        String m_sQuery = "";
        Cursor m_oCursor = null;

        while (!DOUtils.tryLockBase()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        try {
            m_oBaseQueries = new DOQueriesLibrary(p_oContext);
            m_oDatabase = m_oBaseQueries.getReadableDatabase();

            m_sQuery = "";
            m_sQuery += "SELECT ";
            m_sQuery += "COALESCE(id_bateau, 0), ";
            m_sQuery += "COALESCE(latitude, 0), ";
            m_sQuery += "COALESCE(longitude, 0), ";
            m_sQuery += "COALESCE(speed, 0), ";
            m_sQuery += "COALESCE(cap, 0), ";
            m_sQuery += "COALESCE(date, '') ";
            m_sQuery += "FROM positions ";
            m_sQuery += "ORDER BY date ASC";

            m_oCursor = m_oDatabase.rawQuery(m_sQuery, null);

            // Reading every row is enough to detect a corrupted database
            while (m_oCursor.moveToNext()) { }

        } catch (SQLException e) {
            if (DOMainActivity.ISDEBUG) {
                System.out.println("LOGCLEM test si corrompue " + e.getMessage());
            }
            // This path returns before the final unlock below, so the lock is cleared here; the
            // finally block still closes the cursor and helper.
            DOUtils.baseIsLocked = false;
            return true;
        } finally {
            if (m_oCursor != null) {
                m_oCursor.close();
            }
            if (m_oBaseQueries != null) {
                try {
                    m_oBaseQueries.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        DOUtils.baseIsLocked = false;
        return false;
    }

}
