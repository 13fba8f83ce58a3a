/*
 * Tests Editor through its key and action handlers, called on the event thread with made-up
 * events, against files in one temp folder that App.workingDir names. Scripts run from the editor
 * report in a JTAConsole. The tests find it on JTAConsole.winStack and watch it until its start
 * and end markers appear.
 */
package info.belvono.IoTP;

import static info.belvono.IoTP.TestUtil.onEdt;
import static info.belvono.IoTP.TestUtil.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EditorTest {
	@TempDir static Path dir;

	@BeforeAll
	static void folder() {
		App.workingDir = dir.toString();
	}

	/**
	 * Writes the text first, then builds the editor on the event thread so that it loads that
	 * text.
	 */
	static Editor open(String name, String text) throws Exception {
		Path file = dir.resolve(name);
		Files.writeString(file, text);
		return onEdt(() -> new Editor(file.toFile()));
	}

	static void key(Editor ed, int code, int modifiers) throws Exception {
		onEdt(() -> {
			ed.keyPressed(new KeyEvent(ed.textArea, KeyEvent.KEY_PRESSED, 0, modifiers, code, KeyEvent.CHAR_UNDEFINED));
			return null;
		});
	}

	static void press(Editor ed, String button) throws Exception {
		onEdt(() -> {
			ed.actionPerformed(new ActionEvent(ed, ActionEvent.ACTION_PERFORMED, button));
			return null;
		});
	}

	/** The console that the run just started opens on top of the stack. */
	static JTAConsole console() throws Exception {
		waitFor("a console", () -> !JTAConsole.winStack.isEmpty());
		JTAConsole con = JTAConsole.winStack.peek();
		// Waiting for the start marker makes sure the returned console has a run under way.
		waitFor("the run's start", () -> con.getText().contains("=== 実行開始 ==="));
		return con;
	}

	@Test
	void savesTheTextAsItStandsAndReloads() throws Exception {
		Editor ed = open("a.txt", "x\ny\n");
		onEdt(() -> { ed.textArea.setText("x\nz\n"); return null; });
		key(ed, KeyEvent.VK_S, KeyEvent.CTRL_DOWN_MASK);
		assertEquals("x\nz\n", Files.readString(dir.resolve("a.txt")));
		Files.writeString(dir.resolve("a.txt"), "w\n");
		press(ed, "Reload");
		assertEquals("w\n", ed.textArea.getText());

		// A save that fails leaves Save enabled.
		Files.createDirectories(dir.resolve("gone"));
		// Opening the file and then deleting it and its folder makes the next save fail.
		Editor lost = open("gone/d.txt", "d\n");
		Files.delete(dir.resolve("gone/d.txt"));
		Files.delete(dir.resolve("gone"));
		onEdt(() -> {
			// A typed character changes the text before Save is pressed.
			lost.keyTyped(new KeyEvent(lost.textArea, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, 'e'));
			return null;
		});
		press(lost, "Save");
		assertTrue(lost.saveB.isEnabled());
	}

	@Test
	void indentFollowsBracesButNotOnesInComments() throws Exception {
		// The brace inside the comment line must not open a level. Each real level adds two
		// spaces, as the expected text shows.
		Editor ed = open("b.ino", "void f() {\n// not a block {\nif (a) {\nb();\n}\n}\n");
		key(ed, KeyEvent.VK_I, KeyEvent.CTRL_DOWN_MASK);
		assertEquals("void f() {\n  // not a block {\n  if (a) {\n    b();\n  }\n}\n", ed.textArea.getText());

		// The caret at the end of a text that the indent makes shorter.
		Editor shorter = open("e.ino", "    a();\n");
		// Offset 9 is the end of the four spaces, a(); and the newline. After the indent the text
		// is only five characters long.
		onEdt(() -> { shorter.textArea.setCaretPosition(9); return null; });
		key(shorter, KeyEvent.VK_T, KeyEvent.CTRL_DOWN_MASK);
		assertEquals("a();\n", shorter.textArea.getText());
	}

	@Test
	void searchFindsTheNextMatchAndAMissGoesBackToTheStart() throws Exception {
		// Searches go forward from the caret. The first selects 0 to 3 and the second 4 to 7; a
		// miss puts the caret back at 0.
		Editor ed = open("c.txt", "abc abc\n");
		onEdt(() -> {
			ed.searchTF.setText("abc");
			ed.searchTF.postActionEvent();
			return null;
		});
		assertEquals(3, ed.textArea.getCaretPosition());
		assertEquals("abc", ed.textArea.getSelectedText());
		onEdt(() -> { ed.searchTF.postActionEvent(); return null; });
		assertEquals(7, ed.textArea.getCaretPosition());
		onEdt(() -> {
			ed.searchTF.setText("zzz");
			ed.searchTF.postActionEvent();
			return null;
		});
		assertEquals(0, ed.textArea.getCaretPosition());
	}

	@Test
	void runShowsTheScriptsOutputAndSendsItTheTypedLine() throws Exception {
		Editor ed = open("echo.sh", "echo ready\nread line\necho \"got $line\"\n");
		press(ed, "Run");
		JTAConsole con = console();
		waitFor("ready", () -> con.getText().contains("ready"));
		onEdt(() -> {
			// The typed line is appended to the console, and Enter sends it to the script's read.
			con.append("hello");
			con.keyPressed(new KeyEvent(con, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n'));
			return null;
		});
		waitFor("the echo", () -> con.getText().contains("got hello"));
		waitFor("the end", () -> con.getText().contains("=== 終了 ==="));
	}

	@Test
	void ctrlCAndTheSecondRunStopTheScript() throws Exception {
		// The read keeps the script waiting until it is stopped.
		Editor ed = open("wait.sh", "echo waiting\nread line\n");
		press(ed, "Run");
		JTAConsole first = console();
		waitFor("waiting", () -> first.getText().contains("waiting"));
		onEdt(() -> {
			first.keyPressed(new KeyEvent(first, KeyEvent.KEY_PRESSED, 0, KeyEvent.CTRL_DOWN_MASK, KeyEvent.VK_C, 'c'));
			return null;
		});
		waitFor("the end after Ctrl+C", () -> first.getText().contains("=== 終了 ==="));

		press(ed, "Run");
		waitFor("a second console", () -> JTAConsole.winStack.peek() != first);
		JTAConsole second = console();
		waitFor("waiting", () -> second.getText().contains("waiting"));
		// A Run while the script in the second console is still waiting ends that script.
		press(ed, "Run");
		waitFor("the end after the second Run", () -> second.getText().contains("=== 終了 ==="));
	}

	@Test
	void uploadFreesThePortRunsTheScriptAndReopensTheMonitor() throws Exception {
		// The script prints its two arguments, which the console must show as the sketch's file
		// name and the chosen port.
		Files.writeString(dir.resolve("Upload.sh"), "echo \"upload $1 $2\"\n");
		Process board = TestUtil.plugBoard("COM41");
		try {
			App.serialName = "COM41";
			SerialWindow.invoke(false);
			SerialWindow before = SerialWindow.hash.get("COM41");
			assertTrue(before.port.isOpen());

			Editor sketch = open("Hello.ino", "void setup() {}\n");
			Editor other = open("other.txt", "");
			// A closed editor as the last one opened must not stop the console.
			onEdt(() -> { other.setVisible(false); return null; });
			press(sketch, "Upload");

			JTAConsole con = console();
			waitFor("the end", () -> con.getText().contains("=== 終了 ==="));
			assertTrue(con.getText().contains("upload Hello.ino COM41"));
			// The upload closes the old monitor's port and puts a new SerialWindow with an open
			// port under the same name.
			waitFor("the new monitor", () -> SerialWindow.hash.get("COM41") != null && SerialWindow.hash.get("COM41") != before);
			assertFalse(before.port.isOpen());
			assertTrue(SerialWindow.hash.get("COM41").port.isOpen());
		} finally {
			// Monitors are disposed before the board goes, so their ports are closed first.
			SerialWindow.disposeAll();
			TestUtil.unplug(board, "COM41");
		}
	}
}
