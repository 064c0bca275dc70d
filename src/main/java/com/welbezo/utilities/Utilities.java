package com.welbezo.utilities;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.welbezo.db.model.RInteger;
import com.welbezo.service.Config;
import com.welbezo.service.logs.Log;
import com.welbezo.service.model.beacon.IBeaconInfo;
import com.welbezo.service.model.web.DeviceState;
import com.welbezo.service.model.web.GeofenceInfo;
import com.syvibex.Beacon;
import com.syvibex.IBeacon;

import io.realm.RealmList;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 *
 * Contains static methods used by other classes in package
 *
 */
public class Utilities {

    /**
     * Method for convert array of bytes to hardware version
     *
     * @param bytes byte array which will be converted to string which represent hardware version
     * @return String representation of byte array
     */
    public static String convertHwVersion(byte[] bytes){
        // Needs at least five bytes. Positions 0, 2 and 4 print as unpadded hex, and 1 and 3 print
        // as upper-cased characters. For example {0x01,'A',0x02,'b',0x0F} gives "1A2BF".
        String hwVersion = String.format("%X%C%X%C%X", bytes[0], bytes[1], bytes[2], bytes[3], bytes[4]);
        return hwVersion;
    }


    /**
     * Method for convert array of bytes to firmware version
     *
     * @param bytes byte array which will be converted to string which represent firmware version
     * @return String representation of byte array
     */
    public static String convertFmVersion(byte[] bytes){
        String fmVersion;
        // Reads bytes[0] before any length check, so an empty array throws. A leading 0x04 gives
        // three signed decimals: {4,1,12} gives "4.1.12", and a byte of 0x80 would print as -128.
        if (bytes[0] == 0x04){
            fmVersion = String.format("%d.%d.%d", bytes[0], bytes[1], bytes[2]);
        }
        else if (bytes[0] == 0x03){
            // This branch reads bytes 0 to 3, so it needs at least four bytes.
            fmVersion = String.format("%d.", bytes[0]);
            //swap bytes
            int lowbyte = bytes[1] & 0x00FF;
            int highbyte = bytes[2] & 0x00FF;
            int bytesSwapped = highbyte << 8 | lowbyte;
            fmVersion += String.format("%d.", bytesSwapped);
            fmVersion += String.format("%d", bytes[3]);
        }
        else {
            // Any other leading byte alternates formats: even positions print as upper-cased
            // characters, odd positions as unpadded hex. For example {'v',0x0A,'r',0x1F} gives
            // "VAR1F".
            fmVersion = "";
            // Alternate characters and hex values
            for(int i=0; i<bytes.length; i++){
                if(i%2==0) {
                    fmVersion += String.format("%C", bytes[i]);
                }
                else {
                    fmVersion += String.format("%X", bytes[i]);
                }
            }
        }
        return fmVersion;
    }


    /**
     * Method for convert array of bytes to sysid value
     *
     * @param bytes byte array which will be converted to string which represent sysid value (active)
     * @return String representation of byte array
     */
    public static String convertSysId(byte[] bytes){
        // Needs at least six bytes. Each byte prints as exactly two hex digits, giving a
        // 12-character string, and negative bytes print as their unsigned value, e.g. -1 as "FF".
        String sysid = String.format("%02X%02X%02X%02X%02X%02X", bytes[0], bytes[1], bytes[2], bytes[3], bytes[4], bytes[5]);
        return sysid;
    }

    /**
     * Converts a 16 byte array to a UUID
     * @param bytes raw UUID bytes
     * @return UUID, or null if the array does not have 16 bytes
     */
    public static UUID convertUUID(byte[] bytes){
        // A null array throws here. Any length other than 16 returns null instead of a UUID.
        if (bytes.length!=16) return null;
        String uuid = null;
        // Bytes keep their order and are grouped 4-2-2-2-6, giving the standard 8-4-4-4-12 hex
        // layout that UUID.fromString expects.
        uuid = String.format("%02X%02X%02X%02X-%02X%02X-%02X%02X-%02X%02X-%02X%02X%02X%02X%02X%02X", bytes[0], bytes[1], bytes[2], bytes[3], bytes[4], bytes[5], bytes[6], bytes[7], bytes[8], bytes[9], bytes[10], bytes[11], bytes[12], bytes[13], bytes[14], bytes[15]);
        UUID uuidClass = UUID.fromString(uuid);
        return uuidClass;
    }

