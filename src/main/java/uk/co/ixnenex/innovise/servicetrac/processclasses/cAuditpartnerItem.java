package uk.co.ixnenex.innovise.servicetrac.processclasses;

import android.database.Cursor;

import java.text.ParseException;

import uk.co.ixnenex.innovise.servicetrac.database.cAuditpartner;

/**
 * Audit partner entity item
 */
public class cAuditpartnerItem extends cAuditpartner {
  public cAuditpartnerItem() {

  }

  public cAuditpartnerItem(Cursor oCursor) throws ParseException {
    super(oCursor);
  }
  /**
   * Flag telling whether a signature is present
   */
  public boolean HasSignature = false;

  // the name as entered by the user; empty when it matches Name
  private String mstrEnteredName = "";

  /**
   * Sets the entered name; stored as empty when null or equal to Name, ignoring case
   */
  public void setEnteredName(String strName) {
    if (strName == null) {
      this.mstrEnteredName = "";
    } else if (this.Name.equalsIgnoreCase(strName)) {
      this.mstrEnteredName = "";
    } else {
      this.mstrEnteredName = strName;
    }
  }

  /**
   * Gets the entered name
   */
  public String getEnteredName() {
    return this.mstrEnteredName;
  }
}
