package unnamed;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Error handler of the validating update.xml parse: warnings and validity errors are passed over,
 * since only the date attribute is read; a document that is not well-formed ends the parse.
 */
public class UpdateErrorHandler implements ErrorHandler {

  public UpdateErrorHandler(WebAssistantUpdater updater) {
  }

  public final void warning(SAXParseException exception) throws SAXException {
  }

  public final void error(SAXParseException exception) throws SAXException {
  }

  public final void fatalError(SAXParseException exception) throws SAXException {
    throw exception;
  }
}
