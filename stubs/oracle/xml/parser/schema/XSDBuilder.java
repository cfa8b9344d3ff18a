// Stand-in for the maker's XML schema library: builds an XMLSchema through javax.xml.validation.
package oracle.xml.parser.schema;

import java.io.InputStream;
import java.net.URL;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import org.xml.sax.SAXException;

public class XSDBuilder {
    public XMLSchema build( InputStream in, URL baseurl ) throws SAXException {
        SchemaFactory sf = SchemaFactory.newInstance( XMLConstants.W3C_XML_SCHEMA_NS_URI );
        return new XMLSchema( sf.newSchema( new StreamSource( in, baseurl.toString() ) ) );
    }
}
