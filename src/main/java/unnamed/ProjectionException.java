/*
 * Checked exception that keeps an ErrorInfo; every constructor reaches the ErrorInfo-and-cause
 * form, which uses the ErrorInfo's message as its own.
 */
package unnamed;

public class ProjectionException extends Exception {
  ErrorInfo error;

  public ProjectionException(ErrorInfo err) {
    // The cause is left null.
    this(err, null);
  }

  public ProjectionException(int errorCode, String errorMessage) {
    this(new ErrorInfo(errorCode, errorMessage));
  }

  public ProjectionException(ErrorInfo err, Exception linked) {
    super(err.getMessage(), linked);
    error = err;
  }

  public ProjectionException(int errorCode, String errorMessage, Exception linked) {
    this(new ErrorInfo(errorCode, errorMessage), linked);
  }

  public ErrorInfo getError() {
    return error;
  }
}
