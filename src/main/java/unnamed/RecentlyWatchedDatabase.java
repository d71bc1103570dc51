/*
 * Keeps a recently watched list of clips in the "recentlyWatched" SQLite table through one shared
 * helper instance. Saving a clip first removes any row with the same clip_id, and when the table
 * holds 20 rows it evicts the oldest timestamp before inserting. Reading returns rows newest
 * first, rebuilt as Clip objects. The count methods select every row and use the cursor's count.
 * Some methods close the database after use; the count helper does not, because
 * saveRecentlyWatched calls it in the middle of its own work.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obbeno.primeapp.xmlmodels.Clip;

import java.util.ArrayList;
import java.util.List;

public class RecentlyWatchedDatabase extends AnalyticsDbHelper{

	public static final String TAG = 	RecentlyWatchedDatabase.class.getSimpleName();
	/**
	 * Holds the single helper, created lazily by getInstance.
	 */
	public static RecentlyWatchedDatabase instance;

	
	private RecentlyWatchedDatabase(Context context)
	{
		super(context);
	}
	
	/**
	 * The Context given on the first call builds the instance; later calls return that instance
	 * and ignore their argument.
	 */
	public static RecentlyWatchedDatabase getInstance(Context context) 
	{
		if(instance == null) {
			instance = new RecentlyWatchedDatabase(context);
		}
		return instance;
	}
	
	
	/**
	 * Upserts one clip into the recent list. A null clip is logged and skipped. Any database
	 * exception is logged, and the database is closed in every case.
	 */
	public void saveRecentlyWatched(Clip clip)
	{
		DebugLog.logDebugTag(TAG, "saving saveRecentlyWatchedData.." + clip);
		
		if(clip == null)
		{
			DebugLog.logDebugTag(TAG, "Can't save RecentlyWatchedData.. clip is null!!!!!!!!!!!!!!!");
			return;
		}
		
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor leastRecentDateCursor;
        int rows1Affected;
        int rowsAffected;
        
        ContentValues values = new ContentValues();
        // The column names here must match those read back in getRecentlyWatched; the two methods
        // map the same Clip fields in both directions.
        values.put("durationWatched",  clip.getDurationWatched());
        values.put("timestamp", clip.getTimeStamp());
        values.put("clip_id", clip.getId());
        values.put("tcid", clip.getTcid());
        values.put("paid", clip.getPaid());
        values.put("title", clip.getTitle());
        values.put("desc", clip.getDes());
        values.put("tver", clip.getTver());
        values.put("tdur", clip.getTotalDuration());
        values.put("category_id", clip.getCategoryId());
        values.put("partner", clip.getPartner());
        values.put("complete", clip.getComplete());
        values.put("genre", clip.getGenre());
        values.put("subgenre", clip.getSubgenre());
        values.put("subsubgenre", clip.getSubsubgenre());
        values.put("url_path", clip.getUrlPath());
        values.put("args", clip.getArgs());
        values.put("hlsfile", clip.getHlsFile());
        values.put("tdirforwhole", clip.gettDirForWhole());
        values.put("prefixforwhole", clip.getPrefixForWhole());
        values.put("profileforwhole", clip.getProfileForWhole());
        values.put("tur", clip.getTur());
        values.put("size_vp1", clip.getSizeVp1());
        values.put("size_vp2", clip.getSizeVp2());
        values.put("size_vp3", clip.getSizeVp3());
        values.put("size_vp4", clip.getSizeVp4());
        values.put("size_vp5", clip.getSizeVp5());
        values.put("duration", clip.getDuration());
             
        try
        {
	        // Deleting by clip_id first means a rewatched clip appears once, with its new
	        // timestamp, rather than as a duplicate.
	        rowsAffected  = db.delete("recentlyWatched", "clip_id = ?", new String[] {clip.getId()});
	        DebugLog.logDebugTag(TAG, "rowsAffected for RecentlyWatchedData after delete... " + rowsAffected);
	        // Counted after the delete. If the clip was already among 20 stored rows, the count
	        // drops to 19 and the plain insert path runs, keeping the total at 20.
	        int watchedCount = getRecentlyWatchedCount();
	        // Reached only with exactly 20 rows. Removing the oldest before inserting keeps the
	        // total at 20: for example 20 rows, evict one, insert one, and there are still 20.
	        if(watchedCount == 20){
	        	// table is full: drop the oldest entry before inserting
	        	leastRecentDateCursor = db.query
        				("recentlyWatched", new String[] { "min(timestamp)" },
        				null , null, null, null, null);
	        	
	        	boolean isSucceded = leastRecentDateCursor.moveToFirst();
	        	
	        	DebugLog.logDebugTag(TAG, "isSucceded..... " + isSucceded);
		        DebugLog.logDebugTag(TAG, "leastRecentDateCursor.getCount()..... " + leastRecentDateCursor.getCount());
	        	
	        	
	        	// Deletes every row sharing the minimum timestamp, so more than one row goes if
	        	// several clips share it.
	        	String oldestWhere = "timestamp=\'"+ leastRecentDateCursor.getLong(0) +"\'";
		        rows1Affected = db.delete("recentlyWatched", oldestWhere, null);
		        DebugLog.logDebugTag(TAG, "rows1Affected for RecentlyWatchedData before inserting new row... " + rows1Affected);
	        	
		        long rowID = db.insert("recentlyWatched", null, values);
		        DebugLog.logDebugTag(TAG, "saved row for RecentlyWatchedData with RowID " + rowID);
		        
		        leastRecentDateCursor.close();
	        }else{
	        	 long rowID = db.insert("recentlyWatched", null, values);
			     DebugLog.logDebugTag(TAG, "saved row for RecentlyWatchedData with RowID " + rowID);
	        }
        }catch (Exception e)
        {
        	e.printStackTrace();
        	DebugLog.logDebugTag(TAG, "Unable to add/update RecentlyWatchedData*********************************");
        }
        finally
        {
	        db.close();
        }
        
	}
	
	/**
	 * Returns all stored clips ordered by timestamp, newest first. An empty table gives an empty
	 * list.
	 */
	public List<Clip> getRecentlyWatched()
	{
		List<Clip> list = new ArrayList<Clip>();
		
		Cursor cursor = null;
	
		SQLiteDatabase db = this.getWritableDatabase();
		
		String selectQuery = "SELECT  * FROM recentlyWatched ORDER BY timestamp DESC";
	
        cursor = db.rawQuery(selectQuery, null);
    
        if(cursor.moveToFirst()) {
			do{
				Clip clip = new Clip();
				
				// Timestamp and watched duration are read as long, total duration and duration as
				// int, and every other column as a string.
				clip.setDurationWatched(cursor.getLong(cursor.getColumnIndex("durationWatched")));
				clip.setTimeStamp(cursor.getLong(cursor.getColumnIndex("timestamp")));
				clip.setId(cursor.getString(cursor.getColumnIndex("clip_id")));
				clip.setTcid(cursor.getString(cursor.getColumnIndex("tcid")));
				clip.setPaid(cursor.getString(cursor.getColumnIndex("paid")));
				clip.setTitle(cursor.getString(cursor.getColumnIndex("title")));
				clip.setDes(cursor.getString(cursor.getColumnIndex("desc")));
				clip.setTver(cursor.getString(cursor.getColumnIndex("tver")));
				clip.setTotalDuration(cursor.getInt(cursor.getColumnIndex("tdur")));
				clip.setCategoryId(cursor.getString(cursor.getColumnIndex("category_id")));
				clip.setPartner(cursor.getString(cursor.getColumnIndex("partner")));
				clip.setComplete(cursor.getString(cursor.getColumnIndex("complete")));
				clip.setGenre(cursor.getString(cursor.getColumnIndex("genre")));
				clip.setSubgenre(cursor.getString(cursor.getColumnIndex("subgenre")));
				clip.setSubsubgenre(cursor.getString(cursor.getColumnIndex("subsubgenre")));
				clip.setUrlPath(cursor.getString(cursor.getColumnIndex("url_path")));
				clip.setArgs(cursor.getString(cursor.getColumnIndex("args")));
				clip.setHlsFile(cursor.getString(cursor.getColumnIndex("hlsfile")));
				clip.settDirForWhole(cursor.getString(cursor.getColumnIndex("tdirforwhole")));
				clip.setPrefixForWhole(cursor.getString(cursor.getColumnIndex("prefixforwhole")));
				clip.setProfileForWhole(cursor.getString(cursor.getColumnIndex("profileforwhole")));
				clip.setTur(cursor.getString(cursor.getColumnIndex("tur")));
				clip.setSizeVp1(cursor.getString(cursor.getColumnIndex("size_vp1")));	
				clip.setSizeVp2(cursor.getString(cursor.getColumnIndex("size_vp2")));
				clip.setSizeVp3(cursor.getString(cursor.getColumnIndex("size_vp3")));
				clip.setSizeVp4(cursor.getString(cursor.getColumnIndex("size_vp4")));
				clip.setSizeVp5(cursor.getString(cursor.getColumnIndex("size_vp5")));
				clip.setDuration(cursor.getInt(cursor.getColumnIndex("duration")));
				// The type is not stored in the table, so every clip read back is marked "clip".
				clip.setType("clip");
				list.add(clip);
	
			} while (cursor.moveToNext());
			
			cursor.close();
		}
        
		return list;		
	}
	
	/**
	 * Removes every row and closes the database.
	 */
	public void clearRecentlyWatched()
	{	
		DebugLog.logDebugTag(TAG, "Inside clearRecentlyWatchedTable..............");
		
		SQLiteDatabase db = this.getWritableDatabase();
		int noOfRowsAffected = db.delete("recentlyWatched", null, null);
		db.close();
		
		DebugLog.logDebugTag(TAG, "cleared RecentlyWatchedTable-------noOfRowsAffected... " + noOfRowsAffected );
	}
	
	/**
	 * Counts rows by selecting the whole table. It leaves the database open because
	 * saveRecentlyWatched calls it between its delete and its insert on the same handle.
	 */
	public int getRecentlyWatchedCount() 
	{
		DebugLog.logDebugTag(TAG, "Inside getRecentlyWatchedClipsCount..............");
		int noOfClips;
		Cursor cursor = null;
		
		SQLiteDatabase db = this.getWritableDatabase();
		
        String countQuery = "SELECT  * FROM recentlyWatched";

        cursor = db.rawQuery(countQuery, null);
        
        noOfClips = cursor.getCount();
        
        DebugLog.logDebugTag(TAG, "Inside cursor.getCount()............" + noOfClips);
        
        cursor.close();
 
        return noOfClips;
    }
	
	/**
	 * Reports whether there are enough rows to show the list: at least 4 on a large screen,
	 * otherwise at least 3. For example, 3 rows on a large screen gives false.
	 */
	public boolean isRecentlyWatchedCountShowable()
	{
		DebugLog.logDebugTag(TAG, "Inside isRecentlyWatchedClipsCountShowable..............");
		
		int noOfClips;
		Cursor cursor = null;
		
		SQLiteDatabase db = this.getWritableDatabase();
		
        String countQuery = "SELECT  * FROM recentlyWatched";
   
        cursor = db.rawQuery(countQuery, null);
        
        noOfClips = cursor.getCount();
        
        DebugLog.logDebugTag(TAG, "Inside cursor.getCount()............" + noOfClips);
        
        db.close();
        cursor.close();
        return noOfClips >= (ObbenoUtils.isLargeScreen() ? 4 : 3);
	}
	
	
}
