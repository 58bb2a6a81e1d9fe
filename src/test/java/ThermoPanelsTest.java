/*
 * Builds a fresh simulation panel and control panel for each test, wired the way main wires them,
 * and drives the control panel's buttons, combo boxes and slider on the event thread as a user
 * would. Mouse events are dispatched straight to the simulation panel, and views are painted into
 * off-screen images so their pixels can be read. Because the control panel's thread steps the
 * model in the background, changes are awaited by polling rather than read once. qBar and bar tie
 * the 第一法則 picture to an expected heat, so the limit tests compare heat in pixels.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.Test;

/**
 * The simulation and control panels joined as ThermoApplication.main joins them; the control
 * panel's own thread advances the simulation every 10 ms.
 */
public class ThermoPanelsTest {
	private ThermoSimuPanel simu;
	private ThermoCtrlPanel ctrl;

	@Before
	public void join() {
		simu = new ThermoSimuPanel();
		ctrl = new ThermoCtrlPanel();
		ctrl.setSimuPanel(simu);
		// The control panel listens to the simulation panel's mouse events, which is how drags of
		// the piston and of the pV point reach it.
		simu.addMouseListener(ctrl);
		simu.addMouseMotionListener(ctrl);
		// Gives the panel the initial window size so the pixel positions used below match the
		// initial layout; no frame is shown.
		simu.setSize(ThermoApplication.INI_WIDTH, ThermoApplication.INI_HEIGHT);
	}

