package bravelio;

/**
 * A failed call to the API: no answer, an HTTP status other than 200, or an answer that could not be read.
 */
public class WeiboException extends Exception {

    public WeiboException(String msg) {
        super(msg);
    }

    public WeiboException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
