/*
 * Groups the app's shared constants: a request code for choosing a role, keys for stored
 * preferences, broadcast actions and their data key, and enums that map user role, gender, payment
 * method, user mark, request errors and interface language to numeric or locale codes. Each
 * numbered enum keeps its code in a private field set by its constructor. Each also offers a
 * static lookup that scans values() in declaration order and returns the first entry whose code
 * matches. Unknown codes raise RuntimeException, except in Language, which falls back to UNKNOWN.
 * None of these types holds mutable state.
 */
package com.branorel.idrive;

public final class Definitions{

    public static final int ACTIVITY_RESULT_CODE_CHOOSE_ROLE_REQUEST = 0x3FA9;
    /**
     * Constants with preferences keys
     */
    public static final String PREFERENCES_KEY_RETAIN_LAST_ROLE = "retainLastRole";
    /**
     * Code that stores a value and code that reads it must use the same key string, so renaming a
     * key here leaves values saved under the old name unread.
     */
    public static final String PREFERENCES_KEY_LOGIN = "login";
    public static final String PREFERENCES_KEY_PASSWORD = "password";
    public static final String PREFERENCES_KEY_NEED_TO_REQUEST_PASS = "isNeedToRequestPass";
    public static final String PREFERENCES_KEY_PASSENGER_SEARCH_RADIUS = "passengerSearchRadius";
    public static final String PREFERENCES_KEY_DRIVER_SEARCH_RADIUS = "driverSearchRadius";
    public static final String PREFERENCES_KEY_MAP_UPDATE_INTERVAL = "mapUpdateInterval";
    /**
     * Constants with broadcast action keys
     */
    public static final String ACTION_RESET_SEARCH = "com.branorel.ida.RESET_SEARCH";
    /**
     * Senders and receivers of these broadcasts should both refer to these constants, since an
     * action only matches when the strings are equal.
     */
    public static final String ACTION_UPDATE_OFFERS_COUNT = "com.branorel.ida.UPDATE_OFFERS_COUNT";
    public static final String ACTION_CLEAR_TASK = "com.branorel.ida.CLEAR_TASK";
    /**
     * Constants with keys of broadcast message data
     */
    public static final String KEY_OFFERS_COUNT = "offersCount";
    /**
     * Constants with extras keys
     */
    public static final String EXTRA_KEY_REPEAT_DATA = "repeatData";

    /**
     * Enum with roles of user
     */
    public enum UserRole{
        NONE(0), PASSENGER(1), DRIVER(2);

        private UserRole(Integer value){
            roleValue = value;
        }

        public Integer getRoleValue(){
            return roleValue;
        }
        private Integer roleValue;

        /**
         * Scans roles in declaration order, so getRoleByValue(2) checks NONE and PASSENGER, then
         * returns DRIVER; a code outside 0 to 2, such as 3, falls through the loop and throws.
         */
        public static UserRole getRoleByValue(Integer roleValue){

            for (UserRole someRole : UserRole.values()){
                if (someRole.getRoleValue() == roleValue){
                    return someRole;
                }
            }
            throw new RuntimeException("unknown type: " + roleValue);
        }
    }

    public enum Gender{
        MALE(0), FEMALE(1);

        private Gender(Integer value){
            genderValue = value;
        }

        public Integer getGenderValue(){
            return genderValue;
        }
        private Integer genderValue;

        /**
         * Works like the role lookup: 1 gives FEMALE, and any code other than 0 or 1 throws.
         */
        public static Gender getGenderByValue(Integer genderValue){
            for (Gender someGender : Gender.values()){
                if (someGender.getGenderValue() == genderValue){
                    return someGender;
                }
            }
            throw new RuntimeException("unknown type: " + genderValue);
        }
    }

    public enum PaymentMethod{
        CASH(0), CREDITS(1);

        private PaymentMethod(Integer value){
            methodValue = value;
        }

        public Integer getMethodValue(){
            return methodValue;
        }
        private Integer methodValue;


        /**
         * 0 gives CASH and 1 gives CREDITS; any other code throws.
         */
        public static PaymentMethod getMethodByValue(Integer methodValue){
            for (PaymentMethod someMethod : PaymentMethod.values()){
                if (someMethod.getMethodValue() == methodValue){
                    return someMethod;
                }
            }
            throw new RuntimeException("unknown type: " + methodValue);
        }
    }

    public enum UserMark{
        /**
         * Codes are signed, so the stored value can be negative: -1 marks an ignored user, and 0
         * means no mark.
         */
        FAVORITE(1), NONE(0), IGNORE(-1);

        private UserMark(Integer value){
            markValue = value;
        }

        public Integer getMarkValue(){
            return markValue;
        }

