/*
 * Reuses all of DefaultDoc's behaviour unchanged and is built empty or around a given XML
 * document.
 */
package oracle.gss.xloader;

import oracle.xml.parser.v2.XMLDocument;

class ClickStreamDoc extends DefaultDoc implements XLoaderDoc {
    ClickStreamDoc() {
        super();
    }

    ClickStreamDoc( XMLDocument doc ) {
        super( doc );
    }

}
