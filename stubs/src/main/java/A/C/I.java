package A.C;

/** Stand-in for the obfuscated commercial graph library's animation listener (A.C.I). */
public interface I {
	void animationPerformed(J event);
}
