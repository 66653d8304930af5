/*
 * Plain holder for a user's profile fields that can report which required fields are still
 * missing, copy itself, and turn its fields into HTTP request parameters. Phone number, age group
 * and gender count as required, and a non-empty systemId marks the user as registered.
 */
package com.lorvavo.fonad.preferences;

import com.lorvavo.fonad.activity.UserDetailsFragment;
import com.loopj.android.http.RequestParams;

import java.text.SimpleDateFormat;
import java.util.Date;

public class UserPreferences {
    public static final String UNIQUE_ID = "uniqueID";

    private String uniqueID;
    private String fullName;
    private String phoneNumber;
    private String ageGroupId;
    private String gender;
    private String commaDelimitedTargetInterestIds;
    private String systemId;
    private Date currentDateTime;
    /**
     * Boxed, but only ever set from an int and starting at 0, so the unboxing in getShowPromo does
     * not meet null.
     */
    private Integer showPromo = 0;
    /**
     * One instance per object, reused by every getRequestparams call rather than rebuilt.
     */
    private RequestParams requestParams = new RequestParams();


    private static String FORMAT = "yyyy-MM-dd HH:mm:ss";
    /**
     * Shared by all instances; it formats currentDateTime as year-month-day and 24-hour time to
     * the second for the request.
     */
    private static final SimpleDateFormat simpleDateFormat = new SimpleDateFormat(FORMAT);

    public int getShowPromo() {
        return showPromo;
    }

    public void setShowPromo(int showPromo) {
        this.showPromo = showPromo;
    }


    public String getUniqueID() {
        return uniqueID;
    }

