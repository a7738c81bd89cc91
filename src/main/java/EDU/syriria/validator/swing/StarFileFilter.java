package EDU.syriria.validator.swing;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File dialog filter that shows directories and NMR-STAR files (*.str, *.star, any case).
 */
public class StarFileFilter extends FileFilter {

  public StarFileFilter() {
    super();
  }

  public boolean accept(File f) {
    if (f.isDirectory())
      return true;
    String name = f.getName().toLowerCase();
    return name.endsWith(".str") || name.endsWith(".star");
  }

  public String getDescription() {
    return "NMR-STAR files (*.str, *.star)";
  }
}
