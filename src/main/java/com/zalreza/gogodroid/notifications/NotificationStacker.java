/*
 * Keeps, per push type, the list of message texts already shown, in one process-wide instance. The
 * GCM receiver reads the count to choose a stacked notification and appends each stackable
 * message. clearNotifications drops a type's whole list.
 */
package com.zalreza.gogodroid.notifications;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

public class NotificationStacker {

	/**
	 * Maps each push type to its messages in arrival order; a missing entry means none.
	 */
	private SparseArray<ArrayList<String>> currentNotifs;
    private static NotificationStacker singleton = new NotificationStacker();
    /* A private Constructor prevents any other 
     * class from creating an instance. 
     */
    private NotificationStacker(){
    	currentNotifs= new SparseArray<ArrayList<String>>();
    }

    /* Static 'instance' method */
    public static NotificationStacker getInstance( ) {
    	return singleton;
    }

    public int getNotificationsCount(int pushType){
    	List curList = currentNotifs.get(pushType);
    	if(curList == null){
    		return 0;
    	}
		return curList.size();
    }
	
    public List<String> getNotificationsList(int pushType){
		return currentNotifs.get(pushType);
    }
    
    /**
     * Creates the list on the first message of a type, then appends; duplicate texts are kept as
     * separate entries.
     */
    public void addNotification(int pushType, String message){
    	ArrayList<String> curList = currentNotifs.get(pushType);
    	if(curList == null){
    		curList = new ArrayList<String>();
    	}
		curList.add(message);
		currentNotifs.put(pushType, curList);
    }
    
    /**
     * Removes the entry, so the count for that type returns to 0.
     */
    public void clearNotifications(int pushType){
    	currentNotifs.remove(pushType);
    }
}
