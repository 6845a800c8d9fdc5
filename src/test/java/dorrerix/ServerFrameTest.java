package dorrerix;

import static dorrerix.Device.eventually;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Frame;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JTextArea;

import org.junit.jupiter.api.Test;

/** The window start, under the X server that DISPLAY names (Xvfb in CI). */
class ServerFrameTest {

	@Test
	void windowStartServesALoginAndShowsTheLog() throws Exception {
		Path conf = Files.createTempFile("server", ".conf");
		Device.writeConf(conf, "ServerPort=30131");
		serverFrame.main(new String[] { conf.toString() });
		// a Window is listed, and visible, before its constructor sets it invisible; its peer comes later, in pack()
		eventually("the window", () -> Frame.getFrames().length > 0 && Frame.getFrames()[0].isDisplayable()
				&& Frame.getFrames()[0].isShowing());
		Field field = serverFrame.class.getDeclaredField("logArea");
		field.setAccessible(true);
		JTextArea logArea = (JTextArea) field.get(Frame.getFrames()[0]);
		Device.waitForServer();

		String id = System.currentTimeMillis() % 100000000 + "2";
		try (Device d = new Device(id + " TX00,V1.2,ICC:8933011")) {
			assertEquals("APIKEY=123456789", d.read());
			d.send("TXAA");
			assertEquals("TXAC", d.read());
		}
		assertEquals(List.of("T000,V1.2,ICC:8933011"), Device.sql("SELECT gprmc FROM `" + id + "`"));
		eventually("the server's lines in the window", () -> logArea.getText().contains("Database connection established")
				&& logArea.getText().contains("\t" + id + "\t"));
	}
}
