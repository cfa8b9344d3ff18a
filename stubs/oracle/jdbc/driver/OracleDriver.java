// Stand-in for the maker's JDBC driver: takes jdbc:oracle:thin:@host:port:sid and hands on
// to MariaDB Connector/J at host:port, database sid, in the session's ORACLE sql_mode.
package oracle.jdbc.driver;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;

public class OracleDriver implements Driver {
    static final String PREFIX = "jdbc:oracle:thin:@";

    static {
        try {
            DriverManager.registerDriver( new OracleDriver() );
        } catch( SQLException e ) {
            throw new ExceptionInInitializerError( e );
        }
    }

    public Connection connect( String url, Properties info ) throws SQLException {
        if( !acceptsURL( url ) ) return null;
        // Unlike the Oracle thin driver, which accepts other URL forms and talks to an Oracle
        // server, this stub accepts only host:port:sid and connects through MariaDB Connector/J.
        String[] hps = url.substring( PREFIX.length() ).split( ":" );
        if( hps.length != 3 )
            throw new SQLException( "Expected " + PREFIX + "host:port:sid, found " + url );
        Connection con = new org.mariadb.jdbc.Driver().connect(
                "jdbc:mariadb://" + hps[0] + ":" + hps[1] + "/" + hps[2], info );
        try( Statement stmt = con.createStatement() ) {
            stmt.execute( "set session sql_mode = 'ORACLE'" );
        }
        return con;
    }

    public boolean acceptsURL( String url ) {
        return url != null && url.startsWith( PREFIX );
    }

    public DriverPropertyInfo[] getPropertyInfo( String url, Properties info ) {
        return new DriverPropertyInfo[0];
    }

    public int getMajorVersion() { return 1; }

    public int getMinorVersion() { return 0; }

    public boolean jdbcCompliant() { return false; }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
