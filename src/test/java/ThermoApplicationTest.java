/*
 * Starts the whole program once for this class, with any saved settings file removed, and then
 * checks the window it opens through the frame and panels that attach finds. The static frame,
 * simu and ctrl fields are shared by every test here and by ThermoSettingsTest, which calls attach
 * and item in a second JVM. Tests that open a dialog click a menu item, poll until the modal
 * dialog shows, and answer it through its option pane so the event thread is released.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Window;
import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/** The window and its menus, as ThermoApplication.main builds them. */
public class ThermoApplicationTest {
	/**
	 * Set by attach; stays null if no frame titled TITLE is found.
	 */
	static JFrame frame;
	static ThermoSimuPanel simu;
	static ThermoCtrlPanel ctrl;

	@BeforeClass
	public static void start() {
		// start from the defaults: drop what an earlier run saved
		ThermoSettingsTest.settingsFile(System.getenv("APPDATA")).delete();
		ThermoApplication.main(new String[0]);
		attach();
	}

	/** Finds the window that main opened and its two panels. */
	static void attach() {
		// The title is the only key; if several frames share it, the last one in getFrames order
		// is kept.
		for (Frame f : Frame.getFrames()) {
			if (ThermoApplication.TITLE.equals(f.getTitle())) frame = (JFrame) f;
		}
		// Only direct children of the content pane are examined, so the panels must be added there
		// directly to be found.
		for (Component c : frame.getContentPane().getComponents()) {
			if (c instanceof ThermoSimuPanel) simu = (ThermoSimuPanel) c;
			if (c instanceof ThermoCtrlPanel) ctrl = (ThermoCtrlPanel) c;
		}
	}

	static JMenuItem item(JFrame frame, String text) {
		for (Component m : frame.getJMenuBar().getComponents()) {
			for (Component i : ((JMenu) m).getMenuComponents()) {
				// This is a prefix match, so callers pass the leading text of a label; the first
				// match wins, taking menus in bar order.
				if (((JMenuItem) i).getText().startsWith(text)) return (JMenuItem) i;
			}
		}
		throw new AssertionError("no menu item " + text);
	}

	/** Opens a modal dialog from the menu item and returns its option pane once it shows. */
	private static JOptionPane open(String itemText, String title) throws Exception {
		// invokeLater rather than invokeAndWait: a doClick that opens a modal dialog on the event
		// thread does not return until the dialog closes, so waiting for it here would stall this
		// thread before it could answer.
		SwingUtilities.invokeLater(() -> item(frame, itemText).doClick());
		AtomicReference<JOptionPane> pane = new AtomicReference<>();
		ThermoPanelsTest.await(title, () -> {
			for (Window w : Window.getWindows()) {
				// A dialog is taken only once isShowing is true, so the test never answers a pane
				// that has not yet appeared.
				if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle())) {
					// Takes the content pane's first child to be the option pane, as in dialogs
					// that JOptionPane builds.
					pane.set((JOptionPane) ((JDialog) w).getContentPane().getComponent(0));
				}
			}
			return pane.get() != null;
		});
		return pane.get();
	}

	@Test
	public void mainOpensTheWindowWithBothPanelsAndTheMenus() {
		assertTrue(frame.isShowing());
		assertEquals(ThermoApplication.TITLE, frame.getTitle());
		assertTrue(simu != null && ctrl != null);
		String menus = "";
		for (Component m : frame.getJMenuBar().getComponents()) {
			// Text after the first space is dropped, so only the leading word of each menu title
			// is compared.
			menus += ((JMenu) m).getText().split(" ")[0] + ",";
		}
		assertEquals("ファイル,設定,ヘルプ,", menus);
		assertEquals("数値", simu.getView());
	}

	@Test
	public void resizingScalesBothPanelsAndTheMenus() throws Exception {
		SwingUtilities.invokeAndWait(() -> frame.setSize(1800, 900));
		// The scaled values are polled rather than read at once, since they need not be in place
		// when invokeAndWait returns.
		ThermoPanelsTest.await("mag 1.5, ox 225", () -> simu.getMag() == 1.5 && ctrl.getMag() == 1.5 && simu.getOx() == 225 && ctrl.getOx() == 225);
		assertEquals(18, item(frame, "終了").getFont().getSize2D(), 0);
		assertEquals(18, frame.getJMenuBar().getMenu(0).getFont().getSize2D(), 0);
	}

	@Test
	public void initializeRestoresTheDefaults() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			frame.setBounds(50, 40, 1000, 700);
			simu.setPV(70, 80);
			ctrl.selectMode("断熱変化");
			ctrl.selectView("pVグラフ");
			ctrl.selectMole("三原子分子");
			ctrl.doClickNonlinear();
		});
		JOptionPane confirm = open("初期化", "設定の初期化");
		// Setting the pane's value gives the YES choice to the dialog and lets it close.
		SwingUtilities.invokeAndWait(() -> confirm.setValue(JOptionPane.YES_OPTION));
		// Each value changed above must return to its default, the frame bounds included.
		ThermoPanelsTest.await("900×600 at (0, 0), the standard state, 定積変化, 数値, 単原子分子, 非直線 off",
				() -> frame.getBounds().equals(new Rectangle(0, 0, 900, 600)) && simu.getP() == 50 && simu.getV() == 50
						&& simu.getMode().equals("定積変化") && simu.getView().equals("数値") && simu.getMole().equals("単原子分子")
						&& ctrl.getMole() == 0 && !ctrl.getNonlinear());
	}

	@Test
	public void helpPageIsWhereUsageOpensIt() {
		// The relative path is resolved against the working directory that the tests run in.
		assertTrue(new File("help.html").isFile());
	}

	@Test
	public void infoShowsVersionAndDate() throws Exception {
		JOptionPane info = open("情報", "このソフトについて");
		String message = (String) info.getMessage();
		// The message is read before the dialog is answered and closed.
		SwingUtilities.invokeAndWait(() -> info.setValue(JOptionPane.OK_OPTION));
		assertTrue(message, message.contains(ThermoApplication.VERSION) && message.contains(ThermoApplication.DATE));
	}
}
