/*
 * Extends the audit location schedule database entity so that each save remembers the row as it
 * was stored before, and so the item can be written out as JSON attributes. SaveToDatabase loads
 * the stored row with the same id into moPristineCopy and then lets the base class write.
 * EntityAttributesJSON later compares each field against that copy, so it appends only changed
 * attributes unless a full dump is requested. The static Load fetches an item by local id through
 * the shared database manager.
 */
package uk.co.ixnenex.innovise.servicetrac.processclasses;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.ParseException;
import java.util.UUID;

import uk.co.ixnenex.innovise.servicetrac.database.cAuditlocationschedule;
import uk.co.ixnenex.innovise.servicetrac.database.cDatabaseManager;
import uk.co.ixnenex.innovise.servicetrac.sync.eSyncOperationType;

/**
 * Audit location schedule of a location, holding its audit and warning dates.
 */
public class cAuditlocationscheduleItem extends cAuditlocationschedule {

  /**
   * Snapshot of the stored row taken just before the last save. It is null when no save has run
   * yet, or when no stored row with this id was found; in that case EntityAttributesJSON writes
   * every attribute.
   */
  private cAuditlocationscheduleItem moPristineCopy = null;

  public cAuditlocationscheduleItem() {

  }

  /**
   * Builds the item from the cursor's current row. The base constructor reads the columns and may
   * throw ParseException.
   */
  public cAuditlocationscheduleItem(Cursor oCursor) throws ParseException {
    super(oCursor);
  }

  @Override
  protected eSyncOperationType SaveToDatabase(SQLiteDatabase oDatabase) throws ParseException {
    // The snapshot must be loaded before super.SaveToDatabase writes. Otherwise it would already
    // hold the new values, and every field would compare as unchanged.
    cAuditlocationscheduleItem oPristine = new cAuditlocationscheduleItem();
    if (oPristine.LoadFromDatabase(this.getAuditlocationscheduleid(), oDatabase)) {
      this.moPristineCopy = oPristine;
    } else {
      // Clears any snapshot left from an earlier save, so a record with no stored row is treated
      // as wholly new.
      this.moPristineCopy = null;
    }
    // The base class performs the write and chooses the sync operation type that is returned.
    return super.SaveToDatabase(oDatabase);
  }

