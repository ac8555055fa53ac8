/*
 * Tests weather, SHOM charts, bathymetry and offline maps with Robolectric in native graphics mode
 * on a fixed 360 by 740 dp screen. Each test gets a temporary folder that setUp hands to the
 * backend as its data folder, writes the JSON and PNG files the app downloads into it, and starts
 * with a logged-in session. The test then launches the app, feeds a GPS position, drives the
 * screens through Device, and inspects the Mapbox style's sources and layers, the map's markers
 * and polygons, the preferences and the image folders in the app's data directory. Offline regions
 * live on after the activity, so tearDown deletes all of them before stopping the backend.
 */
package fr.quamevik.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.mapbox.geojson.Feature;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.Polygon;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.offline.OfflineManager;
import com.mapbox.mapboxsdk.offline.OfflineRegion;
import com.mapbox.mapboxsdk.offline.OfflineTilePyramidRegionDefinition;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.style.sources.ImageSource;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import fr.quamevik.app.DAO.DOMeteoDAO;
import fr.quamevik.app.DAO.DOPortsDAO;
import fr.quamevik.app.DAO.DOShomDAO;
import fr.quamevik.app.fragments.DOFiltresFragment;
import fr.quamevik.app.fragments.DOMesCartesFragment;
import fr.quamevik.app.fragments.DOMeteoFragment;
import fr.quamevik.app.models.DOAnchorageSpot;
import fr.quamevik.app.utils.DOAppPreferences;
import fr.quamevik.app.billing.IabHelper;
import fr.quamevik.backend.Backend;
import fr.quamevik.launcher.Device;

import static fr.quamevik.launcher.Device.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Weather, SHOM charts, bathymetry and offline maps from the start, on files made for
 * them in the backend's data folder; then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp")
public class ChartJobsTest {

    /**
     * Properties of the two SHOM charts; the id names the image file and the name goes into source
     * and layer ids such as "animated_image_layerrade". The date is what an update test moves
     * forward.
     */
    private static final String RADE = "{\"id\":\"11\",\"nom\":\"rade\",\"date\":\"2026-01-01 00:00:00\"}";
    private static final String IROISE = "{\"id\":\"12\",\"nom\":\"iroise\",\"date\":\"2026-01-01 00:00:00\"}";

    /**
     * A new folder for every test; it is the backend's data root, so paths written below it are
     * what the app downloads.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Backend backend;
    /**
     * Not final: one test swaps in a new Device to start the app a second time.
     */
    private Device device = new Device();
    private final DOAppPreferences preferences = Device.preferences();

    @Before
    public void setUp() throws Exception {
        // Files written after this call are still seen, since the weather test changes a forecast
        // mid-test.
        backend = Device.startBackend(folder.getRoot());
        Device.loggedIn(backend);
    }

    @After
    public void tearDown() {
        // The offline regions outlive the activity, as on a device: a test leaves none behind.
        OfflineManager.getInstance(RuntimeEnvironment.getApplication()).listOfflineRegions(new OfflineManager.ListOfflineRegionsCallback() {
            @Override
            public void onList(OfflineRegion[] offlineRegions) {
                for (OfflineRegion region : offlineRegions) {
                    region.delete(new OfflineRegion.OfflineRegionDeleteCallback() {
                        public void onDelete() {
                        }

                        public void onError(String error) {
                        }
                    });
                }
            }

            public void onError(String error) {
            }
        });
        device.settle();
        Device.tearDown(backend);
    }

    // Files of the data folder

