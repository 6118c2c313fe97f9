/*
 * A BitmapResource that also carries a text label.
 */
package mobi.alriro.ffplayerlib.resource;

public class FileResource extends BitmapResource {
	private String label;

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}
}
