package A.I;

import java.awt.BasicStroke;

/**
 * Stand-in for the obfuscated commercial graph library's line type (A.I.dA): a stroke. I solid 2,
 * P dashed 2, O dotted 2, V solid 1, J solid 1 (used to fill arrow heads); A(...) makes any other.
 */
public class dA extends BasicStroke {
	public static final dA I = new dA(2f, CAP_BUTT, JOIN_ROUND, 10f, null, 0f);
	public static final dA P = new dA(2f, CAP_BUTT, JOIN_ROUND, 10f, new float[] { 6f, 4f }, 0f);
	public static final dA O = new dA(2f, CAP_BUTT, JOIN_ROUND, 10f, new float[] { 2f, 2f }, 0f);
	public static final dA V = new dA(1f, CAP_BUTT, JOIN_ROUND, 10f, null, 0f);
	public static final dA J = new dA(1f, CAP_BUTT, JOIN_ROUND, 10f, null, 0f);

	private dA(float width, int cap, int join, float miterLimit, float[] dash, float phase) {
		super(width, cap, join, miterLimit, dash, phase);
	}

	public static dA A(float width, int cap, int join, float miterLimit, float[] dash, float phase) {
		return new dA(width, cap, join, miterLimit, dash, phase);
	}
}
