// Stand-in for JSR-184 (M3G) Texture2D: a renderer, not rebuilt.
package javax.microedition.m3g;

public class Texture2D {
    public Texture2D(Image2D image) {
    }
}
