/*
 * Stores and loads rows of the shom table through the SQLite database opened by DOQueriesLibrary;
 * each row is a record with an id, a name, a date and five latitude/longitude points. Every method
 * first spins on DOUtils.tryLockBase(), sleeping 100 ms between attempts. It then sets
 * DOUtils.baseIsLocked while it works and clears it afterwards, so that flag is the only state the
 * four calls share. saveShom writes point i into latitude(i+1) and longitude(i+1), and both
 * getShom variants rebuild the points in that same order, so a saved record comes back with its
 * points at the same indexes.
 */
package fr.quamevik.app.DAO;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import fr.quamevik.app.models.DOPointBathy;
import fr.quamevik.app.models.DOShom;
import fr.quamevik.app.utils.DOUtils;

import java.util.ArrayList;

public class DOShomDAO {
	 /**
	  * Empties the shom table inside one BEGIN/COMMIT pair; the DELETE has no filter, so every
	  * stored record is removed.
	  */
	 public static void deleteShom(Context context) {
		 // Wait until no other DAO call holds the database
		 while(true){
		
		if(!DOUtils.tryLockBase()){ 
			// An interruption is only printed and the loop keeps retrying, so the method returns
			// only after the lock has been obtained.
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
		}
		else 
		{
			// The flag is set only after tryLockBase succeeds and is cleared again after the
			// handler is closed, just before the loop exits.
			DOUtils.baseIsLocked=true;
			DOQueriesLibrary databaseHandler = null;
			try {	
				databaseHandler = new DOQueriesLibrary(context);
				SQLiteDatabase db = databaseHandler.getWritableDatabase();
			
				String requette = "";
				db.execSQL("BEGIN;");
				requette = "";
				requette += "DELETE FROM shom";	
				
				db.execSQL(requette);
				db.execSQL("COMMIT;");
			} catch (SQLException e) {
				// The SQLException is logged and swallowed, so the caller gets no sign that the
				// delete failed.
				Log.v("DOASIDAO", "deleteASI : " + e);
			} finally {
				if(databaseHandler != null){
					try{
						databaseHandler.close();
					}
					catch(Exception ex){
						ex.printStackTrace();
					}

				}

			}
			DOUtils.baseIsLocked=false;
			break;
		}
		 }
	}
	 
	    /**
	     * Writes every record of the list in one transaction; with an empty list only BEGIN and
	     * COMMIT run.
	     */
	    public static void saveShom(ArrayList<DOShom> ArrayOfShom, Context context) {
	    	while(true){
	    		
	    	if(!DOUtils.tryLockBase()){ 
	    		try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
	    	}
	    	else 
	    	{
	    		DOUtils.baseIsLocked=true;
	    		DOQueriesLibrary databaseHandler = null;
				try {	
					databaseHandler = new DOQueriesLibrary(context);
					SQLiteDatabase db = databaseHandler.getWritableDatabase();
				
					String requette = "";
					db.execSQL("BEGIN;");
					requette = "";
					// With INSERT OR REPLACE, a row that clashes with an existing one on a primary
					// or unique key replaces it instead of failing. If id_shom is such a key,
					// saving the same id twice keeps one row.
					requette += "INSERT OR REPLACE INTO shom (";
					requette += "id_shom, ";
					requette += "nom, ";
					requette += "date, ";
					requette += "latitude1, ";
					requette += "latitude2, ";
					requette += "latitude3, ";
					requette += "latitude4, ";
					requette += "latitude5, ";
					requette += "longitude1, ";
					requette += "longitude2, ";
					requette += "longitude3, ";							
					requette += "longitude4,";	
					requette += "longitude5";
					// There are thirteen placeholders: the three text fields, then the five
					// latitudes, then the five longitudes.
					requette += ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
					
					// Each record must hold at least five points because get(0) to get(4) are
					// read. A shorter list throws IndexOutOfBoundsException, which the
					// SQLException catch does not handle, and any points past the fifth are not
					// stored.
					for (DOShom shom : ArrayOfShom) {
						db.execSQL(requette, new String[]{String.valueOf(shom.getId()),String.valueOf(shom.getNom()),String.valueOf(shom.getDate()),
								String.valueOf(shom.getArrayOfPoints().get(0).getLatitude()), String.valueOf(shom.getArrayOfPoints().get(1).getLatitude()),
								String.valueOf(shom.getArrayOfPoints().get(2).getLatitude()), String.valueOf(shom.getArrayOfPoints().get(3).getLatitude()),
								String.valueOf(shom.getArrayOfPoints().get(4).getLatitude()), String.valueOf(shom.getArrayOfPoints().get(0).getLongitude()),
								String.valueOf(shom.getArrayOfPoints().get(1).getLongitude()), String.valueOf(shom.getArrayOfPoints().get(2).getLongitude()),
								String.valueOf(shom.getArrayOfPoints().get(3).getLongitude()), String.valueOf(shom.getArrayOfPoints().get(4).getLongitude())});						
					}		

					// COMMIT is reached only when every insert succeeded; an SQLException on any
					// row skips it.
					db.execSQL("COMMIT;");
				} 
				catch (SQLException e) {
					Log.v("DOShomDAO", "saveShom : " + e);
				} 
				finally {
					if(databaseHandler != null){
						try{
							databaseHandler.close();
						}
						catch(Exception ex){
							ex.printStackTrace();
						}

					}

					// Clearing the flag in finally releases it even when an unchecked exception,
					// such as the index error above, leaves the method.
					DOUtils.baseIsLocked=false;
				}
	    		break;
	    	}
	    	}
		}
	    
