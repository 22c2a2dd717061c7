package unnamed;

import java.util.ArrayList;

/**
 * Splits the very long segments of an imported track, so that no segment holds more than
 * MAX_SEGMENT_POINTS points.
 */
public class TrackFilter {
    public static final int MAX_SEGMENT_POINTS = 5000;

    /**
     * Each long segment is cut into consecutive pieces; a piece starts with the last point of the
     * previous one, so the drawn line stays joined. Returns the same track.
     */
    public static Track splitLongTracks(Track track) {
        ArrayList<Track.Segment> result = new ArrayList<Track.Segment>();
        for (Track.Segment s : track.segments) {
            if (s.points.size() <= MAX_SEGMENT_POINTS) {
                result.add(s);
                continue;
            }
            int from = 0;
            int part = 1;
            while (from < s.points.size() - 1) {
                int to = Math.min(from + MAX_SEGMENT_POINTS, s.points.size());
                Track.Segment piece = track.new Segment();
                piece.name = (s.name != null ? s.name : "Segment") + " (" + part++ + ")";
                piece.comment = s.comment;
                piece.points.addAll(s.points.subList(from, to));
                piece.startTime = piece.points.get(0).time;
                result.add(piece);
                from = to - 1;
            }
        }
        try {
            track.segmentLock.writeLock().lock();
            track.segments = result;
            track.currentSegment = result.isEmpty() ? null : result.get(result.size() - 1);
        } finally {
            track.segmentLock.writeLock().unlock();
        }
        return track;
    }
}
