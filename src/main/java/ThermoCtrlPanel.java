/*
 * Builds the control strip for a heat-engine simulation: mode and view combo boxes, molecule radio
 * buttons, a nonlinear checkbox, heat/cool/stop/reset buttons and a piston slider, laid out on a
 * GridBagLayout whose cell sizes come from invisible struts, with each action forwarded to the
 * ThermoSimuPanel given to setSimuPanel. It also handles the mouse events it receives, turning
 * presses and drags over the piston or pV graph into piston moves and cursor changes. A background
 * thread started in the constructor steps the simulation every WAIT_TIME ms, repaints it and
 * pushes the piston position back into the slider on the event thread. Slider, mouse drag and
 * simulation all meet at simu's piston x, so the slider and simu stay in step in both directions.
 */
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/*
 * パネルを操作するクラス
 */
public class ThermoCtrlPanel extends JPanel implements Runnable,
		ActionListener, ChangeListener, ItemListener,
		MouseListener, MouseMotionListener {
	
	// スレッドをWAIT_TIMEだけ休止させる（ms）
	private final int WAIT_TIME = 10;
	/**
	 * Volatile because setSimuPanel writes it on one thread while the background loop reads it, so
	 * the loop sees the reference once it is set; the event handlers dereference it directly, so
	 * it must be set before user input arrives.
	 */
	private volatile ThermoSimuPanel simu;
	// Runnableを目的とするスレッド
	private Thread th;
	// trueの間、whileループを続ける
	private boolean runTh;
	
	// 操作用コンポーネント
	// 変化モード
	private JComboBox<String> modeCmb;
	// 加熱
	private JButton fireBtn;
	// 冷却
	private JButton waterBtn;
	// 停止
	private JButton stopBtn;
	// 活塞位置調節用スライダー
	private JSlider slider;
	// 作用状態再表示用リセットボタン 
	private JButton resetBtn;
	// 表示モード選択
	private JComboBox<String> viewCmb;
	// 分子選択
	private JRadioButton[] moleBtn = new JRadioButton[3];
	// 非直線選択
	private JCheckBox nonlinChk;
	// 操作用コンポーネントを説明するためのラベル
	private JLabel compLbl;
	/**
	 * Two-line note about dragging the piston; it is enabled only in modes where the piston can
	 * move.
	 */
	private JLabel mouseLbl;
	private JLabel mouseLbl2;
	
	private GridBagLayout gbl;
	// マウスの位置を格納する変数
	private int mouseX, mouseY;
	// 活塞位置を動かすときの活塞とクリックされた位置の差
	private int delX;
	/**
	 * Set by mousePressed when the press lands on the piston and cleared on release; mouseDragged
	 * moves the piston only while it is true.
	 */
	private boolean pisMove = false;
	/**
	 * Same role for dragging on the pV graph, mirrored into the simulator through setPVMove.
	 */
	private boolean pVMove = false;

	// パネルレイアウト用の仮コンポーネント
	private Component[] quadH;	// 水平方向
	/**
	 * quadH holds one horizontal strut per column and quadV one vertical strut per row; together
	 * they fix every cell's pixel size.
	 */
	private Component[] quadV;	// 垂直方向
	/**
	 * Base cell size in pixels at mag 1.0; struts are this times mag, truncated, e.g. mag 1.5
	 * gives 16 px columns (11×1.5=16.5) and 12 px rows.
	 */
	private int gridWidth, gridHeight;

	// 表示位置と倍率
	private int ox = 0, oy = 0;
	/**
	 * Used both to scale fonts and struts and, in mousePosition, to turn pixel coordinates back
	 * into unscaled layout units.
	 */
	private double mag = 1.0;
	// GridBagLayoutの線を表示する
	private boolean gridOn = false;

	// コンストラクタ
	public ThermoCtrlPanel() {
		// モード切替コンボボックス
		modeCmb = new JComboBox<String>(ThermoSimuPanel.MODES);
		// The initial item is chosen before the listener is added, so no itemStateChanged fires
		// here while simu is still null.
		modeCmb.setSelectedItem(ThermoSimuPanel.INI_MODE);
		modeCmb.addItemListener(this);
		
		// 表示モード選択コンボボックス
		viewCmb = new JComboBox<String>(ThermoSimuPanel.VIEWS);
		viewCmb.setSelectedItem(ThermoSimuPanel.INI_VIEW);
		viewCmb.addItemListener(this);
		
		// 分子選択ボタン
		ButtonGroup group = new ButtonGroup();
		// The count of 3 matches moleBtn's length, so MOLES needs at least three entries.
		for ( int i = 0; i < 3; i++ ) {
			moleBtn[i] = new JRadioButton( ThermoSimuPanel.MOLES[i] );
			moleBtn[i].addActionListener( this );
			group.add(moleBtn[i]);
			// The default is picked by label, so MOLES must contain INI_MOLE or no button starts
			// selected.
			if (ThermoSimuPanel.MOLES[i].equals(ThermoSimuPanel.INI_MOLE)) {
				moleBtn[i].setSelected(true);
			}
		}
		// 非直線選択ボタン
		nonlinChk = new JCheckBox("非直線");
		nonlinChk.addActionListener(this);
		
		// 制御ボタン
		// 加熱
		fireBtn = new JButton( "加熱" );
		fireBtn.addActionListener( this );
		// 冷却
		waterBtn = new JButton( "冷却" );
		waterBtn.addActionListener( this );
		// 停止
		stopBtn = new JButton( "停止" );
		stopBtn.addActionListener( this );
		// リセット
		resetBtn = new JButton( "リセット" );
		resetBtn.addActionListener( this );

		// スライダー
		slider = new JSlider(ThermoSimuPanel.MIN_PISX, ThermoSimuPanel.MAX_PISX, ThermoSimuPanel.INI_PISX);
		// Range and start value come from the simulator, so slider values are piston x positions
		// passed to setPisX unchanged.
		slider.setPaintTicks(true);
		// 状態変化時にイベントを放つ
		slider.addChangeListener(this);
		// マウスイベントを起こす
		slider.addMouseListener(this);

		// パネルの配置をGridBagLayoutにする
		gbl = new GridBagLayout();
		setLayout(gbl);
		// These must be set before makeGridBag, which reads them for strut sizes; the 68×11 grid
		// puts struts in row 11 and column 68, just past every component (the widest reaches
		// column 67, row 10).
		gridWidth = 11;
		gridHeight = 8;
		// 68×11のグリッド
		makeGridBag(68, 11);
		
		// 「分子選択」のレイアウト
		// 「単原子分子」ボタン
		addGridBag(moleBtn[0], 1, 1, 8, 3);
		// 「二原子分子」ボタン
		addGridBag(moleBtn[1], 1, 4, 8, 3);
		// 「三原子分子」ボタン
		addGridBag(moleBtn[2], 1, 7, 8, 3);
		// 「非直線」ボタン
		addGridBag(nonlinChk, 9, 7, 6, 3);
		
		// 「変化モード」プルダウン
		addGridBag(modeCmb, 15, 1, 8, 4);
		// 「加熱」ボタン
		addGridBag(fireBtn, 24, 1, 6, 4);
		// 「冷却」ボタン
		addGridBag(waterBtn, 31, 1, 6, 4);
		// 「停止」ボタン
		addGridBag(stopBtn, 38, 1, 6, 4);
		// 「膨張/圧縮」の文字
		compLbl = new JLabel("膨張/圧縮");
		compLbl.setHorizontalAlignment(JLabel.CENTER);
		addGridBag(compLbl, 24, 6, 6, 4);
		// スライダー
		addGridBag(slider, 30, 6, 23, 4);
		// リセットボタン
		addGridBag(resetBtn, 45, 1, 8, 4);
		// 表示モード選択ボタン
		addGridBag(viewCmb, 58, 1, 8, 4);
		// 添え書き
		mouseLbl = new JLabel("図のピストンをマウスで");
		mouseLbl2 = new JLabel("動かすこともできます");
		addGridBag(mouseLbl, 54, 6, 13, 3);
		addGridBag(mouseLbl2, 54, 8, 12, 3);
		
		// 囲み線
		setBorder(BorderFactory.createEtchedBorder());

		// 各コンポーネントを非活性化
		// 定積変化の場合：スライダーとそれに関する部品
		if (ThermoSimuPanel.INI_MODE.equals("定積変化")) {
			// No item event fires for the initial selection, so the constructor applies the same
			// enable rules as itemStateChanged for INI_MODE.
			slider.setEnabled(false);
			compLbl.setEnabled(false);
			mouseLbl.setEnabled(false);
			mouseLbl2.setEnabled(false);
		}
		// 断熱変化の場合：すべての熱源操作ボタン
		if (ThermoSimuPanel.INI_MODE.equals("断熱変化")) {
			fireBtn.setEnabled(false);
			waterBtn.setEnabled(false);
			stopBtn.setEnabled(false);
		}
		// 非単原子の場合：非直線チェック（三原子のみ動作）
		if (!ThermoSimuPanel.INI_MOLE.equals("三原子分子")) {
			// Nonlinearity applies only to triatomic molecules, matching the rule in
			// actionPerformed.
			nonlinChk.setEnabled(false);
		}
		
		// スレッド起動
		runTh = true;
		// The loop begins at once; it waits, without advancing, until setSimuPanel hands it simu.
		th = new Thread(this);
		th.start();

	}
	
	@Override
	// gridOnの場合はGridBagLayoutのグリッド線を描く
	public void paintComponent(Graphics g) {
		super.paintComponent(g);	// パネルをクリア
		LayoutManager lm = getLayout();
		// Walks the column widths and row heights from getLayoutDimensions, drawing one red
		// rectangle per cell column by column from the layout origin.
		if (gridOn && lm != null && lm instanceof GridBagLayout) {
			GridBagLayout gblm = (GridBagLayout)lm;
			Point p = gblm.getLayoutOrigin();
			int[][] d = gblm.getLayoutDimensions();
			int[] dw = d[0];
			int[] dh = d[1];
			int wx = p.x;
			g.setColor(Color.red);
			for (int w = 0; w < dw.length; w++) {
				int hy = p.y;
				int ww = dw[w];
				for (int h = 0; h < dh.length; h++) {
					int hh = dh[h];
					// The -1 keeps each rectangle inside its own cell so neighbouring outlines do
					// not overlap.
					g.drawRect(wx, hy, ww-1, hh-1);
					hy += hh;
				}
				wx += ww;
			}
		}
	}
	
	// シミュレータクラスの参照を設定
	public void setSimuPanel(ThermoSimuPanel simu) {
		this.simu = simu;
	}

	// x方向、y方向の配置計算のための表示倍率を設定
	public void setMag(double m) {
		// Rescales fonts to 12×mag points and rebuilds the struts with the same counts; e.g. mag
		// 0.5 gives 6 pt text and 5×4 px cells.
		mag = m;
		// パネル上の既存の仮コンポーネントを削除
		for (int i = 0; i <= quadH.length - 1; i++) {
			// The old struts must leave the panel first, because makeGridBag replaces the arrays
			// and would leave the old ones laid out alongside the new.
			remove(quadH[i]);
		}
		for (int j = 0; j <= quadV.length - 1; j++) {
			remove(quadV[j]);
		}
		// 縮尺に応じてフォントサイズを変える
		// コンボボックス
		Font fText = modeCmb.getFont();
		fText = fText.deriveFont( ( float ) ( 12.0 * mag ) );
		modeCmb.setFont(fText);
		viewCmb.setFont(fText);
		// ラジオボタン
		fText = moleBtn[0].getFont();
		fText = fText.deriveFont( ( float ) ( 12.0 * mag ) );
		for (int i = 0; i < 3; i++) {
			moleBtn[i].setFont(fText);
		}
		// 非直線チェックボックス
		fText = nonlinChk.getFont();
		fText = fText.deriveFont( ( float ) ( 12.0 * mag ) );
		nonlinChk.setFont(fText);
		// ボタン
		fText = fireBtn.getFont();
		fText = fText.deriveFont( ( float ) ( 12.0 * mag ) );
		fireBtn.setFont(fText);
		waterBtn.setFont(fText);
		stopBtn.setFont(fText);
		resetBtn.setFont(fText);
		// スライダー
		fText = slider.getFont();
		fText = fText.deriveFont( ( float ) ( 12.0 * mag ) );
		slider.setFont(fText);
		// ラベル
		fText = compLbl.getFont();
		fText = fText.deriveFont( ( float ) ( 12.0 * mag ) );
		compLbl.setFont(fText);
		mouseLbl.setFont(fText);
		mouseLbl2.setFont(fText);

		// レイアウトをやり直す
		makeGridBag(quadH.length, quadV.length);
		// レイアウトの変更を反映する
		revalidate();
	}
	
	// ox（左上点）を設定
	public void setOx(int x) {
		ox = x;
	}

	// oy（左上点）を設定
	public void setOy(int y) {
		oy = y;
	}
	
	// 指定の変化モードを選択（番号指定）
	public void selectMode(int i) {
		// Changing the selection fires itemStateChanged, so the simulator and enable states follow
		// as if the user had chosen it.
		modeCmb.setSelectedIndex(i);
	}
	
	// 表示モードを選択（番号指定）
	public void selectView(int i) {
		viewCmb.setSelectedIndex(i);
	}
	
	// 分子種を選択（ラジオボタン指定）（番号指定）
	public void selectMole(int id) {
		if (id >= 0 && id < 3) {
			// doClick runs actionPerformed, so setMole and the checkbox enabling happen; ids
			// outside 0..2 are ignored.
			moleBtn[id].doClick();
		}
	}
	
	// 指定の変化モードを選択（変化モード指定）
	public void selectMode(String md) {
		modeCmb.setSelectedItem(md);
	}
	
	// 表示モードを選択（表示モード指定）
	public void selectView(String vw) {
		viewCmb.setSelectedItem(vw);
	}
	
	// 選択肢のラベルを指定して選択する
	public void selectMole(String	mol) {
		for (int i = 0; i < 3; i++) {
			if (ThermoSimuPanel.MOLES[i].equals(mol)) {
				// A label not in MOLES clicks nothing.
				moleBtn[i].doClick();
			}
		}
	}

	// 非直線チェックボックスをクリック
	public void doClickNonlinear() {
		// Enabled first because doClick on a disabled checkbox has no effect; it stays enabled
		// afterwards whatever molecule is selected.
		nonlinChk.setEnabled(true);
		nonlinChk.doClick();
	}
	
	// 状態の参照：意味については上記の対応する設定メソッドを参照
	public int getMode() {
		// Returns -1 if the combo box has no selection.
		return modeCmb.getSelectedIndex();
	}
	
	public int getView() {
		return viewCmb.getSelectedIndex();
	}

	public int getMole() {
		// Falls back to 0 when no button is selected; the ButtonGroup allows at most one selected.
		int idx = 0;
		for (int i = 0; i < 3; i++) {
			if (moleBtn[i].isSelected()) {
				idx = i;
			}
		}
		return idx;
	}
	
	public boolean getNonlinear() {
		return nonlinChk.isSelected();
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
	
	// GridBagLayoutにコンポーネントを配置するメソッド
	private void addGridBag(Component c, int x, int y, int wx, int hy) {
		// 自分のlayoutマネージャをgridbaglayoutでチェックする。
		LayoutManager lm = getLayout();
		// Both addGridBag variants silently add nothing unless the layout is a GridBagLayout.
		if (lm != null && lm instanceof GridBagLayout) {
			GridBagLayout gblm = (GridBagLayout)lm;
			GridBagConstraints gbc = new GridBagConstraints();
			// 左から
			gbc.gridx = x;
			// 上から
			gbc.gridy = y;
			// 横幅
			gbc.gridwidth = wx;
			// 縦幅
			gbc.gridheight = hy;
			// セル内の余白
			gbc.insets = new Insets(0, 0, 0, 0);
			// BOTH stretches the component over its whole span so the strut-sized cells set its
			// size.
			gbc.fill = GridBagConstraints.BOTH;
			// コンポーネントとテーブルを関係づける。
			gblm.setConstraints(c, gbc);
			// 画面に加える
			add(c);
		}
	}
	
	// GridBagLayoutにマージン付きでコンポーネントを配置するメソッド
	private void addGridBag(Component c, int x, int y, int wx, int hy, 
			int t, int l, int b, int r) {
		// 自分のlayoutマネージャをgridbaglayoutでチェックする。
		LayoutManager lm = getLayout();
		if (lm != null && lm instanceof GridBagLayout) {
			GridBagLayout gblm = (GridBagLayout)lm;
			GridBagConstraints gbc = new GridBagConstraints();
			// 左から
			gbc.gridx = x;
			// 上から
			gbc.gridy = y;
			// 横幅
			gbc.gridwidth = wx;
			// 縦幅
			gbc.gridheight = hy;
			// セル内の余白
			gbc.insets = new Insets(t, l, b, r);
			gbc.fill = GridBagConstraints.BOTH;
			// コンポーネントとテーブルを関係づける。
			gblm.setConstraints(c, gbc);
			// 画面に加える
			add(c);
		}
	}
	
	// GridBagLayoutを設定する
	private void makeGridBag(int nWx, int nHy) {
		// 水平配置の計算のための仮部品とレイアウトの生成
		quadH = new Component[nWx];
		// Struts sit in row nHy, one per column i, so column widths come from them rather than
		// from the controls.
		for (int i = 0; i <= nWx - 1; i++) {
			// xstrut（i）：水平方向の仮部品
			quadH[i] = Box.createHorizontalStrut((int) (gridWidth * mag));
			// quadH[i]の座標はiになる
			addGridBag( quadH[i], i, nHy, 1, 1 );
		}
		// 垂直配置の計算のための仮部品とレイアウトの生成
		quadV = new Component[nHy];
		for (int j = 0; j <= nHy - 1; j++) {
			// ystrut（j）：垂直方向の仮部品
			quadV[j] = Box.createVerticalStrut((int) (gridHeight * mag));
			// quadV[j]の座標はnWxになる
			addGridBag(quadV[j], nWx, j, 1, 1);
		}
	}
	
	// マウスのパネル上の位置を取得（パネルのレイアウトの原点基準）
	private void mousePosition(MouseEvent e) {
		// Removes the offset then the scale, e.g. e.getX()=120, ox=20, mag=2.0 gives mouseX=50,
		// the units isOnPis and getPisX use.
		mouseX = (int) ((e.getX() - ox) / mag);
		mouseY = (int) ((e.getY() - oy) / mag);
	}
	
	@Override
	// ActionListenerの必須メソッド定義
	// ボタン等が押されたときのイベントをトラップ
	public void actionPerformed(ActionEvent ae) {
		Object src = ae.getSource();
		// 加熱ボタンの場合
		if (src == fireBtn) {
			// Heating and cooling are kept exclusive by setting both flags on every button.
			simu.setFire(true);
			simu.setWater(false);
		}
		// 冷却ボタンの場合
		if (src == waterBtn) {
			simu.setFire(false);
			simu.setWater(true);
		}
		// 停止ボタンの場合
		if (src == stopBtn) {
			simu.setFire(false);
			simu.setWater(false);
		}
		// リセットボタンの場合
		if (src == resetBtn) {
			simu.resetState();
			// Resetting moves the piston, so the slider is resynced; setValue fires stateChanged,
			// which sends the same value back to setPisX.
			slider.setValue(simu.getPisX());
		}
		// 分子選択ラジオボタンの場合
		for (int i = 0; i < 3; i++) {
			if (src == moleBtn[i]) {
				// 分子モデルを選択
				simu.setMole(ThermoSimuPanel.MOLES[i]);
				// 三原子の場合のみ、非直線チェックボックスを動かす
				if (ThermoSimuPanel.MOLES[i].equals("三原子分子")) {
					// The checkbox keeps its checked state when disabled; only its usability
					// changes.
					nonlinChk.setEnabled(true);
				} else {
					nonlinChk.setEnabled(false);
				}
			}
		}
		// 非直線チェックボックスの場合
		if (src == nonlinChk) {
			simu.setNonlinear(nonlinChk.isSelected());
		}
	}

	// ChangeListenerの必須メソッド定義
	// スライダーの値を変更したときのイベントをトラップ
	@Override
	public void stateChanged(ChangeEvent ce) {
		// スライダーの値が変更された場合
		simu.setPisX(slider.getValue());
	}

	// ItemListenerの実装
	// コンボボックスの選択肢が変更されたときのイベント
	@Override
	public void itemStateChanged(ItemEvent ie) {
		Object src = ie.getSource();
		// モード選択コンボボックスの場合
		if (src == modeCmb) {
			// 「選択されたもの」をイベントの状態で判断する
			if (ie.getStateChange() == ItemEvent.SELECTED) {
				// Only SELECTED events act, since each change also fires a DESELECTED event for
				// the old item.
				String mode = (String) modeCmb.getSelectedItem();
				simu.setMode(mode);
				// 変化モードによる部品の活性、非活性処理
				if (mode.equals("定積変化")) {
					// 定積変化の場合
					fireBtn.setEnabled(true);
					waterBtn.setEnabled(true);
					stopBtn.setEnabled(true);
					// slider, compLbl, mouseLbl, mouseLbl2
					// がdisableになる
					slider.setEnabled(false);
					compLbl.setEnabled(false);
					mouseLbl.setEnabled(false);
					mouseLbl2.setEnabled(false);
				}
				if (mode.equals("定圧変化")) {
					// 定圧変化の場合
					fireBtn.setEnabled(true);
					waterBtn.setEnabled(true);
					stopBtn.setEnabled(true);
					// slider, compLbl, mouseLbl, mouseLbl2
					// がenableになる
					slider.setEnabled(true);
					compLbl.setEnabled(true);
					mouseLbl.setEnabled(true);
					mouseLbl2.setEnabled(true);
				}
				if (mode.equals("等温変化")) {
					// 等温変化の場合
					fireBtn.setEnabled(true);
					waterBtn.setEnabled(true);
					stopBtn.setEnabled(true);
					// slider, compLbl, mouseLbl, mouseLbl2
					// がenableになる
					slider.setEnabled(true);
					compLbl.setEnabled(true);
					mouseLbl.setEnabled(true);
					mouseLbl2.setEnabled(true);
				}
				if (mode.equals("断熱変化")) {
					// 断熱変化の場合
					// slider, compLbl, mouseLbl, mouseLbl2
					// がenableになる
					fireBtn.setEnabled(false);
					waterBtn.setEnabled(false);
					stopBtn.setEnabled(false);
					slider.setEnabled(true);
					compLbl.setEnabled(true);
					mouseLbl.setEnabled(true);
					mouseLbl2.setEnabled(true);
					// 加熱、冷却は使えないので止めておく
					simu.setFire(false);
					simu.setWater(false);
				}
			}
		}
		// 表示モード選択コンボボックスの場合
		if (src == viewCmb) {
			// 「選択されたもの」をイベントの状態で判断する
			if (ie.getStateChange() == ItemEvent.SELECTED) {
				String view = (String) viewCmb.getSelectedItem();
				simu.setView(view);
			}
		}
	}

	@Override
	public void mousePressed(MouseEvent e) {
		mousePosition(e);
		// スライダーの場合
		if (e.getSource() == slider) {
			// Any press on the slider turns off heating and cooling before the piston is moved by
			// hand.
			simu.setFire(false);
			simu.setWater(false);
		} else {
			// 定積変化モード以外で活塞上でマウス押下
			if (!simu.getMode().equals("定積変化") && simu.isOnPis(mouseX, mouseY)) {
				simu.setFire(false);
				simu.setWater(false);
				// Heating and cooling are turned off here too before a drag starts.
				pisMove = true;
				// Offset between cursor and piston so the piston does not jump: pressing at 210 on
				// a piston at 200 gives delX=10, and dragging to 250 sets it to 240.
				delX = mouseX - simu.getPisX();
			} else if (simu.getView().equals("pVグラフ") && simu.isOnPV(mouseX, mouseY)) {
				// pVグラフ上でマウス押下
				pVMove = true;
				// The simulator is told a pV drag is active until mouseReleased clears it.
				simu.setPVMove(true);
			}
		}
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		// マウスドラッグ状態をクリアする
		if (pisMove) {
			pisMove = false;
		}
		if (pVMove) {
			pVMove = false;
			simu.setPVMove(false);
		}
		// カーソル形状を変える
		// 活塞上では手型にする
		if (simu.isOnPis(mouseX, mouseY)) {
			// mouseReleased does not call mousePosition, so the cursor is chosen from the last
			// position stored by a press, drag or move.
			simu.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		} else {
			// pVグラフ上では手型にする
			if ( simu.getView().equals("pVグラフ") ) {
				if ( simu.isOnPV(mouseX, mouseY) ) {
					simu.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
				} else {
					simu.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				}
			} else {
				simu.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			}
		}
	}

	@Override
	public void mouseClicked(MouseEvent arg0) {
	}

	@Override
	// マウスがパネル内に入ってきたときのイベント
	public void mouseEntered(MouseEvent arg0) {

	}

	@Override
	// マウスがパネル外に出ていった場合のイベント
	public void mouseExited(MouseEvent arg0) {

	}

	@Override
	public void mouseDragged(MouseEvent e) {
		mousePosition(e);
		if (pisMove) {
			simu.setPisX(mouseX - delX);
			// The slider follows the piston; its change event sends the same value back to
			// setPisX.
			slider.setValue(simu.getPisX());
		}
		if (pVMove) {
			simu.setPVMouse(mouseX, mouseY);
			// Dragging on the pV graph can move the piston, so the slider is resynced here as
			// well.
			slider.setValue(simu.getPisX());
		}
	}

	@Override
	public void mouseMoved(MouseEvent e) {
		// Only the cursor shape changes on plain movement; nothing moves without a press.
		mousePosition(e);
		// 活塞上では手型にする
		if (simu.isOnPis(mouseX, mouseY)) {
			simu.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		} else {
			// pVグラフ上では手型にする
			if ( simu.getView().equals("pVグラフ") ) {
				if ( simu.isOnPV(mouseX, mouseY) ) {
					simu.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
				} else {
					simu.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				}
			} else {
				simu.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			}
		}
	}
	
	@Override
	// シミュレーションをスレッドで進める
	public void run() {
		// runTh is never set false here, so this loop lasts for the life of the process; it sleeps
		// WAIT_TIME ms, advances the simulation one step, repaints, then has the event thread sync
		// the slider.
		while (runTh) {
			try {
				// Sleeping first paces each step to about WAIT_TIME ms plus the step's own cost.
				Thread.sleep(WAIT_TIME);
				// continue also skips the repaint and slider sync, which need simu.
				if (simu == null) {
					continue;
				}
				// Each pass advances the simulation by one step of forward.
				simu.forward();
			} catch (InterruptedException e) {
			}
			// シミュパネルを再描画
			simu.repaint();
			// スライダーを動かす（Swingの部品はイベントスレッドで操作する）
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					// Comparing first avoids a setValue, and the stateChanged it would fire, when
					// nothing moved.
					if (simu.getPisX() != slider.getValue()) {
						slider.setValue(simu.getPisX());
					}
				}
			});
		}
	}
}
