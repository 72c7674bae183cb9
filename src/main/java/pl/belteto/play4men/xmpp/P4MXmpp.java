/*
 * Keeps an XMPP chat connection for the app inside an Android service and moves chat messages
 * between it and the local database. onCreate starts a worker thread that runs createConnection,
 * which logs in with the user's profile id and secureString and attaches MyMessageListener to each
 * chat the other side opens. Incoming bodies are checked against the neigh table or fetchUser,
 * then parseMessage stores them in the messages table, recounts unread messages and broadcasts the
 * sender id. sendMessage wraps outgoing content in the same JSON envelope and falls back to
 * oldFashionSend when sending throws.
 */
package pl.belteto.play4men.xmpp;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.IBinder;
import android.util.Base64;

import java.util.Date;

import org.jivesoftware.smack.AndroidConnectionConfiguration;
import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.SmackAndroid;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.json.JSONObject;

import pl.belteto.play4men.ApiWrapper;
import pl.belteto.play4men.Manifest;
import pl.belteto.play4men.P4MDb;
import pl.belteto.play4men.Play4Men;
import pl.belteto.play4men.Sasiad;
import pl.belteto.play4men.UserData;

public class P4MXmpp extends Service {

	private static final String DOMAIN = "xmpp.chatserver.example";
	/**
	 * Filled in by createConnection; sendMessage builds its from address from USERNAME, so that
	 * address carries an empty local part until the connection thread has run.
	 */
	private static String USERNAME = "";
	private static String PASSWORD = "";
	
