/*
 * Launches the packaged command-line program in a separate JVM and checks both what it prints and
 * the tables it leaves behind. run builds a java command around target/xloader.jar and the class
 * oracle.gss.xloader.loader, so the jar must be built before these tests run. load puts the
 * fixture's connection string and login in front of the arguments. Each test writes seed XML with
 * file, runs the program, then compares the table rows, covering validation, key matching, column
 * rules, updates, duplicates, printing and option errors.
 */
package oracle.gss.xloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The command line, run as a user runs it, against the database stand-in.
 */
public class LoaderIT extends DatabaseFixture {
    // every column rule: sequence, virtual, query, constant, dateTime, whitespace
    static final String PARTS = """
        <table name="parts">
          <columns>
            <column name="PID" sequence="part_seq"/>
            <column name="ITEM_ID" virtual="yes"/>
            <column name="ITEM_NAME">
              <query text="select name from items where id = :id"><parameter id="id" col="ITEM_ID"/></query>
            </column>
            <column name="STATUS" constant="NEW"/>
            <column name="MADE" type="dateTime"/>
            <column name="LABEL"/>
          </columns>
          <dataset>
            <row><col name="ITEM_ID">1</col><col name="MADE">2024-05-01T12:30:00</col><col name="LABEL">
                red   big
              </col></row>
            <row><col name="ITEM_ID">2</col><col name="MADE">2024-05-02T15:45:00</col><col name="LABEL">blue</col></row>
          </dataset>
        </table>
        """;

    // runs the program as the README does; returns what it printed
    static String run( String... args ) throws Exception {
        // Four fixed slots come first: the running JVM's java launcher, -cp, the jar path relative
        // to the working directory, and the main class. The caller's arguments follow from index
        // 4, so two arguments give a command of six entries.
        String[] cmd = new String[args.length + 4];
        cmd[0] = System.getProperty( "java.home" ) + "/bin/java";
        cmd[1] = "-cp";
        cmd[2] = "target/xloader.jar";
        cmd[3] = "oracle.gss.xloader.loader";
        System.arraycopy( args, 0, cmd, 4, args.length );
        // Merging stderr into stdout puts exception traces and usage text in the one returned
        // string, in the order they were printed.
        Process p = new ProcessBuilder( cmd ).redirectErrorStream( true ).start();
        // The output is read to its end before waitFor, so the child cannot stall on a full pipe;
        // the bytes are decoded with the platform default charset.
        String out = new String( p.getInputStream().readAllBytes() );
        // The exit status is not looked at; each test judges a run only by its printed output and
        // the table contents.
        p.waitFor();
        return out;
    }

    static String load( String... args ) throws Exception {
        String[] all = new String[args.length + 3];
        // Slots 0 to 2 hold the connection string, user and password, so load(x) runs the program
        // as run(CONSTR, "scott", "tiger", x).
        all[0] = CONSTR; all[1] = "scott"; all[2] = "tiger";
        System.arraycopy( args, 0, all, 3, args.length );
        return run( all );
    }

    void loadItemsAndCreateParts() throws Exception {
        // part_seq starts at 10, which is why columnRules expects PID values 10 and 11. Items are
        // loaded here because the ITEM_NAME query in PARTS reads names from that table.
        sql( "drop table if exists parts", "drop sequence if exists part_seq", "create sequence part_seq start with 10",
             "create table parts (pid int, item_name varchar(40), status varchar(10), made date, label varchar(40))" );
        load( file( "items.xml", ITEMS ) );
    }

    @Test public void usage() throws Exception {
        // With a connection string and a user but no password or file, the output must begin with
        // the usage banner.
        assertTrue( run( CONSTR, "scott" ).startsWith( "xloader: Load translated seed data/messages\nUsage:" ) );
    }

    @Test public void validate() throws Exception {
        // -v takes only file names, with no login, and a valid file prints nothing.
        assertEquals( "", run( "-v", file( "items.xml", ITEMS ) ) );
        String bad = ITEMS.replace( "<lookup-key>", "<bogus/>\n<lookup-key>" );
        String out = run( "-v", file( "bad.xml", bad ) );
        assertTrue( out, out.contains( "lineNumber: 7;" ) && out.contains( "'bogus'" ) );
        // A path that cannot be read gives exactly this one-line message.
        assertEquals( "File \"missing.xml\" could not be read.\n", run( "-v", "missing.xml" ) );
    }

