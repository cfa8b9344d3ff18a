/*
 * Implements the XLoader contract over one JDBC connection held in m_con. Loading parses an XML
 * source, optionally checked against a schema read from a jar on the class path. It then hands the
 * source to a DefaultDoc, which expands templates, resolves constants, runs queries, checks
 * duplicates and assigns sequences, and writes the resulting insert and update documents through
 * OracleXMLSave into the table named by the root element. Unloading runs a query and renders its
 * rows as a table element with columns and dataset children. Settings flow through a shared
 * Options object, and open must come before load or unload.
 */
package oracle.gss.xloader;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.StringTokenizer;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import oracle.xml.parser.schema.XMLSchema;
import oracle.xml.parser.schema.XSDBuilder;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLNode;
import oracle.xml.parser.v2.XMLParseException;
import oracle.xml.parser.v2.XSLException;
import oracle.xml.sql.dml.OracleXMLSave;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

class XLoaderImpl implements XLoader {
  /**
   * Built by setSchema(InputStream) and passed to the parser; every validating parse rebuilds it
   * from the jar.
   */
  XMLSchema m_schema;
  /**
   * Overwritten by every parse from the root element's name attribute, so insert and update write
   * to the table of the most recently parsed source, a validate call included.
   */
  String m_tablename;
  /**
   * Stays null until open; close sets it back to null so a later open connects again.
   */
  Connection m_con = null;
  DefaultDoc m_doc;
  /**
   * Set together with the VALIDATING option by setValidationMode, but parse decides by reading the
   * option.
   */
  boolean m_fValidating = true;
  /**
   * Path or URL of the latest parse source; formatParseError falls back to it when the exception
   * has no system id.
   */
  String m_datasrc;
  /**
   * When handed in by the constructor below, this is the caller's own object, so flags the caller
   * sets later still reach parsing and loading.
   */
  Options m_options;

  public XLoaderImpl() {
    this.m_options = new Options();
  }

  public XLoaderImpl( Options options) {
    this.m_options = options;
  }

  /**
   * Connect to the database.
   *
   * @param constr
   *            JDBC connect string
   * @param usr
   *            database user name
   * @param pwd
   *            database password
   * @exception SQLException
   */
  public void open( String constr, String usr, String pwd) throws SQLException {
    // A second open while connected does nothing, so its connect string and credentials are
    // ignored.
    if( m_con == null)
      m_con = ConnectionHelper.getConnection( constr, usr, pwd);
  }

  /**
   * Disconnect the database.
   */
  public void close() throws SQLException { 
    // With no connection this does nothing; clearing m_con lets open reconnect.
    if( m_con != null) { m_con.close(); m_con = null; }
  }

  /**
   * The table name is the first whitespace-separated token after a case-insensitive FROM. For
   * example, "select a, b from items where a > 1" gives "items". The name only fills the name
   * attribute; the query itself runs unchanged.
   */
  public String unload( String query) throws Exception {
    // the table is the name after FROM
    String tablename = null;
    StringTokenizer st = new StringTokenizer( query);
    // A query whose last token is FROM, or that has none, leaves tablename null and raises the
    // RuntimeException below.
    while( tablename == null && st.hasMoreTokens())
        if( st.nextToken().equalsIgnoreCase( "from") && st.hasMoreTokens())
            tablename = st.nextToken();
    if( tablename == null)
        throw new RuntimeException( "No table found in query: " + query);

    XMLDocument doc = new XMLDocument();
    Element table = (Element)doc.appendChild( doc.createElement( "table"));
    table.setAttribute( "name", tablename);
    Node columns = table.appendChild( doc.createElement( "columns"));
    Node dataset = table.appendChild( doc.createElement( "dataset"));

    // Needs an open connection; with m_con still null this throws NullPointerException.
    Statement stmt = m_con.createStatement();
    ResultSet rs = stmt.executeQuery( query);
    ResultSetMetaData md = rs.getMetaData();
    int n = md.getColumnCount();
    // JDBC column indexes start at 1, so the loop runs from 1 to n inclusive.
    for( int i = 1; i <= n; i++) {
        Element col = (Element)columns.appendChild( doc.createElement( "column"));
        col.setAttribute( "name", md.getColumnName( i));
        // DATE and TIMESTAMP columns are marked type="dateTime"; their row values below are
        // formatted with DefaultDoc.JAVA_DATE_FORMAT instead of read through getString.
        if( isDateTime( md.getColumnType( i)))
            col.setAttribute( "type", "dateTime");
    }
    DateFormat df = new SimpleDateFormat( DefaultDoc.JAVA_DATE_FORMAT);
    while( rs.next()) {
        Node row = dataset.appendChild( doc.createElement( "row"));
        for( int i = 1; i <= n; i++) {
            // For a NULL date column getTimestamp gives null, so the code falls back to getString,
            // which also yields null, and the column is skipped.
            Timestamp ts = isDateTime( md.getColumnType( i)) ? rs.getTimestamp( i) : null;
            String val = ts != null ? df.format( ts) : rs.getString( i);
            // a null value is left out
            if( val == null) continue;
            Element col = (Element)row.appendChild( doc.createElement( "col"));
            col.setAttribute( "name", md.getColumnName( i));
            col.appendChild( doc.createTextNode( val));
        }
    }
    rs.close();
    stmt.close();

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Printed and decoded as UTF-8 on both sides, so characters outside ASCII survive the trip
    // through bytes.
    doc.print( new PrintStream( out, true, "UTF-8"), "UTF-8");
    return out.toString( "UTF-8");
  }

