/*
 * Stores rules that link a beacon code to a program's content for a start/end time window, and
 * reads them back through ORMLite. Each static query method borrows the shared DatabaseHelper and
 * builds a query on the rule DAO. If the helper is missing or the query throws, it returns an
 * empty list rather than null, and it releases the helper in every case. Per-rule settings arrive
 * as one JSON string in fieldsString. getFieldsDictionary parses that string on first use, and
 * dayCaps, freqCaps, rawUserTags and userTags each derive and cache their own value from the
 * parsed dictionary. ruleTagMatchesUserTag is a standalone static test of one rule tag against one
 * user tag.
 */
package com.aldavio.sdk.core.objects;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;
import com.aldavio.sdk.core.internal.db.DatabaseHelper;
import com.aldavio.sdk.core.internal.util.Log;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance maps to one row of the activationRule table. Only members marked as database
 * fields are stored; the other fields are per-instance caches rebuilt from fieldsString.
 */
@DatabaseTable(tableName = SignalActivationRule.TABLE_NAME)
public class SignalActivationRule {

    /**
     * These are key names for entries inside the fields dictionary. None of them is read in this
     * class, which looks up only DAY_CAPS, FREQ_CAP and USER_TAGS.
     */
    public static final String FIELD_NOTIFICATION_TEXT = "NOTIFICATION_TEXT";
    public static final String FIELD_TITLE = "TITLE";
    public static final String FIELD_SUBTITLE = "SUBTITLE";
    public static final String FIELD_HEADER = "HEADER";
    public static final String FIELD_URL = "URL";
    public static final String FIELD_BG_IMAGE = "BG_IMAGE";
    public static final String FIELD_B1_TEXT = "B1_TEXT";
    public static final String FIELD_B1_URL = "B1_URL";
    public static final String FIELD_B2_TEXT = "B2_TEXT";
    public static final String FIELD_B2_URL = "B2_URL";
    public static final String FIELD_TTA = "TTA";
    public static final String FIELD_TTL = "TTL";
    public static final String FIELD_BG_COLOR = "BG_COLOR";
    public static final String FIELD_BG_COLOR_2 = "BG_COLOR_2";
    public static final String FIELD_FG_COLOR = "FG_COLOR";
    public static final String FIELD_AUTO_ENGAGE = "AUTO_ENGAGE";
    public static final String FIELD_HIDE_TITLES = "HIDE_TITLES";
    public static final String FIELD_PICTURE = "PICTURE";
    public static final String FIELD_TYPE = "TYPE";
    public static final String FIELD_TITLE_TEXT_COLOR = "TITLE_TEXT_COLOR";
    public static final String FIELD_SUBTITLE_TEXT_COLOR = "SUBTITLE_TEXT_COLOR";
    public static final String FIELD_TITLE_BG_COLOR = "TITLE_BG_COLOR";
    public static final String FIELD_SUBTITLE_BG_COLOR = "SUBTITLE_BG_COLOR";

    /**
     * isCardView and isListView compare contentType against the URL and card values;
     * TYPE_CUSTOM_CONTENT is not tested here.
     */
    public static final String TYPE_CUSTOM_CONTENT = "TYPE_CUSTOM_CONTENT";
    public static final String TYPE_URL_CONTENT = "URL_CONTENT";
    public static final String TYPE_CARD_CONTENT = "CARD_CONTENT";
    static final String TABLE_NAME = "activationRule";
    private static final String TAG = "SonicActivationRule";

    /**
     * The database assigns this on create, so it stays null for a rule that has not been inserted.
     */
    @DatabaseField(generatedId = true)
    private Integer id;
    @DatabaseField
    private long programId;
    @DatabaseField
    private long contentId;
    @DatabaseField
    private String contentType;
    @DatabaseField
    private String fieldsString;
    /**
     * beaconCode and startDate are indexed because the lookup queries filter on them.
     */
    @DatabaseField(index = true)
    private long beaconCode;
    /**
     * Dates use the same epoch-millisecond scale as System.currentTimeMillis, because the queries
     * and isActive compare them directly. isActive treats zero as unset.
     */
    @DatabaseField
    private long endDate;
    @DatabaseField(index = true)
    private long startDate;
    @DatabaseField
    private int sequenceNumber;
    @DatabaseField
    private long createdDate;

