package unnamed;

import java.text.DecimalFormat;

/**
 * Converts between latitude/longitude and OS grid easting/northing through a GridProjection. It
 * also builds lettered grid references.
 */
public class OsGridConverter extends CoordinateSystem {
  private GridProjection grid;

  // Variables used to speed up grid conversions

  private double[] workPoint = new double[] { 0, 0 };
  /**
   * Scratch buffers reused by every toGridReference call. workPoint holds the input and then the
   * projected result. datumPoint holds the datum-shifted coordinate.
   */
  private double[] datumPoint = new double[] { 0, 0 };
  /**
   * Null until the first toGridReference call. After that, the same instances are reused.
   */
  private Datum datumTransform;
  private EllipsoidalProjection projection;

  /**
   *  Constructor, creates an Ordnance Survey Grid coordinate system using a precision of 5 ie 1m and rounding is on.
   */
  public OsGridConverter() {
    this(5, true);
  }

  /**
   *  Constructor, creates an Ordnance Survey Grid coordinate system using the specified precision.
   *
   * @param  precision  determines how precise the resulting grid reference is eg 5 for 1m precision.
   * @param  round      true if the result should be rounded.
   */
  public OsGridConverter(int precision, boolean round) {
    grid = new GridProjection(precision, round);
  }

  /**
   *  Constructs a grid converter using the supplied ellipsoid parameters.
   *
   * @param  precision  determines how precise the resulting grid reference is eg 5 for 1m precision.
   * @param  round      true if the result should be rounded.
   */
  public OsGridConverter(double a, double b, int precision, boolean round) {
    grid = new GridProjection(a, b, precision, round);
  }

  /**
   *  Get the precision for the os grid.
   *
   * @return    the precision value
   */
  public int getPrecision() {
    return grid.getPrecision();
  }

  /**
   *  Is rounding respected.
   *
   * @return    true if rounding is applied.
   */
  public boolean isRounded() {
    return grid.isRounded();
  }

  /**
   *  Re configure the OsGridConverter. This allows a few parameters to changed without having to create a new object.
   *
   * @param  round      should rounding be applied
   * @param  precision  see constructor parameter
   */
  public void reconfigure(boolean round, int precision) {
    // Keeps the current grid's A and passes the reciprocal of its B. Only precision and rounding
    // come from the arguments.
    grid = new GridProjection(grid.getA(), 1 / grid.getB(), precision, round);
  }

  /**
   *  Converts the coordinate to the equivalent OS grid reference
   *
   * @param  src     The coordinate to be converted.
   * @param  result  The output of the conversion
   * @return         the projected result for convenience
   */
  @Override
  public Point transformPoint(Coordinate src, Point result) {
    double latitude = src.getLatitude();
    double longitude = src.getLongitude();
    return grid.forward(latitude, longitude, result);
  }

  /**
   *  Convert latitude and longitude to os grid easting and northing
   *
   * @param  latitude   The latitude point
   * @param  longitude  The longitude point
   * @return            the projected point (easting, northing) for convenience
   */
  @Override
  public double[] forward(double latitude, double longitude, double[] result) {
    return grid.forward(latitude, longitude, result);
  }

  /**
   *  Convert os grid easting and northing to latitude and longitude
   *
   * @param  easting    The easting
   * @param  northing   The northing
   * @return            the transformed point (latitude, longitude) for convenience
   */
  @Override
  public double[] inverse(double easting, double northing, double[] result) {
    return grid.inverse(easting, northing, result);
  }

  /**
   *  Extract the latitude band letter for the specified latitude value.
   *
   * @param  latitude  Latitude in degrees
   * @return           Character indicating the latitude band.
   */
  public static char latitudeBand(double latitude) {
    if (latitude > 84 || latitude < -80) {
      return 'Z';
    } else if (latitude >= 72) {
      return 'X';
    } else if (latitude < 72 && latitude >= 64) {
      return 'W';
    } else if (latitude < 64 && latitude >= 56) {
      return 'V';
    } else if (latitude < 56 && latitude >= 48) {
      return 'U';
    } else if (latitude < 48 && latitude >= 40) {
      return 'T';
    } else if (latitude < 40 && latitude >= 32) {
      return 'S';
    } else if (latitude < 32 && latitude >= 24) {
      return 'R';
    } else if (latitude < 24 && latitude >= 16) {
      return 'Q';
    } else if (latitude < 16 && latitude >= 8) {
      return 'P';
    } else if (latitude < 8 && latitude >= 0) {
      return 'N';
    } else if (latitude < 0 && latitude >= -8) {
      return 'M';
    } else if (latitude < -8 && latitude >= -16) {
      return 'L';
    } else if (latitude < -16 && latitude >= -24) {
      return 'K';
    } else if (latitude < -24 && latitude >= -32) {
      return 'J';
    } else if (latitude < -32 && latitude >= -40) {
      return 'H';
    } else if (latitude < -40 && latitude >= -48) {
      return 'G';
    } else if (latitude < -48 && latitude >= -56) {
      return 'F';
    } else if (latitude < -56 && latitude >= -64) {
      return 'E';
    } else if (latitude < -64 && latitude >= -72) {
      return 'D';
    } else if (latitude < -72) {
      return 'C';
    } else {
      return 'Z';
    }
  }

