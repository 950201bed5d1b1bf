package unnamed;

import java.awt.Component;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Calendar;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

public class LicenseManager
{
  // Datenfelder
  // ---------------------------------------------------------------------------
  
  /**
   * Der aktuelle Lizenzstatus.
   */
  public static int state = 0;
  
  /**
   * Gibt an ob die aktuelle Lizenz eine Evaluationsversion dieses Programms ist.
   */
  public boolean evaluation;
  
  /**
   * Die aktuellen Registrierungsdaten.
   */
  public static CustomerRecord registration;
  
  /**
   * Fehlerwerte.
   */
  public int flags;
  
  /**
   * Die Versionsnummer der geladenen Registrierungsdatei.
   */
  public int registerVersion;
  
  
  // Konstruktor
  // ---------------------------------------------------------------------------
  
  /**
   * Erzeugt einen LicenseManager. Diese Klasse versucht eine vorhandene Regis-
   * trierung anhand der Datei MM3-WebAssistant.key zu bearbeiten.
   */
  public LicenseManager()
  {
    evaluation = false;
    registration = new CustomerRecord();
    
    String txt = readFile(Settings.baseDirectory + Paths.programFolder + "MM3-WebAssistant.key");
    loadFromText(txt, true);
  }
  
  
  // Hilfs-Funktionen
  // ---------------------------------------------------------------------------
  
