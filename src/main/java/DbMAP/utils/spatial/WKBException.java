/*
 * Checked exception whose constructors pass an optional message and cause unchanged to Exception's
 * matching constructors.
 */
package DbMAP.utils.spatial;

public class WKBException
    extends Exception
{
  public WKBException()
  { 
    super(); 
  }

  public WKBException(String message)
  { 
    super(message); 
  }
  
  public WKBException(String message, Throwable cause) 
  { 
    super(message, cause); 
  }
  
  public WKBException(Throwable cause) 
  { 
    super(cause); 
  }
}
