/*
 * Wraps one shared SQLite database in static methods: init opens it through DBHelper, then
 * parseSchema caches each table's lowercase column names, which getContentValues, getAllField and
 * importCSV later consult. Query helpers run raw SQL and turn cursor rows into Hashtables, lists
 * or single strings. Insert, update and delete helpers build ContentValues from Hashtable or
 * JSONObject rows and match rows on an "id" column by default. Export methods turn each row into
 * an INSERT statement or a separated line, and importCSV reads such lines back inside one
 * transaction. All state is static, and db stays null until init runs.
 */
package eclipse;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class DB {
	
	/**
	 * helper and db are replaced together by each init and cleared together by close; every query
	 * and write goes through db.
	 */
	private static DBHelper helper = null;	
	private static SQLiteDatabase db = null;
	/**
	 * Maps a lowercase table name to an ArrayList of its lowercase column names; parseSchema
	 * replaces the whole table.
	 */
	private static Hashtable _fields = new Hashtable();
	public static boolean DEBUG = false;
	/**
	 * Separator used by exportCSV and importCSV; importCSV passes a "|" on to Util.toArrayList as
	 * "\\|".
	 */
	public static String CSV_SEP = ",";
	/**
	 * When true, exportCSV writes line breaks inside values as "<br>" and importCSV turns "<br>"
	 * back into line breaks.
	 */
	public static boolean CSV_NL2BR = false;
	/**
	 * When true, importCSV drops header columns not found in the cached schema, together with the
	 * matching value in each line.
	 */
	public static boolean CSV_IGNORE_UNKNOWN = false;	
	
	/**
	 * Kept so that init() with no arguments can reopen the database with the last context.
	 */
	private static Context _context = null;
	
	/**
	 * Closes any open db and helper first, so calling init again reopens cleanly; parseSchema must
	 * come after the writable db is open because it queries sqlite_master.
	 */
	static public void init(Context context){
		_context = context;
		if(db!=null)
			db.close();
		if(helper!=null)
			helper.close();		
		helper = new DBHelper(context);
		db     = helper.getWritableDatabase();
		parseSchema();
	}
	
	static public void init(Context context,String path){
		_context = context;
		if(db!=null)
			db.close();
		if(helper!=null)
			helper.close();		
		// Same as init(Context), except that the path is handed to DBHelper.
		helper = new DBHelper(context,path);
		db     = helper.getWritableDatabase();		
		parseSchema();
	}
	
	static public void init(){
		// Does nothing if no earlier init stored a context.
		if(_context!=null)
			init(_context);
	}
	
	static public void close(){
		if(db!=null){
			db.close();
			// Nulling the fields stops a later init from closing them a second time.
			db = null;
		}
		if(helper!=null){
			helper.close();
			helper = null;
		}
	}
	
	/**
	 * Binds args to the ? marks; any exception, including one from a null db, is printed and
	 * turned into false.
	 */
	static public boolean exec(String sql,Object[] args){
		boolean ret = false;
		try{
			if(DEBUG)
				Util.log(sql);
			db.execSQL(sql, args);
			ret = true;
		}catch(Exception e){
			e.printStackTrace();
			ret = false;
		}
		return ret;
	}	
	
	static public boolean exec(String sql){
		return exec(sql,new Object[]{});
	}	
	
	/**
	 * Blank entries are skipped after trimming. If any statement throws, setTransactionSuccessful
	 * is never reached, so the finally block rolls back every statement and false is returned.
	 */
	static public boolean exec(ArrayList sqls){
		boolean ret = true;
		try{
			db.beginTransaction(); //手动设置开始事务
            for(int i=0;i<sqls.size();i++){
            	// Each entry must be a String; any other type throws here and rolls the batch
            	// back.
            	String sql = (String)sqls.get(i);
            	sql = sql.trim();
            	if(sql.isEmpty())
            		continue;
            	if(DEBUG)
    				Util.log(sql);            	
            	db.execSQL(sql);
            }
            //设置事务处理成功，不设置会自动回滚不提交
            db.setTransactionSuccessful(); 
		}catch(Exception e){
			e.printStackTrace();
			ret = false;	
		}finally{
			db.endTransaction();
		}
		return ret;
	}	
	
	/**
	 * Each row becomes a Hashtable from column name to text, with SQL NULL stored as "". Two
	 * result columns with the same name keep only the later value. No rows or an error give an
	 * empty list; for example, a row of SELECT id,name where name is NULL gives {id="1", name=""}.
	 */
	static public ArrayList query(String sql,Object... args){
		ArrayList al = new ArrayList();
		Cursor cursor = null;
		try
		{
			if(DEBUG)
				Util.log(sql);			
			cursor = db.rawQuery(sql, strings(args));			
			// The getCount check keeps the do-while from reading a row that an empty cursor does
			// not have.
			if(cursor.getCount() > 0)
			{
				cursor.moveToFirst();
				do
				{
					Hashtable row = new Hashtable();
					int count = cursor.getColumnCount();
			        for(int i=0;i<count;i++){
			        	String name = cursor.getColumnName(i);
			        	String value = cursor.getString(i);
			        	if(value == null)
			        		value = "";			        	
			        	row.put(name, value);
			        }					
					al.add(row);
				} while (cursor.moveToNext());
				cursor.close();				
			}
			if(cursor != null)
				cursor.close();				
		}
		catch (Exception e)
		{
			e.printStackTrace();
			if(cursor != null)
				cursor.close();
		}
		finally
		{
			if(cursor != null)
				cursor.close();				
		}		
		return al;
	}
	
	// The values of a query's ? marks, as SQLite binds them; null when there are none.
	static String[] strings(Object[] args){
		// String.valueOf turns a null argument into the text "null", not into an SQL NULL.
		if(args == null || args.length == 0)
			return null;
		String[] values = new String[args.length];
		for(int i=0;i<args.length;i++)
			values[i] = String.valueOf(args[i]);
		return values;
	}

	static public ArrayList getAll(String sql,Object... args){
		return query(sql,args);
	}
	
	/**
	 * Collects only the first column of each row; unlike query, a NULL cell is added as null, not
	 * "".
	 */
	static public ArrayList getCol(String sql,Object... args){
		ArrayList al = new ArrayList();
		Cursor cursor = null;
		
		try
		{
			if(DEBUG)
				Util.log(sql);
			cursor = db.rawQuery(sql, strings(args));
			if(cursor.getCount() > 0)
			{
				cursor.moveToFirst();
				do
				{
					al.add(cursor.getString(0));
				}
				while (cursor.moveToNext());				
				cursor.close();				
			}
			if(cursor != null)
				cursor.close();				
		}
		catch (Exception e)
		{
			e.printStackTrace();
			if(cursor != null)
				cursor.close();
		}
		finally
		{
			if(cursor != null)
				cursor.close();				
		}
		return al;
	}

	/**
	 * Takes the first column as key and the second as value, with no bind arguments; a later row
	 * with the same key overwrites an earlier one. A NULL in either column throws inside
	 * Hashtable.put, and the map built so far is returned.
	 */
	static public Hashtable getMap(String sql){
		Hashtable ht = new Hashtable();
		Cursor cursor = null;
		
		try
		{
			if(DEBUG)
				Util.log(sql);			
			cursor = db.rawQuery(sql, null);			
			if(cursor.getCount() > 0)
			{
				cursor.moveToFirst();
				do
				{
					String key = cursor.getString(0);
					String val = cursor.getString(1);
					ht.put(key, val);
				}
				while (cursor.moveToNext());				
				cursor.close();				
			}
			if(cursor != null)
				cursor.close();				
		}
		catch (Exception e)
		{
			e.printStackTrace();
			if(cursor != null)
				cursor.close();
		}
		finally
		{
			if(cursor != null)
				cursor.close();				
		}
		return ht;
	}
	
	/**
	 * Returns the first column of the first row: "" when there are no rows or an error occurs, but
	 * null when that cell is NULL.
	 */
	static public String getOne(String sql,Object... args){
		String ret = "";
		Cursor cursor = null;
		try
		{
			if(DEBUG)
				Util.log(sql);
			cursor = db.rawQuery(sql, strings(args));
			if(cursor.getCount() > 0)
			{
				cursor.moveToFirst();
				ret = cursor.getString(0);				
				cursor.close();				
			}
			if(cursor != null)
				cursor.close();				
		}
		catch (Exception e)
		{
			e.printStackTrace();
			if(cursor != null)
				cursor.close();
		}
		finally
		{
			if(cursor != null)
				cursor.close();				
		}
		return ret;		
	}

	static public long getRecordCount(String table){
		// Square brackets quote the table name so that names with spaces or keywords still parse;
		// the count text is parsed with Util.parseInt, with 0 as fallback.
		String sql = String.format("SELECT COUNT(*) FROM [%s]",table);
		String str =  getOne(sql);
		return Util.parseInt(str,0);
	}	
	
	static public long getRecordCount(String table,String cond){
		// cond is pasted in as raw SQL, so any literal values in it must already be quoted.
		String sql = String.format("SELECT COUNT(*) FROM [%s] WHERE %s",table,cond);
		String str = getOne(sql);
		return Util.parseInt(str,0);
	}
	
	static public Hashtable getRecord(String sql){ 
		// All matching rows are read, but only the first is returned; null means no match.
		ArrayList al = getAll(sql);
		if(al.size()>0)
			return (Hashtable)al.get(0);
		else
			return null;
	}
	
	static public Hashtable getRecord(String table,String cond){
		String sql = String.format("SELECT * FROM [%s] WHERE %s",table,cond);
		return getRecord(sql);
	}

	static public Hashtable getRecord(String table,String field,String value){
		// Only the value is escaped, so O'Neil becomes 'O''Neil'; the field name goes in raw.
		String sql = String.format("SELECT * FROM [%s] WHERE %s=%s",table,field,DatabaseUtils.sqlEscapeString(String.valueOf(value)));
		return getRecord(sql);
	}	
	
	static public void test(){
	      String sql = "CREATE TABLE COMPANY(ID INTEGER PRIMARY KEY, NAME TEXT NOT NULL, AGE INT NOT NULL,ADDRESS CHAR(50),SALARY REAL);";
	      // Returns false, which is ignored here, when COMPANY already exists.
	      exec(sql);
	}
	
	static public ArrayList getAllTable(){
		ArrayList al = getCol("SELECT name FROM sqlite_master WHERE type='table'");
		for(int i=0;i<al.size();i++){
			String str = al.get(i).toString();
			// Lowercased so that names match the keys of _fields and getAllField.
			al.set(i,str.toLowerCase());
		}
		return al;
	}
	
	static public ArrayList getAllField(String table){
		// Returns null for a table missing from the cache, such as one created after the last
		// parseSchema.
		return (ArrayList)_fields.get(table.toLowerCase());
	}
	
	static public void parseSchema(){		
		_fields = new Hashtable();
		ArrayList tables = getAllTable();
		for(int i=0;i<tables.size();i++){
			String table = tables.get(i).toString();
			String sql = "PRAGMA table_info(" + table +");";
			ArrayList fields = new ArrayList();			
			ArrayList rows = getAll(sql);
			for(int j=0;j<rows.size();j++){
				Hashtable row = (Hashtable)rows.get(j);
				String field = row.get("name").toString().toLowerCase();
				fields.add(field);
			}
			System.out.println(table+":"+ fields.toString());
			_fields.put(table, fields);
		}
		
	}
	
	static public void deleteTable(String table){
		// Removes every row but keeps the table and its AUTOINCREMENT counter.
		String sql = "DELETE FROM " + table;
		exec(sql);
	}
	
	static public void truncateTable(String table){
		String sql = "DELETE FROM "+table;
		exec(sql);
		// Deleting the sqlite_sequence row resets the AUTOINCREMENT counter, so the next id starts
		// from 1 again; the name is matched exactly, so its case must be the one stored.
		exec("DELETE FROM SQLITE_SEQUENCE WHERE name=?",new Object[]{table});
	}

	static public void dropTable(String table){
		String sql = "DROP TABLE "+table;
		exec(sql);
	}
	
	/**
	 * Copies a row into ContentValues as strings. It skips keys that Util.isNumeric accepts, the
	 * exact key "id" when skip_id is set, and keys missing from the cached column list; null
	 * values become "". The cache lookup uses the table name as given, so a mixed-case name finds
	 * no list and no key is filtered. Example: {id=5, name=null, x=1} with skip_id on a cached
	 * table with columns id and name gives {name=""}.
	 */
	static public ContentValues getContentValues(Hashtable row,String table,boolean skip_id){
		ContentValues values = new ContentValues();
		ArrayList fields = (ArrayList)_fields.get(table);
		Iterator iter = row.keySet().iterator();		
		while(iter.hasNext()){
			String name = (String)iter.next();
			Object value = row.get(name);
			if(Util.isNumeric(name)) continue;			
			if(skip_id) if(name.equals("id")) continue;
			if(fields!=null){
				if(fields.indexOf(name.toLowerCase())==-1)
					continue;
			}
			if(value == null)
				values.put(name, "");
			else{
				values.put(name,value.toString());
			}
		}		
		return values;
	}
	
	//---------SELECT ------------------------
	static public Hashtable selectRecord(String table,String field,String value){
		// Unlike getRecord, the table name is not bracket-quoted here.
		String sql = String.format("SELECT * FROM %1$s WHERE %2$s = %3$s",table,field,DatabaseUtils.sqlEscapeString(String.valueOf(value)));
		ArrayList al = getAll(sql);
		if(al.size()>0)
			return (Hashtable)al.get(0);
		else
			return null;
	}
	
	//---------INSERT -------------------------
	static public long insertRecord(String table,ContentValues values){
		long ret = -1;
		try{
			if(DEBUG)
				Util.log("insertRecord:" + table + " values:" + values.toString());
			// db.insert returns the new rowid or -1; a thrown exception also leaves -1.
			ret = db.insert(table, null, values);
			if(DEBUG)
				Util.log("ret:" + String.valueOf(ret));
		}catch(Exception e){
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * skip_id leaves "id" out, so the database assigns it.
	 */
	static public long insertRecord(String table,Hashtable row,boolean skip_id){
		ContentValues values = getContentValues(row,table,skip_id);
		return insertRecord(table,values);
	}

	static public long insertRecord(String table,Hashtable row){
		ContentValues values = getContentValues(row,table,false);
		return insertRecord(table,values);		
	}
	
	static public long insertRecord(String table,JSONObject row){
		Hashtable ht = Util.toHashtable(row);
		return insertRecord(table,ht);
	}
	
	/**
	 * Rows are inserted one by one without a transaction, so rows before a failure stay. The
	 * result is false if the array is null or any row returns -1 or throws.
	 */
	static public boolean insertRecord(String table,JSONArray array){
		boolean ret = true;
		if(array==null){
			ret = false;
			return ret;
		}
		
		for(int i=0;i<array.length();i++){
			try{
				JSONObject row = array.getJSONObject(i);
				if(insertRecord(table,row) == -1)
					ret = false;
			}catch(Exception e){
				ret = false;
			}
		}
		return ret;
	}
	
	
	//-----UPDATE------------------------
	static public long updateRecord(String table,Hashtable row,String key,boolean auto_insert){
		long ret = -1;
		ContentValues values = getContentValues(row,table,false);
		// The cast holds because getContentValues stores every value as a String.
		String key_value = (String)values.get(key);
		if(key_value==null){
			ret = 0;
		}else{
			String[] args = {key_value};			
			if(DEBUG)
				Util.log("updateRecord:" + table + " values:" + values.toString());
			ret = db.update(table, values, key + "=?", args);
			if(DEBUG)
				Util.log("ret:" + String.valueOf(ret));
			if(ret==0 && auto_insert){
				ret = insertRecord(table,row);
				if(DEBUG)
					Util.log("auto insert ret:" + String.valueOf(ret));				
			}
		}//end if
		return ret;
	}

	static public long updateRecord(String table,Hashtable row,boolean auto_insert){
		return  updateRecord(table,row,"id",auto_insert);
	}
	
	static public long updateRecord(String table,JSONObject row,boolean auto_insert){
		Hashtable ht = Util.toHashtable(row);
		return updateRecord(table,ht,auto_insert);
	}
	
	/**
	 * Returns false only when reading a JSON element fails; update results of 0 or -1 do not
	 * change it.
	 */
	static public boolean updateRecord(String table,JSONArray array,boolean auto_insert){
		boolean ret = true;
		for(int i=0;i<array.length();i++){
			try{
				JSONObject row = array.getJSONObject(i);
				updateRecord(table,row,auto_insert);
			}catch(Exception e){
				ret = false;
			}
		}
		return ret;		
	}
	
	static public long updateRecord(String table,Hashtable row){
		return updateRecord(table,row,"id",false);
	}
	
	static public long updateRecord(String table,JSONObject row){
		return updateRecord(table,row,false);
	}
	
	static public boolean updateRecord(String table,JSONArray array){
		return updateRecord(table,array,false);
	}
	
	static public long updateRecord(String table,String id,String key,String value){
		Hashtable row = new Hashtable();
		// When key is "id", value overwrites id and the row has a single entry.
		row.put("id", id);
		row.put(key, value);
		return updateRecord(table,row);		
	}
	
	static public long updateRecord(String table,Hashtable row,String id){
		// The caller's Hashtable is changed by this put.
		row.put("id", id);
		return updateRecord(table,row);	
	}	
	
	
	//-----DELETE------------------------
	static public long deleteRecord(String table,long id){
		long ret = -1;
		String[] args = {String.valueOf(id)};		
		if(DEBUG)
			Util.log("deleteRecord:" + table + " id:" + String.valueOf(id));				
		// Returns the number of rows deleted, 0 when no row has that id.
		ret = db.delete(table, "id=?", args);
		if(DEBUG)
			Util.log("ret:" + String.valueOf(ret));			
		return ret;		
	}
	
	static public long deleteRecord(String table,Hashtable row){
		long ret = -1;
		ContentValues values = getContentValues(row,table,false);
		// The id comes from the filtered values; if the row has no "id", values.get returns null
		// and toString throws here.
		String id = values.get("id").toString();
		String[] args = {id};
		if(DEBUG)
			Util.log("deleteRecord:" + table + " values:" + values.toString());				
		ret = db.delete(table, "id=?", args);
		if(DEBUG)
			Util.log("ret:" + String.valueOf(ret));			
		return ret;		
	}
	
	static public long deleteRecord(String table,JSONObject row){
		Hashtable ht = Util.toHashtable(row);
		return deleteRecord(table,ht);
	}
	
	static public boolean deleteRecord(String table,JSONArray array){
		boolean ret = true;
		// Continues past failed rows; false only when reading a JSON element throws.
		for(int i=0;i<array.length();i++){
			try{
				JSONObject row = array.getJSONObject(i);
				deleteRecord(table,row);
			}catch(Exception e){
				ret = false;
			}
		}		
		return ret;
	}
	
	// ---- Misc ------------
	static public boolean checkExists(String table,String field,String value){
		// A match whose field is NULL or "" counts as not existing, because getOne returns null or
		// "" for it. The SQL is logged even when DEBUG is off.
		String sql = String.format("SELECT  %1$s FROM  [%2$s] WHERE %3$s=%4$s",field,table,field,DatabaseUtils.sqlEscapeString(String.valueOf(value)));
		Util.log(sql);
		String ret = getOne(sql);
		return (ret!=null && !ret.equals(""));
	}
	
	static public boolean checkExists(String table,String cond){
		// The table needs an id column; cond is raw SQL.
		String sql = String.format("SELECT id FROM  %s WHERE %s",table,cond);
		Util.log(sql);
		String ret = getOne(sql);
		return (ret!=null && !ret.equals(""));
	}
	
	static public boolean checkRecord(String table,Hashtable row,String field){
		// The value must be a String; any other type throws ClassCastException.
		String value = (String)row.get(field);
		return checkExists(table,field,value);
	}
	
	static public boolean checkRecord(String table,JSONObject row,String field){
		Hashtable ht = Util.toHashtable(row);
		return checkRecord(table,ht,field);
	}	
	
	static public String getLastInsertId(String table){
		// The sqlite_sequence value is the largest AUTOINCREMENT id given out so far; "" when the
		// table has no entry.
		String sql = "SELECT seq FROM SQLITE_SEQUENCE WHERE name="+DatabaseUtils.sqlEscapeString(String.valueOf(table));
		return getOne(sql);
	}
	
	static public String dump(String table){
		Cursor cursor = db.query(table,null,null,null,null,null,null);
		try {
		      // The finally block closes the cursor after the dump string is built, even though
		      // the return sits in the try.
		      return DatabaseUtils.dumpCursorToString(cursor);
		} finally {
		      cursor.close();
		}		
	}
	
	/// import/export ---------------------

	static public ArrayList exportSQL(String table,ArrayList skips){
		ArrayList al = new ArrayList();
		ArrayList fields = new ArrayList();
		boolean has_field = false;			
		
		Cursor cursor = null;
		String sql = String.format("SELECT * FROM [%s]",table);
		try
		{
			cursor = db.rawQuery(sql, null);			
			if(cursor.getCount() > 0)
			{
				cursor.moveToFirst();
				do
				{
					ArrayList values = new ArrayList();
					int count = cursor.getColumnCount();
			        for(int i=0;i<count;i++){
			        	String name = cursor.getColumnName(i);
			        	String value = cursor.getString(i);
			        	if(skips.indexOf(name)!=-1)
			        		continue;
			        	if(value == null)
			        		value = "";
			        	if(!has_field)
			        		fields.add(name);
			        	// quotes inside the value are doubled so the literal stays valid SQL
			        	values.add("'" + value.replace("'", "''") + "'");
			        }
			        // From the second row on, the column list built from the first row is reused.
			        has_field = true;
			        String line = String.format("INSERT INTO [%s](%s) VALUES(%s)", table,Util.join(fields),Util.join(values));
					al.add(line);					
				} while (cursor.moveToNext());
				cursor.close();				
			}
			if(cursor != null)
				cursor.close();				
		}
		catch (Exception e)
		{
			e.printStackTrace();
			if(cursor != null)
				cursor.close();
		}
		finally
		{
			if(cursor != null)
				cursor.close();				
		}	
		return al;
	}
	
	
	/**
	 * Values are written unquoted, so for importCSV to read them back they must not contain
	 * CSV_SEP. An empty table gives an empty list with no header line.
	 */
	static public ArrayList exportCSV(String table,ArrayList skips,boolean export_header){
		ArrayList al = new ArrayList();
		ArrayList headers = new ArrayList();
		Cursor cursor = null;
		String sql = String.format("SELECT * FROM [%s]",table);
		try
		{
			cursor = db.rawQuery(sql, null);			
			if(cursor.getCount() > 0)
			{
				cursor.moveToFirst();
				do
				{
					ArrayList row = new ArrayList();
					int count = cursor.getColumnCount();
			        for(int i=0;i<count;i++){
			        	String name = cursor.getColumnName(i);
			        	String value = cursor.getString(i);
			        	if(skips.indexOf(name)!=-1)
			        		continue;			        	
			        	if(value == null)
			        		value = "";			        
			        	if(CSV_NL2BR){
			        		value = value.replace("\n", "<br>");
			        	}            	
			        	if(export_header)
			        		headers.add(name);
			        	row.add(value);
			        }
			        if(export_header){
			        	// Clearing the flag stops header names from being collected again for
			        	// later rows.
			        	export_header = false;
			        	al.add(Util.join(headers,CSV_SEP));
			        }
					al.add(Util.join(row,CSV_SEP));					
				} while (cursor.moveToNext());
				cursor.close();				
			}
			if(cursor != null)
				cursor.close();				
		}
		catch (Exception e)
		{
			e.printStackTrace();
			if(cursor != null)
				cursor.close();
		}
		finally
		{
			if(cursor != null)
				cursor.close();				
		}			
		return al;
	}

	/**
	 * The first entry is a header of column names and each later entry is a data line. One INSERT
	 * with a ? per kept column is compiled once and rebound for every line. Rows whose execute
	 * throws are printed and skipped, and the rest still commit. Any other exception rolls back
	 * and returns false.
	 */
	static public boolean importCSV(String table,ArrayList al){
		String sep = CSV_SEP;
		if(sep.equals("|"))
			sep = "\\|";
		try{
			String header = (String)al.get(0);
			header = header.trim();
			if(header.isEmpty())
				return false;			
			ArrayList fields = Util.toArrayList(header, sep);
			// ignore is indexed by the original header position, and fields is trimmed from the
			// end so that earlier indexes stay valid. Example: header "id,foo,name" with foo
			// unknown gives fields [id,name] and ignore [false,true,false], so the line "1,x,a"
			// binds 1 and a.
			boolean[] ignore = new boolean[fields.size()];
			if(CSV_IGNORE_UNKNOWN){
				// A table missing from the cache makes all null, which throws below and fails the
				// whole import.
				ArrayList all = getAllField(table);
				for(int i=fields.size()-1;i>=0;i--){
					String field = (String)fields.get(i);
					if(!all.contains(field.toLowerCase())){
						fields.remove(i);
						ignore[i] = true;
					}else{
						ignore[i] = false;
					}
				}
			}
			ArrayList params = new ArrayList();
			for(Object obj : fields){
				params.add("?");
			}			
			String sql = String.format("INSERT INTO [%s](%s) VALUES(%s)", table,Util.join(fields),Util.join(params));
			db.beginTransaction(); //手动设置开始事务
			SQLiteStatement stmt = db.compileStatement(sql);
			for(int i=1;i<al.size();i++){
				String line = (String)al.get(i);
				line = line.trim();
				if(line.isEmpty())
					continue;				
				if(CSV_NL2BR){
					line = line.replace("<br>","\n");
				}            	
				ArrayList values = Util.toArrayList(line, sep);
				if(CSV_IGNORE_UNKNOWN){
					// A line with more values than the header reads past the end of ignore and
					// throws, which rolls back the whole import.
					for(int j=values.size()-1;j>=0;j--){
						if(ignore[j]){
							values.remove(j);
						}	
					}
				}
				// Clearing first makes columns missing from a short line bind as NULL instead of
				// keeping the previous line's values.
				stmt.clearBindings();				
				for(int j=0;j<values.size();j++){
					String value = (String)values.get(j);
					stmt.bindString(j + 1, value);
	 	        }
		        try{
		        	stmt.execute();
		        }catch(Exception e){
		        	e.printStackTrace();
		        }
			}
			// Commits even when some rows failed in execute.
			db.setTransactionSuccessful();
			db.endTransaction();
			return true;
		}catch(Exception e){
			e.printStackTrace();
			// The check is needed because the failure may come before beginTransaction, for
			// example from an empty list at get(0).
			if(db.inTransaction())
				db.endTransaction();
			return false;
		}
	}
		
}
