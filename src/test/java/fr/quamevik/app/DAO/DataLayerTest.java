package fr.quamevik.app.DAO;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONObject;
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
import fr.quamevik.app.models.DOSpot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The rules of the SQLite layer that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        DOQueriesLibrary.open(context);
    }

    private static DOSpot spot(int id, int type, String date) throws Exception {
        return new DOSpot(new JSONObject().put("id", id).put("titre", "spot" + id).put("idTypeSpot", type)
                .put("dateCreation", date).put("lat", 43.0).put("longi", 5.0), null);
    }

    private static ArrayList<Integer> ids(ArrayList<DOSpot> spots) {
        ArrayList<Integer> ids = new ArrayList<>();
        for (DOSpot spot : spots) ids.add(spot.getIdSpot());
        return ids;
    }

    @Test
    public void spotsForTypeFiltersAllObservationsOrOneType() throws Exception {
        DOSpotsDAO.saveSpots(new ArrayList<>(Arrays.asList(spot(1, 1, "2026-01-01"), spot(2, 3, "2026-01-03"),
                spot(3, 4, "2026-01-02"), spot(4, 7, "2026-01-04"))), context);

        assertEquals(Arrays.asList(4, 2, 3, 1), ids(DOSpotsDAO.getSpotsForType(context, 0)));
        assertEquals(Arrays.asList(4, 3), ids(DOSpotsDAO.getSpotsForType(context, -1)));
        assertEquals(Arrays.asList(2), ids(DOSpotsDAO.getSpotsForType(context, 3)));
    }

    @Test
    public void waitingSpotsGetIncreasingIdsAndAreEmptiedAfterSending() {
        DOAddPost post = new DOAddPost();
        post.setNom("bouée");
        post.setNote(4);
        DOSpotsWaitDAO.addSpot(post, context);
        int first = DOSpotsWaitDAO.getLastId(context);
        DOSpotsWaitDAO.addSpot(post, context);

        assertEquals(first + 1, DOSpotsWaitDAO.getLastId(context));
        assertEquals(2, DOSpotsWaitDAO.getSpotsWait(context).size());
        assertEquals(4, DOSpotsWaitDAO.getSpotsWait(context).get(0).getNote());
        DOSpotsWaitDAO.deleteSpots(context);
        assertTrue(DOSpotsWaitDAO.getSpotsWait(context).isEmpty());
    }

    @Test
    public void meteoBisFileJoinsTheFileBeforeIt() {
        DOMeteoDAO.saveDetail(context, new ArrayList<>(Arrays.asList("[1]", "[2]", "[3]")),
                new ArrayList<>(Arrays.asList("wind_2.json", "wind_1.json", "wind_1bis.json")));

        ArrayList<DOMeteoFile> files = DOMeteoDAO.getMeteoFiles(context);
        assertEquals(2, files.size());
        assertEquals("wind_1.json", files.get(0).getFilename());
        assertEquals("wind_1bis.json", files.get(0).getFilenameBis());
        assertEquals("[3]", files.get(0).getContentBis().toString());
        assertEquals("wind_2.json", files.get(1).getFilename());
    }

    @Test
    public void openCopiesTheAssetAndReplacesACorruptFile() throws Exception {
        File base = context.getDatabasePath("quamevik_database_v4.sqlite");
        assertTrue(base.exists());

        try (FileOutputStream out = new FileOutputStream(base)) {
            out.write("not a database".getBytes());
        }
        DOQueriesLibrary.open(context);

        SQLiteDatabase db = SQLiteDatabase.openDatabase(base.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor tables = db.rawQuery("SELECT name FROM sqlite_master WHERE name IN ('spots', 'spots_wait', 'positions', 'ASI', 'shom')", null);
        assertEquals(5, tables.getCount());
        tables.close();
        db.close();
    }
}
