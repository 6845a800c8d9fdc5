package dorrerix;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

/** A tracking device played over a socket, and the test's own look into the database. */
final class Device implements AutoCloseable {
	final Socket socket;
	final BufferedReader in;
	final PrintWriter out;

	Device(String firstLine) throws Exception {
		socket = new Socket("127.0.0.1", Config.serverPort);
		socket.setSoTimeout(12000);
		in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
		out = new PrintWriter(socket.getOutputStream(), true);
		if (firstLine != null) {
			send(firstLine);
		}
	}

	/** An AA device logged in, known to the server by its id. */
	static Device login(String id) throws Exception {
		Device d = new Device(id + " AA00,V2,ICC:" + id);
		assertTrue(d.read().startsWith("APIKEY="));
		d.poll();
		return d;
	}

	void send(String line) {
		out.println(line);
	}

	String read() throws Exception {
		return in.readLine();
	}

	/** Polls with AAAA: every line handled before it is done; returns the lines sent before AA06. */
	List<String> poll() throws Exception {
		send("AAAA");
		List<String> lines = new ArrayList<>();
		for (String line = read(); !"AA06".equals(line); line = read()) {
			lines.add(line);
		}
		return lines;
	}

	/** Waits until the server accepts connections. */
	static void waitForServer() throws Exception {
		eventually("the server to listen", () -> {
			try (Socket probe = new Socket("127.0.0.1", Config.serverPort)) {
				return true;
			} catch (ConnectException e) {
				return false;
			}
		});
	}

	@Override
	public void close() throws Exception {
		socket.close();
	}

	/** Writes the project's server.conf followed by the given lines, which override it. */
	static void writeConf(Path path, String... lines) throws Exception {
		Files.writeString(path, Files.readString(Path.of("server.conf")) + String.join("\n", lines) + "\n");
	}

	/** Runs the statement; for a query, the first column of each row. */
	static List<String> sql(String sql, Object... params) throws Exception {
		try (Connection c = DriverManager.getConnection(Config.dbUrl, Config.dbUser, Config.dbPassword);
				PreparedStatement st = c.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				st.setObject(i + 1, params[i]);
			}
			List<String> result = new ArrayList<>();
			if (st.execute()) {
				try (ResultSet rs = st.getResultSet()) {
					while (rs.next()) {
						result.add(rs.getString(1));
					}
				}
			}
			return result;
		}
	}

	interface Condition {
		boolean holds() throws Exception;
	}

	/** Waits at most 12 s, past two turns of the 5-second watcher, for the condition. */
	static void eventually(String what, Condition condition) throws Exception {
		long end = System.currentTimeMillis() + 12000;
		while (!condition.holds()) {
			assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what);
			Thread.sleep(100);
		}
	}
}
