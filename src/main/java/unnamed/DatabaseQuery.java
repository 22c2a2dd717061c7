/*
 * Evaluates SQL expressions through a single in-memory SQLite database. queryAt puts tile
 * coordinates into the expression and returns its value as a string.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.obdera.oruxmaps.Aplicacion;

public class DatabaseQuery {
	private SQLiteDatabase db;
	private static DatabaseQuery instance;
	private String queryFormat = "SELECT (%s)" ;
	private DatabaseQuery(Context context){
		DbOpenHelper dbHelper = new DbOpenHelper(context);
		// A null database name in the helper makes SQLite keep the database in memory, so it
		// starts empty and has no schema.
		db = dbHelper.getWritableDatabase();
	}
	
	public static DatabaseQuery getInstance(){
		if (instance==null) {
			instance = new DatabaseQuery(Aplicacion.instance);
		}
		return instance;
	}
	
	// in-memory database, only used to evaluate expressions
	class DbOpenHelper extends SQLiteOpenHelper{

		public DbOpenHelper(Context context) {
			super(context, null, null, 1);
		}
		
		@Override
		public void onCreate(SQLiteDatabase database) {

		}

		@Override
		public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		}
		
	}
	
	public String queryAt(String query, int x, int y, int z){
		String result = "";
		try{
			// Each $x, $y and $z becomes the decimal integer. For example, "$x+$y" with x=2, y=3
			// runs "SELECT (2+3)" and returns "5".
			query = query.replaceAll("\\$x", String.valueOf(x));
			query = query.replaceAll("\\$y", String.valueOf(y));
			query = query.replaceAll("\\$z", String.valueOf(z));
			Cursor c = db.rawQuery(String.format(queryFormat, query), null);
			try {
				if (c.moveToFirst()){
					result = c.getString(0);
				}
			} finally {
				c.close();
			}
		}
		catch (Exception e){
		}
		// Gives an empty string when there is no row or when substitution, the query or the read
		// throws.
		return result;
	}
	
}
