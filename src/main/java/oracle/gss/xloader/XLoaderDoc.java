/*
 * Marks a document that can apply its own transform to itself.
 */
package oracle.gss.xloader;

import oracle.xml.parser.v2.XSLException;

import org.w3c.dom.DOMException;

public interface XLoaderDoc {
    void transform() throws XSLException, DOMException;
}