    @Test public void load() throws Exception {
        assertEquals( "", load( file( "items.xml", ITEMS ) ) );
        // ADDED is declared date, yet it reads back with a time part, so the test expects 00:00:00
        // on both rows.
        assertEquals( "1|Widget|2024-05-01 00:00:00\n2|Gadget|2024-06-15 00:00:00\n", rows( "select * from items order by id" ) );
        // a refused login shows the database's own error
        String out = run( CONSTR, "scott", "wrong", file( "items.xml", ITEMS ) );
        // The first line of the uncaught exception's header carries the driver's message. If no
        // trace was printed, indexOf gives -1 and substring throws, which fails the test.
        String thrown = out.substring( out.indexOf( "Exception in thread" ) ).split( "\n" )[0];
        assertTrue( out, thrown.contains( "Access denied for user 'scott'" ) );
    }

    @Test public void loadSkipsExistingKeys() throws Exception {
        load( file( "items.xml", ITEMS ) );
        // Only ID 2 is changed to 3, so row 1 matches an existing key and is skipped without any
        // message, while row 3 is inserted.
        assertEquals( "", load( file( "more.xml", ITEMS.replace( ">2<", ">3<" ) ) ) );
        assertEquals( "1|Widget\n2|Gadget\n3|Gadget\n", rows( "select id, name from items order by id" ) );
        // a date key matches as well
        String byDate = ITEMS.replace( "<column name=\"ID\"/></lookup-key>", "<column name=\"ADDED\"/></lookup-key>" );
        assertEquals( "", load( file( "bydate.xml", byDate.replace( ">2<", ">4<" ) ) ) );
        assertEquals( "1\n2\n3\n", rows( "select id from items order by id" ) );
    }

    @Test public void columnRules() throws Exception {
        loadItemsAndCreateParts();
        assertEquals( "", load( file( "parts.xml", PARTS ) ) );
        // PID comes from part_seq (10, 11). ITEM_ID is not stored but feeds the ITEM_NAME lookup,
        // and STATUS takes the constant NEW. MADE keeps its time. The padded, multi-line LABEL is
        // trimmed and its inner blanks collapse to one, so it becomes red big.
        assertEquals( "10|Widget|NEW|2024-05-01 12:30:00|red big\n11|Gadget|NEW|2024-05-02 15:45:00|blue\n",
                      rows( "select * from parts order by pid" ) );
    }

    @Test public void sqlChild() throws Exception {
        sql( "drop table if exists firsts", "create table firsts (name varchar(40), first_added date)" );
        load( file( "items.xml", ITEMS ) );
        // Giving item 2 a time of day shows that a date parameter still selects it and that the
        // time carries through into FIRST_ADDED.
        sql( "update items set added = timestamp '2024-06-15 15:30:00' where id = 2" );
        String firsts = """
            <table name="firsts">
              <columns>
                <column name="NAME"/>
                <column name="SINCE" type="date" virtual="yes"/>
                <column name="FIRST_ADDED" type="date">
                  <sql text="select min(added) from items where added >= :since and name &lt;> :other">
                    <parameter id="since" col="SINCE"/><parameter id="other" constant="Widget"/>
                  </sql>
                </column>
              </columns>
              <dataset>
                <row><col name="NAME">a</col><col name="SINCE">2024-01-01</col></row>
                <row><col name="NAME">b</col><col name="SINCE">2024-06-01</col></row>
              </dataset>
            </table>
            """;
        assertEquals( "", load( file( "firsts.xml", firsts ) ) );
        // For both rows, the earliest non-Widget item added on or after SINCE is Gadget, so both
        // rows get 2024-06-15 15:30:00.
        assertEquals( "a|2024-06-15 15:30:00\nb|2024-06-15 15:30:00\n", rows( "select * from firsts order by name" ) );
        // This selects added rather than min(added), and it moves row b's SINCE past every date.
        // Row b's query then returns no row, which stops the load.
        String out = load( file( "none.xml", firsts.replace( "min(added)", "added" ).replace( "2024-06-01", "2025-01-01" ) ) );
        // The message shows the statement with each :name turned into ? and &lt; already decoded
        // to <.
        assertEquals( "no rows selected: select added from items where added >= ? and name <> ?\n", out );
        // Still two rows, so nothing from none.xml was kept, not even row a, whose query did find
        // a row.
        assertEquals( 2, rows( "select * from firsts" ).split( "\n" ).length );
        // a colon inside a format mask stays, and a dateTime parameter keeps its time
        sql( "drop table if exists notes", "create table notes (txt varchar(40))" );
        String notes = """
            <table name="notes">
              <columns>
                <column name="AT" type="dateTime" virtual="yes"/>
                <column name="TXT"><sql text="select to_char(added, 'HH24:MI') from items where added = :at"><parameter id="at" col="AT"/></sql></column>
              </columns>
              <dataset><row><col name="AT">2024-06-15T15:30:00</col></row></dataset>
            </table>
            """;
        assertEquals( "", load( file( "notes.xml", notes ) ) );
        // 15:30 is item 2's time from the earlier update; it is found only because the dateTime
        // parameter matched the stored value including its time.
        assertEquals( "15:30\n", rows( "select * from notes" ) );
    }

