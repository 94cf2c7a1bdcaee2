package A.I;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;

/**
 * Stand-in for the obfuscated commercial graph library's background renderer (A.I.mB): a colour and
 * an optional image drawn behind the graph. A(byte) picks the image mode: 0 stretched over the view,
 * 1 tiled, 3 centred, 5 fixed to the map (moves and scales with it), anything else at the top left.
 */
public class mB {
	private final S view;
	private Color color = Color.WHITE;
	private Image image;
	private byte mode = 4;

	public mB(S view) {
		this.view = view;
	}

	public void A(Color color) {
		this.color = color;
	}

	public void A(Image image) {
		this.image = image;
	}

	public void A(byte mode) {
		this.mode = mode;
	}

	/** Paints in view (pixel) coordinates. */
	public void paint(Graphics2D g, S target) {
		int w = target.getWidth(), h = target.getHeight();
		if (color != null) {
			g.setColor(color);
			g.fillRect(0, 0, w, h);
		}
		if (image == null) {
			return;
		}
		int iw = image.getWidth(null), ih = image.getHeight(null);
		if (iw <= 0 || ih <= 0) {
			return;
		}
		switch (mode) {
		case 0:
			g.drawImage(image, 0, 0, w, h, null);
			break;
		case 1:
			for (int x = 0; x < w; x += iw) {
				for (int y = 0; y < h; y += ih) {
					g.drawImage(image, x, y, null);
				}
			}
			break;
		case 3:
			g.drawImage(image, (w - iw) / 2, (h - ih) / 2, null);
			break;
		case 5:
			double z = target.getZoom();
			g.drawImage(image, target.toViewCoordX(0), target.toViewCoordY(0), (int) (iw * z), (int) (ih * z), null);
			break;
		default:
			g.drawImage(image, 0, 0, null);
		}
	}
}
