/*
 * Checked exception for a failed conversion, with or without a message.
 */
package unnamed;

public class ConversionException extends Exception {

  public ConversionException() {
    super();
  }

  public ConversionException(String message) {
    super(message);
  }

}
