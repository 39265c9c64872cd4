/*
 * Converts calendar events between the local calendar provider and JSON strings for cloud sync.
 * parse reads an event row from the given cursor and queries its reminders, extended properties
 * and first map row, filling one JSON object under the keys EVENT, REMINDERS, EXTRAPROPERTIES and
 * MAP. insert and update go the other way: they read that JSON, write the event row, and then
 * write the child rows through insertExtras, with update first removing the event's existing
 * children through deleteExtras. delete only queues an operation in mOperations, and nothing is
 * removed until doApplyBatch sends the queue. Every conversion goes through the inherited
 * mJsonParser, whose column list is switched to the table at hand before each conversion, so calls
 * on one builder are meant to run one at a time.
 */
package com.sec.android.sCloudSync.Builders.SPlanner;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.ExtendedProperties;
import android.provider.CalendarContract.Reminders;
import android.util.Base64;

import com.sec.android.sCloudSync.Builders.AbstractBuilder;
import com.sec.android.sCloudSync.Tools.UriTool;
import com.sec.android.sCloudSync.Util.LOG;
import com.sec.android.sCloudSync.Util.SyncAccountManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SPlannerEventBuilder extends AbstractBuilder {

    private static final String TAG = "sPlannerEventBuilder";

    /**
     * Top-level keys of the JSON document: parse writes them and insert and update read them, so
     * both sides must use the same names for an event to survive a round trip.
     */
    private static final String EVENT = "EVENT";
    private static final String REMINDERS = "REMINDERS";
    private static final String EXTRAPROPERTIES = "EXTRAPROPERTIES";
    private static final String MAP = "MAP";
    /**
     * Map table URI without extra parameters; parseMap queries it as is, while mMapUri carries the
     * sync adapter and account parameters for writes and deletes.
     */
    private static final Uri MAPURI = Uri.parse("content://com.android.calendar/maps");

    /**
     * Event details.
     * it consist of title, description, location, color index, timezone etc.
     */
    private static final String[] EVENT_COLUMNS = new String[] {
            Events.TITLE,
            Events.EVENT_LOCATION,
            Events.DESCRIPTION,
            Events.STATUS,
            Events.EVENT_COLOR,
            Events.EVENT_COLOR_KEY,
            Events.SELF_ATTENDEE_STATUS,
            Events.DTSTART,
            Events.DTEND,
            Events.EVENT_TIMEZONE,
            Events.EVENT_END_TIMEZONE,
            Events.DURATION,
            Events.ALL_DAY,
            Events.ACCESS_LEVEL,
            Events.AVAILABILITY,
            Events.HAS_ALARM,
            Events.HAS_EXTENDED_PROPERTIES,
            Events.RRULE,
            Events.RDATE,
            Events.EXRULE,
            Events.EXDATE,
            Events.ORIGINAL_SYNC_ID,
            Events.ORIGINAL_ID,
            Events.ORIGINAL_INSTANCE_TIME,
            Events.ORIGINAL_ALL_DAY,
            "lastDate",
            Events.HAS_ATTENDEE_DATA,
            Events.CALENDAR_ID,
            Events.GUESTS_CAN_INVITE_OTHERS,
            Events.GUESTS_CAN_MODIFY,
            Events.GUESTS_CAN_SEE_GUESTS,
            Events.ORGANIZER,
            Events._SYNC_ID, 
            "latitude",
            "longitude",
            "availabilityStatus"
    };

    /**
     * Reminders details of an event.
     * it contain information about when to remind. 
     */
    private static final String[] REMINDER_COLUMNS = new String[] {
        Reminders.METHOD,
        Reminders.MINUTES
    };

    /**
     * Extended properties information.
     * it contain user defined value.
     */
    private static final String[] EXTENDED_PROPERTIES_COLUMNS = new String[] {
        ExtendedProperties.NAME,
        ExtendedProperties.VALUE,
    };

    /**
     * Map information.
     */
    private static final String[] MAP_COLUMNS = new String[] {
            "map",
    };

    /**
     * URIs for writes and deletes; the constructor decorates each of these with the sync adapter
     * flag and the account name and type.
     */
    private Uri mExtendedPropertiesUri = ExtendedProperties.CONTENT_URI;
    private Uri mReminderUri = Reminders.CONTENT_URI;
    private Uri mMapUri = MAPURI;
    private Uri mEventUri = Events.CONTENT_URI;
    /**
     * Holds delete operations queued by delete until doApplyBatch passes them on.
     */
    private ArrayList<ContentProviderOperation> mOperations = null;
    
    /**
     * Calendar row that every event inserted by insertEvent is attached to.
     */
    private int mCalendarId = 0;

    /**
     * Event Builder Constructor
     *  
     * @param provider Provider to ContentProvider 
     * @param account Account Manager that handle account information.
     * @param context Context of the application.
     */
    public SPlannerEventBuilder(ContentProviderClient provider, Account account, Context context) {
        super(provider, account, context);

        mOperations = new ArrayList<ContentProviderOperation>();
        // Each URI gets the CalendarContract.CALLER_IS_SYNCADAPTER parameter first and then
        // ACCOUNT_NAME and ACCOUNT_TYPE from mAccount, so the provider sees the writes as coming
        // from the sync adapter of this account.
        mExtendedPropertiesUri = UriTool.addCallerIsSyncAdapterParameter(mExtendedPropertiesUri, CalendarContract.CALLER_IS_SYNCADAPTER);
        mExtendedPropertiesUri = addAccountParameter(mExtendedPropertiesUri, mAccount);
        mReminderUri = UriTool.addCallerIsSyncAdapterParameter(mReminderUri, CalendarContract.CALLER_IS_SYNCADAPTER);
        mReminderUri = addAccountParameter(mReminderUri, mAccount);
        mMapUri = UriTool.addCallerIsSyncAdapterParameter(mMapUri, CalendarContract.CALLER_IS_SYNCADAPTER);
        mMapUri = addAccountParameter(mMapUri, mAccount);

        mEventUri = UriTool.addCallerIsSyncAdapterParameter(mEventUri, CalendarContract.CALLER_IS_SYNCADAPTER);  
        mEventUri = addAccountParameter(mEventUri, mAccount);  
        
        // Fetched once per builder; insertEvent puts this id on every new event and overrides any
        // CALENDAR_ID in the incoming JSON.
        mCalendarId = SyncAccountManager.addSamsungCalendar(mAccount, mContext);
    }

    /**
     * parse event details, summed up event details and put into parsedEventJson.
     * 
     * @param cursor Sqlite cursor with data
     * @param parsedEventJson Json object that contain total data
     * @param rowId Row Id of Sqlite database
     */
    private void parseEvent(Cursor cursor, JSONObject parsedEventJson, Long rowId) {
        // The column list is set to EVENT_COLUMNS only for this conversion and reset in finally,
        // so a JSONException does not leave event columns active for the next table.
        mJsonParser.setColumsList(EVENT_COLUMNS);
        try {
            // If conversion throws, EVENT is simply absent and parse still returns the other
            // sections.
            JSONObject eventJson = mJsonParser.toJSON(cursor);
            parsedEventJson.put(EVENT, eventJson);
        } catch (JSONException e) {
            LOG.e(TAG, "parse():Exception in parsing" + e.getMessage());
        } finally {
            mJsonParser.setColumsList(null);
        }
    }
    
    /**
     * parse Reminder details, summed up all event details and put into parsedEventJson. 
     * 
     * @param cursor Sqlite Cursor with data
     * @param parsedEventJson Json object that contain total data
     * @param rowId Row Id of Sqlite database
     */
    private void parseReminder(Cursor cursor, JSONObject parsedEventJson, Long rowId) {
        // Reminder rows are only queried when the event's HAS_ALARM column is 1; for any other
        // value the JSON gets no REMINDERS key.
        if (cursor.getInt(cursor.getColumnIndex(Events.HAS_ALARM)) == 1) {
            JSONArray reminderList = new JSONArray();
            String[] selectionArgs = new String[] {
                Long.toString(rowId.longValue())
            };
            
            Cursor reminderCursor = null;
            try {
                // Queries by event_id on the plain Reminders URI; a RemoteException is logged and
                // leaves the cursor null, so this section is skipped.
                reminderCursor = mProvider.query(Reminders.CONTENT_URI, REMINDER_COLUMNS,
                        "event_id= ?", selectionArgs, null);
            } catch (RemoteException e) {
                LOG.e(TAG, "getReminders: " + e.getMessage());                
            }
            
            if (reminderCursor != null) {
                mJsonParser.setColumsList(REMINDER_COLUMNS);
                try {
                    while (reminderCursor.moveToNext()) {
                        JSONObject reminderJson = mJsonParser.toJSON(reminderCursor);
                        // Rows that convert to an empty object are logged and left out of the
                        // array, while the loop goes on with the next row.
                        if (reminderJson.length() == 0) {
                            LOG.i(TAG, "GetReminders: Unable to parse ");
                        } else {
                            reminderList.put(reminderJson);
                        }
                    }
                    // The array is added even when no row qualified, so an event with HAS_ALARM 1
                    // and no reminder rows yields "REMINDERS": [].
                    if (reminderList != null) {
                        parsedEventJson.put(REMINDERS, reminderList);
                    }
                } catch (JSONException e) {
                    LOG.e(TAG, "getReminders: Unable to parse: " + e.getMessage());
                } finally {
                    // Closed in finally so the cursor is released on both success and a
                    // JSONException.
                    reminderCursor.close();
                }
            }
        } 
    }

    /**
     * parse Extended Properties of Event, summed up all event details and put into parsedEventJson.
     * 
     * @param cursor Sqlite Cursor with data
     * @param parsedEventJson Json object that contain total data
     * @param rowId Row Id of Sqlite database
     */
    private void parseExtendedProperties(Cursor cursor, JSONObject parsedEventJson, Long rowId) {
        // Extended properties are only queried when HAS_EXTENDED_PROPERTIES is 1, the same gate
        // parseReminder applies with HAS_ALARM.
        if (cursor.getInt(cursor.getColumnIndex(Events.HAS_EXTENDED_PROPERTIES)) == 1) {
            JSONArray extraList = new JSONArray();
            String[] selectionArgs = new String[] { Long.toString(rowId.longValue())};

            Cursor extPropertiesCursor = null;
            
            try {
                extPropertiesCursor = mProvider.query(ExtendedProperties.CONTENT_URI,
                        EXTENDED_PROPERTIES_COLUMNS, "event_id= ?", selectionArgs,
                        null);
            } catch (RemoteException e) {
                LOG.e(TAG, "getExtendedProperties: " + e.getMessage());
            }
            
            if (extPropertiesCursor != null) {
                // The column list is switched to the two extended property columns before any row
                // is converted; it is not reset here, so the next conversion must set its own list
                // first.
                mJsonParser.setColumsList(EXTENDED_PROPERTIES_COLUMNS);
  
                try {
                    while (extPropertiesCursor.moveToNext()) {
                        JSONObject extraObj = mJsonParser.toJSON(extPropertiesCursor);
                        // Empty conversions are logged and skipped with continue, so only
                        // non-empty objects reach the array.
                        if (extraObj.length() == 0) {
                                LOG.i(TAG, "getExtendedProperties: Unable to parse: ");
                                continue;
                        }
                        if (extraObj != null) {
                                extraList.put(extraObj);
                        }
                    }
                    // As with reminders, an empty array is still stored under EXTRAPROPERTIES when
                    // the flag is set but no row converted.
                    if (extraList != null) {
                        parsedEventJson.put(EXTRAPROPERTIES, extraList);
                    }
                } catch (JSONException e) {
                    LOG.e(TAG, "getExtendedProperties: Unable to parse: " + e.getMessage());
                } finally {
                    extPropertiesCursor.close();
                }
            }
        }   
    }
    
    /**
     * Map image details of event, summed up all event details and put into parsedEventJson. 
     * 
     * @param cursor Sqlite Cursor with data
     * @param parsedEventJson Json object that contain total data
     * @param rowId Row Id of Sqlite database
     */
    private static final String SQL_SAME_EVENTID = "event_id = ?";
    /**
     * Unlike reminders and extended properties, the map table is queried for every event with no
     * flag check, and only the first matching row is used, so the JSON carries at most one MAP
     * object.
     */
    private void parseMap(Cursor cursor, JSONObject parsedEventJson, Long rowId) {
        // load Maps, if any
        String[] mapSelectionArgs = new String[] {Long.toString(rowId.longValue())};
        Cursor mapCursor = null;
        
        try {
            // A RemoteException is logged under the extended properties label and leaves mapCursor
            // null, so MAP is left out.
            mapCursor = mProvider.query(MAPURI, MAP_COLUMNS, SQL_SAME_EVENTID,
                    mapSelectionArgs, null);
        } catch (RemoteException e) {
            LOG.e(TAG, "getExtendedProperties: " + e.getMessage());
        }
        
        if (mapCursor != null) {
            mJsonParser.setColumsList(MAP_COLUMNS);
            try {
                if (mapCursor.moveToFirst()) {
                    JSONObject mapJson = mJsonParser.toJSON(mapCursor);
                    // An empty conversion is logged and nothing is stored, so MAP is present only
                    // when the map column produced a value.
                    if (mapJson.length() == 0) {
                        LOG.i(TAG, "MAP: Unable to parse: ");
                    } else if (mapJson != null) {
                        parsedEventJson.put(MAP, mapJson);
                    }
                }
            } catch (JSONException e) {
                LOG.e(TAG, "MAP: Unable to parse: " + e.getMessage());
            } finally {
                mapCursor.close();
            }
        }
    }
    
    /**
     * @see AbstractBuilder
     * {@inheritDoc}
     */
    @Override
    public String parse(Cursor cursor, long rowId, String sync_id) {
        JSONObject parsedEventJson = new JSONObject();
        // The cursor must already be positioned on the event row, since the section parsers read
        // its columns directly; a null cursor returns null rather than an empty JSON string.
        if (cursor == null) {
            return null;
        }

        // load Entity
        parseEvent(cursor, parsedEventJson, rowId);

        // load Reminders, if any
        parseReminder(cursor, parsedEventJson, rowId);

        // load ExtendedProperties, if any
        parseExtendedProperties(cursor, parsedEventJson, rowId);

        // load Maps, if any
        parseMap(cursor, parsedEventJson, rowId);
        
        // Sections are added in the order EVENT, REMINDERS, EXTRAPROPERTIES, MAP; an event with no
        // alarm, no extended properties and no map row gives a string holding only the EVENT
        // object.
        return parsedEventJson.toString();
    }
    
    /**
     * Add Account details as Uri Parameter.
     * 
     * @param uri {@link Uri} type of uri.
     * @param account Account details.
     * @return Uri after adding account details as Parameter.
     */
    private static Uri addAccountParameter(Uri uri, Account account) {
        // Adds ACCOUNT_NAME and then ACCOUNT_TYPE through UriTool; the account's fields are read
        // directly, so a null account throws here.
        Uri AccountUri = UriTool.addQeuryParameter(uri, Calendars.ACCOUNT_NAME, account.name);
        return UriTool.addQeuryParameter(AccountUri, Calendars.ACCOUNT_TYPE, account.type);
    }
    
    /**
     * Update changed event information from remote to Local DB.
     * 
     * @see AbstractBuilder
     * {@inheritDoc}
     */
    @Override
    public boolean update(String content, long timestamp, long rowId, String sync_id) {
        JSONTokener jsonParser;
        JSONObject Details = null;
        try {
            // Content that is not valid JSON returns false before anything is written; the
            // top-level value must be a JSON object for the cast to succeed.
            jsonParser = new JSONTokener(content);
            Details = (JSONObject) jsonParser.nextValue();
        } catch (JSONException e1) {
            LOG.e(TAG, "updateEvent(): " + e1.getMessage());
            return false;
        }
        
        ContentValues eventValue;
        // A missing or non-object EVENT entry throws JSONException, which the catch below turns
        // into false with no provider write.
        mJsonParser.setColumsList(EVENT_COLUMNS);
        try {
            eventValue = mJsonParser.fromJSON(Details.getJSONObject(EVENT));
            mJsonParser.setColumsList(null);
            if (eventValue == null) {
                LOG.i(TAG, "UpdateEvent: unable to parse;");
                return false;
            }

            // ORIGINAL_ID, SELF_ATTENDEE_STATUS, CALENDAR_ID and HAS_ATTENDEE_DATA are taken out
            // so the update leaves the local row's values for those columns unchanged.
            if (eventValue.containsKey(Events.ORIGINAL_ID)) {
                eventValue.remove(Events.ORIGINAL_ID);
            }
            
            eventValue.remove(Events.SELF_ATTENDEE_STATUS);
            eventValue.remove(Events.CALENDAR_ID);

            if (eventValue.containsKey(Events.HAS_ATTENDEE_DATA)) {
                eventValue.remove(Events.HAS_ATTENDEE_DATA);
            }

            // SYNC_DATA5 stores the given timestamp, and DIRTY and DELETED are set to 0 so the row
            // written from the remote copy is not marked as a pending local change or a deletion.
            eventValue.put(Events.SYNC_DATA5, timestamp);
            eventValue.put(Events.DIRTY, 0);
            eventValue.put(Events.DELETED, 0);

            
        } catch (JSONException e) {
            e.printStackTrace();
            LOG.e(TAG, "updateEvent(): unable to parse;");
            return false;
        }
        
        // Rebuilt with the same sync adapter and account parameters that mEventUri already
        // carries.
        Uri eventUri = UriTool.addCallerIsSyncAdapterParameter(Events.CONTENT_URI, CalendarContract.CALLER_IS_SYNCADAPTER);
        eventUri = addAccountParameter(eventUri, mAccount);
        
        int updatedRows = 0;
        try {
            // Only the row whose _id equals rowId is updated; if no row matches, false is returned
            // before any child rows are touched.
            updatedRows = mProvider.update(eventUri, eventValue, "_id = ? ", new String[] { Long.toString(rowId) });
            if (updatedRows == 0) {
                return false;
            }
        } catch (RemoteException e) {
             LOG.e(TAG, "updateEvent():" + e.getMessage());
             return false;
        }
        
        // Child rows are replaced rather than merged, so existing map, reminders and extended
        // properties are removed first; a RemoteException there is only logged, and insertExtras
        // still runs.
        try {
            deleteExtras(rowId);
        } catch (RemoteException e) {
            e.printStackTrace();
             LOG.e(TAG, "updateEvent(): Unable to delete extra :" + e.getMessage());
        }
        
        // The result of insertExtras is not checked; once the event row is updated, update returns
        // true.
        insertExtras(rowId, Details);
    
        return true;
    }

    /**
     * Delete Extra information (map, reminders, extended properties) of event while Update.
     * 
     * @param rowId Row Id of Event.
     * @throws RemoteException
     */
    private void deleteExtras(long rowId) throws RemoteException {
        // The map row is removed by its own id, found through an event_id query, while reminders
        // and extended properties are removed with an event_id selection.
        String[] whereArgs = new String[] { Long.toString(rowId) };
        long mapId = -1;

        Cursor mapCursor = null;
        // A RemoteException from this query, or from the two bulk deletes below, propagates to the
        // caller; update catches it there.
        mapCursor = mProvider.query(mMapUri,null, SQL_SAME_EVENTID, whereArgs, null);
        if (mapCursor != null) {
            if (mapCursor.moveToFirst()) {
                // Events._ID is the generic "_id" column name, used here to read the map row's own
                // id, which is then appended to mMapUri.
                mapId = mapCursor.getLong(mapCursor.getColumnIndex(Events._ID));
                Uri mapDeleteUri = ContentUris.withAppendedId(mMapUri, mapId);
                try {
                    // A failed map delete is only logged, so the reminder and extended property
                    // deletes below still run.
                    mProvider.delete(mapDeleteUri, null, null);
                } catch (RemoteException e) {
                    LOG.e(TAG, "Remote Exception in deleteExtras");
                }
            }
            mapCursor.close();
        }

        mProvider.delete(mReminderUri, SQL_SAME_EVENTID, whereArgs);
        mProvider.delete(mExtendedPropertiesUri, SQL_SAME_EVENTID, whereArgs);
    }
    
    /**
     * New Event information is inserted into internal DB,
     * 
     * @see AbstractBuilder
     * {@inheritDoc}
     */
    @Override
    public boolean insert(String content, String sync_id, long timestamp) {
        JSONTokener jsonParser;
        JSONObject Details = null;
        
        // Invalid JSON returns false without touching the provider.
        try {
            jsonParser = new JSONTokener(content);
            Details = (JSONObject) jsonParser.nextValue();
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }

        
        boolean result;
        // insertEvent returns null for a parse failure, an empty event, a failed lookup of the
        // original event or a failed insert, and each of these cases becomes false.
        Uri eventUri = insertEvent(Details, sync_id, timestamp);
        
        if (eventUri == null) {
            result = false;
        } else {
            // parseId reads the id at the end of the returned URI; for example, a URI ending in
            // /42 attaches all child rows to event 42. An id of 0 or less skips the children and
            // still returns true.
            long eventId = ContentUris.parseId(eventUri);
            result = (eventId > 0) ? insertExtras(eventId, Details) : true; 
        }

        return result;
    }

    /**
     * New Event details are inserted into Internal DB.
     * 
     * @param Details Json object that contain total data
     * @param sync_id sync id stored with the event
     * @param timestamp timestamp stored with the event
     * @return uri of inserted Row.
     */
    private Uri insertEvent(JSONObject Details, String sync_id, long timestamp) {
        ContentValues eventValue;
        Uri eventUri = null;

        // A missing or non-object EVENT entry returns null before any query or insert.
        mJsonParser.setColumsList(EVENT_COLUMNS);
        try {
            eventValue = mJsonParser.fromJSON(Details.getJSONObject(EVENT));
        } catch (JSONException e1) {
            e1.printStackTrace();
            LOG.e(TAG, "insert: unable to parse;");
            return eventUri;
        }
        
        mJsonParser.setColumsList(null);
        // An empty set of values means nothing usable was parsed, so no row is inserted and null
        // is returned.
        if (eventValue.size() == 0) {
            LOG.i(TAG, "insert: unable to parse;");
            return eventUri;
        }

        // For an exception instance of a recurring event, the server's ORIGINAL_SYNC_ID is
        // resolved to the local _id of the row with that _SYNC_ID; if no row matches, ORIGINAL_ID
        // is stored as -1.
        if (eventValue.containsKey(Events.ORIGINAL_SYNC_ID)) {
            // FIXME will it work, if RecurringEvent is not inserted yet? Should it be done after recurring event inserted
            long originalId = -1;

            Cursor originalCursor = null;
            try {
                originalCursor = mProvider.query(mEventUri, new String[] { Events._ID },
                        Events._SYNC_ID + " = ? ",
                        new String[] { eventValue.getAsString(Events.ORIGINAL_SYNC_ID) },null);
            } catch (RemoteException e) {
                e.printStackTrace();
                LOG.i(TAG, "insert: unable to query");
                return eventUri;
            }
            
            if (originalCursor != null){
                // Only the first matching row is used if several events share the same sync id.
                if (originalCursor.moveToFirst()) {
                    originalId = originalCursor.getLong(0);
                }
                originalCursor.close();
            }
            eventValue.put(Events.ORIGINAL_ID, originalId);
        }

        // The sync id and timestamp passed in override any values from the JSON, attendee fields
        // are dropped, and CALENDAR_ID is forced to mCalendarId.
        eventValue.put(Events._SYNC_ID, sync_id);
        eventValue.put(Events.SYNC_DATA5, timestamp);
        if (eventValue.containsKey(Events.HAS_ATTENDEE_DATA)) {
            eventValue.remove(Events.HAS_ATTENDEE_DATA);
        }
        if (eventValue.containsKey(Events.SELF_ATTENDEE_STATUS)) {
            eventValue.remove(Events.SELF_ATTENDEE_STATUS);
        }
        eventValue.put(Events.CALENDAR_ID, mCalendarId);


        try {
            // A RemoteException is logged and leaves eventUri null, which insert reports as false.
            eventUri = mProvider.insert(mEventUri, eventValue);
        } catch (RemoteException e) {
            LOG.e(TAG, "insertEvent:" + e.getMessage());
        }
        return eventUri;
    }
    
    /**
     * Insert Extended property information of an event into Internal DB
     * @param rowId Row Id of Event.
     * @param Details Json object that contain total data
     */
    private void insertExtendedProperties(long rowId, JSONObject Details){
        // Without an EXTRAPROPERTIES key there is nothing to insert, and the method returns
        // without a provider call.
        if (Details.has(EXTRAPROPERTIES)) {
            ContentValues extPropertyValue = new ContentValues();
            try {
                JSONArray extraList = Details.getJSONArray(EXTRAPROPERTIES);
                int extraList_length = extraList.length();

                mJsonParser.setColumsList(EXTENDED_PROPERTIES_COLUMNS);
                for (int i = 0; i < extraList_length; i++) {
                    JSONObject extraObj = extraList.getJSONObject(i);
                    extPropertyValue.clear();
                    // Each entry is converted with the extended property columns and tied to the
                    // event through EVENT_ID; null conversions are skipped and failed inserts are
                    // only logged, so one bad entry does not stop the rest.
                    extPropertyValue = mJsonParser.fromJSON(extraObj);
                    if(extPropertyValue == null){
                        LOG.i(TAG, "insertExtProperties: unable to parse;");
                        continue;
                    }
                    extPropertyValue.put(ExtendedProperties.EVENT_ID, rowId);
                    try {
                        if (mProvider.insert(mExtendedPropertiesUri, extPropertyValue) == null) {
                            LOG.i(TAG, "insertExtProperties: unable to insert Extra properties");
                        }
                      } 
                    catch (RemoteException e) {
                        e.printStackTrace();
                      }                    
                }
                mJsonParser.setColumsList(null);
            } catch (JSONException e) {
                e.printStackTrace();
                LOG.e(TAG, "insertExtras: Unable to insert ");
            }
        }        
    }
    
    /**
     * Insert Reminders information of an event into Internal DB
     *      
     * @param rowId Row Id of Event.
     * @param Details Details Json object that contain total data
     */
    private boolean insertReminders(long rowId, JSONObject Details){
        // Returns true when there is no REMINDERS key, so events without reminders count as
        // success.
        if (Details.has(REMINDERS)) {
            JSONArray reminderList = null;
            
            try {
                reminderList = Details.getJSONArray(REMINDERS);
            } catch (JSONException e) {
                LOG.e(TAG, "insertReminders:" + e.getMessage());
                return false;
            }
            
            int reminderList_length = reminderList.length();            
            mJsonParser.setColumsList(REMINDER_COLUMNS);
            // Unlike extended properties, the first JSONException or RemoteException stops the
            // loop and returns false; reminders inserted before it stay in place.
            for (int i = 0; i < reminderList_length; i++) {
                JSONObject reminderObj = null;
                ContentValues reminderValue;
                
                try {
                    reminderObj = reminderList.getJSONObject(i);
                    reminderValue = mJsonParser.fromJSON(reminderObj);
                } catch (JSONException e) {
                    LOG.e(TAG, "insertReminders:" + e.getMessage());
                    return false;
                }
                
                // Entries that convert to no columns are skipped, so no reminder row is written
                // without a method or minutes value.
                if(reminderValue.size() == 0){
                    LOG.i(TAG, "insertReminders: Empty value.");
                    continue;                    
                }

                reminderValue.put(Reminders.EVENT_ID, rowId);

                try {
                    if (mProvider.insert(mReminderUri, reminderValue) == null) {
                        LOG.i(TAG, "reminderValue: Unable to insert Reminder");
                    }
                } catch (RemoteException e) {
                    LOG.e(TAG, "insertReminders:" + e.getMessage());
                    return false;
                }
            }
            mJsonParser.setColumsList(null);
        }
        
        return true;
    }

    /**
     * Insert map information of an event into Internal DB.
     *      
     * @param rowId Row Id of Event.
     * @param Details Json object that contain total data 
     */
    private boolean insertMap(long rowId, JSONObject Details){
        // Returns true when there is no MAP key; only a JSON or provider failure returns false.
        if (Details.has(MAP)) {
            ContentValues mapValues = new ContentValues();
            JSONObject mapObj = null;

            try {
                mapObj = Details.getJSONObject(MAP);
            } catch (JSONException e) {
                LOG.e(TAG, "insertMap:" + e.getMessage());
                return false;
            }
            
            mJsonParser.setColumsList(MAP_COLUMNS);
            try {
                mapValues = mJsonParser.fromJSON(mapObj);
            } catch (JSONException e) {
                LOG.e(TAG, "insertMap:" + e.getMessage());
                mapValues.clear();
                return false;
            }
            mJsonParser.setColumsList(null);
            
            // The JSON holds the map as a Base64 string; it is decoded and the bytes replace the
            // string under the same key, with event_id added to link the row to the event.
            String encodedMap = mapValues.getAsString(MAP_COLUMNS[0]);
            // An entry without a map value writes nothing and still returns true.
            if (encodedMap != null) {
                byte[] image = Base64.decode(encodedMap, Base64.DEFAULT);
                mapValues.put(MAP_COLUMNS[0], image);
                mapValues.put("event_id", rowId);
                try {
                    Uri mapUri = mProvider.insert(mMapUri, mapValues);
                    if (mapUri == null) {
                        LOG.i(TAG, "insertMaps: unable to insert map");
                    }
                } catch (RemoteException e) {
                    LOG.e(TAG, "insertMap:" + e.getMessage());
                    return false;
                }
            }
        }
        
        return true;        
    }
    
    /**
     * Insert Extensions information(like reminders, extended properties, maps etc) of an event into Internal DB.
     * 
     * @param rowId Row Id of Event.
     * @param Details Details Json object that contain total data 
     */
    private boolean insertExtras(long rowId, JSONObject Details) {
        // Runs the three inserts in this order regardless of their results, and always returns
        // true, so callers learn only whether the event row itself was written.
        insertExtendedProperties(rowId, Details);
        insertReminders(rowId, Details);
        insertMap(rowId, Details);
        return true;
    }
    
    /**
     * Queue deletion of an event from internal DB, 
     * 
     * @see AbstractBuilder
     * {@inheritDoc}
     */
    @Override
    public void delete(Uri uri, long rowId, String selection, String syncKey) throws RemoteException {
        // Builds the URI for the single event rowId with the sync adapter flag set to "true" and
        // the account; as sync adapter, the provider removes the row outright instead of flagging
        // it deleted, and nothing happens until doApplyBatch runs.
        Uri CalUri = null;
        CalUri = ContentUris.withAppendedId(Events.CONTENT_URI, rowId).buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(Calendars.ACCOUNT_NAME, mAccount.name)
                .appendQueryParameter(Calendars.ACCOUNT_TYPE, mAccount.type)
                .build();

        // uri, selection and syncKey do not affect the operation; only rowId selects the
        // event.
        mOperations.add(ContentProviderOperation.newDelete(CalUri).build());
    }
  
    /**
     * Apply the queued delete operations.
     * 
     * @see AbstractBuilder
     * {@inheritDoc}
     */
    @Override
    public boolean doApplyBatch() {
        // Passes the queue built by delete to the inherited batch method and returns that method's
        // result.
        return doApplyBatch(mOperations);
    }
}
