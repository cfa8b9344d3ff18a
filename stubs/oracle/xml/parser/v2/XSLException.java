// Stand-in for the maker's XML parser library: an XPath error.
package oracle.xml.parser.v2;

public class XSLException extends Exception {
    public XSLException( Throwable cause ) {
        super( cause.getMessage(), cause );
    }
}
