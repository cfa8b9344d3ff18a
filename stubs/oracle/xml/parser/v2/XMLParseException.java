// Stand-in for the maker's XML parser library: a well-formedness or validation error.
package oracle.xml.parser.v2;

import org.xml.sax.SAXParseException;

public class XMLParseException extends SAXParseException {
    public XMLParseException( SAXParseException e ) {
        super( e.getMessage(), e.getPublicId(), e.getSystemId(),
               e.getLineNumber(), e.getColumnNumber(), e );
    }
}
