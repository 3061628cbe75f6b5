package uk.co.ixnenex.innovise.servicetrac;

import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;

/** The site's records at the gateway stand-in (records/TABLE.json), as its administrator reads and edits them */
class GatewayRecords {

    /** The table: record id to record (none while its file is missing or being written) */
    static JSONObject table(String strTable) {
        // Any read error, such as half-written JSON, gives an empty table, so callers that poll
        // simply look again.
        try {
            return mRead(strTable);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    private static JSONObject mRead(String strTable) throws Exception {
        File fleTable = AppHost.gatewayFile("records/" + strTable + ".json");
        // A table with no file is empty.
        return fleTable.exists() ? new JSONObject(new String(Files.readAllBytes(fleTable.toPath()), StandardCharsets.UTF_8)) : new JSONObject();
    }

    /** Adds the record, or sets these of its fields */
    static void put(String strTable, String strId, JSONObject oFields) throws Exception {
        JSONObject oTable = mRead(strTable);
        // An existing record is changed in place; fields not named keep their values.
        JSONObject oRecord = oTable.optJSONObject(strId) == null ? new JSONObject() : oTable.getJSONObject(strId);
        for (Iterator<String> it = oFields.keys(); it.hasNext(); ) {
            String strKey = it.next();
            oRecord.put(strKey, oFields.get(strKey));
        }
        oTable.put(strId, oRecord);
        // The whole table is rewritten, indented by two spaces.
        Files.write(AppHost.gatewayFile("records/" + strTable + ".json").toPath(), oTable.toString(2).getBytes(StandardCharsets.UTF_8));
    }
}
