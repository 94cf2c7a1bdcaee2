package A.G.G.A;

/**
 * Stand-in for the obfuscated commercial graph library's layer sequencer settings (A.G.G.A.E):
 * C(boolean) transposition on/off, B(int) randomization rounds. The stand-in orders layers by
 * barycentres and keeps these only as settings.
 */
public class E {
	private boolean transposition = true;
	private int rounds = 2;

	public void C(boolean transposition) {
		this.transposition = transposition;
	}

	public void B(int rounds) {
		this.rounds = rounds;
	}

	public boolean isTransposition() {
		return transposition;
	}

	public int getRounds() {
		return rounds;
	}
}
