/*
 * Turns tile coordinates (column, row, zoom) into request URLs. WMS builders compute a tile's
 * corners through the map's projection and feed them to a format-string template, while template
 * builders substitute {$x}, {$y}, {$z}, {$q} and {$s}. forSource picks a WMS builder; create picks
 * a template builder from the placeholders present or, when per-placeholder parameters are given,
 * a ResolvingUrlBuilder whose resolvers compute each value. Layer-rotating builders keep a
 * counter, so successive calls on one instance cycle through the layers.
 */
package unnamed;

import java.util.Locale;

public class UrlBuilders {
	
	/**
	 * Indexed by a two-bit value with the x bit low and the y bit high.
	 */
	private static final char[] quadKeyDigits = { '0', '1', '2', '3' }; 




	public static TileUrlBuilder forSource(MapConfig src) {
		return src.mapName.startsWith("UTM")? new UtmWmsUrlBuilder(src): new WmsUrlBuilder(src);
	}

	public interface TileUrlBuilder {

		public String build(int column, int row, int zoomLevel);
	}

	static class WmsUrlBuilder implements TileUrlBuilder {

		private MapConfig source;

		public WmsUrlBuilder(MapConfig source) {
			this.source = source;
		}

		@Override
		public String build(int column, int row, int zoomLevel) {

			
			double bbox[] = new double[2];
			double bbox2[] = new double[2];
			// Levels are indexed by offset from the first level's zoom: with levels[0].zoom = 5,
			// zoom 7 reads levels[2].
			MapProjection projection = source.levels[zoomLevel - source.levels[0].zoom].getProjection();
			// Corners of a 256-pixel tile: column 3, row 1 spans pixels 768 to 1024 across and 256
			// to 512 down.
			projection.pixelsToLatLon(column * 256, row * 256, bbox);
			projection.pixelsToLatLon(column * 256 + 256, row * 256 + 256, bbox2);

			String url = "";
			try {
				// The template receives, in order, the first corner's [1], the second's [0], the
				// second's [1] and the first's [0].
				url = String.format(Locale.ENGLISH, source.mapUrl, bbox[1], bbox2[0], bbox2[1], bbox[0]).toString()
						.replace(" ", "%20");
			} catch (Exception ex) {
                // malformed template: an empty URL is returned
				System.err.println("Invalid WMS URL template: " + source.mapUrl);
				ex.printStackTrace();
			}
			return url;
		}
	}

	static class UtmWmsUrlBuilder implements TileUrlBuilder {
		private MapConfig source;

		public UtmWmsUrlBuilder(MapConfig source) {
			this.source = source;
		}

		@Override
		public String build(int column, int row, int zoomLevel) {
			String url = "";
			double bbox[] = new double[2];
			double bbox2[] = new double[2];
			MapProjection projection = source.levels[zoomLevel - source.levels[0].zoom].getProjection();
			projection.pixelsToLatLon(column * 256, row * 256, bbox);
			projection.pixelsToLatLon(column * 256 + 256, row * 256 + 256, bbox2);
			// Both corners are converted again with latLonToMap, reusing the same arrays.
			projection.latLonToMap(bbox[0], bbox[1], bbox);
			projection.latLonToMap(bbox2[0], bbox2[1], bbox2);
			try {
				// Order differs from WmsUrlBuilder: first corner's [0], second's [1], second's
				// [0], first's [1].
				url = String.format(Locale.ENGLISH, source.mapUrl, bbox[0], bbox2[1], bbox2[0], bbox[1]).toString()
						.replace(" ", "%20");
			} catch (Exception ex) {
				// malformed template: an empty URL is returned
				System.err.println("Invalid UTM WMS URL template: " + source.mapUrl);
				ex.printStackTrace();
			}
			return url;
		}
	}

	static class QuadKeyOnlyUrlBuilder implements TileUrlBuilder {
		private String template;

		public QuadKeyOnlyUrlBuilder(String template) {
			this.template = template;
		}

		@Override
		public String build(int column, int row, int zoomLevel) {
			return template.replace("{$q}", UrlBuilders.toQuadKey(column, row, zoomLevel));
		}
	}

	static class XyzUrlBuilder implements TileUrlBuilder {


		private String template;

		public XyzUrlBuilder(String template) {
			this.template = template;
		}

		@Override
		public String build(int column, int row, int zoomLevel) {
			// Other placeholders such as {$q} and {$s} are left for subclasses to fill.
			return template.replace("{$x}", String.valueOf(column)).replace("{$y}", String.valueOf(row))
					.replace("{$z}", String.valueOf(zoomLevel));
		}
	}

	static class QuadKeyXyzUrlBuilder extends XyzUrlBuilder {
		public QuadKeyXyzUrlBuilder(String template) {
			super(template);
		}

