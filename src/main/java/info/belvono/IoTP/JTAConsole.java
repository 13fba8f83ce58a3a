/*
 * Shows a child process's output in a console window and sends typed lines to its input. startBR
 * must get the process first: it stores the process and its streams, then blocks, reading UTF-8
 * lines until output ends and waiting for exit. Each received line goes through Systemoutprintln,
 * which keeps a copy in originalContent and appends to the text area on the event dispatch thread.
 * Enter sends the last line to the process. Ctrl+C with no selection, Ctrl+D, Ctrl+W and closing
 * the window forcibly end the process. The static winStack tracks each console from construction
 * until windowClosing.
 */
package info.belvono.IoTP;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Stack;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;

import org.fife.ui.rtextarea.RTextScrollPane;

public class JTAConsole extends MyRSJTextArea implements Runnable, WindowListener, KeyListener, MouseListener, ActionListener {
	static Stack<JTAConsole> winStack = new Stack<JTAConsole>();
	JFrame frame;
	RTextScrollPane scrollPane;
	Process process;
	Thread thread;
	InputStream instream;
	InputStreamReader isreader;
	BufferedReader reader;	
	OutputStream outstream;
	StringBuilder originalContent;
	String mainSrc;
	
	public JTAConsole(String title) {
		this.frame = new JFrame(title);
		this.frame.getContentPane().add(scrollPane = new RTextScrollPane(this));
		this.frame.setSize(500, 200);
		// Closing only hides the frame; windowClosing then ends the process and drops the console
		// from winStack.
		this.frame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
		this.frame.addWindowListener(this);
		if(Editor.lastOpened != null && Editor.lastOpened.isShowing()) {
			Point lastEditorP = Editor.lastOpened.getLocationOnScreen();
			Dimension lastEditorD = Editor.lastOpened.getSize();
			// The console opens directly below the most recently opened editor window while it
			// is showing.
			this.frame.setLocation(lastEditorP.x, lastEditorP.y + lastEditorD.height );
		}
		this.addKeyListener(this);
		this.addMouseListener(this);
		winStack.push(this);
		originalContent = new StringBuilder();
		// The frame is shown later on the event dispatch thread, so the constructor returns before
		// the window appears.
		SwingUtilities.invokeLater(() -> {
	           this.frame.setVisible(true);
	    });
	}
	public void Systemoutprintln(String s) {
		originalContent.append(s+"\n");
		// Runners call this from their own threads; the text area is changed on the event
		// dispatch thread, where the window may be showing itself at the same time.
		SwingUtilities.invokeLater(() -> {
		this.append(s+"\n");
		int len = this.getDocument().getLength();
		// The caret follows new output only when nothing is selected, so a selection the user is
		// making stays in place.
		if(this.getSelectedText() == null) {
			setCaretPosition(len);
		}
		});
	}
	public void startBR(Process proc) {
		this.process = proc;
		try {
			this.instream = proc.getInputStream(); // destroyProcess closes it
			this.reader = new BufferedReader(new InputStreamReader(this.instream, "UTF-8"));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		this.outstream = this.process.getOutputStream();
		try {
			String line;
			while ((line = this.reader.readLine()) != null) {
				this.Systemoutprintln(line);
			}
			this.reader.close();
			proc.waitFor();
		} catch (IOException | InterruptedException e) {
			System.out.print(e.getClass().getCanonicalName() + " : ");
			System.out.println(e.getLocalizedMessage());
		} 
	}
	@Override
	public void run() {
		// run() reads from the same reader that startBR sets, so startBR must have run first or
		// readLine throws NullPointerException.
		try {
			String line;
			while ((line = this.reader.readLine()) != null) {
				this.Systemoutprintln(line);
			}
					
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void windowOpened(WindowEvent e) {
	}
	private void destroyProcess() {
		
		try {
			if(this.outstream != null)
				this.outstream.close();
			if(this.instream != null)
				this.instream.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		// process must already be set by startBR, since destroyForcibly is called on it without a
		// null check.
		this.process.destroyForcibly();

	}
	@Override
	public void windowClosing(WindowEvent e) {
		destroyProcess();
		winStack.remove(this);
		this.setVisible(false);
		if(!this.process.isAlive()) {
		}
		
	}
	@Override
	public void windowClosed(WindowEvent e) {
	}
	@Override
	public void windowIconified(WindowEvent e) {
	}
	@Override
	public void windowDeiconified(WindowEvent e) {
	}
	@Override
	public void windowActivated(WindowEvent e) {
	}
	@Override
	public void windowDeactivated(WindowEvent e) {
	}
	@Override
	public void keyTyped(KeyEvent e) {
		
	}
	@Override
	public void keyPressed(KeyEvent e) {
		// Key listeners run before the text area inserts the newline, so the line sent is the one
		// just typed, including any output text already on that line.
		if(e.getKeyCode() == KeyEvent.VK_ENTER) {
			sendLastLine();
		}
		/* デバッグ用 */
		if(e.getKeyCode() > 64 && e.getKeyCode() < 96) {
			if (e.isControlDown()) {
				System.out.print("CTRL+");
			}
			if (e.isAltDown()) {
				System.out.print("ALT+");
			}
			if (e.isAltGraphDown()) {
				System.out.print("AltGraph+");
			}
			if (e.isMetaDown()) {
				System.out.print("META+");
			}
			
			System.out.println(KeyEvent.getKeyText(e.getKeyCode()));
		}
		// Any one of Ctrl, Alt, AltGraph or Meta counts as the modifier here.
		if(e.isControlDown() || e.isAltDown() || e.isAltGraphDown() || e.isMetaDown()) {
			if(e.getKeyCode() == KeyEvent.VK_C) {
				// With a selection, C copies it; with none, it ends the process while the window
				// stays open.
				if(this.getSelectedText() != null) {
					Toolkit kit = Toolkit.getDefaultToolkit();
					Clipboard clip = kit.getSystemClipboard();
					StringSelection ss = new StringSelection(this.getSelectedText());
					clip.setContents(ss, ss);
					System.out.println("選択範囲をコピーしました");
				}else {
					destroyProcess();
					
				}	
			}
			// Ctrl+W closes the window just as Ctrl+D does.
			if(e.getKeyCode() == KeyEvent.VK_D || e.getKeyCode() == KeyEvent.VK_W) {
				// windowClosing does not use its event, so null is passed; the frame is then
				// disposed rather than only hidden.
				this.windowClosing(null);
				this.frame.dispose();
			}

		}
	}
	private void sendLastLine() {
		try {
			// The text sent runs from the start to the end offset of line getLineCount()-1, and a
			// newline is added so the process receives a complete line.
			int start = this.getLineStartOffset(this.getLineCount()-1);
			int end = this.getLineEndOffset(this.getLineCount()-1);
			String lastLineText = this.getText(start, end-start) + '\n';
			// getBytes() uses the platform default charset, while output is read as UTF-8.
			byte [] bytes = lastLineText.getBytes();
			this.outstream.write(bytes);
			this.outstream.flush();
		}catch(BadLocationException | IOException e) {
			 System.out.println(e.getLocalizedMessage());
		}	
	}
	@Override
	public void keyReleased(KeyEvent e) {
		
	}
	@Override
	public void mouseClicked(MouseEvent e) {
		if(e.getButton() == MouseEvent.BUTTON3 ) { //右ボタン
	    }
		
	}
	@Override
	public void mousePressed(MouseEvent e) {
		
	}
	@Override
	public void mouseReleased(MouseEvent e) {
		
	}
	@Override
	public void mouseEntered(MouseEvent e) {
		
	}
	@Override
	public void mouseExited(MouseEvent e) {
		
	}
	@Override
	public void actionPerformed(ActionEvent e) {
		// Only the Copy command is handled; other commands are ignored.
		if(e.getActionCommand().equals("Copy")) {
			Toolkit kit = Toolkit.getDefaultToolkit();
			Clipboard clip = kit.getSystemClipboard();
			StringSelection ss = new StringSelection(this.getSelectedText());
			clip.setContents(ss, ss);
		}
	}
	public void closeWin() {
		// Only the frame is disposed; unlike the Ctrl+D path, the process and the winStack entry
		// are left as they are.
		this.frame.dispose();
	}
}
