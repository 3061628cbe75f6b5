/*
 * Wraps either a case (incident) record or a service appointment record in one flat task object.
 * Each constructor copies the title, owner, assignee, local id, notes, times, flags and priority
 * from its source record. LoadData_InBackground then picks the loader that matches TaskType, and
 * that loader fills Location, Status and StatusId from lookup tables. Off the helpdesk screen it
 * also fills ReferenceId, JobInfo and TypeName; on the helpdesk screen the case loader instead
 * works out NextWarningTime from the SLA. getIconColor compares the audit and warning times with
 * server time and caches the result, so the load should finish before the first colour is read.
 * The static Load builds the item from a record id and does not run the loader.
 */
package uk.co.ixnenex.innovise.servicetrac.processclasses;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

import uk.co.ixnenex.innovise.servicetrac.R;
import uk.co.ixnenex.innovise.servicetrac.database.cDatabaseManager;
import uk.co.ixnenex.innovise.servicetrac.database.cIncident;
import uk.co.ixnenex.innovise.servicetrac.database.cServiceappointment;
import uk.co.ixnenex.innovise.servicetrac.sync.webservice.cServerTime;

public class cTaskItem
{
	private static final String TAG = "cTaskItem";
		
	/**
	 * Leaves every field at its declared default, so TaskType is UNKNOWN, LoadData_InBackground
	 * does nothing and both record getters return null.
	 */
	public cTaskItem()
	{
		
	}
	/**
	 * Maps a case onto the task fields. The audit deadline is the follow-up date, and the warning
	 * time starts at the creation time. So until a helpdesk load works out the warning time, a
	 * case created in the past that is not yet due counts as past its warning and shows AMBER.
	 */
	public cTaskItem(cIncident oIncident)
	{
		TaskType = eTaskTypeEnumerator.CASE;
		
		Name = oIncident.Title;
		Team = oIncident.Ownerid;
		Assignedto =oIncident.Assignedto;
		Id = oIncident.getLocalId();
		StatusInfo = oIncident.Statusnotes;
		StartAuditTime = oIncident.CreatedOn;
		NextAuditTime = oIncident.Followupby;
		NextWarningTime = oIncident.CreatedOn;
		OperationInformation = oIncident.Drivercomments;
		// The source flags are boxed and may be null, so null becomes false here and both public
		// flags end up holding true or false.
		if(oIncident.Hidestatusdropdown!=null){
		Hidestatusdropdown = oIncident.Hidestatusdropdown;
		}else{
			Hidestatusdropdown=false;
		}
		if(oIncident.ProofofPresence!=null){
			ProofOFPresence=oIncident.ProofofPresence;
			}else{
				ProofOFPresence=false;
			}
		// The case loader needs this reference and throws if it is missing, so only items built
		// this way can load case data.
		moIncident = oIncident;
		
		// Goes through the cIncident overload of setPriority; a null priority code becomes
		// UNKNOWN.
		setPriority(oIncident.Prioritycode);
	}
	/**
	 * Maps a service appointment onto the task fields. The audit window runs from the scheduled
	 * start to the scheduled end, and the warning time is the scheduled start. So the icon is
	 * AMBER once the appointment has started and RED once its end has passed.
	 */
	public cTaskItem(cServiceappointment oServiceAppointment)
	{
		TaskType = eTaskTypeEnumerator.SERVICE;
		Name = oServiceAppointment.Subject;
		Team = oServiceAppointment.Ownerid;
		Assignedto = oServiceAppointment.Assignedto;
		Id = oServiceAppointment.getLocalId();
		StatusInfo = oServiceAppointment.Statusnotes;
		StartAuditTime = oServiceAppointment.Scheduledstart;
		NextAuditTime = oServiceAppointment.Scheduledend;
		OperationInformation = oServiceAppointment.Drivercomments;
		if(oServiceAppointment.Hidestatusdropdown!=null){
		Hidestatusdropdown = oServiceAppointment.Hidestatusdropdown;
		}else{
			Hidestatusdropdown=false;
		}
		if(oServiceAppointment.Proofofpresence!=null){
			ProofOFPresence=oServiceAppointment.Proofofpresence;
			}else{
				ProofOFPresence=false;
			}
		NextWarningTime = oServiceAppointment.Scheduledstart;
		moServiceAppointment = oServiceAppointment;
		setPriority(oServiceAppointment.Prioritycode);
	}
	