		@Override
		public String build(int column, int row, int zoomLevel) {
			return super.build(column, row, zoomLevel).replace("{$q}", UrlBuilders.toQuadKey(column, row, zoomLevel));
		}
	}

	static class LayerRotatingQuadKeyUrlBuilder extends QuadKeyOnlyUrlBuilder {
		private String[] layers;
		private int layerIndex = 0;

		public LayerRotatingQuadKeyUrlBuilder(String template, String[] layers) {
			super(template);
			this.layers = layers;
		}

		@Override
		public String build(int column, int row, int zoomLevel) {
			// The counter is incremented before use, so for layers a,b,c successive calls give b,
			// c, a, b; a single layer always gives index 0.
			layerIndex = ++layerIndex % layers.length;
			return super.build(column, row, zoomLevel).replace("{$s}", layers[layerIndex]);
		}
	}

	static class LayerRotatingXyzUrlBuilder extends XyzUrlBuilder {
		private String[] layers;
		private int layerIndex = 0;

		public LayerRotatingXyzUrlBuilder(String template, String[] layers) {
			super(template);
			this.layers = layers;
		}

		@Override
		public String build(int column, int row, int zoomLevel) {
			layerIndex = ++layerIndex % layers.length;
			return super.build(column, row, zoomLevel).replace("{$s}", layers[layerIndex]);
		}
	}

	static class QuadKeyLayerXyzUrlBuilder extends LayerRotatingXyzUrlBuilder {

		public QuadKeyLayerXyzUrlBuilder(String template, String[] layers) {
			super(template, layers);
		}

		@Override
		public String build(int column, int row, int zoomLevel) {
			return super.build(column, row, zoomLevel).replace("{$q}", UrlBuilders.toQuadKey(column, row, zoomLevel));
		}
	}

	static class ResolvingUrlBuilder implements TileUrlBuilder {
		private String template;
		private String[] layers;
		/**
		 * Five slots in the order x, y, z, q, s; a null slot keeps that placeholder's default
		 * value.
		 */
		private PlaceholderResolver[] resolvers;
		private int rotationIndex = 0;

		public ResolvingUrlBuilder(String urlTemplate, String[] layers, PlaceholderResolver[] resolvers) {
			this.template = urlTemplate;
			this.layers = layers;
			this.resolvers = resolvers;
		}

		@Override
		public String build(int tx, int ty, int tz) {
			String xv = String.valueOf(tx), yv = String.valueOf(ty), zv = String.valueOf(tz);
			String sv = "";

			// Computed first so the q resolver can transform it and the s resolver can see the
			// result.
			String qv = UrlBuilders.toQuadKey(tx, ty, tz);
			if (this.resolvers[0] != null)
				xv = this.resolvers[0].resolve(new Object[] { Integer.valueOf(tx), Integer.valueOf(ty),
						Integer.valueOf(tz) });
			if (this.resolvers[1] != null)
				yv = this.resolvers[1].resolve(new Object[] { Integer.valueOf(tx), Integer.valueOf(ty),
						Integer.valueOf(tz) });
			if (this.resolvers[2] != null)
				zv = this.resolvers[2].resolve(new Object[] { Integer.valueOf(tx), Integer.valueOf(ty),
						Integer.valueOf(tz) });
			if (this.resolvers[3] != null) {
				qv = this.resolvers[3].resolve(new Object[] { Integer.valueOf(tx), Integer.valueOf(ty),
						Integer.valueOf(tz), qv });
			}
			if (this.resolvers[4] != null) {
				sv = this.resolvers[4].resolve(new Object[] { Integer.valueOf(tx), Integer.valueOf(ty),
						Integer.valueOf(tz), qv, layers });
			} else if ((this.layers != null) && (this.layers.length > 0)) {
				// Without an s resolver, layers rotate from index 1 as in
				// LayerRotatingXyzUrlBuilder.
				sv = this.layers[(++this.rotationIndex % this.layers.length)];
			}
			return this.template.replace("{$x}", xv).replace("{$y}", yv).replace("{$z}", zv).replace("{$q}", qv)
					.replace("{$s}", sv);
		}
	}

	static class DateFormatter implements PlaceholderResolver {
		private DateFormatter() {}

		@Override
		public String resolve(Object... args) {
			// Reads the quadkey in args[3], which only the q and s slots receive. A 13-digit key
			// 0123012301230 becomes 012301/230123/0; a key of 6 digits or fewer is returned
			// unchanged.
			String qv = (String) args[3];
			if (qv.length() > 12) {
				qv = qv.substring(0, 6) + "/" + qv.substring(6, 12) + "/" + qv.substring(12);
			} else if (qv.length() > 6) {
				qv = qv.substring(0, 6) + "/" + qv.substring(6);
			}
			return qv;
		}
	}

	static class CustomFormatter implements PlaceholderResolver {
		private DatabaseQuery formatter = DatabaseQuery.getInstance();
		private String template;