    /**
     * None of these is persisted. They are lazily built caches of values parsed from fieldsString,
     * filled on first successful access and then reused.
     */
    private JSONObject fieldsDictionary;
    private JSONArray userTags; // normalized tags
    private JSONArray dayCaps;
    /**
     * This flag means something only after userTags has run. userTags sets it to true and nothing
     * clears it.
     */
    public boolean hasBluetoothAndAudioUserTags;
    private JSONArray freqCaps;

    private JSONArray rawUserTags;

    /**
     * Returns every rule whose window contains the current time, with both bounds inclusive, in no
     * set order. The finally block releases the helper even after the early return, so each get is
     * paired with one release.
     */
    public static List<SignalActivationRule> getActiveActivationRules() {
        List<SignalActivationRule> rules = null;
        DatabaseHelper helper = DatabaseHelper.get();
        try {
            if (helper == null) {
                return Collections.emptyList();
            }
            QueryBuilder<SignalActivationRule, Long> qb = helper.getActivationRuleDao().queryBuilder();
            Long time = System.currentTimeMillis();
            Where<SignalActivationRule, Long> where = qb.where();
            where.and(where.le("startDate", time),
                    where.ge("endDate", time));
            rules = qb.query();
        } catch (Exception e) {
            Log.d(TAG, "Failed to get activationRules", e);
        } finally {
            DatabaseHelper.release();
        }
        return rules != null ? rules : Collections.<SignalActivationRule>emptyList();
    }

    /**
     * Uses the same inclusive window filter as getActiveActivationRules, narrowed to one beacon
     * code. Results are sorted by programId and then by sequenceNumber ascending, so one program's
     * rules come out in sequence order.
     */
    public static List<SignalActivationRule> getActiveActivationRulesWithCode(Long beaconCode) {
        List<SignalActivationRule> rules = null;
        DatabaseHelper helper = DatabaseHelper.get();
        try {
            if (helper == null) {
                return Collections.emptyList();
            }
            QueryBuilder<SignalActivationRule, Long> qb = helper.getActivationRuleDao().queryBuilder();
            Long time = System.currentTimeMillis();
            Where<SignalActivationRule, Long> where = qb.where();
            where.and(where.eq("beaconCode", beaconCode),
                    where.le("startDate", time),
                    where.ge("endDate", time));
            qb.orderByRaw("programId, sequenceNumber asc");
            rules = qb.query();
        } catch (Exception e) {
            Log.d(TAG, "Failed to get activationRules", e);
        } finally {
            DatabaseHelper.release();
        }
        return rules != null ? rules : Collections.<SignalActivationRule>emptyList();
    }

    /**
     * Returns rules for a beacon code regardless of their time window, ordered the same way as
     * getActiveActivationRulesWithCode.
     */
    public static List<SignalActivationRule> getActivationRulesWithCode(Long beaconCode) {
        List<SignalActivationRule> rules = null;
        DatabaseHelper helper = DatabaseHelper.get();
        try {
            if (helper == null) {
                return Collections.emptyList();
            }
            QueryBuilder<SignalActivationRule, Long> qb = helper.getActivationRuleDao().queryBuilder();
            Where<SignalActivationRule, Long> where = qb.where();

            where.eq("beaconCode", beaconCode);
            qb.orderByRaw("programId, sequenceNumber asc");
            rules = qb.query();
        } catch (Exception e) {
            Log.d(TAG, "Failed to get activationRules", e);
        } finally {
            DatabaseHelper.release();
        }
        return rules != null ? rules : Collections.<SignalActivationRule>emptyList();
    }

    /**
     * Returns every stored rule, unfiltered and unordered. A missing helper or a failed query also
     * gives an empty list.
     */
    public static List<SignalActivationRule> getAllActivationRules() {
        List<SignalActivationRule> rules = null;
        DatabaseHelper helper = DatabaseHelper.get();
        try {
            if (helper == null) {
                return Collections.emptyList();
            }
            QueryBuilder<SignalActivationRule, Long> qb = helper.getActivationRuleDao().queryBuilder();
            rules = qb.query();
        } catch (Exception e) {
            Log.d(TAG, "Failed to get activationRules", e);
        } finally {
            DatabaseHelper.release();
        }
        return rules != null ? rules : Collections.<SignalActivationRule>emptyList();
    }