  /**
   * Appends one JSON attribute per field to sbJSON. With blnFull false and a snapshot present, a
   * field is written only when mEqual reports that it differs from the snapshot. For example, if
   * only Name changed from "A" to "B", just inno_name is appended. Null values go through
   * mJsonFormatAttrNULL rather than being skipped.
   */
  @Override
  public void EntityAttributesJSON(StringBuilder sbJSON, boolean blnFull, int intMajorVersion, int intMinorVersion) {
    // inno_auditfrequency is sent only when the major version is below 16. From 16 on it is left
    // out, even in a full dump.
    if (intMajorVersion < 16) {
      if (!blnFull) {
        if (this.moPristineCopy == null || !mEqual(this.moPristineCopy.Auditfrequency, this.Auditfrequency)) {
          mJsonFormatNumberAttr(sbJSON, "inno_auditfrequency", String.valueOf(this.Auditfrequency));
        }
      } else {
        mJsonFormatNumberAttr(sbJSON, "inno_auditfrequency", String.valueOf(this.Auditfrequency));
      }
    }
    if (blnFull || this.moPristineCopy == null || !mEqual(this.moPristineCopy.Auditinterval, this.Auditinterval)) {
      if (this.Auditinterval == null) {
        mJsonFormatAttrNULL(sbJSON, "inno_auditinterval");
      } else {
        mJsonFormatNumberAttr(sbJSON, "inno_auditinterval", String.valueOf(this.Auditinterval.getEnumID()));
      }
    }
    if (blnFull || this.moPristineCopy == null || !mEqual(this.moPristineCopy.Auditlocationschedule_locationid, this.Auditlocationschedule_locationid)) {
      if (this.Auditlocationschedule_locationid == null) {
        mJsonFormatAttrNULL(sbJSON, "inno_auditlocationschedule_locationid");
      } else {
        // Lookup fields are written as entity references that name their target entity type, here
        // inno_location.
        mJsonFormatEntityRef(sbJSON, "inno_auditlocationschedule_locationid", this.Auditlocationschedule_locationid.toString(), "inno_location");
      }
    }
    // A null id is written as a fixed string through mJsonFormatAttr, not through
    // mJsonFormatAttrNULL like the other null branches.
    if (blnFull || this.moPristineCopy == null || !mEqual(this.moPristineCopy.getAuditlocationscheduleid(), this.getAuditlocationscheduleid())) {
      if (this.getAuditlocationscheduleid() == null) {
        mJsonFormatAttr(sbJSON, "inno_auditlocationscheduleid", "00000000-0000-0000-0000-000000000000");
      } else {
        mJsonFormatAttr(sbJSON, "inno_auditlocationscheduleid", this.getAuditlocationscheduleid().toString());
      }
    }
    if (blnFull || this.moPristineCopy == null || !mEqual(this.moPristineCopy.Lastauditdate, this.Lastauditdate)) {
      if (this.Lastauditdate == null) {
        mJsonFormatAttrNULL(sbJSON, "inno_lastauditdate");
      } else {
        // Dates are converted with mDateToStringISO_Z and then written as string attributes.
        mJsonFormatAttr(sbJSON, "inno_lastauditdate", mDateToStringISO_Z(this.Lastauditdate));
      }
    }
    if (blnFull || this.moPristineCopy == null || !mEqual(this.moPristineCopy.Locationschedule_questionsetid, this.Locationschedule_questionsetid)) {
      if (this.Locationschedule_questionsetid == null) {
        mJsonFormatAttrNULL(sbJSON, "inno_locationschedule_questionsetid");
      } else {
        mJsonFormatEntityRef(sbJSON, "inno_locationschedule_questionsetid", this.Locationschedule_questionsetid.toString(), "inno_questionset");
      }
    }
    if (blnFull || this.moPristineCopy == null || !mEqual(this.moPristineCopy.Name, this.Name)) {
      if (this.Name == null) {
        mJsonFormatAttrNULL(sbJSON, "inno_name");
      } else {
        mJsonFormatAttr(sbJSON, "inno_name", this.Name);
      }
    }
    if (blnFull || this.moPristineCopy == null || !mEqual(this.moPristineCopy.Nextauditdate, this.Nextauditdate)) {
      if (this.Nextauditdate == null) {
        mJsonFormatAttrNULL(sbJSON, "inno_nextauditdate");
      } else {
        mJsonFormatAttr(sbJSON, "inno_nextauditdate", mDateToStringISO_Z(this.Nextauditdate));
      }
    }
    if (blnFull || this.moPristineCopy == null || !mEqual(this.moPristineCopy.Overriddencreatedon, this.Overriddencreatedon)) {
      if (this.Overriddencreatedon == null) {
        mJsonFormatAttrNULL(sbJSON, "overriddencreatedon");
      } else {
        mJsonFormatAttr(sbJSON, "overriddencreatedon", mDateToStringISO_Z(this.Overriddencreatedon));
      }
    }
    if (blnFull || this.moPristineCopy == null || !mEqual(this.moPristineCopy.Ownerid, this.Ownerid)) {
      if (this.Ownerid == null) {
        mJsonFormatAttrNULL(sbJSON, "ownerid");
      } else {
        // Ownerid is written as a plain string attribute, not as an entity reference like
        // Owningteam below.
        mJsonFormatAttr(sbJSON, "ownerid", this.Ownerid.toString());
      }
    }
    if (blnFull || this.moPristineCopy == null || !mEqual(this.moPristineCopy.Owningteam, this.Owningteam)) {
      if (this.Owningteam == null) {
        mJsonFormatAttrNULL(sbJSON, "owningteam");
      } else {
        mJsonFormatEntityRef(sbJSON, "owningteam", this.Owningteam.toString(), "team");
      }
    }
    if (blnFull || this.moPristineCopy == null || !mEqual(this.moPristineCopy.Repeatpatternid, this.Repeatpatternid)) {
      if (this.Repeatpatternid == null) {
        mJsonFormatAttrNULL(sbJSON, "inno_repeatpatternid");
      } else {
        mJsonFormatEntityRef(sbJSON, "inno_repeatpatternid", this.Repeatpatternid.toString(), "inno_repeatpattern");
      }
    }
    if (blnFull || this.moPristineCopy == null || !mEqual(this.moPristineCopy.Startdate, this.Startdate)) {
      if (this.Startdate == null) {
        mJsonFormatAttrNULL(sbJSON, "inno_startdate");
      } else {
        mJsonFormatAttr(sbJSON, "inno_startdate", mDateToStringISO_Z(this.Startdate));
      }
    }
    if (blnFull || this.moPristineCopy == null || !mEqual(this.moPristineCopy.Statecode, this.Statecode)) {
      if (this.Statecode == null) {
        mJsonFormatAttrNULL(sbJSON, "statecode");
      } else {
        // Option-set fields send the numeric id from getEnumID, not the enum itself.
        mJsonFormatNumberAttr(sbJSON, "statecode", String.valueOf(this.Statecode.getEnumID()));
      }
    }
    if (blnFull || this.moPristineCopy == null || !mEqual(this.moPristineCopy.Status, this.Status)) {
      if (this.Status == null) {
        mJsonFormatAttrNULL(sbJSON, "inno_status");
      } else {
        mJsonFormatNumberAttr(sbJSON, "inno_status", String.valueOf(this.Status.getEnumID()));
      }
    }
    if (blnFull || this.moPristineCopy == null || !mEqual(this.moPristineCopy.Statuscode, this.Statuscode)) {
      if (this.Statuscode == null) {
        mJsonFormatAttrNULL(sbJSON, "statuscode");
      } else {
        mJsonFormatNumberAttr(sbJSON, "statuscode", String.valueOf(this.Statuscode.getEnumID()));
      }
    }
    // Usedefaultschedule has no null branch; its value goes straight through String.valueOf as a
    // number attribute.
    if (blnFull || this.moPristineCopy == null || !mEqual(this.moPristineCopy.Usedefaultschedule, this.Usedefaultschedule)) {
      mJsonFormatNumberAttr(sbJSON, "inno_usedefaultschedule", String.valueOf(this.Usedefaultschedule));
    }
    if (blnFull || this.moPristineCopy == null || !mEqual(this.moPristineCopy.Warningfrequency, this.Warningfrequency)) {
      // Warningfrequency, like Usedefaultschedule, is written as a number attribute with no null
      // branch.
      mJsonFormatNumberAttr(sbJSON, "inno_warningfrequency", String.valueOf(this.Warningfrequency));
    }
    if (blnFull || this.moPristineCopy == null || !mEqual(this.moPristineCopy.Warninginterval, this.Warninginterval)) {
      if (this.Warninginterval == null) {
        mJsonFormatAttrNULL(sbJSON, "inno_warninginterval");
      } else {
        mJsonFormatNumberAttr(sbJSON, "inno_warninginterval", String.valueOf(this.Warninginterval.getEnumID()));
      }
    }
    if (blnFull || this.moPristineCopy == null || !mEqual(this.moPristineCopy.Warningrepeatpatternid, this.Warningrepeatpatternid)) {
      if (this.Warningrepeatpatternid == null) {
        mJsonFormatAttrNULL(sbJSON, "inno_warningrepeatpatternid");
      } else {
        // The warning repeat pattern points at the same inno_repeatpattern entity type as
        // Repeatpatternid. It is compared and written separately.
        mJsonFormatEntityRef(sbJSON, "inno_warningrepeatpatternid", this.Warningrepeatpatternid.toString(), "inno_repeatpattern");
      }
    }
    if (blnFull || this.moPristineCopy == null || !mEqual(this.moPristineCopy.Warningstartdate, this.Warningstartdate)) {
      if (this.Warningstartdate == null) {
        mJsonFormatAttrNULL(sbJSON, "inno_warningstartdate");
      } else {
        mJsonFormatAttr(sbJSON, "inno_warningstartdate", mDateToStringISO_Z(this.Warningstartdate));
      }
    }
  }

  /**
   * Loads the entity with the given local id as this specific entity type
   * @return requested entity object
   */
  public static cAuditlocationscheduleItem Load(UUID guidLocalId, Context oContext) throws Exception {
    // A new empty item is passed to the manager, and the result is cast back to this class. The
    // manager must therefore return a cAuditlocationscheduleItem, or the cast throws
    // ClassCastException.
    cDatabaseManager oDatabaseManager = cDatabaseManager.getInstance();
    return (cAuditlocationscheduleItem)oDatabaseManager.Load(guidLocalId, new cAuditlocationscheduleItem(), oContext);
  }
}
