package EDU.syriria.validator;

/** A Validation function base class.
 *
 */

public abstract class Function implements Comparable {
/*
 * PUBLIC CONSTANTS
 */
    /** Property key for the functional category
     */
    public static final String  PROPKEY_FUNCCATPREFIX =
	"Validator.func.category";
    /** Property key prefix for functional description
     */
    public static final String  PROPKEY_FUNCDESCRPREFIX =
	"Validator.func.description";
/*
 * PHYSICALLY PROTECTED DATA
 */
    /** The fNumber assigned to this function.
     */
    protected Integer fNum = null;
    /** Function name (class), mainly for reference.
     */
    protected String fName = null;
    /** Function description, mainly for reference.
     */
    protected String fDescr = null;
    /** Function category, mainly for reference.
     */
    protected String fCat = null;
    /** True if this function is selected to execute.
     */
    protected boolean fSelected = false;
    /** Configuration.
     */
    protected Config fConf = null;
    /** Errors
     */
    protected ErrorList fErrs = null;
/*
 * PUBLIC METHODS
 */
    /** Constructor.
     * @param errs List of errors (may be null)
     * @param c Configuration (required)
     */
    public Function(ErrorList errs, Config c) {
	// The error list may be null, but the configuration may not.
	if (c == null) {
	    throw new NullPointerException("Parameter missing");
	}
	fConf = c;
	fErrs = errs;
    }

    /** Load description, category and selection state from the
     * configuration.
     * @param num This function's number
     */
    protected void init(int num) {
	fDescr = fConf.get(PROPKEY_FUNCDESCRPREFIX+num);
	if ((fDescr == null) || (fDescr.equals("")))
	    fDescr = "";
	fCat = fConf.get(PROPKEY_FUNCCATPREFIX+num);
	// A missing category stops initialization with an exception; a missing description just
	// becomes empty.
	if ((fCat == null) || fCat.equals(""))
	    throw new NullPointerException("Error in properties file: no "+
			"category for function "+num);
	/* Set the flag if this function is an entry of the
	 * selected list (none without Validator.functions).
	 */
	int[] sel = fConf.getSelectedFuncs();
	for (int i = 0; (sel != null) && (i < sel.length) && !fSelected; i++) {
	    if (sel[i] == num) fSelected = true;
	}
    }

/*
 * Object-level info.
 */
    /** HashCode implementation.
     */
    public int hashCode() {
	// hashCode, equals and compareTo all read fNum, so it must be set before instances are hashed,
	// compared or sorted.
	return(fNum.hashCode());
    }

    /** Equality implementation.
     * @param obj Object to verify equality with
     * @return True if the contents match (objects are the same type).
     */
    public boolean equals(Object obj) {
	if (obj == this) return(true);
	if (obj == null) return(false);
	// The same runtime class is required, so different subclasses with equal numbers are not
	// equal.
	if (getClass() == obj.getClass()) {
	    Function f = (Function)obj;
	    return(f.getNumber().intValue() == fNum.intValue());
	}
	return(false);
    }

/*
 * Comparable implementation.
 */
    /** Comparison implementation.
     * @param obj Comparison object.
     */
    public int compareTo(Object obj) {
	if (obj == this) return(0);
	if (obj == null) return(1);
	// Orders by function number. The argument must be a Function, or the cast fails.
	return(fNum.intValue() - ((Function)obj).getNumber().intValue());
    }

    /** Maintain compatibility with class loading approach.
     * @param name A name possibly with dots (as in a class name).
     * @return Just the class name portion of name
     */
    protected static String className(String name) {
	// With no dot, lastIndexOf gives -1 and the whole name is returned. For example, a.b.Foo gives
	// Foo.
	int dot = name.lastIndexOf('.');
	return(name.substring(dot+1));
    }

    /** String representation.
     */
    public String toString() {
	return(fNum+": "+fName+" - "+fDescr+" ("+fCat+")");
    }

    /** Accessor.
     */
    public Integer getNumber() {
	return(fNum);
    }

    /** Accessor.
     */
    public String getName() {
	return(fName);
    }

    /** Accessor.
     */
    public String getDescription() {
	return(fDescr);
    }

    /** Accessor.
     */
    public String getCategory() {
	return(fCat);
    }

    /** Accessor.
     */
    public boolean isSelected() {
	return(fSelected);
    }

    /** Accessor.
     */
    public void setSelected(boolean s) {
	fSelected = s;
    }
}
