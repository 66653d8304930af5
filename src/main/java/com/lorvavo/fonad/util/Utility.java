/*
 * Keeps the user's signup details, settings, latest campaign payload and a rolling log of request
 * messages in one multi-process preferences store, turning objects into JSON with a shared Gson
 * instance. Every accessor goes through getDefaultSharedPreferences, so all reads and writes share
 * the store built from the first context passed in. checkCurrenctAction ties the pieces together:
 * it uses the signup check, the stored system id and a comparison of the current preferences
 * against the registered snapshot to choose between registering, updating or doing nothing. The
 * remaining helpers build cache keys from URLs, shorten error messages and report whether external
 * storage is removable.
 */
package com.lorvavo.fonad.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.lorvavo.fonad.preferences.FullNameEditPreference;
import com.lorvavo.fonad.preferences.PhoneNumberEditPreference;
import com.lorvavo.fonad.preferences.UserPreferences;
import com.lorvavo.fonad.service.Payload;
import com.lorvavo.fonad.service.UserPreferencesManager;
import com.lorvavo.fonad.storage.MultiprocessPreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Utilities
 */
public class Utility {

    public static final String CONTENT_SERVER_BASE_URL =" http://ads-content.example/CampaignAds";
    public static final String API_BASE_URL = "http://ads-api.example/campaignads/api";
    public static final int DEFAULT_INTERVAL_TO_REFRESH = 30;
    //1 minute
    public static long RETRY_TIMEOUT = 60 * 1000;

    public static final int DEFAULT_DELAY = 3;

    public static final String PREF_KEY_USER_ID = "pref_key_user_id";

    public static final String PREF_KEY_SYSTEM_ID = "pref_key_system_id";

    public static final String PREF_KEY_PERMISSIONS_REQUEST = "pref_key_permissions_requested";

    /**
     * checkCurrenctAction only checks this key for null, so while nothing is stored here it
     * returns UPDATE whenever the user is signed up and has a system id.
     */
    public static final String PREF_KEY_UPDATE_BUG_FIX = "pref_key_update_bug_fix";
    public static final String PREF_KEY_PHONE_NUMBER = "pref_key_phone_number";

    public static final String PREF_KEY_ENABLE_ADVERTS = "pref_key_enable_adverts";

    public static final String PREF_KEY_REGISTERED_USER_PREF = "pref_key_registered_user_pref";


    /**
     * Read by useGetRequestForSystemId and written by setIsGetRequestForUserSystemId; an absent
     * value reads as false.
     */
    public static final String PREF_KEY_SEND_GET_REG_FOR_SYSTEM_ID = "pref_key_send_get_reg_for_system_id";

    /**
     * Holds a JSON array of at most 50 messages, appended by storeLastUrlMessage.
     */
    public static final String PREF_LAST_REQUEST_MESSAGE = "prefLastRequestMessage";
    public static final String PREF_LAST_ERROR_MESSAGE = "prefLastErrorMessage";

    public static final String PREF_KEY_LATEST_CAMPAIGN = "pref_key_latest_campaign";
    public static final String PREF_AGE_GROUP = "prefAgeGroup";
    public static final String PREF_SEX_GROUP = "prefSexGroup";


    /**
     * A single Gson instance is shared by every JSON read and write in this class.
     */
    private static Gson GSON = new Gson();
    /**
     * Set lazily by getDefaultSharedPreferences on its first call and reused for every later call.
     */
    private static MultiprocessPreferences.MultiProcessSharedPreferences multiProcessSharedPreferences = null;


    /**
     * Has a side effect: the first call stores true and returns false, and later calls return true
     * while the flag stays set, so a caller can act only once.
     */
    public static boolean isPermissionsRequested(Context context){
        MultiprocessPreferences.MultiProcessSharedPreferences preferences = getDefaultSharedPreferences(context);
        boolean isPermissionsRequested = preferences.getBoolean(PREF_KEY_PERMISSIONS_REQUEST, false);
        if(!isPermissionsRequested){
            preferences.edit().putBoolean(PREF_KEY_PERMISSIONS_REQUEST, true).commit();
            return false;
        }
        else{
            return true;
        }
    }


    /**
     * A null payload is ignored and leaves the stored one in place; otherwise its JSON replaces
     * whatever was under PREF_KEY_LATEST_CAMPAIGN.
     */
    public static void storePayload(Context context, Payload payload){
        if(payload == null){
            return;
        }
        String storeString = GSON.toJson(payload);
        getDefaultSharedPreferences(context).edit().putString(PREF_KEY_LATEST_CAMPAIGN, storeString).commit();
    }


