package eclipse;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the app's database file for DB. The schema comes with the file (Util.copyDatabase writes it
 * from the bundled raw database), so nothing is created or dropped here.
 */
public class DBHelper extends SQLiteOpenHelper {
	public static String DATABASE_NAME = "database.db";	// file under the app's databases folder
	public static int DATABASE_VERSION = 1;

	public DBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * @param path	absolute path of the database file
	 */
	public DBHelper(Context context, String path) {
		super(context, path, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
