/*
 * Checked exception that carries an optional detail message and nothing more.
 */
package unnamed;

public class AppException extends Exception {

    private static final long serialVersionUID = 1L;

    public AppException() {

    }

    public AppException(String detail) {
        super(detail);

    }

}