  /**
   *  Convert an easting and northing to a grid reference using the zone and latitude band
   *  supplied as arguments.
   *
   * @param  zone           The zone number
   * @param  latitude_band  The latitude band
   * @param  desc           Not used.
   * @param  e_easting      The complete easting to be formatted
   * @param  e_northing     The complete northing to be formatted
   * @param  num            Number of trailing digits to drop
   * @return                The grid reference, or an empty string if it could not be built
   */
  public String formatReference(int zone, char latitude_band, double desc, double e_easting, double e_northing, int num) {
    boolean bit = true;
    int[] ref = new int[3];
    String easting;
    String northing;
    double easting_offset;
    int _zone;
    int offset = 0;

    // Zones are taken in cycles of six, mapped to 1..6. For example, zone 30 gives 6, so offset 18
    // and easting_offset 1500000.
    _zone = zone % 6;
    if (_zone == 0) {
      _zone = 6;
    }

    switch (_zone) {
      case 1:
      case 4:
        offset = 0;
        break;
      case 2:
      case 5:
        offset = 9;
        break;
      case 3:
      case 6:
        offset = 18;
        break;

    }

    if (bit) {
      easting_offset = _zone % 2 == 0 ? 1500000 : 0;
    } else {
      easting_offset = _zone % 2 == 0 ? 500000 : 1000000;
    }

    double northingValue = e_northing;
    // Pulls exactly 10000000 just under the boundary.
    if (e_northing == 10000000) {
      northingValue -= 1;
    }
    // Row letters repeat every 2000000 m of northing.
    while (northingValue >= 2000000) {
      northingValue -= 2000000;
    }
    double remainder = northingValue - easting_offset;
    if (remainder < 0) {
      remainder += 2000000;
    }
    ref[2] = (int)(remainder / 100000);

    // Shifts the row index past 'I' (8) and then past 'O' (14), so 20 rows use A..V.
    if (ref[2] > 7) {
      ref[2]++;
    }
    if (ref[2] > 13) {
      ref[2]++;
    }

    double eastingValue = e_easting;
    // Keeps an easting of exactly 500000 in zone 31 band V inside the lower 100 km column.
    if (latitude_band == 'V' && zone == 31 && e_easting == 500000) {
      eastingValue -= 1;
    }
    ref[1] = (int)(eastingValue / 100000) - 1 + offset;

    // In the offset-9 set, moves past 'O'.
    if (offset == 9 && ref[1] > 13) {
      ref[1]++;
    }

    easting = String.valueOf((int) e_easting);
    northing = String.valueOf((int) e_northing);

    String output = "";
    // Example: zone 31, band U, easting 448251, northing 5411932, num 0 gives "31UDQ48251 11932".
    // A letter index outside 0..25, a value under five digits, or num outside 0..5 throws here and
    // leaves the empty string.
    try {
      output = String.valueOf(zone) + latitude_band
          + "ABCDEFGHIJKLMNOPQRSTUVWXYZ".charAt(ref[1])
          + "ABCDEFGHIJKLMNOPQRSTUVWXYZ".charAt(ref[2])
          + easting.substring(easting.length() - 5, easting.length() - num)
          + " "
          + northing.substring(northing.length() - 5, northing.length() - num);
    } catch (Exception e) {

    }

    return output;
  }

  /**
   *  Convert latitude and longitude to an OS grid reference.
   *
   * @param  latitude   The latitude.
   * @param  longitude  The longitude
   * @return            the grid reference for the given latitude and longitude
   */
  public String toGridReference(double latitude, double longitude) {
    // The datum shift must run before the projection. The angles are in degrees and are converted
    // to radians.
    if (projection == null) {
      EllipsoidFactory OSGB1936 = EllipsoidFactory.getEllipsoid("Airy 1830");
      double lon = -2.0;
      double lat = 49.0;
      double scaleFactor = 0.9996012717;
      projection = new EllipsoidalProjection(OSGB1936, Math.toRadians(lon), Math.toRadians(lat), scaleFactor, 400000, -100000);
      datumTransform = Datums.getDatum("Ordnance Survey Great Britain 1936:7 PARAM");
    }
    workPoint[0] = latitude;
    workPoint[1] = longitude;
    datumTransform.transform(workPoint, datumPoint);
    projection.forward(datumPoint[0], datumPoint[1], workPoint);
    return formatGridReference(workPoint[0], workPoint[1]);
  }

  /**
   *  Format a grid reference.
   *
   * @param  easting   The easting.
   * @param  northing  The northing
   * @return           the grid reference for the given easting and northing
   */
  public synchronized String formatGridReference(double easting, double northing) {
    // These are 100 km square indices. Example: 530000, 180000 gives eIndex 5, nIndex 1.
    int eIndex = (int) Math.floor(easting / 100000);
    int nIndex = (int) Math.floor(northing / 100000);

    String letter;
    int digraphIndex;
    // First letter of the 500km square
    if (nIndex < 5) {
      if (eIndex < 5) {
        letter = "S";
      } else {
        letter = "T";
      }
    } else if (nIndex < 10) {
      if (eIndex < 5) {
        letter = "N";
      } else {
        letter = "O";
      }
    } else {
      letter = "H";
    }
    // Second letter of the 100km square, skipping 'I'
    digraphIndex = ((4 - (nIndex % 5)) * 5) + 65 + (eIndex % 5);
    if (digraphIndex < 73) {
      letter += Character.toString((char) digraphIndex);
    } else {
      letter += Character.toString((char) (digraphIndex + 1));
    }

    eIndex = (int) Math.floor(easting - (eIndex * 100000));
    nIndex = (int) Math.floor(northing - (nIndex * 100000));
    return letter + " " + digitFormat.format(eIndex) + " " + digitFormat.format(nIndex);
  }

  /**
   * Zero-pads to five digits, so 1234 gives "01234".
   */
  private final static DecimalFormat digitFormat = new DecimalFormat("00000");

}
