/*
 * Command-line entry point that turns arguments into a load or a validation run. parseArgs fills
 * the shared Options and collects the connect string, user, password and data sources. main then
 * either validates each source or loads them through an XLoaderImpl built with those same Options.
 * A load opens one connection, applies the loading and validation modes, loads the sources in
 * order and closes the connection even when a load fails.
 */
package oracle.gss.xloader;

import java.io.FileNotFoundException;
import java.util.Vector;

/**
 * Command line utility to load seed data and message data.
 */
public class loader {
    /**
     * Passed to XLoaderImpl by getLoader(Options), so flags set by parseArgs reach parsing and
     * loading.
     */
    Options m_options;
    int m_trace = 0;
    String m_constr;
    String m_usr;
    String m_pwd;

    /**
     * Data sources kept in command-line order; in -v mode every argument after -v goes here.
     */
    Vector m_datasources = new Vector();

    public loader() {
        m_options = new Options();
    }

    public static void main( String args[]) throws Exception {
        loader loader = new loader();
        // Argument errors are thrown before the try, so they leave main uncaught; only
        // file-not-found and runtime errors from the run are printed, with exit status 1.
        loader.parseArgs( args);
        try {
            if( loader.m_options.get( Options.VALIDATION_ONLY) ) {
                loader.validate();
            } else {
                loader.load();
            }
        } catch( FileNotFoundException e) {
            System.err.println( e.getMessage());
            System.exit( 1);
        } catch( RuntimeException e) {
            System.err.println( e.getMessage());
            System.exit( 1);
        }
    }

    /**
     * Validates each source in turn; the boolean results are ignored, so only an exception reports
     * a problem, and it stops the remaining sources.
     */
    void validate() throws Exception {
        XLoader xloader = getLoader(m_options);
        for( int i = 0; i < m_datasources.size(); i++) {
            String datasrc = (String)m_datasources.elementAt(i);
            xloader.validate(datasrc);
        }
    }

    /**
     * Returns the total element count over all sources, which main discards. A failure in one
     * source skips the rest, but the finally block still closes the connection.
     */
    int load() throws Exception {
        XLoader xloader = getLoader(m_options);
        xloader.open( m_constr, m_usr, m_pwd);
        xloader.setLoadingMode(m_options.getLoadingMode());
        xloader.setValidationMode(m_options.get(Options.VALIDATING));
        int n = 0;
        try {
            for( int i = 0; i < m_datasources.size(); i++) {
                String datasrc = (String)m_datasources.elementAt(i);
                n += xloader.load( datasrc);
            }
        } finally {
            xloader.close();
        }
        return n;
    }

    void parseArgs( String []args) {
        // -v is recognized only as the first argument. Anywhere else it reaches the switch below
        // and raises "Unrecognized option -v".
        if( args.length > 0 && args[0].equals("-v") ) {
            //
            // -v is validation check only. It does not load seed data.
            //
            m_options.set( Options.VALIDATION_ONLY, true);
            for( int i = 1; i < args.length; i++)
                m_datasources.add( args[i]);
            return;
        }
        else {
            //
            // general load options
            //
            if( args.length < 4 ) {
                usage();
                System.exit(0);
            }

            for( int i = 0; i < args.length; i++) {
                // Only two-character arguments starting with '-' are options, and the letter is
                // case-insensitive, so -U equals -u. Anything else, including "-uw", is
                // positional. The first three positionals fill connect string, user and password,
                // and the rest are data sources. Options may appear anywhere: "db -u scott tiger
                // a.xml" works.
                if( args[i].startsWith( "-") && args[i].length() == 2) {
                    char c = Character.toLowerCase( args[i].charAt(1));
                    switch( c) {
                    case 'u':
                        // -u and -e both set the loading mode, so whichever comes later on the
                        // command line wins.
                        m_options.setLoadingMode( LoadingMode.UPDATE_DUPLICATES);
                        break;
                    case 'e':
                        m_options.setLoadingMode( LoadingMode.EXCEPTION_ON_DUPLICATES);
                        break;
                    case 't':
                        m_options.set( Options.PRINT_UPD_DOC, true);
                        break;
                    case 'p':
                        m_options.set( Options.PRINT_XSU_DOC, true);
                        break;
                    case 's':
                        m_options.set( Options.PRINT_SRC_DOC, true);
                        break;
                    case 'o':
                        // -o clears VALIDATING, which turns schema validation off.
                        m_options.set( Options.VALIDATING, false);
                        break;
                    case 'w':
                        m_options.set( Options.PRESERVE_WHITESPACE, true);
                        break;
                    default:
                        throw new RuntimeException( "Unrecognized option -" + c);
                    }
                }
                else {
                    if( m_constr == null ) {
                        m_constr = args[i];
                    }
                    else if( m_usr == null ) {
                        m_usr = args[i];
                    }
                    else if( m_pwd == null ) {
                        m_pwd = args[i];
                    }
                    else m_datasources.add( args[i]);
                }
            }
        }
    }

    /**
     * Public factory that gives the loader its own default Options, unlike the package-private
     * overload below, which shares the caller's.
     */
    public static XLoader getLoader() {
       return new XLoaderImpl();
    }

    static XLoader getLoader( Options options) {
       return new XLoaderImpl( options);
    }

    /**
     * Help text goes to standard error; parseArgs calls this when fewer than four arguments are
     * given.
     */
    static void usage() {
        System.err.println( "xloader: Load translated seed data/messages");
        System.err.println( "Usage:");
        System.err.print(   "> java oracle.gss.xloader.loader <connect_string> ");
        System.err.println( "<username> <password>");
        System.err.println( "[ ( <datasource> | <options> ) ... ]");
        System.err.println( "Parameters are as follows:");
        System.err.println( "connect_string ... jdbc connect string");
        System.err.println( "                   you can omit up to the at mark");
        System.err.println( "                   in which case thin driver will be used."); 
        System.err.println( "username       ... database user name");
        System.err.println( "password       ... database password");
        System.err.println( "datasource     ... data file to be loaded");
        System.err.println( "options:");
        System.err.println( "-u ... update existing rows");
        System.err.println( "-e ... raise exception if a row is already existing");
        System.err.println( "-p ... print the XML to load");
        System.err.println( "-t ... print the tree for update");
        System.err.println( "-o ... omit validation");
        System.err.println( "-v ... validate the data format and exit without loading");
        System.err.println( "-w ... preserve whitespace");

        System.err.println( "Example:");
        System.err.print(   "> java oracle.gss.xloader.loader \"dbhost.example:1521:mydb\"");
        System.err.println( " scott tiger status.xml ");
    }
}