	/**
	 * Non-null only for items built from a case; built from a service appointment it returns null.
	 */
	public cIncident getIncident(){
		return moIncident;
	}
	/**
	 * Non-null only for items built from a service appointment.
	 */
	public cServiceappointment getServiceAppointment(){
		return moServiceAppointment;
	}
	
	private cIncident moIncident = null;
	private cServiceappointment moServiceAppointment = null;
	
	public static final String kSTATUS_SOURCE_DEVICE = "D";
	
	/**
	 * Colour that getIconColor returns; it is either computed from the times or set directly
	 * through setIconColor.
	 */
	public static enum IconColorTypeEnum
	{
		GREEN,
		AMBER,
		RED,
	}
	/**
	 * Task kinds with fixed ids (CASE 2, SERVICE 3, UNKNOWN -1). Unlike the priority lookups,
	 * these lookups return null, not UNKNOWN, when nothing matches.
	 */
	public static enum eTaskTypeEnumerator
	{
		UNKNOWN(-1, "Unknown"),
		CASE(2, "Case"),
		SERVICE(3, "Service"),
		;
		
		private final int mintEnumID;
		private final String mstrName;
		
		private eTaskTypeEnumerator(int intEnumID, String strName)
		{
			mintEnumID = intEnumID;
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

		/**
		 * Gets the Enumerator value that has the specified ID. 
		 * @param intEnumID The ID to find.
		 * @return the Enumerator value or null.
		 */
		public static eTaskTypeEnumerator getByEnumID(int intEnumID)
		{
			// Linear scan over the values: getByEnumID(3) returns SERVICE, getByEnumID(1) matches
			// nothing and returns null.
			for (eTaskTypeEnumerator enm : eTaskTypeEnumerator.values())
		    {
				if (enm.getEnumID() == intEnumID)
				{
		    		return enm;
				}
		    }
			
			return null;
		}
		/**
		 * Gets the Enumerator value that has the specified name. 
		 * @param strName The name to find.
		 * @return the Enumerator value or null.
		 */
		public static eTaskTypeEnumerator getByEnumID(String strName)
		{
			// The name must match exactly and is case-sensitive: "Case" gives CASE but "case"
			// gives null, and a null name also gives null because equals(null) is false.
			for (eTaskTypeEnumerator enm : eTaskTypeEnumerator.values())
		    {
				if (enm.getName().equals(strName))
				{
		    		return enm;
				}
		    }
			
			return null;
		}
	}
	/**
	 * Priority ids here are separate from the priority enums of cIncident and cServiceappointment;
	 * setPriority maps those onto these constants by constant name.
	 */
	public static enum ePrioritycodeEnumerator
	{
		UNKNOWN(-1, "Unknown"),
		LOW(0, "Low"),
		NORMAL(1, "Normal"),
		HIGH(2, "High"),
		;
		
		private final int mintEnumID;
		private final String mstrName;
		
		private ePrioritycodeEnumerator(int intEnumID, String strName)
		{
			mintEnumID = intEnumID;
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

		/**
		 * Gets the Enumerator value that has the specified ID. 
		 * @param intEnumID The ID to find.
		 * @return the Enumerator value or UNKNOWN.
		 */
		public static ePrioritycodeEnumerator getByEnumID(int intEnumID)
		{
			// An id with no match, such as 5, falls through to UNKNOWN, and -1 reaches UNKNOWN by
			// a direct match, so callers never get null.
			for (ePrioritycodeEnumerator enm : ePrioritycodeEnumerator.values())
		    {
				if (enm.getEnumID() == intEnumID)
				{
		    		return enm;
				}
		    }
			
			return UNKNOWN;
		}
		/**
		 * Gets the Enumerator value that has the specified name. 
		 * @param strName The name to find.
		 * @return the Enumerator value or UNKNOWN.
		 */
		public static ePrioritycodeEnumerator getByEnumID(String strName)
		{
			// Exact, case-sensitive match on the display name: "High" gives HIGH, while "high" or
			// null gives UNKNOWN.
			for (ePrioritycodeEnumerator enm : ePrioritycodeEnumerator.values())
		    {
				if (enm.getName().equals(strName))
				{
		    		return enm;
				}
		    }
			
			return UNKNOWN;
		}
	}
	
