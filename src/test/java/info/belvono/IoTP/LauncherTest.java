/*
 * Tests a Launcher built once over a SampleSrc folder in a temp folder and shared by all tests. It
 * covers the file tree, editors opened from the tree, serial boards plugged in as socat
 * pseudo-terminals, serial monitors, the update check and the MQTT window. Port changes, consoles
 * and dialogs show up later than the action that causes them, so the tests poll with waitFor
 * instead of asserting at once.
 */
package info.belvono.IoTP;

import static info.belvono.IoTP.TestUtil.menuItem;
import static info.belvono.IoTP.TestUtil.onEdt;
import static info.belvono.IoTP.TestUtil.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

class LauncherTest {
	/**
	 * Static, like the launcher, so that one window serves every test; files added by one test
	 * stay for the next.
	 */
	@TempDir static Path tmp;
	static File root;
	static Launcher launcher;

	@BeforeAll
	static void start() throws Exception {
		root = new File(tmp.toFile(), "SampleSrc");
		new File(root, "Hello").mkdirs();
		Files.writeString(root.toPath().resolve("Hello/Hello.ino"), "void setup() {}\n");
		Files.writeString(root.toPath().resolve("b.txt"), "b\n");
		Files.writeString(root.toPath().resolve(".hidden"), "");
		// The factory script prints its first argument in brackets, which shows which port it was
		// given.
		Files.writeString(root.toPath().resolve("_Upload_FactoryTest.sh"), "echo \"factory [$1]\"\n");
		App.workingDir = root.getAbsolutePath();
		launcher = onEdt(() -> new Launcher(root));
		onEdt(() -> { launcher.setVisible(true); return null; });
	}

