package mobi.alriro.ffplayerlib.core;

/**
 * Stand-in for the exporter over the hardware codec, which the JVM host lacks: it does the work of
 * its software twin.
 */
public class HardVideoExporter extends SoftVideoExporter {

    public HardVideoExporter(VideoProject project) {
        super(project);
    }
}