	/**
	 * Null means not yet computed. Once getIconColor fills it, later changes to the times do not
	 * change the colour unless it is reset with setIconColor(null).
	 */
	private IconColorTypeEnum menumIconColorType = null;
	
	public String Name = "";
	public String Location = "";
	public Date StartAuditTime = null;
	public Date NextAuditTime = null;
	public Date NextWarningTime = null;
	public java.util.UUID Id = null;
	public String Status = "";
	public java.util.UUID StatusId = null;
	public String StatusInfo = "";
	public String JobInfo = "";	
	public String TypeName = "";
	public String ReferenceId = "";
	public java.util.UUID Team = null;
	public String TeamName = "";
	public String OperationInformation = "";
	public eTaskTypeEnumerator TaskType = eTaskTypeEnumerator.UNKNOWN;
	public ePrioritycodeEnumerator Priority = ePrioritycodeEnumerator.UNKNOWN;
	/**
	 * Boxed Boolean, so callers that unbox it depend on it not being null; the field default and
	 * both constructors set true or false.
	 */
	public Boolean Hidestatusdropdown=false;
	public Boolean ProofOFPresence=false;
	public java.util.UUID Assignedto = null;
	
	/**
	 * Replaces the cached colour. Passing null makes the next getIconColor call compute the colour
	 * again from the current times.
	 */
	public void setIconColor(IconColorTypeEnum enumIconColorType)
	{
		menumIconColorType = enumIconColorType;
	}
	/**
	 * Works out the colour once and caches it. For example, with server time 10:00, a deadline of
	 * 12:00 and a warning time of 09:30 the result is AMBER, and with a deadline of 09:00 it is
	 * RED. If the deadline equals the server time exactly, both before and after are false, so the
	 * result is GREEN.
	 */
	public IconColorTypeEnum getIconColor(Context oContext)
	{
		if (menumIconColorType == null)
		{
			// The result may be null, and the check below handles that case.
			Date objSystemTime = cServerTime.Now(oContext);
			// Without a server time or a follow-up/end date the task is shown GREEN rather than guessed as late.
			if (objSystemTime != null && NextAuditTime != null)
			{
				// RED once the follow-up or scheduled end has passed; AMBER when that is still
				// ahead but the warning time has passed. NextWarningTime must be non-null here or
				// this throws.
				if (NextAuditTime.before(objSystemTime))
				{
					menumIconColorType = IconColorTypeEnum.RED;
				}
				else if (NextAuditTime.after(objSystemTime) &&
						 NextWarningTime.before(objSystemTime))
				{
					menumIconColorType = IconColorTypeEnum.AMBER;
				}
				else
				{
					menumIconColorType = IconColorTypeEnum.GREEN;
				}
			}
			else
			{
				menumIconColorType = IconColorTypeEnum.GREEN;
			}
		}
		
    	return menumIconColorType;
	}

