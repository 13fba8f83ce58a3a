/*
 * Shows a file tree rooted at the given folder and opens an Editor for a file on double-click or
 * Space, keeping one Editor per file in file2editor. The constructor checks the folder with
 * GitManager, builds the App, Serial, File and Help menus and hands itself to a SerialChecker.
 * updateSerialMenu rebuilds the Serial menu from a list of port names and keeps App.serialName set
 * to one of them. The static theapp lets other windows find this launcher, and run, as a Runnable,
 * waits reboot_msec and then ends the JVM.
 */
package info.belvono.IoTP;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.MouseInputListener;
import javax.swing.tree.TreePath;

import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.errors.NoWorkTreeException;

public class Launcher extends JFrame implements MouseInputListener, KeyListener, Runnable{
	
	/**
	 * Set by the constructor to the latest instance; MqttWindow checks it and its visibility to
	 * decide whether closing should end the program.
	 */
	public static Launcher theapp;
	
	public static String version = "0.54";
	
	/**
	 * Delay in run before exiting; restart sets it to 0 so run exits at once.
	 */
	static int reboot_msec = 2000;
	
	File root;
	
	GitManager gitrepom;
	JTree tree;
	/**
	 * Keyed by the tree's File node, so opening a file again reuses its window instead of creating
	 * a second Editor.
	 */
	Hashtable<File,Editor> file2editor; 
	
	SerialChecker serialChecker;
	JMenu serialMenu;
	
	/**
	 * Shared static list that stopProcess prunes, either of every process or only of ended ones.
	 */
	public static ArrayList<Process> allProcs = new ArrayList<Process>();
	
	
	public Launcher(File _root) {
		super("IoTP v"+version);
		
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		
		file2editor = new Hashtable<File, Editor>();
		
		theapp = this;
		this.root = _root;
		
		// Git errors are only printed, so the window is still built when the folder is not a
		// usable repository.
		try {
			gitrepom = new GitManager(root);
			gitrepom.checkClean();
		} catch (IOException | NoWorkTreeException | GitAPIException e) {
			e.printStackTrace();
		}	
		
		FileTreeModel model = new FileTreeModel(root, false);
		tree = new JTree();
		tree.setModel(model);
		// This frame handles the tree's mouse and key events itself: double-click and Space open
		// an editor, and modifier plus Q or W exits.
		tree.addMouseListener(this);
		tree.addKeyListener(this);
		
		tree.setCellRenderer(new MyTreeCellRenderer());
		
		
		JScrollPane scrollpane = new JScrollPane(tree);
		getContentPane().add(scrollpane, BorderLayout.CENTER);
		
		
		JMenuBar menuBar = new JMenuBar();
		
		
		JMenu menu = new JMenu("App");
		menuBar.add(menu);
		JMenuItem mi = new JMenuItem("IoTPのバージョン確認");
		  mi.addActionListener(ae -> JOptionPane.showMessageDialog(this, "IoTP Launcher v"+version));
		 menu.add(mi);
		  
		  mi = new JMenuItem("最新版があるかチェック");
		  mi.addActionListener(ae -> downloadLatest());
		 menu.add(mi);
		  
		  mi = new JMenuItem("ダウンロードサイトをブラウザで開く");
		  mi.addActionListener(ae -> openURL(App.downloadurl));
		 menu.add(mi);

		  mi = new JMenuItem("実行JARファイルの場所をエクスプローラで開く");
		  mi.addActionListener(ae -> openExecPath());
		 menu.add(mi);
		 mi = new JMenuItem("このプログラムを再起動する");
		  mi.addActionListener(ae -> restart());
		 menu.add(mi);
		 mi = new JMenuItem("終了");
		  mi.addActionListener(ae -> System.exit(0));
		 menu.add(mi);
		  
		  
		  serialMenu = new JMenu("Serial");
		  menuBar.add(serialMenu);

				  
		  menu = new JMenu("File");
		  menuBar.add(menu);

		  mi = new JMenuItem("reload filetree");
		  mi.addActionListener(ae -> reloadFiles());
		 menu.add(mi);

		 mi = new JMenuItem("サンプルコードのフォルダを開く");
		  mi.addActionListener(ae -> openWorkingDir());
		 menu.add(mi);

		  mi = new JMenuItem("FactoryTestを書き込む");
		     mi.addActionListener(ae -> uploadFactoryTest());
		     menu.add(mi);
		

		     // Fixed to false, so the Help menu always gets its Japanese labels.
		     boolean isEnglish = false;

			  menu = new JMenu(isEnglish?"Help":"ヘルプ");
		  menuBar.add(menu);
		  
		  mi = new JMenuItem(isEnglish?"Usage":"つかいかた");
		  mi.addActionListener(ae -> openURL("https://slides.example/presens/dview/395/"));
		 menu.add(mi);
		 
		  mi = new JMenuItem(isEnglish?"open Website":"実験Webサイト");
		  mi.addActionListener(ae -> openURL("https://course.example/m5stickcplus/index.html"));
		 menu.add(mi);
		 
		  mi = new JMenuItem(isEnglish?"MQTT Client":"MQTTクライアント");
		  // create returns the already open window if there is one, so repeated clicks show the
		  // same MQTT window.
		  mi.addActionListener(ae -> {
			  MqttWindow mqttwin = MqttWindow.create();
			  mqttwin.setVisible(true);

			
		  });
		 menu.add(mi);

		setJMenuBar(menuBar);
		setSize(310,600);
		// Puts the window 10 px from the left edge, vertically centred: a 1080 px high screen and
		// a 600 px high window give y = (1080 - 600) / 2 = 240.
		setLocation(MqttWindow.leftOfScreen(getSize()));
		
		// Receives this launcher; its validSerialNames list is what chooseSerial feeds back into
		// updateSerialMenu.
		serialChecker = new SerialChecker(this);
			
	}
	
