package unnamed;

/** Posted when the followed route changed and the map must be redrawn. */
public class RedrawEvent extends RefreshEvent {
}
