package EDU.syriria.validator;

import EDU.syriria.stardb.Stardb;

/** A function that edits the data entry in a Stardb representation.
 *
 */
public abstract class EditingFunction extends Function {
/*
 * PRIVATE DATA
 */
    /** Entry/Dictionary stardb.
     */
    protected Stardb fStar = null;
/*
 * PUBLIC METHODS
 */
    /** Constructor needs standard pieces.
     */
    public EditingFunction(ErrorList e, Config c, Stardb s) {
	super(e, c);
	// The configuration is required. A null one throws from the Function constructor before the
	// Stardb is stored.
	fStar = s;
    }

    /** Edit the entry.
     * @param interactive True when run interactively (the validator, passthru); only InsertSaveFrame reads it
     * @return True if everything went smoothly
     */
    public abstract boolean edit(boolean interactive);
}
