// Stand-in for mapsforge 0.3's JobParameters (mapsforge-map 0.3 is not served on Maven Central): the render
// theme and the text scale of a render job.
package maprender;

public class RenderContext {
    public final ThemeInputProvider theme;
    public final float textScale;

    public RenderContext(ThemeInputProvider theme, float textScale) {
        this.theme = theme;
        this.textScale = textScale;
    }
}
