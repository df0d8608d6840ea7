/*
 * Keeps the app's local data in one shared instance: a private SharedPreferences file for user
 * settings, an SQLite database for trips, fellow travelers, cars and dispatchers, and a folder of
 * JPEG photos. prepareStorage must run before any data method, because it opens the preferences,
 * the database and the photo folder. finishDBConnection closes the database and clears the
 * prepared flag. Each trip is split over three tables on insert (traveler, car, trip) and joined
 * back by getTripList. Dispatchers live in their own table with no links, and generic query,
 * update and delete helpers work on any table named in SQLTableName.
 */
package com.branorel.idrive.singletones;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.branorel.idrive.Definitions;
import com.branorel.idrive.core.FellowTraveler;
import com.branorel.idrive.core.Trip;
import com.branorel.utils.ASLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LocalStorage {

    /**
     * Passed to the open helper; raising it makes existing installs run onUpgrade, which drops
     * every table and recreates them empty.
     */
    private final Integer DATABASE_VERSION = 12;

    // you should use primary keys constrain in all relation tables
    private final String primaryKeyConstrain = "PRIMARY KEY ON CONFLICT REPLACE";
    /**
     * Appended to the REFERENCES clauses of the trips table; onOpen turns foreign key enforcement
     * off, so SQLite does not apply these actions at run time.
     */
    private final String foreignKeyOnConflict = "ON DELETE RESTRICT ON UPDATE CASCADE";

    /**
     * Because trip_id is declared ON CONFLICT REPLACE, a plain insert of a trip whose id is
     * already stored replaces the old row. The traveler link is a two-column key of id and role,
     * matching the fellow travelers key.
     */
    private final String tripsTableSchema = "CREATE TABLE IF NOT EXISTS " + SQLTableName.TRIPS.getStringValue() + " ( " +
            "'trip_id' INTEGER PRIMARY KEY ON CONFLICT REPLACE, " +
            " 'trip_fellow_traveler_id' INTEGER, " +
            " 'trip_fellow_traveler_role' INTEGER," +
            " 'trip_car_id' INTEGER REFERENCES " + SQLTableName.CARS.getStringValue() + "(car_id)" + foreignKeyOnConflict + ", " +  // foreign key
            " 'trip_date' INTEGER," +
            " 'trip_from_place' TEXT," +
            " 'trip_to_place' TEXT," +
            " 'trip_price' REAL," +
            " 'trip_mark' INTEGER," +
            " 'trip_paidtype' INTEGER," +
            " 'trip_passenger_quantity' INTEGER," +
            " FOREIGN KEY(trip_fellow_traveler_id,trip_fellow_traveler_role) REFERENCES " + SQLTableName.FELLOW_TRAVELERS.getStringValue() + "(f_traveler_id,f_traveler_role)" + foreignKeyOnConflict + ")";

    /**
     * The key is the pair (id, role), so one traveler id can have one row per role; inserting an
     * existing pair replaces that row.
     */
    private final String fellowTravelersTableSchema = "CREATE TABLE IF NOT EXISTS " + SQLTableName.FELLOW_TRAVELERS.getStringValue() + " ( " +
            "'f_traveler_id' INTEGER, " +
            " 'f_traveler_name' TEXT, " +
            " 'f_traveler_surname' TEXT, " +
            " 'f_traveler_mark' INTEGER, " +
            " 'f_traveler_role' INTEGER, " +
            "PRIMARY KEY (f_traveler_id, f_traveler_role) ON CONFLICT REPLACE" +
            ")";
    /**
     * Each car_id is stored once; trips point to it through trip_car_id, so several trips can
     * share one row.
     */
    private final String carsTableSchema = "CREATE TABLE IF NOT EXISTS " + SQLTableName.CARS.getStringValue() + " ( " +
            "'car_id' INTEGER PRIMARY KEY ON CONFLICT REPLACE, " +      // root primary key
            " 'car_model' TEXT, " +
            " 'car_color' TEXT, " +
            " 'car_number' TEXT, " +
            " 'car_year' INTEGER, " +
            " 'car_capacity' INTEGER" +
            ")";

    /**
     * dispatcher_is_taxicab_company receives the integer from getInt, since SQLite keeps BOOLEAN
     * as a number.
     */
    private final String dispatchersTableSchema = "CREATE TABLE IF NOT EXISTS " + SQLTableName.DISPATCHERS.getStringValue() + " ( " +
            "'dispatcher_id' INTEGER PRIMARY KEY ON CONFLICT REPLACE, " +
            " 'dispatcher_is_taxicab_company' BOOLEAN," +
            " 'dispatcher_name' TEXT," +
            " 'dispatcher_phone_number' TEXT," +
            " 'dispatcher_city' TEXT," +
            " 'dispatcher_website' TEXT," +
            " 'dispatcher_description' TEXT" +
            ")";

    private final static String PHOTO_STORAGE_KEY = "photos";

    /**
     * Evaluated once when the class loads: external storage is used if it is mounted at that
     * moment, otherwise the data directory. The path ends with a separator and is shared by the
     * save and load methods.
     */
    public final static String PHOTO_STORAGE_DIR =
            (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)
                    ?
                    Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Globotaxity" + File.separator + PHOTO_STORAGE_KEY + File.separator
                    :
                    Environment.getDataDirectory().getAbsolutePath() + File.separator + "Globotaxity" + File.separator + PHOTO_STORAGE_KEY + File.separator);

    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static LocalStorage instance;

    private SharedPreferences userSettings;
    /**
     * One editor is taken in prepareStorage and reused; putUserSettingsValue commits after every
     * put.
     */
    private SharedPreferences.Editor userSettingsEditor;
    private DBHandler dataBaseHandler;
    private SQLiteDatabase dataBase;

    /**
     * Set at the end of prepareStorage and cleared by finishDBConnection.
     */
    private boolean prepared;

    /**
     * Being public, it also allows instances apart from the shared one; each starts unprepared
     * with its own fields.
     */
    public LocalStorage(){

    }

    /**
     * Synchronized so that concurrent first calls still create a single instance; the other
     * methods carry no locking.
     */
    public static synchronized LocalStorage getInstance(){
        if(instance == null){
            instance = new LocalStorage();
        }

        return instance;
    }

    public void prepareStorage(Context context){
        userSettings = context.getSharedPreferences("userSettings", Context.MODE_PRIVATE);
        userSettingsEditor = userSettings.edit();

        dataBaseHandler = new DBHandler(context, DATABASE_VERSION);
        // Opening the writable database makes the helper run onCreate on a fresh file or onUpgrade
        // on a version change, then onOpen.
        dataBase = dataBaseHandler.getWritableDatabase();

        File imageFolderPath = new File(PHOTO_STORAGE_DIR);
        if (!imageFolderPath.exists()) {
            // The mkdirs result is not checked here; savePhotoInStorage repeats the same check
            // before writing.
            imageFolderPath.mkdirs();
        }

        prepared = true;
    }

    public boolean isPrepared(){
        return prepared;
    }

    /**
     * Every trip, traveler and car row is removed first, including traveler rows stored by
     * insertFellowTravelerList under any mark. No transaction wraps the work, so a JSONException
     * at entry i leaves only the first i trips stored.
     */
    public void insertTripList(JSONArray tripsList) throws JSONException {

        // delete all previous data
        dataBase.delete(SQLTableName.TRIPS.getStringValue(), null, null);
        dataBase.delete(SQLTableName.FELLOW_TRAVELERS.getStringValue(), null, null);
        dataBase.delete(SQLTableName.CARS.getStringValue(), null, null);

        for(int i = 0; i < tripsList.length(); i++){

            JSONObject tripData = tripsList.getJSONObject(i);
            insertTrip(new Trip(tripData));
        }
    }

    public void insertFellowTravelerList(JSONArray fellowTravelerList, Definitions.UserMark mark) throws JSONException {
        // Only rows with the given mark are cleared; travelers stored under other marks stay.
        dataBase.delete(SQLTableName.FELLOW_TRAVELERS.getStringValue(), "f_traveler_mark=?", new String[] {mark.getMarkValue().toString()});

        ContentValues fellowTravelerLocalData;
        String userName;
        String userSurname;
        JSONObject fellowTravelerData;

        for(int i = 0; i < fellowTravelerList.length(); i++){
            fellowTravelerData = fellowTravelerList.getJSONObject(i);
            // Each object is logged at error level, pretty-printed with an indent of four.
            ASLog.defaultError(fellowTravelerData.toString(4));

            fellowTravelerLocalData = new ContentValues();

            // getInt throws JSONException when "id" is missing, which ends the loop with earlier
            // travelers already written.
            Integer fTravelerId = fellowTravelerData.getInt("id");
            fellowTravelerLocalData.put("f_traveler_id", fTravelerId.toString());

            userName  = fellowTravelerData.getString("name");
            // An empty name is not put, so an update keeps the stored name and an insert leaves
            // the column NULL.
            if(userName != null && userName.length() != 0){
                fellowTravelerLocalData.put("f_traveler_name", userName);
            }

            userSurname = fellowTravelerData.getString("soname");
            if(userSurname != null && userSurname.length() != 0){
                fellowTravelerLocalData.put("f_traveler_surname", userSurname);
            }

            fellowTravelerLocalData.put("f_traveler_mark", fellowTravelerData.getInt("mark"));
            fellowTravelerLocalData.put("f_traveler_role", fellowTravelerData.getInt("role"));

            // The row is matched on its whole key, id and role, so a traveler stored under the
            // other role keeps that row; with no such row, the traveler is inserted.
            String[] travelerKey = new String[]{fTravelerId.toString(), String.valueOf(fellowTravelerData.getInt("role"))};
            // update returns the number of rows changed, and the insert only runs when that is
            // zero. Example: id 7 with role 1 is stored with mark 2 and the list is for mark 3;
            // the delete above leaves that row, the update changes it to mark 3, and no insert
            // happens.
            if (dataBase.update(SQLTableName.FELLOW_TRAVELERS.getStringValue(), fellowTravelerLocalData, "f_traveler_id=? AND f_traveler_role=?", travelerKey) == 0
                    && dataBase.insert(SQLTableName.FELLOW_TRAVELERS.getStringValue(), null, fellowTravelerLocalData) == -1){
                ASLog.defaultWarning("Fail to insert Fellow Taveler Data of id: " + fTravelerId);
            }
        }
    }

    /**
     * A plain insert; because the key is ON CONFLICT REPLACE, an existing row with the same id and
     * role is replaced, with the mark taken from the argument rather than from the traveler.
     */
    public void insertFellowTravelerWithMark(FellowTraveler traveler, Definitions.UserMark mark){

        ContentValues travelerData = new ContentValues();

        travelerData.put("f_traveler_id", traveler.getId());
        travelerData.put("f_traveler_name", traveler.getName());
        travelerData.put("f_traveler_surname", traveler.getSurname());
        travelerData.put("f_traveler_mark", mark.getMarkValue());
        travelerData.put("f_traveler_role", traveler.getRole().getRoleValue());

        dataBase.insert(SQLTableName.FELLOW_TRAVELERS.getStringValue(), null, travelerData);
    }

    /**
     * Writes the traveler, then the car, then the trip row that points to both by id, and by role
     * for the traveler. Each failed insert is logged and the remaining steps still run.
     */
    public void insertTrip(Trip trip){
        Integer fTravelerId;

        // insert Fellow Traveler
        ContentValues fellowTravelerData = new ContentValues();

        fTravelerId = trip.getFellowTraveler().getId();

        fellowTravelerData.put("f_traveler_id", fTravelerId.toString());
        fellowTravelerData.put("f_traveler_name", trip.getFellowTraveler().getName());
        fellowTravelerData.put("f_traveler_surname", trip.getFellowTraveler().getSurname());
        fellowTravelerData.put("f_traveler_mark", trip.getFellowTraveler().getMark().getMarkValue());
        fellowTravelerData.put("f_traveler_role", trip.getFellowTraveler().getRole().getRoleValue());

        // An existing row with the same id and role is replaced, so the traveler's name, surname
        // and mark come from the latest trip.
        if(dataBase.insert(SQLTableName.FELLOW_TRAVELERS.getStringValue(),  null, fellowTravelerData) == -1){
            ASLog.defaultWarning("Fail to insert Fellow Taveler Data of id: " + fTravelerId);
        }

        Integer carId;

        // insert or update car
        ContentValues carData = new ContentValues();

        carId = trip.getCar().getId();

        carData.put("car_id", carId);
        carData.put("car_model", trip.getCar().getModel());
        carData.put("car_color", trip.getCar().getColor());
        carData.put("car_number", trip.getCar().getNumber());
        carData.put("car_year", trip.getCar().getProductionYear());
        carData.put("car_capacity", trip.getCar().getCapacity());

        // An existing car is updated in place under the same car_id; otherwise it is inserted.
        if (isExistRow(SQLTableName.CARS, "car_id", carId.toString())) {
            if(dataBase.update(SQLTableName.CARS.getStringValue(), carData,"car_id=?", new String[]{carId.toString()}) == -1){
                ASLog.defaultWarning("Fail to update Car Data of id: " + carId);
            }
        }
        else if(dataBase.insert(SQLTableName.CARS.getStringValue(),  null, carData) == -1){
            ASLog.defaultWarning("Fail to insert Car Data of id: " + carId);
        }

        // insert Trip
        ContentValues tripData = new ContentValues();

        Integer tripId = trip.getId();

        tripData.put("trip_id", tripId);
        tripData.put("trip_fellow_traveler_id", fTravelerId);
        // The role is stored so that the join in getTripList can match the two-column traveler
        // key.
        tripData.put("trip_fellow_traveler_role", trip.getFellowTraveler().getRole().getRoleValue());
        tripData.put("trip_car_id", carId);
        // The date is stored as the long returned by getTime.
        tripData.put("trip_date", trip.getDate().getTime());
        tripData.put("trip_from_place", trip.getFromDestination());
        tripData.put("trip_to_place", trip.getToDestination());
        tripData.put("trip_price", trip.getCost());
        tripData.put("trip_mark", trip.getMark().getMarkValue());
        tripData.put("trip_paidtype", trip.getPaymentMethod().getMethodValue());
        tripData.put("trip_passenger_quantity", trip.getPassengerQuantity());

        if(dataBase.insert(SQLTableName.TRIPS.getStringValue(),null, tripData) == -1){
            ASLog.defaultWarning("Fail to insert Trip Data of id: " + tripId);
        }
    }

    /**
     * Returns the number of trip rows deleted, zero when the id was not stored.
     */
    public int removeTrip(Trip trip){

        int removeResult = dataBase.delete(SQLTableName.TRIPS.getStringValue(),"trip_id=?", new String[]{trip.getId().toString()});

        if(removeResult == 0){
            ASLog.defaultWarning("Fail to remove Trip Data of Id: " + trip.getId());
        }

        // The fellow traveler and the car are deleted only when no other trip refers to them, so
        // those trips stay in the getTripList join. The fellow traveler delete matches every role
        // for that id.
        if(!isExistRow(SQLTableName.TRIPS, "trip_fellow_traveler_id", trip.getFellowTraveler().getId().toString())
                && dataBase.delete(SQLTableName.FELLOW_TRAVELERS.getStringValue(),"f_traveler_id=?", new String[]{trip.getFellowTraveler().getId().toString()}) == 0){
            ASLog.defaultWarning("Fail to remove Fellow Traveler Data of Id: " + trip.getFellowTraveler().getId());
        }
        if(!isExistRow(SQLTableName.TRIPS, "trip_car_id", trip.getCar().getId().toString())
                && dataBase.delete(SQLTableName.CARS.getStringValue(),"car_id=?", new String[]{trip.getCar().getId().toString()}) == 0){
            ASLog.defaultWarning("Fail to remove Car Data of Id: " + trip.getCar().getId());
        }

        return removeResult;
    }

    // keys of whereClauses are conditions with "?" placeholders, values are their arguments
    public Cursor getTripList(Map<String, String> whereClauses){
        // Each key is a condition joined with AND, and its value is added to the argument list in
        // the same step, so placeholders and arguments stay aligned. Example: {"trip_mark=?": "5",
        // "car_year>?": "2010"} gives " WHERE trip_mark=? AND car_year>?" with arguments ["5",
        // "2010"], in the map's iteration order.
        List<String> clauseArgs = new ArrayList<String>();
        StringBuffer whereClause = new StringBuffer();
        if(whereClauses != null && !whereClauses.isEmpty()){
            whereClause.append(" WHERE ");
            String separator = "";
            for (Map.Entry<String, String> clause : whereClauses.entrySet()){
                whereClause.append(separator);
                // The first pass appends an empty separator, and from then on " AND " is used.
                if (separator.length() == 0){
                    separator = " AND ";
                }
                whereClause.append(clause.getKey());
                clauseArgs.add(clause.getValue());
            }
        }

        final String trips = SQLTableName.TRIPS.getStringValue();
        final String cars = SQLTableName.CARS.getStringValue();
        final String fellow_travelers = SQLTableName.FELLOW_TRAVELERS.getStringValue();

        // The column names in the three tables carry distinct prefixes, so select * returns no
        // clashing names. Inner joins leave out any trip whose traveler pair or car row is
        // missing. The caller owns the returned cursor and must close it.
        return dataBase.rawQuery("select * from "+ trips + " inner join " + fellow_travelers + " on " +
                        trips + ".trip_fellow_traveler_id=" + fellow_travelers + ".f_traveler_id" + " and " +
                        trips + ".trip_fellow_traveler_role=" + fellow_travelers + ".f_traveler_role" + " inner join " + cars +
                        " on " + trips + ".trip_car_id=" + cars + ".car_id" +
                        whereClause.toString(),
                        clauseArgs.toArray(new String[clauseArgs.size()])
        );
    }

    /**
     * Replaces the whole dispatcher table with the given list.
     */
    public void insertDispatcherList(JSONArray dispatcherListData) throws JSONException {

        ASLog.defaultDebug(dispatcherListData);

        // delete all previous data
        dataBase.delete(SQLTableName.DISPATCHERS.getStringValue(), null, null);

        for (int i = 0; i < dispatcherListData.length(); i++) {
            JSONObject dispatcherNetData = dispatcherListData.getJSONObject(i);

            ContentValues dispatcherLocalData = new ContentValues();

            String serviceName = dispatcherNetData.getString("dispatcherName");
            dispatcherLocalData.put("dispatcher_name", serviceName);

            dispatcherLocalData.put("dispatcher_phone_number", dispatcherNetData.getString("dispatcherPhone"));
            dispatcherLocalData.put("dispatcher_city", dispatcherNetData.getString("dispatcherCity"));
            // getString throws JSONException when a key is missing, so one incomplete entry stops
            // the loop after the earlier ones are stored.
            dispatcherLocalData.put("dispatcher_description", dispatcherNetData.getString("dispatcherInfo"));
            dispatcherLocalData.put("dispatcher_id", dispatcherNetData.getInt("dispatcherId"));
            dispatcherLocalData.put("dispatcher_is_taxicab_company", dispatcherNetData.getInt("dispatcherIsTaxi"));

            // The website is optional in the JSON and is left NULL when absent or JSON null. The
            // other fields throw JSONException if missing.
            if(!dispatcherNetData.isNull("dispatcherSite")){
                dispatcherLocalData.put("dispatcher_website", dispatcherNetData.getString("dispatcherSite"));
            }

            if(dataBase.insert(SQLTableName.DISPATCHERS.getStringValue(),null, dispatcherLocalData) == -1){
                ASLog.defaultWarning("Fail to insert Taxi Service: " + serviceName);
            }
        }
    }

    /**
     * Builds the same AND-joined clause as getTripList but without " WHERE ", because query adds
     * it. With no conditions the empty selection returns every row and column of the table.
     */
    public Cursor getSimpleSqlData(final SQLTableName requiredTable, Map<String, String> whereClauses){
        List<String> clauseArgs = new ArrayList<String>();
        StringBuffer whereClause = new StringBuffer();
        if(whereClauses != null && !whereClauses.isEmpty()) {
            String separator = "";
            for (Map.Entry<String, String> clause : whereClauses.entrySet()) {
                whereClause.append(separator);
                if (separator.length() == 0) {
                    separator = " AND ";
                }
                whereClause.append(clause.getKey());
                clauseArgs.add(clause.getValue());
            }
        }
        return dataBase.query(requiredTable.getStringValue(), null, whereClause.toString(), clauseArgs.toArray(new String[clauseArgs.size()]), null, null, null);
    }

    /**
     * Passes straight to SQLiteDatabase.update and returns the number of rows changed.
     */
    public int updateData(final ContentValues valuesData, final SQLTableName tableName, final String selection, final String[] selectionArgs){
        return dataBase.update(tableName.getStringValue(), valuesData, selection, selectionArgs);
    }

    /**
     * The column name is pasted into the clause and only the value is bound. Example:
     * removeData("car_id", "4", CARS) runs a delete with car_id=? and argument "4". Related rows
     * in other tables are not touched.
     */
    public int removeData(final String primaryKey, final String primaryValue, final SQLTableName tableName){
        String whereClause = primaryKey + "=?";
        String[] whereArgs = new String[] {primaryValue};
        return dataBase.delete(tableName.getStringValue(), whereClause, whereArgs);
    }

    /**
     * After this call, every data method needs prepareStorage again, as isPrepared then tells.
     */
    public void finishDBConnection(){
        // The helper is closed before the database handle, and prepared is cleared last.
        dataBaseHandler.close();
        dataBase.close();
        prepared = false;
    }

    /**
     * Only Integer, Boolean, String, Float and Long are stored; any other value, null included,
     * writes nothing, but commit still runs. commit writes synchronously on the calling thread.
     */
    public void putUserSettingsValue(String key, Object value){

        if(value instanceof Integer){
            userSettingsEditor.putInt(key, (Integer)value);
        }
        else if(value instanceof Boolean){
            userSettingsEditor.putBoolean(key, (Boolean)value);
        }
        else if(value instanceof String){
            userSettingsEditor.putString(key, (String)value);
        }
        else if(value instanceof Float){
            userSettingsEditor.putFloat(key, (Float)value);
        }
        else if(value instanceof Long){
            userSettingsEditor.putLong(key, (Long)value);
        }

        userSettingsEditor.commit();
    }

    public Integer getIntValueFromUserSetting(String key){
        // The contains check lets an absent key return null, so the -1 default is never seen. A
        // key stored under another type makes SharedPreferences throw ClassCastException.
        return userSettings.contains(key) ? userSettings.getInt(key, -1) : null;
    }

    public String getStringValueFromUserSetting(String key){
        // An absent key gives null, not the "" default.
        return userSettings.contains(key) ? userSettings.getString(key, "") : null;
    }

    public Boolean getBoolValueFromUserSetting(String key){
        return userSettings.contains(key) ? userSettings.getBoolean(key, false) : null;
    }

    public Float getFloatValueFromUserSetting(String key){
        return userSettings.contains(key) ? userSettings.getFloat(key, -1)  : null;
    }

    public Long getLongValueFromUserSetting(String key){
        return userSettings.contains(key) ? userSettings.getLong(key, -1) : null;
    }

    public boolean isExistPreference(String key){
        return userSettings.contains(key);
    }

    /**
     * Maps each table to its SQL name; onUpgrade drops every constant listed here.
     */
    public enum SQLTableName {

        TRIPS("trips"),
        FELLOW_TRAVELERS("fellow_travelers"),
        CARS("cars"),
        DISPATCHERS("dispatchers");

        private String stringValue;

        SQLTableName(final String keyValue){
            stringValue = keyValue;
        }

        public String getStringValue(){
            return  stringValue;
        }

        /**
         * Linear search over the constants; a name that matches none throws RuntimeException
         * instead of returning null.
         */
        public static SQLTableName getKeyByValue(String someValue) {
            SQLTableName[] SQLTableNameTypes = SQLTableName.values();
            for (SQLTableName someTableName : SQLTableNameTypes) {
                if (someTableName.getStringValue().equals(someValue))
                    return someTableName;
            }
            throw new RuntimeException("unknown type");
        }
    }

    /**
     * An inner class, so it can read the outer instance's schema strings.
     */
    private class DBHandler extends SQLiteOpenHelper {

        public DBHandler(Context context, Integer actualVersion) {

            // Opens the database file "profileStorage" with the default cursor factory.
            super(context, "profileStorage", null, actualVersion);
        }

        @Override
        public void onCreate(SQLiteDatabase dataBase) {

            // SQLite does not check at CREATE time that a referenced table exists, so trips can be
            // created before the tables it refers to.
            dataBase.execSQL(tripsTableSchema);
            dataBase.execSQL(fellowTravelersTableSchema);
            dataBase.execSQL(carsTableSchema);
            dataBase.execSQL(dispatchersTableSchema);
        }

        @Override
        public void onOpen(SQLiteDatabase dataBase){
            super.onOpen(dataBase);
            // Runs on every open, so REFERENCES clauses and their actions are not enforced;
            // insertTripList can therefore delete the three tables in any order.
            dataBase.execSQL("PRAGMA foreign_keys=OFF;");
        }

        @Override
        public void onUpgrade(SQLiteDatabase dataBase, int oldVersion, int newVersion) {
            // Every table named in SQLTableName is dropped and onCreate rebuilds them empty, so
            // all stored data is lost on a version change.
            for(SQLTableName someTable:SQLTableName.values()){
                dataBase.execSQL("drop table "+someTable.getStringValue());
            }
            onCreate(dataBase);
        }
    }

    /**
     * The folder is created if missing, the bitmap is compressed to JPEG in memory, and the bytes
     * are written to PHOTO_STORAGE_DIR under fileName.
     */
    public void savePhotoInStorage(Bitmap photo, String fileName) throws IOException {
        File imageFolderPath = new File(PHOTO_STORAGE_DIR);

        if (!imageFolderPath.exists()) {
            imageFolderPath.mkdirs();
        }

        // This buffer holds the JPEG output at quality 100. It is written to the file in one piece.
        ByteArrayOutputStream jpegStream = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.JPEG, 100, jpegStream);

        // An existing file of the same name is overwritten. The file is closed even if write
        // throws.
        OutputStream outputStream = new FileOutputStream(new File(imageFolderPath, fileName));

        byte imageData[] = jpegStream.toByteArray();
        try {
            outputStream.write(imageData);
        } finally {
            jpegStream.close();
            outputStream.close();
        }
    }

    /**
     * BitmapFactory.decodeFile returns null when the file is missing or cannot be decoded, so
     * callers must handle null.
     */
    public Bitmap getPhotoFromStorage(String name){

        File imageFilePath = new File(PHOTO_STORAGE_DIR);
        return BitmapFactory.decodeFile(new File(imageFilePath, name).getAbsolutePath());
    }

    /**
     * Returns true when at least one row has the value in that column; the column need not be a
     * key, as removeTrip shows. The cursor is closed before returning.
     */
    private boolean isExistRow(final SQLTableName requiredTable, final String primaryKey, final String primaryValue){
        Cursor cursor = dataBase.query(requiredTable.getStringValue(), null, primaryKey + "=?", new String[]{primaryValue}, null, null, null);
        final boolean isExist = cursor.moveToFirst();
        cursor.close();
        return isExist;
    }
}
