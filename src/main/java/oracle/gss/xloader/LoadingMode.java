package oracle.gss.xloader;

/**
 * loading mode constants for use with setLoadingMode
 */
public class LoadingMode {
    
    // The default mode.  Duplicate rows will not be loaded.
    public static final int SKIP_DUPLICATES = 0;
    
    // Duplicate rows will be updated.
    public static final int UPDATE_DUPLICATES = 1;
    
    // A DuplicateException will be thrown when a duplicate row exists.
    public static final int EXCEPTION_ON_DUPLICATES = 2;
}
