package com.norrodor.adverdriver.datalayer.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

/**
 * Base Class for DAO Object
 * 
 */
abstract public class DAOEntityObject extends EntityObject {
	
	/**
	 * Database instances keyed by the owning object; an entry goes with its object
	 */		
	private static final WeakHashMap<DAOEntityObject, SQLiteDatabase> instanceManager = new WeakHashMap<>();
	
	
	/**
	 * Lock for instanceManager. The map is static, so every DAOEntityObject shares this one lock.
	 */
	private static final Object instanceManagerLock = new Object();
	
	/**
	 * Stays 0 until an insert in save() or setId() gives a row id. save() looks this value up in
	 * the table to choose between update and insert.
	 */
	public long id = 0;

	/**
	 * Set the database instance for this object; null is ignored
	 * @param db
	 */
	public void setDatabase(SQLiteDatabase db){
		// A null db leaves any existing entry unchanged.
		synchronized (instanceManagerLock) {
			if (db != null)
				instanceManager.put(this, db);
		}
	}

	/**
	 * Return the database instance for this object
	 * @return SQLiteDataBase
	 */
	synchronized protected SQLiteDatabase getDatabase() {
		final SQLiteDatabase _database;
		synchronized (instanceManagerLock) {
			_database = instanceManager.get(this);
		}
		if (_database == null)
			throw new RuntimeException("DataBase Adapter is no initialize in this object");
		// A closed database throws here, so callers fail before any query runs on it.
		if (!_database.isOpen()) {
			setDatabase(null);
			throw new RuntimeException("DataBase Adapter is closed in this object");
		}
		return _database;
	}

	/**
	 * Get a row id of current Class instance 
	 * @return primary key
	 */
	public long getId() {
		return id;
	}

	/**
	 * Set a row id to current Class instance 
	 * @param id
	 */
	public void setId(long id) {
		this.id = id;
	}

	/**
	 * Empty constructor
	 */
	public DAOEntityObject() {
		super();
	}

	/**
	 * Parcelable constructor
	 * @param in
	 */
	public DAOEntityObject(Parcel in) {
		super(in);
	}
	
	/**
	 * Constructor
	 * @param _db
	 */
	public DAOEntityObject(SQLiteDatabase _db) {
		super();
		setDatabase(_db);
	}	
	
	/**
	 * Constructor with Cursor
	 * @param cursor
	 */
	public DAOEntityObject(Cursor cursor) {
		// This runs before the subclass's field initializers. A field initializer in the subclass
		// would overwrite what fillCursor set. The cursor must already sit on a row.
		super();
		fillCursor(cursor);
	}	
	
	/**
	 * Get a column name of primary key filed
	 * @return primary key column name
	 */
	public String getPrimaryKey() {
		return "_id";
	}	
	
	/**
	 * Get a table name
	 * @return
	 */
	abstract public String getTableName();

	/**
	 * Set a current Class fields by Cursor object
	 * @param cursor to Iterate
	 */
	abstract public void fillCursor(Cursor cursor);
	
	/**
	 * Get a ContentValues Class instance
	 * @return ContentValues
	 */
	abstract public ContentValues getContentValues();
	
	/**
	 * Save the current Class instance as row in database
	 * @return id of inserted or updated row
	 */
	public long save(){	
		//Check if(exists) id in master
		Cursor mCount = getDatabase().rawQuery("SELECT COUNT(*) FROM "+this.getTableName()+" where "+this.getPrimaryKey() + " = '" + this.getId()+"'", null);
		// COUNT(*) always returns exactly one row, so moveToFirst succeeds even when no row
		// matches.
		mCount.moveToFirst();
		int count = mCount.getInt(0);
		mCount.close();
		if (count>0)
		{
			// An existing row is updated in place and the id is kept.
			getDatabase().update(this.getTableName(), getContentValues(), this.getPrimaryKey() + " = ?", new String[] {String.valueOf(getId())});
			_countSaveThrowable = 0;
			return getId();
		}else{
			// On a constraint failure, save() retries once. The counter goes 0 to 1 and retries,
			// then 1 to 2 and rethrows. Only a successful save resets it to 0.
			try{
			// The returned rowid becomes this object's id, so the next save() updates instead of
			// inserting.
			setId(getDatabase().insertOrThrow(this.getTableName(), null, getContentValues()));
			_countSaveThrowable = 0;
			return getId();
			}catch (SQLiteConstraintException e){
					// retry once, then rethrow
					if (_countSaveThrowable++<1){return save();}else{throw e;}
			}
		}
	}	
	
	/**
	 * Counts consecutive constraint failures in save(). Every successful update or insert sets it
	 * back to 0.
	 */
	public short _countSaveThrowable = 0;
	/**
	 * Remove current Class instance from database as row
	 * @return number of removed rows
	 */
	public int remove(){
		SQLiteDatabase db = getDatabase();
		// Deletes by the current id. Returns 0 when no row has it.
		return db.delete(this.getTableName(), this.getPrimaryKey() + " = ?", new String[] {String.valueOf(this.id)});
	}	
	
