package uk.co.ixnenex.innovise.servicetrac.processclasses;

import android.content.Context;
import android.database.Cursor;
import android.text.Html;
import android.text.Spanned;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.UUID;

import uk.co.ixnenex.innovise.servicetrac.database.aDatabaseTable;
import uk.co.ixnenex.innovise.servicetrac.database.cDatabaseManager;
import uk.co.ixnenex.innovise.servicetrac.database.cLocation;
import uk.co.ixnenex.innovise.servicetrac.database.cLocationStatistic;
import uk.co.ixnenex.innovise.servicetrac.database.cLocationteamstatus;
import uk.co.ixnenex.innovise.servicetrac.database.cTag;
import uk.co.ixnenex.innovise.servicetrac.database.cUserlocation;

public class cSite
        extends   cLocation {

    //  Attributes

    /** The children of the site    */
    public ArrayList<cSite> Children=new ArrayList<>();

    public cUserlocation UserLocation=null;
    public cLocationteamstatus LocationTeamStatus=null;
    public cTag Tag;

    public cLocationStatistic SampleAuditStats;

    public boolean HasQuestionResults=false;

    public boolean IsAuditable=false;
    public boolean HasActiveHelpDeskCases=false;
    public boolean HasActiveHelpDeskSA=false;
    public boolean ChildrenHaveActiveHelpDeskCases=false;
    public boolean ChildrenHaveActiveHelpDeskSA=false;


    public boolean IsSelectable=true;

    //========================================================================================================================
    //                                                                                                           Constructors
    //========================================================================================================================
    /** Constructor: default constructor for the class   */
    public cSite () {
        super();
    }

    /** Constructor: constructor for the class using a cursor to populate the value.   */
    public cSite (Cursor oCursor) throws ParseException {
        super(oCursor);
    }
    /**
     * Containment is a prefix test on Internalpath: "A/B/C" is a child of "A/B", but a site is
     * never its own child. A null Internalpath on the possible child throws.
     */
    public static boolean isChild(cSite oSitePossibleChild,cSite oSite){
        boolean ret = false;

        if(oSite!=null && oSitePossibleChild !=null) {
            String oSitePossibleChildInternalPath = oSitePossibleChild.Internalpath;
            String oSiteInternalPath = oSite.Internalpath;
            // The test is plain text, so a path like "A/B2" would also count as under "A/B" unless
            // stored paths end with a separator.
            ret = oSitePossibleChildInternalPath.startsWith(oSiteInternalPath) && !oSitePossibleChildInternalPath.equals(oSiteInternalPath);
        }
        return ret;
    }
    public static cSite Load(UUID guidLocalId,Context oContext) throws Exception {
        return (cSite)cDatabaseManager.getInstance().Load(guidLocalId,new cSite(),oContext);
    }
    public static cSite LoadWithTeamStatus(UUID guidLocalId,UUID moSelectedTeamId,Context oContext) throws Exception {
        Cursor oCsrSettings = null;
        // The site is loaded before the try, so a failed load propagates with no cursor open.
        cSite site = cSite.Load(guidLocalId, oContext);//load the item
        try{
            if (site != null) {
                // The IN clause binds a single parameter, so only this site's location id is
                // matched despite the list syntax.
                oCsrSettings= cDatabaseManager.getInstance()
                        .query("inno_locationteamstatus",
                                null,
                                "ownerid"+"=?"+//field name
                                        " AND "+"statecode"+"=?"+ //state
                                        " AND "+"inno_locationteamstatus_locationid"+" IN (?) ",//in list of locationids
                                new String[]{moSelectedTeamId.toString(),//filter id
                                        eStatecodeEnumerator.ACTIVE.getEnumIdAsString(),//item active
                                        site.getLocationid().toString()},//in the list(can be multiple so use string join techniques)
                                "inno_descendantoverduedate",oContext);
                //query the location team statuses of the selected team,
                //ordered by descendant overdue date
                if(oCsrSettings!=null && oCsrSettings.getCount()>0) {
                    //if there exists some location team status under the
                    //currently selected location team associated with it
                    //then interate over the entries and find the one
                    //with the current site itself in the list
                    UUID overalllocationid_of_last_status = aDatabaseTable.kEMPTY_UUID;
                    //initialize the overalllocationid for the last location
                    oCsrSettings.moveToFirst();
                    //move to the 1st element in the list
                    while(!oCsrSettings.isAfterLast()){
                        // Rows arrive ordered by inno_descendantoverduedate, so the first row
                        // matching the site is the one with the earliest date and becomes the
                        // status.
                        cLocationteamstatus oLocationTeamStatus = new cLocationteamstatus(oCsrSettings);
                        //skip the elements with an empty locationid or the same locationid as the last one checked
                        if(overalllocationid_of_last_status.equals(oLocationTeamStatus.Locationteamstatus_locationid)){
                            oCsrSettings.moveToNext();
                            continue;
                        }
                        if(site.getLocationid().equals(oLocationTeamStatus.Locationteamstatus_locationid)){
                            //it is the location you are looking for so load into
                            //the location object itself and break the loop
                            site.LocationTeamStatus = oLocationTeamStatus;
                            // Breaking leaves the cursor open here; the finally block closes it.
                            break;
                        } else{
                            //update the overall location id of the last location team status iterated over
                            overalllocationid_of_last_status = oLocationTeamStatus.Locationteamstatus_locationid;
                        }
                        oCsrSettings.moveToNext();
                    }
                    oCsrSettings.close();
                }
            }
        } finally {
            if(oCsrSettings!=null) {
                oCsrSettings.close();
            }
        }
        //returns the site
        return site;
    }
    /**
     * The Spanned is built once from Path and cached, so later changes to Path are not reflected.
     */
    public Spanned getFormattedPath(){
        if(formattedPath==null){
            formattedPath = getFormattedPath(Path);
        }
        return formattedPath;
    }

    private Spanned formattedPath;

    public static String getHTMLFormattedPath(String opath){
        opath=opath==null?"":opath;//get the actual path itself
        // Segments are split on " > " with surrounding spaces; a path with no separator yields one
        // segment, and a null or empty path yields one empty segment, giving "<B></B>".
        String[] path = opath.split(" > ");
        // Only the last segment is bolded and the text is not escaped, so any markup already in
        // segment names is passed to the HTML parser as is.
        String htmlwrappedlocation = String.format("<B>%s</B>",path[path.length-1]);//make the last item bold i.e. present item
        path[path.length-1]=htmlwrappedlocation;
        return String.join(" > ",path);
    }
    public static Spanned getFormattedPath(String opath){
        opath=opath==null?"":opath;//get the actual path itself
        // This overload of fromHtml, with a flags argument, exists only from API level
        // 24.
        return Html.fromHtml(getHTMLFormattedPath(opath), Html.FROM_HTML_MODE_LEGACY);
    }
}
