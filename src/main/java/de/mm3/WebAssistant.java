/*
 * Starts the program only on a Java specification version of 1.4 or higher, and otherwise shows a
 * message about the JRE in use. The version string is split at its first dot, so "1.4" gives main
 * 1 and sub 4, and a bare "9" gives main 9 and sub 0. Once the version passes, the options
 * "version", "h", "?" and "help" print text and exit before anything is launched, and any other
 * options go to Launcher. The Supported flag decides where an exception ends up: after the version
 * check it is shown in a dialog; before it, control falls through to the unsupported-JRE message.
 */
package de.mm3;

import java.util.Hashtable;

import unnamed.Config;
import unnamed.ConfigDumper;
import unnamed.LanguageDialog;
import unnamed.Launcher;
import unnamed.TextResources;

public class WebAssistant
{
  public static void main ( String[] args )
  {
    // Set only after the version passes, so the catch block can tell a startup failure apart from
    // an unreadable or too-old version.
    boolean Supported = false;
    try
    {
      String JreVersion;
      if ( (JreVersion = System.getProperty ( "java.specification.version" )) != null )
      {
        int Dot;
        int MainVersion;
        int SubVersion;

        // Older specification versions look like "1.4"; later ones are a bare number such as "11",
        // which the else branch handles with sub version 0.
        if ( (Dot = JreVersion.indexOf ( '.' )) != -1 )
        {
          MainVersion = Integer.parseInt ( JreVersion.substring ( 0, Dot ) );
          SubVersion = Integer.parseInt ( JreVersion.substring ( Dot + 1 ) );
        }
        else
        {
          MainVersion = Integer.parseInt ( JreVersion );
          SubVersion = 0;
        }
        // Worked cases: "1.3" gives 1/3 and fails; "1.5" passes on the sub version; "17" passes on
        // the main version alone.
        if ( MainVersion > 1 || (MainVersion == 1 && SubVersion >= 4) )
        {
          Supported = true;
          Config Parameters;

          if ( (Parameters = new Config ( args )).hasKey ( "version" ) )
          {
            TextResources.print ( "MM3-WebAssistant Professional 2003/20" );
            System.exit ( 130 );
          }
          else
          {
            if ( Parameters.hasKey ( "h" )
              || Parameters.hasKey ( "?" )
              || Parameters.hasKey ( "help" ) 
               )
            {
              TextResources.print ( "java -jar MM3-WebAssistant.jar [options]\r\n" );
              ConfigDumper.printHelp ();
              TextResources.print ( "\r\n\r\nURL: http://product-info.example\r\nURL: http://vendor-de.example   or  http://vendor-com.example" );
              System.exit ( 130 );
            }
          }
          (new Launcher ()).initialize ( Parameters );
          // Returning here skips the unsupported-JRE dialog below, which is reached only by
          // falling out of the try block.
          return;
        }
      }
    }
    catch ( Exception Ex )
    {
      if ( Supported )
      {
        // The exception text is passed twice, filling both language slots that the unsupported
        // message below fills with English and German.
        new LanguageDialog ( 1, new String[] { Ex.toString (), Ex.toString () } );
        return;
      }
    }
    // Reached when the version property is missing, when the version is below 1.4, or when parsing
    // failed before Supported was set.
    StringBuffer Info = new StringBuffer ( 100 );

    Hashtable SystemProperties;
    String TestString;
    if ( (SystemProperties = System.getProperties ()) != null )
    {
      // Falls back to "java.vendor" when the VM vendor is absent or blank; each value found is
      // trimmed and put on its own CRLF-ended line.
      if ( (TestString = (String) SystemProperties.get ( "java.vm.vendor" )) == null
        || TestString.trim ().length () == 0
         )
      {
        TestString = (String) SystemProperties.get ( "java.vendor" );
      }
      if ( TestString != null )
      {
        Info.append ( TestString.trim () ).append ( "\r\n" );
      }
      if ( (TestString = (String) SystemProperties.get ( "java.vm.name" )) != null )
      {
        Info.append ( TestString.trim () ).append ( "\r\n" );
      }
      if ( (TestString = (String) SystemProperties.get ( "java.version" )) != null )
      {
        Info.append ( "Version: " + TestString.trim () );
      }
    }
    // The array holds the English text first and the German text second, and each ends with the
    // collected JRE details.
    new LanguageDialog
      (
        1,
        new String[]
        {
          "This version only runs with the Java 2 Platform, version 1.4 and higher\r\nPlease, install this platform at first (JRE).\r\nYou find purchase posibilities with\r\n\r\nhttp://www.vendor-de.example/WebAssistant/en/faq.html#jre\r\n\r\n------------------------\r\nUsed JRE:\r\n" + Info,
          "Diese Version laeuft nur mit der Java 2 Plattform, Version 1.4 und hoeher\r\nBitte installieren Sie zunaechst diese Plattform (JRE).\r\nBezugsmoeglichkeiten finden Sie unter\r\n\r\nhttp://www.vendor-de.example/WebAssistant/de/faq.html#jre\r\n\r\n------------------------\r\nVerwendete JRE:\r\n" + Info
        }
      );
  }
}
