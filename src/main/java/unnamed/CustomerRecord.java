/*
 * Holds one customer's registration and license data, cleans input through its setters and renders
 * it as config text, a URL query or a compact summary string. Text setters go through trimToNull,
 * so blank input is stored as null and the getters turn null back into "". License type and
 * language are ints that getLicenseName, setLicenseName and getLanguageCode map to names and
 * codes. Dates are milliseconds parsed from "yyyy.MM.dd", and 0 means unset. reset restores the
 * starting values, with key set back to "" rather than null.
 */
package unnamed;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class CustomerRecord
{
  public String company = null;
  public int title = 0;
  public String firstName = null;
  public String lastName = null;
  public String email = null;
  /**
   * getLanguageCode maps 0 to "en"; values 1 to 5 map to other two-letter codes.
   */
  public int language = 0;

  //  0 Evaluation
  //  1 Single
  //  2 Multi 10
  //  3 Multi 20
  //  4 Multi 50
  //  5 Multi 100
  //  6 Private
  public int licenseType = 0;
  /**
   * Milliseconds since the epoch; 0 means no date, which the has methods and the text getters test
   * for.
   */
  public long registerDate = 0;
  /**
   * setUpdateDate stores the last millisecond of the parsed day, so comparisons include that whole
   * day.
   */
  public long updateDate = 0;
  /**
   * Starts as "", but setKey stores null for blank input: hasKey is true for the initial value and
   * false after a blank setKey.
   */
  public String key = "";
  /**
   * One shared instance for all records; parseDate makes it strict before each parse.
   */
  public static final SimpleDateFormat dateFormat = new SimpleDateFormat ( "yyyy.MM.dd", Locale.ENGLISH );

  /**
   * Returns the trimmed text, or null for null, empty or whitespace-only input; for example "  Ann
   * " gives "Ann" and "   " gives null.
   */
  public final String trimToNull ( String Text )
  {
    if ( Text != null )
    {
      if ( (Text = Text.trim ()).length () > 0 )
      {
        return Text;
      }
    }
    return null;
  }

  public final void setCompany ( String Text )
  {
    company = trimToNull ( Text );
  }

  public final void setTitle ( int Title )
  {
    title = Title;
  }

  public final void setTitleFromName ( String Text )
  {
    // Only the exact trimmed text "Mrs." selects title 1; anything else, null included, gives 0.
    title = "Mrs.".equals ( trimToNull ( Text ) ) ? 1 : 0;
  }

  public final void setFirstName ( String Text )
  {
    firstName = trimToNull ( Text );
  }

  public final void setLastName ( String Text )
  {
    lastName = trimToNull ( Text );
  }

  public final void setEmail ( String Text )
  {
    email = EmailDocument.filterEmail ( trimToNull ( Text ) );
  }

  public final void setLanguage ( int Language )
  {
    language = Language;
  }

  public final String getTitleLabel ()
  {
    return title == 1 ? "Mrs." : "Mr.";
  }

  public final int getTitle ()
  {
    return title;
  }

  public final boolean isMr ()
  {
    // Title 0 is the default, so a record whose title was never set counts as Mr.
    return title == 0 ? true : false;
  }

  public final String getRegisterDateText ()
  {
    return registerDate > 0 ? dateFormat.format ( new Date ( registerDate ) ) : "";
  }

  public final boolean hasRegisterDate ()
  {
    return registerDate > 0;
  }

  public final boolean hasUpdateDate ()
  {
    return updateDate > 0;
  }

  public final String describe ()
  {
    // Joins the pieces with no separators: license name, register date, first four key characters,
    // update date, email, then company and the name when present.
    StringBuffer Layer = new StringBuffer ( 500 ).append ( getLicenseName () ).append ( getRegisterDateText () );

    if ( key != null )
    {
      // A key of four characters or fewer adds nothing here; getKeySuffix supplies the part after
      // the first four.
      if ( key.length () > 4 )
      {
        Layer.append ( key.substring ( 0, 4 ) );
      }
    }
    Layer.append ( getUpdateDateText () ).append ( email );
    if ( company != null )
    {
      Layer.append ( company );
    }
    if ( firstName != null )
    {
      Layer.append ( getTitleLabel () ).append ( firstName ).append ( lastName );
    }
    return Layer.toString ();
  }

  public final String getKey ()
  {
    return key != null ? key : "";
  }

  public final String getUpdateDateText ()
  {
    return updateDate > 0 ? dateFormat.format ( new Date ( updateDate ) ) : "";
  }

  public final long getUpdateDateMillis ()
  {
    return updateDate;
  }

  /**
   * isUpdateAfterCutoff is true for an update date at or after this instant; an unset date (0) is
   * always below it.
   */
  private final static long UPD_MIN_DATE = 1041807600886l;

  public final boolean isUpdateAfterCutoff ()
  {
    return updateDate >= UPD_MIN_DATE ? true : false;
  }

  public final boolean hasLicenseType ( int Reference )
  {
    return licenseType == Reference ? true : false;
  }

  public final String getLanguageCode ()
  {
    // Codes 1 to 5 select a two-letter code; 0 and any other value fall back to "en".
    switch ( language )
    {
      case 1:
        return "de";
      case 2:
        return "it";
      case 3:
        return "fr";
      case 4:
        return "sp";
      case 5:
        return "pt";
    }
    return "en";
  }

  public final int getLanguage ()
  {
    return language;
  }

  public final String getLicenseName ()
  {
    // These names must match the strings tested in setLicenseName, so that a name written out
    // reads back as the same type.
    switch ( licenseType )
    {
      case 1:
        return "MM3-WebAssistant Professional (Single)";
      case 2:
        return "MM3-WebAssistant Professional (Multi 10)";
      case 3:
        return "MM3-WebAssistant Professional (Multi 20)";
      case 4:
        return "MM3-WebAssistant Professional (Multi 50)";
      case 5:
        return "MM3-WebAssistant Professional (Multi 100)";
      case 6:
        return "MM3-WebAssistant Private";
    }
    // Type 0 and any unknown type share this name, and setLicenseName maps it back to 0.
    return "MM3-WebAssistant Professional (Evaluation)"; //default
  }

  /**
   * Builds CRLF-ended key=value lines. The name lines appear only when both names are set. The
   * license, dates and key lines appear whenever key is non-null, so a fresh record with key ""
   * still writes a license line.
   */
  public final String toConfigText ()
  {
    StringBuffer Config = new StringBuffer ( 500 );

    if ( company != null )
    {
      Config.append ( "company=" ).append ( company ).append ( "\r\n" );
    }
    if ( firstName != null && lastName != null )
    {
      Config.append ( "address=" ).append ( getTitleLabel () ).append ( "\r\nfirst_name=" ).append ( firstName ).append ( "\r\nlast_name=" ).append ( lastName ).append ( "\r\n" );
    }
    // Email and language are always written; a null email becomes an empty value.
    Config.append ( "email=" ).append ( email == null ? "" : email ).append ( "\r\nlanguage=" ).append ( getLanguageCode () ).append ( "\r\n" );

    if ( key != null )
    {
      Config.append ( "license=" ).append ( getLicenseName () ).append ( "\r\n" );
      if ( hasRegisterDate () )
      {
        Config.append ( "registerDate=" ).append ( getRegisterDateText () ).append ( "\r\n" );
      }
      if ( hasUpdateDate () )
      {
        Config.append ( "updateDate=" ).append ( getUpdateDateText () ).append ( "\r\n" );
      }
      Config.append ( "key=" ).append ( key ).append ( "\r\n" );
    }
    return Config.toString ();
  }

  public final String getEmail ()
  {
    return email != null ? email : "";
  }

  public final String getCompany ()
  {
    return company != null ? company : "";
  }

  public final String getFirstName ()
  {
    return firstName != null ? firstName : "";
  }

  public final boolean hasFirstName ()
  {
    return firstName != null ? true : false;
  }

  public final String getLastName ()
  {
    return lastName != null ? lastName : "";
  }

  public final void setLicenseName ( String Name )
  {
    // The trimmed name is compared exactly, so unknown or blank names give type 0.
    Name = trimToNull ( Name );

    if ( "MM3-WebAssistant Professional (Single)".equals ( Name ) )
    {
      licenseType = 1;
    }
    else if ( "MM3-WebAssistant Professional (Multi 10)".equals ( Name ) )
    {
      licenseType = 2;
    }
    else if ( "MM3-WebAssistant Professional (Multi 20)".equals ( Name ) )
    {
      licenseType = 3;
    }
    else if ( "MM3-WebAssistant Professional (Multi 50)".equals ( Name ) )
    {
      licenseType = 4;
    }
    else if ( "MM3-WebAssistant Professional (Multi 100)".equals ( Name ) )
    {
      licenseType = 5;
    }
    else if ( "MM3-WebAssistant Private".equals ( Name ) )
    {
      licenseType = 6;
    }
    else
    {
      licenseType = 0;
    }
  }

  public final void setRegisterDate ( String Text )
  {
    registerDate = parseDate ( Text );
  }

  public final void setUpdateDate ( String Text )
  {
    updateDate = parseDate ( Text );
    // parseDate returns 0 on failure, so an unparsable date stays 0 and skips the end-of-day step.
    if ( updateDate > 0 )
    {
      //  move to the last millisecond of that day
      try
      {
        Calendar Layer = Calendar.getInstance ( Locale.ENGLISH );

        // A day parsed to 00:00:00.000 becomes 23:59:59.999 of the same day through the sets
        // below.
        Layer.setLenient ( true );
        Layer.setTimeInMillis ( updateDate );
        Layer.set ( Calendar.MILLISECOND, 999 );
        Layer.set ( Calendar.SECOND, 59 );
        Layer.set ( Calendar.MINUTE, 59 );
        Layer.set ( Calendar.HOUR_OF_DAY, 23 );
        updateDate = Layer.getTimeInMillis ();
      }
      catch ( Exception Ex2 )
      {
      }
    }
  }

  private final long parseDate ( String Text )
  {
    if ( (Text = trimToNull ( Text )) != null )
    {
      try
      {
        // Strict parsing rejects out-of-range parts such as month 13 instead of rolling them into
        // the next year.
        dateFormat.setLenient ( false );
        return dateFormat.parse ( Text ).getTime ();
      }
      catch ( Exception Ex )
      {
      }
    }
    // 0 is the unset marker for both date fields.
    return 0;
  }

  public final void setKey ( String Text )
  {
    key = trimToNull ( Text );
  }

  public final String getKeySuffix ()
  {
    // Everything after the first four characters, or "" when the key is null or at most four
    // characters long.
    return key != null && key.length () > 4 ? key.substring ( 4 ) : "";
  }

  private final String urlEncode ( String Data )
  {
    try
    {
      // Encodes as ISO-8859-1; if that throws, the one-argument encode with the platform default
      // is used instead.
      return URLEncoder.encode ( Data, "ISO-8859-1" );
    }
    catch ( Throwable Ex )
    {
      return URLEncoder.encode ( Data );
    }
  }

  /**
   * Every pair, the last one included, ends with '&'. Company and name values are URL-encoded;
   * email, language code and license name are appended as they stand.
   */
  public final String toUrlQuery ()
  {
    StringBuffer Query = new StringBuffer ( 500 );

    if ( company != null )
    {
      Query.append ( "company=" ).append ( urlEncode ( company ) ).append ( '&' );
    }
    if ( firstName != null )
    {
      String first = urlEncode ( firstName );
      String last = urlEncode ( lastName );

      // realname joins the encoded first and last names with '+', the form encoding of a space.
      Query.append ( "realname=" ).append ( first ).append ( '+' ).append ( last ).append ( "&address=" ).append ( getTitleLabel () ).append ( "&first_name=" ).append ( first ).append ( "&last_name=" ).append ( last ).append ( '&' );
    }
    Query.append ( "email=" ).append ( email
      ).append ( "&language=" ).append ( getLanguageCode ()
      ).append ( "&license=" ).append ( getLicenseName ()
      ).append ( "&version=" ).append ( "2003/20"
      ).append ( '&' );
    return Query.toString ();
  }

  public final boolean hasName ()
  {
    // True if either name is set, unlike toConfigText, which needs both.
    return firstName != null || lastName != null ? true : false;
  }

  public final boolean hasKey ()
  {
    return key != null ? true : false;
  }

  public final boolean hasLastName ()
  {
    return lastName != null ? true : false;
  }

  public final String getFullName ()
  {
    if ( firstName != null && lastName != null )
    {
      return firstName + " " + lastName;
    }
    else if ( firstName != null )
    {
      return firstName;
    }
    else if ( lastName != null )
    {
      return lastName;
    }
    return "";
  }

  public final boolean hasCompany ()
  {
    return company != null ? true : false;
  }

  public final void reset ()
  {
    company = null;
    title = 0;
    firstName = null;
    lastName = null;
    email = null;
    language = 0;
    licenseType = 0;
    registerDate = 0;
    updateDate = 0;
    // key goes back to "" rather than null, matching its starting value.
    key = "";
  }
}