	    /**
	     * Returns every row of shom as one DOShom per row, in the order the query yields them; an
	     * empty table gives an empty list.
	     */
	    public static ArrayList<DOShom> getShom(Context context) {
	    	while(true){
	    		
	    	
	    	if(!DOUtils.tryLockBase()){ 
	    		try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
	    	}
	    	else 
	    	{
	    		DOUtils.baseIsLocked=true;
	    		ArrayList<DOShom> arrayOfShom = new ArrayList<>();

				DOQueriesLibrary databaseHandler = null;
				Cursor cursor = null;
				try{
					databaseHandler = new DOQueriesLibrary(context);

					SQLiteDatabase db = databaseHandler.getReadableDatabase();
					String requette = "SELECT ";
					// COALESCE turns missing values into '' for the text fields and 0 for the
					// coordinates, so a NULL point reads back as (0, 0) rather than as a cursor
					// null.
					requette += 	"COALESCE(id_shom, ''), ";
					requette += 	"COALESCE(nom, ''), ";
					requette += 	"COALESCE(date, ''), ";
					requette += 	"COALESCE(latitude1, 0), ";
					requette += 	"COALESCE(latitude2, 0), ";
					requette += 	"COALESCE(latitude3, 0), ";
					requette += 	"COALESCE(latitude4, 0), ";
					requette += 	"COALESCE(latitude5, 0), ";
					requette += 	"COALESCE(longitude1, 0), ";
					requette += 	"COALESCE(longitude2, 0), ";
					requette += 	"COALESCE(longitude3, 0), ";
					requette += 	"COALESCE(longitude4, 0), ";
					requette += 	"COALESCE(longitude5, 0) ";
					
					requette += "FROM shom";
					
				 	cursor = db.rawQuery(requette, null);
				 	while(cursor.moveToNext()) {
				 		DOShom shom = new DOShom();
				 		
				 		// Column indexes follow the SELECT list: 0 to 2 are id, name and date, 3
				 		// to 7 the latitudes and 8 to 12 the longitudes.
				 		shom.setId(cursor.getString(0));
				 		shom.setNom(cursor.getString(1));
				 		shom.setDate(cursor.getString(2));
				 		
				 		DOPointBathy route1 = new DOPointBathy();
				 		DOPointBathy route2 = new DOPointBathy();
				 		DOPointBathy route3 = new DOPointBathy();
				 		DOPointBathy route4 = new DOPointBathy();
				 		DOPointBathy route5 = new DOPointBathy();
				 		
				 		route1.setLatitude(cursor.getDouble(3));
				 		route2.setLatitude(cursor.getDouble(4));
				 		route3.setLatitude(cursor.getDouble(5));
				 		route4.setLatitude(cursor.getDouble(6));
				 		route5.setLatitude(cursor.getDouble(7));
				 		
				 		route1.setLongitude(cursor.getDouble(8));
				 		route2.setLongitude(cursor.getDouble(9));
				 		route3.setLongitude(cursor.getDouble(10));
				 		route4.setLongitude(cursor.getDouble(11));
				 		route5.setLongitude(cursor.getDouble(12));
				 		
				 		
				 		// Points are appended in column order, so index 0 holds
				 		// latitude1/longitude1, matching the order saveShom writes.
				 		shom.getArrayOfPoints().add(route1);
				 		shom.getArrayOfPoints().add(route2);
				 		shom.getArrayOfPoints().add(route3);
				 		shom.getArrayOfPoints().add(route4);
				 		shom.getArrayOfPoints().add(route5);
				 		
				 		arrayOfShom.add(shom);
					}
				}catch(SQLException e){
					Log.v("DOShomDAO", "error getShom : " + e);
				}finally{
					
					if(cursor != null) cursor.close();
					if(databaseHandler != null){
						try{
							databaseHandler.close();
						}catch(Exception e){
							e.printStackTrace();
						}
					}
					
				}
	    		
				DOUtils.baseIsLocked=false;
	    		return arrayOfShom;
	    	}
	    	}
		}
	    
	    
	    