    /**
     * Maps cIncident priority constants by name; any constant other than HIGH, NORMAL or LOW, and
     * also null, becomes UNKNOWN.
     */
    public void setPriority(cIncident.ePrioritycodeEnumerator enumPrioritycode)
    {
    	if (enumPrioritycode == null)
		{
    		Priority = ePrioritycodeEnumerator.UNKNOWN;
    		return;
		}
		
		switch (enumPrioritycode)
		{
			case HIGH:
				Priority = ePrioritycodeEnumerator.HIGH;
				break;
			case NORMAL:
				Priority = ePrioritycodeEnumerator.NORMAL;
				break;
			case LOW:
				Priority = ePrioritycodeEnumerator.LOW;
				break;
			default:
				Priority = ePrioritycodeEnumerator.UNKNOWN;
				break;
		} 
    }
    /**
     * Same mapping as the cIncident overload, for the service appointment priority enum; null and
     * unmatched constants become UNKNOWN.
     */
    public void setPriority(cServiceappointment.ePrioritycodeEnumerator enumPrioritycode)
    {
    	if (enumPrioritycode == null)
		{
    		Priority = ePrioritycodeEnumerator.UNKNOWN;
    		return;
		}
		
		switch (enumPrioritycode)
		{
			case HIGH:
				Priority = ePrioritycodeEnumerator.HIGH;
				break;
			case NORMAL:
				Priority = ePrioritycodeEnumerator.NORMAL;
				break;
			case LOW:
				Priority = ePrioritycodeEnumerator.LOW;
				break;
			default:
				Priority = ePrioritycodeEnumerator.UNKNOWN;
				break;
		} 
    }