    private void write(String path, String text) throws Exception {
        // Paths are relative to the data folder; missing parent folders are created and the text
        // is written as UTF-8.
        File file = new File(folder.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private void png(String path) throws Exception {
        File file = new File(folder.getRoot(), path);
        file.getParentFile().mkdirs();
        // A blank 4 by 2 image; its width of 4 is what the SHOM test checks after loading.
        ImageIO.write(new BufferedImage(4, 2, BufferedImage.TYPE_INT_ARGB), "png", file);
    }

    /**
     * One forecast point with fixed u10 and v10; wind, angle, temperature, rain and cloud are the
     * values the tests turn into map icons.
     */
    private static String point(double lat, double lon, double wind, double angle, double temperature, double rain, double cloud) {
        return "{\"lat\":" + lat + ",\"lon\":" + lon + ",\"u10\":1.5,\"v10\":-2.5,\"wind_intensity\":" + wind + ",\"wind_angle\":" + angle
                + ",\"temperature\":" + temperature + ",\"precipitation\":" + rain + ",\"cloud_cover\":" + cloud + "}";
    }

    /** A GeoJSON polygon feature; SHOM rings start at the north-west corner, bathymetry ones at the south-west. */
    private static String polygon(String properties, double north, double east, double south, double west, boolean shom) {
        // GeoJSON puts longitude first, so corners are [lon,lat]. For the roadstead (north 43.2,
        // east 5.2, south 43.0, west 5.0) a SHOM ring starts at [5.0,43.2]; each ring ends on its
        // first corner again.
        String nw = "[" + west + "," + north + "]", ne = "[" + east + "," + north + "]", se = "[" + east + "," + south + "]", sw = "[" + west + "," + south + "]";
        String ring = shom ? nw + "," + ne + "," + se + "," + sw + "," + nw : sw + "," + nw + "," + ne + "," + se + "," + sw;
        return "{\"type\":\"Feature\",\"properties\":" + properties + ",\"geometry\":{\"type\":\"Polygon\",\"coordinates\":[[" + ring + "]]}}";
    }

    private void shomCharts(String rade, String iroise) throws Exception {
        // The roadstead covers 43.0 to 43.2 N and 5.0 to 5.2 E, the Iroise 48.0 to 48.5 N and 5.0
        // to 4.5 W; each chart's image is named by its id.
        write("shom/shom.json", "{\"type\":\"FeatureCollection\",\"features\":[" + polygon(rade, 43.2, 5.2, 43.0, 5.0, true)
                + "," + polygon(iroise, 48.5, -4.5, 48.0, -5.0, true) + "]}");
        png("uploads/medias/shom/11.png");
        png("uploads/medias/shom/12.png");
    }

    private static List<String> properties(Style style, String sourceId, String property) {
        List<String> values = new ArrayList<>();
        // Values come in the order of the source's features, so lists compare by position.
        for (Feature feature : ((GeoJsonSource) style.getSourceAs(sourceId)).getFeatures()) {
            values.add(feature.getStringProperty(property));
        }
        return values;
    }

    private static List<String> layerIds(Style style) {
        List<String> ids = new ArrayList<>();
        // Kept in the style's order, so comparing indexes checks which layer is drawn above which.
        for (Layer layer : style.getLayers()) {
            ids.add(layer.getId());
        }
        return ids;
    }

    /**
     * Depth-first over the view tree; returns the first match in child order, or null when there
     * is none.
     */
    private static View find(View view, Class<?> type) {
        if (type.isInstance(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void openMesCartes() {
        // The side menu's "my maps" entry opens DOMesCartesFragment.
        device.click(R.id.menuImageView);
        device.click(R.id.menuMesCartesTextView);
        assertTrue(device.current() instanceof DOMesCartesFragment);
    }

    /** "Télécharger", a name, OK: the region on screen is downloaded. */
    private LatLngBounds downloadRegion(String name) {
        // The visible bounds are taken before the dialog so they can be compared with the region's
        // definition.
        LatLngBounds visible = device.map().getProjection().getVisibleRegion().latLngBounds;
        device.click(R.id.downloadTextView);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) find(dialog.getWindow().getDecorView(), EditText.class)).setText(name);
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits 2.1 s of simulated time after OK before the region is read.
        device.wait(Duration.ofMillis(2100));
        return visible;
    }

    private List<OfflineRegion> regions() {
        final List<OfflineRegion> regions = new ArrayList<>();
        // Filled by a callback; settle runs it, and the list stays empty if onError is called.
        device.activity().offlineManager.listOfflineRegions(new OfflineManager.ListOfflineRegionsCallback() {
            public void onList(OfflineRegion[] offlineRegions) {
                regions.addAll(Arrays.asList(offlineRegions));
            }

            public void onError(String error) {
            }
        });
        device.settle();
        return regions;
    }

    // The jobs

    @Test
    public void weatherFromTheMapShowsWindTemperatureRainCloudAndAnchoragesByTimeStep() throws Exception {
        // Two time steps, 12h and 15h on the 16th, each as a main file and a "_bis" file;
        // getMeteoFiles is then expected to report 2.
        write("meteo/data_json/2026121612.json", "[" + point(43.1, 5.1, 12, 90, 18.6, 0.2, 30) + "," + point(43.2, 5.2, 50, 180, 3, 25, 95) + "]");
        write("meteo/data_json/2026121612_bis.json", "[" + point(43.0, 5.0, 30, 45, 10, 3, 60) + "]");
        write("meteo/data_json/2026121615.json", "[" + point(43.1, 5.1, 80, 270, -2, 0, 0) + "]");
        write("meteo/data_json/2026121615_bis.json", "[" + point(43.0, 5.0, 4, 0, 11, 0, 10) + "]");
        device.launch();
        // One anchorage with a note for 24, 48 and 72 hours; the notes pick its colour by step.
        DOPortsDAO.saveSpotAnchor(new ArrayList<>(Collections.singletonList(new DOAnchorageSpot(new JSONObject(
                "{\"id\":7,\"date\":\"2026-12-16 06:00:00\",\"Lat\":43.15,\"Long\":5.15,\"Nom\":\"Anse\",\"Note_24h\":\"bon\",\"Note_48h\":\"moyen\",\"Note_72h\":\"mauvais\"}"),
                device.activity()))), device.activity());
        device.feedPosition(43.1, 5.1, 0, 0);

        device.click(R.id.meteoImageView);
        assertTrue(device.current() instanceof DOMeteoFragment);
        assertEquals(2, DOMeteoDAO.getMeteoFiles(device.activity()).size());
        Style style = device.map().getStyle();

        // At the boat (zoom 7) the fine grid of the first hour.
        device.click(R.id.ventImageView);
        // Wind of 12 gives "vent_10_15" and of 50 "vent_45_60", in the order of the file.
        assertEquals(Arrays.asList("vent_10_15", "vent_45_60"), properties(style, "meteoQuamevik", "image"));
        assertTrue(device.text(R.id.dateTextView).endsWith("16 12h"));
        device.click(R.id.temperatureImageView);
        assertEquals(Arrays.asList("etiquette_4", "etiquette_1"), properties(style, "meteoQuamevik", "image"));
        // Temperatures lose their decimals: 18.6 is shown as "18°".
        assertEquals(Arrays.asList("18°", "3°"), properties(style, "meteoQuamevik", "temperature"));
        device.click(R.id.precipitationImageView);
        // Rain of 0.2 gives "pluie_0" and of 25 "pluie_6"; cloud of 30 gives "nuage_3" and of 95
        // "nuage_8".
        assertEquals(Arrays.asList("pluie_0", "pluie_6"), properties(style, "meteoQuamevik", "image"));
        device.click(R.id.cloudCoverImageView);
        assertEquals(Arrays.asList("nuage_3", "nuage_8"), properties(style, "meteoQuamevik", "image"));

        // The next time step.
        device.click(R.id.nextTextView);
        // Only one point at 15h: its cloud cover of 0 gives "nuage_0".
        assertEquals(Collections.singletonList("nuage_0"), properties(style, "meteoQuamevik", "image"));
        assertTrue(device.text(R.id.dateTextView).endsWith("16 15h"));

        // Anchorages, drawn with the note of the step shown: from the second step the 48 h note,
        // a day on; their last step is the 72 h note, two days on.
        device.click(R.id.spotAnchorageImageView);
        // The 48 h note "moyen" gives the orange icon, and the 72 h note "mauvais" the red one a
        // step later.
        assertEquals(Collections.singletonList("spot_anchorage_orange"), properties(style, "meteoQuamevik", "image"));
        assertTrue(device.text(R.id.dateTextView).endsWith(" 17"));
        device.click(R.id.nextTextView);
        assertEquals(Collections.singletonList("spot_anchorage_rouge"), properties(style, "meteoQuamevik", "image"));
        assertTrue(device.text(R.id.dateTextView).endsWith(" 18"));
    }

    @Test
    public void weatherFromTheMapWithoutTheFirstHoursMainFileShowsTheNextHourAndThePortsStillAnswer() throws Exception {
        // The 12h main file is left out, so the first step shown is 15h.
        write("meteo/data_json/2026121612_bis.json", "[" + point(43.0, 5.0, 30, 45, 10, 3, 60) + "]");
        write("meteo/data_json/2026121615.json", "[" + point(43.1, 5.1, 80, 270, -2, 0, 0) + "]");
        write("meteo/data_json/2026121615_bis.json", "[" + point(43.0, 5.0, 4, 0, 11, 0, 10) + "]");
        device.launch();
        device.feedPosition(43.1, 5.1, 0, 0);

        device.click(R.id.meteoImageView);
        assertTrue(device.current() instanceof DOMeteoFragment);
        device.click(R.id.ventImageView);
        assertEquals(1, properties(device.map().getStyle(), "meteoQuamevik", "image").size());
        assertTrue(device.text(R.id.dateTextView).endsWith("16 15h"));
        // Ports are still read after the weather screen started on the later hour.
        assertNotNull(DOPortsDAO.getAllPorts(device.activity()));
    }

    @Test
    public void shomChartsOfAPremiumUserShowOverTheVisibleArea() throws Exception {
        shomCharts(RADE, IROISE);
        // Set before launch; the start then stores is_premium as "ok".
        Device.premium();
        device.launch();
        assertEquals("ok", preferences.getVariable("is_premium"));
        assertEquals(2, DOShomDAO.getShom(device.activity()).size());
        // The position lies in the roadstead and far from the Iroise.
        device.feedPosition(43.1, 5.1, 0, 0);
        Style style = device.map().getStyle();

        device.click(R.id.filtresImageView);
        assertTrue(device.current() instanceof DOFiltresFragment);
        // Switch 14 turns the SHOM layer on; 1.5 s later the charts are drawn.
        device.click(R.id.layer14Switch);
        device.wait(Duration.ofMillis(1500));

        assertEquals("ok", preferences.getVariable("layer14"));
        List<String> ids = layerIds(style);
        // The roadstead's image layer sits right above "poi_label"; the Iroise chart, out of view,
        // gets no layer.
        assertEquals(ids.indexOf("poi_label") + 1, ids.indexOf("animated_image_layerrade"));
        assertFalse(ids.contains("animated_image_layeriroise"));
        ImageSource source = style.getSourceAs("animated_image_sourcerade");
        assertEquals(4, source.getBitmap().getWidth());
        // The image's corners match the ring: top left 43.2 N, 5.0 E, right edge at 5.2 E.
        assertEquals(43.2, source.getCoordinates().getTopLeft().getLatitude(), 1e-9);
        assertEquals(5.0, source.getCoordinates().getTopLeft().getLongitude(), 1e-9);
        assertEquals(5.2, source.getCoordinates().getBottomRight().getLongitude(), 1e-9);
        File cached = new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir, "shom_images");
        // Exactly one chart image is kept in "shom_images", the one drawn.
        assertEquals(1, cached.list().length);
    }

    @Test
    public void bathymetryOfAPremiumUserIsDownloadedFromItsMarker() throws Exception {
        write("bathy/bathy.json", "{\"type\":\"FeatureCollection\",\"features\":[" + polygon("{\"Maille\":\"M1\",\"Date\":\"2026-02-01\"}", 43.2, 5.2, 43.0, 5.0, false) + "]}");
        png("uploads/medias/batmap/M1.png");
        Device.premium();
        device.launch();
        // At start the bathymetry collection is stored as JSON under "bathy".
        assertEquals("M1", new JSONObject(preferences.getVariable("bathy")).getJSONArray("features").getJSONObject(0).getJSONObject("properties").getString("Maille"));
        device.feedPosition(43.1, 5.1, 0, 0);

        device.click(R.id.filtresImageView);
        device.click(R.id.layer15Switch);
        // Leaving the filters screen lets the map draw the markers, read after 1.6 s.
        device.activity().onBackPressed();
        device.wait(Duration.ofMillis(1600));
        MapboxMap map = device.map();
        Marker marker = null;
        for (Marker each : map.getMarkers()) {
            if ("bathyM1".equals(each.getSnippet())) {
                marker = each;
            }
        }
        assertNotNull(marker);
        // The marker sits in the middle of its cell: between 43.0 and 43.2 N it is 43.1, between
        // 5.0 and 5.2 E it is 5.1.
        assertEquals(43.1, marker.getPosition().getLatitude(), 1e-9);
        assertEquals(5.1, marker.getPosition().getLongitude(), 1e-9);

        // Tapping the marker asks to download the cell; OK accepts.
        device.tapMap(map.getProjection().toScreenLocation(marker.getPosition()));
        assertEquals(string(R.string.download_bathy), Device.message());
        device.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));

        // The cell's date is kept under "bathy" plus the cell name, and its layer sits right below
        // "admin_country".
        assertEquals("2026-02-01", preferences.getVariable("bathyM1"));
        List<String> ids = layerIds(map.getStyle());
        assertEquals(ids.indexOf("admin_country") - 1, ids.indexOf("M1layer"));
        assertEquals(43.2, ((ImageSource) map.getStyle().getSourceAs("M1")).getCoordinates().getTopLeft().getLatitude(), 1e-9);
        assertEquals(1, new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir, "bathy_images").list().length);
    }

    @Test
    public void offlineMapIsDownloadedListedAndDeleted() {
        device.launch();
        device.feedPosition(43.1, 5.1, 0, 0);
        openMesCartes();

        // A region named "Rade" is saved with the visible bounds.
        LatLngBounds visible = downloadRegion("Rade");
        List<OfflineRegion> regions = regions();
        assertEquals(1, regions.size());
        assertEquals("Rade", device.activity().getRegionName(regions.get(0)));
        LatLngBounds bounds = ((OfflineTilePyramidRegionDefinition) regions.get(0).getDefinition()).getBounds();
        assertEquals(visible.getLatNorth(), bounds.getLatNorth(), 1e-9);
        assertEquals(visible.getLonWest(), bounds.getLonWest(), 1e-9);
        assertTrue(device.text(R.id.pourcentTextView).matches("\\d+%\\n\\d+/\\d+ " + string(R.string.Ressources)));
        // The progress text keeps its last value while its layout is hidden.
        assertEquals(View.GONE, device.view(R.id.pourcentLayout).getVisibility());
        List<Polygon> polygons = device.map().getPolygons();
        assertEquals(1, polygons.size());
        // Each saved region is drawn as a green polygon.
        assertEquals(Color.parseColor("#01c324"), polygons.get(0).getFillColor());

        // Without a name, the next "Zone" number.
        downloadRegion("");
        device.click(R.id.listTextView);
        AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Rade", list.getListView().getAdapter().getItem(0));
        assertEquals(string(R.string.Zone) + " 2", list.getListView().getAdapter().getItem(1));
        // Clicking the first entry in the list deletes it, leaving one region and one polygon.
        org.robolectric.Shadows.shadowOf(list).clickOnItem(0);
        device.settle();
        assertEquals(1, regions().size());
        assertEquals(1, device.map().getPolygons().size());
    }

    // The rules

    @Test
    public void weatherIsKeptThreeHoursThenDownloadedAgain() throws Exception {
        // A first forecast with wind 12.
        write("meteo/data_json/2026121612.json", "[" + point(43.1, 5.1, 12, 90, 18, 0, 30) + "]");
        write("meteo/data_json/2026121612_bis.json", "[" + point(43.0, 5.0, 30, 45, 10, 3, 60) + "]");
        device.launch();
        device.feedPosition(43.1, 5.1, 0, 0);
        device.click(R.id.meteoImageView);

        // The forecast changes on the server.
        write("meteo/data_json/2026121612.json", "[" + point(43.1, 5.1, 70, 90, 18, 0, 30) + "]");
        device.click(R.id.backImageView);
        device.click(R.id.meteoImageView);
        device.click(R.id.ventImageView);
        assertEquals(Collections.singletonList("vent_10_15"), properties(device.map().getStyle(), "meteoQuamevik", "image"));

        // More than three hours later.
        preferences.saveVariable("meteo_timestamp", new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", new Locale(preferences.language()))
                .format(new Date(System.currentTimeMillis() - 3 * 3600 * 1000 - 60 * 1000)));
        device.click(R.id.backImageView);
        device.click(R.id.meteoImageView);
        device.click(R.id.ventImageView);
        // The return to the weather screen now downloads again, and wind 70 gives "vent_60_75".
        assertEquals(Collections.singletonList("vent_60_75"), properties(device.map().getStyle(), "meteoQuamevik", "image"));
    }

    @Test
    public void premiumOptionsAreRefusedWithoutAPurchase() throws Exception {
        shomCharts(RADE, IROISE);
        device.launch();
        device.feedPosition(43.1, 5.1, 0, 0);
        Style style = device.map().getStyle();
        String needed = string(R.string.Abonnement_necessaire);

        device.click(R.id.filtresImageView);
        // Without premium both switches are refused: each stays unchecked, shows the subscription
        // message and gets its dialog closed.
        for (int id : new int[]{R.id.layer14Switch, R.id.layer15Switch}) {
            device.click(id);
            assertFalse(((CompoundButton) device.view(id)).isChecked());
            assertEquals(needed, Device.message());
            ShadowDialog.getLatestDialog().dismiss();
        }
        device.wait(Duration.ofMillis(1500));
        // Both refused layers are stored as "ko" and no SHOM layer is added.
        assertEquals("ko", preferences.getVariable("layer14"));
        assertEquals("ko", preferences.getVariable("layer15"));
        assertFalse(layerIds(style).contains("animated_image_layerrade"));

        device.back();
        openMesCartes();
        // The SHOM box of the offline maps screen is refused in the same way and its value is not
        // saved.
        device.click(R.id.shomCheckBox);
        assertFalse(((CheckBox) device.view(R.id.shomCheckBox)).isChecked());
        assertEquals(needed, Device.message());
        assertNull(preferences.getVariable("shomCheckBox"));
    }

    @Test
    public void premiumEndsOnTheStartAfterTheStoreNoLongerHoldsThePurchase() {
        Device.premium();
        device.launch();
        assertEquals("ok", preferences.getVariable("is_premium"));
        // Ends the first activity so the next launch starts the app again.
        device.controller.pause().stop().destroy();

        // The store now reports no purchase.
        IabHelper.setPurchaseForTest(null);
        device.launch();
        // On the new start the premium flag and purchase values are removed, and switch 14 is
        // refused again.
        assertNull(preferences.getVariable("is_premium"));
        assertNull(preferences.getVariable("in_app_token"));
        assertNull(preferences.getVariable("pm_date_transac"));
        device.click(R.id.filtresImageView);
        device.click(R.id.layer14Switch);
        assertFalse(((CompoundButton) device.view(R.id.layer14Switch)).isChecked());
        assertEquals(string(R.string.Abonnement_necessaire), Device.message());
    }

    @Test
    public void shomShowsNothingWhereNoChartIsAndTheRefreshLoadsTheNewArea() throws Exception {
        shomCharts(RADE, IROISE);
        Device.premium();
        device.launch();
        // This position is in neither chart's area.
        device.feedPosition(45.0, 2.0, 0, 0);
        MapboxMap map = device.map();

        device.click(R.id.filtresImageView);
        device.click(R.id.layer14Switch);
        device.wait(Duration.ofMillis(1500));
        // Turning the layer on there shows the SHOM_EMPTY toast and adds no layer.
        assertEquals(string(R.string.SHOM_EMPTY), ShadowToast.getTextOfLatestToast());
        assertFalse(layerIds(map.getStyle()).contains("animated_image_layerrade"));

        // The boat sails into the roadstead (a fix seconds later); the user asks for its charts.
        device.wait(Duration.ofSeconds(5));
        device.feedPosition(43.1, 5.1, 0, 0);
        device.click(R.id.shomActionImageView);
        device.wait(Duration.ofMillis(1500));
        assertTrue(layerIds(map.getStyle()).contains("animated_image_layerrade"));
    }

    @Test
    public void offlineMapsBringTheirShomChartsAndThoseWithNewerChartsNeedAnUpdate() throws Exception {
        shomCharts(RADE, IROISE);
        Device.premium();
        device.launch();
        device.feedPosition(43.1, 5.1, 0, 0);
        openMesCartes();
        // The offline box stores "OK", upper case, unlike the "ok" flags.
        device.click(R.id.shomCheckBox);
        assertEquals("OK", preferences.getVariable("shomCheckBox"));
        downloadRegion("Rade");
        // The download also took the one chart of the area, and its image is cached.
        assertEquals("100%\n1/1 " + string(R.string.Cartes_SHOM), device.text(R.id.pourcentTextView));
        assertEquals(1, new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir, "shom_images").list().length);

        // The box is unchecked before the second region, which is downloaded at the Iroise's
        // centre, 48.25 N, 4.75 W.
        device.click(R.id.shomCheckBox);
        device.click(R.id.tabCarteTextView);
        device.wait(Duration.ofSeconds(5));
        device.feedPosition(48.25, -4.75, 0, 0);
        openMesCartes();
        downloadRegion("Iroise");
        assertEquals(2, regions().size());

        // The roadstead's chart is updated after the download; the app starts again.
        String later = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + 60 * 1000));
        shomCharts(RADE.replace("2026-01-01 00:00:00", later), IROISE);
        device = new Device();
        device.launch();
        // On the new start only "Rade" is listed as needing a check.
        assertEquals(Collections.singletonList("Rade"), device.activity().checkMapArray);
        openMesCartes();
        List<Integer> colours = new ArrayList<>();
        for (Polygon polygon : device.map().getPolygons()) {
            colours.add(polygon.getFillColor());
        }
        // The regions are now drawn in two colours, orange and green.
        assertTrue(colours.contains(Color.parseColor("#ff7d18")));
        assertTrue(colours.contains(Color.parseColor("#01c324")));
    }
}