  /**
   * Prüft anhand der Felder des aktuellen Registrierungssatzes ob die
   * Registierung vom Benutzer korrekt ausgefüllt wurde.
   *
   * @return true wenn die Registrierungsfelder ok sind ansonsten false.
   */
  public final boolean validateFields()
  {
    flags = 0;
    
    flags |= 8;
    String s = registration.getEmail();
    if (s != null && s.indexOf(' ') == -1)
    {
      int p = s.indexOf('@');
      if (p >= 1)
      {
        String tail = s.substring(p + 1);
        int p2 = tail.indexOf('.');
        if (p2 >= 1 && tail.length() - (p2 + 1) > 0)
        {
          flags &= ~8;
        }
      }
    }
    
    if (!registration.hasCompany())
    { flags |= 1;
    }
    
    if (!registration.hasFirstName())
    { flags |= 2;
    }
    
    if (!registration.hasLastName())
    { flags |= 4;
    }
    
    if ((flags & 8) == 0)
    {
      if (registration.hasCompany() && 
          (registration.hasFirstName() && registration.hasLastName() ||
           !registration.hasFirstName() && !registration.hasLastName()) ||
          registration.hasFirstName() && registration.hasLastName())
      {
        return true;
      }
    }
    
    return false;
  }
  
  
  /**
   * Verifiziert mit Hilfe des DSA-Public-Keys die Signatur der
   * Lizenzinformationen (registration) und setzt daraus den Lizenzstatus.
   * 
   * @param writeAccess Wenn wahr speichert die Funktion die Registrierung.
   * @return true bei gueltiger Signatur.
   */
  public final boolean verifySignature(boolean writeAccess)
  {
    if (registration.hasRegisterDate())
    { flags |= 0x20;
    }
    
    if (registration.hasUpdateDate())
    { flags |= 0x10;
    }
    
    String key = registration.getKey();
    flags |= 0x40;
    if (key != null)
    {
      try
      {
        // Public Key erzeugen
        byte[] encodedKey = Codec.decode(TextResources.lookupDefault(0x01A3));
        X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(encodedKey);
        KeyFactory keyFactory = KeyFactory.getInstance("DSA");
        PublicKey publicKey = keyFactory.generatePublic(publicKeySpec);
        
        // Signatur vorberreiten
        Signature signature = Signature.getInstance("SHA1withDSA");
        signature.initVerify(publicKey);
        signature.update(registration.describe().getBytes("ISO-8859-1"));
        
        if (signature.verify(Codec.decode(registration.getKeySuffix())))
        {
          flags &= ~0x40;
          
          boolean ok = registration.isUpdateAfterCutoff();
          if (registration.hasLicenseType(0))
          {
            if (ok)
            { ok = isNotBefore(System.currentTimeMillis());
            }
            state = (ok)? 2: 3;
          }
          else
          {
            state = ok? 4: 5;
          }
          
          if (writeAccess)
          { saveRegistration();
          }
          
          RequestHandler.buildUserAgent();
          return true;
        }
      }
      catch (Exception ex)
      {
      }
    }
    
    return false;
  }
  
  
  /**
   * Lädt den übergebenen Registrierungstext in das interne Objekt registration.
   *
   * @param txt Der vollständige Text bzw. die Registerdatei.
   * @param upgrade Wenn wahr wird eine Registrierung älter als Version 3 neu gespeichert (nur die
   *        Datei MM3-WebAssistant.key; ein Import wird erst nach gültiger Signatur gespeichert).
   */
  public final void loadFromText(String txt, boolean upgrade)
  {
    state = 0;
    registration.reset();
    registration.setLanguage(Settings.parseLanguage(System.getProperty("user.language")));
    
    Config config = new Config();
    registerVersion = 0;
    try
    {
      String firstToken, token;
      StringTokenizer tokenizer = new StringTokenizer(txt, "\n");
      firstToken = tokenizer.nextToken();
      if (firstToken.startsWith("MM3-WebAssistant Register "))
      {
        registerVersion = Integer.parseInt(firstToken.substring(26).trim());
        
        while (tokenizer.hasMoreTokens())
        {
          token = tokenizer.nextToken();
          if (token.length() > 2 && token.charAt(0) != '#')
          {
            config.parseLine(token, '=');
          }
        }
      }
      registration.setCompany(config.get("company"));
      registration.setTitleFromName(config.get("address"));
      registration.setFirstName(config.get("first_name"));
      registration.setLastName(config.get("last_name"));
      registration.setEmail(config.get("email"));
      registration.setLanguage(Settings.parseLanguage(config.get("language")));
      registration.setLicenseName(config.get("license"));
      registration.setRegisterDate(config.get("registerDate"));
      registration.setUpdateDate(config.get("updateDate")); // Updatedatum WebAssistant
      registration.setKey(config.get("key"));
      
      // Version ermitteln
      if (validateFields())
      {
        String key = registration.getKey();
        if (registration.hasKey() && !"MM3-WebAssistant Private".equals(key))
        {
          state = 1;
          
          if ("MM3-WebAssistant Professional (Evaluation)".equals(key))
          {
            evaluation = true;
            registration.setKey(null);
          }
          else if (verifySignature(false))
          {
          }
        }
      }
      
      if (upgrade && registerVersion < 3)
        saveRegistration();
    }
    catch (Exception ex)
    {
    }
  }
  
  
  /**
   * Liest eine Registrierungsdatei im Zeichensatz ISO-8859-1 ein, sofern
   * die erste Zeile mit "MM3-WebAssistant " beginnt.
   *
   * @param fileName Der Dateiname oder der Pfadname der Datei.
   * @return Der Inhalt der Datei als String.
   */
  public final String readFile(String fileName)
  {
    String line;
    StringBuffer sb = new StringBuffer(1000);
    try
    {
      BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), "ISO-8859-1"));
      line = br.readLine().trim();
      if (line.startsWith("MM3-WebAssistant "))
      {
        sb.append(line).append('\n');
        while ((line = br.readLine()) != null)
        {
          sb.append(line.trim()).append('\n');
        }
      }
      br.close();
    }
    catch (Exception ex)
    {}
    return sb.toString();
  }
  
  /**
   * Schreibt die Lizensierungsparameter vom Speicherobjekt registration 
   * (Registrierungselement) in die Datei MM3-WebAssistant.key.
   */
  private final void saveRegistration()
  {
    StringBuffer buffer = new StringBuffer(1000);
    buffer.append("MM3-WebAssistant Register ").append("3\r\n");
    buffer.append(registration.toConfigText());
    try
    {
      BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(Settings.baseDirectory + Paths.programFolder + "MM3-WebAssistant.key"), "ISO-8859-1"));
      bw.write(buffer.toString());
      bw.flush();
      bw.close();
    }
    catch (Exception ex)
    {
    }
  }
  
  
  /**
   * Importiert eine Lizensierung von der Festplatte. Verschluesselte
   * Registrierungen werden nach Passworteingabe entschluesselt.
   *
   * Die Resultate werden in registration abgespeichert, überprüft und
   * bei gueltiger Signatur in die Datei MM3-WebAssistant.key geschrieben.
   *
   * @param parent Die Elternkomponente.
   * @return true wenn der Import erfolgreich war.
   */
  public final boolean importRegistration(Component parent)
  {
    JFileChooser fileChooser = new JFileChooser();
    fileChooser.setDialogTitle("MM3-WebAssistant Professional");
    fileChooser.setDialogType(fileChooser.OPEN_DIALOG);
    fileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
    fileChooser.setMultiSelectionEnabled(false);
    
    // Verzeichnis und Datei setzen
    fileChooser.setCurrentDirectory(new File(Settings.baseDirectory));
    fileChooser.setSelectedFile(new File(Settings.baseDirectory + "MM3-WebAssistantRegister.txt"));
    fileChooser.setFileFilter(new RegisterFileFilter(this));
    if (fileChooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION)
    {
      boolean wikWok = false;
      
      File registerFile = fileChooser.getSelectedFile();
      String txt = readFile(registerFile.toString());
      
      if (txt.length() > 0)
      {
        {
          int p = txt.indexOf('\n');
          if (p != -1 && txt.substring(0, p).startsWith("MM3-WebAssistant Register Crypto "))
          {
            String password;
            wikWok = true;
            do
            {
              try
              {
                password = JOptionPane.showInputDialog(parent, TextResources.lookupDefault(0x016B), TextResources.lookupDefault(0x016A), JOptionPane.QUESTION_MESSAGE);
                if (password == null)
                { // Abbruch
                  wikWok = false;
                  break;
                }
                wikWok = true;
                
                txt = decryptKey(txt.substring(p), password);
              }
              catch (Exception ex)
              {
                wikWok = false;
              }
            }
            while (wikWok == false);
          }
          else
          {
            wikWok = true;
          }
        }
        if (wikWok)
        { // wie zuvor
          loadFromText(txt, false);
          if (validateFields())
          {
            if (verifySignature(true))
            {
              if (!showStateMessage(parent))
              { return true; // ok
              }
            }
          }
        }
      }
      else
      { JOptionPane.showMessageDialog(parent, TextResources.lookupDefault(0x016D), 
        TextResources.lookupDefault(0x016C), JOptionPane.ERROR_MESSAGE);
      }
    }
    return false;
  }
  
  
  /**
   * Zeigt fuer bestimmte Lizenzzustaende eine Fehlermeldung an.
   *
   * @param parent Die Elternkomponente.
   * @return true wenn eine Meldung angezeigt wurde.
   */
  public final boolean showStateMessage(Component parent)
  {
    switch (state)
    {
        //--------------------------------------------------
      case 3:
        JOptionPane.showMessageDialog(parent, TextResources.lookupDefault(0x014A), TextResources.lookupDefault(0x0149), JOptionPane.ERROR_MESSAGE);
        return true;
        
        //--------------------------------------------------
      case 5:
        JOptionPane.showMessageDialog(parent, TextResources.lookupDefault(0x014C), TextResources.lookupDefault(0x014B), JOptionPane.ERROR_MESSAGE);
        return true;
    }
    return false;
  }
  
  
  /**
   * Entschluesselt eine mit einem Passwort verschluesselte Registrierung.
   *
   * @param encoded Der verschluesselte Text.
   * @param password Das Passwort; nur Buchstaben und Ziffern werden verwendet.
   * @return Der entschluesselte Text.
   * @throws Exception Wenn die Entschluesselung fehlschlaegt.
   */
  private final String decryptKey(String encoded, String password) throws Exception
  {
    int n;
    char ch;
    String clean;
    if (password != null)
    {
      n = password.length();
      StringBuffer cb = new StringBuffer(n);
      for (int i = 0; i < n; i++)
      {
        ch = password.charAt(i);
        if (ch >= 'a' && ch <= 'z' || ch >= 'A' && ch <= 'Z' || ch <= '9' && ch >= '0')
        {
          cb.append(ch);
        }
      }
      clean = cb.toString();
    }
    else
    { clean = "";
    }
    
    // Initiierung
    clean += "KEY_SALT_PLACEHOLDER";
    
    DESKeySpec kspec = new DESKeySpec(clean.getBytes("ISO-8859-1"));
    SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");
    SecretKey skey=skf.generateSecret(kspec);
    Cipher des = Cipher.getInstance("DES");
    des.init(Cipher.DECRYPT_MODE, skey);
    return new String(des.doFinal(Codec.decode(Codec.filter(encoded))), "ISO-8859-1");
  }
  
  /**
   * Liefert einen leeren String.
   */
  public final String toString()
  {
    return "";
  }
  
  
  /**
   * Gibt zurück, ob noch keine Registrierung geladen wurde.
   *
   * @return true wenn der Status 0 ist.
   */
  public final boolean isNew()
  {
    if (state == 0)
    {
      return true;
    }
    
    return false;
  }
  
  
  /**
   * Gibt zurück, ob der Status ungleich 4 ist.
   *
   * @return true wenn der Status nicht 4 ist.
   */
  public final boolean isNotExpired()
  {
    if (state != 4)
    {
      return true;
    }
    
    return false;
  }
  
  
  /**
   * Gibt zurück, ob die Lizenz aktiv ist oder nicht.
   *
   * @return true wenn der Status 2 oder 4 ist.
   */
  public final boolean isActive()
  {
    if (state == 4 || state == 2)
    {
      return true;
    }
    return false;
  }
  
  
  /**
   * Gibt den Statustext anhand der Sprache der Registrierung zurueck.
   *
   * @return Die Statusbeschreibung als String.
   */
  public final String getStatusText()
  {
    int id;
    switch (registration.getLanguage())
    {
      case 1: id = 0x007D; break;
      case 2: id = 0x0081; break;
      case 3: id = 0x0082; break;
      case 4: id = 0x0080; break;
      case 5: id = 0x007F; break;
      default:id = 0x007E;break;
    }
    return TextResources.lookupDefault(id);
  }
  
  
  /**
   * Gibt den Lizenznamen der Registrierung zurück.
   *
   * @return Der Lizenzname.
   */
  public final static String getLicensee()
  {
    return registration.getLicenseName();
  }
  
  
  /**
   * Gibt den Sprachcode der Registrierung zurück.
   *
   * @return Die Bezeichnung der Sprache.
   */
  public final static String getLanguageTag()
  {
    return registration.getLanguageCode();
  }
  
  
  /**
   * Gibt an ob das Updatedatum nicht vor dem übergebenen Zeitpunkt liegt.
   *
   * @param testDate Parameter
   * @return Liefert true wenn das Updatedatum nicht vor dem angegebenen Datum liegt.
   */
  public final boolean isNotBefore(long testDate)
  {
    long date = registration.getUpdateDateMillis();
    return (date >= testDate);
  }
  
  
  /**
   * Gibt die Zeit die noch bis zum Lizenzablauf vergeht.
   * 
   * @return Tagesangabe.
   */
  public final long getDaysLeft()
  {
    final long ticks = 24*60*60*1000;
    long now = System.currentTimeMillis();
    try
    {
      // Uhrzeit auf 00:00 Uhr setzen um immer Tagesbruchteile zu bekommen
      Calendar calc = Calendar.getInstance(Locale.ENGLISH);
      calc.setLenient(true);
      calc.setTimeInMillis(now);
      calc.set(Calendar.MILLISECOND, 0);
      calc.set(Calendar.SECOND, 0);
      calc.set(Calendar.MINUTE, 0);
      calc.set(Calendar.HOUR_OF_DAY, 0);
      now = calc.getTimeInMillis();
    }
    catch (Exception ex)
    {}
    
    long end = registration.getUpdateDateMillis();
    long diff = end - now;
    return diff / ticks;
  }
  
  
  /**
   * Fordert eine Programmlizensierung als Evaluation an und schreibt eben dieses
   * als Key in die Datei MM3-WebAssistant.key.
   * 
   * @return Wahr wenn die Evaluation erfolgreich durchgefuehrt wurde.
   */
  public final boolean requestEvaluation(Settings settings)
  {
    try
    {
      if (RequestHandler.sendMailRequest(settings, TextResources.prependBytes(
        "subject=MM3-WebAssistant+Professional+Evaluation+register&"+
        registration.toUrlQuery(), null),
        "register@exampletools.example", "/WebAssistant/professionalEvaluation.html"))
      {
        registration.setKey("MM3-WebAssistant Professional (Evaluation)");
        saveRegistration();
        return true;
      }
    }
    catch (Exception ex)
    {}
    
    return false;
  }
  
  
  /**
   * Gibt an ob noch eine Evaluationsanforderung gestellt werden darf.
   * 
   * @return Wahr wenn noch keine Evaluation geladen wurde und der Status 0 oder 1 ist.
   */
  public final boolean canEvaluate()
  {
    if (!evaluation && (state == 0 || state == 1))
    { return true;
    }

    return false;
  }
  
  
  /**
   * Gibt an ob dieses Programm lizensiert ist.
   */
  public final boolean isLicensed()
  {
    if (state == 2)
    { return true;
    }
    
    return false;
  }
}
