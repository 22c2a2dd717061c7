package unnamed;

/** A screen part (fragment) that reloads its data on request. */
public interface RefreshListener {
    void refresh();
}
