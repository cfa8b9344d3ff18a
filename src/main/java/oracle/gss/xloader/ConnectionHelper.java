/*
 * Opens an Oracle JDBC connection. Inside a database JVM it uses the server-side kprb URL;
 * elsewhere it uses a client URL with the given credentials.
 */
package oracle.gss.xloader;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * ConnectionHelper class handles the connection strings for both Oracle8i and Java
 * when sending simple SQL queries.
 */
public class ConnectionHelper {

    public static Connection getConnection( String constr, String username,
                                            String password ) throws SQLException {
        
        // A bare host:port:sid descriptor gets the thin-driver prefix; a string already starting
        // with jdbc:oracle: is used as is.
        String clientConn = constr.startsWith( "jdbc:oracle:" ) ? constr : ("jdbc:oracle:thin:@" + constr);
        String default8iConn = "jdbc:oracle:kprb:";
        String driverClass = "oracle.jdbc.driver.OracleDriver";
        try {
            // Driver loading failures, unlike SQL errors, are wrapped in an SQLException that
            // keeps the cause.
            Class.forName( driverClass ).newInstance();
            // Inside the database the given connection string, user name and password are all
            // ignored.
            return insideOracle8i()
                    ? DriverManager.getConnection( default8iConn )
                    : DriverManager.getConnection( clientConn, username, password );
        } catch( SQLException e ) {
            // a refused login or an unreachable host keeps its own error
            throw e;
        } catch( Exception e ) {
            throw new SQLException( "Error Loading JDBC Driver", e );
        }
    }

    protected static Connection getConnection() throws SQLException {
        return getConnection( "jdbc:oracle:thin:@dbhost.example:1521:icachedb", "system", "<password>" );
    }

    /**
     * True only when the property is set and non-empty.
     */
    public static boolean insideOracle8i() {
        String ver = System.getProperty( "oracle.server.version" );
        return (ver != null && !ver.equals("") );
    }

}