	/**
	 * Rebuilds the whole menu each call. Port choice: no ports clears App.serialName, one port is
	 * taken as is, and with several the previous choice is kept if still listed, else the first is
	 * taken. With ["COM3","COM5"], a previous "COM5" stays; a previous "COM7" becomes "COM3".
	 */
	void updateSerialMenu(ArrayList<String> validSerialNames) {
		serialMenu.removeAll();
		JMenuItem mi = new JMenuItem("シリアルモニタを開く");
		mi.addActionListener( ae -> SerialWindow.invoke(true));
		serialMenu.add(mi);
		
		// The disabled item is only a heading and appears only when there are ports to pick.
		if(validSerialNames.size() > 0) {
			serialMenu.addSeparator();
			JMenuItem label = new JMenuItem("使用するシリアルポートを選択");
			label.setEnabled(false);
			serialMenu.add(label);
		}
		
		boolean hasCurrent = false;
		if(validSerialNames.size() == 0) {
			App.serialName = null;
		} else if(validSerialNames.size() == 1) {
			App.serialName = validSerialNames.get(0);	
		} else { //2つ以上あったとき
			//前回選択されてたのがリストにあればそのまま
			String currentName = App.serialName;
			for(String s: validSerialNames) {
				if(s.equals(currentName)) hasCurrent = true;
			}
			if(!hasCurrent) App.serialName = validSerialNames.get(0);		
		}
			
		for(String s: validSerialNames) {
			JCheckBoxMenuItem jcbmi = new JCheckBoxMenuItem(s);
			serialMenu.add(jcbmi);
			// The current port gets a handler that re-checks it, since a check box item toggles
			// itself on click and would otherwise show as unchecked.
			if(s.equals(App.serialName)) {
				jcbmi.setSelected(true);
				jcbmi.addActionListener(e -> dummychooseSerial(e));
			} else {
				jcbmi.addActionListener(e -> chooseSerial(e));				
			}
		}
		serialMenu.addSeparator();
		mi = new JMenuItem("シリアルモニタをすべて閉じる");
		mi.addActionListener( ae -> SerialWindow.disposeAll());
		serialMenu.add(mi);
		mi = new JMenuItem("シリアルモニタをすべて開く");
		mi.addActionListener( ae -> SerialWindow.openAll());
		serialMenu.add(mi);
	}
	/**
	 * Undoes the self-toggle so the active port always stays checked.
	 */
	void dummychooseSerial(ActionEvent e) {
		JCheckBoxMenuItem mi = (JCheckBoxMenuItem)e.getSource();
		mi.setSelected(true);
	}
	void chooseSerial(ActionEvent e) {
		// A JCheckBoxMenuItem's action command defaults to its text, here the port name;
		// rebuilding the menu moves the checkmark to it.
		App.serialName = e.getActionCommand();
		updateSerialMenu(serialChecker.validSerialNames);
	}

	public void renameOrDeleteNWPFolder() {
		// Both a yes and a no answer just reload the tree; cancel or closing the dialog leaves it
		// as it is.
		int res = JOptionPane.showConfirmDialog(this,"NWPフォルダを削除するなら「いいえ」、『NWP_日付_時刻』にフォルダ名を変更するなら「はい」を押してください。");
		if(res == JOptionPane.YES_OPTION) {
			reloadFiles();
		} else if(res == JOptionPane.NO_OPTION) {
			reloadFiles();
		}

	}
	
	
	public void runCommand(String cmd, String chdir) {
		System.out.println(cmd);
		// The command is echoed to standard output before CommandRunner takes over.
		new CommandRunner(cmd, chdir).startstop();
	}

