/*
 * Builds the menu bar that drives a Validator: one menu of check boxes per category, each box tied
 * to a validation function, plus a category popup and, when standalone, File and Run menus.
 * Checking or unchecking a box calls select or deselect on the validator with the box's text, so
 * the menu state and the validator's selection move together through item events. Run actions
 * clear the shared error list, connect the star database if needed, run the validator and then
 * refresh the ErrorTextArea. Labels, tips and icons for Run items and the popup come from the
 * Config keys declared here.
 */
package EDU.syriria.validator.swing;

import EDU.syriria.stardb.Stardb;
import EDU.syriria.validator.Config;
import EDU.syriria.validator.ErrorList;
import EDU.syriria.validator.Function;
import EDU.syriria.validator.Validator;

import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;

public class MenuBar extends JMenuBar {
  /**
   * Config keys read by the Run menu and the popup; each action has a name, tip and icon key, and
   * KEY_DICT_DIR gives the folder the dictionary chooser opens in.
   */
  public static final String KEY_DICT_LABEL = "Validator.action.dictionary.name";
  public static final String KEY_DICT_TIP = "Validator.action.dictionary.tip";
  public static final String KEY_DICT_ICON = "Validator.action.dictionary.icon";
  public static final String KEY_DICT_DIR = "Validator.dictdir";
  public static final String KEY_VALIDATE_LABEL = "Validator.action.run.name";
  public static final String KEY_VALIDATE_TIP = "Validator.action.run.tip";
  public static final String KEY_VALIDATE_ICON = "Validator.action.run.icon";
  public static final String KEY_EDIT_LABEL = "Validator.action.edit.name";
  public static final String KEY_EDIT_TIP = "Validator.action.edit.tip";
  public static final String KEY_EDIT_ICON = "Validator.action.edit.icon";
  public static final String KEY_ISF_LABEL = "Validator.action.isf.name";
  public static final String KEY_ISF_TIP = "Validator.action.isf.tip";
  public static final String KEY_ISF_ICON = "Validator.action.isf.icon";
  public static final String KEY_SEL_LABEL = "Validator.action.select.name";
  public static final String KEY_SEL_TIP = "Validator.action.select.tip";
  public static final String KEY_SEL_ICON = "Validator.action.select.icon";
  public static final String KEY_SELALL_LABEL = "Validator.action.selectall.name";
  public static final String KEY_SELALL_TIP = "Validator.action.selectall.tip";
  public static final String KEY_SELALL_ICON = "Validator.action.selectall.icon";
  public static final String KEY_SEL_POPUP = "Validator.popup.select.name";
  public static final String KEY_CLEAR_LABEL = "Validator.action.clear.name";
  public static final String KEY_CLEAR_TIP = "Validator.action.clear.tip";
  public static final String KEY_CLEAR_ICON = "Validator.action.clear.icon";

  /**
   * Engine whose selection, configuration, error list and star database the menu actions read or
   * change.
   */
  private Validator fVal = null;
  /**
   * May be null; the run actions refresh it only when it is set.
   */
  private ErrorTextArea fErrorPane = null;
  /**
   * Category popup built once in the constructor and shown by the Run menu's select item.
   */
  private JPopupMenu fSelectPopup = null;
  private JMenuItem fSelectMenu = null;

