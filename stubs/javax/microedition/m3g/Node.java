// Stand-in for JSR-184 (M3G) Node, the type Graphics3D.render takes: a renderer, not rebuilt.
package javax.microedition.m3g;

public abstract class Node {
}
