package unnamed;

/** A popup that is showing and can be closed. */
public interface ActivePopup {
    void dismiss();
}