    /**
     * The parsed object is copied key by key so that entries holding JSON null are dropped;
     * getField on such a key then returns null as if the key were absent. Null input and malformed
     * JSON both give an empty object instead of an exception. Example: {"TITLE":"Hi","URL":null}
     * yields {"TITLE":"Hi"}.
     */
    public static JSONObject parseFieldsDictionary(String fieldsDictionaryString) {
        try {
            if (fieldsDictionaryString == null) {
                return new JSONObject();
            }
            JSONObject fields = new JSONObject();
            JSONObject dict = new JSONObject(fieldsDictionaryString);
            Iterator<String> keys = dict.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = dict.get(key);
                // Skip null values in the JSON
                if (value != JSONObject.NULL) {
                    fields.put(key, value);
                }
            }
            return fields;
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /**
     * Both tags are trimmed first, and a null on either side never matches. The rule tag's leading
     * characters choose the test: * means substring, ! means not equal, ? means membership in a
     * comma-separated user tag, and >=, <=, > and < are integer comparisons. Any other tag uses
     * exact, case-sensitive equality.
     */
    public static boolean ruleTagMatchesUserTag(String ruleTag, String userTag) {
        // Comparing ruletag to usertag
        if (ruleTag == null || userTag == null) {
            return false;
        }
        ruleTag = ruleTag.trim();
        userTag = userTag.trim();
        if (ruleTag.length() >= 1
                && ruleTag.substring(0, 1).equals("*")) {
            // *abc matches the user tag xabcy. A bare * matches everything, because every string
            // contains the empty string.
            return userTag.contains(ruleTag.substring(1));
        } else if (ruleTag.length() >= 1
                && ruleTag.substring(0, 1).equals("!")) {
            // !foo is true for every user tag except exactly foo.
            return !ruleTag.substring(1).equals(userTag);
        } else if (ruleTag.length() >= 1
                && ruleTag.substring(0, 1).equals("?")) {
            // Each comma-separated piece is trimmed, so ?red matches "blue, red".
            String[] splitUserTag = userTag.split(",");
            for (int i = 0; i < splitUserTag.length; i++) {
                if (splitUserTag[i].trim().equals(ruleTag.substring(1))) {
                    return true;
                }
            }
            return false;
        } else if (ruleTag.length() >= 2
                && ruleTag.substring(0, 2).equals(">=")) {
            // The two-character operators are tested before > and <. Otherwise >=10 would be read
            // as > followed by =10, which does not parse. If either side fails to parse as an int
            // the result is false: >=10 against 12 is true, against 9 or abc it is false.
            try {
                Integer compareAmount = Integer.valueOf(ruleTag.substring(2));
                return Integer.valueOf(userTag) >= compareAmount;
            } catch (Exception e) {
                return false;
            }
        } else if (ruleTag.length() >= 2
                && ruleTag.substring(0, 2).equals("<=")) {
            try {
                Integer compareAmount = Integer.valueOf(ruleTag.substring(2));
                return Integer.valueOf(userTag) <= compareAmount;
            } catch (Exception e) {
                return false;
            }
        } else if (ruleTag.length() >= 1
                && ruleTag.substring(0, 1).equals(">")) {
            try {
                Integer compareAmount = Integer.valueOf(ruleTag.substring(1));
                return Integer.valueOf(userTag) > compareAmount;
            } catch (Exception e) {
                return false;
            }
        } else if (ruleTag.length() >= 1
                && ruleTag.substring(0, 1).equals("<")) {
            try {
                Integer compareAmount = Integer.valueOf(ruleTag.substring(1));
                return Integer.valueOf(userTag) < compareAmount;
            } catch (Exception e) {
                return false;
            }
        }
        // Tags with no recognized prefix land here, including an empty rule tag, which then
        // matches only an empty user tag.
        return ruleTag.equals(userTag);
    }

    /**
     * Parses the DAY_CAPS entry on first call and caches it. The entry may be a JSON array or a
     * string holding one, since either prints as parseable array text. A missing key makes get
     * throw; the exception is logged and the method returns null. The null is not cached, so the
     * next call tries the lookup again.
     */
    public JSONArray dayCaps() {
        if (dayCaps != null) {
            return dayCaps;
        }

        try {
            String capString = getFieldsDictionary().get("DAY_CAPS").toString();
            if (capString != null) {
                dayCaps = new JSONArray(capString);
                return dayCaps;
            }
        } catch (Exception ex) {
            Log.e(TAG, "Exception in parsing dayCaps: " + ex);
        }

        return null;
    }

    /**
     * Deletes every row of the rule table, not only this rule, because the delete builder has no
     * where clause. Like the queries, it releases the helper on each path, including when no
     * helper is available.
     */
    public void deleteAll() {
        DatabaseHelper helper = DatabaseHelper.get();
        if (helper == null) {
            DatabaseHelper.release();
            return;
        }
        try {
            DeleteBuilder<SignalActivationRule, Long> db = helper.getActivationRuleDao().deleteBuilder();
            PreparedDelete<SignalActivationRule> pd = db.prepare();
            helper.getActivationRuleDao().delete(pd);
        } catch (Exception e) {
            Log.d(TAG, "Failed to create activation rule", e);
        } finally {
            DatabaseHelper.release();
        }
    }

    /**
     * Uses the same lazy parse and cache as dayCaps, reading the FREQ_CAP entry instead.
     */
    public JSONArray freqCaps() {
        if (freqCaps != null) {
            return freqCaps;
        }

        try {
            String capString = getFieldsDictionary().get("FREQ_CAP").toString();
            if (capString != null) {
                freqCaps = new JSONArray(capString);
                return freqCaps;
            }
        } catch (Exception ex) {
            Log.e(TAG, "Exception in parsing freqCap: " + ex);
        }

        return null;
    }

    public long getBeaconCode() {
        return beaconCode;
    }

    public void setBeaconCode(long beaconCode) {
        this.beaconCode = beaconCode;
    }

    public long getContentId() {
        return contentId;
    }

    public void setContentId(long contentId) {
        this.contentId = contentId;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public long getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(long createdDate) {
        this.createdDate = createdDate;
    }

    public long getEndDate() {
        return endDate;
    }

    public void setEndDate(long endDate) {
        this.endDate = endDate;
    }

    /**
     * Returns null when the key is absent, because getString throws JSONException in that case.
     */
    public String getField(String key) {
        try {
            if (getFieldsDictionary() == null) {
                return null;
            }
            return getFieldsDictionary().getString(key);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * The dictionary is parsed only once. A later setFieldsString does not replace it or the caps
     * and tags derived from it.
     */
    public JSONObject getFieldsDictionary() {
        if (fieldsDictionary != null) {
            return fieldsDictionary;
        }
        fieldsDictionary = parseFieldsDictionary(fieldsString);
        return fieldsDictionary;
    }

    public String getFieldsString() {
        return fieldsString;
    }

    public void setFieldsString(String fieldsString) {
        this.fieldsString = fieldsString;
    }

    /**
     * Calls userTags first because the flag is computed there; the returned array itself is
     * discarded.
     */
    public boolean getHasBluetoothAndAudioUserTags() {
        userTags();
        return hasBluetoothAndAudioUserTags;
    }

    public Integer getId() {
        return id;
    }

    public long getProgramId() {
        return programId;
    }

    public void setProgramId(long programId) {
        this.programId = programId;
    }

    public int getSequenceNumber() {
        return sequenceNumber;
    }

    public void setSequenceNumber(int sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public long getStartDate() {
        return startDate;
    }

    public void setStartDate(long startDate) {
        this.startDate = startDate;
    }

    /**
     * Inserts this rule as a new row, and the DAO fills in the generated id. Failures are logged
     * and swallowed, so the caller is not told when an insert did not happen.
     */
    public void insertIntoDatabase() {
        DatabaseHelper helper = DatabaseHelper.get();
        if (helper == null) {
            DatabaseHelper.release();
            return;
        }
        try {
            helper.getActivationRuleDao().create(this);
        } catch (Exception e) {
            Log.d(TAG, "Failed to create activation rule", e);
        } finally {
            DatabaseHelper.release();
        }
    }

    /**
     * A zero start or end means the window is unset, so the rule is inactive. Otherwise now must
     * fall within startDate and endDate inclusive, and start must be strictly before end. Example:
     * start 100, end 200 is active at 100 and at 200; a window where start equals end is never
     * active.
     */
    public boolean isActive() {
        long now = System.currentTimeMillis();
        if (startDate == 0 || endDate == 0) {
            return false;
        }
        if (now >= startDate && now <= endDate && startDate < endDate) {
            return true;
        }
        return false;
    }

    /**
     * contentType must be non-null here, because equals is called on it.
     */
    public boolean isCardView() {
        return contentType.equals(TYPE_CARD_CONTENT);
    }

    public boolean isListView() {
        return contentType.equals(TYPE_URL_CONTENT);
    }

    /**
     * USER_TAGS must be stored as a string holding JSON array text. A missing key, a non-string
     * value or bad JSON all fall into the empty catch and give null, which is not cached.
     */
    public JSONArray rawUserTags() {
        if (rawUserTags != null) {
            return rawUserTags;
        }
        try {
            String tagsString = (String) getFieldsDictionary().get("USER_TAGS");
            if (tagsString != null) {
                rawUserTags = new JSONArray(tagsString);
                return rawUserTags;
            }
        } catch (Exception ex) {
        }

        return null;
    }

    @Override
    public String toString() {
        return "SonicActivationRule [beacon: " + beaconCode + " contentId: " + contentId + " programId: " + programId + " sequenceNumber: " + sequenceNumber + "]";
    }

    /**
     * Turns the raw tag list into an array of groups. Each element is lower-cased and split on
     * colons, with the first two parts trimmed and used as key and value in the current group
     * object; an or element closes the current group. Example:
     * ["Gender:F","or","Age:30","Proximity:near"] becomes
     * [{"gender":"f"},{"age":"30","proximity":"near"}].
     */
    public JSONArray userTags() {
        if (userTags != null) {
            return userTags;
        }

        JSONArray rawUserTags = rawUserTags();

        if (rawUserTags == null) {
            return null;
        }

        JSONArray normalizedTags = new JSONArray();

        // These track whether some proximity tag names audio (a, audio) and some names a distance
        // (0, 1, 2, near, mid, far). The flag is set only when both appear.
        boolean foundProximity = false;
        boolean foundAudio = false;

        try {
            JSONObject currentJson = new JSONObject();
            for (int i = 0; i < rawUserTags.length(); i++) {
                String currentTag = ((String) rawUserTags.get(i)).toLowerCase();

                // handle OR in array
                if (currentTag.equals("or")) {
                    // An or with nothing collected yet adds no empty group, so a leading or a
                    // repeated or adds nothing.
                    if (currentJson.length() > 0) {
                        normalizedTags.put(currentJson);
                        currentJson = new JSONObject();
                    }
                    continue;
                }

                String[] tagPair = currentTag.split(":");

                // Elements without a colon are skipped and add nothing to the current group.
                if (tagPair.length >= 2) {
                    String key = tagPair[0].toLowerCase().trim();
                    String value = tagPair[1].toLowerCase().trim();

                    if (key.equals("beaconproximity") || key.equals("proximity")) {
                        String[] audioGoodValues = {"a", "audio"};
                        String[] proximityGoodValues = {"0", "1", "2", "near", "mid", "far"};

                        boolean isAudio = Arrays.asList(audioGoodValues).contains(value);
                        boolean isProximity = Arrays.asList(proximityGoodValues).contains(value);
                        if (isAudio) {
                            foundAudio = true;
                        } else if (isProximity) {
                            foundProximity = true;
                        }
                    }

                    if (key != null && value != null) {
                        currentJson.put(key, value);
                    }

                    // The last group is appended here only when the final element is itself a
                    // key:value pair. A group still open after a trailing or, or after a final
                    // element without a colon, is not added.
                    if (i == rawUserTags.length() - 1 && rawUserTags.length() > 0) {
                        normalizedTags.put(currentJson);
                        currentJson = new JSONObject();
                    }
                }
            }
            if ((foundProximity) && (foundAudio)) {
                hasBluetoothAndAudioUserTags = true;
            }
            // The result is cached only when the loop completes. A non-string element throws, the
            // exception is swallowed, and userTags stays null, so the next call rebuilds it.
            this.userTags = normalizedTags;
        } catch (Exception ex) {
        }

        return userTags;
    }
}
