// Stand-in for JSR-184 (M3G) CompositingMode: a renderer, not rebuilt.
package javax.microedition.m3g;

public class CompositingMode {
    public static final int ALPHA = 64;
    public static final int REPLACE = 68;

    public void setBlending(int mode) {
    }
}
