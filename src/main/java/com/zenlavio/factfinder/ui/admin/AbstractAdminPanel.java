package com.zenlavio.factfinder.ui.admin;

import com.zenlavio.factfinder.ui.admin.collectors.ManageCollectorsPanel;
import com.zenlavio.factfinder.ui.components.ColoredPanel;
import com.zenlavio.factfinder.ui.help.ContextualHelpButton;
import com.zenlavio.factfinder.ui.plaf.BlueFonts;
import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSeparator;

import net.miginfocom.swing.MigLayout;

/**
 * Abstract base class for Admin panels. AdminPanels should extend this.
 * 
 * The {@link #init()} method adds the heading and an empty content pane, which subclasses
 * fill through {@link #getContentPane()}.
 */
public abstract class AbstractAdminPanel extends ColoredPanel implements AdminPanel
{
 private static final String BLUE_DOT_ICON_PATH = "/com/zenlavio/factfinder/ui/resource/blue_dot_12x12.png";
 /**
  * The path is absolute, so the class used for the lookup only supplies the class loader.
  */
 private static final ImageIcon BLUE_DOT_ICON = new ImageIcon(ManageCollectorsPanel.class.getResource(BLUE_DOT_ICON_PATH));
 /**
  * Border width for the left, right and bottom edges; the top uses 15.
  */
 public static final int PANEL_INSET = 20;

 private AdminContext adminContext;
 protected AdminAction action;
 protected AdminAction categoryAction;
 private JComponent contentPane;
 private JLabel refreshLabel;

 /**
  * Constructor
  * 
  * @param adminContext context providing behaviors to the admin panel
  */
 public AbstractAdminPanel(AdminContext adminContext, AdminAction action, AdminAction categoryAction) {
  super(Color.WHITE);
  setAdminContext(adminContext);
  this.action = action;
  this.categoryAction = categoryAction;
 }

 /**
  * Performs the panel initialization.
  * 
  * @return the panel initialized
  */
 @Override
 public AdminPanel init() {
  // Subclasses call this first: refreshLabel and contentPane are created here, so
  // setRefreshVisible, setFlowYLayout and getContentPane throw a NullPointerException before it
  // runs.
  setLayout(new BorderLayout());
  setBorder(BorderFactory.createEmptyBorder(15, PANEL_INSET, PANEL_INSET, PANEL_INSET));

  ColoredPanel head = new ColoredPanel(Color.WHITE);
  head.setLayout(new MigLayout("fillx, gap 0 0, ins 0"));

  refreshLabel = new JLabel(BLUE_DOT_ICON);
  refreshLabel.setForeground(ZenlaVioColors.BLUE);
  refreshLabel.setVisible(false);
  // Absolutely positioned with its right edge at the heading's right edge and its top at 0, so it
  // takes no grid cell; hidden until setRefreshVisible(true).
  head.add(refreshLabel, "pos n 0 100% n");

  // getAction() must be non-null here; the heading shows the action's long label and small icon.
  JLabel headingLabel = new JLabel(getLabel(), getAction().getIcon(), JLabel.LEADING);
  headingLabel.setFont(BlueFonts.LARGE_THIN_HEADING_FONT);
  headingLabel.setForeground(ZenlaVioColors.DARK_BLUE);
  head.add(headingLabel, "wrap");

  JLabel subheadLabel = new JLabel(getSubheading());
  subheadLabel.setFont(BlueFonts.HEADING_FONT);
  subheadLabel.setForeground(ZenlaVioColors.DARK_GRAY_20);
  // With a help link, the subheading shares its row with a right-aligned help button that ends the
  // row; otherwise the subheading ends the row itself.
  if (getHelpLink() != null) {
   head.add(subheadLabel, "gapleft 1, gapbottom 5");
   ContextualHelpButton help = new ContextualHelpButton(getHelpLink(), true);
   head.add(help, "align right, wrap");
  } else {
   head.add(subheadLabel, "gapleft 1, gapbottom 5, wrap");
  }

  JSeparator separator = new JSeparator();
  // span 2 stretches the separator across both columns, which the help button row may create.
  head.add(separator, "growx, span 2, gapbottom 8");
  add(head, BorderLayout.NORTH);

  contentPane = new ColoredPanel(Color.WHITE);
  add(contentPane, BorderLayout.CENTER);
  // The new content pane starts with a vertical fill layout and no inset.
  setFlowYLayout(0);

  return this;
 }

 /**
  * Returns main menu action for the panel.
  */
 @Override
 public AdminAction getAction() {
  return action;
 }

 /**
  * Returns admin category action for the panel.
  */
 @Override
 public AdminAction getCategoryAction() {
  return categoryAction;
 }

 /**
  * Returns key for this panel (used internally, not displayed to user)
  * 
  * @see AdminAction#getKey()
  */
 @Override
 public String getKey() {
  // Key, tree label and label all delegate to action, so it must be non-null.
  return action.getKey();
 }

 /**
  * Returns short label for display in compressed navigation tree.
  * 
  * @see AdminAction#getTreeLabel()
  */
 @Override
 public String getTreeLabel() {
  return action.getTreeLabel();
 }

 /**
  * Returns full label for the main heading and breadcrumb
  */
 @Override
 public String getLabel() {
  return action.getLongLabel();
 }

 /**
  * Returns context help link. Override and return non-null to show help
  */
 public String getHelpLink() {
  return null;
 }

 /**
  * Changes "refreshing" notice visibility.
  */
 public void setRefreshVisible(boolean v) {
  refreshLabel.setVisible(v);
 }

 public void setFlowYLayout(int inset) {
  // The inset goes straight into the constraint string; 0 gives "flowy, fill, ins 0".
  getContentPane().setLayout(new MigLayout("flowy, fill, ins " + inset));
 }

 /**
  * The replacement is added without a constraint, which BorderLayout puts in CENTER, the region
  * init used; the layout from setFlowYLayout is not carried over.
  */
 public void setContentPane(JComponent content) {
  this.remove(contentPane);
  contentPane = content;
  this.add(contentPane);
 }

 public JComponent getContentPane() {
  return contentPane;
 }

 @Override
 public AdminContext getAdminContext() {
  return adminContext;
 }

 @Override
 public void setAdminContext(AdminContext adminContext) {
  this.adminContext = adminContext;
 }

 @Override
 public void dispose() {
  // Default does nothing. Override in panel for cleanup logic.
 }

 /**
  * Minimal panel with no category action; each refreshUI call appends another label.
  */
 public static class TestPanel extends AbstractAdminPanel
 {
  public TestPanel(AdminContext context, AdminAction action) {
   super(context, action, null);
  }

  @Override
  public AdminPanel init() {
   super.init();
   setFlowYLayout(0);
   JComponent panel = getContentPane();
   panel.add(new JLabel("this is a test"));
   return this;
  }

  @Override
  public String getName() {
   return "test";
  }

  @Override
  public String getSubheading() {
   return "subheading";
  }

  @Override
  public void refreshUI() {
   getContentPane().add(new JLabel("content"));
  }
 }

 public void panelChanging() {
  // Default does nothing.
 }
}
