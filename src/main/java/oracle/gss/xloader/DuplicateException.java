package oracle.gss.xloader;

/**
 * for use in loading mode EXCEPTION_ON_DUPLICATES
 * @see oracle.gss.xloader.LoadingMode
 */
public class DuplicateException extends RuntimeException {
    
    public DuplicateException() {
        super();
    }
    
    public DuplicateException( String s ) {
        super( s );
    }
}