	    /**
	     * Performs the same read as the other getShom, limited to records whose extent overlaps
	     * the box from lat1 to lat2 and from lon1 to lon2.
	     */
	    public static ArrayList<DOShom> getShom(Context context,double lat1,double lat2,double lon1,double lon2) {
	    	while(true){
	    		
	    	
	    	if(!DOUtils.tryLockBase()){ 
	    		try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
	    	}
	    	else 
	    	{
	    		DOUtils.baseIsLocked=true;
	    		ArrayList<DOShom> arrayOfShom = new ArrayList<>();

				DOQueriesLibrary databaseHandler = null;
				Cursor cursor = null;
				try{
					databaseHandler = new DOQueriesLibrary(context);

					SQLiteDatabase db = databaseHandler.getReadableDatabase();
					String requette = "SELECT ";
					requette += 	"COALESCE(id_shom, ''), ";
					requette += 	"COALESCE(nom, ''), ";
					requette += 	"COALESCE(date, ''), ";
					requette += 	"COALESCE(latitude1, 0), ";
					requette += 	"COALESCE(latitude2, 0), ";
					requette += 	"COALESCE(latitude3, 0), ";
					requette += 	"COALESCE(latitude4, 0), ";
					requette += 	"COALESCE(latitude5, 0), ";
					requette += 	"COALESCE(longitude1, 0), ";
					requette += 	"COALESCE(longitude2, 0), ";
					requette += 	"COALESCE(longitude3, 0), ";
					requette += 	"COALESCE(longitude4, 0), ";
					requette += 	"COALESCE(longitude5, 0) ";
					
					requette += "FROM shom ";
					// A record matches when its largest latitude exceeds lat1 and its smallest is
					// below lat2, and likewise for longitude. With lat1 = 47 and lat2 = 48, points
					// at latitudes 46 and 49 match although neither lies in the box, since 49 > 47
					// and 46 < 48. Strict comparisons exclude a record that only touches an edge.
					// A NULL coordinate never satisfies its comparison, even though the SELECT
					// reads it back as 0.
					requette += "WHERE (latitude1 > ? OR latitude2 > ? OR latitude3 > ? OR latitude4 > ? OR latitude5 > ?) ";
					requette += "AND (latitude1 < ? OR latitude2 < ? OR latitude3 < ? OR latitude4 < ? OR latitude5 < ?)";
					
					requette += "AND (longitude1 > ? OR longitude2 > ? OR longitude3 > ? OR longitude4 > ? OR longitude5 > ?)";
					requette += "AND (longitude1 < ? OR longitude2 < ? OR longitude3 < ? OR longitude4 < ? OR longitude5 < ?) ";
					
					
				 	// Arguments follow the placeholder order: five copies of lat1, five of lat2,
				 	// five of lon1 and five of lon2, each double passed as text.
				 	cursor = db.rawQuery(requette, new String[]{String.valueOf(lat1),String.valueOf(lat1),String.valueOf(lat1),String.valueOf(lat1),String.valueOf(lat1),
				 			String.valueOf(lat2),String.valueOf(lat2),String.valueOf(lat2),String.valueOf(lat2),String.valueOf(lat2),
				 			String.valueOf(lon1),String.valueOf(lon1),String.valueOf(lon1),String.valueOf(lon1),String.valueOf(lon1),
				 			String.valueOf(lon2),String.valueOf(lon2),String.valueOf(lon2),String.valueOf(lon2),String.valueOf(lon2)});
				 	while(cursor.moveToNext()) {
				 		DOShom shom = new DOShom();
				 		
				 		shom.setId(cursor.getString(0));
				 		shom.setNom(cursor.getString(1));
				 		shom.setDate(cursor.getString(2));
				 		
				 		DOPointBathy route1 = new DOPointBathy();
				 		DOPointBathy route2 = new DOPointBathy();
				 		DOPointBathy route3 = new DOPointBathy();
				 		DOPointBathy route4 = new DOPointBathy();
				 		DOPointBathy route5 = new DOPointBathy();
				 		
				 		route1.setLatitude(cursor.getDouble(3));
				 		route2.setLatitude(cursor.getDouble(4));
				 		route3.setLatitude(cursor.getDouble(5));
				 		route4.setLatitude(cursor.getDouble(6));
				 		route5.setLatitude(cursor.getDouble(7));
				 		
				 		route1.setLongitude(cursor.getDouble(8));
				 		route2.setLongitude(cursor.getDouble(9));
				 		route3.setLongitude(cursor.getDouble(10));
				 		route4.setLongitude(cursor.getDouble(11));
				 		route5.setLongitude(cursor.getDouble(12));
				 		
				 		shom.getArrayOfPoints().add(route1);
				 		shom.getArrayOfPoints().add(route2);
				 		shom.getArrayOfPoints().add(route3);
				 		shom.getArrayOfPoints().add(route4);
				 		shom.getArrayOfPoints().add(route5);
				 		
				 		arrayOfShom.add(shom);
					}
				}catch(SQLException e){
					Log.v("DOShomDAO", "error getShom : " + e);
				}finally{
					
					if(cursor != null) cursor.close();
					if(databaseHandler != null){
						try{
							databaseHandler.close();
						}catch(Exception e){
							e.printStackTrace();
						}
					}
					
				}

	    		DOUtils.baseIsLocked=false;
				return arrayOfShom;
	    	}
	    	}
			
		}
	}
