package info.belvono.IoTP;

import com.fazecast.jSerialComm.SerialPort;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Serial monitor: a window titled with the port's name that shows what the board sends, read at
 * 115200 baud 8N1 on a thread of its own.
 */
public class SerialWindow extends JFrame implements Runnable {
	/**
	 * Port name to its monitor; a monitor whose port has gone stays here so that it can reconnect.
	 */
	static Hashtable<String, SerialWindow> hash = new Hashtable<String, SerialWindow>();

	SerialPort port;
	JTextArea jta;
	Thread thread;

	public SerialWindow(SerialPort sp) {
		super(sp.getSystemPortName());
		port = sp;
		jta = new JTextArea();
		jta.setEditable(false);
		getContentPane().add(new JScrollPane(jta));
		setSize(500, 300);
		setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override public void windowClosing(WindowEvent e) {
				closeSerialPort(e);
			}
		});
		reconnect();
	}

	public void run() {
		byte[] buf = new byte[1024];
		while (port.isOpen()) {
			int n = port.readBytes(buf, buf.length);
			if (n < 0) { // the board has gone: a port left open would still be listed
				port.closePort();
				break;
			}
			if (n > 0) {
				String s = new String(buf, 0, n, StandardCharsets.UTF_8);
				SwingUtilities.invokeLater(() -> {
					jta.append(s);
					jta.setCaretPosition(jta.getDocument().getLength());
				});
			}
		}
	}

	/**
	 * Closes the port, so that an upload script can take it; the window stays.
	 */
	public void closeSerialPort(WindowEvent e) {
		port.closePort();
	}

	public void disposeWin() {
		closeSerialPort(null);
		setVisible(false);
	}

	public void reconnect() {
		if (!port.isOpen()) {
			port.setComPortParameters(115200, 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY);
			port.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 100, 0);
			port.openPort();
			thread = new Thread(this);
			thread.start();
		}
		SwingUtilities.invokeLater(() -> setVisible(true));
	}

	public static void disposeByName(String name) {
		if (name == null) return;
		SerialWindow sw = hash.remove(name);
		if (sw != null) {
			sw.closeSerialPort(null);
			sw.dispose();
		}
	}

	public static void disposeAll() {
		for (String name : new ArrayList<String>(hash.keySet())) disposeByName(name);
	}

	public static void openAll() {
		for (String name : Launcher.theapp.serialChecker.validSerialNames) open(name);
	}

	/**
	 * Opens App.serialName's monitor; with no port chosen, ask lets the user pick one.
	 */
	public static void invoke(boolean ask) {
		if (App.serialName != null) open(App.serialName);
		else if (ask) SerialSelector.show(SerialPort.getCommPorts());
	}

	static void open(String name) {
		SerialWindow sw = hash.get(name);
		if (sw == null) hash.put(name, new SerialWindow(SerialPort.getCommPort(name)));
		else sw.reconnect();
	}

	/**
	 * Forgets App.serialName when no port of that name is present now; tell says so in a dialog.
	 */
	public static void check(boolean tell) {
		for (SerialPort sp : SerialPort.getCommPorts()) {
			if (sp.getSystemPortName().equals(App.serialName)) return;
		}
		if (tell) JOptionPane.showMessageDialog(Launcher.theapp, App.serialName + " がみつかりません");
		App.serialName = null;
	}
}
