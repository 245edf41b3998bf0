// Stand-in for JSR-184 (M3G) Mesh: a renderer, not rebuilt; it keeps its one appearance.
package javax.microedition.m3g;

public class Mesh extends Node {
    private Appearance appearance;

    public Mesh(VertexBuffer vertices, IndexBuffer triangles, Appearance appearance) {
        this.appearance = appearance;
    }

    public void setAppearance(int index, Appearance appearance) {
        this.appearance = appearance;
    }

    public Appearance getAppearance(int index) {
        return appearance;
    }
}
