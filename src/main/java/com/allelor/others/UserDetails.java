package com.allelor.others;

/** Preference file name and keys for the logged-in user, and the servers' key pairs {public_key, hash}. */
public class UserDetails {
    public static final String USER_PREFERENCES = "USER_PREFERENCES";
    public static final String IS_USER_LOGIN = "is_user_login";
    public static final String USER_ID = "user_id";
    public static final String USER_TITLE = "user_title";
    public static final String DEPARTMENT_ID = "department_id";
    public static final String DISTRICT_ID = "district_id";
    public static final String SPOT_LIST = "spot_list";
    public static final String USERS_LIST = "users_list";
    public static final String[] PFM_AUTH = {"pfm-field-app", "6f1d3c9a2b7e4d58"};
    public static final String[] IPMS_AUTH = {"ipms-staff-dir", "a83e5b7c1d9f2064"};
}
