/*
 * Tests three of App's helpers: the search for SampleSrc folders, the update check and download
 * against a local HTTP server, and MyDialog's answers, which a second thread drives while the
 * dialog blocks.
 */
package info.belvono.IoTP;

import static info.belvono.IoTP.TestUtil.onEdt;
import static info.belvono.IoTP.TestUtil.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

class AppTest {
	@TempDir Path tmp;

	@Test
	void findsSampleSrcDownToThreeLevelsAndTakesTheOnlyOne() {
		File found = new File(tmp.toFile(), "a/b/c/SampleSrc");
		found.mkdirs();
		// This SampleSrc sits one level deeper than a/b/c/SampleSrc, so it stays out of the
		// result.
		new File(tmp.toFile(), "x/y/z/w/SampleSrc").mkdirs();
		ArrayList<File> dirs = new ArrayList<File>();
		App.findSampleSrcRecursive(tmp.toFile(), dirs, 0);
		assertEquals(List.of(found), dirs);
		assertEquals(found, new FolderSelector<File>(dirs, "several", "none").getSelectedItem());
	}

	@Test
	void checksTheLatestVersionAndDownloadsItBesideTheRunningJar() throws Exception {
		// An array, so that the server's lambda sees the first line when it is changed between
		// checks.
		String[] firstLine = {"IoTP-0.54.jar"};
		HttpServer server = TestUtil.updateSite(tmp, path -> path.endsWith(".jar") ? "new jar" : firstLine[0] + "\nIoTP-0.53.jar\n");
		try {
			// updateSite makes App run as IoTP-0.54.jar, so a list topped by 0.54 counts as latest
			// and one topped by 0.55 does not.
			assertTrue(App.isLatest());
			firstLine[0] = "IoTP-0.55.jar";
			assertFalse(App.isLatest());
			assertEquals(tmp.resolve("IoTP-0.55.jar").toString(), App.download());
			assertEquals("new jar", Files.readString(tmp.resolve("IoTP-0.55.jar")));
		} finally {
			server.stop(0);
		}
	}

	@Test
	void myDialogGivesTheNameAfterOkAndFalseAfterCancel() throws Exception {
		MyDialog ok = onEdt(() -> new MyDialog(null));
		assertTrue(answer(ok, "Taro", "OK"));
		assertEquals("Taro", ok.getInputValue());
		assertFalse(answer(onEdt(() -> new MyDialog(null)), "Jiro", "キャンセル"));
	}

	/**
	 * showDialog blocks this thread until the dialog closes. The typing and the click therefore
	 * come from a helper thread that waits for the dialog to show and then acts on the event
	 * thread.
	 */
	private static boolean answer(MyDialog dialog, String name, String button) {
		new Thread(() -> {
			try {
				waitFor("the dialog", dialog::isShowing);
				onEdt(() -> {
					find(dialog, JTextField.class, null).setText(name);
					find(dialog, AbstractButton.class, button).doClick();
					return null;
				});
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}).start();
		return dialog.showDialog();
	}

	/**
	 * Searches depth-first. A non-null text is compared through a cast to AbstractButton, so text
	 * is only given when type is a button type.
	 */
	private static <T extends Component> T find(Container c, Class<T> type, String text) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child) && (text == null || text.equals(((AbstractButton) child).getText()))) return type.cast(child);
			if (child instanceof Container) {
				T t = find((Container) child, type, text);
				if (t != null) return t;
			}
		}
		return null;
	}
}