    /**
     * Runs the loader that matches TaskType. For UNKNOWN it returns without loading or throwing,
     * and it throws when the matching source record was never set.
     */
    public void LoadData_InBackground(Context oContext, boolean blnHelpdeskScreen) throws Exception
    {
    	switch (TaskType)
		{
			case CASE:
				LoadIncidentData_InBackground(oContext, blnHelpdeskScreen);
				break;
			case SERVICE:
				LoadServiceAppointment_InBackground(oContext, blnHelpdeskScreen);
				break;
			default:
				
				break;
		}
    }
    /**
     * Runs up to five single-row lookups in turn, sharing one cursor variable. Each cursor is
     * closed before the variable is reused, and the finally block closes the last one if a lookup
     * throws. Fields whose lookup finds no row keep their earlier values.
     */
    private void LoadIncidentData_InBackground(Context oContext, boolean blnHelpdeskScreen) throws Exception
    {
    	Cursor cursor = null;
    	// SLA length in minutes, since it is later subtracted as Calendar.MINUTE. It stays at 1
    	// when the case has no service level or the stored duration is 0.
    	int intSLADuration = 1;
    	
    	try
		{
    		if (moIncident == null)
    		{
				throw new Exception("incident is not loaded");
    		}
    		// Off the helpdesk screen this fills the reference, job and type text. On the helpdesk
    		// screen it skips them and later works out the warning time.
    		if( !blnHelpdeskScreen)
    		{
    			
	    	    // An empty ticket number leaves ReferenceId as it was, which is the field default
	    	    // "" on a fresh item.
	    	    if (!TextUtils.isEmpty(moIncident.TicketNumber)) 
	    	    	ReferenceId = moIncident.TicketNumber;
	    	    
	    	    
	    	    String strServiceName = "";
	    	    String strSubjectTitle = "";
	    	    String strJobInfo = oContext.getString(R.string.taskdetails_typenotspecified);
	    	    
	    	    //Service
	    	    if (moIncident.Serviceid != null && !cApplicationData.IsEmptyUUID(moIncident.Serviceid))
	    	    {
	    	    	// Looks up the service by id and reads the name from the first row; with no
	    	    	// row, the name stays "".
	    	    	cursor = cDatabaseManager.getInstance().query(
	    	    			"service",
							new String[] { "name" },
							"serviceid=?",
							new String[] { moIncident.Serviceid.toString() },
							null, oContext);
	    	    	
	    	    	if (cursor != null)
	    			{
	    	    		if (cursor.getCount() > 0)
	    	    		{
	    	    			cursor.moveToFirst();
	    	    			
	    	    			strServiceName = cursor.getString(
	    	    					cursor.getColumnIndex("name"));
		    	    		if (strServiceName == null)
		    	    			strServiceName = "";
	    	    		}
	    			}
	    	    }
	    	    mCloseCursor(cursor);
	    	    
				//Subject
	    	    if (moIncident.Subjectid != null && !cApplicationData.IsEmptyUUID(moIncident.Subjectid))
				{
					cursor = cDatabaseManager.getInstance().query(
							"subject",
		    				new String[] { "title" },
		    				"subjectid=?",
		    				new String[] { moIncident.Subjectid.toString() },
		    				null, oContext);
					
					if (cursor != null)
		    		{
		    			if (cursor.getCount() > 0)
		    			{
		    				cursor.moveToFirst();
		    				
		    				strSubjectTitle = cursor.getString(
		    						cursor.getColumnIndex("title"));
		    				if (strSubjectTitle == null)
		    					strSubjectTitle = "";
		    			}
		    		}
				}
				mCloseCursor(cursor);
				
				// Builds the job text from whichever names were found. For example, service
				// "Boiler" and subject "Repair" give "Boiler - Repair", one name alone is used as
				// it is, and neither gives the "type not specified" resource string.
				if (TextUtils.isEmpty(strServiceName) && TextUtils.isEmpty(strSubjectTitle))
	    	    {
	    	    	 JobInfo = strJobInfo;
	    	    }
	    	    else if (TextUtils.isEmpty(strServiceName) && !TextUtils.isEmpty(strSubjectTitle))
	    	    {
	    	    	JobInfo = strSubjectTitle;
	    	    }
	    	    else if (!TextUtils.isEmpty(strServiceName) && TextUtils.isEmpty(strSubjectTitle))
	    	    {
	    	    	JobInfo = strServiceName;
	    	    }
	    	    else 
	    	    {
	    	    	JobInfo = strServiceName + " - " + strSubjectTitle;
	    	    }
				
		    	// TypeName is only changed when the case has a type code; otherwise it keeps its
		    	// current value.
		    	if (moIncident.Casetypecode != null)
		    		TypeName = moIncident.Casetypecode.getName();
    		}
    	
    		//Location
			if (!cApplicationData.IsEmptyUUID(moIncident.Location))
			{
				// Reads the location path. A missing row or a null path leaves Location unchanged.
				cursor = cDatabaseManager.getInstance().query(
						"inno_location",
	    				new String[] { "inno_path" },
	    				"inno_locationid=?",
	    				new String[] { moIncident.Location.toString() },
	    				null, oContext);

				if (cursor != null)
				{
					if (cursor.getCount() > 0)
					{
						cursor.moveToFirst();
						
						String strLocationPath = cursor.getString(
								cursor.getColumnIndex("inno_path"));
						if (strLocationPath != null)
							Location = strLocationPath;
					}
				}
			}
			mCloseCursor(cursor);
			
			//Status
			if (!cApplicationData.IsEmptyUUID(moIncident.Statusid))
			{
				// Status and StatusId are set together and only when a status name is found, so a
				// non-null StatusId always comes with a status name from the table.
				cursor = cDatabaseManager.getInstance().query(
						"inno_status",
	    				new String[] { "inno_statusname" },
	    				"inno_statusid=?",
	    				new String[] { moIncident.Statusid.toString() },
	    				null, oContext);
				
				if (cursor != null)
				{
					if (cursor.getCount() > 0)
					{
						cursor.moveToFirst();
						
						String strStatusName = cursor.getString(
								cursor.getColumnIndex("inno_statusname"));
						if (strStatusName != null)
						{
							Status = strStatusName;
							StatusId = moIncident.Statusid;
						}
					}
				}
			}
			mCloseCursor(cursor);
			
			// Helpdesk only: works out when the SLA warning starts, counted back from the
			// follow-up date.
			if (blnHelpdeskScreen)
			{
				//SLA Duration
				if (!cApplicationData.IsEmptyUUID(moIncident.Servicelevel))
				{
					// Reads the SLA duration for the case's service level; the duration is taken
					// from the first row.
					cursor = cDatabaseManager.getInstance().query(
							"inno_servicelevel",
	        				new String[] { "inno_duration" },
	        				"inno_servicelevelid=?",
	        				new String[] { moIncident.Servicelevel.toString() },
	        				null, oContext);
	
					if (cursor != null)
					{
						if (cursor.getCount() > 0)
						{
							// Only one column, so make sure there is a row and read it.
							cursor.moveToFirst();
							
							int intSLADurationTemp = cursor.getInt(
									cursor.getColumnIndex("inno_duration"));
							// A stored duration of 0, or a SQL null read as 0, keeps the default
							// of 1 minute.
							if (intSLADurationTemp != 0)
								intSLADuration = intSLADurationTemp;
						}
					}
				}
				mCloseCursor(cursor);
				
				//Next Warning Time
				Calendar gCalendar = Calendar.getInstance();
				// Without a follow-up date the calendar stays at the current device time, so the
				// warning time is counted back from now.
				if (moIncident.Followupby != null)
					gCalendar.setTime(moIncident.Followupby);
				// The setting is read in one of two ways: as a percentage when it contains "%",
				// and otherwise as a whole number of minutes passed to Integer.parseInt. A
				// non-numeric value throws NumberFormatException out of the load.
				String strSLAThreshold = cSettingsItem.getSlaThreshold(oContext);
				int intMinutesToSubtract;
				if (strSLAThreshold.contains("%"))
				{
					// Minutes to subtract are the SLA duration times the factor parsed from the
					// percentage setting, rounded to a whole number.
					intMinutesToSubtract = (int) Math.round(intSLADuration * cDatabaseManager.getSlaThresholdAsPercentage(strSLAThreshold));
				}
				else
				{
					// Example: duration 240 and threshold "60" give 180 minutes to subtract, so a
					// follow-up of 16:00 gives a warning at 13:00. A threshold larger than the
					// duration gives a negative number, which moves the warning time after the
					// follow-up date.
					intMinutesToSubtract = Math.round(intSLADuration - Integer.parseInt(strSLAThreshold));
				}
				gCalendar.add(Calendar.MINUTE, -intMinutesToSubtract); //Minutes from Threshold
				// This overwrites the warning time set by the constructor. A colour already cached
				// by getIconColor is not recomputed, so this must run before the first colour
				// read.
				NextWarningTime = gCalendar.getTime();
			}
		}
		finally
		{
			// On the normal path this closes the last cursor a second time; on an exception path
			// it is what closes the open cursor.
			mCloseCursor(cursor);
		}
	}
    
