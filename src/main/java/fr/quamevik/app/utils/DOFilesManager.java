/*
 * Downloads images over HTTP into two local cache directories, bathy and shom, naming each file
 * after the decimal String.hashCode of its URL, so any of the lookup methods can rebuild the same
 * path from the same URL. Each download first installs a process-wide default Authenticator that
 * supplies fixed credentials only when DOUtils.isImageServerChallenge accepts the challenge. It
 * then sends a GET with a 10 s connect timeout and a 20 s read timeout and uses the body only on
 * status 200. downloadFileShomBitmap decodes the body into a Bitmap in memory instead of writing a
 * file. All downloads block, so on Android they must run off the main thread.
 */
package fr.quamevik.app.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import fr.quamevik.app.webservices.DOWebServicesConstantes;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;

public class DOFilesManager {
    public static void downloadFile(String url)
    {
        // The name is the URL's hash code in decimal, for example "a" gives "97". Negative hashes
        // give names such as "-123", and two URLs with equal hashes share one file.
        String fileName = String.valueOf(url.hashCode());

        File file = new File(DOWebServicesConstantes.IMAGES_DIRECTORY_BATHY +"/" + fileName);
        // Deleting first means a non-200 response or a failed download leaves no cached file, so
        // getFile returns null afterwards.
        if (file.exists())
            file.delete();

        try {
            // Only spaces are percent-encoded; every other character in the URL passes through
            // unchanged.
            URL urlConnection = new URL(url.replace(" ", "%20"));

            // setDefault replaces the authenticator for every HttpURLConnection in the process,
            // not just this one.
            Authenticator.setDefault(
                    new Authenticator() {
                        @Override
                        protected PasswordAuthentication getPasswordAuthentication() {
                            // Returning null sends no credentials to hosts or requestor types that
                            // the check rejects.
                            if (!DOUtils.isImageServerChallenge(getRequestorType(), getRequestingHost())) return null;
                            return new PasswordAuthentication("YOUR_USERNAME", "YOUR_PASSWORD".toCharArray());
                        }
                    }
            );

            //open a URL connection
            HttpURLConnection connectionURL = (HttpURLConnection) urlConnection.openConnection();
            // Timeouts are in milliseconds; expiry throws SocketTimeoutException, which is handled
            // as an IOException below.
            connectionURL.setConnectTimeout(10000);
            connectionURL.setReadTimeout(20000);
            connectionURL.setRequestMethod("GET");
            connectionURL.setDoOutput(false);
            connectionURL.connect();

            // The directory is created only after the connection succeeds and before the status
            // check, so it must exist before the FileOutputStream below opens.
            File folder = new File(DOWebServicesConstantes.IMAGES_DIRECTORY_BATHY);
            if (!folder.exists())
                folder.mkdirs();

            // Only a 200 status writes the file; any other status writes nothing.
            if (connectionURL.getResponseCode() == 200)
            {
                InputStream input = connectionURL.getInputStream();
                try {
                    FileOutputStream fileOutput = new FileOutputStream(file);
                    try {
                        int fileLength = connectionURL.getContentLength();
                        // Copies in 1024-byte chunks until read returns -1 at the end of the
                        // stream.
                        byte[] buffer = new byte[1024];
                        int bufferLength = 0;
                        while ( (bufferLength = input.read(buffer)) > 0 )
                        {
                            fileOutput.write(buffer, 0, bufferLength);
                        }
                    } finally {
                        // The inner finally closes the file, then the outer finally closes the
                        // input stream and disconnects, even when writing fails.
                        fileOutput.close();
                    }
                } finally {
                    input.close();
                    connectionURL.disconnect();
                }
            }
        }
        catch (MalformedURLException e)
        {
            e.printStackTrace();
        } catch (IOException e)
        {
            // Removes a partly written file so no truncated image stays at the cached path.
            e.printStackTrace();
            if (file.exists())
                file.delete();
        }
    }

