// Stand-in for JSR-184 (M3G) Appearance: a renderer, not rebuilt.
package javax.microedition.m3g;

public class Appearance {
    public void setCompositingMode(CompositingMode compositingMode) {
    }

    public void setTexture(int index, Texture2D texture) {
    }

    public void setPolygonMode(PolygonMode polygonMode) {
    }
}