	/**
	 * Reads the names from whatever model the tree holds now, so it also sees a model put in by a
	 * reload.
	 */
	static List<String> names(Object dir) {
		TreeModel model = launcher.tree.getModel();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < model.getChildCount(dir); i++) names.add(((File) model.getChild(dir, i)).getName());
		return names;
	}

	@Test
	void treeListsTheFolderAndReloadShowsNewFiles() throws Exception {
		TreeModel model = launcher.tree.getModel();
		// The names sort by UTF-16 code: H (0x48) before _ (0x5F) before b (0x62). .hidden is not
		// listed.
		assertEquals(List.of("Hello", "_Upload_FactoryTest.sh", "b.txt"), names(model.getRoot()));
		Object hello = model.getChild(model.getRoot(), 0);
		assertFalse(model.isLeaf(hello));
		assertEquals(List.of("Hello.ino"), names(hello));
		assertTrue(model.isLeaf(model.getChild(hello, 0)));
		// The renderer is asked directly and must label the node with its file name, not its path.
		Component label = launcher.tree.getCellRenderer().getTreeCellRendererComponent(launcher.tree, model.getChild(hello, 0), false, false, true, 0, false);
		assertEquals("Hello.ino", ((JLabel) label).getText());

		Files.writeString(root.toPath().resolve("c.txt"), "");
		onEdt(() -> { menuItem(launcher, "reload filetree").doClick(); return null; });
		assertTrue(names(launcher.tree.getModel().getRoot()).contains("c.txt"));
	}

	@Test
	void spaceOpensAFileAndDoubleClickReopensItsEditor() throws Exception {
		File b = new File(root, "b.txt");
		Editor ed = onEdt(() -> {
			TreeModel model = launcher.tree.getModel();
			// Space on the selected b.txt opens it. file2editor maps the File to its editor, so
			// the editor is looked up by b.
			launcher.tree.setSelectionPath(new TreePath(new Object[] {model.getRoot(), new MyFile(b.getPath())}));
			launcher.keyPressed(new KeyEvent(launcher.tree, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_SPACE, ' '));
			return launcher.file2editor.get(b);
		});
		waitFor("the editor", ed::isShowing);
		assertEquals("b\n", ed.textArea.getText());
		onEdt(() -> {
			ed.keyPressed(new KeyEvent(ed.textArea, KeyEvent.KEY_PRESSED, 0, KeyEvent.CTRL_DOWN_MASK, KeyEvent.VK_W, 'w'));
			return null;
		});
		assertFalse(ed.isVisible());
		onEdt(() -> {
			// A double click (count 2) with b.txt still selected must show the same editor again
			// rather than build a new one.
			launcher.mouseClicked(new MouseEvent(launcher.tree, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 2, false));
			return null;
		});
		assertSame(ed, launcher.file2editor.get(b));
		assertTrue(ed.isVisible());
	}

	@Test
	void factoryTestUploadRunsTheFoldersScriptWithThePort() throws Exception {
		Process board = TestUtil.plugBoard("COM42");
		try {
			// Plugging in a board is enough for the launcher to pick it as App.serialName.
			waitFor("COM42 chosen", () -> "COM42".equals(App.serialName));
			onEdt(() -> { menuItem(launcher, "FactoryTestを書き込む").doClick(); return null; });
			JTAConsole con = EditorTest.console();
			// The menu item runs the folder's _Upload_FactoryTest.sh with the chosen port as its
			// argument.
			waitFor("the script's line", () -> con.getText().contains("factory [COM42]"));
		} finally {
			TestUtil.unplug(board, "COM42");
		}
	}

	@Test
	void portsShowInTheTitleAndTheSerialMenuChoosesOne() throws Exception {
		Process first = TestUtil.plugBoard("COM43");
		Process second = TestUtil.plugBoard("COM44");
		try {
			waitFor("both in the title", () -> launcher.getTitle().contains("COM43") && launcher.getTitle().contains("COM44"));
			waitFor("the menu", () -> menuItem(launcher, "COM44") != null);
			onEdt(() -> { menuItem(launcher, "COM44").doClick(); return null; });
			assertEquals("COM44", App.serialName);
			assertTrue(menuItem(launcher, "COM44").isSelected());
			assertFalse(menuItem(launcher, "COM43").isSelected());
		} finally {
			TestUtil.unplug(first, "COM43");
			TestUtil.unplug(second, "COM44");
		}
		// Once both boards are gone, the title loses the port names but keeps its trailing space,
		// and no port stays chosen.
		waitFor("no port in the title", () -> launcher.getTitle().equals("IoTP v0.54 "));
		assertEquals(null, App.serialName);
	}

	@Test
	void monitorShowsTheBoardClosesWhenItGoesAndReturnsWithIt() throws Exception {
		Process board = TestUtil.plugBoard("COM45");
		Process other = null;
		try {
			waitFor("COM45 chosen", () -> "COM45".equals(App.serialName));
			// A second board stays while this one goes and comes back.
			other = TestUtil.plugBoard("COM47");
			waitFor("COM47 listed", () -> launcher.getTitle().contains("COM47"));
			onEdt(() -> { menuItem(launcher, "シリアルモニタを開く").doClick(); return null; });
			// The same SerialWindow object is watched through the whole test. It hides when its
			// board goes and shows again, with its port reopened, when the board comes back.
			SerialWindow monitor = SerialWindow.hash.get("COM45");
			waitFor("the monitor", monitor::isShowing);
			TestUtil.send(board, "hello\n");
			waitFor("hello", () -> monitor.jta.getText().contains("hello"));

			TestUtil.unplug(board, "COM45");
			waitFor("the monitor to close", () -> !monitor.isVisible());
			board = TestUtil.plugBoard("COM45");
			waitFor("the monitor to return", monitor::isShowing);
			// A copy that the lambda can capture, since board is assigned again above.
			Process back = board;
			waitFor("the port to open", monitor.port::isOpen);
			TestUtil.send(back, "again\n");
			waitFor("again", () -> monitor.jta.getText().contains("again"));

			onEdt(() -> { menuItem(launcher, "シリアルモニタをすべて閉じる").doClick(); return null; });
			// Closing all empties the name table and closes the ports. Opening all then builds
			// monitors again for the ports the launcher lists.
			assertTrue(SerialWindow.hash.isEmpty());
			assertFalse(monitor.port.isOpen());
			onEdt(() -> { menuItem(launcher, "シリアルモニタをすべて開く").doClick(); return null; });
			assertTrue(SerialWindow.hash.get("COM45").port.isOpen());
		} finally {
			SerialWindow.disposeAll();
			TestUtil.unplug(board, "COM45");
			if (other != null) TestUtil.unplug(other, "COM47");
		}
	}

	@Test
	void updateCheckSaysWhenTheServerOrTheDownloadFails() throws Exception {
		// An array, so the list body can be set between the two checks; a null body makes the
		// server answer 404.
		String[] list = {null};
		HttpServer server = TestUtil.updateSite(tmp, path -> path.endsWith(".jar") ? null : list[0]);
		try {
			// Uses invokeLater instead of onEdt, because downloadLatest waits in modal dialogs on
			// the event thread and this thread must stay free to answer them.
			SwingUtilities.invokeLater(launcher::downloadLatest);
			answer("最新版を確認できませんでした", JOptionPane.OK_OPTION);
			list[0] = "IoTP-0.55.jar\n";
			SwingUtilities.invokeLater(launcher::downloadLatest);
			// Now the list names a newer jar, so a question comes first. The jar path answers 404,
			// which makes the download fail.
			answer("(IoTP-0.55.jar) をダウンロードする?", JOptionPane.YES_OPTION);
			answer("ダウンロードできませんでした", JOptionPane.OK_OPTION);
		} finally {
			server.stop(0);
		}
	}

	/**
	 * Waits for a showing option pane whose message contains text, then sets its value on the
	 * event thread, which closes its dialog with that choice.
	 */
	static void answer(String text, int value) throws Exception {
		waitFor(text, () -> pane(text) != null);
		onEdt(() -> { pane(text).setValue(value); return null; });
	}

	static JOptionPane pane(String text) {
		for (Window w : Window.getWindows()) {
			if (w.isShowing() && w instanceof JDialog && ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane p
					&& String.valueOf(p.getMessage()).contains(text)) return p;
		}
		return null;
	}

	@Test
	void mqttWindowOfTheLauncherSaysWhenTheBrokerDropsIt() throws Exception {
		MqttWindow w = MqttTest.window("iotp/lost");
		onEdt(() -> { w.connectB.doClick(); return null; });
		waitFor("Connected.", () -> w.jta.getText().contains("Connected.\n"));
		// The broker drops a client when another connects with its id.
		MqttClient other = new MqttClient("tcp://localhost:1883", w.subscriber.client.getClientId(), new MemoryPersistence());
		other.connect();
		try {
			waitFor("the loss", () -> w.jta.getText().contains("Connection lost\n"));
		} finally {
			other.disconnect();
			other.close();
		}
		onEdt(() -> { w.connectB.doClick(); return null; });
		onEdt(() -> { w.connectB.doClick(); return null; });
		// Uses endsWith because the earlier Connected. line is still in the text.
		waitFor("connected again", () -> w.jta.getText().endsWith("Connected.\n"));
	}

	@Test
	void openWithNoChosenPortOffersThePorts() throws Exception {
		Process board = TestUtil.plugBoard("COM46");
		try {
			waitFor("COM46 chosen", () -> "COM46".equals(App.serialName));
			// Clearing the chosen port makes the open item show the port picker instead of a
			// monitor.
			App.serialName = null;
			onEdt(() -> { menuItem(launcher, "シリアルモニタを開く").doClick(); return null; });
			waitFor("the picker", () -> SerialSelector.frame != null && SerialSelector.frame.isShowing());
			onEdt(() -> {
				// The picker's port buttons are the children of the first component in its content
				// pane. Clicking COM46 must choose that port and open its monitor.
				for (Component c : ((java.awt.Container) SerialSelector.frame.getContentPane().getComponent(0)).getComponents()) {
					if ("COM46".equals(((AbstractButton) c).getText())) ((AbstractButton) c).doClick();
				}
				return null;
			});
			assertEquals("COM46", App.serialName);
			assertTrue(SerialWindow.hash.get("COM46").port.isOpen());
		} finally {
			SerialWindow.disposeAll();
			TestUtil.unplug(board, "COM46");
		}
	}
}