    /**
     * Keeps a rolling history: it reads the stored JSON list, drops the oldest entry when there
     * are already 50, then appends, so a full list of 50 stays at 50 with the newest message last.
     */
    public static void storeLastUrlMessage(Context context, String message){

        String existing = Utility.getField(context, PREF_LAST_REQUEST_MESSAGE);
        List<String> messages = new ArrayList<>();

        // An absent or empty stored value starts a new empty list.
        if(existing != null && !existing.isEmpty()){
            messages = GSON.fromJson(existing, ArrayList.class);
        }

        //Clean up!
        if(messages.size() == 50){
            messages.remove(0);
        }

        messages.add(message);

        Utility.storeField(context,
                PREF_LAST_REQUEST_MESSAGE,
                GSON.toJson(messages, ArrayList.class));
    }

    public static void storeField(Context context, String key, String value){
        getDefaultSharedPreferences(context).edit().putString(key, value).commit();
    }

    /**
     * Returns null when nothing has been stored under the key.
     */
    public static String getField(Context context, String key){
        return getDefaultSharedPreferences(context).getString(key,  null);
    }

    /**
     * Saves the snapshot that checkCurrenctAction compares against getCurrentUserPreferences; a
     * null argument is ignored and the old snapshot stays.
     */
    public static void storeRegisteredUserPreferences(Context context, UserPreferences userPreferences){

        if(userPreferences == null){
            return;
        }

        String storeString = GSON.toJson(userPreferences);
        getDefaultSharedPreferences(context).edit().putString(PREF_KEY_REGISTERED_USER_PREF, storeString).commit();

        Log.i("Service", "Stored registered user preference as string:  " + storeString);
    }



    /**
     * Decides the next step in order: DO_NOTHING if the signup details are invalid, REGISTER if no
     * system id is stored, UPDATE if the update key is missing or the current preferences differ
     * from the registered snapshot, and DO_NOTHING otherwise. For example, a signed-up user with
     * no system id gets REGISTER even if their preferences have changed, because that check comes
     * first.
     */
    public static UserPreferencesManager.Action checkCurrenctAction(Context context) {

        UserPreferencesManager.Action currentAction = UserPreferencesManager.Action.DO_NOTHING;

        //Before everything lets make certain that the user has provided all required details.
        if (!hasUserSuccessfullySignedUp(context)) {
            return currentAction;
        }

        //Check if the system id exists if it does not, then the user is not registered.
        String systemId = Utility.getUserSystemId(context);
        if (systemId == null) {
            currentAction = UserPreferencesManager.Action.REGISTER;
            Log.i("UserPreferencesManager", "User has not registered.");
            return currentAction;
        }


        // Only whether this value is null matters; its content is never compared.
        String version = Utility.getField(context, Utility.PREF_KEY_UPDATE_BUG_FIX);

        if (version == null ||
                !Utility.getCurrentUserPreferences(context).equals(Utility.getRegisteredUserPreferences(context))) {
            currentAction = UserPreferencesManager.Action.UPDATE;
            Log.i("UserPreferencesManager", "User has changed preferences, hence updating preferences");
            return currentAction;
        }

        Log.i("UserPreferencesManager", "User has not changed preferences, hence doing nothing");

        return currentAction;

    }

    /**
     * Missing or blank storage yields a new empty UserPreferences rather than null.
     */
    public static UserPreferences getRegisteredUserPreferences(Context context){
        String registeredUserPreferences = getDefaultSharedPreferences(context).getString(PREF_KEY_REGISTERED_USER_PREF, null);

        if(registeredUserPreferences == null || registeredUserPreferences.trim().isEmpty()){
            return new UserPreferences();
        }
        else{
            return GSON.fromJson(registeredUserPreferences, UserPreferences.class);
        }
    }

    /**
     * Assembles the preferences from separate stored keys and fills any gaps with defaults: age
     * group "2", gender "M", the default name and phone number from the preference classes, and
     * the full interest list when no interest is chosen. The enable-adverts flag, which defaults
     * to true, becomes a promo value of 1 or 0.
     */
    public static UserPreferences getCurrentUserPreferences(Context context){
        UserPreferences userPreferences = new UserPreferences();
        MultiprocessPreferences.MultiProcessSharedPreferences preferences =  getDefaultSharedPreferences(context);

        // generateUserId may create and save a user id here, so reading the preferences can also
        // write to storage.
        String uniqueID = generateUserId(preferences),
                fullname = preferences.getString("pref_key_name", FullNameEditPreference.DEFAULT_FULL_NAME),
                phoneNumber = preferences.getString(PREF_KEY_PHONE_NUMBER, PhoneNumberEditPreference.DEFAULT_PHONE_NUMBER),
                ageGroup = preferences.getString(PREF_AGE_GROUP, "2"),
                gender =  preferences.getString(PREF_SEX_GROUP, "M"),
                interests = getCommaSeperatedInterestIds(preferences),
                systemId = preferences.getString(PREF_KEY_SYSTEM_ID, null);

        boolean showAdvert = preferences.getBoolean(Utility.PREF_KEY_ENABLE_ADVERTS, true);

        int promo = (showAdvert) ? 1 : 0;

        userPreferences.setUniqueID(uniqueID);

        userPreferences.setFullName(fullname);

        userPreferences.setPhoneNumber(phoneNumber);

        userPreferences.setAgeGroupId(ageGroup);

        userPreferences.setGender(gender);

        userPreferences.setCommaDelimitedTargetInterestIds(interests);

        userPreferences.setSystemId(systemId);

        userPreferences.setShowPromo(promo);

        return  userPreferences;

    }

