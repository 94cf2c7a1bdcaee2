package A.I;

import java.awt.Graphics2D;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the obfuscated commercial graph library's configurable node realizer (A.I.FA): the node
 * is painted by the painter ({@link _K}) registered in the shared factory ({@link _O}) under the
 * realizer's configuration name.
 */
public abstract class FA extends $A {
	/** Paints a node of some configuration. */
	public interface _K {
		void paint(FA realizer, Graphics2D g);
	}

	/** Registry of configurations: name -> (implemented interface -> implementation). */
	public static class _O {
		private final Map<String, Map<?, ?>> configurations = new HashMap<String, Map<?, ?>>();

		/** Creates an empty configuration map to fill and register with A(name, map). */
		public Map C() {
			return new HashMap();
		}

		/** Registers a configuration; the map's current entries are copied. */
		public void A(String name, Map map) {
			configurations.put(name, new HashMap(map));
		}

		/** The implementation of an interface in a configuration, or null. */
		public Object A(String name, Class<?> type) {
			Map<?, ?> m = configurations.get(name);
			return m == null ? null : m.get(type);
		}
	}

	private static final _O FACTORY = new _O();

	public static _O getFactory() {
		return FACTORY;
	}

	private String configuration;

	public String getConfiguration() {
		return configuration;
	}

	public void setConfiguration(String configuration) {
		this.configuration = configuration;
	}

	@Override
	public void paint(Graphics2D g) {
		super.paint(g);
	}

	/** Paints through the configuration's painter, or as a plain box without one. */
	@Override
	protected void paintNode(Graphics2D g) {
		Object painter = configuration == null ? null : FACTORY.A(configuration, _K.class);
		if (painter instanceof _K) {
			((_K) painter).paint(this, g);
		} else {
			super.paintNode(g);
		}
	}
}
