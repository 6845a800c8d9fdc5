/*
 * Starts one console server for the whole class from a temporary config, which is the project's
 * server.conf with SETTINGS appended, and sends standard output to LOG so tests can search what
 * the server printed. Each test plays devices through Device and then checks the table named after
 * the device id, the puces, gon, out, outbuffred, alert and list_last tables, MQTT messages or the
 * log. Ids join RUN and a per-test suffix, so repeated runs against the same database write to
 * separate tables. Tests that rewrite the config restore SETTINGS in a finally block and wait
 * until Config shows the old value again.
 */
package dorrerix;

import static dorrerix.Device.eventually;
import static dorrerix.Device.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The jobs of the console start: one server for the class, devices over TCP, rows read back from MariaDB. */
class ServerTest {
	/**
	 * The start time's last eight digits; every device id in this class begins with it.
	 */
	static final String RUN = String.valueOf(System.currentTimeMillis() % 100000000);
	/**
	 * These lines come after server.conf's own, so they override it; port 30130 also appears in
	 * the journal file names checked below.
	 */
	static final String[] SETTINGS = { "ServerPort=30130", "NomrmalModeTimeOut=2000", "TX_TAG=\"\"",
			"APPEND_ID_RESPONSE=true", "APIKey=AAKEY", "APIKey2=TXKEY", "MQTT_TOPIC=/TRACKING/TEST" };
	static final Path LOG = Path.of("target/ServerTest.log");
	static Path conf;

	@BeforeAll
	static void start() throws Exception {
		conf = Files.createTempFile("server", ".conf");
		Device.writeConf(conf, SETTINGS);
		// Must come before Main.main, so the server's startup lines land in LOG; autoflush lets
		// tests read them without waiting.
		System.setOut(new PrintStream(new FileOutputStream(LOG.toFile()), true, StandardCharsets.UTF_8));
		Main.main(new String[] { conf.toString() });
		// Tests connect as soon as this returns, so the server's port must already be open.
		Device.waitForServer();
	}

	static List<String> frames(String id) throws Exception {
		// Ordering by the id column lets tests assert frames in the order they were stored.
		return sql("SELECT gprmc FROM `" + id + "` ORDER BY id");
	}

	@Test
	void consoleStartLogsInATxDevice() throws Exception {
		String log = Files.readString(LOG);
		// The second key is logged masked, while devices still receive TXKEY.
		assertTrue(log.contains("prop=APIKey2 value=****"));
		assertTrue(log.contains("Database connection established"));
		assertTrue(log.contains("Connected to MQTT."));
		String id = RUN + "1";
		try (Device d = new Device(id + " TX00,V1.2,ICC:8933011")) {
			assertEquals("APIKEY=TXKEY", d.read());
			d.send("TXAA");
			assertEquals("TXAC", d.read());
		}
		// The stored frame is not the line as sent: "TX00,V1.2,..." is kept as "T000,V1.2,...",
		// and the TXAA poll is not stored.
		assertEquals(List.of("T000,V1.2,ICC:8933011"), frames(id));
	}

	@Test
	void editedSettingsAreUsedWithinFiveSeconds() throws Exception {
		try {
			// The extra line follows SETTINGS and overrides APIKey2; the expected answer keeps the
			// whole value, including its second '='.
			Device.writeConf(conf, String.join("\n", SETTINGS), "APIKey2=NEW=KEY");
			eventually("the new key", () -> {
				// Each attempt opens a new connection, because the login reply shows the key in
				// use at that moment.
				try (Device d = new Device(RUN + "3 TX00,V1,ICC:3")) {
					return d.read().equals("APIKEY=NEW=KEY");
				}
			});
		} finally {
			Device.writeConf(conf, SETTINGS);
			// Later tests expect TXKEY, so the test ends only after the server has reloaded the
			// old key.
			eventually("the old key again", () -> Config.apiKey2.equals("TXKEY"));
		}
	}

	@Test
	void silentDeviceIsClosedOnlyBeforeItsFirstFrame() throws Exception {
		try (Device loggedIn = Device.login(RUN + "4"); Device silent = new Device(null)) {
			// NomrmalModeTimeOut is 2 s: the watcher closes the silent one, not the one past its first frame
			assertNull(silent.read());
			assertEquals(List.of(), loggedIn.poll());
		}
	}

