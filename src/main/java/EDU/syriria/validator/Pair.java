package EDU.syriria.validator;

/**
 * Trivial class for storing a pair of objects
 */
public class Pair<T,S> 
{
	/** The object of the first type */
	private T fFirst = null;
	
	/** The object of the second type */
	private S fSecond = null;
	
	/**
	 * Set both fields. No copies are made
	 * @param f first field
	 * @param s second field
	 */
	public Pair(T f, S s)
	{
		fFirst = f;
		fSecond = s;
	}
	
	/**
	 * Return a reference to the first object
	 * @return first object in the pair
	 */
	public T getFirst()
	{
		return fFirst;
	}
	
	/**
	 * Return a reference to the second object
	 * @return second object in the pair
	 */
	public S getSecond()
	{
		return fSecond;
	}
	
	/**
	 * Set the first object
	 * @param f the data
	 */
	public void setFirst(T f)
	{
		fFirst = f;
	}
	
	/**
	 * Set the second object
	 * @param s the data
	 */
	public void setSecond(S s)
	{
		fSecond = s;
	}
	
  /** Return a string representation of the pair
   *  @return a string representation of the pair
   */
  @Override
  public String toString()
  {
    // This throws NullPointerException if either element is null. The separator is a colon
    // followed by a space.
    return fFirst.toString() + ": " + fSecond.toString();
  }
}
