package EDU.syriria.validator.functions;

import EDU.syriria.stardb.Stardb;
import EDU.syriria.validator.Config;
import EDU.syriria.validator.EditingFunction;
import EDU.syriria.validator.ErrorList;

// SortTags is an empty dummy function to enable tag sorting
public class SortTags extends EditingFunction {
    /**
     * Tag sorting is done by the Stardb object when writing output, so this function only passes
     * the selection flag on.
     */
    public static final int NUMBER = 80;

    /** Creates new validation function object
     * @param errs ErrorList object to report errors in
     * @param conf Config object containing validator configuration parameters
     * @param star Stardb database containing the data
     */
    public SortTags(ErrorList errs, Config conf, Stardb star) {
        super(errs, conf, star);
        fNum = new Integer(NUMBER);
        fName = className(getClass().getName());
        init(NUMBER);
    }

    /** Does nothing; tag sorting is enabled through setSelected
     * @param interactive not used
     * @return always true
     */
    public boolean edit(boolean interactive) {
       return true;
    }
    
    /** Sets selected flag, enables tag sorting
     * @param selected If true, selected flag is set
     */
    public void setSelected(boolean selected) {
        fSelected = selected;
        // Both flags must change together: fSelected marks the function chosen, and the Stardb
        // flag is what actually makes tags sort.
        fStar.setSortTags(selected);
    }

    public static void main(String[] args) {
        // Running it alone would sort nothing, since sorting only happens during unparsing.
        System.out.println("Do not run this class from command line");
        System.out.println("Run EDU.syriria.stardb.Unparse with correct argument instead");
    }
    
}
