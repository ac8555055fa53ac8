/*
 * Reads and writes the ports, plongees, ancrages and areas tables of a local SQLite database
 * through DOPortsQueriesLibrary, and maps rows to and from DOPort, DOPlongee, DOAnchorageSpot and
 * DOArea objects. Every public static method follows one sequence: poll DOUtils.tryLockPortsBase
 * with 100 ms sleeps until it returns true, set DOUtils.portsBaseIsLocked, open a fresh
 * DOPortsQueriesLibrary, run its SQL, then close the library and clear the flag. Writers wrap
 * their statements in an explicit BEGIN and COMMIT and bind values as strings. Readers wrap every
 * selected column in COALESCE, so cursor values are never SQL NULL. A SQLException is caught and
 * logged, so callers get false, null, an empty list or nothing back rather than an exception.
 */
package fr.quamevik.app.DAO;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import fr.quamevik.app.models.DOAnchorageSpot;
import fr.quamevik.app.models.DOArea;
import fr.quamevik.app.models.DOPlongee;
import fr.quamevik.app.models.DOPort;
import fr.quamevik.app.utils.DOUtils;

import java.util.ArrayList;

/**
 * Holds no instance state: every method is static and takes the Context it needs, and coordination
 * between calls goes only through DOUtils.tryLockPortsBase and the static
 * DOUtils.portsBaseIsLocked flag.
 */