	public XMPPConnection mXmppConnection;
	/**
	 * True from onCreate until onDestroy, and static so other classes can read it without binding.
	 */
	public static boolean isRunning =false;
	
	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder<P4MXmpp>(this);
	}
	
	@Override
	public void onCreate() {
	    super.onCreate();
	    SmackAndroid.init(Play4Men.getAppContext());
	  
	    isRunning = true;
	    
	    // call xmpp connecting on new thread
	    Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				// Initiate Connection
				try {
					createConnection();
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
	    	
	    }, "xmpp conn creator");
	    
	    t.start();

	}
	
	public void createConnection() throws XMPPException {
		
		AndroidConnectionConfiguration cc =
			    new AndroidConnectionConfiguration(DOMAIN);
		
		cc.setReconnectionAllowed(true);
		
		USERNAME = ""+UserData.getInstance().profileId;
		PASSWORD = UserData.getInstance().secureString;
		
		cc.setSecurityMode(ConnectionConfiguration.SecurityMode.enabled);
		cc.setSASLAuthenticationEnabled(true);
		
		mXmppConnection =
		    new XMPPConnection(cc);

			// A failed connect or login returns without adding the chat listener, so no incoming
			// messages are handled until a new connection is created.
			try {
				mXmppConnection.connect();
				mXmppConnection.login(USERNAME, PASSWORD);
			} catch (XMPPException e1) {
				return;
			}

			if(mXmppConnection.isConnected()){
				
				ChatManager chatmanager = mXmppConnection.getChatManager();
				chatmanager.addChatListener(
				    new ChatManagerListener() {
				        @Override
				        public void chatCreated(final Chat chat, final boolean createdLocally)
				        {
				            // Only chats opened by the peer get a listener.
				            if (!createdLocally)
				                chat.addMessageListener(new MyMessageListener());
				        }
				    });
			}
	}

	/**
	 * Expects a sender whose local part is numeric, e.g. "42@host/res" splits to "42" and parses
	 * to 42, and a JSON body with int type and time; bad input throws to the caller, which then
	 * skips the sound.
	 */
	private void parseMessage(Message m) throws Exception {
		
		String[] fromParser = m.getFrom().split("@");
		int from = Integer.parseInt(fromParser[0]);
		
		JSONObject internalMsg = new JSONObject(m.getBody());
		
		int typ = internalMsg.getInt("type");
		int kiedy = internalMsg.getInt("time");
		
		String content = "";
		SQLiteDatabase db = P4MDb.getDB().getWritableDatabase();
		
		if(typ == ApiWrapper.MSG_TXT){
			// Text is Base64 decoded to match sendMessage; a type not listed here is stored with
			// empty content.
			content = new String(Base64.decode(internalMsg.getString("content"), Base64.DEFAULT));
		}
		
		if(typ == ApiWrapper.MSG_EMOT || typ == ApiWrapper.MSG_REMOTE_IMAGE || typ == ApiWrapper.MSG_LOCATION){
			content = internalMsg.getString("content");
		}
		
		ContentValues cv = new ContentValues();
    	cv.put("nid", fromParser[0]);
    	// Stores the sender's timestamp in seconds, not the local arrival time.
    	cv.put("arrived", kiedy);
    	cv.put("type", typ);
    	cv.put("content", content);
    	cv.put("iamsender", false);
    	cv.put("unread", true);
    	    	
    	db.insert("messages", null, cv);
    	
    	// Runs after the insert so the new row is included in the count.
    	ApiWrapper.countUnreadMessages();
    	
		Intent broadcast = new Intent(ApiWrapper.bc_NEWMESSAGES); // broadcast when new message arrived
		broadcast.putExtra("uid", from);
		// Only receivers holding the app's permission get the broadcast.
		sendBroadcast(broadcast, Manifest.permission.BROADCAST);
	}
	
	public void sendMessage(int toId, int type, String tresc){
		
		Message msg = new Message(toId+"@"+DOMAIN, Message.Type.normal);
		msg.setFrom(USERNAME+"@"+DOMAIN);
		
		try{
			JSONObject x = new JSONObject();
			
			x.put("type", type);
			// Milliseconds divided by 1000 give whole seconds, e.g. 1234567 becomes 1234, the unit
			// parseMessage reads back.
			x.put("time", new Date().getTime()/1000);
			
			if(type == ApiWrapper.MSG_TXT){
				x.put("content", Base64.encodeToString(tresc.getBytes(), Base64.DEFAULT));
			}else
				x.put("content", tresc);
			
			msg.setBody(x.toString());
			mXmppConnection.sendPacket(msg);
		}catch(Exception e){
			e.printStackTrace();
			// not connected: sent over HTTP, as to a peer without chat
			Sasiad s = new Sasiad();
			s.id = toId;
			ApiWrapper.getInstance().oldFashionSend(s, type, tresc);
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The system will not recreate the service on its own after killing it.
		return START_NOT_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent) {
	   return super.onUnbind(intent);
	}

	@Override
	public void onDestroy() {
		isRunning = false;
	    super.onDestroy();
	    try{
	    	mXmppConnection.disconnect();
	    }catch(Exception e){}
	}


	/**
	 * Skips bodiless packets; stores a message only when the sender is in neigh with a matching
	 * pid or fetchUser returns true.
	 */
	private class MyMessageListener implements MessageListener
    {
        @Override
        public void processMessage(final Chat chat, final Message message)
        {
        	if(message.getBody()!=null){
        		
        		String[] fromParser = message.getFrom().split("@");
        		int from = Integer.parseInt(fromParser[0]);
        		
        		SQLiteDatabase db = P4MDb.getDB().getReadableDatabase();
        		Cursor c = db.rawQuery("SELECT pid FROM neigh WHERE pid = ? ", new String[]{fromParser[0]});
        		
        		boolean shouldParseMessage = true;
        		if(c.moveToFirst()){ // sender is on friendlist
        			// The returned pid is compared as an int with the parsed sender; on a mismatch
        			// fetchUser decides.
        			if(!(c.getInt(0) == from)){
        				c.close();
        				if(!ApiWrapper.getInstance().fetchUser(from)){
        					shouldParseMessage = false;
        				}
        			}else{
        				c.close();
        			}
        		}else{
    				// The sender is not in neigh, so the message is stored only if fetchUser
    				// returns true.
    				if(!ApiWrapper.getInstance().fetchUser(from)){
    					shouldParseMessage = false;
    				}
    				c.close();
        		}
        		
        		// If the server has no such user the message is not stored, but the sound below still
        		// plays; a parse failure returns before the sound.
        		if(shouldParseMessage)
        			try {
        				parseMessage(message);
        			} catch (Exception e) {
        				e.printStackTrace();
        				return;
        			}

				// Exceptions from the ringtone are swallowed so a sound failure never affects the
				// stored message.
				try {
		        	Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		        	Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
		        	r.play();
				} catch (Exception e) {
				}
        	}
        }
    }

    /**
     * Formats the current thread, e.g. "xmpp conn creator[id=12, priority=5]".
     */
    public static String getThreadSignature()
    {
        Thread t = Thread.currentThread();
        long l = t.getId();
        String name = t.getName();
        long p = t.getPriority();
        return name + "[id=" + l + ", priority=" + p + "]";
    }
}
