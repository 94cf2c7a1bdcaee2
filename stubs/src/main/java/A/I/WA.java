package A.I;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Stand-in for the obfuscated commercial graph library's overview (A.I.WA): a small component showing
 * the whole graph of a view with the view's visible part outlined. Client properties
 * "Overview.BorderColor" and "Overview.FogColor" set the outline and background colours; widgets
 * can be laid over it on its glass pane.
 */
public class WA extends JComponent {
	private static final long serialVersionUID = 1L;

	private final S view;
	private final JPanel glassPane = new JPanel();

	public WA(S view) {
		this.view = view;
		glassPane.setOpaque(false);
		add(glassPane);
		view.addPropertyChangeListener("Zoom", e -> repaint());
	}

	/** A transparent panel over the overview for widgets shown on top of it. */
	public JPanel getGlassPane() {
		return glassPane;
	}

	@Override
	public void doLayout() {
		glassPane.setBounds(0, 0, getWidth(), getHeight());
		glassPane.validate();
	}

	@Override
	protected void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g.create();
		try {
			Object fog = getClientProperty("Overview.FogColor");
			g2.setColor(fog instanceof Color ? (Color) fog : Color.LIGHT_GRAY);
			g2.fillRect(0, 0, getWidth(), getHeight());
			Rectangle content = view.calculateContentBounds();
			if (content.width <= 0 || content.height <= 0) {
				return;
			}
			double scale = Math.min(getWidth() / (double) content.width, getHeight() / (double) content.height);
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.scale(scale, scale);
			g2.translate(-content.x, -content.y);
			view.getGraph2DRenderer().paint(g2, view.getGraph2D());
			Object border = getClientProperty("Overview.BorderColor");
			g2.setColor(border instanceof Color ? (Color) border : Color.BLUE);
			double vx = view.toWorldCoordX(0), vy = view.toWorldCoordY(0);
			g2.draw(new java.awt.geom.Rectangle2D.Double(vx, vy,
				view.getWidth() / view.getZoom(), view.getHeight() / view.getZoom()));
		} finally {
			g2.dispose();
		}
	}
}
