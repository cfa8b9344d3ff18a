package oracle.gss.xloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The command line, run as a user runs it, against the database stand-in.
 */
public class LoaderIT {
    static final String CONSTR = "localhost:3306:xloader";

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

    @Rule public TemporaryFolder m_dir = new TemporaryFolder();
    Connection m_con;

    @Before public void setUp() throws Exception {
        m_con = ConnectionHelper.getConnection( CONSTR, "scott", "tiger" );
        sql( "drop table if exists items",
             "create table items (id int, name varchar(40), added date)" );
    }

    @After public void tearDown() throws Exception {
        m_con.close();
    }

    void sql( String... stmts ) throws Exception {
        try( Statement stmt = m_con.createStatement() ) {
            for( String s : stmts ) stmt.execute( s );
        }
    }

    // the query's rows, a line each, columns joined by '|'
    String rows( String query ) throws Exception {
        StringBuilder sb = new StringBuilder();
        try( Statement stmt = m_con.createStatement(); ResultSet rs = stmt.executeQuery( query ) ) {
            int n = rs.getMetaData().getColumnCount();
            while( rs.next() ) {
                for( int i = 1; i <= n; i++ ) sb.append( i > 1 ? "|" : "" ).append( rs.getString( i ) );
                sb.append( '\n' );
            }
        }
        return sb.toString();
    }

    String file( String name, String xml ) throws Exception {
        File f = new File( m_dir.getRoot(), name );
        Files.writeString( f.toPath(), xml );
        return f.getPath();
    }

    // runs the program as the README does; returns what it printed
    static String run( String... args ) throws Exception {
        String[] cmd = new String[args.length + 4];
        cmd[0] = System.getProperty( "java.home" ) + "/bin/java";
        cmd[1] = "-cp";
        cmd[2] = "target/xloader.jar";
        cmd[3] = "oracle.gss.xloader.loader";
        System.arraycopy( args, 0, cmd, 4, args.length );
        Process p = new ProcessBuilder( cmd ).redirectErrorStream( true ).start();
        String out = new String( p.getInputStream().readAllBytes() );
        p.waitFor();
        return out;
    }

    static String load( String... args ) throws Exception {
        String[] all = new String[args.length + 3];
        all[0] = CONSTR; all[1] = "scott"; all[2] = "tiger";
        System.arraycopy( args, 0, all, 3, args.length );
        return run( all );
    }

    @Test public void usage() throws Exception {
        assertTrue( run( CONSTR, "scott" ).startsWith( "xloader: Load translated seed data/messages\nUsage:" ) );
    }

    @Test public void validate() throws Exception {
        assertEquals( "", run( "-v", file( "items.xml", ITEMS ) ) );
        String bad = ITEMS.replace( "<lookup-key>", "<bogus/>\n<lookup-key>" );
        String out = run( "-v", file( "bad.xml", bad ) );
        assertTrue( out, out.contains( "lineNumber: 7;" ) && out.contains( "'bogus'" ) );
        assertEquals( "File \"missing.xml\" could not be read.\n", run( "-v", "missing.xml" ) );
    }

    @Test public void load() throws Exception {
        assertEquals( "", load( file( "items.xml", ITEMS ) ) );
        assertEquals( "1|Widget|2024-05-01 00:00:00\n2|Gadget|2024-06-15 00:00:00\n", rows( "select * from items order by id" ) );
    }

    @Test public void unknownOption() throws Exception {
        String out = load( "-x", file( "items.xml", ITEMS ) );
        assertTrue( out, out.contains( "Unrecognized option -x" ) );
        assertEquals( "", rows( "select * from items" ) );
    }
}
