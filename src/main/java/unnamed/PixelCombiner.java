/*
 * Declares one method that combines five int pixel values into one int.
 */
package unnamed;

public abstract interface PixelCombiner {
	 public int combine(int sourcePixel, int leftPixel, int rightPixel, int topPixel, int bottomPixel);

}
