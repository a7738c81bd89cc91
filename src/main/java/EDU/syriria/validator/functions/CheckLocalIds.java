package EDU.syriria.validator.functions;

import EDU.syriria.sansj.ContentHandler;
import EDU.syriria.sansj.DataItemNode;
import EDU.syriria.sansj.ErrorHandler;
import EDU.syriria.sansj.STARLexer;
import EDU.syriria.sansj.SansParser;
import EDU.syriria.validator.Config;
import EDU.syriria.validator.DataValidationFunction;
import EDU.syriria.validator.Error;
import EDU.syriria.validator.ErrorList;
import EDU.syriria.validator.Severity;

import java.io.Reader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Validates the saveframe local IDs. All local IDs referenced by a saveframe's
 * tags should match the value of the first tag designated as "local ID".
 * The check is performed by using a parser to read the data tree.
 *
 */
public class CheckLocalIds extends DataValidationFunction implements ErrorHandler, ContentHandler {

    private static final boolean DEBUG = false;

    /**
     * Identification number of this check.
     */
    public static final int NUMBER = 14;

    // State shared between the parser callbacks
    private String fLocalId = null;
    private PreparedStatement fLocalIdQuery = null;
    private PreparedStatement fTagQuery = null;
    private PreparedStatement fSfCatQuery = null;
    private ResultSet fRs = null;
    private ArrayList<String> fTags = null;


    /**
     * Constructor: call parent constructor and initialize check parameters.
     *
     * @param errs the error list to write errors to.
     * @param config the configuration.
     */
    public CheckLocalIds(ErrorList errs, Config config) {
        super(errs, config);

        fNum = CheckLocalIds.NUMBER;
        fName = className(getClass().getName());
        init(NUMBER);

        fTags = new ArrayList<String>();
    }


