package EDU.syriria.validator;

import java.io.Reader;
import java.sql.Connection;

/**
* Data Validation Function.
*/
public abstract class DataValidationFunction extends Function {

	/**
	* Constructor.
	* @param errors submit new errors to this ErrorList
	* @param conf configuration data
	*/
	public DataValidationFunction(ErrorList errors, Config conf) {
		// Hands both to Function; this class adds only the abstract validate step.
		super(errors, conf);
	}


	/**
	* Execute validation.
	* @param db database to work with
	* @param reader may be the reader, depending on the implementation
	* @return true if successful, false otherwise
	*/
	public abstract boolean validate(Connection db, Reader reader);
}//end class
