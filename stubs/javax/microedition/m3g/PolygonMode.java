// Stand-in for JSR-184 (M3G) PolygonMode: a renderer, not rebuilt.
package javax.microedition.m3g;

public class PolygonMode {
    public static final int SHADE_FLAT = 164;

    public void setPerspectiveCorrectionEnable(boolean enable) {
    }

    public void setShading(int mode) {
    }
}
