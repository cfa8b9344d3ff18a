package oracle.gss.xloader;

import java.net.URL;
import java.sql.SQLException;

/**
 * XLoader is the interface to seed data and message data loading facilities.
 * <pre>{@code
 * XLoader loader = loader.getLoader();
 * loader.open( "<connect_string>", "<username>", "<password>" );
 * loader.load( "SockDrawerTemplates.xml" );
 * loader.close();
 * }</pre>
 */
public interface XLoader {
    /**
     * Open a database connection.
     * @param con a JDBC connect string
     * @param usr user name
     * @param pwd password
     * @exception SQLException 
     */
    void open( String con, String usr, String pwd ) throws SQLException;

    /**
     * Load a data file.
     * @param file is the data source to load
     * @return the number of loaded elements
     * @exception Exception load failed
     */
    int load( String file ) throws Exception;

    /**
     * Load a data file.
     * @param url is the data source to load
     * @return the number of loaded elements
     * @exception Exception load failed
     */
    int load( URL url ) throws Exception;

    /**
     * Unloads data for the table referenced in a query.
     * @param query is the statement that determines the data 
     *              source
     * @return an xml formatted string
     * @exception Exception unload failed
     */
    String unload( String query ) throws Exception;
    /**
     * Close a database connection.
     * @exception SQLException 
     */
    void close() throws SQLException;

    /**
     * Sets the loading mode.
     * @param mode the loading mode
     */
    void setLoadingMode( int mode);

    /** 
     * When duplicates are detected, raise an exception.
     * @param bNotifyDuplicates if true, raise a DuplicateException
     */
    void setRaiseException( boolean bNotifyDuplicates);

    /** 
     * Sets the preserve space mode. If this mode is true, all spaces
     * in the source document will be preserved.
     * @param bPreserveWhitespace if true, does not coalesce text
     *        nodes.
     */
    void setPreserveWhitespace( boolean bPreserveWhitespace);

    /**
     * Set data validation mode. If validation is not requested, XML data 
     * is not validated against the schema.
     * @param fValidationMode if true, turns on the validation mode
     */
    void setValidationMode( boolean fValidationMode);

    /**
     * Validates the specified data file. This method is useful for finding
     * errors without having to load the data.
     * @param file an xml data file name
     * @return true if the data file is valid
     * @exception Exception
     */
    boolean validate( String file) throws Exception;

    /**
     * Validates the XML data in the specified URL.
     * @param url a URL where an xml source can be read
     * @return true if the input parses and conforms to the schema
     * @exception Exception
     */
    boolean validate( URL url) throws Exception;
}
