package unnamed;

/**
 * Tile store of "3.0c" map folders. Stand-in: the protection of those files is not part of this
 * code base, so tiles are read as stored; a tile that is not a plain image is not shown.
 */
public class EncryptedOruxMapsDb extends OruxMapsDb {

    public EncryptedOruxMapsDb(String dir) {
        super(dir);
    }
}
