// Stand-in for the Umeng push library's message store. It keeps the messages the push library
// has taken in (pending notifications, scheduled ones) and their action and log records in the
// app's own storage, a SharedPreferences file.
package com.umeng.message.proguard;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Each kind of record is one JSON object keyed by message id and stored as text under its own
 * preferences key. Every write reads the whole object, replaces that id's entry and commits it
 * back, so a second record for the same id overwrites the first.
 */
public class MessageStore {
    private static final String PENDING = "pending", SCHEDULED = "scheduled", ACTIONS = "actions", LOGS = "logs";
    private static MessageStore instance;
    private final SharedPreferences prefs;

    private MessageStore(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("umeng_message_store", Context.MODE_PRIVATE);
    }

    public static synchronized MessageStore getInstance(Context context) {
        if (instance == null) {
            instance = new MessageStore(context);
        }
        return instance;
    }

    public static class PendingMessage {
        public String msgId;
        public String msgType;
    }

    public static class ScheduledMessage {
        public String msgId;
        public String msgType;
        public String extra;
    }

    public static class ActionRecord {
        public int action;
        public long time;
    }

    public static class LogRecord {
        public String extra;
        public String code;
        public long time;
    }

    public synchronized void addPendingMessage(String msgId, String msgType) {
        put(PENDING, msgId, obj("type", msgType));
    }

    public synchronized void addScheduledMessage(String msgId, String msgType, String extra) {
        put(SCHEDULED, msgId, obj("type", msgType, "extra", extra));
    }

    public synchronized List<PendingMessage> getPendingMessages() {
        List<PendingMessage> list = new ArrayList<PendingMessage>();
        JSONObject all = read(PENDING);
        for (Iterator<String> ids = all.keys(); ids.hasNext(); ) {
            PendingMessage m = new PendingMessage();
            m.msgId = ids.next();
            m.msgType = all.optJSONObject(m.msgId).optString("type");
            list.add(m);
        }
        return list;
    }

    public synchronized List<ScheduledMessage> getScheduledMessages() {
        List<ScheduledMessage> list = new ArrayList<ScheduledMessage>();
        JSONObject all = read(SCHEDULED);
        for (Iterator<String> ids = all.keys(); ids.hasNext(); ) {
            ScheduledMessage m = new ScheduledMessage();
            m.msgId = ids.next();
            m.msgType = all.optJSONObject(m.msgId).optString("type");
            m.extra = all.optJSONObject(m.msgId).optString("extra");
            list.add(m);
        }
        return list;
    }

    public synchronized ActionRecord getActionRecord(String msgId) {
        JSONObject o = read(ACTIONS).optJSONObject(msgId);
        if (o == null) {
            return null;
        }
        ActionRecord r = new ActionRecord();
        r.action = o.optInt("action");
        r.time = o.optLong("time");
        return r;
    }

    public synchronized void addActionRecord(String msgId, int action, long time) {
        put(ACTIONS, msgId, obj("action", action, "time", time));
    }

    public synchronized LogRecord getLogRecord(String msgId) {
        JSONObject o = read(LOGS).optJSONObject(msgId);
        if (o == null) {
            return null;
        }
        LogRecord r = new LogRecord();
        r.extra = o.optString("extra");
        r.code = o.optString("code");
        r.time = o.optLong("time");
        return r;
    }

    public synchronized void addLogRecord(String msgId, String extra, String code, long time) {
        put(LOGS, msgId, obj("extra", extra, "code", code, "time", time));
    }

    /**
     * Stored text that does not parse is treated as empty, so the next put replaces it.
     */
    private JSONObject read(String key) {
        try {
            return new JSONObject(prefs.getString(key, "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private void put(String key, String msgId, JSONObject value) {
        JSONObject all = read(key);
        try {
            all.put(msgId, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        prefs.edit().putString(key, all.toString()).commit();
    }

    private static JSONObject obj(Object... keysAndValues) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                o.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return o;
    }
}
