/*
 * Part of the stand-in for the app's gateway web service (see GatewayServer): the records of one
 * site code, kept in JSON files.
 */
package gateway;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import uk.co.ixnenex.innovise.servicetrac.app.XCrypto;

/**
 * records/&lt;logicalName&gt;.json holds one table: an object from record id to the record's
 * attributes, named as the app's columns. Values: text, numbers, true/false, ids as text, dates
 * as "yyyy-MM-ddTHH:mm:ssZ" (UTC). Each record carries "_changed", the server's change number
 * (milliseconds, always rising); a deleted record stays with "_deleted": true so that devices
 * are told of the delete. The files are read again before each download and upload, so a record
 * edited, added or removed by hand gets a new change number.
 */
class Site {

    /** Columns that go out encrypted as the app's XCrypto reads them */
    private static final Set<String> kENCRYPTED = Set.of("inno_mobilepassword", "inno_confidential");

    final String mCode;
    final File mDir;
    private final File mRecords;
    private final Map<String, Map<String, JSONObject>> mTables = new TreeMap<>();
    private long mLastChange;

    Site(File dir) throws Exception {
        mCode = dir.getName();
        mDir = dir;
        mRecords = new File(dir, "records");
        reload();
    }

    long lastChange() {
        return mLastChange;
    }

    private long nextChange() {
        mLastChange = Math.max(mLastChange + 1, System.currentTimeMillis());
        return mLastChange;
    }

    /** Reads the record files again and stamps what differs from the records held */
    void reload() throws Exception {
        Set<String> names = new HashSet<>(mTables.keySet());
        File[] files = mRecords.listFiles((d, n) -> n.endsWith(".json"));
        for (File f : files == null ? new File[0] : files) {
            names.add(f.getName().substring(0, f.getName().length() - 5));
        }
        for (String name : names) {
            File f = new File(mRecords, name + ".json");
            JSONObject file = f.exists() ? new JSONObject(Files.readString(f.toPath())) : new JSONObject();
            Map<String, JSONObject> held = mTables.get(name);
            boolean first = held == null;
            Map<String, JSONObject> table = new LinkedHashMap<>();
            boolean changed = false;
            for (Iterator<String> it = file.keys(); it.hasNext(); ) {
                String id = it.next();
                JSONObject rec = file.getJSONObject(id);
                JSONObject old = first ? null : held.get(id);
                if (first && rec.has("_changed")) {
                    mLastChange = Math.max(mLastChange, rec.getLong("_changed"));
                } else if (old == null || !canon(old).equals(canon(rec))) {
                    rec.put("_changed", nextChange());
                    changed = true;
                }
                table.put(id, rec);
            }
            if (!first) {
                for (Map.Entry<String, JSONObject> e : held.entrySet()) {
                    if (!table.containsKey(e.getKey())) {
                        JSONObject rec = e.getValue();
                        if (!rec.optBoolean("_deleted")) {
                            rec.put("_deleted", true);
                            rec.put("_changed", nextChange());
                        }
                        table.put(e.getKey(), rec);
                        changed = true;
                    }
                }
            }
            mTables.put(name, table);
            if (changed) {
                write(name);
            }
        }
    }

    private static String canon(JSONObject rec) {
        Map<String, Object> sorted = new TreeMap<>();
        for (Iterator<String> it = rec.keys(); it.hasNext(); ) {
            String key = it.next();
            if (!key.equals("_changed")) {
                sorted.put(key, rec.opt(key));
            }
        }
        return new JSONObject(sorted).toString();
    }

    private void write(String name) throws Exception {
        JSONObject file = new JSONObject();
        for (Map.Entry<String, JSONObject> e : mTables.get(name).entrySet()) {
            file.put(e.getKey(), e.getValue());
        }
        mRecords.mkdirs();
        Files.writeString(new File(mRecords, name + ".json").toPath(), file.toString(2) + "\n");
    }

    private Map<String, JSONObject> table(String name) {
        return mTables.computeIfAbsent(name, n -> new LinkedHashMap<>());
    }

