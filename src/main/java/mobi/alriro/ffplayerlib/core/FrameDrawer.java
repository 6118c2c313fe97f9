package mobi.alriro.ffplayerlib.core;

/**
 * Draws the project's frames.
 */
public interface FrameDrawer {
    void releaseEffectHandler();
}
