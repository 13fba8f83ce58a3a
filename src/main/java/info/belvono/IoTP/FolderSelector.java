/*
 * Generic modal chooser that shows one button per option, labeled with its toString, plus a cancel
 * button. The dialog's owner is a small frame shown next to it to draw attention and disposed when
 * the dialog closes. getSelectedItem drives the flow: a single option is returned without any
 * dialog, a click returns that option, and cancel or closing returns null. With no options, the
 * title shows the zero-match message and only cancel is offered.
 */
package info.belvono.IoTP;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class FolderSelector<E> extends JDialog implements ActionListener{
	ArrayList<E> options;
	/**
	 * Maps button labels to options; if two options share a label, the later one replaces the
	 * earlier, so both buttons yield it.
	 */
	Hashtable<String, E> hash;
	String messageIfZero;
	boolean okClicked = false;
	E selectedItem;
	/**
	 * Shared by every instance; each construction replaces it with a new frame.
	 */
	static JFrame dummy;
	
	public FolderSelector(ArrayList<E> opts, String message, String _messageIfZero) {
		// The frame is created and stored while building the super call, so it already exists as
		// owner when the dialog is made.
		super(dummy = new JFrame("Notice !! Click Here !!"), message, true);
		options = opts;
		messageIfZero = _messageIfZero;
		getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));
		if (opts.size() == 0)
		{
			setTitle(_messageIfZero);
		} 
		hash = new Hashtable<String, E>();
		for (E obj: options)
		{
			String label = obj.toString();
			JButton b = new JButton(label);
			b.addActionListener(this);
			add(b);
			hash.put(label, obj);
		}
		JButton cancelB = new JButton("cancel");
		cancelB.addActionListener((es)->{
			okClicked  = false;
			System.out.println("Cancel is clicked.");
			dispose();
		});
		add(cancelB);
		pack();
		setLocation(MqttWindow.centerOfScreen(getSize()));
	}
	
	/**
	 * setVisible on this modal dialog blocks until a button disposes it, and only then is the
	 * helper frame disposed.
	 */
	public boolean showDialog() {
		okClicked  = false;
		if (options.size() == 1)
		{
			okClicked = true;
			selectedItem = options.get(0);
		} else
		{
			dummy.setSize(300,50);
			dummy.setLocation(getLocation().x+30,getLocation().y - 30);
			dummy.setVisible(true);
			
			setVisible(true);
			dummy.dispose(); // 選択・cancel・閉じるのどれでも
			setAlwaysOnTop(true);
		}
		return okClicked;
	}
	public E getSelectedItem() {
		if (showDialog()) {
			if (options.size() == 0)
			{
				JOptionPane.showMessageDialog(null, messageIfZero);
				return null;
			} else if (options.size() == 1)
			{
				return options.get(0);
			} else
			{
				return selectedItem;
			}
		} else return null;
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		// The action command is the button text, which is the key used when filling hash.
		selectedItem = hash.get(e.getActionCommand());
		okClicked = true;
		dispose();
		dummy.dispose();
	}
}