		public CustomFormatter(String template) {
			this.template = template;
		}

		@Override
		public String resolve(Object... args) {
			// Passes the configured text and the tile's x, y and z to the shared DatabaseQuery
			// instance.
			return this.formatter.queryAt(this.template, ((Integer) args[0]).intValue(), ((Integer) args[1])
					.intValue(), ((Integer) args[2]).intValue());
		}
	}

	static class ArrayCycler implements PlaceholderResolver {
		private ArrayCycler() {}

		@Override
		public String resolve(Object... args) {
			// Needs the layer array in args[4], which only the s slot receives. Picks by (x + y)
			// modulo the count: x=3, y=4 with two layers gives index 1.
			return ((String[]) (String[]) args[4])[(((Integer) args[0]).intValue() + ((Integer) args[1]).intValue())
					% ((String[]) (String[]) args[4]).length];
		}
	}

	static class OneBasedValue implements PlaceholderResolver {
		private OneBasedValue() {}

		@Override
		public String resolve(Object... args) {
			return String.valueOf(((Integer) args[2]).intValue() + 1);
		}
	}

	static class TmsYFlip implements PlaceholderResolver {
		private TmsYFlip() {}

		@Override
		public String resolve(Object... args) {
			// Flips the row within 2^zoom rows: zoom 3, row 2 gives 8 - 1 - 2 = 5.
			return String.valueOf((1 << ((Integer) args[2]).intValue()) - 1 - ((Integer) args[1]).intValue());
		}
	}

	interface PlaceholderResolver {
		String resolve(Object... args);
	}

	public static TileUrlBuilder create(String urlTemplate, String[] urlParams, String layers) {
		// Placeholder presence is checked before {$l} is replaced by the default locale text.
		boolean hasTxyz = (urlTemplate.contains("{$x}")) || (urlTemplate.contains("{$y}"))
				|| (urlTemplate.contains("{$z}"));
		boolean hasQuadKey = urlTemplate.contains("{$q}");
		boolean hasLayers = urlTemplate.contains("{$s}");

		urlTemplate = urlTemplate.replace("{$l}", Locale.getDefault().toString());

		PlaceholderResolver[] resolvers = null;

		if (urlParams != null) {
			resolvers = new PlaceholderResolver[5];
			int pi = 0;
			// Entry i configures slot i; 0 to 3 pick a built-in resolver, other numbers and empty
			// entries leave the slot null, and non-numeric text becomes a CustomFormatter.
			for (String config : urlParams) {
				pi++;
				if ((config != null) && (config.length() > 0)) {
					int mode;
					try {
						mode = Integer.parseInt(config);
					} catch (Exception e) {
						resolvers[(pi - 1)] = new CustomFormatter(config);
						continue;
					}
					switch (mode) {
					case 0:
						resolvers[(pi - 1)] = new TmsYFlip();
						break;
					case 1:
						resolvers[(pi - 1)] = new OneBasedValue();
						break;
					case 2:
						resolvers[(pi - 1)] = new DateFormatter();
						break;
					case 3:
						resolvers[(pi - 1)] = new ArrayCycler();
						break;
					default:
						break;
					}
				}
			}
		}

		if (urlParams != null) {
			// Any parameter array selects ResolvingUrlBuilder. With no layer list, "".split(",")
			// gives one empty string, so {$s} becomes empty.
			return new ResolvingUrlBuilder(urlTemplate, layers == null ? "".split(",") : layers.split(","), resolvers);
		}
		// Without parameters, {$s} selects a layer-rotating builder, then x/y/z and q presence
		// decide the rest; with no x, y or z only {$q} is replaced.
		if (hasLayers) {
			if (hasTxyz) {
				if (hasQuadKey) {
					return new QuadKeyLayerXyzUrlBuilder(urlTemplate, layers.split(","));
				}
		        return new LayerRotatingXyzUrlBuilder(urlTemplate, layers.split(","));
			}
		    return new LayerRotatingQuadKeyUrlBuilder(urlTemplate, layers.split(","));
			
		}
			if (hasTxyz) {
			 if (hasQuadKey) {
		            return new QuadKeyXyzUrlBuilder(urlTemplate);
		        }
		        return new XyzUrlBuilder(urlTemplate);
		        
		    }
		 return new QuadKeyOnlyUrlBuilder(urlTemplate);
		}

	// One quadkey digit per zoom level, built from the low bits of x and y.
	private static String toQuadKey(int tx, int ty, int level) {
		// Level 0 gives an empty key.
		char[] chars = new char[level];
		for (int i = level - 1; i >= 0; i--) {
			// Digits fill from the end: x=3, y=5, level 3 yields 3, then 1, then 2, giving "213".
			int quad = (tx % 2) | (ty % 2) << 1;
			chars[i] = quadKeyDigits[quad];
			tx >>= 1;
			ty >>= 1;
		}
		return new String(chars);
	}


}
