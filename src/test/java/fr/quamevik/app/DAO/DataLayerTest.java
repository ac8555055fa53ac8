/*
 * Robolectric tests of the app's SQLite data layer, all sharing the application context held in a
 * field. Before each test, setUp opens the database through DOQueriesLibrary, and the DAO calls
 * follow that open. Each test then drives one DAO (waiting spots, weather files or chart outlines)
 * and checks what it reads back. The last test instead damages the database file and checks that
 * opening again restores every expected table.
 */
package fr.quamevik.app.DAO;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import fr.quamevik.app.fluxmodels.DOAddPost;
import fr.quamevik.app.models.DOMeteoFile;
import fr.quamevik.app.models.DOPointBathy;
import fr.quamevik.app.models.DOShom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The rules of the SQLite layer that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    /**
     * The Robolectric application, passed to every DAO call and to the open.
     */
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The last test relies on this open having put the database file in place, since it
        // asserts the file exists.
        DOQueriesLibrary.open(context);
    }

    @Test
    public void waitingSpotsGetIncreasingIdsAndAreEmptiedAfterSending() {
        DOAddPost post = new DOAddPost();
        post.setNom("bouée");
        post.setNote(4);
        DOSpotsWaitDAO.addSpot(post, context);
        // The id is read between the two inserts, so the second insert can be checked to get
        // exactly one more.
        int first = DOSpotsWaitDAO.getLastId(context);
        DOSpotsWaitDAO.addSpot(post, context);

        assertEquals(first + 1, DOSpotsWaitDAO.getLastId(context));
        // The same post added twice gives two rows, so rows are not merged on equal content.
        assertEquals(2, DOSpotsWaitDAO.getSpotsWait(context).size());
        assertEquals(4, DOSpotsWaitDAO.getSpotsWait(context).get(0).getNote());
        // The whole waiting list is emptied at once, not one spot at a time.
        DOSpotsWaitDAO.deleteSpots(context);
        assertTrue(DOSpotsWaitDAO.getSpotsWait(context).isEmpty());
    }

    @Test
    public void meteoBisFileJoinsTheFileBeforeIt() {
        // Contents and names are matched by index: "[1]" goes with wind_2.json, "[2]" with
        // wind_1.json and "[3]" with wind_1bis.json. The bis file is attached to wind_1.json, and
        // the two records come back ordered wind_1 then wind_2, although wind_2 was given first.
        DOMeteoDAO.saveDetail(context, new ArrayList<>(Arrays.asList("[1]", "[2]", "[3]")),
                new ArrayList<>(Arrays.asList("wind_2.json", "wind_1.json", "wind_1bis.json")));

        ArrayList<DOMeteoFile> files = DOMeteoDAO.getMeteoFiles(context);
        assertEquals(2, files.size());
        assertEquals("wind_1.json", files.get(0).getFilename());
        assertEquals("wind_1bis.json", files.get(0).getFilenameBis());
        // The bis content is the string at the bis name's index, here the third one.
        assertEquals("[3]", files.get(0).getContentBis().toString());
        assertEquals("wind_2.json", files.get(1).getFilename());
    }

    /**
     * Builds a chart outline as a closed rectangle of five points, the last repeating the first,
     * with corners given in degrees as latitude then longitude.
     */
    private static DOShom shom(String id, double latMin, double latMax, double lonMin, double lonMax) {
        DOShom shom = new DOShom();
        shom.setId(id);
        shom.setNom("carte" + id);
        ArrayList<DOPointBathy> points = new ArrayList<>();
        double[][] corners = {{latMin, lonMin}, {latMax, lonMin}, {latMax, lonMax}, {latMin, lonMax}, {latMin, lonMin}};
        for (double[] corner : corners) {
            DOPointBathy point = new DOPointBathy();
            point.setLatitude(corner[0]);
            point.setLongitude(corner[1]);
            points.add(point);
        }
        shom.setArrayOfPoints(points);
        return shom;
    }

    @Test
    public void shomChartsOverlappingTheBoxAreFound() {
        // Chart 1 (46–49 N, 4–6 E) encloses the searched box. Chart 2 has the same longitudes but
        // lies at 42–43 N, and chart 3 has matching latitudes but lies at 8–9 E, so each of them
        // misses on one axis.
        DOShomDAO.saveShom(new ArrayList<>(Arrays.asList(shom("1", 46, 49, 4, 6), shom("2", 42, 43, 4, 6),
                shom("3", 47, 48, 8, 9))), context);

        // The box runs from 47.2 to 47.8 in latitude and 4.5 to 5.5 in longitude, and only chart 1
        // overlaps it on both axes.
        ArrayList<DOShom> found = DOShomDAO.getShom(context, 47.2, 47.8, 4.5, 5.5);
        assertEquals(1, found.size());
        assertEquals("1", found.get(0).getId());
        // The overload without a box returns every saved chart.
        assertEquals(3, DOShomDAO.getShom(context).size());
    }

    @Test
    public void openCopiesTheAssetAndReplacesACorruptFile() throws Exception {
        File base = context.getDatabasePath("quamevik_database_v4.sqlite");
        assertTrue(base.exists());

        // Plain text overwrites the header, so the file is no longer a valid SQLite database.
        try (FileOutputStream out = new FileOutputStream(base)) {
            out.write("not a database".getBytes());
        }
        DOQueriesLibrary.open(context);

        SQLiteDatabase db = SQLiteDatabase.openDatabase(base.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // The count of 5 holds only if all five named tables exist in the reopened file.
        Cursor tables = db.rawQuery("SELECT name FROM sqlite_master WHERE name IN ('spots', 'spots_wait', 'positions', 'ASI', 'shom')", null);
        assertEquals(5, tables.getCount());
        tables.close();
        db.close();
    }
}
