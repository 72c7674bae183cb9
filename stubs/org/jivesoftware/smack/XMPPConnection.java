// Replacement for Smack's XMPPConnection: a TCP connection to the stub backend's chat relay at
// the service host name (port 5222). login sends "LOGIN <user> <password>" and waits for OK or
// FAIL; sendPacket sends "MSG <to> <base64 body>"; a reader thread turns incoming
// "MSG <from> <base64 body>" lines into Messages for the ChatManager. When the connection drops
// after a login and reconnection is allowed, it tries a few times to connect and log in again.
package org.jivesoftware.smack;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.packet.Message;

public class XMPPConnection {

	private static final int LOGIN_TIMEOUT_SECONDS = 10;
	private static final int RECONNECT_ATTEMPTS = 5;

	private final ConnectionConfiguration config;
	private final ChatManager chatManager = new ChatManager();
	private final BlockingQueue<String> replies = new LinkedBlockingQueue<String>();
	private Socket socket;
	private PrintWriter out;
	private volatile boolean connected, authenticated, closing;
	private volatile String user;
	private String password;

	public XMPPConnection(ConnectionConfiguration config) {
		this.config = config;
	}

	public void connect() throws XMPPException {
		try {
			Socket s = new Socket(config.serviceName, config.port);
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
			synchronized (this) {
				socket = s;
				out = new PrintWriter(new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8), true);
				closing = false;
				connected = true;
			}
			Thread reader = new Thread(() -> read(s, in), "chat connection reader");
			reader.setDaemon(true);
			reader.start();
		} catch (IOException e) {
			throw new XMPPException("cannot connect to " + config.serviceName + ":" + config.port, e);
		}
	}

	/**
	 * Blocks up to ten seconds for the relay's one-line reply, which stands in for Smack's SASL
	 * exchange and resource binding.
	 */
	public void login(String username, String password) throws XMPPException {
		if (!connected)
			throw new XMPPException("not connected");
		replies.clear();
		user = username;
		out.println("LOGIN " + username + " " + password);
		String reply;
		try {
			reply = replies.poll(LOGIN_TIMEOUT_SECONDS, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			reply = null;
		}
		if (!"OK".equals(reply))
			throw new XMPPException(reply == null ? "no answer to login" : "login refused");
		this.password = password;
		authenticated = true;
	}

	public boolean isConnected() {
		return connected;
	}

	public boolean isAuthenticated() {
		return authenticated;
	}

	public void disconnect() {
		closing = true;
		closeSocket();
	}

	public ChatManager getChatManager() {
		return chatManager;
	}

	public void sendPacket(Message message) {
		// Checks for a login, whereas Smack checks only for a connection, with the same exception
		// and message.
		if (!authenticated)
			throw new IllegalStateException("Not connected to server.");
		String to = message.getTo().split("@")[0];
		out.println("MSG " + to + " " + Base64.getEncoder().encodeToString(message.getBody().getBytes(StandardCharsets.UTF_8)));
	}

	private synchronized void closeSocket() {
		connected = false;
		authenticated = false;
		try {
			if (socket != null)
				socket.close();
		} catch (IOException e) {
			// already closed
		}
	}

	private void read(Socket s, BufferedReader in) {
		try {
			String line;
			while ((line = in.readLine()) != null) {
				String[] w = line.split(" ");
				if (w.length == 3 && w[0].equals("MSG")) {
					Message m = new Message(user + "@" + config.serviceName, Message.Type.normal);
					m.setFrom(w[1] + "@" + config.serviceName);
					m.setBody(new String(Base64.getDecoder().decode(w[2]), StandardCharsets.UTF_8));
					try {
						chatManager.deliver(m);
					} catch (RuntimeException e) {
						e.printStackTrace();
					}
				} else
					replies.offer(line);
			}
		} catch (IOException e) {
			// connection gone
		}
		boolean wasAuthenticated;
		synchronized (this) {
			if (s != socket)
				return;
			wasAuthenticated = authenticated;
			connected = false;
			authenticated = false;
		}
		if (wasAuthenticated && !closing && config.reconnectionAllowed)
			reconnect();
	}

	private void reconnect() {
		// Five tries one second apart, then it gives up, whereas Smack's reconnection manager
		// keeps retrying with growing delays.
		for (int attempt = 0; attempt < RECONNECT_ATTEMPTS && !closing; attempt++) {
			try {
				Thread.sleep(1000);
				connect();
				login(user, password);
				return;
			} catch (InterruptedException e) {
				return;
			} catch (XMPPException e) {
				closeSocket();
			}
		}
	}
}
