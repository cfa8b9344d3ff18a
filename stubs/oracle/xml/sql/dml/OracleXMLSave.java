// Stand-in for the maker's XML SQL utility: writes the rows of a /rowset/row document into
// a table over JDBC, one parameterised INSERT or UPDATE per row.
package oracle.xml.sql.dml;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class OracleXMLSave {
    private Connection m_con;
    private String m_table;
    private String m_dateFormat;
    private boolean m_fIgnoreCase = false;
    private String[] m_keyCols = new String[0];
    private String[] m_updateCols = new String[0];

    public OracleXMLSave( Connection con, String table ) {
        m_con = con;
        m_table = table;
    }

    public void setDateFormat( String format ) { m_dateFormat = format; }

    public void setIgnoreCase( boolean fIgnoreCase ) { m_fIgnoreCase = fIgnoreCase; }

    public void setKeyColumnList( String[] cols ) { m_keyCols = cols; }

    public void setUpdateColumnList( String[] cols ) { m_updateCols = cols; }

    // statements are closed row by row; the connection belongs to the caller
    public void close() { }

    public int insertXML( Document doc ) throws SQLException, ParseException {
        return save( doc, false );
    }

    public int updateXML( Document doc ) throws SQLException, ParseException {
        return save( doc, true );
    }

    private int save( Document doc, boolean fUpdate ) throws SQLException, ParseException {
        // column name -> JDBC type, from the table's metadata
        Map<String, Integer> types = new LinkedHashMap<>();
        try( ResultSet rs = m_con.getMetaData().getColumns( m_con.getCatalog(), null, m_table, null ) ) {
            while( rs.next() )
                types.put( rs.getString( "COLUMN_NAME" ), rs.getInt( "DATA_TYPE" ) );
        }

        SimpleDateFormat df = new SimpleDateFormat( m_dateFormat );
        int n = 0;
        // This stub takes every element named row, in lower case, anywhere under the root, whereas
        // OracleXMLSave matches its row tag, which is ROW by default and can be changed with
        // setRowTag.
        NodeList rows = doc.getDocumentElement().getElementsByTagName( "row" );
        for( int i = 0; i < rows.getLength(); i++ ) {
            // column name -> value, for this row
            Map<String, String> row = new LinkedHashMap<>();
            for( Node c = rows.item( i ).getFirstChild(); c != null; c = c.getNextSibling() ) {
                if( c instanceof Element )
                    row.put( column( types, c.getNodeName() ), c.getTextContent() );
            }

            List<String> cols = new ArrayList<>();
            StringBuilder sql = new StringBuilder();
            if( fUpdate ) {
                for( String u : m_updateCols ) {
                    String col = column( types, u );
                    if( row.containsKey( col ) ) {
                        sql.append( cols.isEmpty() ? "update " + m_table + " set " : ", " ).append( col ).append( " = ?" );
                        cols.add( col );
                    }
                }
                // Rows that share no column with the update list are skipped. With no list set,
                // the stub therefore updates nothing, while OracleXMLSave then updates the columns
                // given in the row.
                if( cols.isEmpty() ) continue;
                for( int k = 0; k < m_keyCols.length; k++ ) {
                    String col = column( types, m_keyCols[k] );
                    sql.append( k == 0 ? " where " : " and " ).append( col ).append( " = ?" );
                    cols.add( col );
                }
            } else {
                cols.addAll( row.keySet() );
                sql.append( "insert into " + m_table + " (" + String.join( ", ", cols ) + ") values (" );
                for( int k = 0; k < cols.size(); k++ )
                    sql.append( k == 0 ? "?" : ", ?" );
                sql.append( ")" );
            }

            try( PreparedStatement ps = m_con.prepareStatement( sql.toString() ) ) {
                for( int k = 0; k < cols.size(); k++ ) {
                    String col = cols.get( k );
                    String val = row.get( col );
                    int type = types.get( col );
                    if( val == null || val.length() == 0 )
                        ps.setNull( k + 1, type );
                    else if( type == Types.DATE || type == Types.TIMESTAMP )
                        ps.setTimestamp( k + 1, new Timestamp( df.parse( val ).getTime() ) );
                    else
                        ps.setString( k + 1, val );
                }
                n += ps.executeUpdate();
            }
        }
        return n;
    }

    // the table's column that an element name stands for
    private String column( Map<String, Integer> types, String name ) throws SQLException {
        for( String col : types.keySet() ) {
            if( m_fIgnoreCase ? col.equalsIgnoreCase( name ) : col.equals( name ) )
                return col;
        }
        throw new SQLException( "No column " + name + " in table " + m_table );
    }
}