public class DOPortsDAO
{
    /**
     * Deletes the ports whose ids appear in the list, using one DELETE inside one transaction.
     * Only getIdPort of each element is read; the other fields play no part. Returns false when
     * the delete failed.
     */
    public static boolean deletePorts(Context context, ArrayList<DOPort> ports)
    {
        // Waits for the shared lock. Each false return from tryLockPortsBase costs a 100 ms sleep
        // and another try, with no cap on attempts, so the calling thread stays here until the
        // lock is granted. An interrupt during the sleep is only printed, and the loop keeps
        // polling.
        do {
            if (DOUtils.tryLockPortsBase()) {
                break;
            }
            else try {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } while (true);

        // Set only after the loop has exited, so the flag is true while this method holds the
        // lock. Here it is cleared in the finally block, so it is reset on both the success path
        // and the return false path.
        DOUtils.portsBaseIsLocked = true;
        // Declared before the try so the finally block can close it. It stays null if the
        // constructor throws, and the null check below then skips close.
        DOPortsQueriesLibrary portsLibrary = null;

        try {
            portsLibrary = new DOPortsQueriesLibrary(context);
            // A writable database is needed because the DELETE and the transaction statements
            // modify the file.
            SQLiteDatabase db = portsLibrary.getWritableDatabase();

            // BEGIN and the COMMIT below make the DELETE run in one transaction. If execSQL throws
            // first, control jumps to the catch and the COMMIT line is never reached.
            db.execSQL("BEGIN;");

            // Despite its name, this string ends up holding a DELETE statement. It is built by
            // string concatenation and has no placeholders.
            String INSERT_query = "";

            INSERT_query += "DELETE FROM ports WHERE id_port IN (";

            // j only tells the first element apart, so that no comma comes before it. For ports
            // with ids 3, 8 and 12, the finished text is DELETE FROM ports WHERE id_port IN
            // (3,8,12).
            int j = 0;

            // Only getIdPort is read from each element. Duplicate ids just repeat in the IN list,
            // and the matching row is deleted once.
            for (DOPort port : ports)
            {
                if (j == 0)
                {
                    INSERT_query += port.getIdPort();
                }
                else
                {
                    INSERT_query += "," + port.getIdPort();
                }
                j++;

            }

            // With an empty list nothing is written between the parentheses, so the text becomes
            // IN (). SQLite accepts this, and it matches no row, so the call succeeds without
            // deleting anything.
            INSERT_query += ")";

            // Every id goes into this one statement, so the whole list is removed in a single pass
            // rather than once per port.
            db.execSQL(INSERT_query);

            db.execSQL("COMMIT;");
        } catch (SQLException exception) {
            Log.v("DOPortsDAO", "deletePorts : " + exception);
            return false;
        } finally {
            try {
                // Errors from close are printed rather than rethrown, so they cannot replace the
                // true or false result.
                if (portsLibrary != null)
                    portsLibrary.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Runs on every path that leaves the try, including the early return false.
            DOUtils.portsBaseIsLocked = false;
        }
        // Reached only when the DELETE and COMMIT both ran without a SQLException.
        return true;
    }

    /**
     * Empties the ports table inside one transaction. Unlike deletePorts it returns nothing, so a
     * failure shows up only in the log.
     */
    public static void deleteAllPorts(Context context)
    {
        // Same unbounded 100 ms polling for the lock as in deletePorts, blocking the caller until
        // tryLockPortsBase succeeds.
        do {
            if (DOUtils.tryLockPortsBase()) {
                break;
            }
            else try {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } while (true);

        // Marks the lock as held for the duration of the delete.
        DOUtils.portsBaseIsLocked = true;
        DOPortsQueriesLibrary portsLibrary = null;

        try {
            // A new library instance is opened for each call and closed in finally, so no database
            // handle outlives the method.
            portsLibrary = new DOPortsQueriesLibrary(context);
            SQLiteDatabase db = portsLibrary.getWritableDatabase();

            // Explicit transaction around the single DELETE. It commits only if that statement
            // does not throw.
            db.execSQL("BEGIN;");

            String INSERT_query = "";

            // With no WHERE clause, this removes every row of ports. The table and its schema are
            // kept, and an already empty table is left as it is.
            INSERT_query += "DELETE FROM ports ";

            db.execSQL(INSERT_query);

            db.execSQL("COMMIT;");
        } catch (SQLException exception) {
            Log.v("DOPortsDAO", "deletePorts : " + exception);
        } finally {
            try {
                // The library is closed whether or not the delete succeeded.
                if (portsLibrary != null)
                    portsLibrary.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Cleared after the finally block rather than inside it. The flag is reset when the try
        // ends normally or through the caught SQLException. An exception of any other type leaves
        // the method before this line runs.
        DOUtils.portsBaseIsLocked = false;
    }

    /**
     * Empties the ancrages table, which saveSpotAnchor fills and getSpotsAnchorages reads. It
     * reports nothing back to the caller.
     */
    public static void deleteAllAnchorageSpot(Context context)
    {
        // Waits for the shared lock exactly as the other methods do before touching the database.
        do {
            if (DOUtils.tryLockPortsBase()) {
                break;
            }
            else try {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } while (true);

        DOUtils.portsBaseIsLocked = true;
        DOPortsQueriesLibrary portsLibrary = null;

        try {
            portsLibrary = new DOPortsQueriesLibrary(context);
            SQLiteDatabase db = portsLibrary.getWritableDatabase();

            // Opens the explicit transaction that the COMMIT below closes.
            db.execSQL("BEGIN;");

            String INSERT_query = "";

            // Deletes every anchorage row in one statement, without a condition.
            INSERT_query += "DELETE FROM ancrages ";

            db.execSQL(INSERT_query);

            db.execSQL("COMMIT;");
        } catch (SQLException exception) {
            Log.v("DOPortsDAO", "deletePorts : " + exception);
        } finally {
            try {
                if (portsLibrary != null)
                    portsLibrary.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Releases the flag once the library has been closed.
        DOUtils.portsBaseIsLocked = false;
    }

    /**
     * Empties the areas table, which saveAreas fills and getAllAreas reads, under the same lock
     * and transaction handling as the other wipes.
     */
    public static void deleteAllAreas(Context context)
    {
        // Polls for the lock every 100 ms until it is obtained.
        do {
            if (DOUtils.tryLockPortsBase()) {
                break;
            }
            else try {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } while (true);

        DOUtils.portsBaseIsLocked = true;
        DOPortsQueriesLibrary portsLibrary = null;

        try {
            portsLibrary = new DOPortsQueriesLibrary(context);
            SQLiteDatabase db = portsLibrary.getWritableDatabase();

            // Transaction start for the single statement below.
            db.execSQL("BEGIN;");

            String INSERT_query = "";

            // Removes every area row, because no WHERE clause is given.
            INSERT_query += "DELETE FROM areas ";

            db.execSQL(INSERT_query);

            // Reached only if the DELETE did not throw.
            db.execSQL("COMMIT;");
        } catch (SQLException exception) {
            Log.v("DOPortsDAO", "deletePorts : " + exception);
        } finally {
            try {
                if (portsLibrary != null)
                    portsLibrary.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Resets the flag after closing, as in the other delete methods.
        DOUtils.portsBaseIsLocked = false;
    }

    /**
     * Deletes dives by id with the same comma-joined IN list as deletePorts, keyed on id_plongee
     * and filled from getIdPlongee. It returns nothing, so unlike deletePorts a failure is visible
     * only in the log.
     */
    public static void deletePlongees(Context context, ArrayList<DOPlongee> dives)
    {
        // Blocks until tryLockPortsBase returns true, sleeping 100 ms between attempts.
        do {
            if (DOUtils.tryLockPortsBase()) {
                break;
            }
            else try {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } while (true);

        DOUtils.portsBaseIsLocked = true;
        DOPortsQueriesLibrary portsLibrary = null;

        try {
            portsLibrary = new DOPortsQueriesLibrary(context);
            SQLiteDatabase db = portsLibrary.getWritableDatabase();

            // Makes the DELETE and COMMIT a single transaction.
            db.execSQL("BEGIN;");

            String INSERT_query = "";

            INSERT_query += "DELETE FROM plongees WHERE id_plongee IN (";

            // Same first-element marker as in deletePorts. For dives 5 and 9 the finished text is
            // DELETE FROM plongees WHERE id_plongee IN (5,9), and an empty list yields IN (),
            // which deletes nothing.
            int j = 0;

            for (DOPlongee dive : dives)
            {
                if (j == 0)
                {
                    INSERT_query += dive.getIdPlongee();
                }
                else
                {
                    INSERT_query += "," + dive.getIdPlongee();
                }
                j++;

            }

            INSERT_query += ")";

            // The whole id list is sent as one statement.
            db.execSQL(INSERT_query);

            db.execSQL("COMMIT;");
        } catch (SQLException exception) {
            Log.v("DOPortsDAO", "deletePlongees : " + exception);
        } finally {
            try {
                if (portsLibrary != null)
                    portsLibrary.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The lock flag is released only after the library has been closed.
        DOUtils.portsBaseIsLocked = false;
    }

    /**
     * Empties the plongees table in one transaction. It is the unconditional counterpart of
     * deletePlongees.
     */
    public static void deleteAllPlongees(Context context)
    {
        // Same blocking wait for the shared lock.
        do {
            if (DOUtils.tryLockPortsBase()) {
                break;
            }
            else try {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } while (true);

        DOUtils.portsBaseIsLocked = true;
        DOPortsQueriesLibrary portsLibrary = null;

        try {
            portsLibrary = new DOPortsQueriesLibrary(context);
            SQLiteDatabase db = portsLibrary.getWritableDatabase();

            // Explicit BEGIN, matched by the COMMIT two statements later.
            db.execSQL("BEGIN;");

            String INSERT_query = "";

            // No WHERE clause, so every dive row is removed.
            INSERT_query += "DELETE FROM plongees";

            db.execSQL(INSERT_query);

            db.execSQL("COMMIT;");
        } catch (SQLException exception) {
            Log.v("DOPortsDAO", "deletePlongees : " + exception);
        } finally {
            try {
                if (portsLibrary != null)
                    portsLibrary.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Resets the flag once cleanup has run.
        DOUtils.portsBaseIsLocked = false;
    }

    /**
     * Upserts each port as one row of ports. All rows are written inside one BEGIN and COMMIT, so
     * they run as a single transaction rather than one per row.
     */
    public static void savePorts(ArrayList<DOPort> ports, Context context)
    {
        // Waits for the shared lock before opening the database for writing.
        do {
            if (DOUtils.tryLockPortsBase()) {
                break;
            }
            else try {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } while (true);

        DOUtils.portsBaseIsLocked = true;
        DOPortsQueriesLibrary portsLibrary = null;

        try {
            portsLibrary = new DOPortsQueriesLibrary(context);
            SQLiteDatabase db = portsLibrary.getWritableDatabase();

            // One transaction covers every row inserted in the loop below.
            db.execSQL("BEGIN;");

            // INSERT OR REPLACE means that when a new row collides with an existing one on a
            // unique or primary key, SQLite deletes the old row and inserts the new one. Saving a
            // port again therefore overwrites its earlier row instead of failing.
            String addQuery = "INSERT OR REPLACE INTO ports (";

            // These 49 column names, the placeholder string below and the 49-element bind array in
            // the loop are matched by position. Adding or moving a column means editing all three
            // in the same order, and getPortForId and getAllPorts read the columns back by fixed
            // index in this same order.
            addQuery +=
                    "photos," +
                            "plan," +
                            "idtype," +
                            "shops," +
                            "clubs," +
                            "tourism," +
                            "taxi," +
                            "station," +
                            "airport," +
                            "laundry," +
                            "bins," +
                            "pmr," +
                            "id_port," +
                            "name," +
                            "nameQuamevik," +
                            "description," +
                            "address," +
                            "phone," +
                            "website," +
                            "vhf," +
                            "summer_hour," +
                            "winter_hours," +
                            "in_charge," +
                            "languages," +
                            "longi," +
                            "lat," +
                            "mail," +
                            "manager," +
                            "residents," +
                            "harbor_sec," +
                            "visitors," +
                            "home," +
                            "depth," +
                            "mooring," +
                            "anchorage," +
                            "fuel," +
                            "schedule," +
                            "fuel_phone," +
                            "elec_terminal," +
                            "water," +
                            "ice," +
                            "recycling," +
                            "tech_area," +
                            "other_services," +
                            "wifi," +
                            "wc," +
                            "nb_wc," +
                            "showers," +
                            "nb_shower" +
                            ")";

            addQuery += " VALUES (";

            // One ? per listed column. SQLite rejects the statement if the number of values
            // differs from the number of columns.
            addQuery +=
                    "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?";

            addQuery += ")";


            // The same statement text runs once per port. An empty list runs only BEGIN and COMMIT
            // and changes nothing.
            for (DOPort port : ports) {
                // Numeric fields are turned into text with String.valueOf: an id of 12 is bound as
                // "12" and a latitude of 43.5 as "43.5". A getter that returns null binds SQL
                // NULL, which the readers turn back into '' or 0 through COALESCE.
                db.execSQL(addQuery, new String[]{
                        port.getPhotos(),
                        port.getPlan(),
                        String.valueOf(port.getIdType()),
                        port.getShops(),
                        port.getClubs(),
                        port.getTourism(),
                        port.getTaxi(),
                        port.getStation(),
                        port.getAirport(),
                        port.getLaundry(),
                        port.getBins(),
                        port.getPmr(),
                        String.valueOf(port.getIdPort()),
                        port.getName(),
                        port.getNameQuamevik(),
                        port.getDescriptionPort(),
                        port.getAddress(),
                        port.getPhone(),
                        port.getWebsite(),
                        String.valueOf(port.getVhf()),
                        port.getSummerHour(),
                        port.getWinterHours(),
                        port.getInCharge(),
                        port.getLanguages(),
                        String.valueOf(port.getLongi()),
                        String.valueOf(port.getLat()),
                        port.getEmail(),
                        port.getManager(),
                        port.getResidents(),
                        port.getHarborSec(),
                        port.getVisitors(),
                        port.getHome(),
                        port.getDepth(),
                        port.getMooring(),
                        port.getAnchorage(),
                        port.getFuel(),
                        port.getSchedule(),
                        port.getFuelPhone(),
                        port.getElecTerminal(),
                        port.getWater(),
                        port.getIce(),
                        port.getRecycling(),
                        port.getTechArea(),
                        port.getOtherServices(),
                        port.getWifi(),
                        port.getWc(),
                        String.valueOf(port.getNbWC()),
                        port.getShower(),
                        String.valueOf(port.getNbShower())
                });
            }

            // Reached only after every port has been inserted without a SQLException.
            db.execSQL("COMMIT;");

        } catch (SQLException exception) {
            Log.v("DOPortsDAO", "savePorts : " + exception);
        } finally {
            try {
                if (portsLibrary != null)
                    portsLibrary.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Cleared after the finally block, as in the other void methods.
        DOUtils.portsBaseIsLocked = false;
    }

    /**
     * Upserts dives into plongees in the same way that savePorts handles ports. It uses a
     * 10-column list that matches, by position, the 10 bound values and the indices that
     * getPlogneeForId reads.
     */
    public static void savePlongees(ArrayList<DOPlongee> dives, Context context)
    {
        // Blocks until the shared lock is granted.
        do {
            if (DOUtils.tryLockPortsBase()) {
                break;
            }
            else try {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } while (true);

        DOUtils.portsBaseIsLocked = true;
        DOPortsQueriesLibrary portsLibrary = null;

        try {
            portsLibrary = new DOPortsQueriesLibrary(context);
            SQLiteDatabase db = portsLibrary.getWritableDatabase();

            // Every dive in the list is written inside this single transaction.
            db.execSQL("BEGIN;");

            // INSERT OR REPLACE lets a dive that collides on a unique key overwrite its stored row
            // instead of raising a constraint error.
            String addQuery = "INSERT OR REPLACE INTO plongees (";

            addQuery +=
                    "id_plongee," +
                            "name," +
                            "lat," +
                            "longi," +
                            "ground," +
                            "depth," +
                            "shipwreck," +
                            "boat," +
                            "wreck," +
                            "source";

            addQuery += ")";

            addQuery += " VALUES (";

            // Ten placeholders, one for each column named above.
            addQuery +=
                    "?, ?, ?, ?, ?, ?, ?, ?, ?, ?";

            addQuery += ")";


            // An empty list leaves the table unchanged. Otherwise the prepared text is executed
            // once per dive.
            for (DOPlongee dive : dives) {
                // The id, lat and longi go through String.valueOf. The other seven values are the
                // String getters' results, passed as they are.
                db.execSQL(addQuery, new String[]{
                        String.valueOf(dive.getIdPlongee()),
                        dive.getName(),
                        String.valueOf(dive.getLat()),
                        String.valueOf(dive.getLongi()),
                        dive.getGround(),
                        dive.getDepth(),
                        dive.getShipwrecked(),
                        dive.getBoat(),
                        dive.getWreck(),
                        dive.getSource()
                });
            }

            // COMMIT runs only if no row threw.
            db.execSQL("COMMIT;");

        } catch (SQLException exception) {
            // The error is logged under the savePlongees label and swallowed.
            Log.v("DOPortsDAO", "savePlongees : " + exception);
        } finally {
            try {
                if (portsLibrary != null)
                    portsLibrary.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Frees the flag once the library has been closed.
        DOUtils.portsBaseIsLocked = false;
    }

    /**
     * Upserts anchorage spots into ancrages. The 25 columns are listed in alphabetical order, the
     * same order that getSpotsAnchorages selects them and reads them back by index.
     */
    public static void saveSpotAnchor(ArrayList<DOAnchorageSpot> anchorageSpots, Context context)
    {
        // Same polling wait for the shared lock.
        do {
            if (DOUtils.tryLockPortsBase()) {
                break;
            }
            else try {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } while (true);

        DOUtils.portsBaseIsLocked = true;
        DOPortsQueriesLibrary portsLibrary = null;

        try {
            portsLibrary = new DOPortsQueriesLibrary(context);
            SQLiteDatabase db = portsLibrary.getWritableDatabase();

            // Wraps every spot's insert in one transaction.
            db.execSQL("BEGIN;");

            String addQuery = "INSERT OR REPLACE INTO ancrages (";

            // The column order here fixes the meaning of each position in the bind array below.
            // Reordering one side without the other would store values under the wrong columns.
            addQuery +=
                    "biocenoses," +
                            "date," +
                            "description," +
                            "exposition," +
                            "exposition_txt," +
                            "geometry," +
                            "id_ancrage," +
                            "img_rose_vents," +
                            "lang," +
                            "lat," +
                            "long," +
                            "nom," +
                            "note24," +
                            "note48," +
                            "note72," +
                            "photos," +
                            "plage," +
                            "plan," +
                            "port," +
                            "prof," +
                            "ravitaillement," +
                            "restaurant," +
                            "surface," +
                            "taux_occupation," +
                            "vent_dominant";

            addQuery += ")";

            addQuery += " VALUES (";

            // 25 placeholders, one per column above.
            addQuery +=
                    "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?";

            addQuery += ")";


            // One INSERT OR REPLACE per spot. A spot that collides on a unique key replaces the
            // stored row.
            for (DOAnchorageSpot anchorageSpot : anchorageSpots) {
                // Only the id, latitude and longitude are converted with String.valueOf. The other
                // 22 values are bound as the getters return them, and a null among them is stored
                // as SQL NULL.
                db.execSQL(addQuery, new String[]{
                        anchorageSpot.getBiocenoses(),
                        anchorageSpot.getDate(),
                        anchorageSpot.getDescriptionAnchorageSpot(),
                        anchorageSpot.getExposition(),
                        anchorageSpot.getExposition_txt(),
                        anchorageSpot.getGeometry(),
                        String.valueOf(anchorageSpot.getIdAnchorageSpot()),
                        anchorageSpot.getImg_rose_vents(),
                        anchorageSpot.getLang(),
                        String.valueOf(anchorageSpot.getLatitude()),
                        String.valueOf(anchorageSpot.getLongitude()),
                        anchorageSpot.getNom(),
                        anchorageSpot.getNote24(),
                        anchorageSpot.getNote48(),
                        anchorageSpot.getNote72(),
                        anchorageSpot.getPhotos(),
                        anchorageSpot.getPlage(),
                        anchorageSpot.getPlan(),
                        anchorageSpot.getPort(),
                        anchorageSpot.getProf(),
                        anchorageSpot.getRavitaillement(),
                        anchorageSpot.getRestaurant(),
                        anchorageSpot.getSurface(),
                        anchorageSpot.getTauxOccupation(),
                        anchorageSpot.getVentDominant()
                });
            }

            // Commits only when every spot was written without a SQLException.
            db.execSQL("COMMIT;");

        } catch (SQLException exception) {
            // Logged under the anchorageSpot label. Nothing is reported to the caller.
            Log.v("DOPortsDAO", "anchorageSpot : " + exception);
        } finally {
            try {
                if (portsLibrary != null)
                    portsLibrary.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Lock flag released after cleanup.
        DOUtils.portsBaseIsLocked = false;
    }

    /**
     * Looks up one port by id. It returns null when no row matches or when a SQLException occurs.
     */
    public static DOPort getPortForId(Context context, int idPort)
    {
        // Reads take the same lock as writes, so a lookup waits while any other method of this
        // class holds it.
        do {
            if (DOUtils.tryLockPortsBase()) {
                break;
            }
            else try {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } while (true);

        DOUtils.portsBaseIsLocked = true;
        // Stays null unless the cursor yields at least one row.
        DOPort result = null;

        DOPortsQueriesLibrary portsLibrary = null;
        // Declared before the try so the finally block can close the cursor before the library
        // that produced it.
        Cursor portsCursor = null;

        try {
            portsLibrary = new DOPortsQueriesLibrary(context);
            // Only reads are done, so a readable database is requested and no transaction is
            // opened.
            SQLiteDatabase db = portsLibrary.getReadableDatabase();

            String getQuery = "SELECT ";

            // Each COALESCE replaces NULL with '' on text columns and with 0 on numeric ones, so
            // getString never sees NULL. The select order matches the column order in savePorts,
            // and that match is what makes the indices 0 to 48 below line up.
            getQuery +=
                    "COALESCE(photos, ''),"
                            + "COALESCE(plan, ''),"
                            + "COALESCE(idtype, 0),"
                            + "COALESCE(shops, ''),"
                            + "COALESCE(clubs, ''),"
                            + "COALESCE(tourism, ''),"
                            + "COALESCE(taxi, ''),"
                            + "COALESCE(station, ''),"
                            + "COALESCE(airport, ''),"
                            + "COALESCE(laundry, ''),"
                            + "COALESCE(bins, ''),"
                            + "COALESCE(pmr, ''),"
                            + "COALESCE(id_port, 0),"
                            + "COALESCE(name, ''),"
                            + "COALESCE(nameQuamevik, ''),"
                            + "COALESCE(description, ''),"
                            + "COALESCE(address, ''),"
                            + "COALESCE(phone, ''),"
                            + "COALESCE(website, ''),"
                            + "COALESCE(vhf, ''),"
                            + "COALESCE(summer_hour, ''),"
                            + "COALESCE(winter_hours, ''),"
                            + "COALESCE(in_charge, ''),"
                            + "COALESCE(languages, ''),"
                            + "COALESCE(longi, 0),"
                            + "COALESCE(lat, 0),"
                            + "COALESCE(mail, '')," +
                            "COALESCE(manager, '')," +
                            "COALESCE(residents, '')," +
                            "COALESCE(harbor_sec, '')," +
                            "COALESCE(visitors, '')," +
                            "COALESCE(home, '')," +
                            "COALESCE(depth, '')," +
                            "COALESCE(mooring, '')," +
                            "COALESCE(anchorage, '')," +
                            "COALESCE(fuel, '')," +
                            "COALESCE(schedule, '')," +
                            "COALESCE(fuel_phone, '')," +
                            "COALESCE(elec_terminal, '')," +
                            "COALESCE(water, '')," +
                            "COALESCE(ice, '')," +
                            "COALESCE(recycling, '')," +
                            "COALESCE(tech_area, '')," +
                            "COALESCE(other_services, '')," +
                            "COALESCE(wifi, '')," +
                            "COALESCE(wc, '')," +
                            "COALESCE(nb_wc, 0)," +
                            "COALESCE(showers, '')," +
                            "COALESCE(nb_shower, 0)" +
                            "FROM ports WHERE id_port = ?";


            // The id is passed as a bound argument. For idPort 17, the query receives "17" in
            // place of the ?.
            portsCursor = db.rawQuery(getQuery, new String[]{String.valueOf(idPort)});

            // If several rows share the id, each one is built and result ends up holding the last.
            // If there is none, the body never runs and null is returned.
            while (portsCursor.moveToNext()) {


                // A new DOPort is built for each row, so no state carries over from one row to the
                // next.
                DOPort port = new DOPort();

                port.setPhotos(portsCursor.getString(0));
                port.setPlan(portsCursor.getString(1));
                // Index 2 is idtype. A NULL stored there has already been turned into 0 by
                // COALESCE.
                port.setIdType(portsCursor.getInt(2));
                port.setShops(portsCursor.getString(3));
                port.setClubs(portsCursor.getString(4));
                port.setTourism(portsCursor.getString(5));
                port.setTaxi(portsCursor.getString(6));
                port.setStation(portsCursor.getString(7));
                port.setAirport(portsCursor.getString(8));
                port.setLaundry(portsCursor.getString(9));
                port.setBins(portsCursor.getString(10));
                port.setPmr(portsCursor.getString(11));
                // Index 12 is id_port, the same column the WHERE clause matched.
                port.setIdPort(portsCursor.getInt(12));
                port.setName(portsCursor.getString(13));
                port.setNameQuamevik(portsCursor.getString(14));
                port.setDescriptionPort(portsCursor.getString(15));
                port.setAddress(portsCursor.getString(16));
                port.setPhone(portsCursor.getString(17));
                port.setWebsite(portsCursor.getString(18));
                port.setVhf(portsCursor.getInt(19));
                port.setSummerHour(portsCursor.getString(20));
                port.setWinterHours(portsCursor.getString(21));
                port.setInCharge(portsCursor.getString(22));
                port.setLanguages(portsCursor.getString(23));
                // Indices 24 and 25 are longi and lat, read as doubles. A missing coordinate comes
                // back as 0.0 because of COALESCE(…, 0).
                port.setLongi(portsCursor.getDouble(24));
                port.setLat(portsCursor.getDouble(25));
                port.setEmail(portsCursor.getString(26));
                port.setManager(portsCursor.getString(27));
                port.setResidents(portsCursor.getString(28));
                port.setHarborSec(portsCursor.getString(29));
                port.setVisitors(portsCursor.getString(30));
                port.setHome(portsCursor.getString(31));
                port.setDepth(portsCursor.getString(32));
                port.setMooring(portsCursor.getString(33));
                port.setAnchorage(portsCursor.getString(34));
                port.setFuel(portsCursor.getString(35));
                port.setSchedule(portsCursor.getString(36));
                port.setFuelPhone(portsCursor.getString(37));
                port.setElecTerminal(portsCursor.getString(38));
                port.setWater(portsCursor.getString(39));
                port.setIce(portsCursor.getString(40));
                port.setRecycling(portsCursor.getString(41));
                port.setTechArea(portsCursor.getString(42));
                port.setOtherServices(portsCursor.getString(43));
                port.setWifi(portsCursor.getString(44));
                port.setWc(portsCursor.getString(45));
                // nb_wc and nb_shower, at indices 46 and 48, default to 0 when NULL.
                port.setNbWC(portsCursor.getInt(46));
                port.setShower(portsCursor.getString(47));
                port.setNbShower(portsCursor.getInt(48));

                result = port;

            }
        }
        catch (SQLException exception) {

            // On failure the error is logged and result keeps whatever it held, which is null
            // unless a row had already been read.
            Log.v("DOPortsDAO", "error getPortForId : " + exception);

        }

        finally {

            // The cursor is closed first, while its database is still open.
            if (portsCursor != null)
                portsCursor.close();
            try {

                // Close errors are printed so they do not replace the return value.
                if (portsLibrary != null)
                    portsLibrary.close();

            }
            catch (Exception e) {
                e.printStackTrace();
            }

        }

        // The flag is cleared before the result is handed back.
        DOUtils.portsBaseIsLocked = false;
        return result;
    }

    /**
     * Upserts areas into the areas table, with 8 columns whose order matches, by position, the
     * bind array and the indices that getAllAreas reads.
     */
    public static void saveAreas(ArrayList<DOArea> areas, Context context)
    {
        // Waits for the shared lock before writing.
        do {
            if (DOUtils.tryLockPortsBase()) {
                break;
            }
            else try {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } while (true);

        DOUtils.portsBaseIsLocked = true;
        DOPortsQueriesLibrary portsLibrary = null;

        try {
            portsLibrary = new DOPortsQueriesLibrary(context);
            SQLiteDatabase db = portsLibrary.getWritableDatabase();

            // All areas are inserted inside one transaction.
            db.execSQL("BEGIN;");

            // INSERT OR REPLACE lets an area that collides on a unique key overwrite the stored
            // row.
            String addQuery = "INSERT OR REPLACE INTO areas (";

            addQuery +=
                    "id_area," +
                            "title," +
                            "surface," +
                            "media," +
                            "id_company," +
                            "description," +
                            "date," +
                            "area";

            addQuery += ")";

            addQuery += " VALUES (";

            // Eight placeholders for the eight columns.
            addQuery +=
                    "?, ?, ?, ?, ?, ?, ?, ?";

            addQuery += ")";


            for (DOArea area : areas) {
                // id_area and id_company are ints turned into text, so an id of 4 is bound as "4".
                // The remaining six values are Strings and are bound as given.
                db.execSQL(addQuery, new String[]{
                        String.valueOf(area.getIdArea()),
                        area.getTitle(),
                        area.getSurface(),
                        area.getMedia(),
                        String.valueOf(area.getIdCompany()),
                        area.getDescriptionArea(),
                        area.getDate(),
                        area.getArea()
                });
            }

            // Runs only if every area was inserted without an exception.
            db.execSQL("COMMIT;");

        } catch (SQLException exception) {
            // Logged under the anchorageSpot label and not rethrown.
            Log.v("DOPortsDAO", "anchorageSpot : " + exception);
        } finally {
            try {
                if (portsLibrary != null)
                    portsLibrary.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Resets the lock flag after the library has been closed.
        DOUtils.portsBaseIsLocked = false;
    }

    /**
     * Returns every port row as a DOPort, in whatever order SQLite yields them, since the query
     * has no ORDER BY. The list is never null: it is empty for an empty table, and it holds only
     * the rows read before a SQLException if one occurs mid-scan.
     */
    public static ArrayList<DOPort> getAllPorts(Context context)
    {
        // Blocks for the shared lock like every other method here.
        do {
            if (DOUtils.tryLockPortsBase()) {
                break;
            }
            else try {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } while (true);

        DOUtils.portsBaseIsLocked = true;
        // Created before the query, so the method returns an empty list, never null, on every path
        // that reaches the return.
        ArrayList<DOPort> result = new ArrayList<>();

        DOPortsQueriesLibrary portsLibrary = null;
        Cursor portsCursor = null;

        try {
            portsLibrary = new DOPortsQueriesLibrary(context);
            // Read-only access, with no transaction.
            SQLiteDatabase db = portsLibrary.getReadableDatabase();

            String getQuery = "SELECT ";

            // This is the same 49-column COALESCE list as in getPortForId, but without a WHERE
            // clause. The two lists and the index mapping below have to stay in step with
            // savePorts.
            getQuery +=
                    "COALESCE(photos, ''),"
                            + "COALESCE(plan, ''),"
                            + "COALESCE(idtype, 0),"
                            + "COALESCE(shops, ''),"
                            + "COALESCE(clubs, ''),"
                            + "COALESCE(tourism, ''),"
                            + "COALESCE(taxi, ''),"
                            + "COALESCE(station, ''),"
                            + "COALESCE(airport, ''),"
                            + "COALESCE(laundry, ''),"
                            + "COALESCE(bins, ''),"
                            + "COALESCE(pmr, ''),"
                            + "COALESCE(id_port, 0),"
                            + "COALESCE(name, ''),"
                            + "COALESCE(nameQuamevik, ''),"
                            + "COALESCE(description, ''),"
                            + "COALESCE(address, ''),"
                            + "COALESCE(phone, ''),"
                            + "COALESCE(website, ''),"
                            + "COALESCE(vhf, ''),"
                            + "COALESCE(summer_hour, ''),"
                            + "COALESCE(winter_hours, ''),"
                            + "COALESCE(in_charge, ''),"
                            + "COALESCE(languages, ''),"
                            + "COALESCE(longi, 0),"
                            + "COALESCE(lat, 0),"
                            + "COALESCE(mail, '')," +
                            "COALESCE(manager, '')," +
                            "COALESCE(residents, '')," +
                            "COALESCE(harbor_sec, '')," +
                            "COALESCE(visitors, '')," +
                            "COALESCE(home, '')," +
                            "COALESCE(depth, '')," +
                            "COALESCE(mooring, '')," +
                            "COALESCE(anchorage, '')," +
                            "COALESCE(fuel, '')," +
                            "COALESCE(schedule, '')," +
                            "COALESCE(fuel_phone, '')," +
                            "COALESCE(elec_terminal, '')," +
                            "COALESCE(water, '')," +
                            "COALESCE(ice, '')," +
                            "COALESCE(recycling, '')," +
                            "COALESCE(tech_area, '')," +
                            "COALESCE(other_services, '')," +
                            "COALESCE(wifi, '')," +
                            "COALESCE(wc, '')," +
                            "COALESCE(nb_wc, 0)," +
                            "COALESCE(showers, '')," +
                            "COALESCE(nb_shower, 0)" +
                            "FROM ports ";


            // Null selection arguments, because this query has no placeholders.
            portsCursor = db.rawQuery(getQuery, null);

            // Each step of the cursor adds one port. With an empty table, the loop body never
            // runs.
            while (portsCursor.moveToNext()) {


                // A fresh object for each row, so no values leak from one port into the next.
                DOPort port = new DOPort();

                port.setPhotos(portsCursor.getString(0));
                port.setPlan(portsCursor.getString(1));
                port.setIdType(portsCursor.getInt(2));
                port.setShops(portsCursor.getString(3));
                port.setClubs(portsCursor.getString(4));
                port.setTourism(portsCursor.getString(5));
                port.setTaxi(portsCursor.getString(6));
                port.setStation(portsCursor.getString(7));
                port.setAirport(portsCursor.getString(8));
                port.setLaundry(portsCursor.getString(9));
                port.setBins(portsCursor.getString(10));
                port.setPmr(portsCursor.getString(11));
                // Index 12 holds id_port, and 0 means the stored value was NULL.
                port.setIdPort(portsCursor.getInt(12));
                port.setName(portsCursor.getString(13));
                port.setNameQuamevik(portsCursor.getString(14));
                port.setDescriptionPort(portsCursor.getString(15));
                port.setAddress(portsCursor.getString(16));
                port.setPhone(portsCursor.getString(17));
                port.setWebsite(portsCursor.getString(18));
                port.setVhf(portsCursor.getInt(19));
                port.setSummerHour(portsCursor.getString(20));
                port.setWinterHours(portsCursor.getString(21));
                port.setInCharge(portsCursor.getString(22));
                port.setLanguages(portsCursor.getString(23));
                // Indices 24 and 25 are longi and lat, read as doubles. Both default to 0.0 when
                // NULL.
                port.setLongi(portsCursor.getDouble(24));
                port.setLat(portsCursor.getDouble(25));
                port.setEmail(portsCursor.getString(26));
                port.setManager(portsCursor.getString(27));
                port.setResidents(portsCursor.getString(28));
                port.setHarborSec(portsCursor.getString(29));
                port.setVisitors(portsCursor.getString(30));
                port.setHome(portsCursor.getString(31));
                port.setDepth(portsCursor.getString(32));
                port.setMooring(portsCursor.getString(33));
                port.setAnchorage(portsCursor.getString(34));
                port.setFuel(portsCursor.getString(35));
                port.setSchedule(portsCursor.getString(36));
                port.setFuelPhone(portsCursor.getString(37));
                port.setElecTerminal(portsCursor.getString(38));
                port.setWater(portsCursor.getString(39));
                port.setIce(portsCursor.getString(40));
                port.setRecycling(portsCursor.getString(41));
                port.setTechArea(portsCursor.getString(42));
                port.setOtherServices(portsCursor.getString(43));
                port.setWifi(portsCursor.getString(44));
                port.setWc(portsCursor.getString(45));
                port.setNbWC(portsCursor.getInt(46));
                port.setShower(portsCursor.getString(47));
                port.setNbShower(portsCursor.getInt(48));

                // Rows are appended in cursor order.
                result.add(port);

            }
        }
        catch (SQLException exception) {

            // Failure is logged under the getPortForId label. Rows added before the error stay in
            // the list.
            Log.v("DOPortsDAO", "error getPortForId : " + exception);

        }

        finally {

            // The cursor is released before the library.
            if (portsCursor != null)
                portsCursor.close();
            try {

                if (portsLibrary != null)
                    portsLibrary.close();

            }
            catch (Exception e) {
                e.printStackTrace();
            }

        }

        // Flag cleared before returning the list.
        DOUtils.portsBaseIsLocked = false;
        return result;
    }

    /**
     * Looks up one dive by id. It returns null when no row matches or when a SQLException occurs
     * before any row is read.
     */
    public static DOPlongee getPlogneeForId(Context context, int idPlongee)
    {
        // Same unbounded 100 ms wait for the lock.
        do {
            if (DOUtils.tryLockPortsBase()) {
                break;
            }
            else try {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } while (true);

        DOUtils.portsBaseIsLocked = true;
        // Stays null unless a matching row is found.
        DOPlongee result = null;

        DOPortsQueriesLibrary portsLibrary = null;
        Cursor portsCursor = null;

        try {
            portsLibrary = new DOPortsQueriesLibrary(context);
            // Read-only access, with no transaction.
            SQLiteDatabase db = portsLibrary.getReadableDatabase();

            String getQuery = "SELECT ";

            // The 10 columns are selected in the order that savePlongees writes them. NULL lat or
            // longi reads as 0, and NULL text reads as ''.
            getQuery +=
                    "COALESCE(id_plongee, 0),"
                            + "COALESCE(name, ''),"
                            + "COALESCE(lat, 0),"
                            + "COALESCE(longi, 0),"
                            + "COALESCE(ground, ''),"
                            + "COALESCE(depth, ''),"
                            + "COALESCE(shipwreck, ''),"
                            + "COALESCE(boat, ''),"
                            + "COALESCE(wreck, ''),"
                            + "COALESCE(source, '')"
                            + "FROM plongees WHERE id_plongee = ?";


            // The id is bound as text. For idPlongee 5, the placeholder receives "5".
            portsCursor = db.rawQuery(getQuery, new String[]{String.valueOf(idPlongee)});

            // With duplicate ids, the last row read wins, because result is overwritten on each
            // pass.
            while (portsCursor.moveToNext()) {


                DOPlongee dive = new DOPlongee();

                // Index 0 is id_plongee, 2 is lat and 3 is longi, following the SELECT list.
                dive.setIdPlongee(portsCursor.getInt(0));
                dive.setName(portsCursor.getString(1));
                dive.setLat(portsCursor.getDouble(2));
                dive.setLongi(portsCursor.getDouble(3));
                dive.setGround(portsCursor.getString(4));
                dive.setDepth(portsCursor.getString(5));
                dive.setShipwrecked(portsCursor.getString(6));
                dive.setBoat(portsCursor.getString(7));
                dive.setWreck(portsCursor.getString(8));
                dive.setSource(portsCursor.getString(9));


                // Overwritten on each pass, so only the final row survives.
                result = dive;

            }
        }
        catch (SQLException exception) {

            // The error is logged under the getPlogneeForId label, and the method then returns
            // result as it stands.
            Log.v("DOPortsDAO", "error getPlogneeForId : " + exception);

        }

        finally {

            // The cursor is closed before the library that owns its database.
            if (portsCursor != null)
                portsCursor.close();
            try {

                if (portsLibrary != null)
                    portsLibrary.close();

            }
            catch (Exception e) {
                e.printStackTrace();
            }

        }

        // The flag is released before the result is returned.
        DOUtils.portsBaseIsLocked = false;
        return result;
    }

    /**
     * Returns every anchorage spot as a DOAnchorageSpot, with no ordering applied. The list is
     * empty when the table is empty or when the query fails before the first row.
     */
    public static ArrayList<DOAnchorageSpot> getSpotsAnchorages(Context context)
    {
        // Polls for the shared lock until it is granted.
        do {
            if (DOUtils.tryLockPortsBase()) {
                break;
            }
            else try {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } while (true);

        DOUtils.portsBaseIsLocked = true;
        // Always a non-null list, so callers can iterate the result without a null check.
        ArrayList<DOAnchorageSpot> result = new ArrayList<>();

        DOPortsQueriesLibrary portsLibrary = null;
        Cursor portsCursor = null;

        try {
            portsLibrary = new DOPortsQueriesLibrary(context);
            // Only reads are done, so no transaction is opened.
            SQLiteDatabase db = portsLibrary.getReadableDatabase();

            String getQuery = "SELECT ";

            // The 25 columns are selected in the same alphabetical order that saveSpotAnchor
            // inserts them. Text columns default to '', and id_ancrage, lat and long default to 0.
            getQuery +=
                    //biocenoses, date, description, exposition, exposition_txt, geometry, id_ancrage, img_rose_vents, lang, lat, long, nom, note24, note48, note72, photos, plage, plan, port, prof, ravitaillement, restaurant, surface, taux_occupation, vent_dominant
                    "COALESCE(biocenoses, ''),"
                            + "COALESCE(date, ''),"
                            + "COALESCE(description, ''),"
                            + "COALESCE(exposition, ''),"
                            + "COALESCE(exposition_txt, ''),"
                            + "COALESCE(geometry, ''),"
                            + "COALESCE(id_ancrage, 0),"
                            + "COALESCE(img_rose_vents, ''),"
                            + "COALESCE(lang, ''),"
                            + "COALESCE(lat, 0),"
                            + "COALESCE(long, 0),"
                            + "COALESCE(nom, ''),"
                            + "COALESCE(note24, ''),"
                            + "COALESCE(note48, ''),"
                            + "COALESCE(note72, ''),"
                            + "COALESCE(photos, ''),"
                            + "COALESCE(plage, '')," +
                            "COALESCE(plan, '')," +
                            "COALESCE(port, '')," +
                            "COALESCE(prof, '')," +
                            "COALESCE(ravitaillement, '')," +
                            "COALESCE(restaurant, '')," +
                            "COALESCE(surface, '')," +
                            "COALESCE(taux_occupation, '')," +
                            "COALESCE(vent_dominant, '')" +
                            "FROM ancrages";


            // No selection arguments, because the query has no placeholders.
            portsCursor = db.rawQuery(getQuery, null);

            // Each row becomes one spot object, appended to the result.
            while (portsCursor.moveToNext()) {


                DOAnchorageSpot anchorageSpot = new DOAnchorageSpot();

                //biocenoses, date, description, exposition, exposition_txt, geometry, id_ancrage, img_rose_vents, lang, lat, long, nom, note24, note48, note72, photos, plage, plan, port, prof, ravitaillement, restaurant, surface, taux_occupation, vent_dominant
                anchorageSpot.setBiocenoses(portsCursor.getString(0));
                anchorageSpot.setDate(portsCursor.getString(1));
                anchorageSpot.setDescriptionAnchorageSpot(portsCursor.getString(2));
                anchorageSpot.setExposition(portsCursor.getString(3));
                anchorageSpot.setExposition_txt(portsCursor.getString(4));
                anchorageSpot.setGeometry(portsCursor.getString(5));
                // Index 6 is id_ancrage, read as an int. A NULL id comes back as 0.
                anchorageSpot.setIdAnchorageSpot(portsCursor.getInt(6));
                anchorageSpot.setImg_rose_vents(portsCursor.getString(7));
                anchorageSpot.setLang(portsCursor.getString(8));
                // Indices 9 and 10 are lat and long, read as doubles. A missing value reads as
                // 0.0.
                anchorageSpot.setLatitude(portsCursor.getDouble(9));
                anchorageSpot.setLongitude(portsCursor.getDouble(10));
                anchorageSpot.setNom(portsCursor.getString(11));
                anchorageSpot.setNote24(portsCursor.getString(12));
                anchorageSpot.setNote48(portsCursor.getString(13));
                anchorageSpot.setNote72(portsCursor.getString(14));
                anchorageSpot.setPhotos(portsCursor.getString(15));
                anchorageSpot.setPlage(portsCursor.getString(16));
                anchorageSpot.setPlan(portsCursor.getString(17));
                anchorageSpot.setPort(portsCursor.getString(18));
                anchorageSpot.setProf(portsCursor.getString(19));
                anchorageSpot.setRavitaillement(portsCursor.getString(20));
                anchorageSpot.setRestaurant(portsCursor.getString(21));
                anchorageSpot.setSurface(portsCursor.getString(22));
                anchorageSpot.setTauxOccupation(portsCursor.getString(23));
                anchorageSpot.setVentDominant(portsCursor.getString(24));


                // Spots are appended in cursor order.
                result.add(anchorageSpot);

            }
        }
        catch (SQLException exception) {

            // The error is logged and swallowed. Spots already added are kept.
            Log.v("DOPortsDAO", "error getPortForId : " + exception);

        }

        finally {

            // The cursor is closed ahead of the library.
            if (portsCursor != null)
                portsCursor.close();
            try {

                if (portsLibrary != null)
                    portsLibrary.close();

            }
            catch (Exception e) {
                e.printStackTrace();
            }

        }

        // The flag is cleared before the list is returned.
        DOUtils.portsBaseIsLocked = false;
        return result;
    }

    /**
     * Returns every area row as a DOArea, with no ordering. The list is empty, not null, for an
     * empty table.
     */
    public static ArrayList<DOArea> getAllAreas(Context context)
    {
        // Waits for the shared lock in the same way as every other method in this class.
        do {
            if (DOUtils.tryLockPortsBase()) {
                break;
            }
            else try {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } while (true);

        DOUtils.portsBaseIsLocked = true;
        // Non-null from the start, so a failed query still returns a list.
        ArrayList<DOArea> result = new ArrayList<>();

        DOPortsQueriesLibrary portsLibrary = null;
        Cursor portsCursor = null;

        try {
            portsLibrary = new DOPortsQueriesLibrary(context);
            // Read-only access, with no transaction.
            SQLiteDatabase db = portsLibrary.getReadableDatabase();

            String getQuery = "SELECT ";

            // Eight columns, in the order saveAreas writes them. id_area and id_company default to
            // 0, and the text columns default to ''.
            getQuery +=
                    "COALESCE(id_area, 0),"
                            + "COALESCE(title, ''),"
                            + "COALESCE(surface, ''),"
                            + "COALESCE(media, ''),"
                            + "COALESCE(id_company, 0),"
                            + "COALESCE(description, ''),"
                            + "COALESCE(date, ''),"
                            + "COALESCE(area, '')"
                            + "FROM areas";


            // The query runs without arguments, since it has no placeholders.
            portsCursor = db.rawQuery(getQuery, null);

            while (portsCursor.moveToNext()) {


                DOArea area = new DOArea();

                // Index 0 is id_area and index 4 is id_company, both read with getInt. The rest
                // are read as strings.
                area.setIdArea(portsCursor.getInt(0));
                area.setTitle(portsCursor.getString(1));
                area.setSurface(portsCursor.getString(2));
                area.setMedia(portsCursor.getString(3));
                area.setIdCompany(portsCursor.getInt(4));
                area.setDescriptionArea(portsCursor.getString(5));
                area.setDate(portsCursor.getString(6));
                area.setArea(portsCursor.getString(7));

                // Areas are appended in cursor order.
                result.add(area);

            }
        }
        catch (SQLException exception) {

            // The error is logged under the getPortForId label, and any areas already read are
            // still returned.
            Log.v("DOPortsDAO", "error getPortForId : " + exception);

        }

        finally {

            // The cursor is closed before the library.
            if (portsCursor != null)
                portsCursor.close();
            try {

                if (portsLibrary != null)
                    portsLibrary.close();

            }
            catch (Exception e) {
                e.printStackTrace();
            }

        }

        // The flag is reset just before returning.
        DOUtils.portsBaseIsLocked = false;
        return result;
    }

}