  private static boolean isDateTime( int type) {
    return type == Types.DATE || type == Types.TIMESTAMP;
  }

  public int load( String file) throws Exception {
    return load( file, null);
  }

  public int load( URL url) throws Exception {
    return load( null, url);
  }

  // loads the file or, when it is null, the url
  int load( String file, URL url) throws Exception {
    // An XML parse error is printed with its location and yields a count of 0 rather than an
    // exception; other failures, such as an unreadable file, propagate.
    XMLDocument srcdoc = null;
    boolean fPreserveWhitespace = m_options.get( Options.PRESERVE_WHITESPACE);

    try {
        srcdoc = file != null ? parse( file, fPreserveWhitespace) : parse( url, fPreserveWhitespace);
    }
    catch( XMLParseException e) {
        System.err.println( formatParseError( e));
        return 0;
    }

    // The steps below run in this fixed sequence on the DefaultDoc; doQuery and the later steps
    // use m_con, so open must already have been called.
    DefaultDoc doc = new DefaultDoc( srcdoc);

    if( m_options.get( Options.PRINT_SRC_DOC))
        doc.printSourceDoc(System.out);
    
    doc.transform( fPreserveWhitespace); // template transform
    doc.doConstant(); // resolve constants
    doc.doQuery( m_con, fPreserveWhitespace); // do queries

    // Updates are written only in UPDATE_DUPLICATES mode; duplicate exceptions propagate when the
    // mode is EXCEPTION_ON_DUPLICATES or when RAISE_EXCEPTION is set separately.
    boolean fUpdate = (m_options.getLoadingMode() == LoadingMode.UPDATE_DUPLICATES);
    boolean fException = (m_options.getLoadingMode() == LoadingMode.EXCEPTION_ON_DUPLICATES
        || m_options.get( Options.RAISE_EXCEPTION));
    
    // A DuplicateException propagates only in loading mode EXCEPTION_ON_DUPLICATES or with
    // RAISE_EXCEPTION; otherwise loading continues past it.
    try {
        // check for duplicate seed values
        doc.evaluateDuplicates( m_con, fException);
    } catch( DuplicateException e) {
        if( fException )
            throw e;
    }
    
    // Sequence values are filled into the insert document every time, and into the update document
    // only when updates will be written.
    doc.doSequence(m_con, (XMLDocument)doc.getInsertDoc() );

    if( fUpdate ) {
      doc.doSequence(m_con, (XMLDocument)doc.getUpdateDoc() );
    }

    if( m_options.get( Options.PRINT_XSU_DOC))
        doc.printInsertDoc(System.out);

    if( m_options.get( Options.PRINT_UPD_DOC))
        doc.printUpdateDoc(System.out);

    // The result is the sum of rows written by insert and update. For example, 3 inserted and 2
    // updated gives 5; a failed write adds 0.
    int element_count = 0;

    element_count += insert( doc.getInsertDoc() );

    if( fUpdate ) {
      element_count += update(doc.getUpdateDoc(), 
          doc.getKeyColumns(), doc.getUpdateColumns() ) ;
    }

    return element_count;
  }

  public void setPreserveWhitespace( boolean bPreserveWhitespace) {
      m_options.set( Options.PRESERVE_WHITESPACE, bPreserveWhitespace);
  }

  public void setLoadingMode( int mode) {
      m_options.setLoadingMode( mode);
  }

  public void setRaiseException( boolean bNotifyDuplicates) {
      m_options.set( Options.RAISE_EXCEPTION, bNotifyDuplicates);
  }
  
  public void setValidationMode( boolean fValidationMode) {
      m_fValidating = fValidationMode;
      m_options.set( Options.VALIDATING, fValidationMode);
  }

  public void transform() throws SQLException, XSLException {
  }

