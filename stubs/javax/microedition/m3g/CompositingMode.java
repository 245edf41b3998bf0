// Stand-in for JSR-184 (M3G) CompositingMode: a renderer, not rebuilt.
package javax.microedition.m3g;

public class CompositingMode {
    public void setBlending(int mode) {
    }
}
