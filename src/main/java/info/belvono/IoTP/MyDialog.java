/*
 * A modal dialog asks for one line of text and reports whether the user confirmed it with OK.
 * showDialog resets the flag and then blocks in setVisible until one of the button listeners
 * records the choice and disposes the window. It then returns the flag, and getInputValue reads
 * the text field afterwards. main builds a parent frame whose button opens a new dialog on each
 * click and prints the outcome.
 */
package info.belvono.IoTP;

import java.awt.BorderLayout;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class MyDialog extends JDialog {
  private JTextField textField;
  private JButton okButton;
  private JButton cancelButton;
  /**
   * Written only by the two button listeners; closing the window any other way leaves the false
   * value set by showDialog.
   */
  private boolean okClicked;

  public MyDialog(JFrame parent) {
    // The dialog is owned by the parent argument, and the true flag makes it modal, so setVisible
    // blocks until dispose.
    super(parent, "モードレスダイアログ", true);
    JLabel label = new JLabel("名前を入力してください:");
    textField = new JTextField(10);
    JPanel panel = new JPanel();
    panel.add(label);
    panel.add(textField);
    okButton = new JButton("OK");
    cancelButton = new JButton("キャンセル");
    JPanel buttonPanel = new JPanel();
    buttonPanel.add(okButton);
    buttonPanel.add(cancelButton);
    getContentPane().setLayout(new BorderLayout());
    getContentPane().add(panel, BorderLayout.CENTER);
    getContentPane().add(buttonPanel, BorderLayout.SOUTH);
    okButton.addActionListener(e -> {
      okClicked = true;
      dispose();
    });
    cancelButton.addActionListener(e -> {
      okClicked = false;
      dispose();
    });
    setSize(300, 150);
  }

  /**
   * Returns false both for Cancel and for closing the window, because the flag is cleared before
   * the dialog is shown.
   */
  public boolean showDialog() {
    okClicked = false;
    setVisible(true);
    return okClicked;
  }

  /**
   * The text field outlives dispose, so the value can still be read after showDialog returns.
   */
  public String getInputValue() {
    return textField.getText();
  }

  public static void main(String[] args) {
    JFrame frame = new JFrame("親ウィンドウ");
    frame.setSize(400, 300);
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    JButton button = new JButton("ダイアログを表示する");
    button.addActionListener(e -> {
        // A fresh dialog per click means each run starts with an empty field.
        MyDialog dialog = new MyDialog(frame);
        if (dialog.showDialog()) {
          String inputValue = dialog.getInputValue();
          System.out.println("OKボタンが押されました。入力値は" + inputValue + "です。");
        } else {
          System.out.println("キャンセルボタンが押されました。");
        }
    });
    frame.getContentPane().add(button);
    frame.setVisible(true);
  }
}
