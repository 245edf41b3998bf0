// Stand-in for JSR-184 (M3G) VertexArray: a renderer, not rebuilt.
package javax.microedition.m3g;

public class VertexArray {
    public VertexArray(int numVertices, int numComponents, int componentSize) {
    }

    public void set(int firstVertex, int numVertices, short[] values) {
    }
}