  /**
   * Constructs a MenuBar linked to the given Validator and associated
   * text area.
   * @param validator is the engine.
   * @param errs is the text area refreshed after each run.
   * @param standalone is an indicator to include File and Run menus.
   */
  public MenuBar(Validator validator, ErrorTextArea errs, boolean standalone) {
    // Only the validator is required; a null error pane is accepted and simply never refreshed.
    if (validator == null)
      throw new NullPointerException("Parameter missing");
    
    fVal = validator;
    fErrorPane = errs;
    
    String [] cats = fVal.listCategories();
    
    // The popup is built first, and File and Run are added before the category menus, so they sit
    // leftmost; the select-all and clear loops still walk them but touch only check-box items.
    addSelectPopup();
    if (standalone) {
      addFileMenu();
      addRunMenu();
    }

    // A null category or function list yields no menus or items instead of failing.
    if (cats != null)
      for (int i=0; i<cats.length; ++i) {
        JMenu m = new JMenu();
        m.setText(cats[i]);
        String [] funcs = fVal.listFunctionsByCategory(cats[i]);
        if (funcs != null)
          for (int j=0; j<funcs.length; ++j) {
            JCheckBoxMenuItem item = new JCheckBoxMenuItem();
            // Item text is the function's name, and the listener later selects or deselects by
            // that text, so the two must stay identical.
            Function func = fVal.get(funcs[j]);
             
            item.setText(func.getName());
            item.setToolTipText(func.getDescription());
            item.addItemListener(new ItemListener() {
              public void itemStateChanged(ItemEvent evt) {
                CheckBoxMenuItemStateChanged(evt);
              }
            });
            // The listener is already attached, so a box that starts checked fires an item event
            // here and calls select for a function that is already selected.
            item.setSelected(func.isSelected());

            m.add(item);
          }

        add(m);
      }
  }

  /**
   * Implements selection and deselection of a check box.
   * Name of item implies function.
   */
  private void CheckBoxMenuItemStateChanged(ItemEvent evt) {
    // The source is one of the constructor's check boxes, the only place this listener is
    // registered; getState is the state after the change.
    JCheckBoxMenuItem item = (JCheckBoxMenuItem)evt.getSource();
    if (item.getState())
      fVal.select(item.getText());
    else
      fVal.deselect(item.getText());
  }

  /**
   * Builds the popup listing all categories.
   * Choosing a category checks every function in it.
   */

  private void addSelectPopup() {
    JMenuItem i = null;

    fSelectPopup = new JPopupMenu();
    // Popup title comes from the same key as the Run menu's select label.
    fSelectPopup.setLabel(fVal.getConfig().get(KEY_SEL_LABEL));
    String [] cats = fVal.listCategories();

    if (cats != null) {
      for (int j=0; j<cats.length; ++j) {
        i = new JMenuItem();
        i.setText(cats[j]);
        // Each item's action command defaults to its text, the category name, which
        // PopupMenuItemActionPerformed matches against menu titles.
        i.addActionListener(new java.awt.event.ActionListener() {
          public void actionPerformed(ActionEvent evt) {
            PopupMenuItemActionPerformed(evt);
          }
        });
        fSelectPopup.add(i);
      }
    }
  }

  /**
   * Checking a box that was unchecked fires an item event, so the validator's select runs through
   * CheckBoxMenuItemStateChanged rather than being called here; boxes already checked fire
   * nothing.
   */
  private void PopupMenuItemActionPerformed(ActionEvent evt) {
    for (int i=0; i<getMenuCount(); ++i) {
      JMenu m = this.getMenu(i);
      if (m.getText().equals(evt.getActionCommand())) {
        for (int j=0; j<m.getItemCount(); ++j) {
          if (m.getItem(j) instanceof JCheckBoxMenuItem)
            ((JCheckBoxMenuItem)m.getItem(j)).setSelected(true);
        }
        
        // Stops at the first menu with a matching title, so only one menu is changed.
        return;
      }
    }
  }
  
