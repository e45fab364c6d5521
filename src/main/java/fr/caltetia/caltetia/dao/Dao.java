/*
 * Wraps BaseDao's SharedPreferences storage in typed accessors for the user id, the GCM sender and
 * registration ids, and a new-session flag. The user id falls back to NO_USER_ID when nothing is
 * stored. isNewSession clears the flag that sessionEnd sets, and sessionEnd also drops the
 * registration id, so UserRegistrar registers again on its next run.
 */
package fr.caltetia.caltetia.dao;

import android.content.Context;

import fr.caltetia.caltetia.x_base.BaseDao;

public class Dao extends BaseDao {
	
	/**
	 * Storage keys; changing any of these strings loses the values already saved under it.
	 */
	private static final String USER_ID_KEY = "user_id";
	private static final String GCM_SENDER_ID_KEY = "gcm_sender_id";
	private static final String GCM_REGISTRATION_ID_KEY = "gcm_registration_id";
	private static final String IS_NEW_SESSION = "is_new_sessionn";
	/**
	 * Sentinel for "no user", checked by LocationTracker and written by UserRegistrar on failure.
	 */
	public static final int NO_USER_ID = -1;
	
	public Dao(Context context){
        super(context);
	}

	public int readUserId() {

        Integer userId = (Integer) read(StorageMethod.SharedPreferences, USER_ID_KEY);
        return (userId != null) ? userId : NO_USER_ID;
    }
	
	public void writeUserId(int userId){
        write(StorageMethod.SharedPreferences, userId, USER_ID_KEY);
	}

    public String readGCMSenderId() {
        return (String) read(StorageMethod.SharedPreferences, GCM_SENDER_ID_KEY);
    }

    public void writeGCMSenderId(String GCMSenderId){
        write(StorageMethod.SharedPreferences, GCMSenderId, GCM_SENDER_ID_KEY);
    }

    public String readGCMRegistrationId() {
        return (String) read(StorageMethod.SharedPreferences, GCM_REGISTRATION_ID_KEY);
    }

    public void writeGCMRegistrationId(String GCMRegistrationId){
        write(StorageMethod.SharedPreferences, GCMRegistrationId, GCM_REGISTRATION_ID_KEY);
    }

    /**
     * Read-and-clear: returns true once after sessionEnd, then false; returns false if nothing was
     * ever stored.
     */
    public boolean isNewSession(){
        Boolean isNewSession = (Boolean) read(StorageMethod.SharedPreferences, IS_NEW_SESSION);
        write(StorageMethod.SharedPreferences, false, IS_NEW_SESSION);
        return (isNewSession!=null)?isNewSession:false;
    }

    public void sessionEnd(){
        write(StorageMethod.SharedPreferences, true, IS_NEW_SESSION);
        // UserRegistrar registers with GCM anew whenever readGCMRegistrationId gives null.
        write(StorageMethod.SharedPreferences, null, GCM_REGISTRATION_ID_KEY);
    }
}
