/*
 * Builds and runs the gas state-change simulator window, with a simulation panel in the center and
 * a control panel below it. The control panel gets a reference to the simulation panel and also
 * receives its mouse events. One Properties object links the stages: it is loaded from a per-user
 * settings file at startup and used to restore the frame and panel state. The frame's resize and
 * move listeners then keep updating it, and a shutdown hook writes it back to disk. Resizing also
 * rescales both panels and all menu and dialog fonts against the base 900x600 layout.
 */
import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.Enumeration;
import java.util.Properties;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

/**
 * 気体の状態変化 アプリケーションクラス
 */
public class ThermoApplication {
	/**
	 * Besides the window title and the about dialog, TITLE names the folder that holds the
	 * settings file, so changing it changes where settings are read and saved.
	 */
	public static final String TITLE = "気体の状態変化";
	public static final String VERSION = "Ver.1.30";
	public static final String DATE = "(2020/02/23)";
	public static final String YEARS = "2016-2020";
	public static final String AUTHOR = "A.Sample and B.Example";
	public static final String PUBLISH = "Example Lab";
	public static final String URL = "https://www.lab.example/";
	
	/**
	 * Resolved with getResource relative to ThermoSimuPanel's class, so the image must sit beside
	 * that class on the classpath.
	 */
	public static final String ICON = "icon_thermo.gif";	//アイコン画像ファイルの名前
	public static final String PROP = "thermo.properties";	//設定ファイル

	/**
	 * Base layout size: reset restores the frame to it, and the resize handler measures the scale
	 * factor against it.
	 */
	public static final int INI_WIDTH = 900;
	public static final int INI_HEIGHT = 600;
	
