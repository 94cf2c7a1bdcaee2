package layout;

/**
 * Edge label model with discrete positions: a candidate's parameter is an Integer flag; 1, 8 and
 * 64 lie near the source, 2, 16 and 128 at the middle, 4, 32 and 256 near the target.
 */
public class ArrowCap implements ArrowHead {
}
