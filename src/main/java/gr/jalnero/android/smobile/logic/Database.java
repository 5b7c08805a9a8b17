/*
 * Stores connection entries (name, ip, port, code, push settings) and, keyed by system_id, their
 * partitions, automations, zones and thermostats in one SQLite file opened through a shared
 * SQLiteOpenHelper. Each save method sets ordering to one above the current maximum within its
 * scope. The ordering-update methods renumber rows from an array of row ids, so display order
 * lives entirely in the ordering column. Reads return lists sorted by ordering, and full system
 * reads also pull each system's partitions through db_get_partitions. Child rows point at systems
 * only through a plain system_id integer, so deleting a system clears the four child tables itself
 * and then closes the gap in system ordering.
 */
package gr.jalnero.android.smobile.logic;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import gr.jalnero.android.smobile.Utils;

import java.util.ArrayList;

/**
 * Helper whose onCreate builds the five tables; each public method fetches the database itself, so
 * callers need nothing beyond getInstance or the constructor.
 */
public class Database extends SQLiteOpenHelper 
{
	private static final String TAG 				= "Database";
	/**
	 * Shared instance created lazily by getInstance; the constructor is public, so code that calls
	 * it directly gets a separate helper on the same file.
	 */
	private static Database mInstance 				= null;
	
	// Database info
    private static final String DATABASE_NAME = "sigma.db";
    /**
     * SQLiteOpenHelper runs onCreate only when the database file does not exist yet, so edits to
     * the CREATE strings below reach only newly created files; an existing file keeps the schema
     * it was built with.
     */
    private static final int DATABASE_VERSION = 1;
    
    // Table Names

    private static final String TABLE_SYSTEMS = "systems";
    private static final String TABLE_THERMOSTATS = "thermostats";
    private static final String TABLE_ZONES = "zones";
    private static final String TABLE_AUTOMATIONS = "automations";
    private static final String TABLE_PARTITIONS = "partitions";
    
    // Common Column names
    private static final String KEY_ID 							= "id";
    private static final String KEY_NAME 						= "name";
    private static final String KEY_ORDERING 					= "ordering";
    
    // SYSTEM Table column names
    private static final String KEY_IP 							= "ip";
    private static final String KEY_PORT 						= "port";
    private static final String KEY_CODE 						= "code";
    private static final String KEY_UNIQUE_NUM 					= "unique_num";
    private static final String KEY_PUSH_EVENT					= "push_event";
    private static final String KEY_PUSH_ACTION 				= "push_action";
    private static final String KEY_PUSH_COUNT 					= "push_count";
    
    // PARTITION Table column names
    private static final String KEY_SYSTEM_ID 					= "system_id";
    private static final String KEY_PARTITION_NUM 				= "partition_num";
    private static final String KEY_STATE 						= "state";
    
    // THERMOSTAT table column names
    private static final String KEY_THERMOSTAT_NUM 				= "thermostat_num";
    
    // ZONE table column names
    private static final String KEY_ZONE_NUM 					= "zone_num";
    private static final String KEY_ZONE_DESCR 					= "descr";
    
    // AUTOMATION table column names
    private static final String KEY_AUTOMATION_NUM 				= "automation_num";
    
    /**
     * Column names here are literal copies of the KEY_ constants and of the names read through
     * getColumnIndex, so a rename must change all three places. No foreign keys are declared;
     * system_id in the child tables is a plain integer that the delete methods keep consistent by
     * hand.
     */
    private static final String CREATE_TABLE_SYSTEMS 			= "CREATE TABLE systems(id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,name TEXT,ip TEXT,port TEXT,code TEXT,ordering INTEGER,unique_num TEXT,push_event TEXT,push_action TEXT,push_count INTEGER)";
    private static final String CREATE_TABLE_PARTITIONS 		= "CREATE TABLE partitions(id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,partition_num INTEGER,system_id INTEGER,name TEXT,ordering INTEGER,state TEXT)";
    private static final String CREATE_TABLE_AUTOMATIONS		= "CREATE TABLE automations(id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,system_id INTEGER,name TEXT,ordering INTEGER,automation_num INTEGER,state TEXT)";
    /**
     * Zones carry both system_id and partition_num, but their ordering is assigned per system, not
     * per partition (see db_save_zone).
     */
    private static final String CREATE_TABLE_ZONES				= "CREATE TABLE zones(id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,system_id INTEGER,name TEXT,ordering INTEGER,zone_num INTEGER,descr TEXT,partition_num INTEGER)";
    private static final String CREATE_TABLE_THERMOSTATS		= "CREATE TABLE thermostats(id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,system_id INTEGER,name TEXT,ordering INTEGER,thermostat_num INTEGER)";

