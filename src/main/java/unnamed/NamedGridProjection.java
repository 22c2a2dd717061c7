/*
 * Picks a grid projection from GridProjectionFactory by matching the start of a projection name
 * against a fixed list of prefixes, then sets the bounds from the image size and four corner
 * coordinates. Matching is case-sensitive and the first matching prefix wins, so branch order
 * decides the result for names that share a prefix.
 */
package unnamed;

/**
 * Grid projection that is selected based on its projection name.
 */
public class NamedGridProjection extends ProjectedCoordinateSystem
{
    /**
     * Creates a new instance of a class describing a grid projection.
     */
    public NamedGridProjection(
        ImageSize size,
        Coordinate c1, Coordinate c2, Coordinate c3, Coordinate c4,
        String projectionName 
    ) {
        // A null name fails here with NullPointerException before any branch is taken. The
        // factory's second argument is null for every name.
        if (projectionName.startsWith("(New Zealand Map Grid")) {
            projection = GridProjectionFactory.create(25, null);
        }
        else if (projectionName.startsWith("(IG) Irish Grid")) {
            projection = GridProjectionFactory.create(6, null);
        }
        else if (projectionName.startsWith("Rijksdriehoeksmeting")) {
            projection = GridProjectionFactory.create(7, null);
        }
        else if (projectionName.startsWith("(SUI) Swiss Grid")) {
            projection = GridProjectionFactory.create(4, null);
        }
        // Longer Lambert names are checked first, as each starts with the shorter ones
        else if (projectionName.startsWith("France Lambert IV")) {
            projection = GridProjectionFactory.create(16, null);
        }
        else if (projectionName.startsWith("France Lambert III")) {
            projection = GridProjectionFactory.create(15, null);
        }
        else if (projectionName.startsWith("France Lambert II")) {
            projection = GridProjectionFactory.create(14, null);
        }
        else if (projectionName.startsWith("France Lambert I")) {
            projection = GridProjectionFactory.create(13, null);
        }
        else if (projectionName.startsWith("British National Grid")) {
            projection = GridProjectionFactory.create(18, null);
        }
        else if (projectionName.startsWith("Swedish Grid")) {
            projection = GridProjectionFactory.create(17, null);
        }
        else if (projectionName.startsWith("Victoria Australia VICGRID94")) {
            projection = GridProjectionFactory.create(19, null);
        }
        else if (projectionName.startsWith("Victoria Australia (AMG)")) {
            // The three Victoria prefixes differ right after "Victoria Australia ", so each such
            // name reaches only its own branch.
            projection = GridProjectionFactory.create(20, null);
        }
        else if (projectionName.startsWith("Montana State Plane Zone")) {
            projection = GridProjectionFactory.create(21, null);
        }
        else if (projectionName.startsWith("Italy Grid Zone 1")) {
            projection = GridProjectionFactory.create(22, null);
        }
        else if (projectionName.startsWith("Italy Grid Zone 2")) {
            projection = GridProjectionFactory.create(23, null);
        }
        else if (projectionName.startsWith("Victoria Australia (ISG)")) {
            projection = GridProjectionFactory.create(24, null);
        }
        else {
            // Names that match no prefix throw here, so initBounds is never reached and the
            // constructor completes only once projection has been assigned.
            throw new RuntimeException();
        }
        initBounds(size, c1, c2, c3, c4);
	}
}
