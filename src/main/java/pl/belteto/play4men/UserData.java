/*
 * Process-wide singleton holding the signed-in user's profile. The constructor loads it from the
 * "P4Muser" preferences, and synchronizePreferences writes it back. Fields are public and changed
 * directly, so changes last only after synchronizePreferences runs. toggleFriend combines a local
 * change, a save and an ApiWrapper sync.
 */
package pl.belteto.play4men;

import android.content.SharedPreferences;

import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class UserData {
	private static UserData instance;
	public boolean isRegistered = false;
	public boolean usMeasures = false;
	public int mainPhoto = 0;
	
	public int profileId = -1;

	// Users personal data
	public String profileName  = "";
	public int age = 0;
	public double longitude = 0.0;
	public double latitude = 0.0;
	/**
	 * Not read or written by the constructor or synchronizePreferences.
	 */
	public float accuracy = 9999999;
	
	public int weight = 0;
	public int role = 0;
	public int height = 0;
	public int status = 0;
	
	public String aboutMe = "";
	public String headline = "";

	public HashSet<Integer> friends = new HashSet<Integer>();
	public Set<Integer> lookingFor = new HashSet<Integer>();
	public Set<Integer> images = new HashSet<Integer>();
	
	public String secureString = "";
	
	public String optionalLogin = "";
	/**
	 * Epoch seconds, since isPremium multiplies by 1000. Both this default and the constructor's
	 * 9999 are far below any current time in seconds, so isPremium is false until a real end time
	 * is stored.
	 */
	public long premiumEnd = 99999;
	
	/**
	 * Taken from the device locale and not persisted; isOnline checks it for "de".
	 */
	public String lang = Locale.getDefault().getLanguage();
		
	public UserData() {
	    SharedPreferences userData = Play4Men.getAppContext().getSharedPreferences("P4Muser", 0);

	    // With no stored value this becomes 0, replacing the field default of -1.
	    profileId = userData.getInt("profileId", 0);
	    profileName = userData.getString("profileName", "");
	    age = userData.getInt("age", 0);
	    aboutMe = userData.getString("aboutMe", "");
	    headline = userData.getString("headline", "");
	    weight = userData.getInt("weight", 0);
	    height = userData.getInt("height", 0);
	    role = userData.getInt("role", 0);
	    optionalLogin = userData.getString("optionalLogin","");
	    usMeasures = userData.getBoolean("usMeasures", false);
	    premiumEnd = userData.getLong("premiumEnd", 9999);
	    secureString = userData.getString("secureString","");
	    // Preferences have no double getter, so coordinates are stored as raw long bits; missing
	    // keys give bits 0, which is 0.0.
	    longitude = Double.longBitsToDouble(userData.getLong("tmplongitude", 0));
	    latitude = Double.longBitsToDouble(userData.getLong("tmplatitude", 0));
	    status = userData.getInt("status",0);
	    mainPhoto = userData.getInt("mainPhoto",0);
	    
	    // friend ids are stored as a set's toString, e.g. "[123, 456]"
	    String friendsString = userData.getString("friends", "");
	    // Runs of non-digits become single spaces, so "[123, 456]" becomes "123 456" and splits
	    // cleanly below.
	    friendsString = friendsString.replaceAll("[^0-9]+", " ").trim();
	    
	    // A profile counts as registered only with an id above 100.
	    if(profileId > 100 )
	    	isRegistered = true;
	    	
	    if(friendsString.length() > 0) {
	    	for (String friendId : friendsString.split(" ")) {
    		    try {
    		    	friends.add(Integer.parseInt(friendId));
    		    } catch (Exception e) {
    		        //NaN do nothing
    		    }
    		}
		} 
	    
	    friendsString = userData.getString("lookingFor", "");
	    // Unlike friends, all non-digits are removed and each digit is parsed as its own value.
	    // "[1, 3]" restores {1, 3}, but a stored 12 would come back as {1, 2}.
	    friendsString = friendsString.replaceAll("[^0-9]", "");
	    
	    if(friendsString.length() > 0) {
	    	for (int index = 0; index < friendsString.length(); index++) {
    		    try {
    		    	lookingFor.add(Integer.parseInt(Character.toString(friendsString.charAt(index))));
		    	} catch (Exception e) {
		    		e.printStackTrace(); 
		    	}
    		}
	    }
	    	
	    	friendsString = userData.getString("images", "");
		    friendsString = friendsString.replaceAll("[^0-9]", "");
		    
		    if(friendsString.length() > 0) {
		    	for (int index = 0; index < friendsString.length(); index++) {
	    		    try {
	    		    	images.add(Integer.parseInt(Character.toString(friendsString.charAt(index))));
			    	} catch (Exception e) {  
			    		//will do nothing
			    	}
	    		}
			}
		
	}
	
	/**
	 * Synchronized so only one instance is built. The first call reads preferences, so the
	 * application context must be available.
	 */
	public synchronized static UserData getInstance() {
		if (instance == null) {
			instance = new UserData();
		}
		
		return instance;
	}
	
	/**
	 * Returns the new membership. The local set is saved before the remote sync is requested.
	 */
	public boolean toggleFriend(int friendId) {
		ApiWrapper aw = ApiWrapper.getInstance();
		if(friends.contains(friendId)) {
			friends.remove(friendId);
			synchronizePreferences();
			// with false it is TO REMOVE FRIEND
			aw.syncFriends(friendId, false);
			return false;
		} else {
			friends.add(friendId);
			synchronizePreferences();
			aw.syncFriends(friendId, true);
			return true;
		}
	}
	
	/**
	 * Sets are stored through toString, the format the constructor parses. lang, accuracy and
	 * isRegistered are not written.
	 */
	public void synchronizePreferences() {
	    SharedPreferences userData = Play4Men.getAppContext().getSharedPreferences("P4Muser", 0);
	    SharedPreferences.Editor e = userData.edit();

	    e.putInt("profileId", profileId)
	    	.putString("profileName", profileName)
	    	.putInt("age", age)
	    	.putString("aboutMe", aboutMe)
	    	.putString("headline", headline)
	    	.putInt("weight", weight)
	    	.putInt("height", height)
	    	.putInt("role", role)
	    	.putString("optionalLogin", optionalLogin)
	    	.putBoolean("usMeasures", usMeasures)
	    	.putString("secureString", secureString)
	    	.putLong("tmplongitude", Double.doubleToLongBits(longitude))
	    	.putLong("tmplatitude", Double.doubleToLongBits(latitude))
	    	.putInt("status", status)
	    	.putInt("mainPhoto", mainPhoto)
	    	.putString("friends", friends.toString())
	    	.putString("lookingFor", lookingFor.toString())
	    	.putString("images", images.toString())
	    	.putLong("premiumEnd", premiumEnd);
	    e.commit();
	}
	
	public synchronized boolean isPremium() {
		Date teraz = new Date();
		// Compares the stored seconds, converted to milliseconds, against the current time.
		return  (premiumEnd*1000) > teraz.getTime();
	}
	
}