    /**
     * Synchronized so two threads calling at once cannot each build a helper; the application
     * context is kept so the long-lived singleton does not hold on to an activity that passed
     * itself in.
     */
    public static synchronized Database getInstance(Context context)
    {
    	if (mInstance == null)
    	    mInstance = new Database(context.getApplicationContext());
    	    
    	return mInstance;
    }
    
    public Database(Context context) 
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
    
    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db) 
    {
        // creating required tables
        db.execSQL(CREATE_TABLE_SYSTEMS);
        // None of the five tables references another, so the order of these statements carries no
        // dependency.
        db.execSQL(CREATE_TABLE_PARTITIONS);
        db.execSQL(CREATE_TABLE_AUTOMATIONS);
        db.execSQL(CREATE_TABLE_ZONES);
        db.execSQL(CREATE_TABLE_THERMOSTATS);
    }
    
    // INSERTION
    public int db_save_system(String name, String ip, String port, String code)
    {
    	SQLiteDatabase db 		= this.getWritableDatabase();
    	
    	// MAX over an empty table still returns one row holding NULL, and getInt reads that NULL
    	// as 0, so the first system gets ordering 1; with orderings 1, 2 and 3 present the new row
    	// gets 4.
    	int max = 0;
    	Cursor c = db.rawQuery("SELECT MAX(ordering) AS max_ordering FROM " + TABLE_SYSTEMS, null);
    	if(c.moveToFirst())
    	{
    		max = c.getInt(c.getColumnIndex("max_ordering"));
    	}  
    	c.close();
    	
    	ContentValues values 	= new ContentValues();
    	
    	values.put(KEY_NAME, name);
    	values.put(KEY_IP, ip);
    	values.put(KEY_PORT, port);
    	values.put(KEY_CODE, code);
    	// unique_num and the three push columns stay NULL on insert; db_update_system fills all
    	// but push_count later.
    	values.put(KEY_ORDERING, max+1);
    	
    	// insert returns the new row id, or -1 when the insert fails; the cast keeps that -1.
    	return (int)db.insert(TABLE_SYSTEMS, null, values);
    }
    
    
    /**
     * Returns every system sorted by ordering, each with its partitions loaded through one extra
     * db_get_partitions query per system.
     */
    public ArrayList<System> db_get_systems()
    {
    	SQLiteDatabase db 		= this.getReadableDatabase();
    	
    	ArrayList<System> sys	= new ArrayList<System>();
    	
    	// ordering has no uniqueness constraint, so rows sharing a value come back in whatever
    	// order SQLite picks.
    	Cursor c = db.rawQuery("SELECT * FROM " + TABLE_SYSTEMS + " ORDER BY ordering", null);
    	c.moveToFirst();
    	
    	c.moveToFirst();    
		 // On an empty cursor moveToFirst fails and isAfterLast is already true, so the loop is
		 // skipped and an empty list is returned.
		 while(!c.isAfterLast()) 
	    {
			int id = c.getInt(c.getColumnIndex("id"));
			String name = c.getString(c.getColumnIndex("name"));
			String ip = c.getString(c.getColumnIndex("ip"));
			String port = c.getString(c.getColumnIndex("port"));
			String code = c.getString(c.getColumnIndex("code"));
	        String uniqueNum = c.getString(c.getColumnIndex("unique_num"));	
	        // NULL push columns, as left by db_save_system, read back as 0.
	        int pushEvent = c.getInt(c.getColumnIndex("push_event"));
	        int pushAction = c.getInt(c.getColumnIndex("push_action"));
	        int pushCount = c.getInt(c.getColumnIndex("push_count"));
	        ArrayList<Partition> partitions = db_get_partitions(id);

	        sys.add(new System(id, name, ip, port, code, uniqueNum, pushEvent, pushAction, pushCount,partitions));
	        c.moveToNext();
	    }  
		 c.close();
	    
		return sys;
    }
    
    /**
     * Matches exact ip, port and code and builds a partial System from id, name, unique_num and
     * the two push flags only; null when nothing matches, and the first row wins when several do.
     */
    public System db_get_system(String ip, String port, String code)
    {
    	SQLiteDatabase db 	= this.getReadableDatabase();
    	
    	System sys = null;
    	
    	Cursor c = db.rawQuery("SELECT id, name, unique_num, push_event, push_action FROM " + TABLE_SYSTEMS + " WHERE ip=? AND port=? AND code=?", new String[]{ip,port,code});
		
    	if(c.moveToFirst())
    	{
    		int id 				= c.getInt(c.getColumnIndex("id"));
			String name 		= c.getString(c.getColumnIndex("name"));
			String uniqueNum 	= c.getString(c.getColumnIndex("unique_num"));
	        int pushEvent 		= c.getInt(c.getColumnIndex("push_event"));
	        int pushAction 		= c.getInt(c.getColumnIndex("push_action"));
    		
    		sys = new System(id, name, uniqueNum, pushEvent, pushAction);
    	}
    	
    	c.close();
    	
    	return sys;
    }
    
    /**
     * Like db_get_system but matches ip and port only and fills just id and name.
     */
    public System db_get_system_name(String ip, String port)
    {
    	SQLiteDatabase db 	= this.getReadableDatabase();
    	
    	System sys = null;
    	
    	Cursor c = db.rawQuery("SELECT id, name FROM " + TABLE_SYSTEMS + " WHERE ip=? AND port=?", new String[]{ip,port});
		
    	if(c.moveToFirst())
    	{
    		int id 				= c.getInt(c.getColumnIndex("id"));
			String name 		= c.getString(c.getColumnIndex("name"));
    		
    		sys = new System(id, name);
    	}
    	
    	c.close();
    	
    	return sys;
    }
    
    /**
     * Returns the id of the first system whose unique_num equals the argument, or -1 when none
     * does; db_increase_systems_push_count depends on that -1.
     */
    public int db_get_system_id(String uniqueNum)
    {
    	SQLiteDatabase db 	= this.getReadableDatabase();    	
    	
    	Cursor c = db.rawQuery("SELECT id, name FROM " + TABLE_SYSTEMS + " WHERE unique_num=?", new String[]{uniqueNum});
    	int id = -1;
		
    	if(c.moveToFirst())
    	{
    		id	= c.getInt(c.getColumnIndex("id"));

    	}
    	
    	c.close();
    	
    	return id;
    }
    
    /**
     * Existence check by name: returns the stored name, equal to the argument under SQLite's
     * default case-sensitive comparison, or null when no system has it.
     */
    public String db_get_system_by_name(String name)
    {
    	SQLiteDatabase db 	= this.getReadableDatabase();   
    	
    	String extName = null;
    	
    	Cursor c = db.rawQuery("SELECT name FROM " + TABLE_SYSTEMS + " WHERE name=?", new String[]{name});
		
    	if(c.moveToFirst())
    		extName = c.getString(c.getColumnIndex("name"));
    	
    	c.close();
    	
    	return extName;
    }
    
    /**
     * Full load of one system by row id, with the same fields and partition list as
     * db_get_systems; null when the id is absent.
     */
    public System db_get_system_by_id(int sysId)
    {
    	SQLiteDatabase db 	= this.getReadableDatabase();   
    	
    	System sys = null;
    	
    	Cursor c = db.rawQuery("SELECT * FROM " + TABLE_SYSTEMS + " WHERE id=?", new String[]{String.valueOf(sysId)});
		
    	if(c.moveToFirst())
    	{
    		int id 				= c.getInt(c.getColumnIndex("id"));
			String name 		= c.getString(c.getColumnIndex("name"));
			String ip 			= c.getString(c.getColumnIndex("ip"));
			String port 		= c.getString(c.getColumnIndex("port"));
			String code 		= c.getString(c.getColumnIndex("code"));
	        String uniqueNum 	= c.getString(c.getColumnIndex("unique_num"));	
	        int pushEvent 		= c.getInt(c.getColumnIndex("push_event"));
	        int pushAction 		= c.getInt(c.getColumnIndex("push_action"));
	        int pushCount 		= c.getInt(c.getColumnIndex("push_count"));
	        ArrayList<Partition> partitions = db_get_partitions(id);

	        sys = new System(id, name, ip, port, code, uniqueNum, pushEvent, pushAction, pushCount,partitions);	
    	}
    	
    	c.close();
    	
    	return sys;
    }
    
    /**
     * Overwrites name, address, code and both push flags by row id; unique_num is written only
     * when non-null, so passing null keeps the stored value. ordering and push_count are never
     * changed here.
     */
    public void db_update_system(int sysId, String name, String ip, String port, String code, String uniqueNum, int pushEvent, int pushAction)
    {
    	SQLiteDatabase db 		= this.getWritableDatabase();
    	
    	ContentValues values 	= new ContentValues();
    	
    	values.put(KEY_NAME, name);
    	values.put(KEY_IP, ip);
    	values.put(KEY_PORT, port);
    	values.put(KEY_CODE, code);
    	values.put(KEY_PUSH_EVENT, pushEvent);
    	values.put(KEY_PUSH_ACTION, pushAction);
    	
    	if(uniqueNum != null)
    	{
	    	values.put(KEY_UNIQUE_NUM, uniqueNum);
	    	
	    	db.update(TABLE_SYSTEMS, values, KEY_ID + "=?", new String[]{String.valueOf(sysId)});
    	}
    	else
    		db.update(TABLE_SYSTEMS, values, KEY_ID + "=?", new String[]{String.valueOf(sysId)});

    }
    
    /**
     * order lists system row ids in the wanted display order; position i becomes ordering i+1, so
     * {7, 3} gives id 7 ordering 1 and id 3 ordering 2. Ids left out keep their old ordering.
     */
    public void db_update_systems_ordering(int[] order)
    {
    	SQLiteDatabase db 		= this.getWritableDatabase();
    	
    	ContentValues values 	= new ContentValues();
    	
    	for(int i=0; i < order.length; i++)
    	{
    		// The one ContentValues is reused; put replaces the previous ordering on each pass.
    		values.put(KEY_ORDERING, i+1);
    		
    		db.update(TABLE_SYSTEMS, values, KEY_ID + "=?", new String[]{String.valueOf(order[i])});
    	}
    }
    
    /**
     * Sets push_count on every system row whose unique_num matches; when none matches, no row
     * changes.
     */
    public void db_update_systems_push_count(String uniqueNum, int pushCount)
    {
    	SQLiteDatabase db 	= this.getReadableDatabase();
    	
    	ContentValues values 	= new ContentValues();

    	values.put(KEY_PUSH_COUNT, pushCount);
    	
    	db.update(TABLE_SYSTEMS, values, KEY_UNIQUE_NUM + "=?", new String[]{uniqueNum});
    }
    
    /**
     * Derives a unique number from a push channel name, looks up that system's id and reads its
     * current push_count.
     */
    public void db_increase_systems_push_count(String channel)
    {
    	SQLiteDatabase db 	= this.getReadableDatabase();
    	
    	// the system's unique number is the part before "CH"; an "_event" suffix takes precedence over "_action"
    	String uniqueNum = new String();
    	
    	// split takes a regular expression, so the suffix and Utils.CHANNEL_PREFIX are matched as
    	// patterns and [0] keeps the text before the first match.
    	if(channel.contains("_action"))
    		uniqueNum = channel.split("_action")[0].split(Utils.CHANNEL_PREFIX)[0];
    	if(channel.contains("_event"))
    		uniqueNum = channel.split("_event")[0].split(Utils.CHANNEL_PREFIX)[0];
    	
    	// An unknown unique number yields -1, which matches no row, so pushCount then stays 0.
    	int id = db_get_system_id(uniqueNum);
    	
    	int pushCount = 0;
    	
    	Cursor c = db.rawQuery("SELECT push_count FROM " + TABLE_SYSTEMS + " WHERE id=?", new String[]{String.valueOf(id)});
    	
    	if(c.moveToFirst())
	    	pushCount = c.getInt(c.getColumnIndex("push_count"));	
	        
    	c.close();
    }
    
    // DELETION
    public void db_delete_system(int sysId)
    {
    	SQLiteDatabase db = this.getWritableDatabase();
    	
    	// deleting child tables records
        db.delete(TABLE_THERMOSTATS, KEY_SYSTEM_ID + "=?",new String[] { String.valueOf(sysId) });
        db.delete(TABLE_ZONES, KEY_SYSTEM_ID + "=?",new String[] { String.valueOf(sysId) });
        db.delete(TABLE_AUTOMATIONS, KEY_SYSTEM_ID + "=?",new String[] { String.valueOf(sysId) });
        db.delete(TABLE_PARTITIONS, KEY_SYSTEM_ID + "=?",new String[] { String.valueOf(sysId) });
        
        // deleting systems table row
        db.delete(TABLE_SYSTEMS, KEY_ID + "=?",new String[] { String.valueOf(sysId) });   
        
        // reordering remaining systems
        Cursor c = db.rawQuery("SELECT ordering FROM " + TABLE_SYSTEMS + " ORDER BY ordering ASC", null);

        c.moveToFirst();    
        
        // Renumbers the remaining systems 1..n in their current order, matching each row by its
        // old ordering value. Example: deleting the system at 3 from 1, 2, 3, 4 leaves rows at 1,
        // 2, 4, which become 1, 2, 3. With distinct ascending values, i never exceeds the value
        // being replaced, so a new number never lands on a row not yet visited.
        int i = 1;
        
        c.moveToFirst();    
		 while(!c.isAfterLast()) 
	    {			
	        ContentValues values 	= new ContentValues();
	        	    	
	    	values.put(KEY_ORDERING, i);
	    	
	    	db.update(TABLE_SYSTEMS, values, KEY_ORDERING + "=?", new String[]{c.getString(c.getColumnIndex("ordering"))});
	    	
	    	i++;
	        c.moveToNext();
	    }  
		 
		 c.close();
    }
    
    /**
     * Removes all of a system's thermostats, zones, automations and partitions but keeps its
     * systems row and ordering untouched.
     */
    public void db_delete_system_components(int sysId)
    {
    	SQLiteDatabase db = this.getWritableDatabase();

    	// deleting child tables records
        db.delete(TABLE_THERMOSTATS, KEY_SYSTEM_ID + "=?",new String[] { String.valueOf(sysId) });
        db.delete(TABLE_ZONES, KEY_SYSTEM_ID + "=?",new String[] { String.valueOf(sysId) });
        db.delete(TABLE_AUTOMATIONS, KEY_SYSTEM_ID + "=?",new String[] { String.valueOf(sysId) });
        db.delete(TABLE_PARTITIONS, KEY_SYSTEM_ID + "=?",new String[] { String.valueOf(sysId) });
    }
    
    /**
     ****************************************************
     * PARTITION
     ****************************************************
     */
    public long db_save_partition(int pnum, String name, int sysId, String state)
    {
    	SQLiteDatabase db = this.getWritableDatabase();
    	
    	// Ordering scope is one system: MAX is filtered by system_id, so each system's partitions
    	// count from 1, and a system with none yields NULL, read as 0.
    	int max = 0;
    	Cursor c = db.rawQuery("SELECT MAX(ordering) AS max_ordering FROM " + TABLE_PARTITIONS + " WHERE system_id=?", new String[]{String.valueOf(sysId)});
    	
    	if(c.moveToFirst())
    	{
    		max = c.getInt(c.getColumnIndex("max_ordering"));
    	}  
    	c.close();
    	
    	ContentValues values 	= new ContentValues();
    	
    	values.put(KEY_PARTITION_NUM, pnum);
    	values.put(KEY_NAME, name);
    	values.put(KEY_SYSTEM_ID, sysId);
    	values.put(KEY_STATE, state);
    	values.put(KEY_ORDERING, max+1);
    	
    	// Returns the new row id or -1 on failure; nothing here stops a second row with the same
    	// system_id and partition_num.
    	return db.insert(TABLE_PARTITIONS, null, values);
    }
    
    /**
     * Lists one system's partitions by ordering; sysId is passed through to each Partition rather
     * than read from the row.
     */
    public ArrayList<Partition> db_get_partitions(int sysId)
    {
    	SQLiteDatabase db = this.getReadableDatabase();    	
    	
    	ArrayList<Partition> pars	= new ArrayList<Partition>();
    	
    	Cursor c = db.rawQuery("SELECT * FROM " + TABLE_PARTITIONS + " WHERE system_id=? ORDER BY ordering", new String[]{String.valueOf(sysId)});
    	c.moveToFirst();
    	
    	c.moveToFirst();    
		 while(!c.isAfterLast()) 
	    {
			int id 			= c.getInt(c.getColumnIndex("id"));
			int partNum 	= c.getInt(c.getColumnIndex("partition_num"));
			String name 	= c.getString(c.getColumnIndex("name"));
	        int ordering 	= c.getInt(c.getColumnIndex("ordering"));
	        String state 	= c.getString(c.getColumnIndex("state"));	 

	        pars.add(new Partition(id, partNum, sysId, name, ordering, state));
	        c.moveToNext();
	    }  
    	
		 c.close();
		 
    	return pars;
    }
    
    /**
     * Looks up by partition_num within a system, not by row id; null when absent, first row when
     * duplicated.
     */
    public String db_get_partition_name(int partNum, int sysId)
    {
    	SQLiteDatabase db = this.getReadableDatabase();    
    	
    	String partName = null;
    	
    	Cursor c = db.rawQuery("SELECT name FROM " + TABLE_PARTITIONS + " WHERE partition_num=? AND system_id=?", new String[]{String.valueOf(partNum),String.valueOf(sysId)});
    	
    	if(c.moveToFirst()) 
	    {
    		partName = c.getString(c.getColumnIndex("name"));
    	}
    	
    	c.close();
    	
    	return partName;
    }
    
    /**
     * Renames every row matching system_id and partition_num; when no row matches, update changes
     * nothing.
     */
    public void db_update_partition_name(int partNum, int sysId, String name)
    {
    	SQLiteDatabase db 		= this.getWritableDatabase();

    	ContentValues values 	= new ContentValues();
    	
    	values.put(KEY_NAME, name);
    	
    	db.update(TABLE_PARTITIONS, values, KEY_SYSTEM_ID + "=? AND " + KEY_PARTITION_NUM+"=?", new String[]{String.valueOf(sysId),String.valueOf(partNum)});
    }
    
    /**
     * Same key as db_update_partition_name, changing only state.
     */
    public void db_update_partition_state(int partNum, int sysId, String state)
    {
    	SQLiteDatabase db 		= this.getWritableDatabase();
    
    	ContentValues values 	= new ContentValues();
    	
    	values.put(KEY_STATE, state);
    	
    	db.update(TABLE_PARTITIONS, values, KEY_SYSTEM_ID + "=? AND " + KEY_PARTITION_NUM+"=?", new String[]{String.valueOf(sysId),String.valueOf(partNum)});
    }
    
    /**
     * Position i in part becomes ordering i+1 for that partition row id; ids from different
     * systems in one array share one sequence.
     */
    public void db_update_partition_ordering(int[] part)
    {
    	SQLiteDatabase db 		= this.getWritableDatabase();
    	
    	ContentValues values 	= new ContentValues();
    	
    	for(int i=0; i < part.length; i++)
    	{
    		values.put(KEY_ORDERING, i+1);
    		
    		db.update(TABLE_PARTITIONS, values, KEY_ID + "=?", new String[]{String.valueOf(part[i])});
    	}
    }
    
    /**
     * Sets state and name together on the system_id and partition_num key; the two methods above
     * change one column each.
     */
    public void db_update_partition(int partNum, String name, int sysId, String state)
    {
    	SQLiteDatabase db 		= this.getWritableDatabase();

    	ContentValues values 	= new ContentValues();
    	
    	values.put(KEY_STATE, state);
    	values.put(KEY_NAME, name);
    	
    	db.update(TABLE_PARTITIONS, values, KEY_SYSTEM_ID + "=? AND " + KEY_PARTITION_NUM+"=?", new String[]{String.valueOf(sysId),String.valueOf(partNum)});
    }
    
    /**
     * Inserts an automations row, storing pgmNum in automation_num, with ordering one above that
     * system's current maximum; state is left NULL.
     */
    public long db_save_pgm(int sysId, String name, int pgmNum)
    {
    	SQLiteDatabase db = this.getWritableDatabase();
    	
    	int max = 0;
    	Cursor c = db.rawQuery("SELECT MAX(ordering) AS max_ordering FROM " + TABLE_AUTOMATIONS + " WHERE system_id=?", new String[]{String.valueOf(sysId)});
    	
    	if(c.moveToFirst())
    	{
    		max = c.getInt(c.getColumnIndex("max_ordering"));
    	}  
    	c.close();
    	
    	ContentValues values 	= new ContentValues();
    	
    	values.put(KEY_SYSTEM_ID, sysId);
    	values.put(KEY_NAME, name);
    	values.put(KEY_AUTOMATION_NUM, pgmNum);
    	values.put(KEY_ORDERING, max+1);
    	
    	return db.insert(TABLE_AUTOMATIONS, null, values);
    }
    
    /**
     * Reads one system's automations by ordering into PGM objects; the state column is not read.
     */
    public ArrayList<PGM> db_get_pgms(int sysId)
    {
    	SQLiteDatabase db = this.getReadableDatabase();    	
    	
    	ArrayList<PGM> pgms	= new ArrayList<PGM>();
    	
    	Cursor c = db.rawQuery("SELECT * FROM " + TABLE_AUTOMATIONS + " WHERE system_id=? ORDER BY ordering ASC", new String[]{String.valueOf(sysId)});
    	c.moveToFirst();
    	
    	c.moveToFirst();    
		 while(!c.isAfterLast()) 
	    {
			int id 			= c.getInt(c.getColumnIndex("id"));
			String name 	= c.getString(c.getColumnIndex("name"));
			int pgmNum 		= c.getInt(c.getColumnIndex("automation_num"));
	        int ordering 	= c.getInt(c.getColumnIndex("ordering"));

	        pgms.add(new PGM(id, pgmNum, sysId, name, ordering));
	        c.moveToNext();
	    }  
    	
		 c.close();
		 
    	return pgms;
    }
    
    /**
     * Keyed by automations row id, unlike the partition updates, which use system and partition
     * number.
     */
    public void db_update_pgm_name(int pgmId, String name)
    {
    	SQLiteDatabase db 		= this.getWritableDatabase();
    	
    	ContentValues values 	= new ContentValues();
    	
    	values.put(KEY_NAME, name);
    	
    	db.update(TABLE_AUTOMATIONS, values, KEY_ID + "=?", new String[]{String.valueOf(pgmId)});
    }
    
    /**
     * Position i in pgm becomes ordering i+1 for that automations row id.
     */
    public void db_update_pgm_ordering(int[] pgm)
    {
    	SQLiteDatabase db 		= this.getWritableDatabase();
    	
    	ContentValues values 	= new ContentValues();
    	
    	for(int i=0; i < pgm.length; i++)
    	{
    		values.put(KEY_ORDERING, i+1);
    		
    		db.update(TABLE_AUTOMATIONS, values, KEY_ID + "=?", new String[]{String.valueOf(pgm[i])});
    	}
    }
    
    /**
     * Ordering counts across all zones of the system, not per partition: zones saved to partitions
     * 1, 1, 2 get orderings 1, 2, 3, so one partition's list can start above 1 or have gaps while
     * still sorting correctly.
     */
    public long db_save_zone(int sysId, int partNum, String name, String descr, int zoneNum)
    {
    	SQLiteDatabase db = this.getWritableDatabase();
    	
    	int max = 0;
    	Cursor c = db.rawQuery("SELECT MAX(ordering) AS max_ordering FROM " + TABLE_ZONES + " WHERE system_id=?", new String[]{String.valueOf(sysId)});
    	
    	if(c.moveToFirst())
    	{
    		max = c.getInt(c.getColumnIndex("max_ordering"));
    	}  
    	c.close();
    	
    	ContentValues values 	= new ContentValues();
    	
    	values.put(KEY_SYSTEM_ID, sysId);
    	values.put(KEY_NAME, name);
    	values.put(KEY_PARTITION_NUM, partNum);
    	values.put(KEY_ZONE_DESCR, descr);
    	values.put(KEY_ZONE_NUM, zoneNum);
    	values.put(KEY_ORDERING, max+1);
    	
    	return db.insert(TABLE_ZONES, null, values);
    }
    
    /**
     * Lists one partition's zones by ordering; Zone takes descr before name, the reverse of
     * db_save_zone's parameters, so keep argument order in mind when editing either.
     */
    public ArrayList<Zone> db_get_zones(int sysId, int partNum)
    {
    	SQLiteDatabase db = this.getReadableDatabase();    	
    	
    	ArrayList<Zone> zones	= new ArrayList<Zone>();
    	
    	Cursor c = db.rawQuery("SELECT * FROM " + TABLE_ZONES + " WHERE system_id=? AND partition_num=? ORDER BY ordering ASC", new String[]{String.valueOf(sysId),String.valueOf(partNum)});
    	c.moveToFirst();
    	
    	c.moveToFirst();    
		 while(!c.isAfterLast()) 
	    {
			int id 				= c.getInt(c.getColumnIndex("id"));
			String descr 		= c.getString(c.getColumnIndex("descr"));
			String name 		= c.getString(c.getColumnIndex("name"));
			int zoneNum 		= c.getInt(c.getColumnIndex("zone_num"));
	        int ordering 		= c.getInt(c.getColumnIndex("ordering"));

	        zones.add(new Zone(id, sysId, descr, name, partNum, zoneNum, ordering));
	        c.moveToNext();
	    }  
    	
		 c.close();
		 
    	return zones;
    }
    
    /**
     * Position i in zones becomes ordering i+1 for that zone row id; zones not listed keep their
     * values.
     */
    public void db_update_zone_ordering(int[] zones)
    {
    	SQLiteDatabase db 		= this.getWritableDatabase();
    	
    	ContentValues values 	= new ContentValues();
    	
    	for(int i=0; i < zones.length; i++)
    	{
    		values.put(KEY_ORDERING, i+1);
    		
    		db.update(TABLE_ZONES, values, KEY_ID + "=?", new String[]{String.valueOf(zones[i])});
    	}
    }
    
    /**
     * Same per-system MAX+1 ordering as the other saves; termNum is stored in thermostat_num.
     */
    public long db_save_thermostat(int sysId, String name, int termNum)
    {
    	SQLiteDatabase db = this.getWritableDatabase();
    	
    	int max = 0;
    	Cursor c = db.rawQuery("SELECT MAX(ordering) AS max_ordering FROM " + TABLE_THERMOSTATS + " WHERE system_id=?", new String[]{String.valueOf(sysId)});
    	
    	if(c.moveToFirst())
    	{
    		max = c.getInt(c.getColumnIndex("max_ordering"));
    	}  
    	c.close();
    	
    	ContentValues values 	= new ContentValues();
    	
    	values.put(KEY_SYSTEM_ID, sysId);
    	values.put(KEY_NAME, name);
    	values.put(KEY_THERMOSTAT_NUM, termNum);
    	values.put(KEY_ORDERING, max+1);
    	
    	return db.insert(TABLE_THERMOSTATS, null, values);
    }
    
    /**
     * sysId is copied into each Thermostat rather than read from the row.
     */
    public ArrayList<Thermostat> db_get_thermostats(int sysId)
    {
    	SQLiteDatabase db = this.getReadableDatabase();    	
    	
    	ArrayList<Thermostat> thermostats	= new ArrayList<Thermostat>();
    	
    	Cursor c = db.rawQuery("SELECT * FROM " + TABLE_THERMOSTATS + " WHERE system_id=? ORDER BY ordering ASC", new String[]{String.valueOf(sysId)});
    	c.moveToFirst();
    	
    	c.moveToFirst();    
		 while(!c.isAfterLast()) 
	    {
			int id 			= c.getInt(c.getColumnIndex("id"));
			String name 	= c.getString(c.getColumnIndex("name"));
			int thermostatNum 		= c.getInt(c.getColumnIndex("thermostat_num"));
	        int ordering 	= c.getInt(c.getColumnIndex("ordering"));

	        thermostats.add(new Thermostat(id, sysId, name, thermostatNum, ordering));
	        c.moveToNext();
	    }  
    	
		 c.close();
		 
    	return thermostats;
    }
    
    /**
     * Renames one thermostat by row id.
     */
    public void db_update_thermostat_name(int thermId, String name)
    {
    	SQLiteDatabase db 		= this.getWritableDatabase();
    	
    	ContentValues values 	= new ContentValues();
    	
    	values.put(KEY_NAME, name);
    	
    	db.update(TABLE_THERMOSTATS, values, KEY_ID + "=?", new String[]{String.valueOf(thermId)});
    }
    
    /**
     * Position i in ther becomes ordering i+1 for that thermostat row id.
     */
    public void db_update_thermostat_ordering(int[] ther)
    {
    	SQLiteDatabase db 		= this.getWritableDatabase();
    	
    	ContentValues values 	= new ContentValues();
    	
    	for(int i=0; i < ther.length; i++)
    	{
    		values.put(KEY_ORDERING, i+1);
    		
    		db.update(TABLE_THERMOSTATS, values, KEY_ID + "=?", new String[]{String.valueOf(ther[i])});
    	}
    }
    
    // deleting zones
    public void db_delete_zones(int sysId)
    {
    	// Clears only this system's zones; partitions and other child rows stay, and the next
    	// db_save_zone starts at ordering 1 again because MAX finds no rows.
    	SQLiteDatabase db = this.getWritableDatabase();

        db.delete(TABLE_ZONES, KEY_SYSTEM_ID + "=?",new String[] { String.valueOf(sysId) });
    }
    
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
    {
    }
}
