package unnamed;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * Parses directory listings in unix or dos format.
 */

public class DirectoryListingParser
{
/**
 * These shared SimpleDateFormat instances are not thread safe, so parsing from several threads at
 * once needs outside synchronization.
 */
public static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("MM-dd-yy hh:mma", Locale.ENGLISH);
 public static final SimpleDateFormat yearFormat = new SimpleDateFormat("MMM dd yyyy", Locale.ENGLISH);
 public static final SimpleDateFormat yearSingleDayFormat = new SimpleDateFormat("MMM d yyyy", Locale.ENGLISH);
 public static final SimpleDateFormat timeFormat = new SimpleDateFormat("MMM dd HH:mm", Locale.ENGLISH);
 public static final SimpleDateFormat timeSingleDayFormat = new SimpleDateFormat("MMM d HH:mm", Locale.ENGLISH);
 public static final SimpleDateFormat timeShortFormat = new SimpleDateFormat("MMM d H:m", Locale.ENGLISH);


 static
 {
  // Lenient parsing accepts out-of-range fields. The format-back comparisons below reject any text
  // that does not reproduce exactly.
  dateTimeFormat.setLenient(true);
  yearFormat.setLenient(true);
  yearSingleDayFormat.setLenient(true);
  timeFormat.setLenient(true);
  timeSingleDayFormat.setLenient(true);
  timeShortFormat.setLenient(true);
 } // static initializer


 public DirectoryListingParser()
 {
 }


 /**
  * @param type 1: plain entry, 2: unix listing, 3: dos listing
  * @param content complete directory listing
  * @return parsed entries
  */
 public final Entry[] parseEntries(final int type,
                                   final String content)
 {
  final List list = new ArrayList();
  Entry rec;
  final StringTokenizer st = new StringTokenizer(content, "\n\r");
  while (st.hasMoreTokens())
  {
   final String line = st.nextToken();
   switch (type)
   {
    case 2:
     rec = parseUnixLine(line);
     break;

    case 3:
     rec = parseDosLine(line);
     break;

    case 1:
     rec = new Entry(line);
     break;

    default:
     rec = null;
   }

   if (rec != null)
    list.add(rec);
  }

  Entry[] result = new Entry[list.size()];
  list.toArray(result);
  Arrays.sort(result);

  return result;
 } // parseEntries()


 public final Entry parseEntry(final int type,
                               final String content)
 {
  switch (type)
  {
   case 2:
    return parseUnixLine(content);

   case 3:
    return parseDosLine(content);

   case 1:
    return new Entry(content);

   default:
  }

  return null;
 } // parseEntry()


 /**
  * @return if line was not recognized null else the parsed line.
  */
 private final Entry parseUnixTokens(final String[] tokens)
 {
  Entry rec;
  int dateIndex;

  final int last = tokens.length-1;
  // splitWhitespace never returns empty tokens, so charAt(0) always has a char.
  switch (tokens[0].charAt(0))
  {
   case 'd': // directory
    rec = new Entry(tokens[last]);
    rec.directory = true;
    rec.size = 0;
    dateIndex = last-3;
    break;

   case '-': // file
    rec = new Entry(tokens[last]);
    try
    {
     rec.size = Integer.parseInt(tokens[last-4]);
    } catch (Exception ex) { rec.size = -2; }
    dateIndex = last-3;
    break;

   case 's': // socket
    rec = new Entry(tokens[last]);
    rec.size = -1;
    dateIndex = last-3;
    break;

   case 'l': // symbolic link
    if (last < 2) // no "name -> target"
     return null;
    rec = new Redirect(tokens[last-2], tokens[last]);
    rec.size = -1;
    dateIndex = last-5;
    break;

   default: // unknown entry type
    return null;
  }

  try
  {
   rec.date = new StringBuffer()
                     .append(tokens[dateIndex]).append(' ')
                     .append(tokens[dateIndex+1]).append(' ')
                     .append(tokens[dateIndex+2]).toString();
   // The date must format back identically with one of the five patterns; otherwise the entry is
   // kept with size -2 and no date.
   if (!(rec.date.equals(yearFormat.format(yearFormat.parse(rec.date))) ||
         rec.date.equals(yearSingleDayFormat.format(yearSingleDayFormat.parse(rec.date))) ||
         rec.date.equals(timeFormat.format(timeFormat.parse(rec.date))) ||
         rec.date.equals(timeSingleDayFormat.format(timeSingleDayFormat.parse(rec.date))) ||
         rec.date.equals(timeShortFormat.format(timeShortFormat.parse(rec.date)))))
   {
    rec.size = -2;
    rec.date = null;
   }
  }
  catch (Exception ex) { rec.size = -2; rec.date = null; }

  return rec;
 } // parseUnixTokens()


 /**
  * @return the parsed line; size is -2 if it was not recognized.
  */
 private final Entry parseDosTokens(final String[] tokens)
 {
  final int last = tokens.length-1;
  final Entry rec = new Entry(tokens[last]);

  try
  {
   rec.date = new StringBuffer()
                       .append(tokens[0]).append(' ')
                       .append(tokens[1]).toString();
   if (rec.date.equals(dateTimeFormat.format(dateTimeFormat.parse(rec.date))))
   {
    if ("<DIR>".equals(tokens[last-1]))
    {
     rec.directory = true;
     rec.size = 0;
    }
    else
    {
     try { rec.size = Integer.parseInt(tokens[last-1]); }
     catch (Exception ex) { rec.size = -2; rec.date = null; }
    }
   }
   else
   {
    rec.size = -2;
    rec.date = null;
   }
  }
  catch (Exception ex) { rec.size = -2; rec.date = null; }

  return rec;
 } // parseDosTokens()


 /**
  * @return if line was not recognized null else the parsed line.
  */
 private final Entry parseDosLine(final String line)
 {
  String[] tokens = splitWhitespace(line);
  if (tokens == null)
   return null;

  Entry rec = parseDosTokens(tokens);
  // The other format replaces this result only with size >= 0 (a directory or a sized file), never
  // with a link or socket (-1).
  if (rec == null || rec.size == -2)
  { // line may be a unix format line
   Entry other = parseUnixTokens(tokens);
   if (other != null && other.size >= 0)
    rec = other; // swap results
  }

  return rec;
 } // parseDosLine()


 /**
  * @return if line was not recognized null else the parsed line.
  */
 private final Entry parseUnixLine(final String line)
 {
  String[] tokens = splitWhitespace(line);
  if (tokens == null)
   return null;

  Entry rec = parseUnixTokens(tokens);
  if (rec == null || rec.size == -2)
  { // line may be a dos format line
   Entry other = parseDosTokens(tokens);
   if (other != null && other.size >= 0)
    rec = other; // swap results
  }

  return rec;
 } // parseUnixLine()


 /**
  * @return the whitespace separated tokens, or null if there are none.
  */
 private final String[] splitWhitespace(final String line)
 {
  final List tokens = new ArrayList(11);
  int i=0;
  int length = line.length();

  OUTERLOOP:
  while (i < length)
  {
   while (line.charAt(i) <= ' ')
    if ((++i) == length)
     break OUTERLOOP;

   int startindex = i;

   while (i < length && line.charAt(i) > ' ')
    ++i;

   tokens.add(line.substring(startindex, i));
  }

  if ((length = tokens.size()) < 1)
   return null;
  final String[] result = new String[length];
  tokens.toArray(result);

  return result;
 } // splitWhitespace()

} // DirectoryListingParser
