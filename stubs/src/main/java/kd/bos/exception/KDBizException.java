// Stand-in for the absent platform: an unchecked business exception.
package kd.bos.exception;

public class KDBizException extends KDException {

    public KDBizException(String message) {
        super(message);
    }
}
