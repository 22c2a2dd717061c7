/*
 * Fetches a WMS GetCapabilities document and turns it into a WmsServiceEntry holding a tree of
 * WmsLayer nodes. fetchCapabilities builds the request URL, downloads the body and hands it to
 * parseCapabilities, which reads the service title, a PNG or JPEG format and the GetMap base URL,
 * then walks the first top-level Layer through parseLayer. propagateDefaults then pushes the
 * service format and each parent's coordinate code and format down the tree, and layerNames lists
 * the usable leaves.
 */
package unnamed;

import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class CapabilitiesParser {

	public static String[] layerNames(MapSourceRegistry.WmsServiceEntry source, boolean useTitles) {
		ArrayList<String> result = collectLayerNames(source.layer, new ArrayList<String>(), useTitles);
		return (String[]) result.toArray(new String[0]);
	}

	private static ArrayList<String> collectLayerNames(MapSourceRegistry.WmsServiceEntry.WmsLayer layer,
			ArrayList<String> found, boolean useTitles) {
		if (layer != null) {
			// Only leaves are listed; a layer with sub-layers contributes its children, never
			// itself. A leaf needs a name, a format in description and a coordinate code in url.
			if (layer.subLayers != null) {
				for (MapSourceRegistry.WmsServiceEntry.WmsLayer child : layer.subLayers) {
					collectLayerNames(child, found, useTitles);
				}
			} else if ((layer.description != null) && (layer.url != null) && (layer.name != null)) {
				// parseLayer already replaced a missing or empty title with the name.
				found.add(useTitles ? layer.title : layer.name);
			}
		}
		return found;
	}

	private static void propagateDefaults(MapSourceRegistry.WmsServiceEntry source) {
		if (source.layer != null) {
			if (source.format != null) {
				// The service-wide format chosen in parseCapabilities overrides whatever the root
				// layer read from its own Format elements.
				source.layer.description = source.format;
			}
			if (source.layer.subLayers != null) {
				for (MapSourceRegistry.WmsServiceEntry.WmsLayer child : source.layer.subLayers) {
					applyInherited(child, source.layer.url, source.layer.description);
				}
			}
		}
	}

	private static void applyInherited(MapSourceRegistry.WmsServiceEntry.WmsLayer layer, String parentUrl,
			String parentDesc) {
		// A parent's non-null value overwrites the child's own, so a child that read a UTM code
		// gets EPSG:4326 if its parent had that; a null parent value leaves the child's value. The
		// child's resulting values then pass to its own children.
		if (parentUrl != null) {
			layer.url = parentUrl;
		}
		if (parentDesc != null) {
			layer.description = parentDesc;
		}
		if (layer.subLayers != null) {
			for (MapSourceRegistry.WmsServiceEntry.WmsLayer child : layer.subLayers) {
				applyInherited(child, layer.url, layer.description);
			}
		}
	}

	public static MapSourceRegistry.WmsServiceEntry fetchCapabilities(String endpointUrl, String username,
			String password) throws Exception {
		// Example: "x/wms" becomes "x/wms?service=WMS&request=GetCapabilities", "x/wms?map=a" gets
		// "&" first, and one already ending in ? or & gets nothing added.
		if (!endpointUrl.contains("?")) {
			endpointUrl += "?";
		} else if ((!endpointUrl.endsWith("&")) && (!endpointUrl.endsWith("?"))) {
			endpointUrl += "&";
		}
		endpointUrl += "service=WMS&request=GetCapabilities";

		// Credentials are sent only when both username and password are given.
		HttpEntity entity = HttpClientFactory.createClient(
				endpointUrl,
				(username != null) && (password != null) ? new UsernamePasswordCredentials(username, password) : null,
				12000).execute(new HttpGet(ServerAddress.url(endpointUrl))).getEntity();
		if (entity == null) {
			throw new Exception();
		}
		MapSourceRegistry.WmsServiceEntry result;
		InputStream content = entity.getContent();
		try {
			result = parseCapabilities(content, null);
		} finally {
			content.close();
		}
		propagateDefaults(result);
		return result;
	}

	private static MapSourceRegistry.WmsServiceEntry parseCapabilities(InputStream input, String serviceUrl)
			throws Exception {
		MapSourceRegistry.WmsServiceEntry result = new MapSourceRegistry.WmsServiceEntry();

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		// the document comes from a remote server: do not resolve external entities
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException ignored) {
			// parser does not support these features
		}
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document document = builder.parse(input);

		Element root = document.getDocumentElement();
		if (root == null) {
			throw new Exception();
		}
		String rootName = root.getLocalName();
		if (!rootName.contains("Capabilities")) {
			throw new Exception();
		}

		Element service = (Element) document.getElementsByTagName("Service").item(0);
		Element serviceTitle = (Element) service.getElementsByTagName("Title").item(0);
		result.name = ((Text) serviceTitle.getFirstChild()).getNodeValue();

		Element capability = (Element) document.getElementsByTagName("GetMap").item(0);
		if (capability == null) {
			throw new Exception();
		}

		NodeList formats = capability.getElementsByTagName("Format");
		int total = formats.getLength();
		for (int i = 0; i < total; i++) {
			// PNG wins: the loop stops at the first format containing png, while a jpeg match is
			// recorded and the search goes on. Formats image/jpeg then image/png give image/png.
			String formatValue = ((Text) ((Element) formats.item(i)).getFirstChild()).getNodeValue();
			if (formatValue.contains("png")) {
				result.format = "image/png";
				break;
			}
			if (formatValue.contains("jpeg")) {
				result.format = "image/jpeg";
			}
		}
		if (result.format == null) {
			throw new Exception();
		}

		Element httpGet = (Element) capability.getElementsByTagNameNS("*", "Get").item(0);
		if (httpGet == null) {
			throw new Exception();
		}
		Element onlineResource = (Element) httpGet.getElementsByTagNameNS("*", "OnlineResource").item(0);
		if (onlineResource == null) {
			throw new Exception();
		}
		// Base URL is the xlink:href of the first OnlineResource under the first Get element; it
		// gets the same ? or & ending as the request URL so parameters can be appended.
		result.url = onlineResource.getAttribute("xlink:href");

		if (!result.url.contains("?")) {
			result.url += "?";
		} else if ((!result.url.endsWith("&")) && (!result.url.endsWith("?"))) {
			result.url += "&";
		}

		Node capRoot = document.getElementsByTagName("Capability").item(0);
		NodeList capChildren = capRoot.getChildNodes();
		int capSize = capChildren.getLength();

		for (int i = 0; i < capSize; i++) {
			Node node = capChildren.item(i);
			// Only the first Layer that is a direct child of Capability is parsed; with none,
			// layer stays null and layerNames returns an empty array.
			if ((node instanceof Element) && (node.getLocalName().equals("Layer"))) {
				result.layer = result.new WmsLayer();
				parseLayer((Element) node, result, result.layer);
				return result;
			}
		}

		return result;
	}

	private static void parseLayer(Element source, MapSourceRegistry.WmsServiceEntry context,
			MapSourceRegistry.WmsServiceEntry.WmsLayer layer) {
		NodeList children = source.getChildNodes();
		int count = children.getLength();

		for (int i = 0; i < count; i++) {
			Node child = children.item(i);
			if ((child instanceof Element)) {
				String tag = child.getLocalName();
				if (tag.equals("Layer")) {
					if (layer.subLayers == null) {
						layer.subLayers = new ArrayList<MapSourceRegistry.WmsServiceEntry.WmsLayer>();
					}
					MapSourceRegistry.WmsServiceEntry.WmsLayer subLayer = context.new WmsLayer();
					layer.subLayers.add(subLayer);
					parseLayer((Element) child, context, subLayer);
				} else if (tag.equals("Name")) {
					layer.name = ((Text) child.getFirstChild()).getNodeValue();
				} else if (layer.url != null || !tag.equals("SRS")&& !tag.equals("CRS") || !child.hasChildNodes()) {
					if (tag.equals("Title")) {
						if (child.hasChildNodes()) {
							layer.title = ((Text) child.getFirstChild()).getNodeValue();
						}
					} else if ((tag.equals("Format")) && ((layer.description == null) || (!layer.description.contains("png")))) {
						String mimeType = ((Text) child.getFirstChild()).getNodeValue();
						if (mimeType.contains("png")) {
							layer.description = mimeType;
						} else if (mimeType.contains("jpeg")) {
							layer.description = mimeType;
						}
					}
				} else {
					layer.url = ((Text) child.getFirstChild()).getNodeValue();
					// EPSG:4326 anywhere in the text wins outright. Otherwise the space-separated
					// codes are tried in order and the first one parseUtmZone accepts is kept;
					// with none, url stays null so a later SRS/CRS element is tried. Each accepted
					// code also overwrites the service-wide coordinateSystem, so the last layer
					// parsed decides it.
					if (!layer.url.contains("EPSG:4326")) {
						String[] parts = layer.url.split(" ");
						layer.url = null;
						for (int j = 0; j < parts.length; j++) {
							if (MapSourceRegistry.WmsServiceEntry.parseUtmZone(parts[j]) != null) {
								layer.url = parts[j];
								context.coordinateSystem = parts[j];
								break;
							}
						}
						continue;
					}
					layer.url = "EPSG:4326";
					context.coordinateSystem = "EPSG:4326";
				}
			}
		}

		if ((layer.title == null) || (layer.title.length() == 0)) {
			layer.title = layer.name;
		}
	}
}
