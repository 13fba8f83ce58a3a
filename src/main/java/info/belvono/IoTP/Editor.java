/*
 * Swing window for editing one file with RSyntaxTextArea. The constructor loads the file and picks
 * the syntax style and buttons by extension: .ino gets C style with Upload, .sh gets shell style
 * with Run, and .class is read-only without a Save button. It also builds a toolbar with a
 * font-size slider, Reload, indent fixing and search. Typing enables Save, while a successful save
 * disables it and fixIndent sets it by whether the text changed. Upload always saves first, then
 * runs a ScriptRunner named "Upload" with the file name. Each new editor becomes lastOpened.
 */
package info.belvono.IoTP;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.FontUIResource;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rsyntaxtextarea.SyntaxConstants;
import org.fife.ui.rtextarea.RTextScrollPane;

public class Editor extends JFrame implements ActionListener, KeyListener {
	File file;
	RSyntaxTextArea textArea;
	JPanel topP;
	JSlider fontSizeJS;
	JButton saveB;
	JButton runB, compileB, execB;
	JButton fixIndentB;
	JTextField searchTF;
	/**
	 * Created only for .sh files, which are also the only ones that get a Run button.
	 */
	ScriptRunner runner;
	
	@SuppressWarnings("serial")
	public Editor(File f) {
		file = f;
		
		textArea = new RSyntaxTextArea(20, 40);

		// Size 16 matches the slider's starting value.
		textArea.setFont(new FontUIResource("sansserif", Font.PLAIN, 16));
		getContentPane().add(new RTextScrollPane(textArea));
		textArea.addKeyListener(this);
		textArea.setAutoIndentEnabled(true);
		// タブ設定 半角スペース2つ
		textArea.setTabSize(2);
	    // The Tab key inserts spaces instead of a tab character.
	    textArea.setTabsEmulated(true);
	    
	    try {
			String d = App.workingDir + File.separator;
			// The title is the canonical path with the working-directory prefix removed, quoted so
			// the separators match literally. Example: workingDir /home/u/SampleSrc and file
			// /home/u/SampleSrc/a/b.ino give the title a/b.ino.
			setTitle(file.getCanonicalPath().replaceFirst("^" + Pattern.quote(d), ""));
		} catch (IOException e) {
			e.printStackTrace();
		}
		setSize(new Dimension(800,400));
		// Places the editor just right of the launcher window when one exists.
		if (Launcher.theapp != null)
		{
			Point launchP = Launcher.theapp.getLocationOnScreen();
			setLocation(launchP.x + Launcher.theapp.getWidth(), launchP.y);
		}
		// Closing only hides the window, so it can be shown again with its text intact.
		setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
		
		// Loading happens before listeners care about edits, and setText fires no keyTyped, so
		// Save starts disabled.
		load();
		
		topP = new JPanel();
		topP.setLayout(new FlowLayout(FlowLayout.CENTER, 1,2));
		// 文字の大きさを変えるスライドバー
		topP.add(new JLabel("size:"));
		// Font size range is 10 to 50, starting at 16.
		fontSizeJS = new JSlider( 10, 50, 16);
		topP.add(fontSizeJS);
		fontSizeJS.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				int size = fontSizeJS.getValue();
				textArea.setFont(new FontUIResource("sansserif", Font.PLAIN, size));
			}
		});
				
		saveB = new JButton("Save");
		saveB.addActionListener(this);
		saveB.setEnabled(false);
		saveB.setToolTipText("保存 (CTRL+S)");
		if (file.getName().endsWith(".ino")) {
			textArea.setSyntaxEditingStyle(SyntaxConstants.SYNTAX_STYLE_C);
			textArea.setCodeFoldingEnabled(true);
			topP.add(saveB);
		} else if (file.getName().endsWith(".sh")) {
			textArea.setSyntaxEditingStyle(SyntaxConstants.SYNTAX_STYLE_UNIX_SHELL);
			topP.add(saveB);
		} else if (file.getName().endsWith(".class")) {
			textArea.setEditable(false);
		} else
			topP.add(saveB);

		JButton loadB = new JButton("Reload");
		loadB.addActionListener(this);
		topP.add(loadB);
		loadB.setToolTipText("再読み込み");
		
		if ( textArea.getSyntaxEditingStyle() == SyntaxConstants.SYNTAX_STYLE_UNIX_SHELL) {
			runB = new JButton("Run");
			runB.addActionListener(this);
			topP.add(runB);
			// The script path is passed without its .sh suffix, e.g. /x/build.sh becomes /x/build.
			runner = new ScriptRunner(file.getAbsolutePath().replaceAll("\\.sh$", ""), null);
		} else if ( textArea.getSyntaxEditingStyle() == SyntaxConstants.SYNTAX_STYLE_C){
			execB = new JButton("Upload");
			execB.setToolTipText("コンパイルと書き込み (CTRL+U)");
			execB.addActionListener(this);
			topP.add(execB);
		}
		fixIndentB = new JButton("インデント調整");
		fixIndentB.setToolTipText("ソースコードの自動フォーマット (CTRL+I or CTRL+T)");
		topP.add(fixIndentB);
		fixIndentB.addActionListener(e-> fixIndent() );
		
		// Gray placeholder text; the focus listener swaps it for an empty black field and restores
		// it when the field is left empty.
		searchTF = new JTextField("search (CTRL+F)", 11);
		searchTF.setToolTipText("ソースコードの検索(CTRL+F) 入力してEnter Escで終了");
		searchTF.setForeground(Color.GRAY);
		searchTF.addFocusListener(new FocusListener() {
			@Override
			public void focusGained(FocusEvent e) {
				if (searchTF.getText().equals("search (CTRL+F)"))
				{
					searchTF.setText("");
					searchTF.setForeground(Color.BLACK);
				}
			}
			@Override
			public void focusLost(FocusEvent e) {
				if (searchTF.getText().isEmpty())
				{
					searchTF.setForeground(Color.GRAY);
					searchTF.setText("search (CTRL+F)");
				}
			}
		});
		SearchTFKeyListener searchAgent = new SearchTFKeyListener(textArea, searchTF);
		searchTF.addActionListener(searchAgent);
		searchTF.addKeyListener(searchAgent);
		topP.add(searchTF);
		
		getContentPane().add(topP, BorderLayout.NORTH);

		SwingUtilities.invokeLater(() -> {
			setVisible(true);
			textArea.requestFocus();
			textArea.setCaretPosition(0);  // 先頭に移動
		});
		
		lastOpened = this;
	}
	
	static Editor lastOpened;

	/**
	 * On a formatter IOException, out stays equal to src, so the text is unchanged. The caret is
	 * clamped to the new length, since formatted text may be shorter.
	 */
	private void fixIndent() {
		int caretPos = textArea.getCaretPosition();
		String src = textArea.getText();
		String out = src;
		try {
			out = IndentProgram.indent(src);
		} catch (IOException e) {
			e.printStackTrace();
		}
		textArea.setText(out);
		textArea.setCaretPosition(Math.min(caretPos, textArea.getDocument().getLength()));
		// Enables Save if formatting changed the text and disables it otherwise.
		saveB.setEnabled(!src.equals(out));
	}
	
	/**
	 * Reads as UTF-8 and appends "\n" after every line, so CRLF endings become LF and a final
	 * newline is added if missing. Returns null only when the file cannot be opened.
	 */
	public static String loadFile(File f)	{
		InputStream is = null;
		try {
			is = new FileInputStream(f);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		}
		BufferedReader br = null;
		try {
			br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		StringBuilder sb = new StringBuilder();
		String line;
		try {
			while ((line = br.readLine()) != null) {
				sb.append(line + "\n");
			}
			br.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		return sb.toString();
	}
 
	public void load() {
		String text = loadFile(file);
		if (text != null) textArea.setText(text); // 読めないときは今の内容を残す
	}
	
	public void save() {
		// Writes the whole text back as UTF-8.
		if (!textArea.isEditable()) return; // .class などの読み取り専用は書き戻さない
		String src = textArea.getText();
        PrintWriter out = null;
        try {
            out = new PrintWriter(file.getAbsolutePath(), "UTF-8");
            out.print(src);
            out.flush();   
        } catch (FileNotFoundException | UnsupportedEncodingException e) {
            e.printStackTrace();
            return; // 保存できなかったので Save ボタンはそのまま
        } finally {
        	if (out != null) out.close();
        }
        System.out.println("保存しました");
        // Reached only after a successful write.
        saveB.setEnabled(false);
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getActionCommand().equals("Save")) {
			save();
		} else if (e.getActionCommand().equals("Reload")) {
			load();
		} else if (e.getActionCommand().equals("Run")) {
			runner.startstop();
		} else if (e.getActionCommand().equals("Upload")) {
			save();
			new ScriptRunner("Upload",file.getName()).startstop();
		}
	}
	@Override
	public void keyTyped(KeyEvent e) {
		saveB.setEnabled(true);
	}
	@Override
	public void keyPressed(KeyEvent e) {
		// Any of Ctrl, Alt, AltGr or Meta enables the shortcuts below, so Alt+S also saves. Each
		// key is checked independently.
		if (e.isControlDown() || e.isAltDown() || e.isAltGraphDown() || e.isMetaDown())
		{
			if (e.getKeyCode() == KeyEvent.VK_S) {
				// CTRL+S で保存
				save();
			} 
			if (e.getKeyCode() == KeyEvent.VK_U) {
				//  CTRL+U で書き込み
				save();
				new ScriptRunner("Upload",file.getName()).startstop();
			}
			if (e.getKeyCode() == KeyEvent.VK_W) {
				//  CTRL+W でクローズ
				setVisible(false);
			}
			if (e.getKeyCode() == KeyEvent.VK_I || e.getKeyCode() == KeyEvent.VK_T) {
				//  CTRL+I or CTRL+T でインデント訂正
				fixIndent();
			}
			if (e.getKeyCode() == KeyEvent.VK_F) {
				searchTF.requestFocus();
			}
		}
	}
	@Override
	public void keyReleased(KeyEvent e) {
	}

	

}
