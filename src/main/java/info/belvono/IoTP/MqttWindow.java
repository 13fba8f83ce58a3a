/*
 * Window that subscribes to an MQTT topic and prints arriving messages, and publishes the text
 * typed in the bottom field. Connect starts a thread running run, which builds an MqttSubscriber
 * with this window as its MqttCallback, so messageArrived and connectionLost write into the text
 * area. The volatile thread and subscriber fields are shared between the event thread and that
 * connect thread: thread is non-null from a Connect click until failure or Disconnect. Publishing
 * builds a new MqttPublisher per message and needs no connection. Closing unsubscribes and, when
 * no visible launcher exists, ends the JVM.
 */
package info.belvono.IoTP;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class MqttWindow extends JFrame implements ActionListener, WindowListener ,  MqttCallback, Runnable, KeyListener{
	/**
	 * Single shared window handed out by create; closeWin clears it so the next create builds a
	 * new one.
	 */
	static MqttWindow theMqttWindow;

    JTextField jtf, brokerjtf, brokerportjtf, topicjtf;
    JTextArea  jta;
    /**
     * Used by connect to refuse a second attempt while one is running or connected; cleared on
     * failure and on Disconnect.
     */
    volatile Thread thread;
    
    JButton connectB;
    
    /**
     * Non-null only after run has created it; Disconnect and closeWin unsubscribe and clear it.
     */
    volatile MqttSubscriber subscriber;

    public static MqttWindow create() {
    	if(theMqttWindow != null) return theMqttWindow;
    	theMqttWindow = new MqttWindow();
    	return theMqttWindow;
    	
    }

    public static void main(String[] args) {
		// Run this way, Launcher.theapp is null, so closing the window or losing the connection
		// ends the program.
		new MqttWindow();
    }

    
	public MqttWindow() {
		super("MQTT TestApp");

		brokerjtf = new JTextField("mqtt.broker.example", 30);
		brokerjtf.addKeyListener(this);

		brokerportjtf = new JTextField("1883", 10);
		brokerportjtf.addKeyListener(this);
		
		topicjtf = new JTextField("+");
		topicjtf.addKeyListener(this);
		
		connectB = new JButton("Connect");
		connectB.addKeyListener(this);
		connectB.addActionListener( e -> connect(e));
		
		JPanel settingP = new JPanel();
		// The brace block only groups the construction of the two setting panels.
		settingP .setLayout(new BoxLayout(settingP , BoxLayout.Y_AXIS));{
			JPanel brokerP = new JPanel(new BorderLayout());
			brokerP.setBorder( BorderFactory.createTitledBorder("Broker ( ex. mqtt.broker.example ) and port ( ex. 1883 )"));
			brokerP.add(brokerjtf    ,BorderLayout.CENTER);
			brokerP.add(brokerportjtf ,BorderLayout.EAST);
			
			settingP.add(brokerP);

			JPanel topicP = new JPanel(new BorderLayout());
			topicP.setBorder( BorderFactory.createTitledBorder("Topic ( ex. jikken | jikken/A1han | jikken/+ )"));
			topicP.add(topicjtf);
			topicP.add(connectB, BorderLayout.EAST);

			settingP.add(topicP);
		}
        // Starts with a grey hint text that the focus listener clears on focus and restores when
        // the field is left empty.
        jtf = new JTextField("(ここをクリックして、入力して、Enterを押すと、publishします)");
        jtf.addKeyListener(this);
        jtf.setForeground(Color.GRAY);
        jtf.addFocusListener(new FocusListener() {
        	@Override public void focusLost(FocusEvent e) {
        		if(jtf.getText().isEmpty()) {
        			jtf.setForeground(Color.GRAY);
        			jtf.setText("(ここをクリックして、入力して、Enterを押すと、publishします)");
        		}
        	}
        	@Override public void focusGained(FocusEvent e) {
        		if(jtf.getText().equals("(ここをクリックして、入力して、Enterを押すと、publishします)")) {
        			jtf.setText("");
        			jtf.setForeground(Color.BLACK);
        		}
        	}
        }
        );
        jtf.setBackground(new Color(210, 255, 255));

        getContentPane().add(settingP, BorderLayout.NORTH);
        
		jta = new JTextArea();
		jta.addKeyListener(this);
		jta.setBackground(Color.lightGray);
		getContentPane().add(new JScrollPane(jta), BorderLayout.CENTER);


		JPanel publishP = new JPanel(new BorderLayout());
		publishP.setBorder( BorderFactory.createTitledBorder("Publish to the topic (未接続でもTopicが指定されていれば送信できます)"));
		publishP.add(jtf);
		getContentPane().add(publishP, BorderLayout.SOUTH);
		
		
        setSize(600, 500);
        setLocation(centerOfScreen(this.getSize()) );
		SwingUtilities.invokeLater(() -> setVisible(true)); //これはイベントキューに貯まって順番に呼ばれる.
        // Closing does nothing by default, so the window only goes away through closeWin via the
        // window listener.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        
        // Enter in this field calls actionPerformed; a JTextField's action command defaults to its
        // text, which becomes the message.
        jtf.addActionListener(this);
        this.addWindowListener(this);
        this.addKeyListener(this);
        
        appendToJTA("まだ接続していません。Topicを設定してConnectをおしてください。\n");
	}
	
	/**
	 * Runs on the connect thread. On failure thread and subscriber are cleared so Connect can be
	 * retried; on success the topic is locked and the button becomes Disconnect. The components
	 * are changed on the event dispatch thread.
	 */
	@Override public void run() {
		// Broker, port and topic are read from the fields on this thread, at the moment Connect
		// was clicked.
		subscriber = new MqttSubscriber(brokerjtf.getText(),brokerportjtf.getText(), topicjtf.getText(),this);
		SwingUtilities.invokeLater(() -> jta.setBackground(Color.YELLOW));
		appendToJTA("Try Connecting to broker : tcp://"+brokerjtf.getText()+":"+brokerportjtf.getText()+"\n");
		try {
			subscriber.subscribe();
		} catch (MqttException e1) {
			e1.printStackTrace();
			appendToJTA("接続できませんでした。\n");
			SwingUtilities.invokeLater(() -> jta.setBackground(Color.magenta));
			// Clearing both fields lets the Connect button start a new attempt.
			thread = null;
			subscriber = null;
			return;
		} catch (InterruptedException e1) {
			e1.printStackTrace();
			appendToJTA("接続できませんでした。\n");
			SwingUtilities.invokeLater(() -> jta.setBackground(Color.magenta));
			thread = null;
			subscriber = null;
			return;
		}
		// Success changes the components on the event thread; the topic is locked while
		// subscribed.
		SwingUtilities.invokeLater(() -> {
		appendToJTA("Connected.\n");
		jta.setBackground(Color.WHITE);
		topicjtf.setEditable(false);
		connectB.setText("Disconnect");
		});
	}
	
	private void connect(ActionEvent e) {
		// The button label doubles as the state, since a JButton's action command defaults to its
		// text.
		if(e.getActionCommand().equals("Connect") ) {
			if(thread != null) {
				JOptionPane.showMessageDialog(this, "まだ接続試行中です...");
				return;
			}
			thread = new Thread(this);
			thread.start();
		} else if(e.getActionCommand().equals("Disconnect") ) {
			try {
				subscriber.unsubscribe();
			} catch (MqttException e1) {
				e1.printStackTrace();
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			} finally {
				// The subscriber is dropped and the topic unlocked even when unsubscribe fails.
				subscriber = null;
				appendToJTA("Disconnected.\n");
				jta.setBackground(Color.GRAY);
				topicjtf.setEditable(true);
			}
			connectB.setText("Connect");
			thread = null;
		}
	}
	
	void appendToJTA(String s) {
		// Returns quietly if called before the text area exists.
		if(jta == null) return;
		// Called from the connect and MQTT threads too, so the area is changed on the event thread.
		SwingUtilities.invokeLater(() -> {
		jta.append(s);
		int len = jta.getDocument().getLength();
		// Scrolls to the end only when nothing is selected, so text being selected for copying
		// stays put.
		if(jta.getSelectedText() == null) jta.setCaretPosition(len);
		});
	}
	
	public static Point centerOfScreen(Dimension winSize) {
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		// E.g. a 1920x1080 screen and a 600x500 window give (660, 290).
		return new Point( (screenSize.width-winSize.width)/2,(screenSize.height-winSize.height)/2 );
	}
	/**
	 * Used by Launcher to place its own window at the left edge.
	 */
	public static Point leftOfScreen(Dimension winSize) {
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		return new Point(10, (screenSize.height-winSize.height)/2 );
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		String message = e.getActionCommand();
		
        try {
        	// An empty line is ignored.
        	if(message.length() <= 0) return;
        	
        	//+#を含むTopicにはパブリッシュできない
        	String topic = topicjtf.getText();
        	// A topic like "jikken/+" can be subscribed to but is refused here for publishing.
        	if(topic.contains("#") || topic.contains("+")) {
        		appendToJTA("Publishするとき、Topic にワイルドカード文字 #+ を含めることはできません。");
        		return;
        	}
        	// Built from the current field texts for each message, so it works without Connect.
        	MqttPublisher publisher = new MqttPublisher(brokerjtf.getText(), topicjtf.getText()); //brokerとtopicをこの時点で知らせる.
            publisher.publish(message);
        } 
        catch (Exception ex) {
        	// Any publishing error is printed and shown in the text area rather than thrown.
        	System.out.println(ex.getMessage());
        	appendToJTA("Publishできませんでした。 " + ex.getMessage() + "\n");
        	return;
        }
	}
	
	/**
	 * Unsubscribes if connected, then forgets the shared window so create builds a new one.
	 */
	private void closeWin() {
		if(subscriber != null) {
			try {
				subscriber.unsubscribe();
			} catch (MqttException e1) {
				e1.printStackTrace();
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			} finally {
				subscriber = null;
				appendToJTA("Disconnected.\n");
				jta.setBackground(Color.GRAY);
			}
		}
		theMqttWindow = null;
		connectB.setText("Connect");
		
		// With a visible launcher only this window goes away; standalone it ends the program.
		if(Launcher.theapp != null && Launcher.theapp.isVisible()) {
			this.setVisible(false);
			dispose();
		} else {
			System.exit(0);			
		}	}
	
	@Override public void windowOpened(WindowEvent e) {}
	@Override public void windowClosing(WindowEvent e) {closeWin();	}			

	@Override public void windowClosed(WindowEvent e) {	closeWin();		}			
	@Override public void windowIconified(WindowEvent e) {}
	@Override public void windowDeiconified(WindowEvent e) {	}
	@Override public void windowActivated(WindowEvent e) {	}
	@Override public void windowDeactivated(WindowEvent e) {	}
	
	@Override
	public void connectionLost(Throwable cause) {
        System.out.println("Connection lost");
        // Standalone, losing the connection ends the program; from the launcher the window only
        // says so, and Disconnect then Connect connects again.
        if(Launcher.theapp != null && Launcher.theapp.isVisible()) {
        	appendToJTA("Connection lost\n");
        	SwingUtilities.invokeLater(() -> jta.setBackground(Color.magenta));
        } else {
        	System.exit(1);
        }
	}
	
	@Override
	public void messageArrived(String topic, MqttMessage message) throws MqttException {
		
		// The payload bytes are decoded with the platform default charset.
		appendToJTA("Topic : " +topic+"  Message: "+ new String(message.getPayload())+"\n");
	}
	
	@Override
	public void deliveryComplete(IMqttDeliveryToken token) {
        throw new UnsupportedOperationException("Unimplemented method 'deliveryComplete'");
	}
	
	@Override public void keyTyped(KeyEvent e) {}

	@Override public void keyPressed(KeyEvent e) {
		if( e.isControlDown() || e.isAltDown() || e.isAltGraphDown() || e.isMetaDown()){
			// Any of Ctrl, Alt, AltGr or Meta combined with W closes the window the same way as
			// the close button.
			if(e.getKeyCode() == KeyEvent.VK_W) closeWin();
		}
	}

	@Override public void keyReleased(KeyEvent e) {}
}