    /** The device record whose inno_mobiledevicenumber is the device id, or null */
    JSONObject device(String deviceId) {
        for (JSONObject rec : table("inno_mobiledevice").values()) {
            if (!rec.optBoolean("_deleted") && rec.optString("inno_mobiledevicenumber").equalsIgnoreCase(deviceId)) {
                return rec;
            }
        }
        return null;
    }

    /** inno_deviceprofileuniqueid of the device's profile, which names its configuration elements */
    String deviceProfileId(JSONObject device) {
        JSONObject profile = table("inno_deviceprofile").get(device.optString("inno_deviceprofile"));
        return profile == null || profile.isNull("inno_deviceprofileuniqueid") ? null : profile.optString("inno_deviceprofileuniqueid");
    }

    /**
     * Download items of the records changed after the change number, deletes included, oldest
     * first: {"entity": {"id", "logicalName", "attributes"}}, with "delete": true for a delete
     * (as cDatabaseManager.ProcessSyncDownloads reads them).
     */
    JSONArray changesSince(long since) throws Exception {
        List<JSONObject> items = new ArrayList<>();
        for (Map.Entry<String, Map<String, JSONObject>> t : mTables.entrySet()) {
            for (Map.Entry<String, JSONObject> r : t.getValue().entrySet()) {
                JSONObject rec = r.getValue();
                if (rec.optLong("_changed") > since) {
                    JSONObject attributes = new JSONObject();
                    for (Iterator<String> it = rec.keys(); it.hasNext(); ) {
                        String key = it.next();
                        if (!key.startsWith("_")) {
                            attributes.put(key, outValue(key, rec.opt(key)));
                        }
                    }
                    JSONObject entity = new JSONObject().put("id", r.getKey()).put("logicalName", t.getKey()).put("attributes", attributes);
                    JSONObject item = new JSONObject().put("entity", entity).put("_changed", rec.optLong("_changed"));
                    items.add(rec.optBoolean("_deleted") ? item.put("delete", true) : item);
                }
            }
        }
        items.sort(Comparator.comparingLong(o -> o.optLong("_changed")));
        JSONArray result = new JSONArray();
        for (JSONObject item : items) {
            item.remove("_changed");
            result.put(item);
        }
        return result;
    }

    private static Object outValue(String key, Object value) {
        return kENCRYPTED.contains(key) && value instanceof String ? encrypt((String) value) : value;
    }

    private static boolean isDate(Object value) {
        return value instanceof String && ((String) value).matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d(\\.\\d+)?Z");
    }

