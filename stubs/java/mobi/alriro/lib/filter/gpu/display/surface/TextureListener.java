package mobi.alriro.lib.filter.gpu.display.surface;

import android.graphics.SurfaceTexture;

/**
 * Stand-in for the OpenGL surface's callback: told the texture that video frames go to.
 */
public interface TextureListener {
    void onTextureCreated(int textureId, SurfaceTexture surfaceTexture);
}
