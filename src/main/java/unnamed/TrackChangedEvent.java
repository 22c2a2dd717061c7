package unnamed;

/** Posted when a new track is started. */
public class TrackChangedEvent extends RefreshEvent {
}
