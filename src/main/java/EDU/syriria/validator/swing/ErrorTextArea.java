package EDU.syriria.validator.swing;

import EDU.syriria.validator.ErrorList;

import java.awt.Color;
import java.util.Iterator;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Scrolling, read-only view of an ErrorList. The list is kept, not copied, so showErrors() always
 * shows its current contents.
 */
public class ErrorTextArea extends JScrollPane {
  private JTextArea textArea = null;
  private ErrorList fErrs = null;

  /**
   * Creates a non-editable text area and displays the error list.
   * 
   * @param errs is the error list to be displayed.
   */
  public ErrorTextArea(ErrorList errs) {
    super();
    
    textArea = new JTextArea();
    textArea.setLineWrap(false);
    textArea.setEditable(false);
    textArea.setSelectionColor(Color.red);
    textArea.setSelectedTextColor(Color.yellow);
    textArea.setSize(300,300);
    this.setViewportView(textArea);
    
    fErrs = errs;
    showErrors();
  }
  
  /**
   * Refreshes the entire contents of the text area with
   * the current error list.  Previous contents are erased.
   */
  public void showErrors() {
    textArea.setText("");
    
    // The blank lines below depend on this order. One goes in each time the function number rises,
    // and one before the first entry that is not an error. With function numbers 1, 1, 2, a blank
    // line comes before the first entry and before the entry for 2.
    fErrs.sort();
    Iterator<EDU.syriria.validator.Error> i = fErrs.iterator();
    EDU.syriria.validator.Error err;
    int fno = -1;
    int oldfno = -1;
    // The summary totals come from the list's own counts, critical and ordinary errors as printErrors counts them.
    int numerrs = fErrs.numErrors(EDU.syriria.validator.Severity.CRIT) + fErrs.numErrors();
    int numwarns = fErrs.numWarnings();
    boolean iserr = true;
    while (i.hasNext()) {
      err = i.next();
      fno = err.getFuncNum();
      if (fno > oldfno) {
        textArea.append("\n");
        oldfno = fno;
      }
      if (iserr && ! err.isError()) {
        textArea.append("\n");
        iserr = false;
      }
      
      textArea.append(err.toString());
      textArea.append("\n");
    }
    textArea.append("\nSummary: ");
    textArea.append(Integer.toString(numerrs));
    textArea.append(" errors, ");
    textArea.append(Integer.toString(numwarns));
    textArea.append(" warnings\n");
  }
  
  public JTextArea getTextArea() {
    return textArea;
  }
}
