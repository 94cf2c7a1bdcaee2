package com.zenlavio.factfinder.ui.components;

import com.zenlavio.factfinder.ui.admin.AdminCategoryAction;
import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;
import com.zenlavio.ms.server.Globals;

import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DirectColorModel;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.MouseInputAdapter;
import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.SystemUtils;
import org.jdesktop.swingx.graphics.BlendComposite;

/**
 * A tree that paints its selected and rollover rows itself as rounded
 * rectangles instead of the default selection paint. Wide selection is turned
 * on, so a row reacts to the mouse across the full width of the tree.
 */
@SuppressWarnings("serial")
public class NavigationTree extends JTree {

    /**
     * Key whose global UIManager value updateUI switches off only while the UI delegate is
     * installed.
     */
    public static final String TREE_PAINT_LINES_PROPERTY = "Tree.paintLines";

    public static final String SYNTHETICA_TREE_LINE_TYPE_PROPERTY = "Synthetica.tree.line.type";

    /**
     * When true, row and path bounds are stretched to x 0 and the full tree width for hit testing,
     * repainting and row painting.
     */
    private boolean wideSelection = true;

    /**
     * -1 means no rollover row, and every rollover repaint checks for it first.
     */
    private int rolloverRowIndex = -1;

    /**
     * Last mouse point inside a row, read by isIconRollover; null once the mouse leaves the tree.
     */
    private Point mousePosition = null;

    public NavigationTree() {
        initComponents();
    }

    public NavigationTree(TreeNode root) {
        super(root);
        initComponents();
    }

    public NavigationTree(Object[] value) {
        super(value);
        initComponents();
    }

    public NavigationTree(Vector<?> value) {
        super(value);
        initComponents();
    }

    public NavigationTree(Hashtable<?, ?> value) {
        super(value);
        initComponents();
    }

    public NavigationTree(TreeNode root, boolean asksAllowsChildren) {
        super(root, asksAllowsChildren);
        initComponents();
    }

    public NavigationTree(TreeModel newModel) {
        super(newModel);
        initComponents();
    }

    /**
     * Overridden to toggle the tree default line-drawing thing from on to off.
     */
    @Override
    public void updateUI() {

        // determine whether the tree lines are turned on
        boolean paintLines = UIManager.getBoolean(TREE_PAINT_LINES_PROPERTY);

        // turn off the tree lines before calling super.updateUI();
        UIManager.put(TREE_PAINT_LINES_PROPERTY, Boolean.FALSE);

        // same thing for Synthetica tree lines
        String syntheticaType = UIManager.getString(SYNTHETICA_TREE_LINE_TYPE_PROPERTY);
        // The JTree constructor runs updateUI before initComponents, and it runs again on
        // look-and-feel changes. Because UIManager defaults are global, they are overridden only
        // around super.updateUI.
        UIManager.put(SYNTHETICA_TREE_LINE_TYPE_PROPERTY, "NONE");

        // call super.updateUI()
        super.updateUI();

        // restore default properites
        UIManager.put(TREE_PAINT_LINES_PROPERTY, paintLines);
        // Restores the previous values so other trees keep their lines. An unset paint-lines key
        // comes back as FALSE, and a null line type removes that key.
        UIManager.put(SYNTHETICA_TREE_LINE_TYPE_PROPERTY, syntheticaType);

    }

    /**
     * Shared setup, run by every constructor after the JTree constructor.
     */
    protected void initComponents() {

        // only one tree selection is allowed at a time
        getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);

        // the root is not visible
        setRootVisible(false);
        setShowsRootHandles(false);

        // the rows should be a little taller than the default
        setRowHeight(24);

        // a very light gray background
        setBackground(ZenlaVioColors.LIGHT_GRAY_F0);

        // an empty border around the tree
        setBorder(new EmptyBorder(10, 10, 10, 10));

        // apply the navigation renderer
        setCellRenderer(new NavigationTreeNodeRenderer());