  /**
   * Returns 0 without touching the database when the document is null or has no element under
   * /rowset/row. An exception from insertXML is printed and counted as 0 rows, not rethrown; the
   * saver is closed in both cases.
   */
  int insert( Document doc) {
    if (doc != null && hasXSURows( doc) ) {
        OracleXMLSave sav = new OracleXMLSave( m_con, m_tablename);
        sav.setDateFormat( DefaultDoc.JAVA_DATE_FORMAT);
        sav.setIgnoreCase( true);
        int n = 0;

        try {
            n = sav.insertXML(doc);
        } catch (Exception e) {
            System.err.println(e.getMessage());
        }
        sav.close();
        return n;
    }
    else return 0;
  }

  /**
   * Works like insert, but rows are matched by key_cols and only upd_cols are changed. A failure
   * while setting the lists or updating is printed and yields 0.
   */
  int update( Document doc, String []key_cols, String []upd_cols) {
    if (doc != null && hasXSURows( doc) ) {
        OracleXMLSave sav = new OracleXMLSave( m_con, m_tablename);
        sav.setDateFormat(DefaultDoc.JAVA_DATE_FORMAT);
        sav.setIgnoreCase(true);
        int n = 0;
  
        try {
            sav.setKeyColumnList( key_cols);
            sav.setUpdateColumnList( upd_cols);
            n = sav.updateXML(doc);
        } catch (Exception e) {
            System.err.println(e.getMessage());
        }
        sav.close();
        return n;
    }
    else 
	    return 0;
  }

  /**
   * Checking readability first turns a missing or unreadable file into a RuntimeException with a
   * plain message, which loader.main prints.
   */
  public boolean validate( String file) throws Exception {
    File f = new File( file);
    if( !f.canRead() ) {
        String msg = "File \"" + file + "\" could not be read.";
        throw new RuntimeException( msg);
    }

    return validate( f, null);
  }

  public boolean validate( URL url) throws Exception {
    return validate( null, url);
  }

  // parses the file or, when it is null, the url, with VALIDATION_ONLY set for this
  // parse alone, whatever the validation mode; parse loads the schema
  boolean validate( File f, URL url) throws Exception {
    // The caller's VALIDATION_ONLY value is saved here and restored in the finally block even when
    // parse throws, so forcing validation for this call never leaks into later loads. The result
    // is true whenever parse returns a document.
    boolean fValidationOnly = m_options.get( Options.VALIDATION_ONLY);
    m_options.set( Options.VALIDATION_ONLY, true);
    XMLDocument doc;
    try { doc = f != null ? parse( f) : parse( url); }
    finally { m_options.set( Options.VALIDATION_ONLY, fValidationOnly); }
    return doc != null;
  }

  /**
   * A missing entry raises a RuntimeException naming both the entry and the archive. The schema is
   * built from the entry's stream before jar.close, because closing the archive also closes its
   * entry streams.
   */
  void setSchema( String file, String name) throws Exception {
    JarFile jar = new JarFile( file);
    if( jar == null) 
        throw new RuntimeException( "Archive not found: " + file);
 
    JarEntry entry = jar.getJarEntry( name);
    if( entry == null)
        throw new RuntimeException( "Schema " + name + " not found in " + file);
        
    InputStream in = jar.getInputStream( entry);
    setSchema( in);
    jar.close();
  }

  //
  // set schema from seeddata.xsd contained in xloader.jar on the class path
  //
  void setSchema() throws Exception {
    // Finds the class-path entry ending with DefaultDoc.SCHEMA_LOCATION and reads
    // DefaultDoc.SCHEMA_DEFINITION from it; without such an entry a RuntimeException is thrown.
    String jarname = DefaultDoc.SCHEMA_LOCATION;
    String jarpath = getJarPath( jarname);
    if( jarpath == null)
        throw new RuntimeException( "Jar path for \"" + jarname + "\" not found.");
    setSchema( jarpath, DefaultDoc.SCHEMA_DEFINITION);
  }

  /**
   * Returns the first class-path entry whose text ends with the given name, by plain suffix match.
   * For example, with separator ':' and class path "lib/a.jar:lib/xloader.jar", the name
   * "xloader.jar" gives "lib/xloader.jar"; a longer file name with the same ending would match
   * too.
   */
  String getJarPath( String jar) {
    String classpath = System.getProperty( "java.class.path");
    String separator = System.getProperty( "path.separator");

    StringTokenizer st = new StringTokenizer( classpath, separator);
    while( st.hasMoreTokens()) {
        String jarpath = st.nextToken();
        if( jarpath.endsWith( jar))
            return jarpath;
    }
  
    return null;
  }

  void setSchema( String file) throws Exception {
    FileInputStream fis = new FileInputStream( file);
    setSchema( fis);
    fis.close();
  }

  void setSchema( InputStream in) throws Exception {
    BufferedInputStream bis = new BufferedInputStream( in);

    XSDBuilder xb = new XSDBuilder();
    // Base URL that XSDBuilder uses to resolve relative references inside the schema.
    URL baseurl = new URL( "http://schemas.example/gss/xloader");
    m_schema = xb.build( bis, baseurl);
  }