    /**
     * Same lookup order as the case loader, but with no SLA or warning-time step, so on the
     * helpdesk screen it only fills Location and Status. Off the helpdesk screen TypeName is
     * always reset to "" and JobInfo first gets the "not specified" text.
     */
    private void LoadServiceAppointment_InBackground(Context oContext, boolean blnHelpdeskScreen) throws Exception
    {
        Cursor cursor = null;
        
        try
        {
            if (moServiceAppointment == null)
            {
                throw new Exception("Service Appointment is not loaded");
            }
            
            if(!blnHelpdeskScreen)
            {
                
                if (!TextUtils.isEmpty(moServiceAppointment.ServiceActivityId))
                    ReferenceId = moServiceAppointment.ServiceActivityId;
                
                String strServiceName = "";
                String strSubjectTitle = "";
                
                String strJobInfo = oContext.getString(R.string.taskdetails_typenotspecified);
                
                TypeName = "";
                JobInfo = strJobInfo;
                 
                //Service Name
                if (moServiceAppointment.Serviceid != null && !cApplicationData.IsEmptyUUID(moServiceAppointment.Serviceid))
                {
                    // Unlike the case loader, a null name from this row is kept as null; the
                    // TextUtils.isEmpty checks below treat it like "".
                    cursor = cDatabaseManager.getInstance().query(
                    		"service",
                            new String[] { "name" },
                            "serviceid=?",
                            new String[] { moServiceAppointment.Serviceid.toString() },
                            null, oContext);
                    
                    if (cursor != null)
                    {
                        if (cursor.getCount() > 0)
                        {
                            cursor.moveToFirst();
                            
                            strServiceName = cursor.getString( 
                                    cursor.getColumnIndex("name"));
                        }
                    }
                }
                
                mCloseCursor(cursor);
                // Subject Title
                if (moServiceAppointment.SubCategory != null && !TextUtils.isEmpty(moServiceAppointment.SubCategory) &&
						!cApplicationData.IsEmptyUUID(UUID.fromString(moServiceAppointment.SubCategory)))
                {
                    // SubCategory is a string id. UUID.fromString above throws
                    // IllegalArgumentException if it is not in UUID form, which aborts the whole
                    // load; the raw string is passed as the query argument.
                    cursor = cDatabaseManager.getInstance().query(
                    		"subject",
                            new String[] { "title" },
                            "subjectid=?",
                            new String[] { moServiceAppointment.SubCategory },
                            null, oContext);
                    
                    if (cursor != null)
                    {
                        if (cursor.getCount() > 0)
                        {
                            cursor.moveToFirst();
                            
                            strSubjectTitle = cursor.getString( 
                                    cursor.getColumnIndex("title"));
                        }
                    }
                }
                
                mCloseCursor(cursor);
                
                // Same rule as for cases: both names give "service - subject", one name gives that
                // name, and neither keeps the "not specified" text.
                if (TextUtils.isEmpty(strServiceName) && TextUtils.isEmpty(strSubjectTitle))
                {
                     JobInfo = strJobInfo;
                }
                else if (TextUtils.isEmpty(strServiceName) && !TextUtils.isEmpty(strSubjectTitle))
                {
                    JobInfo = strSubjectTitle;
                }
                else if (!TextUtils.isEmpty(strServiceName) && TextUtils.isEmpty(strSubjectTitle))
                {
                    JobInfo = strServiceName;
                }
                else 
                {
                    JobInfo = strServiceName + " - " + strSubjectTitle;
                }
            }
        
            //Location
            if (!cApplicationData.IsEmptyUUID(moServiceAppointment.Location))
            {
                cursor = cDatabaseManager.getInstance().query(
                        "inno_location",
                        new String[] { "inno_path" },
                        "inno_locationid=?",
                        new String[] { moServiceAppointment.Location.toString() },
                        null, oContext);

                if (cursor != null)
                {
                    if (cursor.getCount() > 0)
                    {
                        cursor.moveToFirst();
                        
                        String strLocationPath = cursor.getString(
                                cursor.getColumnIndex("inno_path"));
                        if (strLocationPath != null)
                            Location = strLocationPath;
                    }
                }
            }
            mCloseCursor(cursor);
            
            //Status
            if (!cApplicationData.IsEmptyUUID(moServiceAppointment.Statusid))
            {
                cursor = cDatabaseManager.getInstance().query(
                		"inno_status",
                        new String[] { "inno_statusname" },
                        "inno_statusid=?",
                        new String[] { moServiceAppointment.Statusid.toString() },
                        null, oContext);
                
                if (cursor != null)
                {
                    if (cursor.getCount() > 0)
                    {
                        cursor.moveToFirst();
                        
                        String strStatusName = cursor.getString(
                                cursor.getColumnIndex("inno_statusname"));
                        if (strStatusName != null)
                        {
                            Status = strStatusName;
                            StatusId = moServiceAppointment.Statusid;
                        }
                    }
                }
            }
            mCloseCursor(cursor);
        }
        finally
        {
            mCloseCursor(cursor);
        }
    }
    
	/**
	 * Ignores null, so callers can pass the shared cursor variable even when no query ran.
	 */
	private void mCloseCursor(Cursor oCursor)
	{
		if(oCursor != null)
			oCursor.close();
	}
	
	/**
	 * Loads the record with the given id and wraps it in a task item without running
	 * LoadData_InBackground, so the looked-up fields stay empty until the caller runs it. Returns
	 * null for an UNKNOWN type or when the record is not found; exceptions from the record loaders
	 * propagate to the caller.
	 */
	public static cTaskItem Load(final Context oContext,
            final eTaskTypeEnumerator enumTaskType, final UUID oID) throws Exception
	{
		
        if (enumTaskType == eTaskTypeEnumerator.CASE){
            cIncident oIncidentItem = cIncident.Load(oID, oContext);
            if (oIncidentItem != null)
            {
                return new cTaskItem(oIncidentItem);
            }
        }
        
        else if (enumTaskType == eTaskTypeEnumerator.SERVICE)
        {           
                    cServiceappointment oServiceItem = cServiceappointment.Load(oID, oContext);
                if (oServiceItem != null)
                {
                	return new cTaskItem(oServiceItem);
                }
        }
           
     	
     	return null;
 	}
	
	
}
