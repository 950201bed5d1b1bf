/*
 * An exception that carries a numeric code and a detail string alongside its message.
 */
package unnamed;

public class CodedException
  extends Exception
{
  public int code;
  public String detail;

  public CodedException ( int code,
                          String message,
                          String detail )
  {
    super ( message );
    this.code = code;
    this.detail = detail;
  }
}
