/*
 * Simulates one mole of ideal gas in a piston cylinder and draws it next to one of five side views
 * chosen by setView. The state is held in simulation units, with p and V each kept between 10 and
 * 100, and paintComponent converts them to pascals, cubic metres, kelvin and joules using
 * INI_P_REAL, INI_V_REAL, INI_T_REAL and GAS_CONST. forward() is the time step: it moves the
 * molecules, applies heating, cooling or a piston move under the current mode's process law, and
 * then rebuilds molecule speed and spin from pV. setMode, setMole, setNonlinear and setPV re-base
 * the process so that later changes are measured from the present state. Painting also appends
 * trace points to two off-screen graph images, which persist until resetState.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.imageio.ImageIO;
import javax.swing.JPanel;

public class ThermoSimuPanel extends JPanel {
	/**
	 * Labels offered for setMode, setView and setMole; the rest of the class compares mode, view
	 * and mole against these exact strings, so any other string matches no branch.
	 */
	public final static String[] MODES = {"定積変化", "定圧変化", "等温変化", "断熱変化"};
	public final static String[] VIEWS = {"数値", "状態量", "pVグラフ", "第一法則", "比熱"};
	public final static String[] MOLES = {"単原子分子", "二原子分子", "三原子分子"};
	
	
	public final static String INI_MODE = "定積変化";
	
	public final static String INI_VIEW = "数値";
	
	public final static String INI_MOLE = "単原子分子";
	
	/**
	 * Piston x range: with V = CYLI_SECT*(pisX-WALL_LEFT), 80 gives V = 10 and 530 gives V = 100,
	 * matching MIN_V and MAX_V, and 280 gives the initial V = 50.
	 */
	public final static int INI_PISX = 280;
	public final static int MAX_PISX = 530;
	public final static int MIN_PISX = 80;
	
	/**
	 * The gas region spans y 60 to 240 and starts at x = 30; pisX is its right boundary.
	 */
	private final int WALL_TOP = 60;
	private final int WALL_BOTTOM = 240;
	private final int WALL_LEFT = 30;
	private final int WALL_THICK = 10;

	private final int HEAT_TOP = 260;
	private final int HEAT_LEFT = 30;
	
	private final int HEAT_WIDTH = 120;
	private final int HEAT_HEIGHT = 120;	
	private final int PRESS_WIDTH = 72;
	private final int PRESS_HEIGHT = 30;	
	
	private final int STR_SIZE = 25;
	private final int ARROW_WIDTH = 10;
	private final int ARROW_HEIGHT = 14;
	private final int POINT_SIZE = 8;
	
	private final int NUM_LEFT = 620;
	private final int NUM_TOP = 65;
	
	private final int STAT_LEFT = 670;
	private final int STAT_TOP = 25;
	private final int STAT_WIDTH = 160;
	private final int STAT_HEIGHT = 280;
	private final int STAT_BAR = 20;
	
	/**
	 * The pV graph maps p and V from 0..100 onto 0..180 px (PV_WIDTH-PV_MARGIN), which leaves a 20
	 * px margin above the maximum.
	 */
	private final int PV_LEFT = 650;
	private final int PV_TOP = 50;
	private final int PV_WIDTH = 200;
	private final int PV_HEIGHT = 200;
	private final int PV_MARGIN = 20;
	
	/**
	 * First-law bars: half of LAW_HEIGHT (170 px) stands for LAW_RANGE joules; the ΔU bar is at
	 * LAW_X, the Q bar 50 px to the right and the W bar 100 px to the right.
	 */
	private final int LAW_LEFT = 680;
	private final int LAW_TOP = 60;
	private final int LAW_WIDTH = 160;
	private final int LAW_HEIGHT = 340;
	private final int LAW_X = 700;
	private final int LAW_BAR = 10;
	private final int LAW_STEP = 50;
	private final int LAW_RANGE = 1000;
	
	/**
	 * Q versus nRΔT chart: one 20 px grid square stands for QT_DIV joules on both axes, and the
	 * origin is at the centre of the image.
	 */
	private final int QT_LEFT = 640;
	private final int QT_TOP = 40;
	private final int QT_GRID = 20;
	private final int QT_WIDTH = 200;
	private final int QT_HEIGHT = 360;
	private final int QT_DIV = 400;
	
	/**
	 * ATOM_MASS and MOLE_INER set how pV becomes speed and spin in forward().
	 */
	private final int N_MOLE = 4;
	private final int ATOM_SIZE = 20;
	private final int ATOM_MASS = 300;
	private final int ATOM_BOND = 14;
	private final int MOLE_INER = 300000;
	/**
	 * Heat added by fire or removed by water on each forward() step, in pV units.
	 */
	private final double HEAT_DQ = 15.0;
	
	/**
	 * Limits in simulation units; MAX_T is only used to scale the T bar, and 100*100 = 10000 is
	 * the largest pV.
	 */
	private final double INI_P = 50.0;
	private final double MAX_P = 100.0;
	private final double MIN_P = 10.0;
	private final double INI_V = 50.0;
	private final double MAX_V = 100.0;
	private final double MIN_V = 10.0;
	/**
	 * Cross-section: V = 0.2*(pisX - WALL_LEFT), so one pixel of piston travel is 0.2 volume
	 * units.
	 */
	private final double CYLI_SECT = 0.2;
	private final double MAX_T = 10000.0;
	private final double MIN_T = 100.0;
	
	/**
	 * Real values at the initial state p = V = 50: the factor GAS_CONST*INI_T_REAL/(INI_P*INI_V),
	 * about 0.908, converts a pV-unit energy into joules for one mole, and T = pV*273.15/2500
	 * kelvin.
	 */
	private final double INI_P_REAL = 1.013;
	private final double INI_V_REAL = 2.24;
	private final double INI_T_REAL = 273.15;
	private final double GAS_CONST = 8.31;
		
	/**
	 * Mode colours, used for the traces of both graphs and for the labels of the first-law view.
	 */
	private final Color colorV = Color.blue;
	private final Color colorP = Color.green;
	private final Color colorT = new Color(120, 0, 200);
	private final Color colorQ = Color.red;
	
	private String mode;
	private String view;
	private String mole;
	private boolean nonlinear;
	private int pisX;
	/**
	 * Piston position that forward() last consumed; a difference from pisX means the piston was
	 * dragged, and V must then be recomputed from it.
	 */
	private int pisX0;
	/**
	 * Q and W accumulate over all processes since the last reset; Q0 and W0 hold their values at
	 * the last setMode, and dQ and dW are the heat and work on the gas since then, so Q = Q0 + dQ
	 * after every forward().
	 */
	private double Q, W;
	private double Q0, W0;
	private double dQ, dW;
	/**
	 * p0 and V0 are the state at which the current process began; the process laws in forward()
	 * compute p and V from them rather than by stepping from the previous values.
	 */
	private double p, V;
	private double p0, V0;
	private int moleSize;
	private int moleMass;
	private int moleIner;
	/**
	 * Rebuilt from pV so that moleMass*speed² = 3pV and moleIner*omega² = 2pV (3pV for the bent
	 * triatomic).
	 */
	private double speed;
	private double omega;
	/**
	 * Molar heat capacities in units of R; cp - cv is 1 in every branch of setMole.
	 */
	private double cv, cp;
	
	private boolean fire;
	private boolean water;
	private BufferedImage fireImage;
	private BufferedImage waterImage;
	/**
	 * generate and absorp last for only one forward() step: they are cleared at its start and set
	 * when a piston move lowers or raises dQ.
	 */
	private boolean generate;
	private boolean absorp;
	private BufferedImage generateImage;
	private BufferedImage absorpImage;
	
	/**
	 * moleX and moleY are the top-left corner of each molecule's moleSize box, and moleCh is its
	 * direction of travel. molePs is the spin angle that forward() advances, moleXi and moleZe fix
	 * the orientation of the spin, and moleTh and molePh give the spin axis used only by the bent
	 * triatomic.
	 */
	private double[] moleX = new double[N_MOLE];
	private double[] moleY = new double[N_MOLE];
	private double[] moleCh = new double[N_MOLE];
	private double[] molePs = new double[N_MOLE];
	private double[] moleXi = new double[N_MOLE];
	private double[] moleZe = new double[N_MOLE];
	private double[] moleTh = new double[N_MOLE];
	private double[] molePh = new double[N_MOLE];
	
	private BufferedImage pressImage;
	
	private BufferedImage pVGraph;
	private BufferedImage qTGraph;

	private Graphics2D gpV;
	private Graphics2D gQT;
	
	/**
	 * True while the pV point is being dragged: it suspends pV tracing and the piston-to-volume
	 * update, and fire0 and water0 keep the heater state to restore afterwards.
	 */
	private boolean pVMove = false;
	private boolean fire0, water0;
	
	/**
	 * Translation and scale applied to the whole drawing in paintComponent.
	 */
	private int ox = 0, oy = 0;
	private double mag = 1.0;
	
	private String fontName;
	
	public ThermoSimuPanel() {
		mode = INI_MODE;
		view = INI_VIEW;
		mole = INI_MOLE;
		nonlinear = false;
		pisX = INI_PISX;
		pisX0 = pisX;
		Q = 0.0; W = 0.0;
		Q0 = Q; W0 = W;
		dQ = 0.0; dW = 0.0;
		p = INI_P; V = INI_V;
		p0 = p; V0 = V;
		fire = false;
		water = false;
		generate = false;
		absorp = false;
		
		
		pVGraph = new BufferedImage(PV_WIDTH, PV_HEIGHT, BufferedImage.TYPE_INT_ARGB);
		gpV = pVGraph.createGraphics();
		// clearRect fills with the background colour, so a fully transparent background makes
		// resetState and setPVMove erase trace pixels to transparency.
		gpV.setBackground(new Color(0, 0, 0, 0));
		qTGraph = new BufferedImage(QT_WIDTH, QT_HEIGHT, BufferedImage.TYPE_INT_ARGB);
		gQT = qTGraph.createGraphics();
		gQT.setBackground(new Color(0, 0, 0, 0));
		
		// Picks heat capacities and molecule geometry for the starting gas, using the same table
		// as setMole. For 単原子分子 at p = V = 50, speed = sqrt(3*2500/300) = 5 px per step.
		if(mole.equals("単原子分子")) {
			cv = 1.5; cp = 2.5;
			moleSize = ATOM_SIZE; moleMass = ATOM_MASS;
			speed = Math.sqrt(3.0*p*V/moleMass);
			omega = 0.0;
		}
		else if(mole.equals("二原子分子")) {
			cv = 2.5; cp = 3.5;
			moleSize = ATOM_SIZE+ATOM_BOND; moleMass = 2*ATOM_MASS;
			moleIner = MOLE_INER;
			speed = Math.sqrt(3.0*p*V/moleMass);
			omega = Math.sqrt(2.0*p*V/moleIner);
		}
		else if(mole.equals("三原子分子") && !nonlinear) {
			cv = 2.5; cp = 3.5;
			moleSize = ATOM_SIZE+2*ATOM_BOND; moleMass = 3*ATOM_MASS;
			moleIner = 4*MOLE_INER;
			speed = Math.sqrt(3.0*p*V/moleMass);
			omega = Math.sqrt(2.0*p*V/moleIner);
		}
		else if(mole.equals("三原子分子") && nonlinear) {
			cv = 3.0; cp = 4.0;
			moleSize = (int)(ATOM_SIZE + 2*ATOM_BOND/Math.sqrt(3));
			moleMass = 3*ATOM_MASS;
			moleIner = MOLE_INER;
			speed = Math.sqrt(3.0*p*V/moleMass);
			omega = Math.sqrt(3.0*p*V/moleIner);
		}
		
		for(int i=0;i<N_MOLE;i++) {
			// Random placement that keeps the whole moleSize box between the left wall and the
			// piston; the angles span a full turn, except moleXi and moleTh, which span half a
			// turn.
			moleX[i] = WALL_LEFT+(pisX-WALL_LEFT-moleSize)*Math.random();
			moleY[i] = WALL_TOP+(WALL_BOTTOM-WALL_TOP-moleSize)*Math.random();
			moleCh[i] = 2*Math.PI*Math.random();
			moleXi[i] = Math.PI*Math.random();
			moleZe[i] = 2*Math.PI*Math.random();
			molePs[i] = 2*Math.PI*Math.random();
			moleTh[i] = Math.PI*Math.random();
			molePh[i] = 2*Math.PI*Math.random();
		}
		
		setBackground(Color.white);
		try {
			// The images are looked up next to this class on the class path; if a read throws, the
			// exception is ignored and the images not yet read stay null.
			fireImage = ImageIO.read(getClass().getResource("fire.gif"));
			waterImage = ImageIO.read(getClass().getResource("water.gif"));
			generateImage = ImageIO.read(getClass().getResource("generate.gif"));
			absorpImage = ImageIO.read(getClass().getResource("absorp.gif"));
			pressImage = ImageIO.read(getClass().getResource("press.gif"));
		}
		catch(Exception e) {}
		
		fontName = getFont().getName();
	}
	
	@Override
	public void paintComponent(Graphics g0) {
		super.paintComponent(g0);
		Graphics2D g = (Graphics2D)g0;
		// Everything below is drawn in fixed panel coordinates, and ox, oy and mag shift and zoom
		// the whole picture.
		g.translate(ox, oy);
		g.scale(mag, mag);
		g.setColor(Color.darkGray);
		g.fillRect(WALL_LEFT-WALL_THICK, WALL_TOP-WALL_THICK, 530, WALL_THICK);
		g.fillRect(WALL_LEFT-WALL_THICK, WALL_BOTTOM, 530, WALL_THICK);
		g.fillRect(WALL_LEFT-WALL_THICK, WALL_TOP, WALL_THICK, WALL_BOTTOM-WALL_TOP);
		// The piston turns pink while p sits at either pressure limit.
		if(p >= MAX_P || p <= MIN_P)
			g.setColor(Color.pink);
		g.fillRect(pisX, WALL_TOP, WALL_THICK, WALL_BOTTOM-WALL_TOP);
		// Piston handle: the 15 x 50 block that isOnPis also accepts.
		g.fillRect(pisX+WALL_THICK, (WALL_TOP+WALL_BOTTOM)/2-25, WALL_THICK+5, 50);
		// In 定積変化, small blocks are drawn on both sides of the piston.
		if(mode.equals("定積変化")) {
			g.setColor(Color.black);
			g.fillRect(pisX-WALL_THICK, WALL_TOP, WALL_THICK, WALL_THICK);
			g.fillRect(pisX-WALL_THICK, WALL_BOTTOM-WALL_THICK,
							WALL_THICK, WALL_THICK);
			g.fillRect(pisX+WALL_THICK, WALL_TOP, WALL_THICK, WALL_THICK);
			g.fillRect(pisX+WALL_THICK,WALL_BOTTOM-WALL_THICK,
							WALL_THICK, WALL_THICK);
		}
		if(fire)
			g.drawImage(fireImage, HEAT_LEFT, HEAT_TOP,
						HEAT_WIDTH, HEAT_HEIGHT, null);
		if(water)
			g.drawImage(waterImage, HEAT_LEFT, HEAT_TOP,
							HEAT_WIDTH, HEAT_HEIGHT, null);
		if(generate)
			g.drawImage(generateImage, HEAT_LEFT, HEAT_TOP, HEAT_WIDTH, HEAT_HEIGHT, null);
		if(absorp)
			g.drawImage(absorpImage, HEAT_LEFT, HEAT_TOP, HEAT_WIDTH, HEAT_HEIGHT, null);
		
		// Each molecule type draws its atoms around the centre of the molecule's moleSize box.
		if(mole.equals("単原子分子")) {
			for(int i=0;i<N_MOLE;i++) {
				g.setColor(Color.red);
				g.fillOval((int) moleX[i], (int) moleY[i], moleSize, moleSize);
			}
		}
		else if(mole.equals("二原子分子")) {
			// Diatomic: the two atoms start on the x axis 14 px apart. They are spun by molePs
			// about z, tilted by moleXi about y and turned by moleZe about z, and only their x and
			// y reach the screen.
			double[][] pos = new double[2][3];
			int[] order = new int[2];
			for(int i=0;i<N_MOLE;i++) {
				pos[0][0] = ATOM_BOND/2.0; pos[0][1] = 0.0; pos[0][2] = 0.0;
				pos[1][0] = -ATOM_BOND/2.0; pos[1][1] = 0.0; pos[1][2] = 0.0;
				for(int j=0;j<2;j++) {
					rotateZ(pos[j], molePs[i]);
					rotateY(pos[j], moleXi[i]);
					rotateZ(pos[j], moleZe[i]);
				}
				// The atom with the smaller z is drawn first, so the one with the larger z covers
				// it; the colour stays tied to the atom index, not to its depth.
				if(pos[0][2] >= pos[1][2]) {
					order[0] = 1; order[1] = 0;
				}
				else {
					order[0] = 0; order[1] = 1;
				}
				for(int j=0;j<2;j++) {
					if(order[j] == 0)
						g.setColor(new Color(0, 255, 255));
					else if(order[j] == 1)
						g.setColor(new Color(0, 192, 255));
					g.fillOval((int)(moleX[i]+moleSize/2+pos[order[j]][0]
										-ATOM_SIZE/2.0), (int)(moleY[i]+moleSize/2+pos[order[j]][1]
										-ATOM_SIZE/2.0), ATOM_SIZE, ATOM_SIZE);
				}
			}
		}
		else if(mole.equals("三原子分子") && !nonlinear) {
			// Linear triatomic: the centre atom stays at the origin, which rotations leave fixed,
			// so only the two end atoms are rotated, and the centre atom is drawn between them in
			// both orders.
			double[][] pos = new double[3][3];
			int[] order = new int[3];
			for(int i=0;i<N_MOLE;i++) {
				pos[0][0] = ATOM_BOND; pos[0][1] = 0.0; pos[0][2] = 0.0;
				pos[1][0] = -ATOM_BOND; pos[1][1] = 0.0; pos[1][2] = 0.0;
				pos[2][0] =0.0; pos[2][1] = 0.0; pos[2][2] = 0.0;
				for(int j=0;j<2;j++) {
					rotateZ(pos[j], molePs[i]);
					rotateY(pos[j], moleXi[i]);
					rotateZ(pos[j], moleZe[i]);
				}
				if(pos[0][2] >= pos[1][2]) {
					order[0] = 1; order[1] = 2; order[2] = 0;
				}
				else {
					order[0] = 0; order[1] = 2; order[2] = 1;
				}
				for(int j=0;j<3;j++) {
					if(order[j] == 0)
						g.setColor(new Color(0, 255, 0));
					else if(order[j] == 1)
						g.setColor(new Color(0, 224, 0));
					else if(order[j] == 2)
						g.setColor(new Color(0, 192, 0));
					g.fillOval((int)(moleX[i]+moleSize/2+pos[order[j]][0]
										- ATOM_SIZE/2.0),
										(int) (moleY[i]+moleSize/2
										+pos[order[j]][1]-ATOM_SIZE/2.0),
										ATOM_SIZE, ATOM_SIZE);
				}
			}
		}
		else if(mole.equals("三原子分子") && nonlinear) {
			// Bent triatomic: the atoms sit on a triangle with side ATOM_BOND and circumradius
			// ATOM_BOND/√3, about 8.1 px.
			double[][] pos = new double[4][3];
			int[] order = new int[3];
			for(int i=0;i<N_MOLE;i++) {
				pos[0][0] = 0.0; pos[0][1] =  ATOM_BOND/Math.sqrt(3);
				pos[0][2] = 0.0;
				pos[1][0] = ATOM_BOND/2.0; pos[1][1] = -ATOM_BOND/Math.sqrt(3)/2.0;
				pos[1][2] = 0.0;
				pos[2][0] = -ATOM_BOND/2.0; pos[2][1] = -ATOM_BOND/Math.sqrt(3)/2.0;
				pos[2][2] = 0.0;
				// pos[3] is a unit vector that tracks the molecule's orientation axis
				double cosA = Math.cos(moleTh[i])*Math.sqrt(2)/Math.sqrt(3-Math.cos(2*moleTh[i]));
				double sinA = Math.sqrt(1-cosA*cosA);
				double cosB = Math.cos(moleTh[i])*2/Math.sqrt(3+Math.cos(2*moleTh[i]));
				double sinB = Math.sqrt(1-cosB*cosB);
				pos[3][0] = Math.cos(molePh[i])*sinB;
				pos[3][1] = Math.sin(molePh[i])*sinB;
				pos[3][2] = cosB;
				for(int j=0;j<4;j++) {
					rotateZ(pos[j], -molePh[i]);
					rotateY(pos[j], -sinA, cosA);
					rotateZ(pos[j], molePs[i]);
					rotateY(pos[j], sinA, cosA);
					rotateZ(pos[j], molePh[i]);
				}
				// The rotated pos[3] gives a polar angle C and an azimuth D. Rotating by -D about
				// z and then by -C about y brings that axis onto z, before moleXi and moleZe
				// orient the molecule. When sinC is 0, the axis already lies on z and D is taken
				// as zero, which avoids dividing by zero.
				double cosC = pos[3][2], sinC = Math.sqrt(1-cosC*cosC);
				double cosD, sinD;
				if(sinC == 0.0) {
					cosD = 1.0; sinD = 0.0;
				}
				else {
					cosD = pos[3][0]/sinC; sinD = pos[3][1]/sinC;
				}
				for(int j=0;j<3;j++) {
					rotateZ(pos[j], -sinD, cosD);
					rotateY(pos[j], -sinC, cosC);
					rotateY(pos[j], moleXi[i]);
					rotateZ(pos[j], moleZe[i]);
				}
				// The six cases cover every order of the three z values, ties included because
				// each test uses >=. order lists atom indices from smallest to largest z, so the
				// nearest atom is painted last.
				if(pos[0][2] >= pos[1][2] && pos[1][2] >= pos[2][2]) {
					order[0] = 2; order[1] = 1; order[2] = 0;
				}
				else if(pos[0][2] >= pos[2][2] && pos[2][2] >= pos[1][2]) {
					order[0] = 1; order[1] = 2; order[2] = 0;
				}
				else if(pos[1][2] >= pos[0][2] && pos[0][2] >= pos[2][2]) {
					order[0] = 2; order[1] = 0; order[2] = 1;
				}
				else if(pos[1][2] >= pos[2][2] && pos[2][2] >= pos[0][2]) {
					order[0] = 0; order[1] = 2; order[2] = 1;
				}
				else if(pos[2][2] >= pos[0][2] && pos[0][2] >= pos[1][2]) {
					order[0] = 1; order[1] = 0; order[2] = 2;
				}
				else if(pos[2][2] >= pos[1][2] && pos[1][2] >= pos[0][2]) {
					order[0] = 0; order[1] = 1; order[2] = 2;
				}
				for(int j=0;j<3;j++) {
					if(order[j] == 0)
						g.setColor(new Color(255, 0, 255));
					else if(order[j] == 1)
						g.setColor(new Color(224, 0, 224));
					else if(order[j] == 2)
						g.setColor(new Color(192, 0, 192));
					g.fillOval((int)(moleX[i]+moleSize/2+pos[order[j]][0]
										- ATOM_SIZE/2.0), (int)(moleY[i]+moleSize/2+pos[order[j]][1]
										- ATOM_SIZE/2.0), ATOM_SIZE, ATOM_SIZE);
				}
			}
		}
		// The weights on the piston scale with pressure: at p = 50 each image is 50*72/100 = 36 px
		// wide and ends at the piston face.
		int pressWidth = (int)(p*PRESS_WIDTH/MAX_P);
		g.drawImage(pressImage, pisX-pressWidth, (WALL_TOP+WALL_BOTTOM)/2-15, pressWidth, PRESS_HEIGHT, null);
		g.drawImage(pressImage, pisX-pressWidth, (WALL_TOP+WALL_BOTTOM)/2+30, pressWidth, PRESS_HEIGHT, null);
		g.drawImage(pressImage, pisX-pressWidth, WALL_TOP+30, pressWidth, PRESS_HEIGHT, null);
		
		BasicStroke bold = new BasicStroke(3);
		BasicStroke dot = new BasicStroke(1, BasicStroke.CAP_SQUARE,
		BasicStroke.JOIN_MITER, 10, new float[] {3, 3}, 0);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		
		// State bars: p and V use STAT_HEIGHT/2 per maximum, and T uses pV*STAT_HEIGHT/MAX_T. At p
		// = V = 50 all three bars are 70 px tall and meet the black line at 3/4 of the box, which
		// is labelled with the subscript-zero values.
		if(view.equals("状態量")) {
			g.setColor(Color.gray);
			g.setStroke(new BasicStroke());
			for(int i=1;i<20;i++) {
				g.drawLine(STAT_LEFT, STAT_TOP+STAT_HEIGHT*i/20,
									STAT_LEFT+STAT_WIDTH, STAT_TOP+STAT_HEIGHT*i/20);
			}
			g.setColor(Color.black);
			g.drawLine(STAT_LEFT, STAT_TOP+STAT_HEIGHT*3/4,
								STAT_LEFT+STAT_WIDTH, STAT_TOP+STAT_HEIGHT*3/4);
			g.drawLine(STAT_LEFT, STAT_TOP+STAT_HEIGHT/2,
								STAT_LEFT+STAT_WIDTH, STAT_TOP+STAT_HEIGHT/2);
			g.drawLine(STAT_LEFT, STAT_TOP+STAT_HEIGHT/4,
								STAT_LEFT+STAT_WIDTH, STAT_TOP+STAT_HEIGHT/4);
			// STAT_HEIGHT/2 is the integer 140 before the multiply, so hP = 140*p/100.
			int hP = (int) (STAT_HEIGHT/2*p/MAX_P);
			g.setColor(colorP);
			g.fillRect(STAT_LEFT+30, STAT_TOP+STAT_HEIGHT-hP, STAT_BAR, hP);
			g.setFont(new Font(fontName, Font.ITALIC, STR_SIZE));
			g.drawString("p", STAT_LEFT+30, STAT_TOP+STAT_HEIGHT+25);
			int hV = (int) (STAT_HEIGHT/2*V/MAX_V);
			g.setColor(colorV);
			g.fillRect(STAT_LEFT+70, STAT_TOP+STAT_HEIGHT-hV, STAT_BAR, hV);
			g.drawString("V", STAT_LEFT+70, STAT_TOP+STAT_HEIGHT+25);
			int hT = (int) (p*V*STAT_HEIGHT/MAX_T);
			g.setColor(colorT);
			g.fillRect(STAT_LEFT+110, STAT_TOP+STAT_HEIGHT-hT, STAT_BAR, hT);
			g.drawString("T", STAT_LEFT+110, STAT_TOP+STAT_HEIGHT+25);
			g.setColor(Color.black);
			g.setStroke(bold);
			g.drawRect(STAT_LEFT, STAT_TOP, STAT_WIDTH, STAT_HEIGHT);
			g.setFont(new Font(fontName, Font.PLAIN, STR_SIZE-10));
			g.drawString("0", STAT_LEFT-15, STAT_TOP+STAT_HEIGHT+7);
			g.drawString("0", STAT_LEFT+165, STAT_TOP+STAT_HEIGHT+7);
			g.setFont(new Font(fontName, Font.ITALIC, STR_SIZE-10));
			g.drawString("p", STAT_LEFT-42, STAT_TOP+STAT_HEIGHT*3/4+7);
			g.drawString(",V", STAT_LEFT-27, STAT_TOP+STAT_HEIGHT*3/4+7);
			g.drawString("T", STAT_LEFT+165, STAT_TOP+STAT_HEIGHT*3/4+7);
			g.setFont(new Font(fontName, Font.PLAIN, STR_SIZE-15));
			g.drawString("0", STAT_LEFT-35, STAT_TOP+STAT_HEIGHT*3/4+10);
			g.drawString("0", STAT_LEFT-12, STAT_TOP+STAT_HEIGHT*3/4+10);
			g.drawString("0", STAT_LEFT+172, STAT_TOP+STAT_HEIGHT*3/4+10);
			
			g.setColor(Color.black);
			g.setFont(new Font(fontName, Font.ITALIC, STR_SIZE-10));
			// Legend box with the standard-state values that the 3/4 line stands for; the small 0,
			// 5, -2 and 3 strings are subscripts and exponents placed separately.
			g.drawString("p", STAT_LEFT+17, STAT_TOP+STAT_HEIGHT+75);
			g.drawString("V", STAT_LEFT+17, STAT_TOP+STAT_HEIGHT+95);
			g.drawString("T", STAT_LEFT+17, STAT_TOP+STAT_HEIGHT+115);
			g.setFont(new Font(fontName, Font.PLAIN, STR_SIZE-10));
			g.drawString("= 1.013×10　Pa", STAT_LEFT+32, STAT_TOP+STAT_HEIGHT+75);
			g.drawString("= 2.24×10　m", STAT_LEFT+32, STAT_TOP+STAT_HEIGHT+95);
			g.drawString("= 273.15", STAT_LEFT+32, STAT_TOP+STAT_HEIGHT+115);
			g.drawString("K", STAT_LEFT+100, STAT_TOP+STAT_HEIGHT+115);
			g.drawString("標準状態", STAT_LEFT+7, STAT_TOP+STAT_HEIGHT+55);
			g.setFont(new Font(fontName, Font.PLAIN, STR_SIZE-15));
			g.drawString("0", STAT_LEFT+25, STAT_TOP+STAT_HEIGHT+77);
			g.drawString("5", STAT_LEFT+117, STAT_TOP+STAT_HEIGHT+67);
			g.drawString("0", STAT_LEFT+25, STAT_TOP+STAT_HEIGHT+97);
			g.drawString("-2", STAT_LEFT+110, STAT_TOP+STAT_HEIGHT+87);
			g.drawString("3", STAT_LEFT+132, STAT_TOP+STAT_HEIGHT+87);
			g.drawString("0", STAT_LEFT+25, STAT_TOP+STAT_HEIGHT+117);

			g.setStroke(new BasicStroke());
			g.drawRect(STAT_LEFT+7, STAT_TOP+STAT_HEIGHT+57,
								STAT_WIDTH-10, 62);
		}
		
		// A trace point is added on every repaint, whether or not the pV view is shown, so the
		// path builds up while other views are open; nothing is added while dragging.
		if(!pVMove) {
			if(mode.equals("定積変化"))
				gpV.setColor(colorV);
			else if(mode.equals("定圧変化"))
				gpV.setColor(colorP);
			else if(mode.equals("等温変化"))
				gpV.setColor(colorT);
			else if(mode.equals("断熱変化"))
				gpV.setColor(colorQ);
			// V = 50 and p = 50 map to (90, 90) in the 200 px image, measured up from its bottom
			// edge.
			double xPos = V*(PV_WIDTH-PV_MARGIN)/MAX_V;
			double yPos = p*(PV_HEIGHT-PV_MARGIN)/MAX_P;
			gpV.fillRect((int)xPos-1, PV_HEIGHT-(int)yPos-1, 3, 3);
		}
		if(view.equals("pVグラフ")) {
			g.setColor(Color.gray);
			g.setStroke(dot);
			// Dotted guides at 180 px mark MAX_P and MAX_V, and those at 18 px mark MIN_P and
			// MIN_V; 650 and 250 equal PV_LEFT and PV_TOP+PV_HEIGHT.
			double yLine = 180.0;
			g.drawLine(650, 250-(int)yLine, 850, 250-(int)yLine);
			yLine = (PV_HEIGHT-PV_MARGIN)/MAX_P*MIN_P;
			g.drawLine(650, 250-(int)yLine, 850, 250-(int)yLine);
			double xLine = 180.0;
			g.drawLine(650+(int)xLine, 250, 650+(int)xLine, 50);
			xLine = (PV_WIDTH-PV_MARGIN)/MAX_V*MIN_V;
			g.drawLine(650+(int)xLine, 250, 650+(int)xLine, 50);
						
			g.drawImage(pVGraph, PV_LEFT, PV_TOP, PV_WIDTH, PV_HEIGHT, null);
			
			double xPos = V*(PV_WIDTH-PV_MARGIN)/MAX_V;
			double yPos = p*(PV_HEIGHT-PV_MARGIN)/MAX_P;
			g.setColor(Color.black);
			g.setStroke(new BasicStroke());
			// The filled dot is the current state, and the open circle is (p0, V0), the start of
			// the current process.
			g.fillOval(PV_LEFT+(int)xPos-POINT_SIZE/2, (PV_TOP+PV_HEIGHT)-(int)yPos-POINT_SIZE/2, POINT_SIZE, POINT_SIZE);
			g.drawOval(PV_LEFT+(int)(V0*(PV_WIDTH-PV_MARGIN)/MAX_V)-POINT_SIZE/2, 
			(PV_TOP+PV_HEIGHT)-(int)(p0*(PV_HEIGHT-PV_MARGIN)/MAX_P)-POINT_SIZE/2,
			POINT_SIZE, POINT_SIZE);

			g.setStroke(bold);
			g.drawLine(650, 250, 850, 250);
			g.drawLine(836, 255, 850, 250);
			g.drawLine(836, 245, 850, 250);
			g.setFont(new Font(fontName, Font.ITALIC, STR_SIZE));
			g.drawString("V", 742, 275);
			g.drawLine(650, 250, 650, 50);
			g.drawLine(645, 64, 650, 50);
			g.drawLine(655, 64, 650, 50);
			g.drawString("p", 625, 150);
			g.setFont(new Font(fontName, Font.PLAIN, STR_SIZE-7));
			g.drawString("O", 635, 265);
			g.setFont(new Font(fontName, Font.PLAIN, STR_SIZE-10));
			g.drawString("● … 現在位置", 665, 325);
			g.drawString("○ … 開始位置", 665, 350);
			g.drawString("●はマウスで動かせます", 665, 387);
		}
		
		if(view.equals("第一法則")) {
			g.setColor(colorT);
			g.setFont(new Font(fontName, Font.ITALIC, STR_SIZE));
			g.drawString("ΔU", LAW_X-15, LAW_TOP-20);
			g.setColor(Color.black);
			g.drawString("=", LAW_X+35, LAW_TOP-20);
			g.setColor(colorQ);
			g.drawString("Q", LAW_X+60, LAW_TOP-20);
			g.setColor(Color.black);
			g.drawString("+", LAW_X+85, LAW_TOP-20);
			g.setColor(colorV);
			g.drawString("W", LAW_X+110, LAW_TOP-20);
			
			g.setColor(Color.gray);
			g.setStroke(new BasicStroke());
			for(int i=1;i<10;i++) {
				g.drawLine(LAW_LEFT, LAW_TOP+LAW_HEIGHT*(10+i)/20, LAW_LEFT+LAW_WIDTH,
									LAW_TOP+LAW_HEIGHT*(10+i)/20);
				g.drawLine(LAW_LEFT, LAW_TOP+LAW_HEIGHT*(10-i)/20, LAW_LEFT+LAW_WIDTH,
									LAW_TOP+LAW_HEIGHT*(10-i)/20);
			}
			
			// bars taller than half the box wrap around; the count of full wraps is shown as ×n
			g.setColor(colorV);
			// Work in pV units is converted to joules, then scaled so that 1000 J fills half the
			// box. dW = 1500 gives about 1362 J and wHeight = 231, so wCount = 1, and a 61 px bar
			// for the remainder is drawn beside a full one.
			int wHeight = (int) (dW*GAS_CONST*INI_T_REAL/INI_P/INI_V/LAW_RANGE*LAW_HEIGHT/2.0);
			// Integer division truncates toward zero, so wHeight = -231 gives wCount = -1 and wRem
			// = -61, and the negative branch draws downward with -wRem.
			int wCount = wHeight/(LAW_HEIGHT/2);
			int wRem = wHeight-LAW_HEIGHT/2*wCount;
			if(wHeight >= 0) {
				if(wCount == 0)
					g.fillRect(LAW_X+100, LAW_TOP+LAW_HEIGHT/2-wHeight, LAW_BAR, wHeight);
				else {
					g.fillRect(LAW_X+100, LAW_TOP, LAW_BAR, LAW_HEIGHT/2);
					g.fillRect(LAW_X+113, LAW_TOP+LAW_HEIGHT/2-wRem, LAW_BAR, wRem);
					// The ×n label appears only from two wraps upward, since the full first bar
					// already shows one wrap.
					if(wCount > 1) {
						g.setColor(Color.black);
						g.setFont(new Font(fontName, Font.PLAIN, STR_SIZE-7));
						g.drawString("×"+wCount, LAW_X+110, LAW_TOP+25);
					}
				}
			}
			else {
				if(wCount == 0)
					g.fillRect(LAW_X+100, LAW_TOP+LAW_HEIGHT/2, LAW_BAR, -wHeight);
				else {
					g.fillRect(LAW_X+100, LAW_TOP+LAW_HEIGHT/2, LAW_BAR, LAW_HEIGHT/2);
					g.fillRect(LAW_X+113, LAW_TOP+LAW_HEIGHT/2, LAW_BAR, -wRem);
					if(wCount < -1) {
						g.setColor(Color.black);
						g.setFont(new Font(fontName, Font.PLAIN, STR_SIZE-7));
						g.drawString("×"+(-wCount), LAW_X+110, LAW_TOP+LAW_HEIGHT/2+158);
					}
				}
			}
			g.setColor(colorQ);
			// The same wrapping scheme is used for heat, drawn 50 px to the right of the ΔU bar.
			int qHeight = (int) (dQ*GAS_CONST*INI_T_REAL/INI_P/INI_V/LAW_RANGE*LAW_HEIGHT/2.0);
			int qCount = qHeight/(LAW_HEIGHT/2);
			int qRem = qHeight-LAW_HEIGHT/2*qCount;
			if(qHeight >= 0) {
				if(qCount == 0)
					g.fillRect(LAW_X+50, LAW_TOP+LAW_HEIGHT/2-qHeight, LAW_BAR, qHeight);
				else {
					g.fillRect(LAW_X+50, LAW_TOP, LAW_BAR, LAW_HEIGHT/2);
					g.fillRect(LAW_X+63, LAW_TOP+LAW_HEIGHT/2-qRem, LAW_BAR, qRem);
					if(qCount > 1) {
						g.setColor(Color.black);
						g.setFont(new Font(fontName, Font.PLAIN, STR_SIZE-7));
						g.drawString("×"+qCount, LAW_X+60, LAW_TOP+25);
					}
				}
			}
			else {
				if(qCount == 0)
					g.fillRect(LAW_X+50, LAW_TOP+LAW_HEIGHT/2, LAW_BAR, -qHeight);
				else {
					g.fillRect(LAW_X+50, LAW_TOP+LAW_HEIGHT/2, LAW_BAR, LAW_HEIGHT/2);
					g.fillRect(LAW_X+63, LAW_TOP+LAW_HEIGHT/2, LAW_BAR, -qRem);
					if(qCount < -1) {
						g.setColor(Color.black);
						g.setFont(new Font(fontName, Font.PLAIN, STR_SIZE-7));
						g.drawString("×"+(-qCount), LAW_X+60, LAW_TOP+LAW_HEIGHT/2+158);
					}
				}
			}
			g.setColor(colorT);
			// ΔU is taken as dQ + dW, matching the heading ΔU = Q + W, rather than from the change
			// in pV.
			int uHeight = (int) ((dQ+dW)*GAS_CONST*INI_T_REAL/INI_P/INI_V/LAW_RANGE*LAW_HEIGHT/2.0);
			int uCount = uHeight/(LAW_HEIGHT/2);
			int uRem = uHeight-LAW_HEIGHT/2*uCount;
			if(uHeight >= 0) {
				if(uCount == 0)
					g.fillRect(LAW_X, LAW_TOP+LAW_HEIGHT/2-uHeight, LAW_BAR, uHeight);
				else {
					g.fillRect(LAW_X, LAW_TOP, LAW_BAR, LAW_HEIGHT/2);
					g.fillRect(LAW_X+13, LAW_TOP+LAW_HEIGHT/2-uRem, LAW_BAR, uRem);
					if(uCount > 1) {
						g.setColor(Color.black);
						g.setFont(new Font(fontName, Font.PLAIN, STR_SIZE-7));
						g.drawString("×"+uCount, LAW_X+10, LAW_TOP+25);
					}
				}
			}
			else {
				if(uCount == 0)
					g.fillRect(LAW_X, LAW_TOP+LAW_HEIGHT/2, LAW_BAR, -uHeight);
				else {
					g.fillRect(LAW_X, LAW_TOP+LAW_HEIGHT/2, LAW_BAR, LAW_HEIGHT/2);
					g.fillRect(LAW_X+13, LAW_TOP+LAW_HEIGHT/2, LAW_BAR, -uRem);
					if(uCount < -1) {
						g.setColor(Color.black);
						g.setFont(new Font(fontName, Font.PLAIN, STR_SIZE-7));
						g.drawString("×"+(-uCount), LAW_X+10, LAW_TOP+LAW_HEIGHT/2+158);
					}
				}
			}
			g.setColor(Color.black);
			g.setStroke(bold);
			g.drawRect(LAW_LEFT, LAW_TOP, LAW_WIDTH, LAW_HEIGHT);
			g.drawLine(LAW_LEFT, LAW_TOP+LAW_HEIGHT/2, LAW_LEFT+LAW_WIDTH, LAW_TOP+LAW_HEIGHT/2);
			g.setFont(new Font(fontName, Font.PLAIN, STR_SIZE-10));
			g.drawString("0", LAW_LEFT-16, LAW_TOP+LAW_HEIGHT/2+6);
			g.drawString("＋"+LAW_RANGE, LAW_LEFT-58, LAW_TOP+6);
			g.drawString("－"+LAW_RANGE, LAW_LEFT-58, LAW_TOP+LAW_HEIGHT+6);
			g.drawString("[J]", LAW_X-53, LAW_TOP+25);
		}
		
		// The Q-versus-RΔT trace is also added on every repaint in the current mode's colour;
		// unlike the pV trace, it continues while the pV point is dragged.
		if(mode.equals("定積変化"))
			gQT.setColor(colorV);
		else if(mode.equals("定圧変化"))
			gQT.setColor(colorP);
		else if(mode.equals("等温変化"))
			gQT.setColor(colorT);
		else if(mode.equals("断熱変化"))
			gQT.setColor(colorQ);
		// Both axes use 20 px per 400 J. The horizontal axis is Δ(pV) in joules, which for one
		// mole is RΔT, and the vertical axis is dQ. In 定積変化 dQ = cv*V*Δp, so the trace slope is
		// cv; in 定圧変化 dQ = cp*Δ(pV), so the slope is cp.
		double dUPx = (p*V-p0*V0)*GAS_CONST*INI_T_REAL/INI_P/INI_V/QT_DIV*QT_GRID;
		double dQPx = dQ*GAS_CONST*INI_T_REAL/INI_P/INI_V/QT_DIV*QT_GRID;
		// Points outside the 200 x 360 image are skipped rather than clamped.
		if(Math.abs(dUPx) <= QT_WIDTH/2 && Math.abs(dQPx) <= QT_HEIGHT/2)
			gQT.fillRect(QT_WIDTH/2+(int)dUPx-1, QT_HEIGHT/2-(int)dQPx-1, 3, 3);
		if(view.equals("比熱")) {
			g.setColor(Color.gray);
			g.setStroke(new BasicStroke());
			// Vertical grid lines every 20 px across the width, and horizontal lines every 20 px
			// above and below the centre axis.
			for(int i=0;i<=QT_GRID/2;i++) {
				g.drawLine(QT_LEFT+QT_GRID*i,
									QT_TOP, QT_LEFT+QT_GRID*i, QT_TOP+QT_HEIGHT);
			}
			
			for(int i=1;i<=QT_GRID/2-1;i++) {
				g.drawLine(QT_LEFT, QT_TOP+QT_HEIGHT/2+QT_GRID*i,
									QT_LEFT+QT_WIDTH, QT_TOP+QT_HEIGHT/2+QT_GRID*i);
				g.drawLine(QT_LEFT, QT_TOP+QT_HEIGHT/2-QT_GRID*i,
									QT_LEFT+QT_WIDTH, QT_TOP+QT_HEIGHT/2-QT_GRID*i);
			}
			
			g.setColor(Color.black);
			g.setStroke(bold);
			g.drawLine(QT_LEFT, QT_TOP+QT_HEIGHT/2, QT_LEFT+QT_WIDTH, QT_TOP+QT_HEIGHT/2);
			g.drawLine(QT_LEFT+186, QT_TOP+QT_HEIGHT/2+5, QT_LEFT+QT_WIDTH, QT_TOP+QT_HEIGHT/2);
			g.drawLine(QT_LEFT+186, QT_TOP+QT_HEIGHT/2-5, QT_LEFT+QT_WIDTH, QT_TOP+QT_HEIGHT/2);
			g.setFont(new Font(fontName, Font.ITALIC, STR_SIZE-8));
			g.drawString("nRΔT", QT_LEFT+175, QT_TOP+QT_HEIGHT/2-12);
			g.drawLine(QT_LEFT+QT_WIDTH/2, QT_TOP+QT_HEIGHT, QT_LEFT+QT_WIDTH/2, QT_TOP);
			g.drawLine(QT_LEFT+QT_WIDTH/2-5, QT_TOP+14, QT_LEFT+QT_WIDTH/2, QT_TOP);
			g.drawLine(QT_LEFT+QT_WIDTH/2+5, QT_TOP+14, QT_LEFT+QT_WIDTH/2, QT_TOP);
			g.setFont(new Font(fontName, Font.ITALIC, STR_SIZE-5));
			g.drawString("Q", QT_LEFT+QT_WIDTH/2+5, QT_TOP+7);
			g.setFont(new Font(fontName, Font.PLAIN, STR_SIZE-10));
			g.drawString("1 目盛 = "+QT_DIV+" J", QT_LEFT+QT_WIDTH/2-5, QT_TOP+QT_HEIGHT+20);
			g.setFont(new Font(fontName, Font.PLAIN, STR_SIZE-7));
			g.drawString("O", QT_LEFT+QT_WIDTH/2-15, QT_TOP+QT_HEIGHT/2-5);
			
			g.drawImage(qTGraph, QT_LEFT, QT_TOP, QT_WIDTH, QT_HEIGHT, null);
			g.setColor(Color.black);
			g.setStroke(new BasicStroke());
			if(Math.abs(dUPx) <= QT_WIDTH/2 && Math.abs(dQPx) <= QT_HEIGHT/2)
				g.fillOval(QT_LEFT+QT_WIDTH/2+(int)dUPx-POINT_SIZE/2, QT_TOP+QT_HEIGHT/2-(int)dQPx-POINT_SIZE/2,
									POINT_SIZE, POINT_SIZE);
			g.drawOval(QT_LEFT+QT_WIDTH/2-POINT_SIZE/2, QT_TOP+QT_HEIGHT/2-POINT_SIZE/2,
								POINT_SIZE, POINT_SIZE);
		}
		
		// Numeric view: p, V and T are converted to real units and rounded, and ΔU, W and Q are
		// computed from these rounded values for the process since the last setMode, not from dQ
		// and dW.
		if(view.equals("数値")) {
			double pRounded = Math.round(p*INI_P_REAL/INI_P*1000)/1000.0;
			double vRounded = Math.round(V*INI_V_REAL/INI_V*1000)/1000.0;
			// T = pV*273.15/2500, rounded to hundredths; p = V = 50 gives 273.15.
			double tRounded = Math.round(p*V*INI_T_REAL/INI_P/INI_V*100)/100.0;
			
			g.setColor(Color.black);
			g.setFont(new Font(fontName, Font.PLAIN, STR_SIZE-5));
			g.drawString("理想気体 1 mol", NUM_LEFT, NUM_TOP);
			g.setFont(new Font(fontName, Font.ITALIC, STR_SIZE-5));
			g.drawString("圧力p：", NUM_LEFT, NUM_TOP+50);
			g.setFont(new Font(fontName, Font.PLAIN, STR_SIZE-5));
			g.drawString(""+pRounded, NUM_LEFT+80, NUM_TOP+50);
			g.drawString("×10　Pa", NUM_LEFT+140, NUM_TOP+50);
			g.setFont(new Font(fontName, Font.PLAIN, STR_SIZE-10));
			g.drawString("5", NUM_LEFT+180, NUM_TOP+40);
			g.setFont(new Font(fontName, Font.ITALIC, STR_SIZE-5));
			g.drawString("体積V：", NUM_LEFT, NUM_TOP+90);
			g.setFont(new Font(fontName, Font.PLAIN, STR_SIZE-5));
			g.drawString(""+vRounded, NUM_LEFT+80, NUM_TOP+90);
			g.drawString("×10　m", NUM_LEFT+140, NUM_TOP+90);
			g.setFont(new Font(fontName, Font.PLAIN, STR_SIZE-10));
			g.drawString("-2", NUM_LEFT+180, NUM_TOP+80);
			g.drawString("3", NUM_LEFT+210, NUM_TOP+80);
			g.setFont(new Font(fontName, Font.ITALIC, STR_SIZE-5));
			g.drawString("温度T：", NUM_LEFT, NUM_TOP+130);
			g.setFont(new Font(fontName, Font.PLAIN, STR_SIZE-5));
			g.drawString(""+tRounded, NUM_LEFT+80, NUM_TOP+130);
			g.drawString("K", NUM_LEFT+160, NUM_TOP+130);
			
			double v0Rounded = Math.round(V0*INI_V_REAL/INI_V*1000)/1000.0;
			double t0Rounded = Math.round(p0*V0*INI_T_REAL/INI_P/INI_V*100)/100.0;
			// ΔU = cv*R*ΔT, rounded to whole joules.
			double deltaU = Math.round(cv*GAS_CONST*(tRounded-t0Rounded));
			double work = 0.0;
			if(mode.equals("定積変化")) work = 0.0;
			// p is in 10^5 Pa and V in 10^-2 m³, so their product carries a factor of 1000 J. p =
			// 1.013 and ΔV = 0.224 give W = -227 J, negative because the gas does the work.
			if(mode.equals("定圧変化")) work = -Math.round(pRounded*(vRounded-v0Rounded)*1000);
			// Isothermal work on the gas is -RT ln(V/V0), using the unrounded volume ratio.
			if(mode.equals("等温変化")) work = -Math.round(GAS_CONST*tRounded*Math.log(V/V0));
			// In 断熱変化 all of ΔU is work, so heat = ΔU - work comes out 0.
			if(mode.equals("断熱変化")) work = deltaU;
			// Heat is derived from the other two values, so the displayed integers satisfy ΔU = Q
			// + W exactly.
			double heat = deltaU-work;
			
			g.setFont(new Font(fontName, Font.ITALIC, STR_SIZE-5));
			g.drawString("内部エネルギー", NUM_LEFT, NUM_TOP+200);
			g.drawString("の変化ΔU：", NUM_LEFT, NUM_TOP+225);
			g.setFont(new Font(fontName, Font.PLAIN, STR_SIZE-5));
			g.drawString(""+(int)deltaU, NUM_LEFT+130, NUM_TOP+225);
			g.drawString("J", NUM_LEFT+190, NUM_TOP+225);
			g.setFont(new Font(fontName, Font.ITALIC, STR_SIZE-5));
			g.drawString("熱Q：", NUM_LEFT+60, NUM_TOP+265);
			g.setFont(new Font(fontName, Font.PLAIN, STR_SIZE-5));
			g.drawString(""+(int)heat, NUM_LEFT+130, NUM_TOP+265);
			g.drawString("J", NUM_LEFT+190, NUM_TOP+265);
			g.setFont(new Font(fontName, Font.ITALIC, STR_SIZE-5));
			g.drawString("仕事W：", NUM_LEFT+40, NUM_TOP+305);
			g.setFont(new Font(fontName, Font.PLAIN, STR_SIZE-5));
			g.drawString(""+(int)work, NUM_LEFT+130, NUM_TOP+305);
			g.drawString("J", NUM_LEFT+190, NUM_TOP+305);
			g.setFont(new Font(fontName, Font.PLAIN, STR_SIZE-10));
			g.drawString("（現在の"+mode+"における増減）", NUM_LEFT, NUM_TOP+340);
		}
	}
	
	/**
	 * One animation step: it moves the molecules, then updates p, V, dQ and dW. Heating takes
	 * precedence, and a piston move is only read when neither fire nor water is on.
	 */
	public void forward() {
		for(int i=0;i<N_MOLE;i++) {
			// Straight move along moleCh, followed by mirror reflection: a molecule past a wall is
			// moved back by twice its overshoot, so moleY = 55 against the top at 60 becomes 65.
			// The angle is negated for horizontal walls and becomes π minus itself for vertical
			// ones.
			moleX[i] = moleX[i] + speed*Math.cos(moleCh[i]);
			moleY[i] = moleY[i] + speed*Math.sin(moleCh[i]);
			if(mole.equals("単原子分子")) {

			}
			else if(mole.equals("二原子分子") || (mole.equals("三原子分子") && !nonlinear)) {
				molePs[i] = molePs[i] + omega;
			}
			else if(mole.equals("三原子分子") && nonlinear) {
				// The bent molecule's spin step is scaled by sqrt(3-cos2θ)/2, which lies between
				// about 0.71 and 1 depending on moleTh.
				molePs[i] = molePs[i] + omega*Math.sqrt(3-Math.cos(2*moleTh[i]))/2.0;
			}
			if(moleY[i] < WALL_TOP) {
				moleY[i] = moleY[i] + 2*(WALL_TOP-moleY[i]);
				moleCh[i] = - moleCh[i];
			}
			if(moleY[i]+moleSize > WALL_BOTTOM) {
				moleY[i] = moleY[i] - 2*(moleY[i]+moleSize-WALL_BOTTOM);
				moleCh[i] = - moleCh[i];
			}
			if(moleX[i] < WALL_LEFT) {
				moleX[i] = moleX[i] + 2*(WALL_LEFT-moleX[i]);
				moleCh[i] = Math.PI - moleCh[i];
			}
			// The piston face acts as the right wall.
			if(moleX[i]+moleSize > pisX) {
				moleX[i] = moleX[i] - 2*(moleX[i]+moleSize-pisX);
				moleCh[i] = Math.PI - moleCh[i];
			}
		}
		generate = false;
		absorp = false;
		
		// Fire adds HEAT_DQ per step and water removes it; if both are set, only fire counts.
		if(fire || water) {
			if(fire)
				dQ += HEAT_DQ;
			else if(water)
				dQ -= HEAT_DQ;
			
			// Constant volume: all heat goes into internal energy cv*V*(p-p0), so p = p0 +
			// dQ/(cv*V). At p0 = V = 50 with cv = 1.5, one step of 15 gives p = 50.2. At a limit,
			// p is clamped, dQ is recomputed to match and heating stops.
			if(mode.equals("定積変化")) {
				dW = 0.0;
				V = V0;
				p = p0 + dQ/(cv*V);
				if(p > MAX_P || p < MIN_P) {
					if(p > MAX_P) p = MAX_P;
					else p = MIN_P;
					dQ = cv*(p-p0)*V;
					fire = false;
					water = false;
				}
				// The piston follows the new volume, and setPisX also rescales the molecules' x
				// positions.
				setPisX((int)(V/CYLI_SECT)+WALL_LEFT);
			}
			// Constant pressure: the work on the gas is -dQ/cp and the gas expands by -dW/p0. dQ =
			// 15 with cp = 2.5 gives dW = -6, so V goes from 50 to 50.12.
			if(mode.equals("定圧変化")) {
				dW = - dQ/cp;
				p = p0;
				V = V0 - dW/p0;
				if(V > MAX_V || V < MIN_V) {
					if(V > MAX_V) V = MAX_V;
					else V = MIN_V;
					dW = - p*(V-V0);
					dQ = - cp*dW;
					fire = false;
					water = false;
				}
				setPisX((int)(V/CYLI_SECT)+WALL_LEFT);
			}
			// Isothermal: pV stays at p0*V0, so all heat leaves as work and V =
			// V0*exp(dQ/(p0*V0)). Pressure limits are checked before volume limits, and each clamp
			// recomputes V or p on the same curve and stops the heater.
			if(mode.equals("等温変化")) {
				dW = - dQ;
				V = V0*Math.exp(- dW/(p0*V0));
				p = p0*V0/V;
				if(p > MAX_P || p < MIN_P) {
					if(p > MAX_P) p = MAX_P;
					else p = MIN_P;
					V = p0*V0/p;
					dW = - p0*V0*Math.log(V/V0);
					dQ = - dW;
					fire = false;
					water = false;
				}
				if(V > MAX_V || V < MIN_V) {
					if(V > MAX_V) V = MAX_V;
					else V = MIN_V;
					p = p0*V0/V;
					dW = - p0*V0*Math.log(V/V0);
					dQ = - dW;
					fire = false;
					water = false;
				}
				setPisX((int)(V/CYLI_SECT)+WALL_LEFT);
			}
		}
		else {
			// A dragged piston sets the volume from its position: pisX = 280 gives V = 0.2*250 =
			// 50. The change is ignored while the pV point is being dragged.
			if(pisX != pisX0 && !pVMove) {
				V = CYLI_SECT*(pisX-WALL_LEFT);
				// prevDQ lets the step report whether heat was absorbed or released, for the
				// absorp and generate images.
				double prevDQ = dQ;
				if(mode.equals("定圧変化")) {
					p = p0;
					dW = - p*(V-V0);
					dQ = - cp*dW;
				}
				// Isothermal drag: p follows p0*V0/V. If that leaves the pressure range, V and the
				// piston are pulled back onto the limit before the work -p0*V0*ln(V/V0) is
				// computed.
				if(mode.equals("等温変化")) {
					p = p0*V0/V;
					if(p > MAX_P || p < MIN_P) {
						if(p > MAX_P) p = MAX_P;
						else p = MIN_P;
						V = p0*V0/p;
						setPisX((int)(V/CYLI_SECT)+WALL_LEFT);
					}
					dW = - p0*V0*Math.log(V/V0);
					dQ = - dW;
				}
				// Adiabatic drag: p = p0*(V0/V)^(cp/cv), with dQ = 0 and all of ΔU = cv*Δ(pV)
				// counted as work. With cp/cv = 5/3, compressing from V0 = 50 to 40 at p0 = 50
				// gives p ≈ 72.5 and dW ≈ 601.
				if(mode.equals("断熱変化")) {
					p = p0*Math.pow((V0/V), cp/cv);
					if(p > MAX_P || p < MIN_P) {
						if(p > MAX_P) p = MAX_P;
						else p = MIN_P;
						V = V0*Math.pow((p0/p), cv/cp);
						setPisX((int)(V/CYLI_SECT)+WALL_LEFT);
					}
					dQ = 0.0;
					dW = cv*(p*V - p0*V0);
				}
				if(dQ > prevDQ)
					absorp = true;
				else if(dQ < prevDQ)
					generate = true;
			}
		}
		
		// The running totals and the consumed piston position are updated on every step, whether
		// heated or not.
		Q = Q0 + dQ;
		W = W0 + dW;
		pisX0 = pisX;
		
		// Speed and spin follow the new pV, so a hotter gas moves and turns faster on the next
		// step.
		speed = Math.sqrt(3.0*p*V/moleMass);
		if(mole.equals("二原子分子") || (mole.equals("三原子分子") && !nonlinear))
			omega = Math.sqrt(2.0*p*V/moleIner);
		else if(mole.equals("三原子分子") && nonlinear)
			omega = Math.sqrt(3.0*p*V/moleIner);
	}
	
	/**
	 * Starts a new process from the present state: the current p, V, Q and W become its base
	 * values and the per-process changes restart at zero, so the numeric view and the first-law
	 * bars count only from here.
	 */
	public void setMode(String mode) {
		this.mode = mode;
		Q0 = Q;
		W0 = W;
		p0 = p;
		V0 = V;
		dQ = 0.0;
		dW = 0.0;
	}
	
	public void setView(String view) {
		this.view = view;
	}
	
	/**
	 * Sets heat capacities, box size, mass and moment of inertia for the chosen molecule. The
	 * linear triatomic keeps the diatomic cv and cp but has four times the inertia, while the bent
	 * one has cv = 3. It ends by re-basing the process through setMode, because cv and cp enter
	 * the process laws.
	 */
	public void setMole(String mole) {
		this.mole = mole;
		if(this.mole.equals("単原子分子")) {
			cv = 1.5; cp = 2.5;
			moleSize = ATOM_SIZE; moleMass = ATOM_MASS;
			speed = Math.sqrt(3.0*p*V/moleMass);
			omega = 0.0;
		}
		else if(this.mole.equals("二原子分子")) {
			cv = 2.5; cp = 3.5;
			moleSize = ATOM_SIZE+ATOM_BOND; moleMass = 2*ATOM_MASS;
			moleIner = MOLE_INER;
			speed = Math.sqrt(3.0*p*V/moleMass);
			omega = Math.sqrt(2.0*p*V/moleIner);
		}
		else if(this.mole.equals("三原子分子") && !nonlinear) {
			cv = 2.5; cp = 3.5;
			moleSize = ATOM_SIZE+2*ATOM_BOND; moleMass = 3*ATOM_MASS;
			moleIner = 4*MOLE_INER;
			speed = Math.sqrt(3.0*p*V/moleMass);
			omega = Math.sqrt(2.0*p*V/moleIner);
		}
		else if(this.mole.equals("三原子分子") && nonlinear) {
			cv = 3.0; cp = 4.0;
			// (int)(20 + 28/√3) gives a 36 px box for the bent molecule.
			moleSize = (int)(ATOM_SIZE + 2*ATOM_BOND/Math.sqrt(3));
			moleMass = 3*ATOM_MASS;
			moleIner = MOLE_INER;
			speed = Math.sqrt(3.0*p*V/moleMass);
			omega = Math.sqrt(3.0*p*V/moleIner);
		}
		setMode(mode);
	}
	
	/**
	 * The flag only changes the 三原子分子 branches; setMole is re-run to pick the matching geometry
	 * and to re-base the process.
	 */
	public void setNonlinear(boolean nonlinear) {
		this.nonlinear = nonlinear;
		setMole(mole);
	}
	
	/**
	 * Clamps the piston to 80..530 and stretches each molecule's x offset from the left wall by
	 * the ratio of widths. Moving from 280 to 155 gives ratio 125/250 = 0.5, so a molecule at x =
	 * 130 goes to 80. The old position is always at least MIN_PISX, so the divisor is never zero.
	 */
	public void setPisX(int pisX) {
		int pisX1 = this.pisX;
		this.pisX = pisX;
		double ratio;
		if(this.pisX > MAX_PISX) {
			this.pisX = MAX_PISX;
		}
		else if(this.pisX < MIN_PISX) {
			this.pisX = MIN_PISX;
		}
		ratio = 1.0*(this.pisX-WALL_LEFT)/(pisX1-WALL_LEFT);
		for(int i=0;i<N_MOLE;i++) {
			moleX[i] = WALL_LEFT + (moleX[i]-WALL_LEFT)*ratio;
		}
	}
	
	/**
	 * Refuses to start heating when the mode's limit is already reached: p at its maximum at
	 * constant volume, V at its maximum at constant pressure, or V high or p low in the isothermal
	 * case.
	 */
	public void setFire(boolean fire) {
		this.fire = fire;
		if(mode.equals("定積変化")) {

			if(p >= MAX_P) {
				this.fire = false;
			}
		}
		else if(mode.equals("定圧変化")) {
			if(V >= MAX_V) {
				this.fire = false;
			}
		}
		else if(mode.equals("等温変化")) {
			if(V >= MAX_V || p <= MIN_P) {
				this.fire = false;
			}
		}
	}
	
	/**
	 * The same guard applies to cooling, against the opposite limits.
	 */
	public void setWater(boolean water) {
		this.water = water;
		if(mode.equals("定積変化")) {
			if(p <= MIN_P) {
				this.water = false;
			}
		}
		else if(mode.equals("定圧変化")) {
			if(V <= MIN_V) {
				this.water = false;
			}
		}
		else if(mode.equals("等温変化")) {
			if(V <= MIN_V || p >= MAX_P) {
				this.water = false;
			}
		}
	}
	
	/**
	 * Returns to the initial state and clears both trace images; mode, view and molecule type are
	 * kept, so cv, cp and moleSize stay as they are.
	 */
	public void resetState() {
		pisX = INI_PISX; pisX0 = pisX;
		Q = 0.0; W = 0.0; Q0 = 0.0; W0 = 0.0; dQ = 0.0; dW = 0.0;
		p = INI_P; V = INI_V; p0 = p; V0 = V;
		fire = false;
		water = false;
		generate = false;
		absorp = false;
		gpV.clearRect(0, 0, PV_WIDTH, PV_HEIGHT);
		gQT.clearRect(0, 0, QT_WIDTH, QT_HEIGHT);
		for(int i=0;i<N_MOLE;i++) {
			moleX[i] = WALL_LEFT+(pisX-WALL_LEFT-moleSize)*Math.random();
			moleY[i] = WALL_TOP+(WALL_BOTTOM-WALL_TOP-moleSize)*Math.random();
			moleCh[i] = 2*Math.PI*Math.random();
			moleXi[i] = Math.PI*Math.random();
			moleZe[i] = 2*Math.PI*Math.random();
			molePs[i] = 2*Math.PI*Math.random();
			moleTh[i] = Math.PI*Math.random();
			molePh[i] = 2*Math.PI*Math.random();
		}
	}
	
	/**
	 * Sets p and V directly, clamps them to their ranges, moves the piston to match and starts a
	 * new process from there.
	 */
	public void setPV(double p, double volume) {
		this.p = p;
		V = volume;
		if(this.p > MAX_P)
			this.p = MAX_P;
		else if(this.p < MIN_P)
			this.p = MIN_P;
		if(V > MAX_V) {
			V = MAX_V;
		}
		else if(V < MIN_V) {
			V = MIN_V;
		}
		// The piston is placed by truncating V/0.2, so it can sit up to one pixel short of the
		// exact volume.
		setPisX((int)(V/CYLI_SECT)+WALL_LEFT);
		// The piston is marked as already applied, so forward() does not round V to its position.
		pisX0 = pisX;
		setMode(mode);
	}
	
	public void setMag(double mag) {
		this.mag = mag;
	}
	
	public void setOx(int ox) {
		this.ox = ox;
	}
	
	public void setOy(int oy) {
		this.oy = oy;
	}
	
	public String getMode() {
		return mode;
	}
	
	public String getView() {
		return view;
	}
	
	public String getMole() {
		return mole;
	}
	
	public int getPisX() {
		return pisX;
	}
	
	public boolean getFire() {
		return fire;
	}
	
	public boolean getWater() {
		return water;
	}
	
	public double getP() {
		return p;
	}
	
	public double getV() {
		return V;
	}
	
	public double getMag() {
		return mag;
	}
	
	public int getOx() {
		return ox;
	}
	
	public int getOy() {
		return oy;
	}
	
	/**
	 * Hit test for the piston plate or its handle, in the coordinates the drawing uses before the
	 * ox/oy translation and mag scaling.
	 */
	public boolean isOnPis(int x, int y) {
		if(x >= pisX && x <= pisX+WALL_THICK && y >= WALL_TOP && y <= WALL_BOTTOM)
			return true;
		else if(x >= pisX+WALL_THICK && x <= pisX+WALL_THICK+15 && y >= (WALL_TOP+WALL_BOTTOM)/2-25 && y <= (WALL_TOP+WALL_BOTTOM)/2+25)
			return true;
		else
			return false;
	}
	
	/**
	 * True within a POINT_SIZE square around the current pV point, using the same mapping as the
	 * graph.
	 */
	public boolean isOnPV(int x, int y) {
		double px = V*(PV_WIDTH-PV_MARGIN)/MAX_V;
		double py = p*(PV_HEIGHT-PV_MARGIN)/MAX_P;
		if(x >= PV_LEFT+(int)px-POINT_SIZE/2 && x <= PV_LEFT+(int)px+POINT_SIZE/2
			&& y >= PV_TOP+PV_HEIGHT-(int)py-POINT_SIZE/2
			&& y <= PV_TOP+PV_HEIGHT-(int)py+POINT_SIZE/2)
			return true;
		else
			return false;
	}
	
	/**
	 * Starting a drag pauses fire and water and erases the trace pixel at the current point;
	 * ending it restores the saved heater state.
	 */
	public void setPVMove(boolean pVMove) {
		this.pVMove = pVMove;
		if(this.pVMove) {
			fire0 = fire;
			water0 = water;
			fire = false;
			water = false;
			double px = V*(PV_WIDTH-PV_MARGIN)/MAX_V;
			double py = p*(PV_HEIGHT-PV_MARGIN)/MAX_P;
			gpV.clearRect((int)px-1, PV_HEIGHT-(int)py-1, 3, 3);
		}
		else {
			fire = fire0;
			water = water0;
		}
	}
	
	/**
	 * Inverts the pV graph mapping: y = 160 gives p = (250-160)*100/180 = 50 and x = 740 gives V =
	 * 50; setPV then clamps out-of-range values.
	 */
	public void setPVMouse(int x, int y) {
		setPV((PV_TOP+PV_HEIGHT-y)*MAX_P/(PV_HEIGHT-PV_MARGIN),
					(x-PV_LEFT)*MAX_V/(PV_WIDTH-PV_MARGIN));
	}
	
	/**
	 * Rotates the x and y entries of v in place; z is left unchanged.
	 */
	private void rotateZ(double[] v, double angle) {
		double x1 = Math.cos(angle)*v[0]-Math.sin(angle)*v[1];
		double y1 = Math.sin(angle)*v[0]+Math.cos(angle)*v[1];
		v[0] = x1; v[1] = y1;
	}
	
	private void rotateY(double[] v, double angle) {
		double x1 = Math.cos(angle)*v[0]+Math.sin(angle)*v[2];
		double z1 = -Math.sin(angle)*v[0]+Math.cos(angle)*v[2];
		v[0] = x1; v[2] = z1;
	}
	
	private void rotateX(double[] v, double angle) {
		double y1 = Math.cos(angle)*v[1]-Math.sin(angle)*v[2];
		double z1 = Math.sin(angle)*v[1]+Math.cos(angle)*v[2];
		v[1] = y1; v[2] = z1;
	}
	
	// rotation given by the sine and cosine of the angle
	private void rotateZ(double[] v, double sin, double cos) {
		double x1 = cos*v[0]-sin*v[1];
		double y1 = sin*v[0]+cos*v[1];
		v[0] = x1; v[1] = y1;
	}
	
	// rotation given by the sine and cosine of the angle
	private void rotateY(double[] v, double sin, double cos) {
		double x1 = cos*v[0]+sin*v[2];
		double z1 = -sin*v[0]+cos*v[2];
		v[0] = x1; v[2] = z1;
	}
}