    /**
     * Same as getCurrentUserPreferences except that age group and gender stay null when unset; the
     * name, phone number and interests still get their defaults.
     */
    public static UserPreferences getCurrentUserPreferencesWithoutDefaults(Context context){
        UserPreferences userPreferences = new UserPreferences();
        MultiprocessPreferences.MultiProcessSharedPreferences preferences =  getDefaultSharedPreferences(context);

        String uniqueID = generateUserId(preferences),
                fullname = preferences.getString("pref_key_name", FullNameEditPreference.DEFAULT_FULL_NAME),
                phoneNumber = preferences.getString(PREF_KEY_PHONE_NUMBER, PhoneNumberEditPreference.DEFAULT_PHONE_NUMBER),
                ageGroup = preferences.getString(PREF_AGE_GROUP, null),
                gender =  preferences.getString(PREF_SEX_GROUP, null),
                interests = getCommaSeperatedInterestIds(preferences),
                systemId = preferences.getString(PREF_KEY_SYSTEM_ID, null);

        boolean showAdvert = preferences.getBoolean(Utility.PREF_KEY_ENABLE_ADVERTS, true);

        int promo = (showAdvert) ? 1 : 0;

        userPreferences.setUniqueID(uniqueID);

        userPreferences.setFullName(fullname);

        userPreferences.setPhoneNumber(phoneNumber);

        userPreferences.setAgeGroupId(ageGroup);

        userPreferences.setGender(gender);

        userPreferences.setCommaDelimitedTargetInterestIds(interests);

        userPreferences.setSystemId(systemId);

        userPreferences.setShowPromo(promo);

        return  userPreferences;

    }

    /**
     * Returns an empty Payload, not null, when no campaign has been stored.
     */
    public static Payload getStoredPayload(Context context) {
        String latestCampain = getDefaultSharedPreferences(context).getString(PREF_KEY_LATEST_CAMPAIGN, null);
        if(latestCampain != null){
            return GSON.fromJson(latestCampain, Payload.class);
        }
        else{
            return new Payload();
        }
    }

    /**
     * A null result means no system id is stored, which checkCurrenctAction turns into REGISTER.
     */
    public static String getUserSystemId(Context context) {
       return getDefaultSharedPreferences(context).getString(PREF_KEY_SYSTEM_ID,  null);
    }

    public static void setUserSystemId(Context context, String systemId){
         getDefaultSharedPreferences(context).edit().putString(PREF_KEY_SYSTEM_ID, systemId).commit();
    }
    public static boolean useGetRequestForSystemId(Context context) {
       return getDefaultSharedPreferences(context).getBoolean(PREF_KEY_SEND_GET_REG_FOR_SYSTEM_ID, false);
    }

    public static void setIsGetRequestForUserSystemId(Context context, boolean isGetRequestForUserSystemId) {
       getDefaultSharedPreferences(context).edit().putBoolean(PREF_KEY_SEND_GET_REG_FOR_SYSTEM_ID, isGetRequestForUserSystemId).commit();
    }

    //Returns the stored user id, generating and storing a random one on first use.
    private static String generateUserId(MultiprocessPreferences.MultiProcessSharedPreferences preferences){

        // The id is created once and then reused, so it stays the same across later calls.
        String userId = preferences.getString(PREF_KEY_USER_ID, null);
        if(userId == null){
            userId = UUID.randomUUID().toString();
            preferences.edit().putString(PREF_KEY_USER_ID, userId).commit();
        }

        return userId;
    }

    public static boolean hasUserSuccessfullySignedUp(Context context){
        try{
            boolean isValidName = false, isValidPhoneNumber;

            MultiprocessPreferences.MultiProcessSharedPreferences preferences = getDefaultSharedPreferences(context);
            //Lets get the name.

            String name = preferences.getString("pref_key_name", FullNameEditPreference.DEFAULT_FULL_NAME),
                    uiPhoneNumber = preferences.getString(PREF_KEY_PHONE_NUMBER, PhoneNumberEditPreference.DEFAULT_PHONE_NUMBER);

            isValidName = FullNameEditPreference.isValid(name);
            isValidPhoneNumber = PhoneNumberEditPreference.isValid(uiPhoneNumber, context);

            // Both validators have already run above, so an invalid name does not skip the phone
            // number check.
            if(isValidName & isValidPhoneNumber){
                return true;
            }

        }
        catch (Exception ex){
            return false;
        }
        return false;
    }


