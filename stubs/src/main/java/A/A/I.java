package A.A;

/** Stand-in for the obfuscated commercial graph library's node map (A.A.I): a data map keyed by nodes. */
public class I extends M {
}