    /**
     * Validate by checking that all saveframe IDs match.
     *
     * @param c a live connection to the entry's DB table.
     * @param reader the data reader.
     * @return true if everything checks out fine, false otherwise.
     */
    public boolean validate(Connection c, Reader reader) {
        // Any error the parser callbacks record makes the result false
        int errors = fErrs.size();
        try {
            // Prepare the statements used by the parser callbacks
            fLocalIdQuery = c.prepareStatement("SELECT v.VAL FROM ENTRYVALS v JOIN ENTRYTAGS e ON e.ID=v.TAGID JOIN ENTRYSFS s ON s.ID=e.SFID JOIN TAGS d ON d.TAGNAME=e.NAME WHERE s.NAME=? AND d.LOCALIDFLAG='Y' AND d.LOOPFLAG='N'", ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            fSfCatQuery = c.prepareStatement("SELECT CATEGORY FROM ENTRYSFS WHERE NAME=?", ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            fTagQuery = c.prepareStatement("SELECT e.NAME FROM ENTRYTAGS e JOIN ENTRYSFS s ON s.ID=e.SFID JOIN TAGS d ON d.TAGNAME=e.NAME WHERE s.NAME=? AND d.LOCALIDFLAG='Y' AND d.LOOPFLAG='Y'", ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);

            STARLexer lex = new STARLexer(reader);
            SansParser parser = new SansParser(lex, this, this);
            parser.parse();

            if (fRs != null) fRs.close();
            fLocalIdQuery.close();
            fTagQuery.close();
            fSfCatQuery.close();
            fTags.clear();
        } catch(SQLException e) {
            System.err.println(e);
            e.printStackTrace();
            fErrs.add(new Error(Severity.CRIT, NUMBER, -1, -1, "DB exception, check error output"));
            return false;
        }
        return fErrs.size() == errors;
    }

    /**
     * Implement {@link ErrorHandler} by recording and printing errors.
     *
     * @param lineno number of the line where parsing error occurred (or more
     *   correctly, the line where the block ends).
     * @param offset column number (not used).
     * @param error the actual error message, such as "token 'value': missing ."
     */
    @Override
    public void error(int lineno, int offset, String error) {
        fErrs.add(new Error(Severity.CRIT, NUMBER, -1, lineno, error));
        System.err.printf("Parse error in line %d, col %d: %s\n", lineno, offset, error);
    }

    /**
     * Implement {@link ErrorHandler} by printing warnings and continuing to parse.
     *
     * @param lineno number of the line where parsing error occurred
     * @param offset column number (not used)
     * @param error the actual error message, such as "token 'value': missing ."
     * @return always false (recovered, continue parsing)
     */
    @Override
    public boolean warning(int lineno, int offset, String error) {
        fErrs.add(new Error(Severity.ERR, NUMBER, -1, lineno, error));
        System.err.printf("Parse warning in line %d, col %d: %s\n", lineno, offset, error);
        return false;
    }


    /**
     * Implement {@link ContentHandler#startSaveFrame}, used to fetch the local
     * ID at the beginning of the saveframe. Note that if the local ID itself
     * has not been set, we report an error but do not inform the parser, since
     * the saveframe may legitimately not have a local ID but instead reference
     * another saveframe's local ID (through a foreign key) in every single
     * tag. When the local ID is defined, stores the tags subject to the local
     * ID rule in a list for later performing the check.
     *
     * @param line number of line at which the saveframe begins.
     * @param id the name of the saveframe.
     */
    public boolean startSaveFrame(int line, String id) {
        try {
            fLocalIdQuery.setString(1, id);
            fRs = fLocalIdQuery.executeQuery();
            if (fRs.next()) {
                // The local ID tag is defined; a NULL value leaves no local ID
                fLocalId = fRs.getString(1);
                if (fRs.wasNull()) {
                    fLocalId = null;
                }
            } else {
                // Make sure it's really an entry_information saveframe, in which case
                // there will obviously be no local ID and everything is fine.
                fSfCatQuery.setString(1, id);
                fRs = fSfCatQuery.executeQuery();
                if (fRs.next() && "entry_information".equals(fRs.getString(1))) {
                    // Nothing to do, no local ID in entry_information saveframes
                    return false;
                } else {
                    fErrs.add(new Error(Severity.ERR, NUMBER, 1, line, "Invalid saveframe: no local ID tag in dictionary"));
                }
            }

            if (fLocalId != null) {
                fTagQuery.setString(1, id);
                fRs = fTagQuery.executeQuery();
                while (fRs.next()) {
                    fTags.add(fRs.getString(1));
                }
            }

            // Report errors related to bad local ID
            if (fLocalId == null || fLocalId.equals(".") || fLocalId.equals("?")) {
                fErrs.add(new Error(Severity.ERR, NUMBER, 2, line, "Invalid local ID"));
            }
        } catch (SQLException e) {
            // DB failure is terminal
            fErrs.add(new Error(Severity.CRIT, NUMBER, 0, line, "Cannot fetch saveframe local ID: DB exception"));
            return true;
        }

        // Proceed with scanning the saveframe
        return false;
    }

    /**
     * Implement {@link ContentHandler#endSaveFrame} to reset the local ID
     * and tag list. Always proceed with parsing.
     *
     * @param line line number of the end of the saveframe.
     * @param id saveframe identifier.
     */
    @Override
    public boolean endSaveFrame(int line, String id) {
        fLocalId = null;
        fTags.clear();
        return false;
    }

    /**
     * Implement {@link ContentHandler#data(DataItemNode)}. If we're in the
     * middle of a saveframe, compare the current value with the local ID.
     *
     * @param data the data tag node.
     * @return always false (continue parsing).
     */
    @Override
    public boolean data(DataItemNode data) {
        if (fLocalId != null && fTags.size() >= 1) {
            // Compare the current tag value to the current local ID
            for (String tagname : fTags) {
                if (tagname.equals(data.getName()) && !fLocalId.equals(data.getValue())) {
                    if (fLocalId.equals(".") || fLocalId.equals("?")) {
                        fErrs.add(new Error(Severity.ERR, NUMBER, 3, data.getValueLine(), "No local ID in saveframe"));
                    } else {
                        fErrs.add(new Error(Severity.ERR, NUMBER, 3, data.getValueLine(), "Invalid local ID %s, should be %s", data.getValue(), fLocalId));
                    }
                }
            }
        }

        return false;
    }

    /**
     * Implement {@link ContentHandler#comment} to satisfy interface. Ignore comments.
     */
    @Override
    public boolean comment(int line, String text) {
        return false;
    }

    /**
     * Implement {@link ContentHandler#startData} to satisfy interface. Not used.
     */
    @Override
    public boolean startData(int line, String id) {
        return false;
    }

    /**
     * Implement {@link ContentHandler#endData} to satisfy interface. Not used.
     */
    @Override
    public void endData(int line, String id) {
    }

    /**
     * Implement {@link ContentHandler#startLoop} to satisfy interface. Not used.
     */
    @Override
    public boolean startLoop(int line) {
        return false;
    }

    /**
     * Implement {@link ContentHandler#endLoop} to satisfy interface. Not used.
     */
    @Override
    public boolean endLoop(int line) {
        return false;
    }
}
