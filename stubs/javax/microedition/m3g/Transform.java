// Stand-in for JSR-184 (M3G) Transform: a renderer, not rebuilt; nothing reads the matrix back.
package javax.microedition.m3g;

public class Transform {
    public void set(float[] matrix) {
    }

    public void setIdentity() {
    }

    public void postTranslate(float tx, float ty, float tz) {
    }

    public void postRotate(float angle, float ax, float ay, float az) {
    }
}
