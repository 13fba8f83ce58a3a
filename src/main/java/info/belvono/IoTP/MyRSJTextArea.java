/*
 * Gives an RSyntaxTextArea a plain 14-point sans-serif font, no current-line highlight and code
 * folding on, and builds no right-click popup menu.
 */
package info.belvono.IoTP;

import java.awt.Font;

import javax.swing.JPopupMenu;
import javax.swing.plaf.FontUIResource;

import org.fife.ui.rsyntaxtextarea.AbstractTokenMakerFactory;
import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;

public class MyRSJTextArea extends RSyntaxTextArea {

  AbstractTokenMakerFactory atmf;

  public MyRSJTextArea() {
    setFont(new FontUIResource("sansserif", Font.PLAIN, 14));
    setHighlightCurrentLine(false);
    setCodeFoldingEnabled(true);
  }

  protected void configurePopupMenu(JPopupMenu popupMenu) {
  }

  protected JPopupMenu createPopupMenu() {
    return null;
  }
}
