/*
 * Holds one ad hoc question set row for display, loaded from a Cursor the same way as the schedule
 * items: each column is read only when it is present and not null, and is defaulted otherwise. The
 * question set id doubles as the local id.
 */
package uk.co.ixnenex.innovise.servicetrac.processclasses;

import android.database.Cursor;

import java.text.ParseException;
import java.util.UUID;

public class cAdhocItem 
{
	private final static String TAG = cAdhocItem.class.getSimpleName();
	
	public static final String kNAME_OF_COL_Count_Of_Questionsetresults = "Count_Of_Questionsetresults";
	
	public String Name = null;
	
	public int Count_Of_Questionsetresults = 0;
	
	public cSite Site;
	
	/**
	 * Starts as a random UUID so that an unloaded item still has an id. LoadFromCursor overwrites
	 * it, with null when the column is absent, so getLocalId can return null after a load.
	 */
	private UUID mguidQuestionsetid = UUID.randomUUID();

	//the flag that says this adhoc item has Qsr draft
	public boolean hasDraftQSr = false;

	public UUID getLocalId()
	{
		return mguidQuestionsetid;
	}

	public UUID getQuestionsetid()
	{
		return mguidQuestionsetid;
	}
	
	public cAdhocItem()
	{
		
	}
	
	public cAdhocItem(Cursor oCursor)
			throws ParseException
	{
		this();
		LoadFromCursor(oCursor);
	}
	
	public void LoadFromCursor(Cursor oCursor)
			throws ParseException
	{
		if(oCursor.getColumnIndex("inno_name") != -1
				&& !oCursor.isNull(oCursor.getColumnIndexOrThrow("inno_name")))
		{
			Name = oCursor.getString(oCursor.getColumnIndexOrThrow("inno_name"));
		}
		else
		{
			Name = null;
		}
		
		if(oCursor.getColumnIndex("inno_questionsetid") != -1
					&& !oCursor.isNull(oCursor.getColumnIndexOrThrow("inno_questionsetid")))
		{
			mguidQuestionsetid = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow("inno_questionsetid")));
		}
		else
		{
			mguidQuestionsetid = null;
		}
		
		// An absent or null count becomes 0, because the field is a primitive int.
		if(oCursor.getColumnIndex(kNAME_OF_COL_Count_Of_Questionsetresults) != -1
				&& !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Count_Of_Questionsetresults)))
		{
			Count_Of_Questionsetresults = oCursor.getInt(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Count_Of_Questionsetresults));
		}
		else
		{
			Count_Of_Questionsetresults = 0;
		}
	}
}
