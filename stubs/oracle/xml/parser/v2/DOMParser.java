// Stand-in for the maker's XML parser library: parses a stream into an XMLDocument with
// Xerces, validating against an XMLSchema when the validation mode is not 0.
package oracle.xml.parser.v2;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import oracle.xml.parser.schema.XMLSchema;

import org.apache.xerces.jaxp.DocumentBuilderFactoryImpl;
import org.w3c.dom.Node;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class DOMParser {
    private boolean m_fPreserveWhitespace = false;
    private int m_validationMode = 0;
    private XMLSchema m_schema;
    private XMLDocument m_doc;

    public void setPreserveWhitespace( boolean fPreserveWhitespace ) {
        m_fPreserveWhitespace = fPreserveWhitespace;
    }

    public void setValidationMode( int mode ) {
        m_validationMode = mode;
    }

    public void setXMLSchema( XMLSchema schema ) {
        m_schema = schema;
    }

    public XMLDocument getDocument() {
        return m_doc;
    }

    public void parse( InputStream in ) throws XMLParseException, SAXException, IOException,
            ParserConfigurationException {
        DocumentBuilderFactoryImpl dbf = new DocumentBuilderFactoryImpl();
        dbf.setNamespaceAware( true );
        dbf.setAttribute( "http://apache.org/xml/features/dom/defer-node-expansion", Boolean.FALSE );
        dbf.setAttribute( "http://apache.org/xml/properties/dom/document-class-name",
                XMLDocument.class.getName() );
        if( m_validationMode != 0 && m_schema != null )
            dbf.setSchema( m_schema.getSchema() );
        DocumentBuilder db = dbf.newDocumentBuilder();
        // any error, well-formedness or validity, stops the parse
        db.setErrorHandler( new ErrorHandler() {
            public void warning( SAXParseException e ) { }
            public void error( SAXParseException e ) throws SAXException { throw new XMLParseException( e ); }
            public void fatalError( SAXParseException e ) throws SAXException { throw new XMLParseException( e ); }
        } );
        m_doc = (XMLDocument)db.parse( in );
        if( !m_fPreserveWhitespace )
            dropWhitespace( m_doc );
    }

    // remove whitespace-only text nodes below node
    private static void dropWhitespace( Node node ) {
        Node child = node.getFirstChild();
        while( child != null ) {
            Node next = child.getNextSibling();
            if( child.getNodeType() == Node.TEXT_NODE && child.getNodeValue().trim().length() == 0 )
                node.removeChild( child );
            else
                dropWhitespace( child );
            child = next;
        }
    }
}
