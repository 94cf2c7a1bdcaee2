package layout;

/**
 * A possible position of a label.
 */
public interface CrossingSite {

  /** The label this position is for. */
  public CrossingItem getItem();

  /** The model parameter that describes this position. */
  public Object getParameter();
}