	@Test
	void aaLoginAnswersItsKeyUpdatesTheSimAndDropsTheOlderConnection() throws Exception {
		String id = RUN + "5";
		// A puces row exists beforehand, so the login must update it rather than insert one.
		sql("INSERT INTO puces VALUES (?, 'old', 'imsi', 'x')", id);
		try (Device older = new Device(id + " AA00,V2,ICC:555")) {
			assertEquals("APIKEY=AAKEY", older.read());
			older.poll();
			try (Device newer = new Device(id + " AA00,V3,ICC:556")) {
				assertEquals("APIKEY=AAKEY", newer.read());
				// A second login with the same id closes the first connection.
				assertNull(older.read());
				newer.poll();
			}
		}
		assertEquals(List.of("AA00,V2,ICC:555", "AA00,V3,ICC:556"), frames(id));
		// The SIM number is taken from the newer login's ICC field, 556.
		assertEquals(List.of("556"), sql("SELECT num_puce FROM puces WHERE id_boitier = ?", id));
	}

	@Test
	void simRegistrationWritesAPucesRow() throws Exception {
		String id = RUN + "6";
		try (Device d = Device.login(id)) {
			// Expected row: the id, ICC 8933, IMSI 2080 and V2, the version written straight after
			// AA01.
			d.send("AA01V2, ICC:8933, IMSI:2080");
			d.poll();
		}
		assertEquals(List.of(id + " 8933 2080 V2"),
				sql("SELECT CONCAT_WS(' ', id_boitier, num_puce, imsi, info) FROM puces WHERE id_boitier = ?", id));
	}

	@Test
	void positionFramesAreStoredAndTheLastOnePublished() throws Exception {
		String id = RUN + "7", txId = RUN + "8";
		List<String> messages = new CopyOnWriteArrayList<>();
		// The subscription is set up before any frame is sent, so the publish cannot be missed;
		// messages arrive on the client's thread, hence the thread-safe list.
		MqttClient subscriber = new MqttClient(Config.mqttBroker, "test-" + RUN, new MemoryPersistence());
		subscriber.connect();
		subscriber.subscribe(Config.mqttTopic, (topic, message) -> messages.add(new String(message.getPayload())));
		try (Device d = Device.login(id); Device tx = new Device(txId + " TX00,V1,ICC:8")) {
			d.send("AA1,first");
			d.send("AA2,second");
			d.send("AA3,last");
			d.poll();
			eventually("the last frame", () -> sql("SELECT last_trame FROM list_last WHERE id_boitier = ?", id).equals(List.of("AA3,last")));
			eventually("its message", () -> messages.contains("{\"id\": \"" + id + "\",\"frame\":\"AA3,last\"}"));
			// B07 after AA1 puts the last frame under id+"07" in list_last, while the frame itself
			// is stored in id's table (see the final check).
			d.send("AA1B07,sub");
			d.poll();
			eventually("the sub-device's last frame",
					() -> sql("SELECT last_trame FROM list_last WHERE id_boitier = ?", id + "07").equals(List.of("AA1B07,sub")));
			assertEquals("APIKEY=TXKEY", tx.read());
			tx.send("TX2,kept");
			tx.send("TXAA");
			assertEquals("TXAC", tx.read());
		} finally {
			subscriber.disconnect();
		}
		// "AA3,last" reaches list_last and MQTT but, as asserted here, is not in the frame table.
		assertEquals(List.of("AA00,V2,ICC:" + id, "AA1,first", "AA2,second", "AA1B07,sub"), frames(id));
		// A TX frame is stored with TX replaced by AA.
		assertEquals(List.of("T000,V1,ICC:8", "AA2,kept"), frames(txId));
	}

