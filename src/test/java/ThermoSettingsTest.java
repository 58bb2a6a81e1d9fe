/*
 * Checks that settings survive a restart: it writes a settings file into a private APPDATA
 * directory and launches a second JVM whose main starts the program, prints what it restored and
 * leaves through ファイル > 終了. The parent reads all of the child's output, then compares both the
 * printed values and the file the child rewrote against what it wrote. settingsFile is shared with
 * ThermoApplicationTest so that both use the same path.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** Settings kept across runs: a second JVM restores them at start and saves them at ファイル > 終了. */
public class ThermoSettingsTest {

	/** The settings file at the path main builds from APPDATA. */
	static File settingsFile(String appdata) {
		// Uses backslash separators, as in Windows paths under APPDATA.
		return new File(appdata + "\\" + ThermoApplication.PUBLISH + "\\" + ThermoApplication.TITLE + "\\" + ThermoApplication.PROP);
	}

	/** Run in the second JVM: starts the program, prints what it restored, then leaves by 終了. */
	public static void main(String[] args) throws Exception {
		ThermoApplication.main(args);
		// Reuses ThermoApplicationTest's lookup, so its static fields hold this JVM's window and
		// panels.
		ThermoApplicationTest.attach();
		JFrame f = ThermoApplicationTest.frame;
		ThermoSimuPanel simu = ThermoApplicationTest.simu;
		ThermoCtrlPanel ctrl = ThermoApplicationTest.ctrl;
		System.out.println("restored " + f.getX() + " " + f.getY() + " " + f.getWidth() + " " + f.getHeight() + " " + simu.getP() + " " + simu.getV()
				+ " " + ctrl.getMode() + " " + ctrl.getView() + " " + ctrl.getMole() + " " + ctrl.getNonlinear());
		// what is found after 終了 is then what the program saved
		settingsFile(System.getenv("APPDATA")).delete();
		// Runs on the event thread, as a menu click would; the parent checks the exit code the
		// child leaves with.
		SwingUtilities.invokeAndWait(() -> ThermoApplicationTest.item(f, "終了").doClick());
	}

	@Test
	public void settingsAreRestoredAtStartAndSavedAtExit() throws Exception {
		File appdata = new File("target/appdata-restart").getAbsoluteFile();
		File propFile = settingsFile(appdata.getPath());
		propFile.getParentFile().mkdirs();
		Properties saved = new Properties();
		// Every value differs from the defaults, so restoring and saving each one can be seen.
		String[] values = {"frame_x", "40", "frame_y", "30", "frame_width", "1000", "frame_height", "700", "frame_maximized", "false",
				"simu_p", "70.0", "simu_V", "80.5", "ctrl_mode", "2", "ctrl_view", "3", "ctrl_mole", "2", "ctrl_nonlinear", "true"};
		for (int i = 0; i < values.length; i += 2) {
			saved.setProperty(values[i], values[i + 1]);
		}
		try (OutputStream out = new FileOutputStream(propFile)) {
			saved.store(out, null);
		}

		// Uses the same java executable and class path as this JVM, with ThermoSettingsTest as the
		// main class.
		ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), "ThermoSettingsTest");
		pb.environment().put("APPDATA", appdata.getPath());
		// Merged so that a stack trace from the child appears in the assertion messages.
		pb.redirectErrorStream(true);
		Process run = pb.start();
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		try (InputStream in = run.getInputStream()) {
			// Read to the end of the stream before waitFor, so the child cannot block on a full
			// output pipe.
			for (int n; (n = in.read(buf)) > 0;) {
				output.write(buf, 0, n);
			}
		}
		assertTrue(run.waitFor(60, TimeUnit.SECONDS));
		assertEquals(output.toString(), 0, run.exitValue());
		assertTrue(output.toString(), output.toString().contains("restored 40 30 1000 700 70.0 80.5 2 3 2 true"));

		Properties after = new Properties();
		try (InputStream in = new FileInputStream(propFile)) {
			after.load(in);
		}
		// Only the keys written above are compared; any other keys the program saves are ignored.
		for (String key : saved.stringPropertyNames()) {
			assertEquals(key, saved.getProperty(key), after.getProperty(key));
		}
	}
}
