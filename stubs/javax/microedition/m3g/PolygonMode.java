// Stand-in for JSR-184 (M3G) PolygonMode: a renderer, not rebuilt.
package javax.microedition.m3g;

public class PolygonMode {
    public void setPerspectiveCorrectionEnable(boolean enable) {
    }

    public void setShading(int mode) {
    }
}
