// Stand-in for JSR-184 (M3G) IndexBuffer: a renderer, not rebuilt.
package javax.microedition.m3g;

public abstract class IndexBuffer {
}
