/*
 * A checked exception that carries only a message.
 */
package unnamed;

public class ServiceException
  extends Exception
{

  public ServiceException(final String message)
  {
    super(message);
  }

} // ServiceException
