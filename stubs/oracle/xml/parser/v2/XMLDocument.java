// Stand-in for the maker's XML parser library: a Xerces DOM document whose elements,
// parsed or created, are XMLNodes; XPath through javax.xml.xpath.
package oracle.xml.parser.v2;

import java.io.PrintStream;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLDocument extends DocumentImpl implements XMLNode {
    private static final XPathFactory XPATH = XPathFactory.newInstance();

    public Element createElement( String name ) {
        return new XMLElement( this, null, name );
    }

    public Element createElementNS( String uri, String qname ) {
        return new XMLElement( this, uri, qname );
    }

    public Element createElementNS( String uri, String qname, String localpart ) {
        return new XMLElement( this, uri, qname, localpart );
    }

    public NodeList selectNodes( String xpath ) throws XSLException {
        return (NodeList)select( this, xpath, true );
    }

    public Node selectSingleNode( String xpath ) throws XSLException {
        return (Node)select( this, xpath, false );
    }

    // evaluate xpath from node, to a node list or to its first node
    static Object select( Node node, String xpath, boolean fList ) throws XSLException {
        try {
            return XPATH.newXPath().evaluate( xpath, node,
                    fList ? XPathConstants.NODESET : XPathConstants.NODE );
        } catch( XPathExpressionException e ) {
            throw new XSLException( e );
        }
    }

    public void print( PrintStream out, String encoding ) throws TransformerException {
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty( OutputKeys.ENCODING, encoding );
        t.setOutputProperty( OutputKeys.INDENT, "yes" );
        t.transform( new DOMSource( this ), new StreamResult( out ) );
        out.println();
        out.flush();
    }
}
