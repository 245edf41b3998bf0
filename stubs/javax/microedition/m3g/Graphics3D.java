// Stand-in for JSR-184 (M3G) Graphics3D, which no registry serves: a renderer, not rebuilt.
// It binds the target, paints the background colour on clear and draws no meshes.
package javax.microedition.m3g;

import javax.microedition.lcdui.Graphics;

public class Graphics3D {
    private static Graphics3D instance;
    private Graphics target;

    public static Graphics3D getInstance() {
        if (instance == null) {
            instance = new Graphics3D();
        }
        return instance;
    }

    public void bindTarget(Object target, boolean depthBuffer, int hints) {
        this.target = (Graphics) target;
    }

    public void setCamera(Camera camera, Transform transform) {
    }

    public void clear(Background background) {
        target.setColor(background.color);
        target.fillRect(target.getClipX(), target.getClipY(), target.getClipWidth(), target.getClipHeight());
    }

    public void render(Node node, Transform transform) {
    }

    public void releaseTarget() {
        target = null;
    }
}