  /**
   * Constructs a file menu with open, save messages, and save entry.
   */
  private void addFileMenu() {
    JMenu m = new JMenu();
    m.setText("File");
    
    JMenuItem i = new JMenuItem();
    i.setText("Open");
    i.setToolTipText("Select file for validation");
    i.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        FileOpenMenuActionPerformed(evt);
      }
    });
    m.add(i);
    
    i = new JMenuItem();
    i.setText("Save Messages As");
    i.setToolTipText("Save validation error messages to a file");
    i.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        FileSaveMessagesAsMenuActionPerformed(evt);
      }
    });
    m.add(i);
    
    i = new JMenuItem();
    i.setText("Save Entry As");
    i.setToolTipText("Save modified entry to a file");
    i.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        FileSaveEntryAsMenuActionPerformed(evt);
      }
    });
    m.add(i);
    
    this.add(m);
  }
  
  /**
   * A helper function for file menu items.  Opens a file selection dialog
   * with useful defaults.
   * @param startdir is the directory the dialog starts in.
   * @param starfile is a flag to indicate which files should be visible in the dialog.
   *  True applies the STAR file filter.  False shows all files and directories.
   * @param save is a flag to indicate whether the file will be written (true) or read (false).
   * @return the File the user selects, or null if the dialog was not approved.
   */
  private File chooseFile(String startdir, boolean starfile, boolean save) {
    // Returns null when the dialog is cancelled; every caller then returns without doing anything.
    JFileChooser fc = new JFileChooser();
    
    if (starfile)
      fc.setFileFilter(new StarFileFilter());
    // A null start directory makes new File throw, which is caught and printed; the chooser then
    // keeps its default directory.
    try {
      fc.setCurrentDirectory(new File(startdir));
    }
    catch (Exception e) {
      System.err.println(e.getMessage());
      e.printStackTrace();
    }
    fc.setBounds(30, 60, 500, 326);
    int rc;
    if (save)
      rc = fc.showSaveDialog(this);
    else
      rc = fc.showOpenDialog(this);
    if (rc == JFileChooser.APPROVE_OPTION)
      return fc.getSelectedFile();
    return null;
  }
  
  /**
   * Implements selection of a file to be opened by the reader.
   */
  private void FileOpenMenuActionPerformed(ActionEvent evt) {
    // Opens a STAR file from the working directory and hands a reader to the validator before
    // load; the error pane is not refreshed here and failures only reach standard error.
    File infile = chooseFile(fVal.getConfig().get(Config.PROPKEY_WORKDIR), true, false);
    if (infile == null)
      return;
    
    try {
      fVal.setInputStream(new BufferedReader(new InputStreamReader(new FileInputStream(infile))));
      fVal.load();
    }
    catch (Exception e) {
      System.err.println(e.getMessage());
      e.printStackTrace();
    }
  }
  
  /**
   * Implements printing of the error list to a file.
   */
  private void FileSaveMessagesAsMenuActionPerformed(ActionEvent evt) {
    File f = chooseFile(fVal.getConfig().get(Config.PROPKEY_WORKDIR), false, true);
    if (f == null)
      return;
    try {
      // Writes the current error list to the chosen file; any failure is only printed, with no
      // message to the user.
      fVal.getErrorList().printErrors(new FileWriter(f));
    }
    catch (Exception e) {
      System.err.println(e.getMessage());
      e.printStackTrace();
    }
  }
  
  /**
   * Implements printing of the current NMR-STAR to a file.
   * Overwrites unconditionally.
   */
  private void FileSaveEntryAsMenuActionPerformed(ActionEvent evt) {
    File f = chooseFile(fVal.getConfig().get(Config.PROPKEY_WORKDIR), true, true);
    if (f == null)
      return;
    try {
      // A new FileWriter truncates any existing file before unparse writes the entry; close
      // flushes the buffered output.
      PrintWriter out = new PrintWriter(new FileWriter(f));
      fVal.unparse(out);
      out.close();
    }
    catch (Exception e) {
      System.err.println(e.getMessage());
      e.printStackTrace();
    }
  }
  
  /**
   * Constructs a run menu with load dictionary, validate, edit, insert saveframe,
   * select all, select category and clear.
   */
  private void addRunMenu() {
    // Each item's label, tip and optional icon come from Config, using the key constants above.
    String icon = null;
    JMenu m = new JMenu();
    m.setText("Run");
    
    JMenuItem i = new JMenuItem();
    
    i = new JMenuItem();
    i.setText(fVal.getConfig().get(KEY_DICT_LABEL));
    i.setToolTipText(fVal.getConfig().get(KEY_DICT_TIP));
    icon = fVal.getConfig().get(KEY_DICT_ICON);
    // An icon is set only when its key has a value, and that string is passed to ImageIcon as a
    // file name.
    if (icon != null)
      i.setIcon(new ImageIcon(icon));
    i.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        RunMenuLoadDictionaryActionPerformed(evt);
      }
    });
    m.add(i);
    
    // Separators split the items into dictionary, run, insert and selection groups.
    m.add(new JSeparator());
    
    i = new JMenuItem();
    i.setText(fVal.getConfig().get(KEY_VALIDATE_LABEL));
    i.setToolTipText(fVal.getConfig().get(KEY_VALIDATE_TIP));
    icon = fVal.getConfig().get(KEY_VALIDATE_ICON);
    if (icon != null)
      i.setIcon(new ImageIcon(icon));
    i.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        RunMenuValidateActionPerformed(evt);
      }
    });
    m.add(i);
    
    i = new JMenuItem();
    i.setText(fVal.getConfig().get(KEY_EDIT_LABEL));
    i.setToolTipText(fVal.getConfig().get(KEY_EDIT_TIP));
    icon = fVal.getConfig().get(KEY_EDIT_ICON);
    if (icon != null)
      i.setIcon(new ImageIcon(icon));
    i.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        RunMenuEditActionPerformed(evt);
      }
    });
    m.add(i);
    
    m.add(new JSeparator());
    
    i = new JMenuItem();
    i.setText(fVal.getConfig().get(KEY_ISF_LABEL));
    i.setToolTipText(fVal.getConfig().get(KEY_ISF_TIP));
    icon = fVal.getConfig().get(KEY_ISF_ICON);
    if (icon != null)
      i.setIcon(new ImageIcon(icon));
    i.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        RunMenuISFActionPerformed(evt);
      }
    });
    m.add(i);
    
    m.add(new JSeparator());
    
    i = new JMenuItem();
    i.setText(fVal.getConfig().get(KEY_SELALL_LABEL));
    i.setToolTipText(fVal.getConfig().get(KEY_SELALL_TIP));
    icon = fVal.getConfig().get(KEY_SELALL_ICON);
    if (icon != null)
      i.setIcon(new ImageIcon(icon));
    i.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        RunMenuSelectAllActionPerformed(evt);
      }
    });
    m.add(i);
    
    i = new JMenuItem();
    i.setText(fVal.getConfig().get(KEY_SEL_LABEL));
    i.setToolTipText(fVal.getConfig().get(KEY_SEL_TIP));
    icon = fVal.getConfig().get(KEY_SEL_ICON);
    if (icon != null)
      i.setIcon(new ImageIcon(icon));
    i.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        RunMenuSelectActionPerformed(evt);
      }
    });
    m.add(i);
    fSelectMenu = i;
    
    i = new JMenuItem();
    i.setText(fVal.getConfig().get(KEY_CLEAR_LABEL));
    i.setToolTipText(fVal.getConfig().get(KEY_CLEAR_TIP));
    icon = fVal.getConfig().get(KEY_CLEAR_ICON);
    if (icon != null)
      i.setIcon(new ImageIcon(icon));
    i.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        RunMenuClearActionPerformed(evt);
      }
    });
    m.add(i);
    
    this.add(m);
  }
  
  public void RunMenuLoadDictionaryActionPerformed(ActionEvent evt) {
    // The dictionary chooser starts in KEY_DICT_DIR rather than the working directory and shows
    // only STAR files.
    File f = chooseFile(fVal.getConfig().get(KEY_DICT_DIR), true, false);
    if (f == null)
      return;
    
    try {
      BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(f)));
      // Failures are only printed, and the error pane is not refreshed after loading a dictionary.
      fVal.loadDictionary(in);
    }
    catch (Exception ex) {
      System.err.println(ex.getMessage());
      ex.printStackTrace();
    }
  }
  
  private void RunMenuValidateActionPerformed(ActionEvent evt) {
    ErrorList errs = fVal.getErrorList();
    // Clearing first makes the pane show only this run's messages.
    errs.clear();
    // Connects the star database only when it is not already connected, before validate runs.
    if (! fVal.getStar().isConnected())
      fVal.getStar().connect(false);
    fVal.validate(false);
    if (fErrorPane != null)
      fErrorPane.showErrors();
  }
  
  private void RunMenuEditActionPerformed(ActionEvent evt) {
    ErrorList errs = fVal.getErrorList();
    errs.clear();
    if (! fVal.getStar().isConnected())
      fVal.getStar().connect(false);
    // Same sequence as validate but calls edit, and the pane is refreshed afterwards so its
    // messages appear.
    fVal.edit(false);
    if (fErrorPane != null)
      fErrorPane.showErrors();
  }
  
  /**
   * Lets the user pick a saveframe category that may still be added to the entry
   * and inserts a saveframe of that category.
   */
  public void RunMenuISFActionPerformed(ActionEvent evt) {
    ErrorList errs = fVal.getErrorList();
    errs.clear();
    if (! fVal.getStar().isConnected())
      fVal.getStar().connect(false);
    try {
      StringBuffer sql = new StringBuffer();
      // Offers categories marked non-unique, and unique ones that no saveframe in ENTRYSFS already
      // uses, ordered by ID.
      sql.append("SELECT DISTINCT SFCAT,ID FROM SFCATS WHERE UNIQ='N' ");
      sql.append("OR (UNIQ='Y' AND SFCAT NOT IN (SELECT DISTINCT CATEGORY ");
      sql.append("FROM ENTRYSFS)) ORDER BY ID");
      Stardb star = fVal.getStar();
      Statement query = star.getQueryStatement();
      ResultSet rs = query.executeQuery(sql.toString());
      // With no rows no dialog appears and nothing is inserted.
      if (rs.next()) {
        List sfcats = new ArrayList();
        do {
          // Only the first column, the category name, is offered; ID serves only to order the
          // list.
          sfcats.add(rs.getString(1));
        } while (rs.next());
        rs.close();
        query.close();
        
        // The dialog returns null on cancel; an empty string is ignored as well.
        String sfcat = (String)JOptionPane.showInputDialog(this,"Saveframe categories:",
          "Select saveframe category", JOptionPane.PLAIN_MESSAGE, null, sfcats.toArray(), null);
        if (sfcat != null && sfcat.length() > 0)
          fVal.insertSaveFrame(sfcat);
      }
    }
    catch (Exception ex) {
      System.err.println(ex.getMessage());
      ex.printStackTrace();
    }
    // Refreshed even after a failure, so the pane shows whatever insertSaveFrame added to the
    // cleared list.
    if (fErrorPane != null)
      fErrorPane.showErrors();
  }
  
  /**
   * Make sure each item in each category is selected.
   */
  public void RunMenuSelectAllActionPerformed(ActionEvent evt) {
    // Checking each unchecked box fires an item event that selects its function; selectAll then
    // updates the validator in one call.
    for (int i=0; i<getMenuCount(); ++i) {
      JMenu m = this.getMenu(i);
      for (int j=0; j<m.getItemCount(); ++j) {
        if (m.getItem(j) instanceof JCheckBoxMenuItem)
          ((JCheckBoxMenuItem)m.getItem(j)).setSelected(true);
      }
    }
    
    fVal.selectAll();
  }
  
  /**
   * Pop up a list of categories to be selected.
   */
  public void RunMenuSelectActionPerformed(ActionEvent evt) {
    // Shows the popup at the centre of the menu bar.
    fSelectPopup.show(this, this.getWidth()/2, getHeight()/2);
  }
  
  public void RunMenuClearActionPerformed(ActionEvent evt) {
    // Mirror of select-all: unchecking boxes fires deselect per function, then deselectAll clears
    // the validator's selection.
    for (int i=0; i<getMenuCount(); ++i) {
      JMenu m = this.getMenu(i);
      for (int j=0; j<m.getItemCount(); ++j) {
        if (m.getItem(j) instanceof JCheckBoxMenuItem)
          ((JCheckBoxMenuItem)m.getItem(j)).setSelected(false);
      }
    }
    
    fVal.deselectAll();
  }
}
