package fr.quamevik.app.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.location.Location;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.format.DateUtils;
import android.util.TypedValue;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import fr.quamevik.app.webservices.DOWebServicesConstantes;

import java.net.Authenticator;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Shared helpers: the database lock flags, unit and coordinate formatting, dates, bitmaps,
 * screen sizes and permissions.
 */
public class DOUtils {

    /** Held by the DAO classes of the main database while they use it. */
    public static boolean baseIsLocked = false;

    /** Held by DOPortsDAO and DOMeteoDAO while they use the ports database. */
    public static boolean portsBaseIsLocked = false;

    /** Takes baseIsLocked if it is free, checking and setting it in one step. */
    public static synchronized boolean tryLockBase() {
        if (baseIsLocked) {
            return false;
        }
        baseIsLocked = true;
        return true;
    }

    /** Takes portsBaseIsLocked if it is free, checking and setting it in one step. */
    public static synchronized boolean tryLockPortsBase() {
        if (portsBaseIsLocked) {
            return false;
        }
        portsBaseIsLocked = true;
        return true;
    }

    /** Whether a login is asked by the image server itself (the host of kUrlImage), not a proxy or another host. */
    public static boolean isImageServerChallenge(Authenticator.RequestorType requestorType, String requestingHost) {
        String imageHost = Uri.parse(DOWebServicesConstantes.kUrlImage).getHost();
        return requestorType == Authenticator.RequestorType.SERVER && imageHost != null && imageHost.equalsIgnoreCase(requestingHost);
    }

    public static int getValueInDP(Context context, int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics());
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /** Knots to km/h: 1 kt = 1.852 km/h. */
    public static double convertKtToKmh(double kt) {
        return kt * 1.852;
    }

    /** The point at distance metres from location, on the given bearing in degrees. */
    public static Location createLocation(Location location, double bearing, double distance) {
        double radius = 6371000.0;
        double lat1 = Math.toRadians(location.getLatitude());
        double lon1 = Math.toRadians(location.getLongitude());
        double angle = distance / radius;
        double b = Math.toRadians(bearing);
        double lat2 = Math.asin(Math.sin(lat1) * Math.cos(angle) + Math.cos(lat1) * Math.sin(angle) * Math.cos(b));
        double lon2 = lon1 + Math.atan2(Math.sin(b) * Math.sin(angle) * Math.cos(lat1), Math.cos(angle) - Math.sin(lat1) * Math.sin(lat2));
        Location result = new Location(location.getProvider());
        result.setLatitude(Math.toDegrees(lat2));
        result.setLongitude(Math.toDegrees(lon2));
        return result;
    }

    /** Decimal degrees, e.g. 43.29650° N. */
    public static String getDDLatitude(double latitude) {
        return String.format(Locale.US, "%.5f° %s", Math.abs(latitude), latitude >= 0 ? "N" : "S");
    }

    public static String getDDLongitude(double longitude) {
        return String.format(Locale.US, "%.5f° %s", Math.abs(longitude), longitude >= 0 ? "E" : "W");
    }

    /** Degrees and decimal minutes, e.g. 43° 17.790' N. */
    public static String getDMDLatitude(double latitude) {
        return getDMD(latitude, latitude >= 0 ? "N" : "S");
    }

    public static String getDMDLongitude(double longitude) {
        return getDMD(longitude, longitude >= 0 ? "E" : "W");
    }

    /** Degrees, minutes and seconds, e.g. 43° 17' 47.4" N. */
    public static String getDMSLatitude(double latitude) {
        return getDMS(latitude, latitude >= 0 ? "N" : "S");
    }

    public static String getDMSLongitude(double longitude) {
        return getDMS(longitude, longitude >= 0 ? "E" : "W");
    }

