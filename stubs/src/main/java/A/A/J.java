package A.A;

/** Stand-in for the obfuscated commercial graph library's edge map (A.A.J): a data map keyed by edges. */
public class J extends M {
}
