// Stand-in for the maker's XML schema library: a compiled schema.
package oracle.xml.parser.schema;

import javax.xml.validation.Schema;

public class XMLSchema {
    private final Schema m_schema;

    public XMLSchema( Schema schema ) {
        m_schema = schema;
    }

    public Schema getSchema() {
        return m_schema;
    }
}