        // tracks the mouse for rollover painting and wide selection presses
        MouseInputAdapter mouseAdapter = new MouseInputAdapter() {

            // Dropping the saved position stops icon rollover, and the old rollover row is
            // repainted without its highlight.
            @Override
            public void mouseExited(MouseEvent e) {

                // clear out the stored mouse position
                mousePosition = null;

                // clear any saved rollover row and repaint it
                int oldRolloverRowIndex = rolloverRowIndex;
                rolloverRowIndex = -1;
                if (oldRolloverRowIndex != -1) {
                    repaint(getRowBoundsInternal(oldRolloverRowIndex));

                }
            }

            @Override
            public void mousePressed(MouseEvent e) {
                NavigationTree.this.mousePressed(e);
            }

            @Override
            public void mouseMoved(MouseEvent e) {

                // check if the mouse is over a row
                int row = rowAtPoint(e.getPoint());

                // handle locations that are in a row
                if (row != -1) {

                    // row height for repainting the area around the mouse
                    int rh = getRowBoundsInternal(row).height;

                    // clear previous mouse position
                    if (mousePosition != null) {
                        // Repaints a square two row heights wide centred on the old point, so
                        // rollover icons drawn via isIconRollover are cleared. With rh 24 and a
                        // point at (100, 50), the area is (76, 26, 48, 48).
                        repaint(new Rectangle(mousePosition.x - rh, mousePosition.y - rh, 2 * rh, 2 * rh));
                    }

                    // set and save mouse position
                    mousePosition = e.getPoint();

                    // paint new mouse position
                    if (mousePosition != null) {
                        repaint(new Rectangle(mousePosition.x - rh, mousePosition.y - rh, 2 * rh, 2 * rh));
                    }

                    // has the rollover row changed?
                    if (rolloverRowIndex != row) {
                        // which row was the last rollover
                        int oldRolloverRowIndex = rolloverRowIndex;

                        // save this row as the rollover row
                        rolloverRowIndex = row;

                        // repaint the old and new rows to swap the rollover
                        if (oldRolloverRowIndex != -1) {
                            repaint(getRowBoundsInternal(oldRolloverRowIndex));
                        }
                        repaint(getRowBoundsInternal(row));

                    }

                    // we're not inside any row
                } else {

                    // we need the row bounds to repaint
                    int oldRolloverRowIndex = rolloverRowIndex;

                    // clear any rollover row
                    rolloverRowIndex = -1;

                    // repaint the previous rollover row, if there was one
                    if (oldRolloverRowIndex != -1) {
                        repaint(getRowBoundsInternal(oldRolloverRowIndex));
                    }
                }

            }

        };

        // add the mouse adapter both as a mouse listener
        // and a mouse motion listener
        addMouseMotionListener(mouseAdapter);
        // One adapter is registered as both listeners, so moves, exits and presses share the same
        // rollover and position state.
        addMouseListener(mouseAdapter);

