/*
 * Extends the key ring record with four optional extra columns, which it reads from a cursor after
 * the base class reads its own.
 */
package uk.co.ixnenex.innovise.servicetrac.processclasses;

import android.database.Cursor;

import java.text.ParseException;

import uk.co.ixnenex.innovise.servicetrac.database.cKeyRing;

public class cKeyRingItem extends cKeyRing {

	public final static String kNAME_OF_COL_KeyCaseName = "KeyCaseName";
	public final static String kNAME_OF_COL_NumberOfKeys = "NumberOfKeys";
	public final static String kNAME_OF_COL_KeyUsageLogId = "KeyUsageLogId";
	public final static String kNAME_OF_COL_SkipReason = "SkipReason";

	public String KeyCaseName = null;
	public int NumberOfKeys = 0;
	public String KeyUsageLogId = null;
	public String SkipReason = null;

	public cKeyRingItem() {
	}

	/**
	 * Calls the no-argument constructor first, then fills every field from the cursor's current
	 * row.
	 */
	public cKeyRingItem(Cursor oCursor) throws ParseException {
		this();	LoadFromCursor(oCursor);
	}
	
	/**
	 * Each extra column is optional. If the cursor lacks the column or holds SQL NULL, the field
	 * is reset to its default (null, or 0 for NumberOfKeys), so reusing an object for another row
	 * never leaves a stale value.
	 */
	@Override
	public void LoadFromCursor(Cursor oCursor) throws ParseException {
		super.LoadFromCursor(oCursor);
		
		if (oCursor.getColumnIndex(kNAME_OF_COL_KeyCaseName) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_KeyCaseName)))
			KeyCaseName = oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_KeyCaseName));
		else
			KeyCaseName = null;

		// The count is read as text and parsed, so "3" gives 3 and a non-numeric value throws
		// NumberFormatException.
		if (oCursor.getColumnIndex(kNAME_OF_COL_NumberOfKeys) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_NumberOfKeys)))
			NumberOfKeys = Integer.parseInt(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_NumberOfKeys)));
		else
			NumberOfKeys = 0;

		if (oCursor.getColumnIndex(kNAME_OF_COL_KeyUsageLogId) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_KeyUsageLogId)))
			KeyUsageLogId = oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_KeyUsageLogId));
		else
			KeyUsageLogId = null;

		if (oCursor.getColumnIndex(kNAME_OF_COL_SkipReason) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_SkipReason)))
			SkipReason = oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_SkipReason));
		else
			SkipReason = null;
	}
}
