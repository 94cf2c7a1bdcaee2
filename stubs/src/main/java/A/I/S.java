package A.I;

import A.A.H;
import A.A.Y;
import A.C.J;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import javax.swing.CellRendererPane;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Plain stand-in for the obfuscated commercial graph library's graph view (A.I.S): a Swing component
 * that shows a {@link QA} graph at a zoom factor around a movable view point, paints it through its
 * graph renderer (node realizers may paint Swing cells through {@link #paintCell}) and hands mouse
 * input to its edit modes. World point (wx, wy) shows at ((wx - viewX) * zoom, (wy - viewY) * zoom).
 * Swing widgets can be laid over the map on its glass pane. It is the project's app.graph.PreparedView
 * (a view that fits its graph and prints).
 */
public class S extends JComponent implements vA, A.C.I, app.graph.PreparedView {
	private static final long serialVersionUID = 1L;

	private final QA graph;
	private X renderer = new X();
	private double zoom = 1;
	private double viewX, viewY;
	private final CellRendererPane cellPane = new CellRendererPane();
	private RenderingHints renderingHints = new RenderingHints(null);
	private mB backgroundRenderer;
	private double paintDetailThreshold;
	private int verticalScrollBarPolicy, horizontalScrollBarPolicy;
	private final JPanel glassPane = new JPanel();

	public S(QA graph) {
		this.graph = graph;
		graph.addView(this);
		glassPane.setOpaque(false);
		add(glassPane);
		add(cellPane);
		setOpaque(true);
		setBackground(Color.WHITE);
		setAntialiasedPainting(false);
	}

	public QA getGraph2D() {
		return graph;
	}

	public void setGraph2DRenderer(X renderer) {
		this.renderer = renderer;
	}

	public X getGraph2DRenderer() {
		return renderer;
	}

	/** Lets the mode handle this view's mouse input. */
	public void addViewMode(rA mode) {
		mode.activate(this);
		addMouseListener(mode);
		addMouseMotionListener(mode);
	}

	/** Stops the mode from handling this view's mouse input. */
	public void removeViewMode(rA mode) {
		removeMouseListener(mode);
		removeMouseMotionListener(mode);
	}

	/** A transparent panel over the whole view for widgets shown on top of the map. */
	public JPanel getGlassPane() {
		return glassPane;
	}

	@Override
	public void doLayout() {
		glassPane.setBounds(0, 0, getWidth(), getHeight());
		glassPane.validate();
	}

	/** The view never shows scroll bars of its own; the policies are kept as settings. */
	public void setScrollBarPolicy(int vertical, int horizontal) {
		verticalScrollBarPolicy = vertical;
		horizontalScrollBarPolicy = horizontal;
	}

	public void setAntialiasedPainting(boolean on) {
		renderingHints.put(RenderingHints.KEY_ANTIALIASING,
			on ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF);
		renderingHints.put(RenderingHints.KEY_TEXT_ANTIALIASING,
			on ? RenderingHints.VALUE_TEXT_ANTIALIAS_ON : RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
	}

	public void setPaintDetailThreshold(double threshold) {
		paintDetailThreshold = threshold;
	}

	/** The component the graph is drawn on (this view); it fires "Zoom" property changes. */
	public JComponent getCanvasComponent() {
		return this;
	}

	public RenderingHints getRenderingHints() {
		return (RenderingHints) renderingHints.clone();
	}

	public void setRenderingHints(RenderingHints hints) {
		renderingHints = (RenderingHints) hints.clone();
		repaint();
	}

	public void setBackgroundRenderer(mB renderer) {
		backgroundRenderer = renderer;
		repaint();
	}

	public void setViewCursor(Cursor cursor) {
		setCursor(cursor);
	}

	// ---- coordinates

	public double getZoom() {
		return zoom;
	}

	/** Sets the zoom factor, keeping the centre in place. */
	public void setZoom(double newZoom) {
		if (newZoom <= 0 || Double.isNaN(newZoom) || Double.isInfinite(newZoom)) {
			return;
		}
		Point2D c = getCenter();
		double old = zoom;
		zoom = newZoom;
		setCenter(c.getX(), c.getY());
		if (old != newZoom) {
			firePropertyChange("Zoom", Double.valueOf(old), Double.valueOf(newZoom));
		}
	}

	/** The world point at the top-left corner of the view. */
	public Point2D getViewPoint2D() {
		return new Point2D.Double(viewX, viewY);
	}

	public void setViewPoint2D(double x, double y) {
		viewX = x;
		viewY = y;
		repaint();
	}

	/** The world point at the middle of the view. */
	public Point2D getCenter() {
		return new Point2D.Double(viewX + getWidth() / (2 * zoom), viewY + getHeight() / (2 * zoom));
	}

	public void setCenter(double x, double y) {
		setViewPoint2D(x - getWidth() / (2 * zoom), y - getHeight() / (2 * zoom));
	}

	public double toWorldCoordX(int x) {
		return viewX + x / zoom;
	}

	public double toWorldCoordY(int y) {
		return viewY + y / zoom;
	}

	public int toViewCoordX(double x) {
		return (int) Math.round((x - viewX) * zoom);
	}

	public int toViewCoordY(double y) {
		return (int) Math.round((y - viewY) * zoom);
	}

	/** The size of the visible area in pixels. */
	public Dimension getViewSize() {
		return new Dimension(getWidth(), getHeight());
	}

	/** Shows the given world point in the middle at the given zoom (the stand-in does not animate). */
	public void focusView(double newZoom, Point2D center, boolean animated) {
		setZoom(newZoom);
		setCenter(center.getX(), center.getY());
	}

	/** The world bounds of all nodes and bends. */
	public Rectangle calculateContentBounds() {
		Rectangle2D r = null;
		for (Y n : graph.ê()) {
			$A nr = graph.f(n);
			Rectangle2D b = new Rectangle2D.Double(nr.getX(), nr.getY(), nr.getWidth(), nr.getHeight());
			r = r == null ? b : r.createUnion(b);
		}
		for (H e : graph.Ú()) {
			o er = graph.X(e);
			for (int k = 0; k < er.bendCount(); k++) {
				GB b = er.getBend(k);
				if (r == null) {
					r = new Rectangle2D.Double(b.B(), b.E(), 0, 0);
				} else {
					r.add(b.B(), b.E());
				}
			}
		}
		return r == null ? new Rectangle(0, 0, 0, 0) : r.getBounds();
	}

	/** Zooms and moves so that the whole graph fits the view. */
	public void fitContent() {
		Rectangle r = calculateContentBounds();
		if (r.width > 0 && r.height > 0 && getWidth() > 0 && getHeight() > 0) {
			r.grow(15, 15); // a margin: the borders and shadows painted around the boxes stay in view
			setZoom(Math.min(getWidth() / (double) r.width, getHeight() / (double) r.height));
		}
		setCenter(r.getCenterX(), r.getCenterY());
	}

	// ---- painting

	public void updateView() {
		repaint();
	}

	public void animationPerformed(J event) {
		repaint();
	}

	/** Paints a Swing component as the cell of a node, at world coordinates. */
	public void paintCell(Graphics2D g, JComponent cell, double x, double y, double w, double h) {
		cellPane.paintComponent(g, cell, this, (int) Math.floor(x), (int) Math.floor(y),
			(int) Math.ceil(w), (int) Math.ceil(h), true);
	}

	@Override
	protected void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g.create();
		try {
			g2.addRenderingHints(renderingHints);
			if (isOpaque()) {
				g2.setColor(getBackground());
				g2.fillRect(0, 0, getWidth(), getHeight());
			}
			if (backgroundRenderer != null) {
				backgroundRenderer.paint(g2, this);
			}
			g2.scale(zoom, zoom);
			g2.translate(-viewX, -viewY);
			S previous = graph.paintingView;
			graph.paintingView = this;
			try {
				renderer.paint(g2, graph);
			} finally {
				graph.paintingView = previous;
			}
		} finally {
			g2.dispose();
		}
	}
}
