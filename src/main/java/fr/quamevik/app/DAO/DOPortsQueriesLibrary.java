package fr.quamevik.app.DAO;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Helper of the "ports" database: the ports, plongees, ancrages, areas and meteo_detail tables
 * that DOPortsDAO and DOMeteoDAO fill from the web services. The tables start empty: onCreate runs
 * the CREATE statements of the asset quamevik_ports.sql, one statement per line.
 */
public class DOPortsQueriesLibrary extends SQLiteOpenHelper {

    private static String DB_NAME = "quamevik_ports.sqlite";
    private static String DB_SCHEMA_ASSET = "quamevik_ports.sql";

    private Context context;

    public DOPortsQueriesLibrary(Context pContext) {
        super(pContext, DB_NAME, null, 1);
        context = pContext;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open(DB_SCHEMA_ASSET)));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.startsWith("CREATE")) {
                        db.execSQL(line);
                    }
                }
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            throw new Error("error while creating ports database : " + e.getLocalizedMessage());
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