    @Test public void parameterNeedsColOrConstant() throws Exception {
        loadItemsAndCreateParts();
        // Putting constant beside col on the ITEM_ID parameter gives that parameter both
        // attributes.
        String both = load( file( "both.xml", PARTS.replace( "col=\"ITEM_ID\"", "col=\"ITEM_ID\" constant=\"1\"" ) ) );
        assertTrue( both, both.startsWith( "Both of col and constant attribute found" ) );
        // Removing col leaves the ITEM_ID parameter with neither attribute.
        String neither = load( file( "neither.xml", PARTS.replace( "col=\"ITEM_ID\"", "" ) ) );
        assertTrue( neither, neither.startsWith( "Neither col or constant attribute was found" ) );
    }

    @Test public void updateExisting() throws Exception {
        load( file( "items.xml", ITEMS ) );
        // ADDED is marked useforupdate=no, so under -u row 1 takes the new name but keeps
        // 2024-05-01 even though the file says 2030-01-01. ID 3 is new and is inserted.
        String upd = ITEMS.replace( "type=\"date\"", "type=\"date\" useforupdate=\"no\"" )
            .replace( "Widget", "Widget2" ).replace( "2024-05-01", "2030-01-01" ).replace( ">2<", ">3<" );
        assertEquals( "", load( "-u", file( "upd.xml", upd ) ) );
        assertEquals( "1|Widget2|2024-05-01 00:00:00\n2|Gadget|2024-06-15 00:00:00\n3|Gadget|2024-06-15 00:00:00\n",
                      rows( "select * from items order by id" ) );
    }

    @Test public void exceptionOnDuplicate() throws Exception {
        load( file( "items.xml", ITEMS ) );
        // Under -e the first row whose key exists becomes an error naming it by XPath. ID 3 is not
        // loaded either, so the table stays at 1 and 2.
        String out = load( "-e", file( "dup.xml", ITEMS.replace( ">2<", ">3<" ) ) );
        assertEquals( "Duplicate row at /rowset/row[ID=\"1\"]\n", out );
        assertEquals( "1\n2\n", rows( "select id from items order by id" ) );
    }

    @Test public void printDocuments() throws Exception {
        load( file( "items.xml", ITEMS ) );
        // With -p, -t and -s the output must hold the seed table, then a rowset with the new row
        // 3, then a second rowset with the existing row 1; the checks below rely on that order.
        String out = load( "-p", "-t", "-s", file( "dup.xml", ITEMS.replace( ">2<", ">3<" ) ) );
        int src = out.indexOf( "<table name=\"items\">" );
        // Searching from src, then from ins + 1, finds the first and second rowsets in order; a
        // missing one gives -1 and fails the check below.
        int ins = out.indexOf( "<rowset>", src );
        int upd = out.indexOf( "<rowset>", ins + 1 );
        assertTrue( out, src >= 0 && ins > 0 && upd > 0 );
        assertTrue( out, out.substring( ins, upd ).contains( "<ID>3</ID>" ) && !out.substring( ins, upd ).contains( "<ID>1</ID>" ) );
        assertTrue( out, out.substring( upd ).contains( "<ID>1</ID>" ) && !out.substring( upd ).contains( "<ID>3</ID>" ) );
    }

    @Test public void omitValidationPreserveWhitespace() throws Exception {
        String path = file( "loose.xml", LOOSE );
        // With no options the schema refuses the extra note element, and the message must name it.
        assertTrue( load( path ).contains( "Invalid content was found starting with element 'note'" ) );
        // With these two options the same file loads silently, and NAME keeps its three inner
        // blanks.
        assertEquals( "", load( "-o", "-w", path ) );
        assertEquals( "1|Big   Widget\n2|Gadget\n", rows( "select id, name from items order by id" ) );
    }

    @Test public void parseErrorGoesOnToNextFile() throws Exception {
        // The file is not well formed, because <columns> is closed by </table>.
        String broken = file( "broken.xml", "<table name=\"items\">\n<columns>\n</table>\n" );
        String out = load( broken, file( "items.xml", ITEMS ) );
        // The error gives the file and its position, and the next file on the command line still
        // loads, which leaves rows 1 and 2.
        assertTrue( out, out.startsWith( "XML parse error in " + broken + "\nat line 3, character 3," ) );
        assertEquals( "1\n2\n", rows( "select id from items order by id" ) );
    }

    @Test public void unknownOption() throws Exception {
        String out = load( "-x", file( "items.xml", ITEMS ) );
        // An unknown option stops the run before any file is loaded, so items stays empty.
        assertTrue( out, out.contains( "Unrecognized option -x" ) );
        assertEquals( "", rows( "select * from items" ) );
    }
}
