/*
 * Lists serial ports as buttons in a window; a click opens a SerialWindow for that port, stores it
 * in SerialWindow.hash under its system name, sets App.serialName and hides the window.
 */
package info.belvono.IoTP;

import com.fazecast.jSerialComm.SerialPort;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;

public class SerialSelector extends JPanel implements ActionListener {
	SerialPort[] options;
	/**
	 * Static so actionPerformed can hide the window that show builds.
	 */
	public static JFrame frame;

	public static void show(SerialPort[] opts) {
		frame = new JFrame("Select SerialPort");

		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		frame.getContentPane().add(new SerialSelector(opts));
		frame.pack();

		frame.setLocation(MqttWindow.centerOfScreen(frame.getSize()));

		frame.setVisible(true);

	}

	public SerialSelector(SerialPort[] opts) {
		options = opts;
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		for (SerialPort port : options) {

			JButton b = new JButton(port.getSystemPortName());
			b.addActionListener(this);

			add(b);

		}

	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// The action command is the button label, which is the system port name, so the port is
		// looked up again by name instead of taken from options.
		SerialPort selectedsp = SerialPort.getCommPort(e.getActionCommand());
		SerialWindow.hash.put(selectedsp.getSystemPortName(), new SerialWindow(selectedsp));
		App.serialName = e.getActionCommand();
		frame.setVisible(false);
	}
}