    /**
     * Maps each enabled interest flag to its id in a fixed order and joins the ids with commas;
     * for example, if only the merchant and food flags are set, the result is "11,17".
     */
    private static String getCommaSeperatedInterestIds(MultiprocessPreferences.MultiProcessSharedPreferences preferences){

        List<String> interestIds = new ArrayList<String>();

        if(preferences.getBoolean("pref_key_merchant_interest", false)) {
            interestIds.add("11");
        }

        if(preferences.getBoolean("pref_key_auto_interest", false)){
            interestIds.add("12");
        }

        if(preferences.getBoolean("pref_key_news_interest", false)){
            interestIds.add("13");
        }

        if(preferences.getBoolean("pref_key_health_interest", false)){
            interestIds.add("14");
        }

        if(preferences.getBoolean("pref_key_finance_interest", false)){
            interestIds.add("15");
        }

        if(preferences.getBoolean("pref_key_food_interest", false)){
            interestIds.add("17");
        }

        if(preferences.getBoolean("pref_key_service_interest", false)){
            interestIds.add("18");
        }

        if(preferences.getBoolean("pref_key_technology_interest", false)){
            interestIds.add("19");
        }

        if(preferences.getBoolean("pref_key_hospitality_interest", false)){
            interestIds.add("20");
        }

        if(preferences.getBoolean("pref_key_utilities_interest", false)){
            interestIds.add("21");
        }

        if(preferences.getBoolean("pref_key_realestates", false)){
            interestIds.add("22");
        }

        if(preferences.getBoolean("pref_key_industrial", false)){
            interestIds.add("23");
        }

        if(preferences.getBoolean("pref_key_other_interest", false)){
            interestIds.add("24");
        }

        // The fallback list holds one string that is already joined, so join returns it unchanged
        // as the full comma-separated list.
        if(interestIds.size() == 0){
            interestIds = Arrays.asList("11,12,13,14,15,17,18,19,20,21,22,23,24");
        }

        return TextUtils.join(",", interestIds);
    }

    /**
     * True only when the signup details are valid and the enable-adverts flag, which defaults to
     * true, is set; any exception yields false.
     */
    public static boolean showAdvert(Context context){
        try{
            MultiprocessPreferences.MultiProcessSharedPreferences preferences = getDefaultSharedPreferences(context);
            boolean signedUp = hasUserSuccessfullySignedUp(context);
            boolean allowAdverts = preferences.getBoolean(Utility.PREF_KEY_ENABLE_ADVERTS, true);
            if(!signedUp || !allowAdverts){
                return false;
            }
            else{
                return true;
            }
        }
        catch (Exception ex){
            return false;
        }
    }

    /**
     * The store from the first context is cached in a static field, so the context argument is
     * ignored on later calls.
     */
    private static MultiprocessPreferences.MultiProcessSharedPreferences getDefaultSharedPreferences(Context context){
        if(multiProcessSharedPreferences == null){
            multiProcessSharedPreferences = MultiprocessPreferences.getDefaultSharedPreferences(context);
        }
        return multiProcessSharedPreferences;
    }


    @SuppressLint("NewApi")
    public static boolean isExternalStorageRemovable() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            return Environment.isExternalStorageRemovable();
        }
        return true;
    }

    /**
     * Returns the platform result as it is, which can be null when external storage is
     * unavailable.
     */
    public static File getExternalCacheDir(Context context) {
        return context.getExternalCacheDir();
    }

    public static String getUniqueKeyFromUrl(String url) {
        String uniqueUrl = url.replaceAll("[^a-zA-Z0-9]+","").toLowerCase(Locale.UK);
        if(uniqueUrl.length() > 63){
            // Only the last 63 characters are kept, so a 70-character key loses its first 7.
            uniqueUrl = uniqueUrl.substring(uniqueUrl.length() - 63);
        }
        return  uniqueUrl;
    }



    /**
     * Cuts a message to its first 20 characters plus " ...", so a 25-character message becomes 24
     * characters; null, and any message of 20 characters or fewer, comes back unchanged.
     */
    public static String getErrorMessage(String errorMessage){
        if(errorMessage != null && errorMessage.length() > 20){
            return errorMessage.substring(0, 20) + " ...";
        }
        else{
            return errorMessage;
        }
    }
}