    /** A zip holding one entry, a SQLite database of every live record, as the app's tables keep them */
    byte[] fullDatabase() throws Exception {
        File db = File.createTempFile("LocalDB", ".db");
        try {
            try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db.getPath())) {
                c.setAutoCommit(false);
                for (Map.Entry<String, Map<String, JSONObject>> t : mTables.entrySet()) {
                    String key = t.getKey().equals("attachments") ? "AnnotationID" : "LocalId";
                    Map<String, String> columns = new LinkedHashMap<>();
                    List<Map.Entry<String, JSONObject>> rows = new ArrayList<>();
                    for (Map.Entry<String, JSONObject> r : t.getValue().entrySet()) {
                        if (r.getValue().optBoolean("_deleted")) {
                            continue;
                        }
                        rows.add(r);
                        for (Iterator<String> it = r.getValue().keys(); it.hasNext(); ) {
                            String col = it.next();
                            if (!col.startsWith("_") && !col.equals(key) && columns.get(col) == null) {
                                columns.put(col, sqlType(r.getValue().opt(col)));
                            }
                        }
                    }
                    if (rows.isEmpty()) {
                        continue;
                    }
                    StringBuilder create = new StringBuilder("CREATE TABLE \"" + t.getKey() + "\" (\"" + key + "\" VARCHAR(36) PRIMARY KEY");
                    StringBuilder insert = new StringBuilder("INSERT INTO \"" + t.getKey() + "\" (\"" + key + "\"");
                    for (Map.Entry<String, String> col : columns.entrySet()) {
                        create.append(", \"").append(col.getKey()).append("\" ").append(col.getValue() == null ? "TEXT" : col.getValue());
                        insert.append(", \"").append(col.getKey()).append("\"");
                    }
                    insert.append(") VALUES (?").append(", ?".repeat(columns.size())).append(")");
                    c.createStatement().execute(create.append(")").toString());
                    try (PreparedStatement ps = c.prepareStatement(insert.toString())) {
                        for (Map.Entry<String, JSONObject> r : rows) {
                            ps.setString(1, r.getKey());
                            int i = 2;
                            for (String col : columns.keySet()) {
                                ps.setObject(i++, sqlValue(col, r.getValue().opt(col)));
                            }
                            ps.executeUpdate();
                        }
                    }
                }
                c.commit();
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                zip.putNextEntry(new ZipEntry("LocalDB"));
                zip.write(Files.readAllBytes(db.toPath()));
                zip.closeEntry();
            }
            return bytes.toByteArray();
        } finally {
            db.delete();
        }
    }

    private static String sqlType(Object value) {
        if (value == null || value == JSONObject.NULL) {
            return null;
        } else if (value instanceof Boolean || isDate(value)) {
            return "NUMERIC";
        } else if (value instanceof Integer || value instanceof Long) {
            return "INTEGER";
        } else if (value instanceof Number) {
            return "REAL";
        }
        return ((String) value).matches("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}") ? "VARCHAR(36)" : "TEXT";
    }

    /** Booleans as 1/0 and dates as "yyyy-MM-dd HH:mm:ss" UTC, as the app stores them */
    private static Object sqlValue(String col, Object value) {
        if (value == null || value == JSONObject.NULL) {
            return null;
        } else if (value instanceof Boolean) {
            return (Boolean) value ? 1 : 0;
        } else if (isDate(value)) {
            return ((String) value).substring(0, 19).replace('T', ' ');
        }
        return outValue(col, value);
    }

    /**
     * Applies an upload zip as cDatabaseManager.BuildUploadZIP writes it: operations.json, an
     * array of operations as the app's operation_queue template serializes them, applied in
     * order (any .json entry is read, an array or a single operation); every other entry is a
     * file (attachments/FILE: a photo, a signature) and is kept under attachments/.
     */
    void applyUpload(byte[] zip) throws Exception {
        reload();
        List<JSONObject> operations = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new java.io.ByteArrayInputStream(zip))) {
            for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                if (e.isDirectory()) {
                    continue;
                }
                byte[] data = in.readAllBytes();
                String name = e.getName().substring(e.getName().lastIndexOf('/') + 1);
                if (name.toLowerCase().endsWith(".json")) {
                    collect(new JSONTokener(new String(data, StandardCharsets.UTF_8)).nextValue(), operations);
                } else {
                    File file = new File(mDir, "attachments/" + name);
                    file.getParentFile().mkdirs();
                    Files.write(file.toPath(), data);
                }
            }
        }
        Set<String> changed = new HashSet<>();
        for (JSONObject op : operations) {
            Object content = op.has("content") ? op.get("content") : op;
            if (content instanceof String) {
                content = new JSONTokener((String) content).nextValue();
            }
            if (!(content instanceof JSONObject)) {
                continue;
            }
            JSONObject c = (JSONObject) content;
            String name;
            String id;
            JSONObject attributes;
            if (c.has("logicalName")) {
                name = c.getString("logicalName");
                id = c.optString("id", op.optString("entityId"));
                attributes = c.optJSONObject("attributes") == null ? new JSONObject() : c.getJSONObject("attributes");
            } else {
                // an attachment: {"$type":"attachments, ss", "AnnotationID": ..., ...}
                name = "attachments";
                id = c.optString("AnnotationID", op.optString("entityId"));
                attributes = c;
            }
            if (name.isEmpty() || id.isEmpty() || name.startsWith("tbl_")) {
                continue;
            }
            int type = op.optInt("type", 1);
            Map<String, JSONObject> table = table(name);
            JSONObject rec = table.get(id);
            if (type == 2 || type == 5) {
                if (rec == null || rec.optBoolean("_deleted")) {
                    continue;
                }
                rec.put("_deleted", true);
            } else {
                if (rec == null || rec.optBoolean("_deleted")) {
                    rec = new JSONObject();
                    table.put(id, rec);
                }
                for (Iterator<String> it = attributes.keys(); it.hasNext(); ) {
                    String key = it.next();
                    if (!key.startsWith("$")) {
                        rec.put(key, inValue(key, attributes.get(key)));
                    }
                }
            }
            rec.put("_changed", nextChange());
            changed.add(name);
            // the server gives a job the status (and its notes) of the status record sent with it
            String job = name.equals("inno_casestatus") ? "incident" : name.equals("inno_serviceactivitystatus") ? "serviceappointment" : null;
            JSONObject jobRec = job == null || rec.optBoolean("_deleted") ? null
                    : table(job).get(rec.optString(job.equals("incident") ? "inno_caseid" : "inno_serviceactivityid"));
            if (jobRec != null) {
                jobRec.put("inno_statusid", rec.opt("inno_statusid")).put("inno_statusnotes", rec.isNull("inno_statusnotes") ? JSONObject.NULL : rec.get("inno_statusnotes"));
                jobRec.put("_changed", nextChange());
                changed.add(job);
            }
        }
        for (String name : changed) {
            write(name);
        }
    }

    private static void collect(Object json, List<JSONObject> operations) throws Exception {
        if (json instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                collect(((JSONArray) json).get(i), operations);
            }
        } else if (json instanceof JSONObject) {
            operations.add((JSONObject) json);
        }
    }

    /** Typed values (references, option sets, collections) become plain values */
    private static Object inValue(String key, Object value) throws Exception {
        if (value instanceof JSONObject) {
            JSONObject o = (JSONObject) value;
            String type = o.optString("$type");
            if (type.startsWith("XRM.EntityReference")) {
                return o.opt("id") == null ? JSONObject.NULL : o.get("id");
            } else if (type.startsWith("XRM.OptionSetValue")) {
                return o.opt("value") == null ? JSONObject.NULL : o.get("value");
            } else if (type.startsWith("XRM.EntityCollection")) {
                Object entities = o.opt("entities");
                if (entities instanceof JSONObject) {
                    entities = ((JSONObject) entities).opt("$values");
                }
                StringBuilder ids = new StringBuilder();
                if (entities instanceof JSONArray) {
                    for (int i = 0; i < ((JSONArray) entities).length(); i++) {
                        JSONObject e = ((JSONArray) entities).optJSONObject(i);
                        if (e != null && e.has("id")) {
                            ids.append(ids.length() > 0 ? "|" : "").append(e.getString("id"));
                        }
                    }
                }
                return ids.length() > 0 ? ids.toString() : JSONObject.NULL;
            }
            return o.toString();
        }
        if (kENCRYPTED.contains(key) && value instanceof String) {
            try {
                return decrypt((String) value);
            } catch (Exception notEncrypted) {
                return value;
            }
        }
        return value;
    }

    /** Base64 of a random 16-byte IV and the AES/CBC/PKCS5Padding cipher text, with XCrypto's key */
    static String encrypt(String text) {
        try {
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Base64.getDecoder().decode(XCrypto.kKEY), "AES"), new IvParameterSpec(iv));
            byte[] sealed = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[16 + sealed.length];
            System.arraycopy(iv, 0, out, 0, 16);
            System.arraycopy(sealed, 0, out, 16, sealed.length);
            return Base64.getEncoder().encodeToString(out);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String decrypt(String text) throws Exception {
        byte[] data = Base64.getMimeDecoder().decode(text);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Base64.getDecoder().decode(XCrypto.kKEY), "AES"), new IvParameterSpec(data, 0, 16));
        return new String(cipher.doFinal(data, 16, data.length - 16), StandardCharsets.UTF_8);
    }
}