	@Test
	void compactFramesAreDecodedAfterLogin() throws Exception {
		String id = RUN + "9";
		try (Device d = Device.login(id)) {
			// Compact form: time 120000, latitude 45301234, longitude 03305678, speed 0123, date
			// 171226, expanded into the GPRMC line below.
			d.send("$GP12000045301234033056780123171226");
			// The four 10-digit blocks yield five rows 12 s apart, from 115912 to 120000, with
			// latitude rising by 0.0016 and longitude by 0.0032 per row.
			d.send("$GS120000453012340330567801230201231NE" + "0001000020".repeat(4) + "171226");
			// a date from before the week number rollover is shifted by 1024 weeks
			d.send("$GP12000045301234033056780123100507");
			d.poll();
		}
		String tail = ",E,012.3,020°C,171226,00.0,W,123C1";
		assertEquals(List.of("AA00,V2,ICC:" + id,
				"$GPRMC,120000.00,A,4530.1234,N,00330.5678,E,012.3,000.0,171226,00.0,W,A*00",
				"$GPRMC,115912.00,A,4530.1170,N,00330.5550" + tail,
				"$GPRMC,115924.00,A,4530.1186,N,00330.5582" + tail,
				"$GPRMC,115936.00,A,4530.1202,N,00330.5614" + tail,
				"$GPRMC,115948.00,A,4530.1218,N,00330.5646" + tail,
				"$GPRMC,120000.00,A,4530.1234,N,00330.5678" + tail,
				"$GPRMC,120000.00,A,4530.1234,N,00330.5678,E,012.3,000.0,241226,00.0,W,A*00"), frames(id));
	}

	@Test
	void firmwareReportWritesAGonRow() throws Exception {
		String id = RUN + "10";
		try (Device d = Device.login(id)) {
			d.send("$GONV3.1,ICC:8933");
			d.poll();
		}
		assertEquals(List.of("V3.1 8933"), sql("SELECT CONCAT_WS(' ', version, icc) FROM gon WHERE id_boitier = ?", id));
		assertTrue(frames(id).contains("$GONV3.1,ICC:8933"));
	}

	@Test
	void pollSendsTheWaitingCommands() throws Exception {
		String id = RUN + "11";
		sql("INSERT INTO `out` (id_boitier, `out`) VALUES (?, 'CMD1')", id);
		sql("INSERT INTO outbuffred (id_boitier, `out`) VALUES (?, 'A|+IPD,3:xyz|B')", id);
		// Row ids are generated by the database, so they are read back to build the expected
		// replies.
		String outId = sql("SELECT id FROM `out` WHERE id_boitier = ?", id).get(0);
		String bufferedId = sql("SELECT id FROM outbuffred WHERE id_boitier = ?", id).get(0);
		try (Device d = new Device(id + " AA00,V2,ICC:11")) {
			assertEquals("APIKEY=AAKEY", d.read());
			d.send("#");
			// The buffered command is split at '|': each part is sent with its row id, except the
			// +IPD part, which goes out bare; '#' ends the reply.
			assertEquals(List.of(outId + ":CMD1", bufferedId + ":A|", "+IPD,3:xyz|", bufferedId + ":B|", "#"),
					List.of(d.read(), d.read(), d.read(), d.read(), d.read()));
		}
		// A buffered command is deleted once it has been sent.
		assertEquals(List.of(), sql("SELECT id FROM outbuffred WHERE id_boitier = ?", id));
		try (Device sendOnly = new Device(RUN + "12 $GCONNECT3")) {
			sendOnly.send("TXAA");
			// A connection opened with $GCONNECT3 gets "!" for TXAA, not TXAC.
			assertEquals("!", sendOnly.read());
		}
	}

	@Test
	void clockIsSentOnRequest() throws Exception {
		try (Device d = Device.login(RUN + "13")) {
			d.send("AA07");
			assertTrue(d.read().matches("00:AJ\\+AR=\\d{12}#9999\\|"));
			d.send("$GTSYNC");
			assertTrue(d.read().matches("00:\\$AR\\d{12}\\|"));
			d.send("$GTIME");
			assertTrue(d.read().matches("00:\\$TIME\\d{4}\\|"));
		}
	}

	@Test
	void acknowledgedCommandsAreDeleted() throws Exception {
		String id = RUN + "14";
		sql("INSERT INTO `out` (id_boitier, `out`) VALUES (?, 'C1'), (?, 'C2')", id, id);
		List<String> ids = sql("SELECT id FROM `out` WHERE id_boitier = ? ORDER BY id", id);
		try (Device d = Device.login(id)) {
			// Either acknowledgement form, $ACK or TX08 followed by the row id, deletes that
			// command.
			d.send("$ACK" + ids.get(0));
			d.send("TX08" + ids.get(1));
			d.poll();
		}
		assertEquals(List.of(), sql("SELECT id FROM `out` WHERE id_boitier = ?", id));
	}

