package EDU.syriria.validator;

/**
 * Store three values in a container
 */
public class Triple<S,T,U> 
{
	/** The first field */
	private S fFirst = null;
  /** The second field */
  private T fSecond = null;
  /** The third field */
  private U fThird = null;
  
  /** Create an empty Triple */
  public Triple()
  {
  }
  
  /**
   * Initialize the triple with the supplied data
   * @param a the first element
   * @param b the second element
   * @param c the third element
   */
  public Triple(S a, T b, U c)
  {
  	// No copies are made; the triple holds the references the caller passed.
  	fFirst = a;
  	fSecond = b;
  	fThird = c;
  }
  
  /**
   * Return the first element of the triple
   * @return the first element of the triple
   */
  public S getFirst()
  {
  	return fFirst;
  }

  /**
   * Return the second element of the triple
   * @return the second element of the triple
   */
  public T getSecond()
  {
  	return fSecond;
  }

  /**
   * Return the third element of the triple
   * @return the third element of the triple
   */
  public U getThird()
  {
  	return fThird;
  }
  
  /**
   * Set the first element of the triple
   * @param element the first element of the triple
   */
  public void setFirst(S element)
  {
  	fFirst = element;
  }

  /**
   * Set the second element of the triple
   * @param element the second element of the triple
   */
  public void setSecond(T element)
  {
  	fSecond = element;
  }

  /**
   * Set the third element of the triple
   * @param element the third element of the triple
   */
  public void setThird(U element)
  {
  	fThird = element;
  }
  
  /**
   * Return a string representation of the triple
   * @return a string representation of the triple
   */
  @Override
  public String toString()
  {
  	// Fields are joined by single colons with no spaces, unlike Pair. A null field, as left by the
  	// no-argument constructor, makes this throw NullPointerException.
  	return fFirst.toString() + ":" + fSecond.toString() + ":" + fThird.toString();
  }
}