	/**
	 * Remove instance row by id from database
	 * @param db SQLiteDatabase
	 * @param rid long row id
	 * @param clazz Class
	 * @return number of removed rows
	 */
	public static  <T extends DAOEntityObject> int remove(SQLiteDatabase db, long rid, Class<T> clazz){
		T instance;
		try {
			// Subclasses need a public no-argument constructor. Reflection failures are rethrown
			// as IllegalStateException.
			instance = clazz.newInstance();
			instance.setId(rid);
			// getDatabase() looks up by the object itself, so this temporary instance needs its
			// own entry.
			instance.setDatabase(db);
			return instance.remove();
		} catch (InstantiationException | IllegalAccessException e) {
			throw new IllegalStateException("", e);
		}
	}
	

	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Only the id is written. A subclass that calls super here must call super.readFromParcel
		// at the same point, so the read order matches.
		dest.writeLong(this.id);
	}
	
	@Override
	protected void readFromParcel(Parcel in) {
		this.id = in.readLong(); 
	}

	
	/**
	 * Search a row by primary key value in database
	 * @param clazz Class
	 * @param db SQLiteDatabase
	 * @param rid String primary key value
	 * @return found instance or null
	 */	
	public static  <T extends DAOEntityObject> T find(Class<T> clazz, SQLiteDatabase db, String rid){
		
		T instance;
		try {
			instance = clazz.newInstance();
			String whereClause = instance.getPrimaryKey() + " = ?";
			// rid is bound as an argument, not spliced into SQL. Only the first matching row is
			// used, and null is returned when none match.
			Cursor cursor = fetchAllCursor(instance.getTableName(), db, whereClause, new String[]{rid}, null);		
			if (cursor.moveToFirst())
				instance.fillCursor(cursor);
			else
				instance = null;
			cursor.close();
			
			return instance;
		} catch (InstantiationException | IllegalAccessException e) {
			throw new IllegalStateException("", e);
		}

	}		
	
	/**
	 * Fetch a all rows from tableName of database
	 * @param clazz Class
	 * @param db SQLiteDatabase
	 * @return List of instances
	 */
	public static  <T extends DAOEntityObject> List<T> fetchAll(Class<T> clazz, SQLiteDatabase db) {
		return fetchAll(clazz, db, null, null, null);
	}	

	/**
	 * Fetch filtered rows from tableName of database
	 * @param clazz Class
	 * @param db SQLiteDatabase
	 * @param selection SQL WHERE statement without ("WHERE")
	 * @param selectionArgs SQL Argument of ("WHERE") statement
	 * @param orderBy SQL ORDER by PART
	 * @return List of instances
	 */
	public static  <T extends DAOEntityObject> List<T> fetchAll(Class<T> clazz, SQLiteDatabase db, String selection, String[] selectionArgs, String orderBy) {
		Cursor cursor = fetchAllCursor(clazz, db, selection, selectionArgs, orderBy);
	
		List<T> list = new ArrayList<T>();
		T instance;
		if (cursor.moveToFirst()) {
			do {
				try {
					// fetchAll needs a public (Cursor) constructor in the subclass, while find and
					// remove need the no-argument one.
					instance = clazz.getConstructor(new Class[] {Cursor.class}).newInstance(new Object[] {cursor});
				} catch (InstantiationException | IllegalAccessException | InvocationTargetException
						| NoSuchMethodException e) {
					throw new IllegalStateException("", e);
				}
				instance.setDatabase(db);
				list.add(instance);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return list;
	}
	
	/**
	 * Get Cursor iterator by Class type on tableName from database
	 * @param clazz Class
	 * @param db SQLiteDatabase
	 * @param selection SQL WHERE statement without ("WHERE")
	 * @param selectionArgs SQL Argument of ("WHERE") statement
	 * @param orderBy SQL ORDER by PART
	 * @return Cursor
	 */
	public static  <T extends DAOEntityObject> Cursor fetchAllCursor(Class<T> clazz, SQLiteDatabase db, String selection, String[] selectionArgs, String orderBy) {
		T instance;
		try {
			instance = clazz.newInstance();
			// The instance is created only to read the table name. Null columns selects every
			// column.
			return db.query(instance.getTableName(), null, selection, selectionArgs, null, null, orderBy, null);
		} catch (InstantiationException | IllegalAccessException e) {
			throw new IllegalStateException("", e);
		}
	}
	
	/**
	 * Get Cursor iterator by tableName from database
	 * @param tableName
	 * @param db SQLiteDatabase
	 * @param selection SQL WHERE statement without ("WHERE")
	 * @param selectionArgs SQL Argument of ("WHERE") statement
	 * @param orderBy SQL ORDER by PART
	 * @return Cursor
	 */	
	public static Cursor fetchAllCursor(String tableName, SQLiteDatabase db, String selection, String[] selectionArgs, String orderBy) {
		return db.query(tableName, null, selection, selectionArgs, null, null, orderBy, null);
	}

	/**
	 * Save all rows in one transaction
	 * @param clazz Class
	 * @param db SQLiteDatabase
	 * @param t rows to save
	 */
	public static <T extends DAOEntityObject> void insertAll(Class<T> clazz, SQLiteDatabase db, T[] t) {
		// All saves run in one transaction and are committed only after every save returns.
		db.beginTransaction();
		try {
			for(T data : t){
				data.setDatabase(db);
				data.save();
				data.setDatabase(null);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Empty table
	 * @param db SQLiteDatabase
	 * @param tableName String
	 */
	public static void TRUNCATE(SQLiteDatabase db, String tableName) {
		db.execSQL("delete from " + tableName);
		try {
			// Resets the AUTOINCREMENT counter. sqlite_sequence exists only once such a table has
			// been created, so that one error is ignored and any other is rethrown.
			db.execSQL("delete from sqlite_sequence where name='" + tableName + "'");
		} catch (SQLException e) {
			if (!e.getMessage().contains("no such table: sqlite_sequence"))
				throw e;
		}
        // SQLite refuses VACUUM inside an open transaction, so this must not be called within one.
        db.execSQL("VACUUM");
	}	

	
}