    /** Rounded to the thousandth of a minute shown first, so 59.9999' carries over and never shows as 60.000'. */
    private static String getDMD(double value, String hemisphere) {
        long thousandths = Math.round(Math.abs(value) * 60000);
        return String.format(Locale.US, "%d° %06.3f' %s", thousandths / 60000, (thousandths % 60000) / 1000.0, hemisphere);
    }

    /** Rounded to the tenth of a second shown first, so 5.3 gives 5° 18' 00.0" and not 17' 60.0". */
    private static String getDMS(double value, String hemisphere) {
        long tenths = Math.round(Math.abs(value) * 36000);
        return String.format(Locale.US, "%d° %02d' %04.1f\" %s", tenths / 36000, (tenths / 600) % 60, (tenths % 600) / 10.0, hemisphere);
    }

    /** The date at midnight; month is 0-based as DatePicker gives it. */
    public static Date getDate(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month, day);
        return calendar.getTime();
    }

    public static int getSecondsBetween(Date start, Date end) {
        return (int) ((end.getTime() - start.getTime()) / 1000);
    }

    public static boolean isSameDay(Date date1, Date date2) {
        Calendar calendar1 = Calendar.getInstance();
        calendar1.setTime(date1);
        Calendar calendar2 = Calendar.getInstance();
        calendar2.setTime(date2);
        return calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR) && calendar1.get(Calendar.DAY_OF_YEAR) == calendar2.get(Calendar.DAY_OF_YEAR);
    }

    /** How long ago the time was, in the device's language ("il y a 5 minutes"). */
    public static String getSinceDate(long time, Context context) {
        return DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString();
    }

    /** The string resource of that name, or "" when there is none. */
    public static String getStringResourceByName(String name, Context context) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? "" : context.getString(id);
    }

    /** Percent-escapes what a URL may not hold as it is (spaces, accents), keeping its separators. */
    public static String stringByAddingPercentEscapesUsingEncoding(String url) {
        StringBuilder result = new StringBuilder();
        for (byte b : url.getBytes(java.nio.charset.StandardCharsets.UTF_8)) {
            int c = b & 0xFF;
            if (c > 32 && c < 127 && c != '"' && c != '<' && c != '>' && c != '\\' && c != '^' && c != '`' && c != '{' && c != '|' && c != '}') {
                result.append((char) c);
            } else {
                result.append(String.format("%%%02X", c));
            }
        }
        return result.toString();
    }

    public static Bitmap rotateBitmapDegrees(Bitmap bitmap, int degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /** Turns a photo upright from its EXIF orientation. */
    public static Bitmap rotateBitmap(Bitmap bitmap, int orientation) {
        Matrix matrix = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: matrix.setScale(-1, 1); break;
            case ExifInterface.ORIENTATION_ROTATE_180: matrix.setRotate(180); break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL: matrix.setRotate(180); matrix.postScale(-1, 1); break;
            case ExifInterface.ORIENTATION_TRANSPOSE: matrix.setRotate(90); matrix.postScale(-1, 1); break;
            case ExifInterface.ORIENTATION_ROTATE_90: matrix.setRotate(90); break;
            case ExifInterface.ORIENTATION_TRANSVERSE: matrix.setRotate(-90); matrix.postScale(-1, 1); break;
            case ExifInterface.ORIENTATION_ROTATE_270: matrix.setRotate(-90); break;
            default: return bitmap;
        }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    public static boolean checkPermissionPhone(Context activity) {
        return checkPermission(activity, Manifest.permission.CALL_PHONE);
    }

    public static boolean checkPermissionVideo(Context activity) {
        return checkPermission(activity, Manifest.permission.CAMERA);
    }

    public static boolean checkPermissionWrite(Context activity) {
        return checkPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** True when granted; otherwise asks for it and answers false. */
    private static boolean checkPermission(Context context, String permission) {
        if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        if (context instanceof Activity) {
            ActivityCompat.requestPermissions((Activity) context, new String[]{permission}, 123);
        }
        return false;
    }
}
