/*
 * Restricts a Swing file chooser to directories, so the user can still navigate, and to files
 * whose path ends with MM3-WebAssistantRegister.txt.
 */
package unnamed;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public class RegisterFileFilter extends FileFilter
{
  /* Function: RegisterFileFilter

Erzeugt einen RegisterFileFilter-Filter.
   */
  public RegisterFileFilter(LicenseManager lm)
  {
  }
  
  public final boolean accept(File f)
  {
    if (f.isDirectory())
    {
      return true;
    }
    
    // The match is case-sensitive on the whole path, so any name ending in that text passes.
    return (f.toString().endsWith("MM3-WebAssistantRegister.txt"));
  }
  
  public final String getDescription()
  { return "MM3-WebAssistantRegister.txt";
  }
}
