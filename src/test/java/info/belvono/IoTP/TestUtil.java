package info.belvono.IoTP;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;

import com.sun.net.httpserver.HttpServer;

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

	/**
	 * An update site on localhost that answers each path with the body given for it, or 404 for
	 * null; App is pointed at it, and runs as IoTP-0.54.jar in dir.
	 */
	static HttpServer updateSite(Path dir, Function<String, String> bodyOf) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", ex -> {
			String body = bodyOf.apply(ex.getRequestURI().getPath());
			ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.getBytes().length);
			if (body != null) ex.getResponseBody().write(body.getBytes());
			ex.close();
		});
		server.start();
		App.downloadurl = "http://localhost:" + server.getAddress().getPort() + "/IoTP";
		App.execPath = dir.resolve("IoTP-0.54.jar");
		return server;
	}

	static void unplug(Process board, String name) throws Exception {
		board.destroy();
		waitFor("no /dev/" + name, () -> !new File("/dev/" + name).exists());
	}
}
