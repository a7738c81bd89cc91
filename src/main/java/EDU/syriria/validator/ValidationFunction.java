package EDU.syriria.validator;

import java.sql.Connection;

/**
 * Base class for all ErrorList-generating methods. It is used
 * by framecode generators, &ldquo;pure&rdquo; validation functions 
 * and functions which do both framecode-generation and 
 * a validation.
 */
public abstract class ValidationFunction extends Function
{
  /** Set to true for STAR3 entry validation functions */
  protected boolean fStandalone = false;

  /**
   * Create a validation function
   * @param errs error list for storing errors
   * @param cfg configuration for parameterizing 
   */
  public ValidationFunction(ErrorList errs, Config cfg)
  {
    // fStandalone stays false here and only subclasses change it. The error list and configuration
    // go to Function; this class keeps no copy of its own.
    super(errs, cfg);
  }
    
  /**
   * Perform the check! Requires connection to the database, otherwise
   * the whole thing won't work
   * @param conn connection for selecting info required for validatio.
   * <b>Does not close the connection on return.</b>
   * @return true if no errors were found, false otherwise
   */
  public abstract boolean validate(Connection conn);
}