    public void setUniqueID(String uniqueID) {
        this.uniqueID = uniqueID;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getAgeGroupId() {
        return ageGroupId;
    }

    public void setAgeGroupId(String ageGroupId) {
        this.ageGroupId = ageGroupId;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getCommaDelimitedTargetInterestIds() {
        return commaDelimitedTargetInterestIds;
    }

    public void setCommaDelimitedTargetInterestIds(String commaDelimitedTargetInterestIds) {
        this.commaDelimitedTargetInterestIds = commaDelimitedTargetInterestIds;
    }

    public String getSystemId() {
        return systemId;
    }

    public void setSystemId(final String systemId) {
        this.systemId = systemId;
    }

    public Date getCurrentDateTime() {
        return currentDateTime;
    }

    public void setCurrentDateTime(final Date currentDateTime) {
        this.currentDateTime = currentDateTime;
    }

    /**
     * Registration is judged only by systemId: null or empty means not registered.
     */
    public boolean isUserRegistered() {
        return systemId != null && !systemId.isEmpty();
    }

    public boolean isUserUpdatedAllRequiredFields() {
        // Full name and interests are not required here.
        return isPhoneNumberUpdated() && isAgeGroupUpdated() && isGenderUpdated();
    }

    public boolean isPhoneNumberUpdated(){
        // Validity here is decided by UserDetailsFragment.isValid, not by the preference classes'
        // own checks.
        if(UserDetailsFragment.isValid(getPhoneNumber())) {
            return true;
        }
        return false;
    }

    public boolean isAgeGroupUpdated(){
        // A value of only whitespace counts as not set.
        return getAgeGroupId() != null && !getAgeGroupId().trim().isEmpty();
    }

    public boolean isGenderUpdated(){
        return getGender() != null && !getGender().trim().isEmpty();
    }

    // Builds a numbered, newline-separated list of the required fields still missing.
    public String getDetailsThatHaveNotBeenRegistered(){
        // Example: phone valid but age group and gender missing gives "1).    Age Group" and "2).
        // Gender" on two lines, while everything set gives the empty string.
        int count = 1;
        String msg = "";
        if(!isPhoneNumberUpdated()) {
            msg += count + ").    Phone number";
            count ++;
        }
        if(!isAgeGroupUpdated()) {
            // A newline goes only between entries, so the text neither starts nor ends with one.
            if(!msg.isEmpty()){
                msg += "\n";
            }
            msg += count + ").    Age Group";
            count ++;
        }
        if(!isGenderUpdated()) {
            if(!msg.isEmpty()){
                msg += "\n";
            }
            msg += count + ").    Gender";
        }
        return msg;
    }

    /**
     * Copies field by field into a fresh object; the Date and strings are shared rather than
     * duplicated, and the clone gets its own empty RequestParams.
     */
    public UserPreferences cloneData () {
        UserPreferences clone = new UserPreferences();
        clone.setSystemId(getSystemId());
        clone.setCommaDelimitedTargetInterestIds(getCommaDelimitedTargetInterestIds());
        clone.setGender(getGender());
        clone.setShowPromo(getShowPromo());
        clone.setAgeGroupId(getAgeGroupId());
        clone.setSystemId(getSystemId());
        clone.setFullName(getFullName());
        clone.setPhoneNumber(getPhoneNumber());
        clone.setUniqueID(getUniqueID());
        clone.setCurrentDateTime(getCurrentDateTime());
        return clone;
    }

    /**
     * Writes every field into the shared requestParams and returns that same object, so callers
     * holding an earlier result see later changes. systemId and CurrentDateTime are put only when
     * non-null, so a value put by an earlier call stays if the field later becomes null.
     */
    public RequestParams getRequestparams(){
        requestParams.put(UNIQUE_ID, uniqueID);
        requestParams.put("fullName", fullName);
        requestParams.put("phoneNumber", phoneNumber);
        requestParams.put("ageGroupId", ageGroupId);

        requestParams.put("gender", gender);
        requestParams.put("ShowPromo", showPromo);
        requestParams.put("commaDelimitedTargetInterestIds",commaDelimitedTargetInterestIds);
        if(systemId != null) {
            requestParams.put("systemId", systemId);
        }
        if (currentDateTime != null) {
            // The date is sent as text in the FORMAT pattern rather than as a Date.
            requestParams.put("CurrentDateTime", simpleDateFormat.format(currentDateTime));

        }
        return requestParams;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass means a subclass instance never equals a plain UserPreferences.
        if (o == null || getClass() != o.getClass()) return false;

        UserPreferences that = (UserPreferences) o;

        // Each field is compared null-safely: two nulls match, a null and a non-null do not.
        // systemId and currentDateTime are not compared, so objects differing only in them are
        // equal.
        if (uniqueID != null ? !uniqueID.equals(that.uniqueID) : that.uniqueID != null)
            return false;
        if (fullName != null ? !fullName.equals(that.fullName) : that.fullName != null)
            return false;
        if (phoneNumber != null ? !phoneNumber.equals(that.phoneNumber) : that.phoneNumber != null)
            return false;
        if (ageGroupId != null ? !ageGroupId.equals(that.ageGroupId) : that.ageGroupId != null)
            return false;
        if (gender != null ? !gender.equals(that.gender) : that.gender != null) return false;
        if (showPromo != null ? !showPromo.equals(that.showPromo) : that.showPromo != null) return false;
        return commaDelimitedTargetInterestIds != null ? commaDelimitedTargetInterestIds.equals(that.commaDelimitedTargetInterestIds) : that.commaDelimitedTargetInterestIds == null;

    }

    @Override
    public int hashCode() {
        // Combines the same seven fields as equals with the usual multiply-by-31 step, null
        // counting as 0, so equal objects give equal hashes.
        int result = uniqueID != null ? uniqueID.hashCode() : 0;
        result = 31 * result + (fullName != null ? fullName.hashCode() : 0);
        result = 31 * result + (phoneNumber != null ? phoneNumber.hashCode() : 0);
        result = 31 * result + (ageGroupId != null ? ageGroupId.hashCode() : 0);
        result = 31 * result + (gender != null ? gender.hashCode() : 0);
        result = 31 * result + (showPromo != null ? showPromo.hashCode() : 0);
        result = 31 * result + (commaDelimitedTargetInterestIds != null ? commaDelimitedTargetInterestIds.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Omits currentDateTime and puts showPromo in quotes although it is a number.
        return "UserPreferences{" +
                "uniqueID='" + uniqueID + '\'' +
                ", fullName='" + fullName + '\'' +
                ", phoneNumber='" + phoneNumber + '\'' +
                ", ageGroupId='" + ageGroupId + '\'' +
                ", gender='" + gender + '\'' +
                ", showPromo='" + showPromo + '\'' +
                ", commaDelimitedTargetInterestIds='" + commaDelimitedTargetInterestIds + '\'' +
                ", systemId='" + systemId + '\'' +
                '}';
    }
}
