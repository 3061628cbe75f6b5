/*
 * Holds one audit location schedule row for display, filled from an Android Cursor whose columns
 * may or may not be present. LoadFromCursor reads each known column only when the cursor has it
 * and its value is not null, and otherwise resets the field to a default, so a query that selects
 * only some of the columns still loads. Dates go through cServerTime.stringToDate_SQL, and the
 * integer in the Due column is mapped onto eDueEnumerator. The flags AccessDeniedQsDone,
 * PreviousQsrFailed, DoPreviousQsr and hasDraftQSr, and TeamId and LocationId, are not touched by
 * the load and keep whatever the caller assigns.
 */
package uk.co.ixnenex.innovise.servicetrac.processclasses;

import android.database.Cursor;
import android.text.TextUtils;

import java.text.ParseException;
import java.util.Date;
import java.util.UUID;

import uk.co.ixnenex.innovise.servicetrac.sync.webservice.cServerTime;

public class cALSDisplayItem
{
	private static final String TAG = cALSDisplayItem.class.getSimpleName();
	
	/**
	 * These strings are the column aliases the loader looks up, and they differ from the constant
	 * names, so a query must alias its columns to the strings.
	 */
	public static final String kNAME_OF_COL_PreviousQsrId = "NonTiedQsrId";
	public static final String kNAME_OF_COL_PreviousQsrMaxScore = "NonTiedQsrMaxScore";
	public static final String kNAME_OF_COL_PreviousQsrPercentage = "NonTiedQsrPercentage";
	public static final String kNAME_OF_COL_Count_Of_Questionsetresults = "Count_Of_Questionsetresults";
	public static final String kNAME_OF_COL_inno_questionset_inno_name = "inno_questionset_inno_name";
	public static final String kNAME_OF_COL_Due = "Due";
	
	public static final String kName_OF_COL_AccessDeniedAlsId = "inno_targetauditlocationscheduleid";

	/**
	 * Each due state carries the numeric id stored in the Due column and a display name; UNKNOWN
	 * uses -1, which is distinct from the ids 10, 20 and 30.
	 */
	public enum eDueEnumerator
	{
		UNKNOWN(-1, "Unknown"),
		OVERDUE(10, "Overdue"),
		DUE(20, "Due"),
		NOTDUE(30, "Not due");
		
		private final int mintEnumID;
		private final String mstrName;
		
		eDueEnumerator (int i, String strName)
		{
			mintEnumID = i;
			mstrName = strName;
		}
		
		public int getEnumID()
		{
			return mintEnumID;
		}
		
		public String getEnumIdAsString()
		{
			return String.valueOf(mintEnumID);
		}
		
		public String getName()
		{
			return mstrName;
		}
		
		/**Gets an enumerator by it's ID name from an integer key
		 * @param intID The integer field representing this enum
		 * @return The matching enum, or UNKNOWN if there was no match*/
		public static eDueEnumerator getByEnumID(int intID)
		{
			// A linear scan over values(): for example 20 returns DUE and 15 returns UNKNOWN.
			for (eDueEnumerator e : eDueEnumerator.values())
			{
				if (e.getEnumID() == intID)
				{
					return e;
				}
			}
			return UNKNOWN;
		}
		
		/**Gets an enumerator by it's name
		 * @param strName The name value to match
		 * @return The matching enum, or UNKNOWN if there was no match*/
		public static eDueEnumerator getByName(String strName)
		{
			for (eDueEnumerator e : eDueEnumerator.values())
			{
				// The match is case-sensitive, so "not due" does not match "Not due" and gives
				// UNKNOWN; a null argument also gives UNKNOWN.
				if (e.getName().equals(strName))
				{
					return e;
				}
			}
			return UNKNOWN;
		}

		/**
		 * Unlike the two getters above, this returns null rather than UNKNOWN when nothing
		 * matches. It tries the numeric id first and then the display name: "30" gives NOTDUE,
		 * "Overdue" gives OVERDUE, "-1" gives UNKNOWN, and null or "" gives null.
		 */
		public static eDueEnumerator parseOrNull( String strValueToParse )
		{
			if (TextUtils.isEmpty(strValueToParse))
			{
				return null;
			}
			
			//this should match the integer field
			try
			{
				// A number that parses but matches no id falls through to the name loop, which
				// also fails, so "25" yields null.
				int intStatusId = Integer.parseInt(strValueToParse);
				for (eDueEnumerator oStatus : eDueEnumerator.values())
				{
					if (oStatus.getEnumID() == intStatusId)
					{
						return oStatus;
					}
				}
			}
			catch (NumberFormatException oExcep)
			{
				//No integer version to parse, look for a text version
				oExcep.printStackTrace();
			}

			//this should match the actual name
			for (eDueEnumerator oStatus : eDueEnumerator.values())
			{
				if (oStatus.getName().equals(strValueToParse))
				{
					return oStatus;
				}
			}
			return null;
		}
	}
	

	/**
	 * Stays null until LoadFromCursor runs, which always sets it, to UNKNOWN at the least.
	 */
	public eDueEnumerator Due = null;
	
	public UUID Auditlocationscheduleid = null;
	
	public String Name = null;
	
	public String QuestionsetName = null;
	