    private static String NO_TELEPHONY_ID = "NoTelephonyId";
    private static String NO_ANDROID_ID = "NoAndroidId";

    /**
     * Method for generate unique id of this app
     * @param context application context
     * @return String with unique id of this app
     */
    public static String getUniqueId(Context context){
        // These markers keep both ids non-null, so the hashCode calls below always have a value
        // even when lookups fail.
        String telephonyDeviceId = NO_TELEPHONY_ID;
        String androidDeviceId = NO_ANDROID_ID;
        String applicationId = context.getPackageName();

        //get telephony device id
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Any exception, such as a missing phone permission, is swallowed and leaves the
            // marker in place.
            telephonyDeviceId = tm.getDeviceId();
            // Device id can be null
            if(telephonyDeviceId == null){
                telephonyDeviceId = NO_TELEPHONY_ID;
            }
        }
        catch (Exception e) { }
        //get Android device id
        try {
            androidDeviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // Device id can be null
            if(androidDeviceId == null){
                androidDeviceId = NO_ANDROID_ID;
            }
        }
        catch (Exception e) { }

        // Returned only if building the id below throws.
        String loId = "0000-0000-1111-1111";
        try {
            // The id is built from hashes of the Android id, the telephony id and the package
            // name. Each hash becomes 8 hex digits split in two, so the id is six groups such as
            // "075b-cd15-…". The same inputs always give the same id.
            loId = getStringIntegerHexBlocks(androidDeviceId.hashCode()) + "-" + getStringIntegerHexBlocks(telephonyDeviceId.hashCode()) +  "-" + getStringIntegerHexBlocks(applicationId.hashCode());
        }
        catch (Exception e) { }
        return loId;
    }

    /**
     * Private method which transform number to hex and split hex number into 4 character groups.
     * EXAMPLE: 123456789 will return 075b-cd15
     * @param number number which will be transformed
     * @return hex result with 4 char groups split
     */
    private static String getStringIntegerHexBlocks(int number){
        String result = "";
        // Convert to hex format
        String string = Integer.toHexString(number);
        // Pad with leading zeros to 8 characters
        int remain = 8 - string.length();
        char[] chars = new char[remain];
        Arrays.fill(chars, '0');
        string = new String(chars) + string;
        // Split hex parts
        int count = 0;
        // Walks from the right and puts a dash before every fourth character. With 8 digits this
        // always leaves a leading dash, which is stripped below. For example 0 gives "0000-0000"
        // and -1 gives "ffff-ffff".
        for (int i = string.length() - 1; i >= 0; i--) {
            count++;
            result = string.substring(i, i + 1) + result;
            if (count == 4) {
                result = "-" + result;
                count = 0;
            }
        }
        // remove redundant characters
        if (result.startsWith("-")) {
            result = result.substring(1, result.length());
        }
        return result;
    }



    /**
     * Method which create and get geofence info object which contains this info:
     * device info: bluetooth status
     * geofence id: geofence id from invoked geofence
     *
     * @param geofenceId id from geofence which is invoked
     * @return GeofenceInfo object which contains device info and geofence id
     */
    public static GeofenceInfo getGeofenceInfo(String geofenceId){

        // Bluetooth adapter
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Bluetooth status
        boolean bluetoothStatus = true;
        // A null adapter means the device has no Bluetooth. Both that case and a disabled adapter
        // are reported as false.
        if (bluetoothAdapter == null) {
            // Device does not support bluetooth
            bluetoothStatus = false;
        }
        else if (!bluetoothAdapter.isEnabled()) {

            // Bluetooth not enabled
            bluetoothStatus = false;
        }

        // Device status
        DeviceState deviceStatus = new DeviceState();
        deviceStatus.bluetooth = bluetoothStatus;

        //geofence info
        GeofenceInfo geofenceInfo = new GeofenceInfo();
        geofenceInfo.device_info = deviceStatus;
        geofenceInfo.id = geofenceId;
        return geofenceInfo;
    }



    /*******************************************  PROXIMITY METHODS  ********************************************/


    // For textual representation of proximity distance

    private static String PROXIMITY_IMMEDIATE = "immediate";
    private static String PROXIMITY_NEAR = "near";
    private static String PROXIMITY_FAR = "far";
    private static String PROXIMITY_UNKNOWN = "unknown";

    /**
     * Method which return friendly name for proximity distance
     * @param clientProximity int which represent custom proximity value
     * @return String which will be respond based on input parameter
     */
    public static String getProximityFriendlyName(int clientProximity){
        // Only 0 to 3 are mapped. Any other value gives an empty string, not "unknown".
        String proximityFriendlyName = clientProximity == Beacon.PROXIMITY_IMMEDIATE ? PROXIMITY_IMMEDIATE : clientProximity == Beacon.PROXIMITY_NEAR ? PROXIMITY_NEAR : clientProximity == Beacon.PROXIMITY_FAR ? PROXIMITY_FAR : clientProximity == Beacon.PROXIMITY_UNKNOWN ? PROXIMITY_UNKNOWN : "";
        return proximityFriendlyName;
    }


    /********************************************** AUTHORIZATION METHODS *********************************************/

    // Constants used for authorization
    public static final int REALTIME_TAG = 1;
    public static final int GATEWAY_TAG = 2;
    public static final int PATTERN_TAG = 3;

    public static final String AUTH_CLIENT_ID = "clientid";
    public static final String AUTH_SECRET_ID = "secret";

    public static final String GRANT_TYPE_CLIENT_CREDENTIALS = "client_credentials";

    // Geofence transitions: extra key of the JSON list of geofence ids, and bundle keys of the events
    public static final String GEOFENCE_LIST = "geofence_list";
    public static final String GEOFENCE_ENTER_EVENT_TAG = "geofence_enter_event";
    public static final String GEOFENCE_EXIT_EVENT_TAG = "geofence_exit_event";

    /**
     * Method which return base url for sdk
     * @return String with base url for sdk
     */
    public static String getBaseUrl(){
        // Used by getAPIEndpoint when no endpoint has been stored.
        return "https://connect.sdk-vendor.example";
    }

    // Read a value from the application's manifest meta-data
    public static String getAppMetaData(Context context, String tag) {
        // Returns null if the package is not found, if there is no meta-data bundle (the
        // NullPointerException is caught), or if the tag is absent.
        String value = null;
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;

            value = bundle.getString(tag);
        } catch (PackageManager.NameNotFoundException | NullPointerException e) {
        }

        return value;
    }


    /**
     * Method for create authorization map with auth params, based on grand_type parameter
     *
     * @param clientId client id which will be used for authorization
     * @param secret secret id which will be used for authorization
     * @param installId install id which will be used for authorization
     * @param version version which will be used for authorization
     * @param identifier identifier which will be used for authorization
     * @param grantType grant type which will be used for authorization
     * @return HashMap which contains all authorization params based on grant type
     */
    public static HashMap<String, String> getAuthBodyForClientSecretBasedToken(String clientId, String secret, String installId, String version, String identifier, String grantType){
        // The map keys are the request field names. Both auth bodies share installid, version,
        // identifier and grant_type and differ only in the credential fields.
        HashMap<String,String> authBody = new HashMap<>();
        authBody.put("client_id", clientId);
        authBody.put("client_secret", secret);
        authBody.put("installid", installId);
        authBody.put("version", version);
        authBody.put("identifier", identifier);
        authBody.put("grant_type", grantType);

        return authBody;
    }
    /**
     * Method for create authorization map with auth params, based on grand_type parameter
     *
     * @param pin pin which will be used for authorization
     * @param installId install id which will be used for authorization
     * @param version version which will be used for authorization
     * @param identifier identifier which will be used for authorization
     * @param grantType grant type which will be used for authorization
     * @return HashMap which contains all authorization params based on grant type
     */
    public static HashMap<String, String> getAuthBodyForPinBasedToken(String pin, String installId, String version, String identifier, String grantType){
        HashMap<String,String> authBody = new HashMap<>();
        authBody.put("demo_token", pin);
        authBody.put("installid", installId);
        authBody.put("version", version);
        authBody.put("identifier", identifier);
        authBody.put("grant_type", grantType);

        return authBody;
    }


    public static IBeaconInfo getBeaconInfo(int major, int minor, Map<String, IBeaconInfo> beacons) {

        IBeaconInfo detectedBeacon = null;

        // If several beacons share this major and minor, the last one iterated wins, so the result
        // depends on the map's iteration order. Entries not ranged yet have no beacon and are skipped.
        for (IBeaconInfo beaconInfo : beacons.values()) {

            if (beaconInfo.getBeacon() != null && beaconInfo.getBeacon().getMajor() == major && beaconInfo.getBeacon().getMinor() == minor) {

                detectedBeacon = beaconInfo;

            }

        }

        if (detectedBeacon != null) {
            return detectedBeacon;
        }
        else {
            return null;
        }

    }


    /**
     * Returns the first case-insensitive address match. Entries with no beacon are skipped, and a
     * null address argument throws.
     */
    public static IBeaconInfo findBeaconByAddress(String address, Map<String, IBeaconInfo> beacons) {
        for (Map.Entry<String, IBeaconInfo> entry : beacons.entrySet()) {
            IBeaconInfo beaconInfo = entry.getValue();

            IBeacon beacon = beaconInfo.getBeacon();

            if (beacon != null) {
                String beaconAddress = beacon.getBluetoothAddress();
                if (beaconAddress.toLowerCase().equals(address.toLowerCase())) {

                    return beaconInfo;
                }
            }
        }

        return null;
    }




    /**
     * Returns null for an empty map. The first entry becomes the candidate. If its beacon is null,
     * the candidate stays null and the next entry takes its place.
     */
    public static IBeacon findNearbyBeacon(Map<String, IBeaconInfo> beaconsMap) {

        IBeaconInfo nearbyBeaconInfo = null;
        IBeacon nearbyBeacon = null;
        for (Map.Entry<String, IBeaconInfo> entry : beaconsMap.entrySet()) {
            IBeaconInfo visibleBeaconInfo = entry.getValue();

            if (null == nearbyBeacon) {
                nearbyBeacon = visibleBeaconInfo.getBeacon();
                nearbyBeaconInfo = visibleBeaconInfo;
                continue;
            }

            Log.d("FindNearby", "Print beaconInfo = " + visibleBeaconInfo);
            IBeacon iBeacon = visibleBeaconInfo.getBeacon();


            if (iBeacon == null) {
                continue;
            }

            // A later beacon replaces the candidate only when it has a lower proximity value and
            // was also last seen strictly later. A closer beacon with an older timestamp is
            // ignored.
            if (iBeacon.getProximity() < nearbyBeacon.getProximity()) {
                Date lastSeenTime = new Date(visibleBeaconInfo.getLastSeenTime());
                Date nearbyLastSeenTime = new Date(nearbyBeaconInfo.getLastSeenTime());
                // Comparing the Dates is the same as comparing the raw millisecond timestamps.
                int diff = lastSeenTime.compareTo(nearbyLastSeenTime);

                if (diff > 0) {
                    nearbyBeacon = iBeacon;
                    nearbyBeaconInfo = visibleBeaconInfo;
                }


            }
        }


        return nearbyBeacon;

    }


    /********************************************* MEMORY METHODS ************************************************/

    /**
     * Method for logging some device information
     * @param context application context used for memory method check
     */
    public static void logDeviceInfo(Context context){
        Runtime runInfo = Runtime.getRuntime();
        long maxMemory = runInfo.maxMemory();
        // getMemoryClass is in megabytes, while maxMemory above is in bytes.
        int memoryClass = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();

        Log.i("SDKFlow", "============================");
        Log.i("SDKFlow", "---< Device information >---");
        Log.i("SDKFlow", "Android OS: "+Build.VERSION.SDK_INT);
        // Logging this reruns the telephony and Android id lookups.
        Log.i("SDKFlow", "Unique device id: "+Utilities.getUniqueId(context));
        Log.i("SDKFlow", "Vendor API version: " + Config.API_VERSION);
        Log.i("SDKFlow", "Vendor SDK version: " + Config.SDK_VERSION);
        Log.i("SDKFlow", "Phone model "+Build.MODEL+" | "+Build.MANUFACTURER);
        Log.i("SDKFlow", "Uses production API: " + Config.IS_PRODUCTION);
        Log.i("SDKFlow", "Max memory: " + Long.toString(maxMemory)+" . Normal usage memory: " + memoryClass);
        Log.i("SDKFlow", "---</ Device information >---");
        Log.i("SDKFlow", "=============================");
    }

    /********************************************* OTHER METHODS ************************************************/

    /**
     * Method for convert date init string format to Date
     * @param dateTime date in string format which will be converted to Date
     * @return Date object which represent input string date format
     */
    public static Date convertStringDateAsDate(String dateTime){
        // Convert
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

        Date date;
        try {
            if (null != dateTime) {
                date = format.parse(dateTime);
            }
            else {
                // Fall back to the earliest possible date
                date = new Date(Long.MIN_VALUE);
            }

        } catch (ParseException e) {
            date = new Date(Long.MIN_VALUE);
        }

        return date;
    }


    // Preference keys
    private static final String NO_API_ENDPOINT = "no_api_endpoint";
    private static final String API_ENDPOINT_KEY = "api_endpoint_key";

    /**
     * Method for store apiEndpoint string value in app preference
     * @param apiEndpoint apiEndpoint string value
     * @param context application context
     */
    public static void setAPIEndpoint(String apiEndpoint, Context context){
        // The endpoint and the install id share one private preferences file named after the
        // package. apply() writes asynchronously.
        SharedPreferences sharedPref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(API_ENDPOINT_KEY, apiEndpoint);
        editor.apply();
    }

    /**
     * Method which return stored apiEndpoint from app preference
     * @param context Application context
     * @return stored or default apiEndpoint from app preference
     */
    public static String getAPIEndpoint(Context context) {
        SharedPreferences sharePref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        String apiEndpoint = sharePref.getString(API_ENDPOINT_KEY, NO_API_ENDPOINT);
        // If there is no stored apiEndpoint in app preference we will use the base url
        if (apiEndpoint.equals(NO_API_ENDPOINT)) {
            apiEndpoint = Utilities.getBaseUrl();
        }
        return apiEndpoint;
    }


    // Preference keys
    private static final String NO_INSTALL_ID = "no_install_id";
    private static final String INSTALL_ID_KEY = "install_id_key";

    /**
     * Method for store install id string value in app preference
     * @param installID install id string value
     * @param context application context
     */
    public static void setInstallID(String installID, Context context){
        SharedPreferences sharedInstallID = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedInstallID.edit();
        editor.putString(INSTALL_ID_KEY, installID);
        editor.apply();
    }

    /**
     * Method which return stored install id from app preference
     * @param context Application context
     * @return stored or default install id from app preference
     */
    public static String getInstallId(Context context) {
        SharedPreferences sharePref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        String installID = sharePref.getString(INSTALL_ID_KEY, NO_INSTALL_ID);
        // If there is no stored install id in app preference we will use the unique id
        if (installID.equals(NO_INSTALL_ID)) {
            // This fallback is not saved, so it is recomputed on every call and stays stable only
            // while its inputs do.
            installID = Utilities.getUniqueId(context);
        }
        return installID;
    }

    /**
     * Methods for converting int lists to realm list and back
     */

    public static ArrayList<Integer> convertToArray(RealmList<RInteger> arrayList){
        // Null input gives an empty list, never null.
        ArrayList<Integer> arrays;
        if (null != arrayList) {
            arrays = new ArrayList<>();
            for (RInteger value : arrayList) {
                arrays.add(value.getValue());
            }
        }
        else {
            // Setup default value array list
            arrays = new ArrayList<>();
        }

        return arrays;
    }

    public static RealmList<RInteger> convertToDbArray(ArrayList<Integer> arrayList){
        RealmList<RInteger> dbArray;
        if (null != arrayList) {
            dbArray = new RealmList<>();
            for (Integer value : arrayList) {
                RInteger arrayValue = new RInteger();
                arrayValue.setValue(value);
                dbArray.add(arrayValue);
            }
        }
        else {
            // Setup default value array list
            dbArray = new RealmList<>();
        }

        return dbArray;
    }

    /**
     * Unlike convertToDbArray, a null list throws here.
     */
    public static RealmList<RInteger> convertArraysToDb(ArrayList<Integer> arrays){
        RealmList<RInteger> arrayList = new RealmList<>();
        for(Integer value : arrays){
            RInteger arrayRealValue = new RInteger();
            arrayRealValue.setValue(value);
            arrayList.add(arrayRealValue);
        }
        return arrayList;
    }

    /**
     * Unlike convertToArray, a null list throws here.
     */
    public static ArrayList<Integer> convertArraysToNormal(RealmList<RInteger> arrayList){
        ArrayList<Integer> normalArrayList = new ArrayList<>();
        for (RInteger value : arrayList) {
            normalArrayList.add(value.getValue());
        }
        return normalArrayList;
    }

}
