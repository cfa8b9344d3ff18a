// Stand-in for the maker's XML parser library: a DOM node that selects nodes by XPath.
package oracle.xml.parser.v2;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public interface XMLNode {
    NodeList selectNodes( String xpath ) throws XSLException;

    Node selectSingleNode( String xpath ) throws XSLException;
}