	/**
	 * アプリケーションのメイン
	 */
	public static void main(String args[]) {
		/*
		 * UIのフォントをUDデジタル教科書体に変更する
		 */
		for (Enumeration<Object> keys = UIManager.getDefaults().keys(); keys.hasMoreElements();){
		    // Every FontUIResource default is replaced by one with the same style and size but a
		    // different family. This runs before any component exists, so every component created
		    // later picks up the new font.
		    Object key = keys.nextElement();
		    Object value = UIManager.get(key);
		    if(value instanceof FontUIResource){
		        FontUIResource orig = (FontUIResource)value;
		        Font font = new FontUIResource("UD デジタル 教科書体 N-B", orig.getStyle(), orig.getSize());
		        UIManager.put(key, font);
		    }
		}

		/*
		 * メインウィンドウの作成
		 */
		JFrame frame = new JFrame();
		// EXIT_ON_CLOSE ends the JVM, which runs the shutdown hook that saves the settings.
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setSize(INI_WIDTH, INI_HEIGHT);
		frame.setTitle(TITLE);

		/*
		 * シミュレーションパネル・コントロール類パネルの作成
		 */
		ThermoSimuPanel simuPanel = new ThermoSimuPanel();
		ThermoCtrlPanel ctrlPanel = new ThermoCtrlPanel();
		// The control panel handles mouse presses and drags on the simulation area, so it needs
		// the panel reference before any events arrive.
		ctrlPanel.setSimuPanel(simuPanel);
		simuPanel.addMouseListener(ctrlPanel);
		simuPanel.addMouseMotionListener(ctrlPanel);

		/*
		 * simuPanelとctrlPanelをフレームに追加
		 */
		Container pane = frame.getContentPane();
		pane.add(simuPanel, BorderLayout.CENTER);
		pane.add(ctrlPanel, BorderLayout.SOUTH);

		
		/*
		 * アイコン
		 */
		ImageIcon icon = new ImageIcon(simuPanel.getClass().getResource(ICON));
		// The same icon is reused in the about dialog.
		frame.setIconImage(icon.getImage());
		
		/*
		 * メニューバーの作成・設定
		 */
		JMenuBar menubar = new JMenuBar();

		/*
		 * メインメニューの作成・設定
		 */
		JMenu fileMenu = new JMenu("ファイル (F)");			//ファイルメニュー(メインメニュー)の作成
		fileMenu.setMnemonic(KeyEvent.VK_F);	//ファイルメニューのニーモニック

		JMenu configMenu = new JMenu("設定 (O)");			//設定メニュー(メインメニュー)の作成
		configMenu.setMnemonic(KeyEvent.VK_O);	//設定メニューのニーモニック

		JMenu helpMenu = new JMenu("ヘルプ (H)");			//ヘルプメニュー(メインメニュー)の作成
		helpMenu.setMnemonic(KeyEvent.VK_H);	//ヘルプメニューのニーモニック

		/*
		 * サブメニューの作成・設定
		 */
		JMenuItem exitItem = new JMenuItem("終了 (X)");			//サブメニュー(メインメニュー:ファイル)の作成
		exitItem.setMnemonic(KeyEvent.VK_X);	//サブメニューのニーモニック
		
		/*
		 * ActionListenerの設定
		 */
		exitItem.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e) {
				// System.exit also triggers the shutdown hook, so settings are saved from here
				// too.
				System.exit(0);	//終了
			}
		});

		JMenuItem resetItem = new JMenuItem("初期化 (I)");			//サブメニュー(メインメニュー:設定)の作成
		resetItem.setMnemonic(KeyEvent.VK_I);	//サブメニューのニーモニック
		
		/*
		 * ActionListenerの設定
		 */
		resetItem.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e) {
				String message = "<html>すべての設定を元に戻します。<br>よろしいですか？</html>";
				if(JOptionPane.showConfirmDialog(frame, message, "設定の初期化", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION){
					// The window is set to NORMAL first so the following setBounds applies to an
					// unmaximized window. The resulting resize and move events then record the
					// base size and origin into prop.
					frame.setExtendedState(JFrame.NORMAL);
					frame.setBounds(0, 0, INI_WIDTH, INI_HEIGHT);
					simuPanel.resetState();
					ctrlPanel.selectMode(ThermoSimuPanel.INI_MODE);
					ctrlPanel.selectView(ThermoSimuPanel.INI_VIEW);
					// Nonlinear mode is only switched through a simulated click, which toggles it,
					// so the click is made only when the mode is on.
					if(ctrlPanel.getNonlinear()) {
						ctrlPanel.doClickNonlinear();
					}
					ctrlPanel.selectMole(ThermoSimuPanel.INI_MOLE);
					simuPanel.repaint();
				}
			}
		});

		
		JMenuItem usageItem = new JMenuItem("使い方 (U)");	//サブメニュー(メインメニュー:ヘルプ)の作成
		usageItem.setMnemonic(KeyEvent.VK_U);	//サブメニューのニーモニック
		
		/*
		 * ActionListenerの設定
		 */
		usageItem.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e) {
				Desktop desktop = Desktop.getDesktop();
				// The relative path is resolved against the working directory. Any failure, such
				// as a missing browser or file, is swallowed and nothing happens.
				File fileDoc = new File("help.html");
				try {
					desktop.browse(fileDoc.toURI());
				} catch(Exception e1) {}
			}
		});

		JMenuItem infoItem = new JMenuItem("情報 (A)");			//サブメニュー(メインメニュー:ヘルプ)の作成
		infoItem.setMnemonic(KeyEvent.VK_A);	//サブメニューのニーモニック
		
		/*
		 * ActionListenerの設定
		 */
		infoItem.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e) {
				//「バージョン情報」ダイアログの作成・表示
				String message = "<html><center>" + ThermoApplication.TITLE + "<br>";
				message += ThermoApplication.VERSION + " ";
				message += ThermoApplication.DATE + "<br><br>";
				message += "Copyright(C) " + ThermoApplication.YEARS + "<br>";
				message += ThermoApplication.AUTHOR + "<br>";
				message += "All rights reserved.</center></html>";
				JOptionPane.showMessageDialog(frame, message, "このソフトについて", JOptionPane.INFORMATION_MESSAGE, icon);
			}
		});
		
		JMenuItem homePageItem = new JMenuItem("ホームページ (H)");			//サブメニュー(メインメニュー:ヘルプ)の作成
		homePageItem.setMnemonic(KeyEvent.VK_H);	//サブメニューのニーモニック
		
		/*
		 * ActionListenerの設定
		 */
		homePageItem.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e) {
				Desktop desktop = Desktop.getDesktop();
				try {
					// As with the help page, any failure to open the URL is ignored silently.
					desktop.browse(new URI(ThermoApplication.URL));
				} catch(Exception e1) {}
			}
		});

		/*
		 * メインメニュー,サブメニューをメニューバーに追加
		 */
		menubar.add(fileMenu);
		menubar.add(configMenu);
		menubar.add(helpMenu);
		fileMenu.add(exitItem);
		configMenu.add(resetItem);
		helpMenu.add(usageItem);
		helpMenu.add(infoItem);
		helpMenu.add(homePageItem);
		
		/*
		 * メニューバーをFrameに設定
		 */
		frame.setJMenuBar(menubar);

		/*
		 * プロパティファイルの読み込み
		 */
		Properties prop = new Properties();
		try {
			// The settings path is built from the APPDATA environment variable, PUBLISH, TITLE and
			// PROP, joined with backslashes. The shutdown hook builds the same path when it saves.
			String dirname = System.getenv("APPDATA") + "\\" + ThermoApplication.PUBLISH;
			File propFile = new File(dirname + "\\" + TITLE + "\\" + ThermoApplication.PROP);
			InputStream savedPropStream = new FileInputStream(propFile);
			prop.load(savedPropStream);
			savedPropStream.close();
		} catch(Exception e) {
		}
		// Each setting is applied only when all of its keys are present. If reading failed, prop
		// is empty and the frame keeps its initial size and default position.
		if(prop.containsKey("frame_x") && prop.containsKey("frame_y")) {
			frame.setLocation(Integer.parseInt(prop.getProperty("frame_x")), 
					Integer.parseInt(prop.getProperty("frame_y")));
		}
		if(prop.containsKey("frame_width") && prop.containsKey("frame_height")) {
			frame.setSize(Integer.parseInt(prop.getProperty("frame_width")), 
					Integer.parseInt(prop.getProperty("frame_height")));
		}
		if(prop.containsKey("frame_maximized")) {
			if(Boolean.parseBoolean(prop.getProperty("frame_maximized"))) {
				frame.setExtendedState(JFrame.MAXIMIZED_BOTH);
			}
		}
		// Pressure and volume are restored together, since setPV takes both at once.
		if(prop.containsKey("simu_p") && prop.containsKey("simu_V")) {
			simuPanel.setPV(Double.parseDouble(prop.getProperty("simu_p")), 
					Double.parseDouble(prop.getProperty("simu_V")));
		}
		if(prop.containsKey("ctrl_mode")) {
			ctrlPanel.selectMode(Integer.parseInt(prop.getProperty("ctrl_mode")));
		}
		if(prop.containsKey("ctrl_view")) {
			ctrlPanel.selectView(Integer.parseInt(prop.getProperty("ctrl_view")));
		}
		if(prop.containsKey("ctrl_nonlinear")) {
			// A saved true value turns nonlinear mode on with one toggle click from its starting
			// state.
			if(Boolean.parseBoolean(prop.getProperty("ctrl_nonlinear"))) {
				ctrlPanel.doClickNonlinear();
			}
		}
		if(prop.containsKey("ctrl_mole")) {
			ctrlPanel.selectMole(Integer.parseInt(prop.getProperty("ctrl_mole")));
		}
		
		/*
		 *  frameのイベント処理
		 */
		frame.addComponentListener(new ComponentAdapter(){
			@Override
			public void componentResized(ComponentEvent e) {
				// A minimized window is skipped, so its size is neither saved nor used for
				// scaling.
				int state = frame.getExtendedState();
			    if((state & JFrame.ICONIFIED) != 0) return;		//アイコン化の場合
			    
             	//アイコン化以外の場合、拡大率の変更を行う
				int width = frame.getWidth();			//フレーム幅
				int height = frame.getHeight();			//フレーム高さ
				prop.setProperty("frame_maximized", String.valueOf((state & JFrame.MAXIMIZED_BOTH) != 0));
			    // The size is recorded only in the NORMAL state, so a maximized size never
			    // overwrites the size the window restores to.
			    if(state == JFrame.NORMAL) {
					prop.setProperty("frame_width", String.valueOf(width));
					prop.setProperty("frame_height", String.valueOf(height));
			    }
				// The smaller ratio keeps the whole layout visible. For example, a 1800x900 frame
				// gives min(2.0, 1.5) = 1.5. The offsets are then (1800-1350)/2 = 225 and
				// (900-900)/2 = 0, which centers the scaled area.
				double mag = Math.min(1.0 * width / INI_WIDTH, 1.0 * height / INI_HEIGHT);
				simuPanel.setMag(mag);
				ctrlPanel.setMag(mag);
				simuPanel.setOx((int)((width - INI_WIDTH * mag) / 2.0));
				simuPanel.setOy((int)((height - INI_HEIGHT * mag) / 2.0));
				ctrlPanel.setOx((int)((width - INI_WIDTH * mag) / 2.0));
				ctrlPanel.setOy((int)((height - INI_HEIGHT * mag) / 2.0));
				// deriveFont keeps the current family and style and only replaces the size, scaled
				// from a 12-point base.
				Font itemFont = exitItem.getFont().deriveFont((float)(12.0 * mag));
				exitItem.setFont(itemFont);
				resetItem.setFont(itemFont);
				usageItem.setFont(itemFont);
				infoItem.setFont(itemFont);
				homePageItem.setFont(itemFont);
				Font menuFont = fileMenu.getFont().deriveFont((float)(12.0 * mag));
				fileMenu.setFont(menuFont);
				configMenu.setFont(menuFont);
				helpMenu.setFont(menuFont);
				//OptionPane用フォントの設定
				Font optionFont = ((Font)UIManager.get("OptionPane.font")).deriveFont((float)(12.0 * mag));
				UIManager.put("OptionPane.font", optionFont);
				UIManager.put("OptionPane.buttonFont", optionFont);
				UIManager.put("OptionPane.messageFont", optionFont);
			}
			@Override
			public void componentMoved(ComponentEvent e) {
				// Only the NORMAL-state position is recorded, so a maximized position is not
				// restored as the window's origin.
				if(frame.getExtendedState() != JFrame.NORMAL) return;
				int x = (int)frame.getLocation().getX();
				int y = (int)frame.getLocation().getY();
				prop.setProperty("frame_x", String.valueOf(x));
				prop.setProperty("frame_y", String.valueOf(y));
			}
		});

		// The hook adds the simulation and control state to the frame keys the listeners have
		// collected, then writes the whole set. On first use, mkdirs creates the settings folder.
		Runtime.getRuntime().addShutdownHook(new Thread(){
			public void run(){
				prop.setProperty("simu_p", String.valueOf(simuPanel.getP()));
				prop.setProperty("simu_V", String.valueOf(simuPanel.getV()));
				prop.setProperty("ctrl_mode", String.valueOf(ctrlPanel.getMode()));
				prop.setProperty("ctrl_view", String.valueOf(ctrlPanel.getView()));
				prop.setProperty("ctrl_mole", String.valueOf(ctrlPanel.getMole()));
				prop.setProperty("ctrl_nonlinear", String.valueOf(ctrlPanel.getNonlinear()));
				try {
					String dirname = System.getenv("APPDATA") + "\\" + ThermoApplication.PUBLISH;
					File dirFile = new File(dirname + "\\" + TITLE);
					if(!dirFile.exists()) dirFile.mkdirs();
					File propFile = new File(dirname + "\\" + TITLE + "\\" + ThermoApplication.PROP);
					OutputStream savedPropStream = new FileOutputStream(propFile);
					// VERSION is written as the comment line at the head of the properties file.
					prop.store(savedPropStream, ThermoApplication.VERSION);
				} catch(Exception e) {
				}
			}		
		});
		
		// The frame is shown only after all saved settings are applied, so it first appears in its
		// restored state.
		frame.setVisible(true);
		
	}
}
