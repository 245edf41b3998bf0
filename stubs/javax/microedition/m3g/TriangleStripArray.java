// Stand-in for JSR-184 (M3G) TriangleStripArray: a renderer, not rebuilt.
package javax.microedition.m3g;

public class TriangleStripArray extends IndexBuffer {
    public TriangleStripArray(int[] indices, int[] stripLengths) {
    }
}