	public void stopProcess(boolean isAll) {
		ArrayList<Process> toberemoved = new ArrayList<Process>();
		for(Process proc: allProcs) {
			// With isAll every process is killed; otherwise only processes that have already ended
			// are picked up.
			if(isAll || !proc.isAlive()) {
				proc.destroyForcibly();
				toberemoved.add(proc);
			}
		}
		// Removal happens in a second loop because removing from allProcs while iterating it would
		// throw ConcurrentModificationException. For each removed process, every console in
		// JTAConsole.winStack is closed and disposed.
		for(Process delproc: toberemoved) {
			allProcs.remove(delproc);
			Enumeration<JTAConsole> enu =JTAConsole.winStack.elements();
			while(enu.hasMoreElements()) {
				JTAConsole con = enu.nextElement();
				con.windowClosing(null);
				con.frame.dispose();
			}
		}
	}
	
	
	public void reloadFiles() {
		FileTreeModel model = new FileTreeModel(root, false);
		// A fresh model picks up files added or removed on disk; setting a model resets which
		// folders are expanded.
		tree.setModel(model);
	}
	
	/**
	 * On confirm, downloads, opens the jar folder, then reboots with the new jar name. A check or
	 * download that fails is only reported.
	 */
	public void downloadLatest() {
		boolean isLatest = App.isLatest();
		// latestVersion is tested before isLatest's result, so a failed check is reported as such
		// rather than as up to date.
		if(App.latestVersion == null) {
			JOptionPane.showMessageDialog(this, "最新版を確認できませんでした\n("+App.downloadurl+")");
		} else if(isLatest) {
			JOptionPane.showMessageDialog(this, "最新版です : v"+version+"\n(download folder: "+App.execPath.getParent().toString()+")");			
		} else {
			int res = JOptionPane.showConfirmDialog(this, "最新版 \n("+App.latestVersion+") をダウンロードする?\n(download folder: "+App.execPath.getParent().toString()+")");
			if(res == JOptionPane.YES_OPTION) {
				String execjarfilename = App.download();
				if(execjarfilename == null) {
					JOptionPane.showMessageDialog(this, "ダウンロードできませんでした");
					return;
				}
				// The jar folder is opened before the reboot so the downloaded file can be seen
				// there.
				openExecPath();
				App.reboot(execjarfilename);
			}
			
		}
	}
	
	
	public void openWorkingDir() {
		openFolder(new File(App.workingDir));
	}
	public void openExecPath() {
		openFolder(App.execPath.getParent().toFile());
	}
	/**
	 * Reboots into the jar that is running now, with no delay in run.
	 */
	public void restart() {reboot_msec = 0;App.reboot(App.execPath.toString());}
	
	public void openFolder(File path) {
        try {
        	Desktop.getDesktop().open(path);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	public void openURL(String url) {
		// Does nothing where the desktop cannot open a browser.
		if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
			try {
				Desktop.getDesktop().browse(new URI(url));
			} catch (IOException | URISyntaxException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void mouseClicked(MouseEvent e) {
		if(e.getClickCount() == 2)  openEditor();
	}
	private void openEditor() {
		// Nothing happens with no selection; directories are skipped so they only expand or
		// collapse in the tree.
		TreePath tp = tree.getSelectionModel().getSelectionPath();
		if(tp == null) return ;
		
		File node = (File) tp.getLastPathComponent();
		if(node.isDirectory()) return;

		Editor ed = file2editor.get(node);
		if(ed == null) {
			// A new Editor is only stored here; an existing one is shown again and brought to the
			// front.
			ed = new Editor(node);
			file2editor.put(node, ed);
		} else {
			ed.setVisible(true);
			ed.toFront();
		}

		System.out.println(node.toString());
	}
	
	
	private void uploadFactoryTest() {
		new ScriptRunner("_Upload_FactoryTest", null).startstop();
	}

	
	@Override public void mousePressed(MouseEvent e) {}
	@Override public void mouseReleased(MouseEvent e) {}
	@Override public void mouseEntered(MouseEvent e) {}
	@Override public void mouseExited(MouseEvent e) {}

	@Override public void mouseDragged(MouseEvent e) {}
	@Override public void mouseMoved(MouseEvent e) {}

	@Override public void keyTyped(KeyEvent e) {}
	@Override public void keyPressed(KeyEvent e) {
		if(e.getKeyCode() == KeyEvent.VK_SPACE) openEditor();
		// Any of Ctrl, Alt, AltGr or Meta combined with Q or W ends the program.
		if( e.isControlDown() || e.isAltDown() || e.isAltGraphDown() || e.isMetaDown()){
			if(e.getKeyCode() == KeyEvent.VK_Q) System.exit(0);
			if(e.getKeyCode() == KeyEvent.VK_W) System.exit(0);
		}
	}
	@Override public void keyReleased(KeyEvent e) {}
	
	public void run() {
		try {
			Thread.sleep(reboot_msec);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		System.exit(0);
	}

	public void updateTitle(String string) {
		// Keeps the version prefix, e.g. "COM3" gives "IoTP v0.54 COM3".
		this.setTitle("IoTP v"+version+" "+string);
	}

	
}