        private Integer markValue;

        /**
         * Maps a stored mark back to its constant, e.g. -1 returns IGNORE after FAVORITE and NONE
         * fail to match; any code other than 1, 0 or -1 throws.
         */
        public static UserMark getMarkByValue(Integer markValue){
            for (UserMark someMark : UserMark.values()){
                if (someMark.getMarkValue() == markValue){
                    return someMark;
                }
            }
            throw new RuntimeException("unknown type: " + markValue);
        }

    }

    public enum RequestError{
        /**
         * These codes are hex literals: 0x0404 is 1028, not 404, so a lookup with a plain decimal
         * status such as 404 finds no entry and throws.
         */
        HTTP_CLIENT_ERROR(0x0400),
        HTTP_CLIENT_NOT_FOUND(0x0404),
        HTTP_CLIENT_TIMEOUT(0x0408),
        HTTP_SERVER_ERROR(0x0500),
        /**
         * Codes 1 to 9 repeat the AuthorizationError codes, so the same server code can be mapped
         * into either enum.
         */
        SERVER_AUTHORIZATION_NULL_LOGIN(1),
        SERVER_AUTHORIZATION_NULL_PASSWORD(2),
        SERVER_AUTHORIZATION_NULL_EMAIL(3),
        SERVER_AUTHORIZATION_NULL_PHONE(4),
        SERVER_AUTHORIZATION_EXIST_USER(5),
        SERVER_AUTHORIZATION_REGISTRATION_ERROR(6),
        SERVER_AUTHORIZATION_WRONG_PASSWORD(7),
        SERVER_AUTHORIZATION_WRONG_LOGIN(8),
        SERVER_AUTHORIZATION_WRONG_PHONE(9),
        SERVER_REQUEST_UNSUCCESS(0x2010),
        PROCESSING_ANSWER(0x1001),
        REQUEST_EXCEPTION(0x1002),
        UNKNOWN(0xFFFF);

        private RequestError(Integer value){
            errorValue = value;
        }

        public Integer getErrorCode(){
            return errorValue;
        }

        private Integer errorValue;

        public static RequestError getErrorByCode(Integer errorCode){
            for (RequestError someError : RequestError.values()){
                // compare by value: codes above 127 are not cached Integer instances
                if (someError.getErrorCode().equals(errorCode)){
                    return someError;
                }
            }
            throw new RuntimeException("unknown type");
        }
    }

    public enum AuthorizationError{
        NULL_LOGIN(1),
        NULL_PASSWORD(2),
        NULL_EMAIL(3),
        NULL_PHONE(4),
        EXIST_USER(5),
        REGISTRATION_ERROR(6),
        WRONG_PASSWORD(7),
        WRONG_LOGIN(8),
        WRONG_PHONE(9);

        private AuthorizationError(Integer value){
            errorValue = value;
        }

        public Integer getErrorCode(){
            return errorValue;
        }

        private Integer errorValue;

        /**
         * Lookup for codes 1 to 9, e.g. 7 returns WRONG_PASSWORD, while 0 or 10 throws.
         */
        public static AuthorizationError getErrorByCode(Integer errorCode){
            for (AuthorizationError someError : AuthorizationError.values()){
                if (someError.getErrorCode() == errorCode){
                    return someError;
                }
            }
            throw new RuntimeException("unknown type");
        }
    }

    public enum RequestMethod{
        GET,
        POST
    }

    public enum DealStatus{
        NORMAL,
        DEAL_COMPLETED,
        DEAL_CANCELED,
        FORCE_MAJEURE_WAITING,
        FORCE_MAJEURE_SENDED,
        PARTICIPANT_HAS_LOST_CONNECTION,
    }

    public enum Language{
        /**
         * Each language pairs a display name with a two-letter code; UNKNOWN carries null for
         * both, which the lookup below checks before calling equals.
         */
        RUSSIAN("Русский", "ru"),
        ENGLISH("English", "en"),
        UNKNOWN(null, null);

        private Language(String name, String code){
            localeName = name;
            localeCode = code;
        }

        public String getLocaleName(){
            return localeName;
        }

        public String getLocaleCode(){
            return localeCode;
        }

        private String localeName;
        private String localeCode;

        /**
         * Matches the code with case-sensitive equals, so "en" gives ENGLISH, but "EN", null or an
         * unlisted code such as "de" returns UNKNOWN instead of throwing.
         */
        public static Language getLanguageByCode(String languageCode){
            for (Language someLanguage : Language.values()){
                if (someLanguage.localeCode != null && someLanguage.localeCode.equals(languageCode)){
                    return someLanguage;
                }
            }
            return Language.UNKNOWN;
        }

    }

}
