/*
 * Reports an item count and an int type for each position.
 */
package unnamed;

public interface ItemTypeProvider {
	public int getTypeAt(int position);

	public int getCount();
}