	static void await(String what, BooleanSupplier done) throws InterruptedException {
		// Polls every 5 ms and fails after 10 s; the other test classes use it for the same
		// purpose.
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out: " + what);
			}
			Thread.sleep(5);
		}
	}

	private <T extends Component> T find(Class<T> type, Predicate<T> which) {
		// Only the control panel's direct children are searched, and the first match is returned.
		for (Component c : ctrl.getComponents()) {
			if (type.isInstance(c) && which.test(type.cast(c))) {
				return type.cast(c);
			}
		}
		throw new AssertionError("no " + type.getSimpleName());
	}

	private AbstractButton button(String text) {
		return find(AbstractButton.class, b -> text.equals(b.getText()));
	}

	/** Runs a user's action on the event thread, as Swing delivers it to the listeners. */
	private static void onEdt(Runnable action) {
		try {
			SwingUtilities.invokeAndWait(action);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private void click(String text) {
		onEdt(() -> button(text).doClick());
	}

	private void select(String item) {
		// Picks the combo box whose model contains the item, so a mode or view name finds its own
		// box without an index.
		onEdt(() -> find(JComboBox.class, c -> ((DefaultComboBoxModel<?>) c.getModel()).getIndexOf(item) >= 0).setSelectedItem(item));
	}

	private void slide(int value) {
		onEdt(() -> slider().setValue(value));
	}

	private JSlider slider() {
		return find(JSlider.class, s -> true);
	}

	private void mouse(int id, int x, int y) {
		// Press and release carry button 1, and moves and drags carry none, as in events AWT
		// delivers.
		int button = id == MouseEvent.MOUSE_PRESSED || id == MouseEvent.MOUSE_RELEASED ? MouseEvent.BUTTON1 : MouseEvent.NOBUTTON;
		// dispatchEvent runs inside invokeAndWait, so the listener has finished by the time this
		// returns.
		onEdt(() -> simu.dispatchEvent(new MouseEvent(simu, id, System.currentTimeMillis(), 0, x, y, 1, false, button)));
	}

	private void drag(int x0, int y0, int x1, int y1) {
		mouse(MouseEvent.MOUSE_PRESSED, x0, y0);
		mouse(MouseEvent.MOUSE_DRAGGED, x1, y1);
		mouse(MouseEvent.MOUSE_RELEASED, x1, y1);
	}

	private BufferedImage paint(String view) {
		select(view);
		BufferedImage img = new BufferedImage(ThermoApplication.INI_WIDTH, ThermoApplication.INI_HEIGHT, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		// Painted directly rather than through repaint, so the image shows the model as it is at
		// the moment of the call.
		simu.paint(g);
		g.dispose();
		return img;
	}

	/** Signed height of the Q bar that the 第一法則 view paints at x = 755 about its zero line y = 230. */
	private int qBar() {
		BufferedImage img = paint("第一法則");
		int top = -1, bottom = -1;
		// Only rows 62 to 399 of column 755 are scanned, and pure red there is taken to be the
		// bar.
		for (int y = 62; y < 400; y++) {
			if ((img.getRGB(755, y) & 0xFFFFFF) == 0xFF0000) {
				if (top < 0) top = y;
				bottom = y;
			}
		}
		// the bold zero line covers the rows next to y = 230, so the far end of the bar is read
		return top < 0 ? 0 : top < 229 ? 230 - top : -(bottom - 229);
	}

	/** The height that view gives the heat dQ of the current process (model units, 170 px per 1000 J). */
	private static int bar(double dQ) {
		// For example, dQ = 375 gives 375 × 8.31 × 273.15 / 2500 / 1000 × 170 ≈ 57.9, which the
		// cast truncates to 57.
		return (int) (dQ * 8.31 * 273.15 / 50 / 50 / 1000 * 170);
	}

	@Test
	public void heatingAndCoolingChangePressureAtFixedVolume() throws Exception {
		click("加熱");
		// The default mode is 定積変化, so heating raises p while V stays at 50.
		await("p rises", () -> simu.getP() > 60);
		assertEquals(50, simu.getV(), 0);
		click("冷却");
		await("p falls", () -> simu.getP() < 55);
		click("停止");
		// Lets any step already under way land before p is sampled; the following 100 ms spans
		// about ten 10 ms ticks, none of which may change p.
		Thread.sleep(50);
		double p = simu.getP();
		Thread.sleep(100);
		assertEquals("停止 holds p", p, simu.getP(), 0);
		assertEquals(50, simu.getV(), 0);
	}

	@Test
	public void simulationAdvancesWhenJoinedAfterThePanelsThreadStarted() throws Exception {
		simu = new ThermoSimuPanel();
		ctrl = new ThermoCtrlPanel();
		// Lets the control panel's thread run before the simulation panel is joined, so a late
		// join must still be picked up.
		Thread.sleep(50);
		ctrl.setSimuPanel(simu);
		click("加熱");
		await("p rises", () -> simu.getP() > 60);
	}

	@Test
	public void modeEnablesItsControlsAndStartsANewBaseline() throws Exception {
		assertFalse(slider().isEnabled());
		select("断熱変化");
		for (String b : new String[] {"加熱", "冷却", "停止"}) {
			assertFalse(b, button(b).isEnabled());
		}
		assertTrue(slider().isEnabled());
		select("定圧変化");
		assertTrue(button("加熱").isEnabled());
		click("加熱");
		await("V grows", () -> simu.getV() > 60);
		assertEquals(50, simu.getP(), 0);
		click("停止");
		// Q stays positive after 停止 because it is measured from the baseline set when 定圧変化 was
		// selected.
		assertTrue(qBar() > 0);
		select("等温変化");
		// Selecting another mode starts a new baseline, so Q reads zero.
		assertEquals(0, qBar());
		select("定積変化");
		assertFalse(slider().isEnabled());
	}

	@Test
	public void sliderMovesThePistonAndIsothermalKeepsPV() throws Exception {
		select("等温変化");
		// Slider values map to V as (value - 30) × 0.2, so 380 gives V = 70, and p follows as 2500
		// / 70.
		slide(380);
		await("V = 70 at p·V = 2500", () -> Math.abs(simu.getV() - 70) < 1e-9 && Math.abs(simu.getP() * simu.getV() - 2500) < 1e-6);
		assertEquals(380, simu.getPisX());
	}

	@Test
	public void pistonIsDraggedByMouseOutsideConstantVolume() throws Exception {
		mouse(MouseEvent.MOUSE_MOVED, 285, 150);
		assertEquals(Cursor.HAND_CURSOR, simu.getCursor().getType());
		drag(285, 150, 385, 150);
		// The hand cursor shows over the piston, but in the default 定積変化 mode a drag leaves it at
		// 280.
		assertEquals(280, simu.getPisX());
		select("定圧変化");
		drag(285, 150, 385, 150);
		// 100 px of drag moves the piston from 280 to 380, which is V from 50 to 70 at 0.2 per px.
		assertEquals(380, simu.getPisX());
		await("V follows the piston", () -> Math.abs(simu.getV() - 70) < 1e-9 && slider().getValue() == 380);
		assertEquals(50, simu.getP(), 0);
	}

	@Test
	public void resetReturnsToTheStandardState() throws Exception {
		select("定圧変化");
		click("加熱");
		await("the slider follows the piston", () -> slider().getValue() > 300);
		click("停止");
		click("リセット");
		assertEquals(50, simu.getP(), 0);
		assertEquals(50, simu.getV(), 0);
		assertEquals(280, simu.getPisX());
		// The slider is reset with the piston, to 280 for V = 50.
		assertEquals(280, slider().getValue());
	}

	@Test
	public void eachViewPaintsItsOwnPicture() {
		int n = ThermoSimuPanel.VIEWS.length;
		BufferedImage[] img = new BufferedImage[n];
		for (int i = 0; i < n; i++) {
			img[i] = paint(ThermoSimuPanel.VIEWS[i]);
		}
		for (int i = 0; i < n; i++) {
			boolean own = false;
			// View i passes as soon as one pixel in x 600 to 899 and y 0 to 449 differs in colour
			// from every other view's pixel at the same spot.
			for (int x = 600; x < 900 && !own; x++) {
				for (int y = 0; y < 450 && !own; y++) {
					own = true;
					for (int j = 0; j < n; j++) {
						if (j != i && img[j].getRGB(x, y) == img[i].getRGB(x, y)) own = false;
					}
				}
			}
			assertTrue(ThermoSimuPanel.VIEWS[i], own);
		}
	}

	@Test
	public void draggingThePVPointSetsPAndV() throws Exception {
		select("pVグラフ");
		mouse(MouseEvent.MOUSE_MOVED, 740, 160);
		assertEquals(Cursor.HAND_CURSOR, simu.getCursor().getType());
		// the current point (50, 50) is drawn at (740, 160); 1.8 px per unit
		drag(740, 160, 776, 124);
		// 36 px right and 36 px up are each 20 units, so V and p both go from 50 to 70.
		assertEquals(70, simu.getP(), 1e-9);
		assertEquals(70, simu.getV(), 1e-9);
		await("the slider follows the piston", () -> slider().getValue() == 380);
	}

	@Test
	public void moleculeSetsHeatCapacitiesAndAdiabaticExponent() throws Exception {
		assertFalse(button("非直線").isEnabled());
		// The molecule is chosen before the mode, and 非直線 becomes enabled only with 三原子分子.
		click("二原子分子");
		select("断熱変化");
		// A slider value of 230 gives V = 40, so the volume shrinks by a factor of 1.25 and
		// adiabatic p = 50 × 1.25^γ.
		slide(230);
		await("diatomic: p·V^1.4 kept", () -> Math.abs(simu.getP() - 50 * Math.pow(1.25, 1.4)) < 1e-6);
		click("リセット");
		click("単原子分子");
		slide(230);
		await("monatomic: p·V^(5/3) kept", () -> Math.abs(simu.getP() - 50 * Math.pow(1.25, 5.0 / 3)) < 1e-6);
		click("リセット");
		click("三原子分子");
		assertTrue(button("非直線").isEnabled());
		click("非直線");
		slide(230);
		await("nonlinear triatomic: cv = 3, p·V^(4/3) kept", () -> Math.abs(simu.getP() - 50 * Math.pow(1.25, 4.0 / 3)) < 1e-6);
		click("二原子分子");
		assertFalse(button("非直線").isEnabled());
	}

	/** From (p, V) in the given mode, the button runs the gas to the mode's limit, where it stops. */
	private void runToLimit(String mode, double p, double V, String btn, double limitP, double limitV, double dQ) throws Exception {
		select("定積変化");
		simu.setPV(p, V);
		// Selecting the target mode after setPV makes (p, V) the baseline from which Q is
		// measured.
		select(mode);
		click(btn);
		// Stopping at the limit means that both fire and water are off.
		await(mode + " " + btn + " stops at a limit", () -> !simu.getFire() && !simu.getWater());
		assertEquals(mode + " " + btn, limitP, simu.getP(), 1e-9);
		assertEquals(mode + " " + btn, limitV, simu.getV(), 1e-9);
		assertEquals(mode + " " + btn + ": Q recomputed at the limit", bar(dQ), qBar());
		// Pressing the same button again at the limit must not start it again.
		click(btn);
		assertFalse(mode + " " + btn + " refused at the limit", simu.getFire() || simu.getWater());
	}

	@Test
	public void heatingAndCoolingStopAtEachModesLimits() throws Exception {
		// 定積 heating from p 95 stops at 100, and Q = 1.5 × ΔP × V = 1.5 × 5 × 50 = 375.
		runToLimit("定積変化", 95, 50, "加熱", 100, 50, 1.5 * 5 * 50);
		assertEquals("the piston turns pink", Color.pink.getRGB(), paint("数値").getRGB(simu.getPisX() + 5, 100));
		click("冷却");
		assertTrue("cooling is allowed at the upper limit", simu.getWater());
		click("停止");
		runToLimit("定積変化", 15, 50, "冷却", 10, 50, -1.5 * 5 * 50);
		runToLimit("定圧変化", 50, 95, "加熱", 50, 100, 2.5 * 50 * 5);
		runToLimit("定圧変化", 50, 15, "冷却", 50, 10, -2.5 * 50 * 5);
		// Isothermal heating from V 95 runs V up to 100, so p = 4750 / 100 = 47.5, and Q = pV ×
		// ln(100 / 95) with pV = 50 × 95.
		runToLimit("等温変化", 50, 95, "加熱", 47.5, 100, 4750 * Math.log(100 / 95.0));
		runToLimit("等温変化", 95, 50, "冷却", 100, 47.5, 4750 * Math.log(47.5 / 50));
	}

	@Test
	public void compressionPastTheLimitClampsPressure() throws Exception {
		select("等温変化");
		// A slider value of 80 asks for V = 10, which would need p = 250; instead p stops at 100
		// with V = 2500 / 100 = 25, and the slider returns to 155.
		slide(80);
		await("isothermal p stops at 100", () -> simu.getP() == 100);
		assertEquals(25, simu.getV(), 1e-9);
		await("the slider follows the piston back", () -> slider().getValue() == 155);
		click("リセット");
		select("断熱変化");
		slide(80);
		await("adiabatic p stops at 100", () -> simu.getP() == 100);
		// Monatomic p·V^(5/3) is held, so V = 50 × (50 / 100)^(3/5).
		double v = 50 * Math.pow(0.5, 0.6);
		assertEquals(v, simu.getV(), 1e-9);
		await("the slider follows the piston back", () -> slider().getValue() == (int) (v / 0.2) + 30);
	}

	@Test
	public void pVDragBeyondTheGraphClampsPAndV() {
		select("pVグラフ");
		// A drag far up and to the left of the graph clamps p to 100, V to 10 and the piston to
		// its minimum.
		drag(740, 160, 600, 0);
		assertEquals(100, simu.getP(), 0);
		assertEquals(10, simu.getV(), 0);
		assertEquals(ThermoSimuPanel.MIN_PISX, simu.getPisX());
		// the point (100, 10) is drawn at (668, 70)
		drag(668, 70, 900, 300);
		assertEquals(10, simu.getP(), 0);
		assertEquals(100, simu.getV(), 0);
		assertEquals(ThermoSimuPanel.MAX_PISX, simu.getPisX());
	}
}
