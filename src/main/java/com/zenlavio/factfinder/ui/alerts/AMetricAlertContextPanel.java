package com.zenlavio.factfinder.ui.alerts;

import com.zenlavio.factfinder.model.metric.MetricFieldsFinder;
import com.zenlavio.factfinder.model.policy.IpPortMatchingPolicy;
import com.zenlavio.factfinder.model.policy.ModelElementMatchingPolicy;
import com.zenlavio.factfinder.model.policy.OrOverSetPolicy;
import com.zenlavio.factfinder.model.policy.ProcessOnMachinePolicy;
import com.zenlavio.factfinder.ui.components.DisclosureTriangle;
import com.zenlavio.factfinder.ui.util.BlueSwingUtilities;
import com.zenlavio.util.BlueStringUtils;

import java.awt.Container;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Base abstract class for panels that provide context for alerts.
 * 
 * 
 */
@SuppressWarnings("serial")
public abstract class AMetricAlertContextPanel extends JPanel
{

	public abstract MetricFieldsFinder getFinder();

	/**
	 * Elides the text to 147 characters before adding HTML line breaks at width 75.
	 */
	public static String addLineBreaksAndElide(final String ruleDisplayMain)
		{
			String elided = BlueStringUtils.elide(ruleDisplayMain, 147);
			return addLineBreaks(elided);
		}

	public static String addLineBreaks(final String ruleDisplayMain)
	{
		return BlueStringUtils.addLineBreaksToHtmlString(ruleDisplayMain, 75);
	}

	/**
	 * Returns the display of the policy with the process part elided
	 * 
	 * @param policy
	 */
	public static String getPolicyElided(final ProcessOnMachinePolicy policy)
	{
		return createText(policy, addLineBreaksAndElide(policy.getProcessPolicy().toString()), true);
	}

	/**
	 * Returns the display of the policy with the process part wrapped
	 * 
	 * @param policy
	 */
	public static String getPolicyWrapped(final ProcessOnMachinePolicy policy)
	{
		return createText(policy, addLineBreaks(policy.getProcessPolicy().toString()), false);
	}

	public static String getPolicyAndPortElided(final ProcessOnMachinePolicy policy, final IpPortMatchingPolicy portPolicy)
	{
		return createText(policy, addLineBreaksAndElide(policy.getProcessPolicy().toString()), true) + getPortText(portPolicy);
	}

	public static String getPolicyAndPortWrapped(final ProcessOnMachinePolicy policy, final IpPortMatchingPolicy portPolicy)
	{
		return createText(policy, addLineBreaks(policy.getProcessPolicy().toString()), false) + getPortText(portPolicy);
	}

	/**
	 * Builds "<b>process</b> in <b>zone</b> on <b>machine</b>" and drops the zone part when there
	 * is no zone policy. With elide set, an OrOverSetPolicy of more than one item becomes a count
	 * such as "3 machines". A single item still shows its own text.
	 */
	private static String createText(final ProcessOnMachinePolicy policy, final String part1, final boolean elide)
	{

		String applicationPolicy = "<b>" + part1 + "</b>";
		String zone = policy.getZonePolicy() == null ? "" : " in <b>" + policy.getZonePolicy().toString() + "</b>";
		ModelElementMatchingPolicy mme = policy.getMachinePolicy();
		String machine = mme.toString();
		if (elide)
		{
			if (mme instanceof OrOverSetPolicy)
			{
				OrOverSetPolicy orPolicy = (OrOverSetPolicy) mme;
				final int numItems = orPolicy.getNumItems();
				if (numItems > 1)
				{
					machine = "" + numItems + " machines";
				}
			}
		}
		machine = "<b>" + machine + "</b>";
		return applicationPolicy + zone + " on " + machine;
	}

	/**
	 * A null port policy reads as "any port". The leading space lets the result be appended
	 * directly after createText output.
	 */
	public static String getPortText(final IpPortMatchingPolicy portPolicy)
	{
		return " through <b>" + (portPolicy == null ? "any port" : portPolicy.getTargetName()) + "</b>";
	}

	/**
	 * Add a disclosure triangle around the given container to this panel
	 * 
	 * @param panelToDisclose the panel to disclose
	 * @param disclosureTitle the disclosure title
	 */
	protected void addDisclosure(final Container panelToDisclose, final String disclosureTitle)
	{
		final DisclosureTriangle disclosure = new DisclosureTriangle(panelToDisclose, disclosureTitle, true);
		disclosure.addPropertyChangeListener("collapsed", new PropertyChangeListener()
		{
			@Override
			public void propertyChange(final PropertyChangeEvent evt)
			{
				// The revalidation is deferred with invokeLater so it runs after the
				// collapsed-state change has been handled.
				SwingUtilities.invokeLater(new Runnable()
				{

					@Override
					public void run()
					{
						BlueSwingUtilities.reallyReallyRevalidate(disclosure);
					}
				});

			}
		});
		add(disclosure);
	}

	/**
	 * Return how many processes matched and whether that's one or more than one
	 * 
	 * @param processMatches how many processes matched
	 * @return a human-readable String
	 */
	protected String getProcessMatchText(final int processMatches)
	{
		return getMatchText(processMatches, "process", "processes");
	}

	/**
	 * Return how many elements matched and whether that's one or more than one
	 * 
	 * @param elementMatches how many elements matched
	 * @param singularText label if one element matched
	 * @param pluralText label if more than one element matched
	 * @return a human-readable String
	 */
	protected String getMatchText(final int elementMatches, final String singularText, final String pluralText)
	{
		// A count of zero or less gives an empty string. A count of 1 uses the singular label, as
		// in "(Matches 1 process)", and 2 gives "(Matches 2 processes)".
		return elementMatches < 1 ? "" : "(Matches " + elementMatches + " " + (elementMatches == 1 ? singularText : pluralText) + ")";
	}
}
