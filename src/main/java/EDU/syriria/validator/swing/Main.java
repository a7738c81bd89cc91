/*
 * Starts the validator GUI: builds a Config from an optional first argument, a star database from
 * its properties and a Validator sharing one ErrorList, applies the configured function selection,
 * then shows a frame holding a MenuBar and an ErrorTextArea over that same list.
 */
package EDU.syriria.validator.swing;

import EDU.syriria.stardb.Star_DB;
import EDU.syriria.stardb.Stardb;
import EDU.syriria.validator.Config;
import EDU.syriria.validator.ErrorList;
import EDU.syriria.validator.Validator;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;

/**
 * Java Swing GUI.
 */
public class Main extends JFrame {

  public Main(MenuBar menu, ErrorTextArea err) {
    initComponents();

    this.setJMenuBar(menu);

    getContentPane().add(err, BorderLayout.CENTER);
  }

  /**
   * Initialize the contents of the frame.
   */
  private void initComponents() {
    setTitle("Validator");
    // Closing the window ends the whole process through System.exit.
    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent evt) {
        exitForm(evt);
      }
    });

    pack();
  }

  /**
   * Exit the Application.
   */
  private void exitForm(WindowEvent evt) {
    System.exit(0);
  }

  public static void main(String args[]) {
    ErrorList errs = new ErrorList();
    Config cfg;
    if (args.length > 0)
      cfg = new Config(args[0]);
    else
      cfg = new Config();
    Stardb star = new Star_DB(cfg.getProperties());
    Validator v = new Validator(errs, cfg, star);
    Integer[] funcs = cfg.getSelectedFunctions();
    // A null selection means no select call is made; each function number the validator rejects is
    // reported on standard error and skipped.
    if (funcs != null) {
      for (int i = 0; i < funcs.length; ++i)
        if (! v.select(funcs[i]))
          System.err.println("No such function: "+funcs[i]);
    }
    
    ErrorTextArea eta = new ErrorTextArea(errs);
    // true makes the bar include the File and Run menus.
    MenuBar bar = new MenuBar(v, eta, true);

    Main m = new Main(bar, eta);
    m.setSize(new Dimension(300,300));
    m.show();
  }
}
