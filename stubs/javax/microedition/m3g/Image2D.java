// Stand-in for JSR-184 (M3G) Image2D: a renderer, not rebuilt.
package javax.microedition.m3g;

public class Image2D {
    public static final int RGB = 99;
    public static final int RGBA = 100;

    public Image2D(int format, Object image) {
    }
}
