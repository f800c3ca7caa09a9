/*
 * Stores this app's per-activity settings, their paired Bluetooth device flags, the chosen app
 * package and one global Settings row in a local SQLite database. Every reader and writer opens
 * the writable database, runs one query or update, closes the database and catches any exception.
 * On a caught exception a reader logs it and returns null, and a writer logs it and changes
 * nothing. getActivities builds the full picture by calling getBluetoothDevicesSettings and
 * getActivityApp for each Activity row. onCreate builds the schema with seed rows, and onUpgrade
 * adds whatever tables or columns an older database lacks.
 */
package com.tools.netgel.blueway;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.tools.netgel.blueway.BlueWayBaseActivity.Logger;

import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class ActivityDatabaseHelper extends SQLiteOpenHelper {

  ActivityDatabaseHelper(Context context) {
    // Opens "Activity.db" at schema version 5; SQLiteOpenHelper runs onCreate when the file has no
    // schema yet and onUpgrade when the stored version is lower than 5.
    super(context, "Activity.db", null, 5);
  }

  /**
   * Checks sqlite_master for a table of this name; a row count above zero means it exists. The
   * name is pasted into a quoted SQL literal, so it must not contain a quote; the callers in this
   * class pass only fixed table names.
   */
  private boolean tableExists(SQLiteDatabase database, String table) {
    String sql;
    sql = "select DISTINCT tbl_name from sqlite_master where tbl_name = '";
    sql += table + "'";
    Cursor cursor = database.rawQuery(sql, null);
    if (cursor != null) {
      int count = cursor.getCount();
      cursor.close();
      if (count > 0) {
        return true;
      }
    }
    return false;
  }

  /**
   * A LIMIT 0 query returns no rows, but the cursor still carries the table's column names, so
   * getColumnIndex returns -1 only when the column is absent. If the table itself is missing, the
   * query throws instead of returning false.
   */
  private boolean columnExists(SQLiteDatabase database, String table, String column) {
    String sql;
    sql = "SELECT * FROM " + table + " LIMIT 0";
    Cursor cursor = database.rawQuery(sql, null);
    if (cursor != null) {
      int index = cursor.getColumnIndex(column);
      cursor.close();
      if (index != -1) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns the package stored for one activity. If several rows match, the value from the last
   * row read wins. It returns null when no row matches or when the query fails. A row whose
   * package is NULL still produces a TextValue built from null, so a non-null result does not mean
   * a package was chosen.
   */
  private TextValue getActivityApp(Integer activityId) {
    TextValue app = null;
    try {
      String sql;
      sql = "SELECT * FROM Activity_App WHERE ";
      sql += "Activity_App_Activity_Id = " + activityId;
      SQLiteDatabase database = this.getWritableDatabase();
      Cursor cursor = database.rawQuery(sql, null);
      // The do/while runs only when moveToFirst found a row, so a missing row leaves app at its
      // initial null.
      if (cursor.moveToFirst()) {
        do {
          String package_name;
          package_name = cursor.getString(cursor.getColumnIndex("Activity_App_Package_Name"));
          app = new TextValue(package_name);
        } while(cursor.moveToNext());
      }
      cursor.close();
      database.close();
    } catch(Exception e) {
      app = null;
      e.printStackTrace();
      Logger.writeLog("DBActivity.getApp", e.getMessage());
    }
    return app;
  }

  /**
   * Builds a map of the device rows for one activity, keyed by device address. Because it is a
   * TreeMap, iteration follows address string order. It returns an empty map when the activity has
   * no rows and null when the query fails.
   */
  private Map<String, DeviceEntry> getBluetoothDevicesSettings(Integer activityId) {
    Map<String, DeviceEntry> bluetoothDevicesSettings = null;
    try {
      bluetoothDevicesSettings = new TreeMap<String, DeviceEntry>();
      String sql;
      sql = "SELECT * FROM Activity_Mapping WHERE ";
      sql += "Activity_Mapping_Activity_Id = " + activityId;
      SQLiteDatabase database = this.getWritableDatabase();
      Cursor cursor = database.rawQuery(sql, null);
      if (cursor.moveToFirst()) {
        do {
          String pairedDeviceName;
          String pairedDeviceAddress;
          Integer A2DP;
          Integer headset;
          Integer health;
          Integer connected;
          boolean a2dpConnected;
          boolean headsetConnected;
          boolean healthConnected;
          boolean deviceConnected;
          pairedDeviceName = cursor.getString(cursor.getColumnIndex("Activity_Mapping_Paired_Device_Name"));
          pairedDeviceAddress = cursor.getString(cursor.getColumnIndex("Activity_Mapping_Paired_Device_Address"));
          A2DP = cursor.getInt(cursor.getColumnIndex("Activity_Mapping_A2DP"));
          headset = cursor.getInt(cursor.getColumnIndex("Activity_Mapping_HEADSET"));
          health = cursor.getInt(cursor.getColumnIndex("Activity_Mapping_HEALTH"));
          connected = cursor.getInt(cursor.getColumnIndex("Activity_Mapping_Connected"));
          // Flags are stored as integers, and any nonzero value counts as true, so a stored 2
          // reads back as true just like 1.
          a2dpConnected = (A2DP != 0);
          headsetConnected = (headset != 0);
          healthConnected = (health != 0);
          deviceConnected = (connected != 0);
          DeviceEntry device = new DeviceEntry(activityId, pairedDeviceName, pairedDeviceAddress, a2dpConnected, headsetConnected, healthConnected, deviceConnected);
          // Activity_Mapping has no key, so two rows can share an address; the later put replaces
          // the earlier one, and only one DeviceEntry per address survives.
          bluetoothDevicesSettings.put(pairedDeviceAddress, device);
        } while(cursor.moveToNext());
      }
      cursor.close();
      database.close();
    } catch(Exception e) {
      bluetoothDevicesSettings = null;
      e.printStackTrace();
      Logger.writeLog("DBActivity.getBluetoothDevicesSettings", e.getMessage());
    }
    return bluetoothDevicesSettings;
  }

  /**
   * Reads every Activity row into a map keyed by Activity_Id. Since it is a TreeMap, the seeded
   * ids 0, 7, 8, 1, 3 come back in the order 0, 1, 3, 7, 8. For each row it runs two more queries
   * for the devices and the app. It returns null if any step throws.
   */
  Map<Integer, SettingsState> getActivities() {
    Map<Integer, SettingsState> activities = null;
    try {
      activities = new TreeMap<Integer, SettingsState>();
      String sql;
      sql = "SELECT * FROM Activity";
      SQLiteDatabase database = this.getWritableDatabase();
      Cursor cursor = database.rawQuery(sql, null);
      if (cursor.moveToFirst()) {
        do {
          Integer id;
          Integer activityStatus;
          Integer bluetoothStatus;
          Integer probability;
          Map<String, DeviceEntry> bluetoothDevicesSettings;
          TextValue app;
          id = cursor.getInt(cursor.getColumnIndex("Activity_Id"));
          activityStatus = cursor.getInt(cursor.getColumnIndex("Activity_Status"));
          bluetoothStatus = cursor.getInt(cursor.getColumnIndex("Activity_Bluetooth_Status"));
          probability = cursor.getInt(cursor.getColumnIndex("Activity_Probability"));
          // These helpers open and close the database themselves, once for each Activity row.
          bluetoothDevicesSettings = getBluetoothDevicesSettings(id);
          app = getActivityApp(id);
          // A null here means the sub-query failed. It is only logged, and the null is still
          // handed to SettingsState, so consumers must accept null device maps and apps.
          if(bluetoothDevicesSettings == null) {
            Logger.writeLog("DBActivity.GetActivityRecognized", "bluetoothDevicesSettings is null");
          }
          if(app == null) {
            Logger.writeLog("DBActivity.GetActivityRecognized", "app is null");
          }
          SettingsState settingsState = new SettingsState(id, activityStatus, bluetoothStatus, probability, bluetoothDevicesSettings, app);
          activities.put(id, settingsState);
        } while(cursor.moveToNext());
      }
      cursor.close();
      database.close();
    } catch(Exception e) {
      activities = null;
      e.printStackTrace();
      Logger.writeLog("DBActivity.GetActivityRecognized", e.getMessage());
    }
    return activities;
  }

  /**
   * A null where clause updates every Settings row. onCreate inserts exactly one row, so in
   * practice this sets the single global value.
   */
  void setDisableAutoStart(Integer disableAutoStart) {
    try {
      SQLiteDatabase database = this.getWritableDatabase();
      ContentValues cv = new ContentValues();
      cv.put("Settings_Disable_Autostart", disableAutoStart);
      database.update("Settings", cv, null, null);
      database.close();
    } catch(Exception e) {
      e.printStackTrace();
      Logger.writeLog("DBActivity.ModifyDisableAutoStart", e.getMessage());
    }
  }

  /**
   * Adds one device row for an activity. It does not check for an existing row with the same
   * activity and address, so repeated calls create duplicates that getBluetoothDevicesSettings
   * collapses to one entry. insertOrThrow makes a failed insert raise an exception, which is
   * caught and logged here.
   */
  void addBluetoothDeviceSettings(Integer activityId, DeviceEntry deviceSettings) {
    try {
      SQLiteDatabase database = this.getWritableDatabase();
      // The three profile flags become 1 or 0 so that the nonzero checks in
      // getBluetoothDevicesSettings read them back correctly.
      Integer a2dp = (deviceSettings.isA2dpProfileConnected()) ? 1 : 0;
      Integer headset = (deviceSettings.isHeadsetProfileConnected()) ? 1 : 0;
      Integer health = (deviceSettings.isHealthProfileConnected()) ? 1 : 0;
      ContentValues cv = new ContentValues();
      cv.put("Activity_Mapping_Activity_Id", activityId);
      cv.put("Activity_Mapping_Paired_Device_Name", deviceSettings.getName());
      cv.put("Activity_Mapping_Paired_Device_Address", deviceSettings.getAddress());
      cv.put("Activity_Mapping_Connected", deviceSettings.isDeviceConnected());
      cv.put("Activity_Mapping_A2DP", a2dp);
      cv.put("Activity_Mapping_HEADSET", headset);
      cv.put("Activity_Mapping_HEALTH", health);
      database.insertOrThrow("Activity_Mapping", null, cv);
      database.close();
    } catch(Exception e) {
      e.printStackTrace();
      Logger.writeLog("DBActivity.AddBluetoothDeviceSettings", e.getMessage());
    }
  }

  /**
   * Stores the numeric code of the state, not the enum itself. The id is bound as a string
   * argument; if no Activity row has that id, nothing changes and no error is raised.
   */
  void setBluetoothStatus(Integer activityId, ConnectionState status) {
    try {
      SQLiteDatabase database = this.getWritableDatabase();
      ContentValues cv = new ContentValues();
      cv.put("Activity_Bluetooth_Status", status.getCode());
      database.update("Activity", cv, "Activity_Id = ?", new String[]{String.valueOf(activityId)});
      database.close(); // Closing database connection
    } catch(Exception e) {
      e.printStackTrace();
      Logger.writeLog("DBActivity.ModifyBluetoothStatus", e.getMessage());
    }
  }

  /**
   * Overwrites the stored probability for one activity without range checks, so any Integer,
   * including null, is written as given.
   */
  void setProbability(Integer activityId, Integer probability) {
    try {
      SQLiteDatabase database = this.getWritableDatabase();
      ContentValues cv = new ContentValues();
      cv.put("Activity_Probability", probability);
      database.update("Activity", cv, "Activity_Id = ?", new String[]{String.valueOf(activityId)});
      database.close(); // Closing database connection
    } catch(Exception e) {
      e.printStackTrace();
      Logger.writeLog("DBActivity.ModifyProbabilityValue", e.getMessage());
    }
  }

  /**
   * Removes every row matching both the activity id and the address, so it also clears duplicates
   * left by addBluetoothDeviceSettings. A non-matching pair deletes nothing.
   */
  void deleteBluetoothDeviceSettings(Integer activityId, String pairedDeviceAddress) {
    try {
      SQLiteDatabase database = this.getWritableDatabase();
      database.delete("Activity_Mapping", "Activity_Mapping_Activity_Id = ? AND Activity_Mapping_Paired_Device_Address = ?", new String[]{String.valueOf(activityId), pairedDeviceAddress});
      database.close(); // Closing database connection
    } catch(Exception e) {
      e.printStackTrace();
      Logger.writeLog("DBActivity.DeleteBluetoothDeviceSettings", e.getMessage());
    }
  }

  /**
   * Updates only the A2DP flag of the matching device rows and leaves the other flags alone; every
   * duplicate row for that pair is updated too.
   */
  void setA2dpProfileConnected(Integer activityId, String pairedDeviceAddress, Boolean connected) {
    try {
      SQLiteDatabase database = this.getWritableDatabase();
      Integer connectedInt = (connected) ? 1 : 0;
      ContentValues cv = new ContentValues();
      cv.put("Activity_Mapping_A2DP", connectedInt);
      database.update("Activity_Mapping", cv, "Activity_Mapping_Activity_Id = ? AND Activity_Mapping_Paired_Device_Address = ?", new String[]{String.valueOf(activityId), pairedDeviceAddress});
      database.close(); // Closing database connection
    } catch(Exception e) {
      e.printStackTrace();
      Logger.writeLog("DBActivity.ModifyA2DPProfilesDeviceConnected", e.getMessage());
    }
  }

  /**
   * The boolean is put into ContentValues directly and stored by SQLite as an integer.
   * getActivities reads it back with getInt.
   */
  void setActivityStatus(Integer activityId, boolean status) {
    try {
      SQLiteDatabase database = this.getWritableDatabase();
      ContentValues cv = new ContentValues();
      cv.put("Activity_Status", status);
      database.update("Activity", cv, "Activity_Id = ?", new String[]{String.valueOf(activityId)});
      database.close(); // Closing database connection
    } catch(Exception e) {
      e.printStackTrace();
      Logger.writeLog("DBActivity.ModifyActivityStatus", e.getMessage());
    }
  }

  /**
   * Stores the language code in the Settings table.
   * @param strLanguageCode The language code to store.
   */
  void setLanguage(String strLanguageCode) {
    try {
      SQLiteDatabase database = this.getWritableDatabase();
      ContentValues cv = new ContentValues();
      cv.put("Settings_Language_Code", strLanguageCode);
      // Like the other Settings writers, this updates every Settings row because no where clause
      // is given.
      database.update("Settings", cv, null, null);
      database.close(); // Closing database connection
    } catch(Exception e) {
      e.printStackTrace();
      Logger.writeLog("DBActivity.ModifyLanguage", e.getMessage());
    }
  }

  /**
   * Returns 0 if the Settings table has no rows and null if the query throws. With several rows,
   * the last one read wins.
   */
  Integer getDisableAutoStart() {
    Integer disableAutoStart = 0;
    try {
      String sql;
      sql = "SELECT * FROM Settings";
      SQLiteDatabase database = this.getWritableDatabase();
      Cursor cursor = database.rawQuery(sql, null);
      if (cursor.moveToFirst()) {
        do {
          disableAutoStart = cursor.getInt(cursor.getColumnIndex("Settings_Disable_Autostart"));
        } while(cursor.moveToNext());
      }
      cursor.close();
      database.close(); // Closing database connection
    } catch(Exception e) {
      disableAutoStart = null;
      e.printStackTrace();
      Logger.writeLog("DBActivity.GetDisableAutoStart", e.getMessage());
    }
    return disableAutoStart;
  }

  /**
   * Writes the flag to all Settings rows. getDisableService reads it back with the same 0 default
   * when no row exists.
   */
  void setDisableService(Integer disableService) {
    try {
      SQLiteDatabase database = this.getWritableDatabase();
      ContentValues cv = new ContentValues();
      cv.put("Settings_Disable_Service", disableService);
      database.update("Settings", cv, null, null);
      database.close(); // Closing database connection
    } catch(Exception e) {
      e.printStackTrace();
      Logger.writeLog("DBActivity.ModifyDisableService", e.getMessage());
    }
  }

  /**
   * Only updates an existing Activity_App row. An activity id that was never seeded gets no row,
   * so nothing is stored and nothing fails.
   */
  void setApp(Integer activityId, String app) {
    try {
      SQLiteDatabase database = this.getWritableDatabase();
      ContentValues cv = new ContentValues();
      cv.put("Activity_App_Package_Name", app);
      database.update("Activity_App", cv, "Activity_App_Activity_Id = ?", new String[]{String.valueOf(activityId)});
      database.close(); // Closing database connection
    } catch(Exception e) {
      e.printStackTrace();
      Logger.writeLog("DBActivity.ModifyApp", e.getMessage());
    }
  }

  /**
   * Sets the overall connected flag for the matching device rows, stored as 1 or 0 like the
   * profile flags.
   */
  void setDeviceConnected(Integer activityId, String pairedDeviceAddress, Boolean connected) {
    try {
      SQLiteDatabase database = this.getWritableDatabase();
      Integer connectedInt = (connected) ? 1 : 0;
      ContentValues cv = new ContentValues();
      cv.put("Activity_Mapping_Connected", connectedInt);
      database.update("Activity_Mapping", cv, "Activity_Mapping_Activity_Id = ? AND Activity_Mapping_Paired_Device_Address = ?", new String[]{String.valueOf(activityId), pairedDeviceAddress});
      database.close(); // Closing database connection
    } catch(Exception e) {
      e.printStackTrace();
      Logger.writeLog("DBActivity.ModifyDeviceConnected", e.getMessage());
    }
  }

  /**
   * Same pattern as getDisableAutoStart: the default is 0 when there are no rows, null on failure,
   * and the last row wins.
   */
  Integer getDisableService() {
    Integer disableService = 0;
    try {
      String sql;
      sql = "SELECT * FROM Settings";
      SQLiteDatabase database = this.getWritableDatabase();
      Cursor cursor = database.rawQuery(sql, null);
      if (cursor.moveToFirst()) {
        do {
          disableService = cursor.getInt(cursor.getColumnIndex("Settings_Disable_Service"));
        } while(cursor.moveToNext());
      }
      cursor.close();
      database.close(); // Closing database connection
    } catch(Exception e) {
      disableService = null;
      e.printStackTrace();
      Logger.writeLog("DBActivity.GetDisableService", e.getMessage());
    }
    return disableService;
  }

  /**
   * Global sound flag. onCreate seeds it as 1, and onUpgrade adds the column with a default of 1.
   */
  void setEnableSound(Integer enableSound) {
    try {
      SQLiteDatabase database = this.getWritableDatabase();
      ContentValues cv = new ContentValues();
      cv.put("Settings_Enable_Sound", enableSound);
      database.update("Settings", cv, null, null);
      database.close(); // Closing database connection
    } catch(Exception e) {
      e.printStackTrace();
      Logger.writeLog("DBActivity.ModifyEnableSound", e.getMessage());
    }
  }

  /**
   * Updates only the HEADSET flag of the matching device rows; it does nothing if the activity and
   * address pair has no row.
   */
  void setHeadsetProfileConnected(Integer activityId, String pairedDeviceAddress, Boolean connected) {
    try {
      SQLiteDatabase database = this.getWritableDatabase();
      Integer connectedInt = (connected) ? 1 : 0;
      ContentValues cv = new ContentValues();
      cv.put("Activity_Mapping_HEADSET", connectedInt);
      database.update("Activity_Mapping", cv, "Activity_Mapping_Activity_Id = ? AND Activity_Mapping_Paired_Device_Address = ?", new String[]{String.valueOf(activityId), pairedDeviceAddress});
      database.close(); // Closing database connection
    } catch(Exception e) {
      e.printStackTrace();
      Logger.writeLog("DBActivity.ModifyHEADSETProfilesDeviceConnected", e.getMessage());
    }
  }

  /**
   * Returns 0 when no Settings row exists, even though onCreate seeds this column as 1.
   */
  Integer getEnableSound() {
    Integer enableSound = 0;
    try {
      String sql;
      sql = "SELECT * FROM Settings";
      SQLiteDatabase database = this.getWritableDatabase();
      Cursor cursor = database.rawQuery(sql, null);
      if (cursor.moveToFirst()) {
        do {
          enableSound = cursor.getInt(cursor.getColumnIndex("Settings_Enable_Sound"));
        } while(cursor.moveToNext());
      }
      cursor.close();
      database.close(); // Closing database connection
    } catch(Exception e) {
      enableSound = null;
      e.printStackTrace();
      Logger.writeLog("DBActivity.GetEnableSound", e.getMessage());
    }
    return enableSound;
  }

  /**
   * Writes the hide-icon flag to every Settings row.
   */
  void setHideIcon(Integer hideIcon) {
    try {
      SQLiteDatabase database = this.getWritableDatabase();
      ContentValues cv = new ContentValues();
      cv.put("Settings_Hide_Icon", hideIcon);
      database.update("Settings", cv, null, null);
      database.close(); // Closing database connection
    } catch(Exception e) {
      e.printStackTrace();
      Logger.writeLog("DBActivity.ModifyHideIcon", e.getMessage());
    }
  }

  /**
   * Updates only the HEALTH flag of the matching device rows, stored as 1 or 0.
   */
  void setHealthProfileConnected(Integer activityId, String pairedDeviceAddress, Boolean connected) {
    try {
      SQLiteDatabase database = this.getWritableDatabase();
      Integer connectedInt = (connected) ? 1 : 0;
      ContentValues cv = new ContentValues();
      cv.put("Activity_Mapping_HEALTH", connectedInt);
      database.update("Activity_Mapping", cv, "Activity_Mapping_Activity_Id = ? AND Activity_Mapping_Paired_Device_Address = ?", new String[]{String.valueOf(activityId), pairedDeviceAddress});
      database.close(); // Closing database connection
    } catch(Exception e) {
      e.printStackTrace();
      Logger.writeLog("DBActivity.ModifyHEALTHProfilesDeviceConnected", e.getMessage());
    }
  }

  /**
   * The default is 0 when there are no rows, null if the query throws.
   */
  Integer getHideIcon() {
    Integer hideIcon = 0;
    try {
      String sql;
      sql = "SELECT * FROM Settings";
      SQLiteDatabase database = this.getWritableDatabase();
      Cursor cursor = database.rawQuery(sql, null);
      if (cursor.moveToFirst()) {
        do {
          hideIcon = cursor.getInt(cursor.getColumnIndex("Settings_Hide_Icon"));
        } while(cursor.moveToNext());
      }
      cursor.close();
      database.close(); // Closing database connection
    } catch(Exception e) {
      hideIcon = null;
      e.printStackTrace();
      Logger.writeLog("DBActivity.GetHideIcon", e.getMessage());
    }
    return hideIcon;
  }

  /**
   * Writes the hide-log flag to every Settings row.
   */
  void setHideLog(Integer hideLog) {
    try {
      SQLiteDatabase database = this.getWritableDatabase();
      ContentValues cv = new ContentValues();
      cv.put("Settings_Hide_Log", hideLog);
      database.update("Settings", cv, null, null);
      database.close(); // Closing database connection
    } catch(Exception e) {
      e.printStackTrace();
      Logger.writeLog("DBActivity.ModifyHideLog", e.getMessage());
    }
  }

  /**
   * Same read pattern as the other Settings getters: the default is 0 and null on failure.
   */
  Integer getHideLog() {
    Integer hideLog = 0;
    try {
      String sql;
      sql = "SELECT * FROM Settings";
      SQLiteDatabase database = this.getWritableDatabase();
      Cursor cursor = database.rawQuery(sql, null);
      if (cursor.moveToFirst()) {
        do {
          hideLog = cursor.getInt(cursor.getColumnIndex("Settings_Hide_Log"));
        } while(cursor.moveToNext());
      }
      cursor.close();
      database.close(); // Closing database connection
    } catch(Exception e) {
      hideLog = null;
      e.printStackTrace();
      Logger.writeLog("DBActivity.GetHideLog", e.getMessage());
    }
    return hideLog;
  }

  /**
   * Stores the interval as given, with no lower or upper bound checked here.
   */
  void setInterval(Integer interval) {
    try {
      SQLiteDatabase database = this.getWritableDatabase();
      ContentValues cv = new ContentValues();
      cv.put("Settings_Interval_Time", interval);
      database.update("Settings", cv, null, null);
      database.close(); // Closing database connection
    } catch(Exception e) {
      e.printStackTrace();
      Logger.writeLog("DBActivity.ModifyInterval", e.getMessage());
    }
  }

  /**
   * Starts at 10, the same value onCreate seeds, so a missing Settings row still yields 10. It
   * returns null on failure.
   */
  Integer getInterval() {
    Integer interval = 10;
    try {
      String sql;
      sql = "SELECT * FROM Settings";
      SQLiteDatabase database = this.getWritableDatabase();
      Cursor cursor = database.rawQuery(sql, null);
      if (cursor.moveToFirst()) {
        do {
          interval = cursor.getInt(cursor.getColumnIndex("Settings_Interval_Time"));
        } while(cursor.moveToNext());
      }
      cursor.close();
      database.close(); // Closing database connection
    } catch(Exception e) {
      interval = null;
      e.printStackTrace();
      Logger.writeLog("DBActivity.GetInterval", e.getMessage());
    }
    return interval;
  }

  /**
   * Returns the stored UI language code, or the default locale's language and country
   * when none is stored.
   * @return the language code, or null on error
   */
  String getLanguage() {

    // Default to the device locale when no language code is stored.
    String strCurrentLanguage = Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry();
    try {
      String sql = "SELECT * FROM Settings";
      SQLiteDatabase database = this.getWritableDatabase();
      Cursor cursor = database.rawQuery(sql, null);
      if (cursor.moveToFirst()) {
        do {
          String strLanguageCode = cursor.getString(cursor.getColumnIndex("Settings_Language_Code"));
          // A NULL column, as seeded by onCreate, keeps the locale default. On a fresh install
          // with language "en" and country "US", the method returns "en-US" until setLanguage
          // stores a code.
          if(strLanguageCode != null) {
            strCurrentLanguage = strLanguageCode;
          }
        } while(cursor.moveToNext());
      }
      cursor.close();
      database.close(); // Closing database connection
    } catch(Exception e) {
      e.printStackTrace();
      Logger.writeLog("DBActivity.GetLanguage", e.getMessage());
      // Returns null on failure, not the locale default computed above.
      return null;
    }
    return strCurrentLanguage;
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    String sql;

    sql = "CREATE TABLE Activity ( ";
      sql += "Activity_Id INTEGER PRIMARY KEY, ";
      sql += "Activity_Status INTEGER, ";
      sql += "Activity_Bluetooth_Status INTEGER, ";
      sql += "Activity_Probability INTEGER)";
    // Activity_Id is the primary key, so each id can be inserted only once.
    db.execSQL(sql);

    sql = "INSERT INTO Activity ( ";
    sql += "Activity_Id, ";
    sql += "Activity_Status, ";
    sql += "Activity_Bluetooth_Status, ";
    sql += "Activity_Probability) values(";
    // Column order is id, status, Bluetooth status and probability, so this row is id 0 with
    // status 0, Bluetooth status 1 and probability 75. The rows below repeat this for ids 7, 8, 1
    // and 3.
    sql += "0, 0, 1, 75)";
    db.execSQL(sql);
    sql = "INSERT INTO Activity ( ";
    sql += "Activity_Id, ";
    sql += "Activity_Status, ";
    sql += "Activity_Bluetooth_Status, ";
    sql += "Activity_Probability) values(";
    sql += "7, 0, 1, 75)";
    db.execSQL(sql);

    sql = "INSERT INTO Activity ( ";
    sql += "Activity_Id, ";
    sql += "Activity_Status, ";
    sql += "Activity_Bluetooth_Status, ";
    sql += "Activity_Probability) values(";
    sql += "8, 0, 1, 75)";
    db.execSQL(sql);

    sql = "INSERT INTO Activity ( ";
    sql += "Activity_Id, ";
    sql += "Activity_Status, ";
    sql += "Activity_Bluetooth_Status, ";
    sql += "Activity_Probability) values(";
    sql += "1, 0, 1, 75)";
    db.execSQL(sql);

    sql = "INSERT INTO Activity ( ";
    sql += "Activity_Id, ";
    sql += "Activity_Status, ";
    sql += "Activity_Bluetooth_Status, ";
    sql += "Activity_Probability) values(";
    sql += "3, 0, 1, 75)";
    db.execSQL(sql);

    // This table has no key or uniqueness constraint, so the activity and address pair is kept
    // unique only if callers avoid duplicate inserts.
    sql = "CREATE TABLE Activity_Mapping ( ";
      sql += "Activity_Mapping_Activity_Id INTEGER, ";
      sql += "Activity_Mapping_Paired_Device_Name TEXT, ";
      sql += "Activity_Mapping_A2DP INTEGER, ";
      sql += "Activity_Mapping_Connected INTEGER, ";
      sql += "Activity_Mapping_HEADSET INTEGER, ";
      sql += "Activity_Mapping_HEALTH INTEGER, ";
      sql += "Activity_Mapping_Paired_Device_Address TEXT)";
    db.execSQL(sql);

    sql = "CREATE TABLE Activity_App ( ";
    sql += "Activity_App_Activity_Id INTEGER, ";
    sql += "Activity_App_Package_Name TEXT)";
    db.execSQL(sql);

    // Seeds one Activity_App row with a NULL package for each seeded activity id, so that setApp's
    // update has a row to change.
    sql = "INSERT INTO Activity_App ( ";
    sql += "Activity_App_Activity_Id, ";
    sql += "Activity_App_Package_Name) values(";
    sql += "0, null)";
    db.execSQL(sql);
    sql = "INSERT INTO Activity_App ( ";
    sql += "Activity_App_Activity_Id, ";
    sql += "Activity_App_Package_Name) values(";
    sql += "7, null)";
    db.execSQL(sql);

    sql = "INSERT INTO Activity_App ( ";
    sql += "Activity_App_Activity_Id, ";
    sql += "Activity_App_Package_Name) values(";
    sql += "8, null)";
    db.execSQL(sql);

    sql = "INSERT INTO Activity_App ( ";
    sql += "Activity_App_Activity_Id, ";
    sql += "Activity_App_Package_Name) values(";
    sql += "1, null)";
    db.execSQL(sql);

    sql = "INSERT INTO Activity_App ( ";
    sql += "Activity_App_Activity_Id, ";
    sql += "Activity_App_Package_Name) values(";
    sql += "3, null)";
    db.execSQL(sql);

    sql = "CREATE TABLE Settings ( ";
      sql += "Settings_Language_Code TEXT, ";
      sql += "Settings_Disable_Service INTEGER, ";
      sql += "Settings_Interval_Time INTEGER, ";
      sql += "Settings_Hide_Log INTEGER, ";
      sql += "Settings_Hide_Icon INTEGER, ";
      sql += "Settings_Disable_Autostart INTEGER, ";
      sql += "Settings_Enable_Sound INTEGER)";
    db.execSQL(sql);
    // Inserts the single global Settings row: no language, service enabled, interval 10, log and
    // icon shown, autostart on and sound on. The getters read from this row.
    sql = "insert into Settings(Settings_Language_Code, Settings_Disable_Service, Settings_Interval_Time, Settings_Hide_Log, Settings_Hide_Icon, Settings_Disable_Autostart, Settings_Enable_Sound) ";
    sql += "values(null, 0, 10, 0, 0, 0, 1)";
    db.execSQL(sql);
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
    // The version numbers only gate whether an upgrade runs. Each step then checks the current
    // schema and adds only what is missing, so any older database reaches the same layout.
    if(newV > oldV) {
      // Create the Activity_Mapping table if it doesn't exist.
      if(!tableExists(db, "Activity_Mapping")) {
        String sql;
        sql = "CREATE TABLE Activity_Mapping ( ";
        sql += "Activity_Mapping_Activity_Id INTEGER, ";
        sql += "Activity_Mapping_Paired_Device_Name TEXT, ";
        sql += "Activity_Mapping_A2DP INTEGER, ";
        sql += "Activity_Mapping_Connected INTEGER, ";
        sql += "Activity_Mapping_HEADSET INTEGER, ";
        sql += "Activity_Mapping_HEALTH INTEGER, ";
        sql += "Activity_Mapping_Paired_Device_Address TEXT)";
        db.execSQL(sql);
      }

      // A missing Settings_Hide_Icon column is taken to mean that Settings_Disable_Autostart and
      // the Activity row with id 3 are missing too, so all three are added in one step. Both
      // columns default to 0 for the existing row.
      if(!columnExists(db, "Settings", "Settings_Hide_Icon")) {
        String sql;
        sql = "ALTER TABLE Settings ADD COLUMN Settings_Hide_Icon INTEGER DEFAULT 0";
        db.execSQL(sql);
        sql = "ALTER TABLE Settings ADD COLUMN Settings_Disable_Autostart INTEGER DEFAULT 0";
        db.execSQL(sql);
        sql = "INSERT INTO Activity ( ";
        sql += "Activity_Id, ";
        sql += "Activity_Status, ";
        sql += "Activity_Bluetooth_Status, ";
        sql += "Activity_Probability) values(";
        sql += "3, 0, 1, 75)";
        db.execSQL(sql);
      }

      // DEFAULT 1 fills the existing Settings row with 1, which matches the value onCreate seeds.
      if(!columnExists(db, "Settings", "Settings_Enable_Sound")) {
        String sql;
        sql = "ALTER TABLE Settings ADD COLUMN Settings_Enable_Sound INTEGER DEFAULT 1";
        db.execSQL(sql);
      }

      // Creates Activity_App with the same five NULL-package rows as onCreate, so setApp and
      // getActivityApp work on an upgraded database.
      if(!tableExists(db, "Activity_App")) {
        String sql;

        sql = "CREATE TABLE Activity_App ( ";
        sql += "Activity_App_Activity_Id INTEGER, ";
        sql += "Activity_App_Package_Name TEXT)";
        db.execSQL(sql);

        sql = "INSERT INTO Activity_App ( ";
        sql += "Activity_App_Activity_Id, ";
        sql += "Activity_App_Package_Name) values(";
        sql += "0, null)";
        db.execSQL(sql);
        sql = "INSERT INTO Activity_App ( ";
        sql += "Activity_App_Activity_Id, ";
        sql += "Activity_App_Package_Name) values(";
        sql += "7, null)";
        db.execSQL(sql);

        sql = "INSERT INTO Activity_App ( ";
        sql += "Activity_App_Activity_Id, ";
        sql += "Activity_App_Package_Name) values(";
        sql += "8, null)";
        db.execSQL(sql);

        sql = "INSERT INTO Activity_App ( ";
        sql += "Activity_App_Activity_Id, ";
        sql += "Activity_App_Package_Name) values(";
        sql += "1, null)";
        db.execSQL(sql);

        sql = "INSERT INTO Activity_App ( ";
        sql += "Activity_App_Activity_Id, ";
        sql += "Activity_App_Package_Name) values(";
        sql += "3, null)";
        db.execSQL(sql);
      }


    }
  }
}
