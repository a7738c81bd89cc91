package EDU.syriria.validator;

/**
 * Describe error severity:
 * <dl>
 * <dt>CRIT</dt><dd>critical error, &gt; 1 record changed, content undefined</dd>
 * <dt>ERR</dt><dd>Data error, 1 record changed</dd>
 * <dt>WARN</dt><dd>Warning</dd>
 * <dt>INFO</dt><dd>Informative-only error</dd>
 * </dl>
 */
public enum Severity 
{
	/**
	 * Constants run from most to least severe, and compareTo() and ordinal() follow this
	 * declaration order.
	 */
	CRIT,ERR,WARN,INFO
}
