/*
 * Holds one load's settings: seven boolean switches for debug printing, validation, whitespace
 * handling and exception raising, plus the duplicate-handling mode. set and get reach the switches
 * through the integer flag constants. setLoadingMode accepts only the three LoadingMode values.
 */
package oracle.gss.xloader;

/**
 * Options class stores debug output options and operation mode
 */
class Options {

    boolean m_fPrintXSUDoc;
    /**
     * Switched by the PRINT_UPD_DOC flag code.
     */
    boolean m_fPrintXSUDoc4Update;
    boolean m_fPrintSource;
    boolean m_fValidation;
    /**
     * Stored separately from m_fValidation; setting either one never changes the other.
     */
    boolean m_fValidationOnly;
    boolean m_fPreserveWhitespace;
    boolean m_fRaiseException;
    
    /**
     * Always one of the three LoadingMode constants, since setLoadingMode rejects any other value.
     */
    int     m_loadingMode;

    /**
     * Flag codes for set and get; any other code throws IllegalArgumentException and changes
     * nothing.
     */
    static final int PRINT_XSU_DOC = 0;
    static final int PRINT_UPD_DOC = 1;
    static final int PRINT_SRC_DOC = 2;
    static final int VALIDATING = 3;
    static final int VALIDATION_ONLY = 4;
    static final int PRESERVE_WHITESPACE = 5; //in case the data needs to be loaded as is
    static final int RAISE_EXCEPTION = 6; 
   
    /**
     * Defaults: validation on, every other switch off, duplicates skipped.
     */
    public Options() {
        m_fPrintXSUDoc = false;
        m_fPrintXSUDoc4Update = false;
        m_fPrintSource = false;
        m_fValidation = true;
        m_fValidationOnly = false;
        m_fPreserveWhitespace = false;
        m_fRaiseException = false;
        
        m_loadingMode = LoadingMode.SKIP_DUPLICATES;
    }

    /**
     * An unknown mode throws and keeps the previous mode.
     */
    void setLoadingMode( int mode ) throws IllegalArgumentException {
        switch( mode ) {
            case LoadingMode.SKIP_DUPLICATES:
            case LoadingMode.UPDATE_DUPLICATES:
            case LoadingMode.EXCEPTION_ON_DUPLICATES:
                m_loadingMode = mode;
                break;
            default :
                throw new IllegalArgumentException( "Invalid Loading Mode "
                        + mode + "\n" );
        }
    }
    
    int getLoadingMode() {
        return m_loadingMode;
    }
    
    /**
     * Each flag code maps to exactly one field; for example, PRINT_UPD_DOC sets
     * m_fPrintXSUDoc4Update.
     */
    void set( int flag, boolean value ) throws IllegalArgumentException {
        switch( flag ) {
            case PRINT_XSU_DOC:
                m_fPrintXSUDoc = value;
                break;
            case PRINT_UPD_DOC:
                m_fPrintXSUDoc4Update = value;
                break;
            case PRINT_SRC_DOC:
                m_fPrintSource = value;
                break;
            case VALIDATING:
                m_fValidation = value;
                break;
            case VALIDATION_ONLY:
                m_fValidationOnly = value;
                break;
            case PRESERVE_WHITESPACE:
                m_fPreserveWhitespace = value;
                break;
            case RAISE_EXCEPTION:
                m_fRaiseException = value;
                break;
            default :
                throw new IllegalArgumentException( "Invalid flag " + flag
                        + "\n" );
        }
    }

    /**
     * Mirror of set: it reads the field that set writes for the same code.
     */
    boolean get( int flag ) throws IllegalArgumentException {
        switch( flag ) {
            case PRINT_XSU_DOC:
                return m_fPrintXSUDoc;
            case PRINT_UPD_DOC:
                return m_fPrintXSUDoc4Update;
            case PRINT_SRC_DOC:
                return m_fPrintSource;
            case VALIDATING:
                return m_fValidation;
            case VALIDATION_ONLY:
                return m_fValidationOnly;
            case PRESERVE_WHITESPACE:
                return m_fPreserveWhitespace;
            case RAISE_EXCEPTION:
                return m_fRaiseException;
            default:
                throw new IllegalArgumentException( "Invalid flag " + flag
                        + "\n" );
        }
    }

}
