// Stand-in for mapsforge 0.3's render theme source (JobTheme / XmlRenderTheme.getRenderThemeAsStream;
// mapsforge-map 0.3 is not served on Maven Central): where a renderer reads its XML render theme.
package maprender;

import java.io.FileNotFoundException;
import java.io.InputStream;

public interface ThemeInputProvider {
    InputStream openStream() throws FileNotFoundException;
}
