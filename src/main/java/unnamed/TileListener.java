/*
 * Declares one callback, onResult, that receives a Tile.
 */
package unnamed;

public abstract interface TileListener {
	public abstract void onResult(Tile tile);
}