        // repaint the selections when the focus changes
        addFocusListener(new FocusListener() {

            @Override
            public void focusGained(FocusEvent e) {
                repaintSelections(NavigationTree.this);
            }

            @Override
            public void focusLost(FocusEvent e) {
                repaintSelections(NavigationTree.this);
            }
        });
    }

    /**
     * True when the saved mouse position lies in the box, with both edges inclusive. With x 10 and
     * width 16, x values 10 through 26 match. Always false when no position is saved.
     */
    public boolean isIconRollover(int x, int y, int width, int height) {
        Point savedMousePosition = getSavedMousePosition();
        if (savedMousePosition != null) {
            if ((savedMousePosition.x >= x && (savedMousePosition.x <= (x + width)))
                    && (savedMousePosition.y >= y && (savedMousePosition.y <= (y + height)))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the path to the given location, or null if the location is outside
     * the bounds of the rows that have content.
     */
    private TreePath getPathForLocationInternal(int x, int y) {
        // getClosestPathForLocation returns the nearest row even for points past the last row. The
        // half-open bounds check turns those points into null.
        TreePath closestPath = getClosestPathForLocation(x, y);
        if (closestPath != null) {
            Rectangle bounds = getPathBoundsInternal(closestPath);
            if (bounds != null && x >= bounds.x && x < bounds.x + bounds.width && y >= bounds.y
                    && y < bounds.y + bounds.height) {
                return closestPath;
            }
        }
        return null;
    }

    /**
     * Returns the row index of the given location, or -1 if the row does not
     * exist.
     */
    private int getRowForLocationInternal(int x, int y) {
        TreePath row = getPathForLocationInternal(x, y);
        // A null path, for a point outside every row, yields -1.
        return getRowForPath(row);
    }

    private Rectangle getPathBoundsInternal(TreePath path) {
        // Widened the same way as getRowBoundsInternal, so hit testing and painting agree on the
        // row area.
        Rectangle bounds = super.getPathBounds(path);
        if (bounds != null && wideSelection) {
            bounds.x = 0;
            bounds.width = getWidth();
        }
        return bounds;
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        // Rows are painted after super so the rounded rectangles lie over the rendered cells, with
        // the rollover first and the selection on top.
        super.paintComponent(graphics);

        // paint any rollover
        if (rolloverRowIndex != -1) {
            paintRolloverRow(graphics, NavigationTree.this, rolloverRowIndex);
        }

        // paint any selections
        int[] selectedRows = getSelectedRows();
        if (selectedRows != null) {
            for (int selectedRow : selectedRows) {
                paintSelectedRow(graphics, NavigationTree.this, selectedRow);
            }
        }

    }

    /**
     * Returns the row bounds, widened when wide selection is on, or an empty
     * rectangle for rows that are not there.
     */
    private Rectangle getRowBoundsInternal(int row) {
        // Never returns null, so callers may change fields or repaint without a check. The empty
        // rectangle repaints nothing.
        Rectangle bounds = getRowBounds(row);
        if (bounds != null) {
            if (wideSelection) {
                bounds.x = 0;
                bounds.width = getWidth();
            }
            return bounds;
        } else {
            return new Rectangle(0, 0, 0, 0);
        }
    }

    /**
     * Overridden to return false.
     */
    @Override
    public boolean isRowSelected(int row) {
        // Reports every row as unselected to anything asking through this method. The real
        // selection is read from getSelectionRows and painted by paintSelectedRow. Use
        // isRowSelectedOriginal for the actual state.
        return false;
    }

    /**
     * Preserves the default setting for row selection.
     */
    public boolean isRowSelectedOriginal(int row) {
        return super.isRowSelected(row);
    }

    public int getNavigationRolloverRow() {
        return getRolloverRow();
    }

    /**
     * Does nothing when the row is unchanged. Repaints use unwidened getRowBounds, and rows
     * without bounds are skipped.
     */
    public void setNavigationRolloverRow(int rolledOverRowIndex) {

        // do not do anything if the rollover row and the
        // row number passed in suggest nothing really happened
        int oldRowIndex = getRolloverRow();
        if (oldRowIndex != rolledOverRowIndex) {

            // set the new rolled over row
            setRolloverRow(rolledOverRowIndex);

            // repaint old rollover
            Rectangle r = getRowBounds(oldRowIndex);
            if (r != null) {
                repaint(r);
            }

            // repaint new rollover
            r = getRowBounds(rolledOverRowIndex);
            if (r != null) {
                repaint(r);
            }
        }
    }

    protected void paintSelectedRow(Graphics graphics, JComponent component, int row) {
        boolean isCategory = false;
        // isCategory is passed as paintRow's selection flag. Selected category rows get the white
        // fill and LIGHT_BLUE_GRAY outline, other selected rows the BLUE_BG_SELECTION fill.
        if (ArrayUtils.contains(((NavigationTree) component).getSelectedRows(), row)) {
            Object lastPathComponent = ((NavigationTree) component).getPathForRow(row).getLastPathComponent();
            if (lastPathComponent instanceof DefaultMutableTreeNode) {
                Object treeUserObject = ((DefaultMutableTreeNode) lastPathComponent).getUserObject();
                if (treeUserObject instanceof AdminCategoryAction) {
                    isCategory = true;
                }
            }
        }

        Rectangle rectangle = getRowBoundsInternal(row);
        // drawRoundRect covers width + 1 by height + 1 pixels, so shrinking by one keeps the
        // outline inside the row. A 300 by 24 row at y 48 is outlined over x 0 to 299 and y 48 to
        // 71.
        rectangle.width--;
        rectangle.height--;
        paintRow(graphics, row, rectangle, isCategory, false);
    }

    protected void paintRolloverRow(Graphics graphics, JComponent component, int row) {
        Rectangle rectangle = getRowBoundsInternal(row);
        if (rectangle == null)
            return;
        rectangle.width--;
        rectangle.height--;
        paintRow(graphics, row, rectangle, false, true);
    }

    /**
     * Static and null until the first paint, so the choice is made once for all NavigationTree
     * instances, from the device of the first Graphics used.
     */
    private static Boolean validColorModelForBlend = null;

    private void paintRow(Graphics graphics, int row, Rectangle rect, boolean selection, boolean rollover) {

        Graphics2D g2d = (Graphics2D) graphics;
        Object oldAA = g2d.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        int arcWidth = 5, arcHeight = 5;

        // save the existing composite
        Composite oldComposite = g2d.getComposite();

        // check once whether the Multiply blend can be used with the device color model
        if (validColorModelForBlend == null) {
            ColorModel colorModel = g2d.getDeviceConfiguration().getColorModel();
            // Multiply is used only on Windows with an int RGB device model. Elsewhere rows are
            // drawn with plain alpha over the current composite.
            validColorModelForBlend = SystemUtils.IS_OS_WINDOWS && isRgbColorModel(colorModel);
            if (!validColorModelForBlend) {
                // Logged only once, because the flag is set from then on.
                Globals.Log.info("invalid color model for accordion tree composite operation: " + colorModel.toString());
            }
        }

        // colors
        Color fill, outline;
        // Alphas passed to createColor. On the Multiply path, rollover uses fill 20 and outline
        // 96, otherwise 40 and 128. On the other path, rollover uses 16 and 64, otherwise 32 and
        // 192.
        int fillAlpha, outlineAlpha;

        if (validColorModelForBlend) {
            // Blend Multiply turned on
            g2d.setComposite(BlendComposite.Multiply);

            // alpha
            fillAlpha = rollover ? 20 : 40;
            outlineAlpha = rollover ? 96 : 128;

            // color vars
            Color fillDefault = ZenlaVioColors.BLUE_BG_SELECTION;
            Color outlineDefault = ZenlaVioColors.BLUE_BORDER;
            Color fillRollover = ZenlaVioColors.BLUE_BG_LIGHTER;
            Color outlineRollover = ZenlaVioColors.BLUE_BG_LIGHTER;
            Color fillSelection = ZenlaVioColors.WHITE;
            Color outlineSelection = ZenlaVioColors.LIGHT_BLUE_GRAY;

            // switch between color options
            if (rollover) {
                fill = fillRollover;
                outline = outlineRollover;
            } else {
                fill = selection ? fillSelection : fillDefault;
                outline = selection ? outlineSelection : outlineDefault;
            }

        } else {
            // composite mode Src Over
            // alpha
            fillAlpha = rollover ? 16 : 32;
            outlineAlpha = rollover ? 64 : 192;

            // color vars
            Color fillDefault = ZenlaVioColors.BLUE_BG_SELECTION;
            Color outlineDefault = ZenlaVioColors.LIGHT_BLUE;
            Color fillRollover = ZenlaVioColors.BLUE_BG_SELECTION;
            Color outlineRollover = ZenlaVioColors.LIGHT_BLUE;
            Color fillSelection = ZenlaVioColors.WHITE;
            Color outlineSelection = ZenlaVioColors.LIGHT_BLUE_GRAY;

            // switch between color options
            if (rollover) {
                fill = fillRollover;
                outline = outlineRollover;
            } else {
                fill = selection ? fillSelection : fillDefault;
                outline = selection ? outlineSelection : outlineDefault;
            }

        }

        // paint
        g2d.setColor(ZenlaVioColors.createColor(fill, fillAlpha));
        g2d.fillRoundRect(rect.x, rect.y, rect.width, rect.height, arcWidth, arcHeight);
        g2d.setColor(ZenlaVioColors.createColor(outline, outlineAlpha));
        g2d.drawRoundRect(rect.x, rect.y, rect.width, rect.height, arcWidth, arcHeight);

        // restore the existing composite
        g2d.setComposite(oldComposite);
        // The Graphics is shared with later painting, so the composite and antialias hint are put
        // back.
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldAA);

    }

    /**
     * Accepts only an int-backed DirectColorModel with the RGB masks checked below. An alpha
     * component, if any, must sit in the top byte.
     */
    protected static boolean isRgbColorModel(ColorModel colorModel) {

        // an int based direct color model with RGB masks
        // 0x00ff0000, 0x0000ff00, 0x000000ff and no alpha or alpha mask 0xff000000
        if (colorModel instanceof DirectColorModel) {
            if (colorModel.getTransferType() == DataBuffer.TYPE_INT) {
                DirectColorModel dcm = (DirectColorModel) colorModel;
                return dcm.getRedMask() == 0x00ff0000 && dcm.getGreenMask() == 0x0000ff00
                        && dcm.getBlueMask() == 0x000000ff
                        && (dcm.getNumComponents() == 3 || dcm.getAlphaMask() == 0xff000000);
            }
        }
        return false;
    }

    /**
     * Repaints the selections and the rollover row, used when the tree loses or
     * receives focus.
     */
    public void repaintSelections(JComponent component) {
        // repaint any selections
        int[] selectedRows = getSelectedRows();
        if (selectedRows != null) {
            for (int selectedRow : selectedRows) {
                Rectangle r = getRowBoundsInternal(selectedRow);
                // Width comes from the component passed in, not from this tree.
                r.x = 0;
                r.width = component.getWidth();
                component.repaint(r);

            }
        }

        // repaint any rollover
        if (rolloverRowIndex != -1) {
            component.repaint(getRowBoundsInternal(rolloverRowIndex));
        }
    }

    public int getRolloverRow() {
        return rolloverRowIndex;
    }

    public void setRolloverRow(int rolledOverRowIndex) {
        this.rolloverRowIndex = rolledOverRowIndex;
    }

    /**
     * Returns the stored Point itself, so changing it changes the tree's rollover state.
     */
    public Point getSavedMousePosition() {
        return mousePosition;
    }

    /**
     * The point must not be null. Thanks to the widened bounds, any x across the tree width hits
     * the row.
     */
    public int rowAtPoint(Point point) {
        return getRowForLocationInternal(point.x, point.y);
    }

    /**
     * Null or empty when nothing is selected; callers check for null.
     */
    public int[] getSelectedRows() {
        return getSelectionRows();
    }

    /**
     * Acts only with wide selection, and presses outside every row are ignored.
     */
    public void mousePressed(MouseEvent e) {
        if (wideSelection) {
            int rowAtPoint = rowAtPoint(e.getPoint());
            if (rowAtPoint < 0) {
                return;
            }

            Rectangle bounds = getRowBounds(rowAtPoint);
            TreePath pathForLocation = getClosestPathForLocation(e.getX(), e.getY());

            // accessing a method of the delegate display (non-public
            // method 'isLocationInExpandControl()') using reflection
            Object selectedNode = null;
            try {
                // isLocationInExpandControl is not public. Any failure, such as a non-Basic UI or
                // a missing or inaccessible method, is swallowed and leaves null, which counts as
                // not on the expand control.
                BasicTreeUI treeUI = (BasicTreeUI) this.getUI();
                Class<BasicTreeUI> klass = BasicTreeUI.class;
                Method method = klass.getDeclaredMethod("isLocationInExpandControl", TreePath.class, int.class,
                        int.class);
                method.setAccessible(true);
                selectedNode = method.invoke(treeUI, pathForLocation, e.getX(), e.getY());
            } catch (Exception ex) {
                // do nothing here
            }

            // presses on the expand control or inside the row bounds
            // are left to the default handling

            if (Boolean.TRUE.equals(selectedNode) || bounds.contains(e.getX(), e.getY())) {
                return;
            }

            // dispatch a mouse event inside the row bounds
            // and let super handle it
            dispatchEvent(new MouseEvent((Component) e.getSource(), e.getID(), e.getWhen(), e.getModifiers(),
                    bounds.x + bounds.width - 1, e.getY(), e.getClickCount(), e.isPopupTrigger(), e.getButton()));
        }
    }

}
