// Part of the stub backend (replacement of the app's servers): the chat relay on
// 127.0.0.1:5222, standing in for the chat server. Line protocol, one command a line (UTF-8):
//   client: LOGIN <profileId> <secureString>  -> relay: OK (then any queued MSG lines) or FAIL
//   client: MSG <toProfileId> <payload>       -> recipient gets: MSG <fromProfileId> <payload>
// The payload is one token (the client sends the message body base64-encoded). A message for a
// recipient that is not connected waits until it logs in. Anything else gets FAIL.
package backend;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatRelay {

	private final StubBackend backend;
	private final ServerSocket server;
	private final Map<Integer, PrintWriter> online = new HashMap<Integer, PrintWriter>();
	private final Map<Integer, List<String>> waiting = new HashMap<Integer, List<String>>();

	ChatRelay(StubBackend backend, InetAddress address, int port) throws IOException {
		this.backend = backend;
		server = new ServerSocket(port, 50, address);
		StubBackend.daemon(this::accept, "chat relay").start();
	}

	private void accept() {
		while (true) {
			try {
				Socket s = server.accept();
				StubBackend.daemon(() -> serve(s), "chat relay client").start();
			} catch (IOException e) {
				return;
			}
		}
	}

	private void serve(Socket s) {
		int profileId = -1;
		PrintWriter out = null;
		try (s) {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
			out = new PrintWriter(new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8), true);
			String line;
			while ((line = in.readLine()) != null) {
				String[] w = line.split(" ");
				if (w.length == 3 && w[0].equals("LOGIN") && w[1].matches("[0-9]{1,9}")
						&& backend.checkLogin(Integer.parseInt(w[1]), w[2])) {
					profileId = Integer.parseInt(w[1]);
					login(profileId, out);
				} else if (w.length == 3 && w[0].equals("MSG") && w[1].matches("[0-9]{1,9}") && profileId > 0) {
					relay(profileId, Integer.parseInt(w[1]), w[2]);
				} else
					out.println("FAIL");
			}
		} catch (IOException e) {
			// connection gone
		} finally {
			logout(profileId, out);
		}
	}

	private synchronized void login(int profileId, PrintWriter out) {
		online.put(profileId, out);
		out.println("OK");
		List<String> queued = waiting.remove(profileId);
		if (queued != null)
			for (String m : queued)
				out.println(m);
	}

	private synchronized void logout(int profileId, PrintWriter out) {
		if (online.get(profileId) == out)
			online.remove(profileId);
	}

	private synchronized void relay(int from, int to, String payload) {
		if (!backend.exists(to))
			return;
		String line = "MSG " + from + " " + payload;
		PrintWriter out = online.get(to);
		if (out != null) {
			out.println(line);
			if (!out.checkError())
				return;
			online.remove(to);
		}
		waiting.computeIfAbsent(to, k -> new ArrayList<String>()).add(line);
	}
}
