package info.belvono.IoTP;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;

/**
 * Helpers of the tests: waiting, the event thread, menu items, and a board on a pseudo-terminal.
 */
final class TestUtil {
	static void waitFor(String what, BooleanSupplier cond) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(50);
		}
	}

	static <T> T onEdt(Callable<T> c) throws Exception {
		FutureTask<T> task = new FutureTask<T>(c);
		SwingUtilities.invokeLater(task);
		return task.get();
	}

	static JMenuItem menuItem(JFrame frame, String text) {
		for (MenuElement m : frame.getJMenuBar().getSubElements()) {
			for (java.awt.Component c : ((JMenu) m).getMenuComponents()) {
				if (c instanceof JMenuItem && text.equals(((JMenuItem) c).getText())) return (JMenuItem) c;
			}
		}
		return null;
	}

	/** socat links a pseudo-terminal at /dev/name; what is written to the process the port reads. */
	static Process plugBoard(String name) throws Exception {
		Process p = new ProcessBuilder("socat", "PTY,link=/dev/" + name + ",raw,echo=0", "STDIO").start();
		waitFor("/dev/" + name, () -> new File("/dev/" + name).exists());
		return p;
	}

	static void send(Process board, String text) throws Exception {
		board.getOutputStream().write(text.getBytes());
		board.getOutputStream().flush();
	}

	static void unplug(Process board, String name) throws Exception {
		board.destroy();
		waitFor("no /dev/" + name, () -> !new File("/dev/" + name).exists());
	}
}
