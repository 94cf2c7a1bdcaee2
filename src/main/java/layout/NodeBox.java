package layout;

/**
 * The mutable bounds of a node.
 */
public interface NodeBox {

  public double getX();

  public double getY();

  public double getWidth();

  public double getHeight();

  public void setLocation(double x, double y);

  public void setSize(double width, double height);
}
