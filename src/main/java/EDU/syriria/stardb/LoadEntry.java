package EDU.syriria.stardb;

import EDU.syriria.validator.ErrorList;

/**
 * Read STAR file and load the whole entry (saveframes, loops, every tag and value) to the
 * database: LoadMetadata without the dictionary METADATA filter.
 */
public class LoadEntry extends LoadMetadata {
    public LoadEntry(Stardb star, ErrorList errs) {
        super(star, errs, false);
    }
}