	@Test
	void sendRelaysACommandToAConnectedDeviceOnly() throws Exception {
		String sender = RUN + "15", other = RUN + "16";
		try (Device s = Device.login(sender); Device one = Device.login("1"); Device o = Device.login(other)) {
			s.send("$SEND%1%HELLO");
			// Only device "1" gets the sender's id in front of the relayed text.
			assertEquals(sender + " => HELLO", one.read());
			s.send("$SEND%" + other + "%PING");
			assertEquals("PING", o.read());
			s.send("$SEND%" + RUN + "17%LOST");
			// A message for an id that is not connected is dropped without any answer to the
			// sender.
			assertEquals(List.of(), s.poll());
			assertEquals(List.of(), o.poll());
		}
	}

	@Test
	void castReachesEveryOtherDevice() throws Exception {
		try (Device a = Device.login(RUN + "18"); Device gone = Device.login(RUN + "19"); Device b = Device.login(RUN + "20")) {
			// a device that has just left stays in its slot until the watcher's next turn
			gone.close();
			// Gives the server time to see the closed socket; the cast must still reach b.
			Thread.sleep(300);
			a.send("AACAST%HI");
			assertEquals("HI", b.read());
			assertEquals(List.of(), a.poll());
		}
	}

	@Test
	void alertLineFromATxDeviceIsStored() throws Exception {
		String id = RUN + "21";
		try (Device d = new Device(id + " TX00,V1,ICC:21")) {
			assertEquals("APIKEY=TXKEY", d.read());
			// TX1, 34 filler characters, then 'A' makes this an alert; it is stored with TX
			// replaced by AA.
			d.send("TX1" + "x".repeat(34) + "Atail");
			d.send("TXAA");
			assertEquals("TXAC", d.read());
		}
		assertEquals(List.of("AA1" + "x".repeat(34) + "Atail"), sql("SELECT alert FROM alert WHERE id_boitier = ?", id));
	}

	@Test
	void frameWithoutATableIsJournaled() throws Exception {
		String id = RUN + "22";
		// No table exists for this id, so the insert is written to a journal file; the quote is
		// doubled and the backslash escaped there.
		try (Device d = new Device(id + " $GP'12\\3")) {
			d.poll();
		}
		String insert = "INSERT INTO `" + id + "` ( gprmc ) VALUES ( '$GP''12\\\\3' );";
		boolean journaled = false;
		for (File f : new File("/opt/no-exc-query").listFiles()) {
			journaled |= f.getName().startsWith("port-30130-") && Files.readString(f.toPath()).contains(insert);
		}
		assertTrue(journaled);
	}

	@Test
	void lineWithoutTheTagIsRefusedAndTheConnectionKept() throws Exception {
		String id = RUN + "23";
		try {
			// With TX_TAG=TX, the untagged login line is refused and logged, yet the socket stays
			// open for the tagged line sent next.
			Device.writeConf(conf, String.join("\n", SETTINGS), "TX_TAG=TX");
			eventually("the tag", () -> Config.txTag.equals("TX"));
			try (Device d = new Device(id + " AA00,V2,ICC:23")) {
				d.send(id + " TX00,V1,ICC:23");
				assertEquals("APIKEY=TXKEY", d.read());
				d.send("TXAA");
				assertEquals("TXAC", d.read());
			}
			assertTrue(Files.readString(LOG).contains("Line => " + id + " AA00,V2,ICC:23 Not respect form"));
			assertEquals(List.of("T000,V1,ICC:23"), frames(id));
		} finally {
			Device.writeConf(conf, SETTINGS);
			eventually("no tag again", () -> Config.txTag.isEmpty());
		}
	}

	@Test
	void decodingCheckPrintsTheSampleFrame() throws Exception {
		// Run with no arguments, it prints a decoded sample frame to standard output, which is LOG
		// here.
		ClientWorker.main(new String[0]);
		assertTrue(Files.readAllLines(LOG).contains(
				"$GPRMC,055600.00,A,E800.0001,D,0BC54.5301,D,000.0,000°C,130619,00.0,W,0000CI,0000000000"));
	}
}
