package info.belvono.IoTP;

import com.fazecast.jSerialComm.SerialPort;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;

public class SerialSelector extends JPanel implements ActionListener {
	SerialPort[] options;
	public static JFrame frame;

	public static void show(SerialPort[] opts) {
		JFrame jf = frame = new JFrame("Select SerialPort");

		// Closing the picker exits the whole application, since no port was chosen.
		jf.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		jf.getContentPane().add(new SerialSelector(opts));
		jf.pack();

		Dimension woanted = jf.getSize();
		jf.setLocation(MqttWindow.centerOfScreen(woanted));

		jf.setVisible(true);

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
		// The button label is the system port name, so the action command re-resolves the same
		// port by name; the options array is not consulted.
		SerialPort selectedsp = SerialPort.getCommPort(e.getActionCommand());
		final SerialWindow sw = new SerialWindow(selectedsp);
		SerialWindow.hash.put(selectedsp.getSystemPortName(), sw);
		App.serialName = e.getActionCommand();
		// The picker is only hidden, not disposed, so the static frame stays reusable.
		frame.setVisible(false);
	}
}
