// Stand-in for JSR-184 (M3G) Background: a renderer, not rebuilt; Graphics3D.clear paints its colour.
package javax.microedition.m3g;

public class Background {
    public static final int BORDER = 32;
    public static final int REPEAT = 33;

    int color;

    public void setImage(Image2D image) {
    }

    public void setImageMode(int modeX, int modeY) {
    }

    public void setColor(int argb) {
        this.color = argb;
    }

    public void setCrop(int cropX, int cropY, int width, int height) {
    }
}
