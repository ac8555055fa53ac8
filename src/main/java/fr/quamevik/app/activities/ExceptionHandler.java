/*
 * Replaces a thread's crash behaviour with a report screen. On an uncaught exception it writes the
 * stack trace, plus device and firmware fields from Build, into one text. It then starts
 * ErrorActivity with that text in the "error" extra and ends the process. It holds an Activity
 * because that is the context used to start ErrorActivity.
 */
package fr.quamevik.app.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionHandler implements Thread.UncaughtExceptionHandler {
    private final Activity myContext;
    private final String LINE_SEPARATOR = "\n";

    public ExceptionHandler(Activity context) {
        myContext = context;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable exception) {
        StringWriter stackTrace = new StringWriter();
        exception.printStackTrace(new PrintWriter(stackTrace));
        StringBuilder errorReport = new StringBuilder();
        errorReport.append("************ CAUSE OF ERROR ************\n\n");
        errorReport.append(stackTrace.toString());

        errorReport.append("\n************ DEVICE INFORMATION ***********\n");
        errorReport.append("Brand: ");
        errorReport.append(Build.BRAND);
        errorReport.append("\n");
        errorReport.append("Device: ");
        errorReport.append(Build.DEVICE);
        errorReport.append("\n");
        errorReport.append("Model: ");
        errorReport.append(Build.MODEL);
        errorReport.append("\n");
        errorReport.append("Id: ");
        errorReport.append(Build.ID);
        errorReport.append("\n");
        errorReport.append("Product: ");
        errorReport.append(Build.PRODUCT);
        errorReport.append("\n");

        errorReport.append("\n************ FIRMWARE ************\n");
        errorReport.append("SDK: ");
        errorReport.append(Build.VERSION.SDK);
        errorReport.append("\n");
        errorReport.append("Release: ");
        errorReport.append(Build.VERSION.RELEASE);
        errorReport.append("\n");
        errorReport.append("Incremental: ");
        errorReport.append(Build.VERSION.INCREMENTAL);
        errorReport.append("\n");

        // Only the stack trace goes to standard output; the device and firmware sections appear
        // only in the report passed to ErrorActivity.
        System.out.println("errorReport ="+ stackTrace.toString());

        Intent intent = new Intent(myContext, ErrorActivity.class);
        intent.putExtra("error", errorReport.toString());
        myContext.startActivity(intent);

        // The process is killed right after startActivity so the failed state does not carry on,
        // and System.exit(10) follows as a second stop.
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(10);
    }
}