	public String Path = null;

	public Date Nextauditdate = null;
	
	public Date Lastauditdate = null;
	
	public Integer Auditfrequency = null;

	/**
	 * A primitive, so an absent or null count loads as 0 rather than null.
	 */
	public int Count_Of_Questionsetresults = 0;

	public String PreviousQsrId = null;
	
	public boolean AccessDeniedQsDone = false;

	public boolean PreviousQsrFailed = false;

	public boolean DoPreviousQsr = false;

	/**A flag set to show that this ALS has a draft Qsr*/
	public boolean hasDraftQSr = false;
	
	public UUID TeamId = null;
	
	public UUID LocationId = null;

	/**
	 * Returns the same UUID as Auditlocationscheduleid, so it is null when that column was missing
	 * or null.
	 */
	public UUID getLocalId()
	{
		return Auditlocationscheduleid;
	}

	public cALSDisplayItem()
	{
		
	}
	
	public cALSDisplayItem(Cursor oCursor)
			throws ParseException
	{
		this();
		LoadFromCursor(oCursor);
	}

	public void LoadFromCursor(Cursor oCursor)
			throws ParseException
	{
		// getColumnIndex returns -1 for an absent column and is checked first because
		// getColumnIndexOrThrow would throw. Every block below uses this pattern and resets its
		// field in the else branch, so reloading an instance from another row leaves no stale
		// values.
		if(oCursor.getColumnIndex("inno_auditlocationscheduleid") != -1
				&& !oCursor.isNull(oCursor.getColumnIndexOrThrow("inno_auditlocationscheduleid")))
		{
			// UUID.fromString throws IllegalArgumentException on text that is not a UUID, and it
			// is not caught here.
			Auditlocationscheduleid = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow("inno_auditlocationscheduleid")));
		}
		else
		{
			Auditlocationscheduleid = null;
		}
		
		if(oCursor.getColumnIndex("inno_name") != -1
				&& !oCursor.isNull(oCursor.getColumnIndexOrThrow("inno_name")))
		{
			Name = oCursor.getString(oCursor.getColumnIndexOrThrow("inno_name"));
		}
		else
		{
			Name = null;
		}
		
		if(oCursor.getColumnIndex(kNAME_OF_COL_inno_questionset_inno_name) != -1
				&& !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_inno_questionset_inno_name)))
		{
			QuestionsetName = oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_inno_questionset_inno_name));
		}
		else
		{
			QuestionsetName = null;
		}

		if(oCursor.getColumnIndex("inno_path") != -1
				&& !oCursor.isNull(oCursor.getColumnIndexOrThrow("inno_path")))
		{
			Path = oCursor.getString(oCursor.getColumnIndexOrThrow("inno_path"));
		}
		else
		{
			Path = null;
		}
	
		if(oCursor.getColumnIndex("inno_nextauditdate") != -1
				&& !oCursor.isNull(oCursor.getColumnIndexOrThrow("inno_nextauditdate")))
		{
			// stringToDate_SQL is where the ParseException declared by this method can come from.
			Nextauditdate = cServerTime.stringToDate_SQL(oCursor.getString(oCursor.getColumnIndexOrThrow("inno_nextauditdate")));
		}
		else
		{
			Nextauditdate = null;
		}
		
		if(oCursor.getColumnIndex("inno_lastauditdate") != -1
				&& !oCursor.isNull(oCursor.getColumnIndexOrThrow("inno_lastauditdate")))
		{
			Lastauditdate = cServerTime.stringToDate_SQL(oCursor.getString(oCursor.getColumnIndexOrThrow("inno_lastauditdate")));
		}
		else
		{
			Lastauditdate = null;
		}
		
		if(oCursor.getColumnIndex("inno_auditfrequency") != -1
				&& !oCursor.isNull(oCursor.getColumnIndexOrThrow("inno_auditfrequency")))
		{
			// Auditfrequency is an Integer, so a missing value stays distinguishable from 0.
			Auditfrequency = oCursor.getInt(oCursor.getColumnIndexOrThrow("inno_auditfrequency"));
		}
		else
		{
			Auditfrequency = null;
		}
		
		if(oCursor.getColumnIndex(kNAME_OF_COL_Count_Of_Questionsetresults) != -1
				&& !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Count_Of_Questionsetresults)))
		{
			Count_Of_Questionsetresults = oCursor.getInt(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Count_Of_Questionsetresults));
		}
		else
		{
			Count_Of_Questionsetresults = 0;
		}

		if(oCursor.getColumnIndex(kNAME_OF_COL_PreviousQsrId) != -1
				&& !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_PreviousQsrId)))
		{
			PreviousQsrId = oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_PreviousQsrId));
		}
		else
		{
			PreviousQsrId = null;
		}
		
		if(oCursor.getColumnIndex(kNAME_OF_COL_Due) != -1
				&& !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Due)))
		{
			// An id other than 10, 20 or 30 maps to UNKNOWN through getByEnumID, the same result
			// as a missing or null column.
			Due = eDueEnumerator.getByEnumID(oCursor.getInt(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Due)));
		}
		else
		{
			Due = eDueEnumerator.UNKNOWN;			
		}
	}
}