  /**
   * The single-argument overloads parse without preserving whitespace.
   */
  XMLDocument parse( String filename) throws Exception {
    File file = new File( filename);
    return parse( file);
  }

  XMLDocument parse( String filename, boolean fPreserveWhitespace) throws Exception {
    File file = new File( filename);
    return parse( file, fPreserveWhitespace);
  }

  XMLDocument parse( URL url) throws Exception {
    return parse( url, false);
  }

  XMLDocument parse( URL url, boolean fPreserveWhitespace) throws Exception {
    // The source is recorded before the stream opens, so a later parse error can name it.
    m_datasrc = url.toString();
    return parse( url.openStream(), fPreserveWhitespace);
  }

  XMLDocument parse( File file) throws Exception {
    return parse( file, false);
  }

  XMLDocument parse( File file, boolean fPreserveWhitespace) throws Exception {
    m_datasrc = file.getAbsolutePath();
    if( !file.canRead() ) {
        String msg = "File \"" + m_datasrc + "\" could not be read.";
        throw new RuntimeException( msg);
    }
    return parse( new FileInputStream( file), fPreserveWhitespace);
  }

  /**
   * Every overload ends here. This parse builds the DOM and reads the table name; a validating
   * parse also loads the schema first.
   */
  XMLDocument parse( InputStream in, boolean fPreserveWhitespace) throws Exception {
    XMLDocument doc = null;
    if( m_doc != null)
	throw new Exception("internal error: parsing twice");

    DOMParser parser = new DOMParser();

    parser.setPreserveWhitespace( fPreserveWhitespace);

    BufferedInputStream bis = new BufferedInputStream( in);

    //
    // validate against the schema when VALIDATING or VALIDATION_ONLY is set
    //
    if( !m_options.get( Options.VALIDATING) && !m_options.get( Options.VALIDATION_ONLY) ) {
        parser.setValidationMode( 0);
    } else {
        // The schema is rebuilt from the jar on each validating parse and must be found on the
        // class path.
        setSchema();
        parser.setValidationMode( 3);
        parser.setXMLSchema( m_schema);
    }

    // The input stream is closed whether parsing succeeds or throws.
    try { parser.parse( bis); } finally { bis.close(); }
    doc = parser.getDocument();
    // get table name
    Element table_elem = (Element)doc.selectSingleNode("/table");
    // The root must be a table element; without one selectSingleNode gives null and the
    // getAttribute call throws NullPointerException.
    m_tablename = table_elem.getAttribute("name");
    return doc;
  }

  // remove whitespace whose only purpose is to enhance readability.
  static String removeReadabilityWhitespace( String s) {
    // Leading and trailing blanks are dropped, and each run of blanks or line breaks keeps only
    // its first character, with a line break becoming a space. For example, "  a \n  b\n" gives "a b".
    StringBuffer buf = new StringBuffer();
    // Becomes true after a non-blank character. A blank or line break is kept only while it is
    // true and then clears it, so the rest of a run is dropped; for example, "a\r\nb" gives "a b",
    // and an empty or all-blank string gives "".
    boolean fSpaceIsSignificant = false;

    for( int i = 0; i < s.length(); i++) {
        char c = s.charAt( i);
        switch( c) {
        case ' ':
        case '\t':
            if( fSpaceIsSignificant) { buf.append( c); fSpaceIsSignificant = false; }
            break;
        case '\n':
        case '\r':
            if( fSpaceIsSignificant) { buf.append( ' '); fSpaceIsSignificant = false; }
            break;
        default:
            buf.append( c);
            fSpaceIsSignificant = true;
        }
    }
    // drop the blank that a trailing run left
    if( !fSpaceIsSignificant && buf.length() > 0)
        buf.setLength( buf.length() - 1);

    return buf.toString();
  }
  
  /**
   * Builds a three-line message of source, line and column, and parser text, using m_datasrc when
   * the exception carries no system id.
   */
  private String formatParseError( XMLParseException e) {
    String sid = e.getSystemId();
    int line = e.getLineNumber();
    int col = e.getColumnNumber();
    String msg = e.getMessage();

    if( sid == null ) sid = m_datasrc;

    return ("XML parse error in " + sid + "\n" +
        "at line " + line + ", " + "character " + col
        + ", \n" + msg);
  }

  //
  // true if the document contains at least one row with content
  // matching "/rowset/row/*".
  //
  private boolean hasXSURows( Document doc) {
    // An XSLException from the path query is printed and treated as no rows, so the caller writes
    // nothing.
    Node row = null;

    try {
    	row = ((XMLNode)doc).selectSingleNode( "/rowset/row/*");
    } catch( XSLException e) {
        System.err.println( e.getMessage());
    }

    return row != null ;
  }
}
