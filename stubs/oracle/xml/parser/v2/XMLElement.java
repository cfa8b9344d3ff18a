// Stand-in for the maker's XML parser library: a Xerces DOM element that is an XMLNode.
package oracle.xml.parser.v2;

import org.apache.xerces.dom.CoreDocumentImpl;
import org.apache.xerces.dom.ElementNSImpl;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLElement extends ElementNSImpl implements XMLNode {
    XMLElement( CoreDocumentImpl doc, String uri, String qname ) {
        super( doc, uri, qname );
    }

    XMLElement( CoreDocumentImpl doc, String uri, String qname, String localpart ) {
        super( doc, uri, qname, localpart );
    }

    public NodeList selectNodes( String xpath ) throws XSLException {
        return (NodeList)XMLDocument.select( this, xpath, true );
    }

    public Node selectSingleNode( String xpath ) throws XSLException {
        return (Node)XMLDocument.select( this, xpath, false );
    }
}
