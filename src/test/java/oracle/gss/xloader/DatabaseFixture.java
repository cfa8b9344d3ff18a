/*
 * Gives each integration test a fresh database state and a scratch folder. Before each test it
 * gets a connection from ConnectionHelper.getConnection with CONSTR and the scott/tiger login,
 * then recreates an empty items table. Subclasses write seed XML with file, run statements with
 * sql and read tables back as text with rows. ITEMS is the two-row seed for items, and LOOSE is a
 * variant of it.
 */
package oracle.gss.xloader;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * The database stand-in, a folder for seed files, and the ITEMS seed file with its table.
 */
public abstract class DatabaseFixture {
    /**
     * Host, port and database joined by colons; subclasses also pass it unchanged as the
     * connection argument of the loader.
     */
    static final String CONSTR = "localhost:3306:xloader";

    /**
     * ID is the lookup key and ADDED has type date, so the tests expect both rows to read back
     * with a 00:00:00 time part.
     */
    static final String ITEMS = """
        <table name="items">
          <columns>
            <column name="ID"/>
            <column name="NAME"/>
            <column name="ADDED" type="date"/>
          </columns>
          <lookup-key><column name="ID"/></lookup-key>
          <dataset>
            <row><col name="ID">1</col><col name="NAME">Widget</col><col name="ADDED">2024-05-01</col></row>
            <row><col name="ID">2</col><col name="NAME">Gadget</col><col name="ADDED">2024-06-15</col></row>
          </dataset>
        </table>
        """;

    // ITEMS with an element the schema refuses and a value whose blanks count
    static final String LOOSE = ITEMS.replace( "<lookup-key>", "<note/><lookup-key>" ).replace( "Widget", "Big   Widget" );

    /**
     * JUnit makes the folder before each test and deletes it with its files afterwards, so tests
     * may reuse file names like items.xml.
     */
    @Rule public TemporaryFolder m_dir = new TemporaryFolder();
    Connection m_con;

    @Before public void setUp() throws Exception {
        m_con = ConnectionHelper.getConnection( CONSTR, "scott", "tiger" );
        // Dropping before creating means each test starts from an empty items table, whatever an
        // earlier test left behind.
        sql( "drop table if exists items",
             "create table items (id int, name varchar(40), added date)" );
    }

    @After public void tearDown() throws Exception {
        m_con.close();
    }

    void sql( String... stmts ) throws Exception {
        try( Statement stmt = m_con.createStatement() ) {
            // The statements run in the given order on one Statement, so a drop may come before
            // the create of the same table in one call.
            for( String s : stmts ) stmt.execute( s );
        }
    }

    // the query's rows, a line each, columns joined by '|'
    String rows( String query ) throws Exception {
        StringBuilder sb = new StringBuilder();
        try( Statement stmt = m_con.createStatement(); ResultSet rs = stmt.executeQuery( query ) ) {
            int n = rs.getMetaData().getColumnCount();
            while( rs.next() ) {
                // JDBC columns are 1-based, and the separator goes only before columns 2 to n; a
                // SQL NULL is appended as the text null. For example, the row (1, Widget) gives
                // "1|Widget\n", and an empty result gives "".
                for( int i = 1; i <= n; i++ ) sb.append( i > 1 ? "|" : "" ).append( rs.getString( i ) );
                sb.append( '\n' );
            }
        }
        return sb.toString();
    }

    String file( String name, String xml ) throws Exception {
        File f = new File( m_dir.getRoot(), name );
        Files.writeString( f.toPath(), xml );
        // The full path is returned so it can be passed directly as a file argument to the program
        // or to XLoader.
        return f.getPath();
    }
}
