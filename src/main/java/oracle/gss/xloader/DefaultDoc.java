/*
 * Turns a source table document into a rowset document for loading and separates out rows already
 * in the database; the source keeps column definitions under /table/columns and data under
 * /table/dataset/row. transform builds m_xsudoc from the dataset, so it must run before
 * doConstant, doQuery and evaluateDuplicates, which append to it or take rows from it. doConstant,
 * doSequence and doQuery add column elements to every row. evaluateDuplicates queries the table by
 * its lookup key and moves matching rows into m_upddoc. The isVirtual, isDate and isDateTime
 * lookups cache column lists from m_srcdoc on first use and are shared by all these steps.
 */
package oracle.gss.xloader;

import java.io.PrintStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLNode;
import oracle.xml.parser.v2.XSLException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class DefaultDoc implements XLoaderDoc {

    /**
     * Source table document; every lookup of column definitions or raw dataset values reads it.
     */
    XMLDocument m_srcdoc;
    /**
     * Rowset document built by transform: one row element per dataset row, with one child element
     * per column, named after the column.
     */
    XMLDocument m_xsudoc;
    /**
     * Rows moved out of m_xsudoc by evaluateDuplicates because their key already exists in the
     * table; null when none were moved.
     */
    XMLDocument m_upddoc;
    /**
     * Lookup key column names in document order, rebuilt on each evaluateDuplicates call;
     * getKeyColumns and getUpdateColumns need it to be non-null.
     */
    Vector m_lookup_keys;
    /**
     * Filled by getUpdateColumns with every non-virtual column usable for update, key columns
     * included.
     */
    Vector m_xsu_columns;
    Vector m_update_columns;
    /**
     * Lazy caches of column names by attribute; each is null until the first isVirtual, isDate or
     * isDateTime call and is never rebuilt afterwards.
     */
    Vector m_virtual_columns;
    Vector m_date_columns;
    Vector m_datetime_columns;

    final static String SCHEMA_LOCATION = "xloader.jar";
    final static String SCHEMA_DEFINITION = "seeddata.xsd";
    final static String SCHEMA_NAMESPACE
            = "http://www.oracle.com/gss/xloader"; //$NON-NLS-1$

    /**
     * Both patterns describe the same layout: four-digit year, month and day, a literal T, then
     * 24-hour time with seconds. Date values take this form in transform.
     */
    final static String JAVA_DATE_FORMAT = "yyyy'-'MM'-'dd'T'HH:mm:ss";
    final static String ORACLE_DATE_FORMAT = "YYYY-MM-DD\"T\"hh24:mi:ss";

    DefaultDoc() { this( null ); }
    
    DefaultDoc( XMLDocument doc ) {
        m_srcdoc = doc;
    }

    /**
     * Copies the lookup keys set by evaluateDuplicates; an empty key list gives an empty array.
     */
    String[] getKeyColumns() {
        int n = m_lookup_keys.size();
        String[] s = new String[n];
        for( int i = 0; i < n; i++ ) {
            s[i] = (String)m_lookup_keys.elementAt( i );
        }
        return s;
    }
    
    /**
     * Returns null when evaluateDuplicates left no update document. Example: columns A, B and C
     * plus a virtual V, with lookup key A, give m_xsu_columns A, B, C and a result of B, C. A
     * column marked useforupdate="no" is left out of both.
     */
    String[] getUpdateColumns() throws XSLException {
        if( m_upddoc == null ) return null;

        // Create vector m_update_columns that contains update columns names
        String xpath = "/table/columns/column[not(@useforupdate=\"no\")]" +
                "[not(@virtual=\"yes\")]";
        NodeList nl = m_srcdoc.selectNodes( xpath );
        int n = nl.getLength();
        m_xsu_columns = new Vector();
        m_update_columns = new Vector();
        for( int i = 0; i < n; i++ ) {
            Element col = (Element)nl.item(i);
            String colname = col.getAttribute( "name" );
            m_xsu_columns.add( colname );
            if( m_lookup_keys.indexOf(colname) == -1 ) {
                // vector m_update_columns will contain some columns even if
                // lookup key is empty
                m_update_columns.add( colname );
            }
        }
        return toStringArray( m_update_columns );
    }

    /**
     * Builds the virtual-column cache from m_srcdoc on the first call only; later calls just test
     * membership, so later changes to the source document are not seen.
     */
    boolean isVirtual( String col ) throws XSLException {
        if( m_virtual_columns == null ) {
            // create m_virtual_columns vector, containing all virtual columns
            m_virtual_columns = new Vector();
            String xpath = "/table/columns/column[@virtual=\"yes\"]";
            NodeList nl = m_srcdoc.selectNodes( xpath );
            int n = nl.getLength();
            for( int i = 0; i < n; i++ ) {
                Element elem = (Element)nl.item( i );
                String colname = elem.getAttribute( "name" );
                m_virtual_columns.add( colname );
            }
        }
        return ( m_virtual_columns.contains( col ) );
    }

    /**
     * Same lazy cache as isVirtual, for columns whose type attribute is exactly "date"; a name
     * with no such column returns false.
     */
    boolean isDate( String col ) throws XSLException {
        if( m_date_columns == null ) {
            // create m_date_columns vector, containing all date columns
            m_date_columns = new Vector();
            String xpath = "/table/columns/column[@type=\"date\"]";
            NodeList nl = m_srcdoc.selectNodes( xpath );
            int n = nl.getLength();
            for( int i = 0; i < n; i++ ) {
                Element elem = (Element)nl.item( i );
                String colname = elem.getAttribute( "name" );
                m_date_columns.add( colname );
            }
        }
        return ( m_date_columns.contains( col ) );
    }

    /**
     * Matches type="dateTime" only; a date column is not a dateTime column, so callers that treat
     * both alike test both.
     */
    boolean isDateTime( String col ) throws XSLException {
        if( m_datetime_columns == null ) {
            // create m_datetime_columns vector, containing all date/timestamp
            // columns
            m_datetime_columns = new Vector();
            String xpath = "/table/columns/column[@type=\"dateTime\"]";
            NodeList nl = m_srcdoc.selectNodes( xpath );
            int n = nl.getLength();
            for( int i = 0; i < n; i++ ) {
                Element elem = (Element)nl.item( i );
                String colname = elem.getAttribute( "name" );
                m_datetime_columns.add( colname );
            }
        }
        return ( m_datetime_columns.contains( col ) );
    }

    private String[] toStringArray( Vector v ) {
        int n = v.size();
        String[] s = new String[n];
        for( int i = 0; i < n; i++ ) {
            s[i] = (String)v.elementAt( i );
        }
        return s;
    }

    Document getInsertDoc() { return m_xsudoc; }
    Document getUpdateDoc() { return m_upddoc; }
    
    /**
     * Prints the rowset built by transform in UTF-8; a print failure is reported on standard error
     * and not rethrown.
     */
    void printInsertDoc( PrintStream out ) {
            try {
                m_xsudoc.print( out, "UTF-8" );
            } catch( Exception e ) {
                System.err.println( e.getMessage() );
            }
    }

    /**
     * Does nothing when evaluateDuplicates left no update document; otherwise it behaves like
     * printInsertDoc.
     */
    void printUpdateDoc( PrintStream out ) {
        if( m_upddoc == null ) return;
        try {
            m_upddoc.print( out, "UTF-8" );
        } catch( Exception e ) {
            System.err.println( e.getMessage() );
        }
    }

    void printSourceDoc( PrintStream out ) {
        try {
            m_srcdoc.print( out, "UTF-8" );
        } catch( Exception e ) {
            System.err.println( e.getMessage() );
        }
    }


    /**
     * The default removes readability whitespace from non-date values.
     */
    public void transform() throws XSLException, DOMException {
        transform( false );
    }
    
    /**
     * Rebuilds m_xsudoc from scratch, discarding anything earlier steps added to it. Example: a
     * row holding col A with text x and col D of type date becomes a row with child A holding x
     * and child D holding D's text followed by T00:00:00.
     */
    public void transform( boolean fPreserveWhitespace ) throws XSLException, DOMException {
        XMLDocument xsudoc = new XMLDocument();
        Element elem = xsudoc.createElement( "rowset" );
        Node rowset = xsudoc.appendChild( elem );

        // Create skip column (name) list that will be ignored in transformation
        // The list contains columns with the attribute virtual="yes"
        Vector skip_cols = new Vector();
        // Virtual columns exist only in the source definition; their values are dropped here and
        // never reach the rowset.
        String xpath = "/table/columns/column[@virtual=\"yes\"]";
        NodeList nl = m_srcdoc.selectNodes( xpath );
        int n = nl.getLength();
        for( int i = 0; i < n; i++ ) {
            Element col = (Element)nl.item(i);
            skip_cols.add( col.getAttribute("name") );
        }
    
        // Output rows keep dataset order, which doQuery relies on when it pairs rowset row j with
        // dataset row j+1.
        NodeList rows = m_srcdoc.selectNodes( "/table/dataset/row" );
        int rowcnt = rows.getLength();
        for( int i = 0; i < rowcnt; i++ ) {
            elem = xsudoc.createElement( "row" );
            Node row = rowset.appendChild( elem );
            NodeList cols = rows.item(i).getChildNodes();
            n = cols.getLength();
            for( int j = 0; j < n; j++ ) {
                Node col = cols.item(j);
                // Whitespace text and comments between col elements are skipped.
                if( ! (col instanceof Element) ) continue; 
                String colname = ((Element)col).getAttribute( "name" );
                if( skip_cols.contains( colname ) ) continue;
                elem = xsudoc.createElement( colname );
                Node column = row.appendChild( elem );
                // Only the first child is read, and a col with no child gives an empty column
                // element. The element name comes from the name attribute, so createElement throws
                // a DOMException if it is not a valid XML name.
                Node child = col.getFirstChild(); //has to be text node
                if( child != null ) {
                    String text = child.getNodeValue();
                    // Date values get a midnight time so they match JAVA_DATE_FORMAT; they are not
                    // passed through whitespace removal.
                    if( isDate(colname) ) {
                        text += "T00:00:00";
                    } else {
                        if( ! fPreserveWhitespace ) {
                            // xsl processor treat white spaces of xml doc for readability
                            text = XLoaderImpl.removeReadabilityWhitespace(text);
                        }
                    }
                    Node value = xsudoc.createTextNode( text );
                    column.appendChild( value );
                }
            }
        }
        // Assigned only after the whole rowset is built, so an exception partway through leaves
        // the previous m_xsudoc in place.
        m_xsudoc = xsudoc;
    }
    
    /**
     * Appends one element per constant column to every row of m_xsudoc, each holding the constant
     * attribute text; transform must have run first.
     */
    void doConstant() throws XSLException  {
        XMLDocument doc = m_xsudoc;
        
        NodeList rows = doc.selectNodes( "/rowset/row" );
        int rowcnt = rows.getLength();
        String xpath = "/table/columns/column[@constant]";
        NodeList const_elements = m_srcdoc.selectNodes( xpath );
        // Appending a DocumentFragment moves its children into the target and leaves it empty, so
        // one fragment is reused for every row while each row gets a new element.
        DocumentFragment fragment = doc.createDocumentFragment();
        int n = const_elements.getLength();
        for( int i = 0; i < n; i++ ) {
            Element const_elem = (Element)const_elements.item(i);
            String const_col = const_elem.getAttribute( "name" );
            String const_val = const_elem.getAttribute( "constant" );
            for( int j = 0; j < rowcnt; j++ ) {
                Element elem = doc.createElement( const_col );
                Node value = doc.createTextNode( const_val );
                fragment.appendChild( elem ).appendChild( value );
                Node row = rows.item( j );
                row.appendChild( fragment );
            }
        }
    }
    
    /**
     * Works on whichever rowset document is passed, and a null document is ignored. It runs one
     * NEXTVAL query per row for each sequence column, so three rows and two sequence columns make
     * six queries, with values drawn in row order.
     */
    void doSequence( Connection con, XMLDocument doc ) throws SQLException,
            XSLException {
        if( doc == null ) return;
        Statement stmt = con.createStatement();
 
        NodeList rows = doc.selectNodes( "/rowset/row" );
        int rowcnt = rows.getLength();
        
        String xpath = "/table/columns/column[@sequence]";
        NodeList seq_elements = m_srcdoc.selectNodes( xpath );
        DocumentFragment fragment = doc.createDocumentFragment();
        int n = seq_elements.getLength();
        for( int i = 0; i < n; i++ ) {
            Element seq_elem = (Element)seq_elements.item(i);
            String seq_col = seq_elem.getAttribute( "name" );
            String sequence = seq_elem.getAttribute( "sequence" );
            // The sequence attribute goes into the SQL text unchanged, so it must name a sequence
            // visible to the connection.
            String sql = "select " + sequence + ".NEXTVAL from dual";
            for( int j = 0; j < rowcnt; j++ ) {
                // execute a query to get the latest sequence
                ResultSet rs = stmt.executeQuery( sql );
                // A NEXTVAL select from dual returns a single row, so the result of next is not
                // checked.
                rs.next();
                String seq_val = rs.getString( 1 );
                Element elem = doc.createElement( seq_col );
                Node value = doc.createTextNode( seq_val );
                fragment.appendChild( elem ).appendChild( value );
                Node row = rows.item(j);
                row.appendChild(fragment);
                rs.close();
            }
        }
        stmt.close();
    }

    // This will create update document
    // DuplicateException will be thrown according to the flag
    void evaluateDuplicates( Connection con, boolean fException )
            throws DuplicateException, SQLException, XSLException {
        // For building query clause
        m_lookup_keys = new Vector();
        // Example: keys ID and NAME on table T give the query select unique ID, NAME from T. Each
        // result row becomes an XPath such as /rowset/row[ID="7"][NAME="x"], which is tested
        // against m_xsudoc.
        String xpath = "/table/lookup-key/column[@name]";
        NodeList key_elements = m_srcdoc.selectNodes( xpath );
        int n = key_elements.getLength();
        // With no lookup key nothing is checked, m_upddoc keeps its earlier value, and
        // m_lookup_keys is left empty, not null.
        if( n == 0 ) return;
        StringBuffer sql = new StringBuffer( "select unique " );
        for( int i = 0; i < n; i++ ) {
            Element col = (Element)key_elements.item( i );
            String colname = col.getAttribute( "name" );
            if( i > 0 ) { // put a comma separater
                sql.append( ", " );
            }
            sql.append( colname );
            m_lookup_keys.add( colname );
        }
        sql.append( " from " );
        Element table_elem = (Element)m_srcdoc.selectSingleNode( "/table" );
        String tablename = table_elem.getAttribute( "name" );
        // A missing table name is only reported on standard error, and processing continues.
        if( tablename.length() == 0 ) {
            System.err.println( "fatal error: no table name attribute found" );
        }
        sql.append( tablename );

        //Create an update doc
        m_upddoc = new XMLDocument();
        Element elem = m_upddoc.createElement( "rowset" );
        Node rowset = m_upddoc.appendChild( elem );   
 
        // Execute the query and perform filtering
        Statement stmt = con.createStatement();
        ResultSet rs = stmt.executeQuery( sql.toString() );
        String val;
        // a date key is compared as the insert document writes it
        DateFormat df = new SimpleDateFormat( JAVA_DATE_FORMAT );
        
        // set a flag to check if at least one row is trimmed
        boolean fTrimmed = false;
        // Each database key row becomes one chain of predicates, compared against the text of the
        // row element's children.
        while( rs.next() ) {
            xpath = "/rowset/row";
            for( int i = 0; i < m_lookup_keys.size(); i++ ) {
                String key = (String)m_lookup_keys.elementAt(i);
                val = rs.getString( i+1 );
                // A date or dateTime key is reread as a timestamp and formatted with
                // JAVA_DATE_FORMAT. This matches the midnight suffix transform adds to date
                // values.
                if( val != null && ( isDate( key ) || isDateTime( key ) ) ) {
                    val = df.format( rs.getTimestamp( i+1 ) );
                }
                // a value holding a double quote is quoted with apostrophes
                String q = ( val != null && val.indexOf( '"' ) != -1 ) ? "'" : "\"";
                // Example: key NAME with value ab"c appends [NAME='ab"c']; with value abc it
                // appends [NAME="abc"].
                xpath += "[" + key + "=" + q + val + q + "]";
            } 
            NodeList trimus = m_xsudoc.selectNodes( xpath );
            if( trimus == null ) continue;
            // In exception mode any match ends the whole run. The result set and statement are
            // closed first, because the throw skips the closes further down.
            if( fException && trimus.getLength() > 0 ) {
                String msg ="Duplicate row at " + xpath;
                rs.close();
                stmt.close();
                throw new DuplicateException( msg );
            }
            // Delete nodes trimus from xsldoc.
            Node trimme = trimus.item(0);
            // Only the first match moves for each database row. adoptNode detaches it from
            // m_xsudoc, so later steps and getInsertDoc no longer see it.
            if( trimme != null ) {
                // After adopt, trimus(0) is gone
                Node adopted = m_upddoc.adoptNode( trimme );
                // but we need rowset to put it in
                rowset.appendChild( adopted );
                fTrimmed = true;
            }
        }
        rs.close();
        stmt.close();

        // if no row is trimmed, no need to leave the update doc
        if( !fTrimmed ) {
            // With no matched row, getUpdateDoc returns null and getUpdateColumns returns null.
            m_upddoc = null;
        }
    }
    
    // process query elements if any
    // the process modifies rowset directly instead of creating a seperate dataset
    void doQuery( Connection con ) throws SQLException, XSLException {
        doQuery( con, false );
    }
    
    /**
     * Fills columns defined by a query or sql child. For each such column the statement is
     * prepared once and its parameters are bound from the same dataset row or from constants. The
     * first value of the first result row is then appended to the matching rowset row. transform
     * must have run, since the rows come from m_xsudoc.
     */
    void doQuery( Connection con, boolean fPreserveWhitespace ) throws SQLException, XSLException {

        // name of QueryElement, either "query" or "sql"
        String ename = "query";
        
        // this element is modified, rows will contain all the result/inserted columns
        NodeList rows = m_xsudoc.selectNodes( "/rowset/row" );

        // obtain table source document row count, select rows for identifying position
        NodeList srcrows = m_srcdoc.selectNodes( "/table/dataset/row" );
        // The loop counts dataset rows but writes into m_xsudoc rows, relying on transform having
        // made one rowset row per dataset row in the same order.
        int rowcnt = srcrows.getLength() ;
        
        String xpath = "/table/columns/column[query]";
        NodeList query_elements = m_srcdoc.selectNodes( xpath );
        DocumentFragment fragment = m_xsudoc.createDocumentFragment();
        int n = query_elements.getLength();
        
        // Look for 'SQL' elements.
        if (n == 0) {
        	// sql children are looked for only when no column has a query child, so a document
        	// uses one element name for all its query columns; ename is reused in the parameter
        	// XPath below.
        	xpath = "/table/columns/column[sql]";
        	query_elements = m_srcdoc.selectNodes( xpath );
        	n = query_elements.getLength();
        	
        	if (n > 0) {
        		// Query element name will be 'sql'
        		ename = "sql";
        	}
        }
        for( int i = 0; i < n; i++ ) {
            Element col = (Element)query_elements.item(i);
            String colname = col.getAttribute( "name" );
            // find query element
            XMLNode query_elem = null;
            NodeList cols = col.getChildNodes();
            int n_children = cols.getLength();
            // The first element child is taken as the query element, whatever its name.
            for (int j=0; j<n_children; j++) {
                Node child = cols.item(j);
                if (child instanceof Element) {
                    query_elem = (XMLNode)child;
                    break;
                }
            }
            
            if (query_elem == null) {
                String msg =  "Query element not found. \nname :"
                    + colname;
                throw new RuntimeException(msg);
            }
            String text = ((Element)query_elem).getAttribute("text");

            // create a JDBC statement
            QueryParser qp = new QueryParser( text );
            // The statement is prepared once per column and reused for every row; parameter pnum
            // is bound at JDBC index pnum+1.
            String jdbc_stmt = qp.getStatement();
            PreparedStatement pstmt = con.prepareStatement( jdbc_stmt );

            // check query and parameter elements
            for( int j = 0; j < qp.getParamCount(); j++ ) { 
                String param = qp.getParameter( j );
                // Checked up front, so a missing or repeated parameter id fails before any row is
                // queried.
                xpath = "parameter/attribute::id[.=\"" + param + "\"]";
                NodeList nl = query_elem.selectNodes( xpath );
                
                int num_params = nl.getLength();
                if( num_params != 1 ) {
                    String msg = "Parameter with id \"" + param + "\" not found, "
                        + "check /table/columns/column/parameter/attribute::id"
                        + "\nquery : " + jdbc_stmt;
                    throw new RuntimeException( msg );
                }
            }
            
            // rows will contain all the result/inserted columns
            for( int j = 0; j < rowcnt; j++ ) { // for each 'row'
                for( int pnum = 0; pnum < qp.getParamCount(); pnum++ ) {
                    String param = qp.getParameter( pnum );

                    //check if there is col or constant attribute
                    // select parameter node
                    xpath = "/table/columns/column[@name=\"" + colname
                            + "\"]/" + ename + "/parameter" + "[@id=\"" + param + "\"]";
                    // The parameter node is looked up again for each row by column name and id,
                    // under the ename chosen above.
                    Node param_node = m_srcdoc.selectSingleNode( xpath );
                    if( param_node == null ) {
                        throw new RuntimeException( "A node could not be located: " + xpath );
                    } else {
                        String paramcol = ((Element)param_node).getAttribute( "col" );
                        String paramconst = ((Element)param_node).getAttribute( "constant" );
                        // A parameter needs exactly one of col and constant; both or neither
                        // throws.
                        if( paramcol.length() != 0 && paramconst.length() != 0 ) {
                            String msg = "Both of col and constant attribute found:\ncheck " + xpath
                                    + "\nquery : " + jdbc_stmt;
                            throw new RuntimeException(msg);
                        } else {
                            // select column value (as string)
                            String val;
                            if( paramcol.length() != 0 ) {
                                // XPath positions start at 1, so loop index 0 reads the first
                                // dataset row; the value comes from the raw source text, not from
                                // the rowset.
                                int position = ( j + 1 );
                                xpath = "/table/dataset/row[position()=" + position + "]" + "/col"
                                        + "[@name=\"" + paramcol + "\"]";
                                Node pval_node = m_srcdoc.selectSingleNode( xpath );
                                if( pval_node == null ) {
                                    throw new RuntimeException( "A node could not be located: " + xpath );
                                } else {
                                    Node valnode = pval_node.getFirstChild();
                                    if( valnode == null ) {
                                        throw new RuntimeException( "Unexpected node with no child: " + xpath );
                                    }
                                    val = valnode.getNodeValue();
                                }
                            } else if( paramconst.length() != 0 ) {
                                val = paramconst;
                            } else {
                                String msg = "Neither col or constant attribute was found:\ncheck " + xpath
                                        + "\nquery : " + jdbc_stmt;
                                throw new RuntimeException(msg);
                            }
                   
                            // set param with value string
                            if( isDate( paramcol ) ) {
                                DateFormat df = new SimpleDateFormat( JAVA_DATE_FORMAT ); 
                                // Date values carry no time in the source, so midnight is appended
                                // before parsing with JAVA_DATE_FORMAT.
                                String s = val + "T00:00:00";
                                Date date = df.parse( s, new ParsePosition(0) );
                                long ltime = date.getTime();
                                java.sql.Date jdbc_date = new java.sql.Date( ltime );
                                // + 1 due to SQL index start value
                                pstmt.setDate( pnum + 1, jdbc_date );
                            } else if( isDateTime( paramcol ) ) {
                                DateFormat df = new SimpleDateFormat( JAVA_DATE_FORMAT ); 
                                // dateTime values are parsed as written, so they must already
                                // match JAVA_DATE_FORMAT.
                                Date date = df.parse( val, new ParsePosition(0) );
                                long ltime = date.getTime();
                                // a timestamp keeps the time of day
                                Timestamp jdbc_ts = new Timestamp( ltime );
                                // + 1 due to SQL index start value
                                pstmt.setTimestamp( pnum + 1, jdbc_ts );
                            } else {
                                // String parameters get the same whitespace treatment that
                                // transform gave the row values.
                                if( ! fPreserveWhitespace ) {
                                    // xsl processor treat white spaces of xml doc for readability
                                    val = XLoaderImpl.removeReadabilityWhitespace(val);
                                }
                                pstmt.setString( pnum + 1, val );
                            }
                        }
                    }
                }
                
                // select col values, set select clause
                // execute the prepared statement
                ResultSet rs = null;
                try {	
                    rs = pstmt.executeQuery();
                } catch( SQLException e ) {
                    // A failing statement is rethrown unchecked with the SQL text attached; the
                    // original message is kept but not its stack.
                    throw new RuntimeException("SQL exception: " + e.getMessage() + "\n" + jdbc_stmt);
                }
                
                // verify obtained token
                if( ! rs.next() ) {
                    // An empty result ends the load. Only the first column of the first row is
                    // used, and any extra rows are ignored.
                    String msg = "no rows selected: " + jdbc_stmt;
                    throw new RuntimeException( msg );
                }
                String col_val = null;
                // A date or dateTime result is formatted with JAVA_DATE_FORMAT so it matches the
                // values transform wrote.
                if( isDate( colname ) || isDateTime( colname ) ) {
                    Timestamp ts = rs.getTimestamp( 1 );
                    DateFormat df = new SimpleDateFormat( JAVA_DATE_FORMAT ); 
                    col_val = df.format( ts );
                } else {
                    col_val = rs.getString( 1 );
                }
                rs.close();
                
                // Only be added to rowSet but row/column required to find query result column will
                // be eliminated in resulting XML document.
                if( isVirtual(colname) ) {
                    // do nothing!
                } else {
                    // append result to the associated row, only one value selected each time
                    Element elem = m_xsudoc.createElement( colname );
                    Node value = m_xsudoc.createTextNode( col_val );
                    fragment.appendChild( elem ).appendChild( value );
                    Node row = rows.item( j );
                    row.appendChild( fragment );
                }
            } // for each 'row'
            pstmt.close();
        }
    }

}
