package oracle.gss.xloader;

import java.util.StringTokenizer;
import java.util.Vector;

class QueryParser {
    String stmt;
    Vector placeholders ;
    StringBuffer jdbc_stmt;

    // -----------------------------------------------------------------------
    // Converts a statement into a java.sql.JDBC compliant statement on demand.
    // 
    // Input format: The CQL has a proprietary format that allows named parameters
    // like ":parameter". The parameters' values are surrounded by SQL delimiters.
    //
    // Output format: the JDBC compliant parameter markers are ? enclosed by
    // SQL delimiters.
    //
    public QueryParser( String stmt) { this.stmt = stmt;}

    String getStatement() { 
        if( jdbc_stmt == null ) parse();
	return jdbc_stmt.toString(); 
    }

    String getParameter( int index) {
	if( placeholders == null ) return null;
    	return (String)placeholders.get( index);
    }

    Vector getPlaceholders() { 
        if( jdbc_stmt == null ) parse();
        return placeholders ; 
    }

    /**
     * This does not parse, so it returns 0 until getStatement or getPlaceholders has run.
     */
    int getParamCount() { 
        return placeholders == null ? 0 : placeholders.size(); 
    }

    private void parse() {
        // parse by looking for colon ":"
  
	jdbc_stmt = new StringBuffer();
	int fromIndex = 0;

        for( ;;) { 
	    int pos = stmt.indexOf( ':', fromIndex);
	    if( pos == -1) break;
	    // a colon inside a quoted literal, such as a format mask, is kept as it is
	    if( stmt.substring( 0, pos).replaceAll( "[^']", "").length() % 2 == 1) {
		jdbc_stmt.append( stmt.substring( fromIndex, pos + 1));
		fromIndex = pos + 1;
		continue;
	    }
	
	    // append parts to the left of the marker
	    jdbc_stmt.append( stmt.substring( fromIndex, pos));
	    // write parameter marker for JDBC compliance
	    jdbc_stmt.append( '?');
	    // append the name of the parameter place holder
	    if( placeholders == null) placeholders = new Vector();

	    // The name runs up to the first space, comma, closing parenthesis or line break. For
	    // example, "where id = :id)" becomes "where id = ?)" with the name "id".
	    String delim = " ,)\t\n\r\f";
	    StringTokenizer st = new StringTokenizer( stmt.substring( pos), delim);
	    String placeholder = st.nextToken();
	    placeholders.add( placeholder.substring(1));
	    // set index
	    fromIndex = pos + placeholder.length();
	}

	// end condition:
	if( fromIndex == 0)
	    jdbc_stmt.append( stmt);
	else
	    jdbc_stmt.append( stmt.substring( fromIndex));
    }
}