    public static void downloadFileShom(String url)
    {
        String fileName = String.valueOf(url.hashCode());

        // Unlike downloadFile, the existing file is not deleted first. The FileOutputStream
        // truncates it only once a 200 response arrives, so a failed request keeps the earlier
        // copy.
        File file = new File(DOWebServicesConstantes.IMAGES_DIRECTORY_SHOM +"/" + fileName);

        try {
            URL urlConnection = new URL(url.replace(" ", "%20"));

            Authenticator.setDefault(
                    new Authenticator() {
                        @Override
                        protected PasswordAuthentication getPasswordAuthentication() {
                            if (!DOUtils.isImageServerChallenge(getRequestorType(), getRequestingHost())) return null;
                            return new PasswordAuthentication("YOUR_USERNAME", "YOUR_PASSWORD".toCharArray());
                        }
                    }
            );

            //open a URL connection
            HttpURLConnection connectionURL = (HttpURLConnection) urlConnection.openConnection();
            connectionURL.setConnectTimeout(10000);
            connectionURL.setReadTimeout(20000);
            connectionURL.setRequestMethod("GET");
            connectionURL.setDoOutput(false);
            connectionURL.connect();

            File folder = new File(DOWebServicesConstantes.IMAGES_DIRECTORY_SHOM);
            if (!folder.exists())
                folder.mkdirs();

            if (connectionURL.getResponseCode() == 200)
            {
                InputStream input = connectionURL.getInputStream();
                try {
                    FileOutputStream fileOutput = new FileOutputStream(file);
                    try {
                        int fileLength = connectionURL.getContentLength();
                        byte[] buffer = new byte[1024];
                        int bufferLength = 0;
                        while ( (bufferLength = input.read(buffer)) > 0 )
                        {
                            fileOutput.write(buffer, 0, bufferLength);
                        }
                    } finally {
                        fileOutput.close();
                    }
                } finally {
                    input.close();
                    connectionURL.disconnect();
                }
            }
        }
        catch (MalformedURLException e)
        {
            e.printStackTrace();
        } catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    public static Bitmap downloadFileShomBitmap(String url)
    {
        // Stays null on a malformed URL, an I/O error, a non-200 status or a body BitmapFactory
        // cannot decode.
        Bitmap myBitmap = null;
        try {
            URL urlConnection = new URL(url.replace(" ", "%20"));

            Authenticator.setDefault(
                    new Authenticator() {
                        @Override
                        protected PasswordAuthentication getPasswordAuthentication() {
                            if (!DOUtils.isImageServerChallenge(getRequestorType(), getRequestingHost())) return null;
                            return new PasswordAuthentication("YOUR_USERNAME", "YOUR_PASSWORD".toCharArray());
                        }
                    }
            );

            //open a URL connection
            HttpURLConnection connectionURL = (HttpURLConnection) urlConnection.openConnection();
            connectionURL.setConnectTimeout(10000);
            connectionURL.setReadTimeout(20000);
            connectionURL.setRequestMethod("GET");
            connectionURL.setDoOutput(false);
            connectionURL.connect();

            if (connectionURL.getResponseCode() == 200)
            {
                InputStream input = connectionURL.getInputStream();
                try {
                    // decodeStream returns null rather than throwing when the data is not a
                    // supported image.
                    myBitmap = BitmapFactory.decodeStream(new BufferedInputStream(input));
                } finally {
                    input.close();
                    connectionURL.disconnect();
                }
            }
        }
        catch (MalformedURLException e)
        {
            e.printStackTrace();
        } catch (IOException e)
        {
            e.printStackTrace();
        }
        return myBitmap;
    }

    /**
     * Removes the bathy cache entry for this URL; shom entries are not touched.
     */
    public static void deleteFile(String url)
    {
        String fileName = String.valueOf(url.hashCode());

        File file = new File(DOWebServicesConstantes.IMAGES_DIRECTORY_BATHY +"/" + fileName);
        if (file.exists())
            file.delete();
    }

    /**
     * Returns the cached bathy file, or null when it has not been downloaded.
     */
    public static File getFile(String url)
    {
        String fileName = String.valueOf(url.hashCode());

        File file = new File(DOWebServicesConstantes.IMAGES_DIRECTORY_BATHY +"/" + fileName);
        if (file.exists())
            return file;
        else
            return null;
    }

    /**
     * Same lookup as getFile, but in the shom directory.
     */
    public static File getFileShom(String url)
    {
        String fileName = String.valueOf(url.hashCode());

        File file = new File(DOWebServicesConstantes.IMAGES_DIRECTORY_SHOM +"/" + fileName);
        if (file.exists())
            return file;
        else
            return null;
    }


    /**
     * Returns the bathy path for this URL whether or not the file exists.
     */
    public static String getPath(String url)
    {
        String fileName = String.valueOf(url.hashCode());

        return DOWebServicesConstantes.IMAGES_DIRECTORY_BATHY +"/" + fileName;
    }

    /**
     * Returns the shom path for this URL whether or not the file exists.
     */
    public static String getPathShom(String url)
    {
        String fileName = String.valueOf(url.hashCode());

        return DOWebServicesConstantes.IMAGES_DIRECTORY_SHOM +"/" + fileName;
    }
}
