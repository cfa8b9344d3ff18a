/*
 * Drives the XLoader library inside this JVM, taking it from loader.getLoader() and opening it on
 * the fixture's database. Before each test ITEMS is loaded, with load counting two rows, and the
 * loader is closed afterwards. The tests switch settings on m_xl, such as raise-exception, loading
 * mode, validation mode and whitespace handling. Each setting stays in effect for the rest of the
 * test, and the tests check the counts returned, the exceptions thrown and the rows left in items.
 */
package oracle.gss.xloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The library, as loader.getLoader() hands it out, against the database stand-in.
 */
public class XLoaderIT extends DatabaseFixture {
    XLoader m_xl;

    @Before public void open() throws Exception {
        m_xl = loader.getLoader();
        m_xl.open( CONSTR, "scott", "tiger" );
        assertEquals( 2, m_xl.load( file( "items.xml", ITEMS ) ) );
    }

    @After public void close() throws Exception {
        m_xl.close();
    }

    @Test public void loadingModeAndRaiseException() throws Exception {
        String more = file( "more.xml", ITEMS.replace( "Widget", "Widget2" ).replace( ">2<", ">3<" ) );
        m_xl.setRaiseException( true );
        try {
            // With raise-exception on, row 1's key already exists, so load throws instead of
            // returning a count.
            m_xl.load( more );
            fail( "no DuplicateException" );
        } catch( DuplicateException e ) {
            assertEquals( "Duplicate row at /rowset/row[ID=\"1\"]", e.getMessage() );
        }
        m_xl.setRaiseException( false );
        m_xl.setLoadingMode( LoadingMode.UPDATE_DUPLICATES );
        // The count is 2 because row 1 is updated to Widget2 and row 3 is inserted; row 2 is not
        // in the file and stays as it was.
        assertEquals( 2, m_xl.load( more ) );
        assertEquals( "1|Widget2\n2|Gadget\n3|Gadget\n", rows( "select id, name from items order by id" ) );
    }

    @Test public void preserveWhitespaceAndValidationMode() throws Exception {
        sql( "delete from items" );
        String loose = file( "loose.xml", LOOSE );
        // Under the default settings the note element makes this load store nothing, and load
        // returns 0 rather than throwing.
        assertEquals( 0, m_xl.load( loose ) );
        // Even with validation mode false, validate still reports the bad element, so validate
        // checks the schema regardless of this setting.
        m_xl.setValidationMode( false );
        try {
            m_xl.validate( loose );
            fail( "loose.xml validated" );
        } catch( Exception e ) {
            assertTrue( e.getMessage(), e.getMessage().contains( "'note'" ) );
        }
        m_xl.setPreserveWhitespace( true );
        // Once whitespace is kept as well, both rows load, and Big   Widget keeps its blanks.
        assertEquals( 2, m_xl.load( loose ) );
        assertEquals( "1|Big   Widget\n2|Gadget\n", rows( "select id, name from items order by id" ) );
    }

    @Test public void urls() throws Exception {
        sql( "delete from items" );
        // A file: URL built from the seed path; validate and load take URLs as well as file names.
        URL url = new File( file( "items.xml", ITEMS ) ).toURI().toURL();
        assertTrue( m_xl.validate( url ) );
        assertEquals( 2, m_xl.load( url ) );
        assertEquals( "1\n2\n", rows( "select id from items order by id" ) );
        try {
            m_xl.validate( new File( file( "bad.xml", ITEMS.replace( "<dataset>", "<note/><dataset>" ) ) ).toURI().toURL() );
            fail( "bad.xml validated" );
        } catch( Exception e ) {
            assertTrue( e.getMessage(), e.getMessage().contains( "'note'" ) );
        }
    }

    @Test public void unloadLoadsBack() throws Exception {
        String before = rows( "select * from items order by id" );
        // unload turns the query's rows into seed XML that validates and loads back to identical
        // rows, date times included.
        String xml = m_xl.unload( "select * from items" );
        String path = file( "unloaded.xml", xml );
        assertTrue( m_xl.validate( path ) );
        sql( "delete from items" );
        assertEquals( 2, m_xl.load( path ) );
        assertEquals( before, rows( "select * from items order by id" ) );
    }
}
