/*
 * Stand-in part: the weather, SHOM chart, bathymetry and offline map paths of the app's own web
 * server (see Backend.java), answered from the files of the data folder:
 *   meteo/data_json/<yyyyMMddHH>.json, <yyyyMMddHH>_bis.json   weather files (kUrlMeteo), arrays of
 *                         {lat, lon, wind_intensity, wind_angle, temperature, precipitation,
 *                         cloud_cover}; the _bis file is the coarse grid of the same hour
 *   shom/shom.json        the SHOM chart references: a GeoJSON FeatureCollection, each feature
 *                         with properties id, nom, date ("yyyy-MM-dd HH:mm:ss") and a one-ring
 *                         Polygon NW, NE, SE, SW, NW
 *   uploads/medias/shom/<id>.png        the chart images (kUrlImage)
 *   bathy/bathy.json      the bathymetry references: a GeoJSON FeatureCollection, properties
 *                         Maille and Date, a one-ring Polygon SW, NW, NE, SE, SW
 *   uploads/medias/batmap/<Maille>.png  the bathymetry images
 * The files themselves are served by Backend's GET of the data folder. An offline map of the user
 * needs an update when a SHOM chart over its bounds is dated after the map was downloaded.
 */
package fr.quamevik.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

class Charts {

    static final String WEATHER_FOLDER = "meteo/data_json";
    static final String SHOM_FILE = "shom/shom.json";
    static final String BATHY_FILE = "bathy/bathy.json";

    private final Backend backend;

    Charts(Backend backend) {
        this.backend = backend;
        backend.route("GET", "/quamevik-app/weather", this::weather);
        backend.route("GET", "/quamevik-app/shom", r -> reference(r, SHOM_FILE, backend.getBaseUrl() + "/" + SHOM_FILE));
        backend.route("GET", "/quamevik-app/bathy/", r -> reference(r, BATHY_FILE, "/" + BATHY_FILE));
        backend.route("PATCH", "/quamevik-app/check-user-maps", this::checkMaps);
    }

    private File file(String path) {
        return backend.dataFolder == null ? null : new File(backend.dataFolder, path);
    }

    /** getMeteo reads "route": the names of the weather files, in order. */
    private Object weather(Backend.Request r) {
        r.me();
        File folder = file(WEATHER_FOLDER);
        String[] names = folder == null || !folder.isDirectory() ? new String[0] : folder.list((dir, name) -> name.endsWith(".json"));
        Arrays.sort(names);
        return Json.obj("route", Arrays.asList(names));
    }

    /** Where the references are: a full URL for getContentShomFile, a path for getRefBathyDetail. */
    private Object reference(Backend.Request r, String path, String url) {
        r.me();
        File file = file(path);
        return file != null && file.isFile() ? Json.obj("success", true, "url", url) : Json.obj("success", false);
    }

    /**
     * checkMapUser sends "maps", {"0": {nom, dateTime, latMin, latMax, longiMin, longiMax}, ...};
     * "data" names those a newer SHOM chart overlaps.
     */
    private Object checkMaps(Backend.Request r) throws Exception {
        r.me();
        List<String> outdated = new ArrayList<>();
        File file = file(SHOM_FILE);
        if (r.form("maps") == null || file == null || !file.isFile()) {
            return Json.obj("success", true, "data", outdated);
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        JsonObject charts = JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        for (Map.Entry<String, JsonElement> entry : JsonParser.parseString(r.form("maps")).getAsJsonObject().entrySet()) {
            JsonObject map = entry.getValue().getAsJsonObject();
            long downloaded = map.has("dateTime") ? time(format, map.get("dateTime").getAsString()) : 0;
            for (JsonElement element : charts.getAsJsonArray("features")) {
                JsonObject chart = element.getAsJsonObject();
                double latMin = 90, latMax = -90, lonMin = 180, lonMax = -180;
                for (JsonElement point : chart.getAsJsonObject("geometry").getAsJsonArray("coordinates").get(0).getAsJsonArray()) {
                    double lon = point.getAsJsonArray().get(0).getAsDouble();
                    double lat = point.getAsJsonArray().get(1).getAsDouble();
                    latMin = Math.min(latMin, lat);
                    latMax = Math.max(latMax, lat);
                    lonMin = Math.min(lonMin, lon);
                    lonMax = Math.max(lonMax, lon);
                }
                boolean over = latMin < map.get("latMax").getAsDouble() && latMax > map.get("latMin").getAsDouble()
                        && lonMin < map.get("longiMax").getAsDouble() && lonMax > map.get("longiMin").getAsDouble();
                if (over && time(format, chart.getAsJsonObject("properties").get("date").getAsString()) > downloaded) {
                    outdated.add(map.get("nom").getAsString());
                    break;
                }
            }
        }
        return Json.obj("success", true, "data", outdated);
    }

    private static long time(SimpleDateFormat format, String date) {
        try {
            return format.parse(date).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }
}
