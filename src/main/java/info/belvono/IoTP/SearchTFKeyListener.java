/*
 * Wires a search text field to an RSyntaxTextArea. An action event, or F pressed with any modifier
 * key, runs a forward, case-sensitive, literal search and selects the match. Escape clears the
 * field, moves focus back to the editor and runs a search for empty text.
 */
package info.belvono.IoTP;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JTextField;

import org.fife.ui.rsyntaxtextarea.DocumentRange;
import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rtextarea.SearchContext;
import org.fife.ui.rtextarea.SearchEngine;
import org.fife.ui.rtextarea.SearchResult;

public class SearchTFKeyListener implements KeyListener, ActionListener {
  RSyntaxTextArea textArea;
  JTextField searchTF;

  SearchTFKeyListener (RSyntaxTextArea _ed, JTextField tf) {
    textArea = _ed;
    searchTF = tf;
  }

  @Override
  public void keyTyped(KeyEvent e){}
  
  @Override
  public void keyPressed(KeyEvent e){
    if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
      System.out.println("escape");
      searchTF.setText("");
      textArea.requestFocus();
      SearchContext context = new SearchContext();
      context.setSearchFor("");
      context.setMatchCase(true);
      context.setRegularExpression(false);
      SearchEngine.find(textArea, context);
    } else if ((e.isControlDown() || e.isAltDown() || e.isAltGraphDown() || e.isMetaDown()) && e.getKeyCode() == KeyEvent.VK_F) {
      searchForward(true);
    }
  }
 
  @Override
  public void keyReleased(KeyEvent e){}

  @Override
  public void actionPerformed(ActionEvent e) {
    searchForward(true);
  }

  /**
   * SearchEngine.find searches from the current caret, so repeated calls step through the matches
   * one by one.
   */
  void searchForward(boolean isforward) {
    String searchText = searchTF.getText();
    SearchContext context = new SearchContext();
    context.setSearchFor(searchText);
    context.setSearchForward(isforward);
    context.setMatchCase(true);
    context.setRegularExpression(false);
    SearchResult found = SearchEngine.find(textArea, context);
    // The match is selected and the caret is left at its end, so the next forward search starts
    // just after this match.
    if (found.wasFound()) {
      DocumentRange range = found.getMatchRange();
      textArea.setSelectionStart(range.getStartOffset());
      textArea.setSelectionEnd(range.getEndOffset());
      textArea.moveCaretPosition(range.getEndOffset());
    } else {
      // On a miss the caret returns to offset 0, so the next search wraps to the top; for example,
      // after the last "foo" one press fails and the next selects the first "foo". Empty text
      // leaves the caret where it is.
      if (searchText.length() > 0) textArea.setCaretPosition(0);
    }
  }
}
