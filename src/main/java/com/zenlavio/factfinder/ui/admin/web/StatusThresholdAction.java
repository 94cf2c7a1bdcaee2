/*
 * Opens the alert-rule editor for the one dashboard application selected in an admin table. It
 * either creates a new rule or edits the application's existing average-response-time threshold.
 * getSelectedApp turns the selected row into an Application, and both actionPerformed and
 * shouldBeEnabled depend on it. shouldBeEnabled limits the action to admins with exactly one row
 * selected, and only when that application offers an AverageResponseTime alert field.
 */
package com.zenlavio.factfinder.ui.admin.web;

import com.zenlavio.factfinder.model.application.Application;
import com.zenlavio.factfinder.model.metric.MetricDisplayInformation;
import com.zenlavio.factfinder.model.metric.MetricFieldsFinder;
import com.zenlavio.factfinder.model.policy.ApplicationPolicy;
import com.zenlavio.factfinder.ui.actions.AbstractActionPanelAction;
import com.zenlavio.factfinder.ui.alerts.MetricAlertDialog;
import com.zenlavio.factfinder.ui.console.ClientAlertConfiguration;
import com.zenlavio.factfinder.ui.console.ConsoleMain;
import com.zenlavio.factfinder.ui.mvc.SelectionProvider;
import com.zenlavio.ms.alerts.metric.MetricAlertRule;
import com.zenlavio.ms.alerts.metric.ThresholdOperatorNames;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.util.BlueStringUtils;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.Collection;
import java.util.Set;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

@SuppressWarnings("serial")
public class StatusThresholdAction extends AbstractActionPanelAction
{

	private static final String ICON_PATH = "/com/zenlavio/factfinder/ui/resource/edit_16x16.png";
	private static final ImageIcon ICON = new ImageIcon(StatusThresholdAction.class.getResource(ICON_PATH));

	public StatusThresholdAction(SelectionProvider<SlaDashboardAppValueObject> selProvider)
	{
		super("Set Status Threshold", ICON, selProvider);
	}

	@Override
	public void actionPerformed(ActionEvent event)
	{

		Application app = getSelectedApp();

		if (app == null)
		{
			return;
		}

		Collection<MetricAlertRule> existingRules = ClientAlertConfiguration.getCurrentCopy().getRulesForMetricSource(app);

		// The event source must be a Component, because the dialog is parented to the window that
		// contains it.
		Window alertFrame = SwingUtilities.getWindowAncestor((Component) event.getSource());

		// With no rules yet for this application, a blank rule dialog opens, but only when the
		// application has a metrics finder and a non-null array of possible alert fields.
		if (existingRules.isEmpty())
		{
			MetricFieldsFinder finder = app.getMetricsFinder();

			if (finder != null)
			{
				safeElide(finder.getRuleContext());

				MetricDisplayInformation[] aPossibles = app.getPossibleAlertFields();

				if (aPossibles != null)
				{
					new MetricAlertDialog(app, null, true).show(alertFrame);
				}
			}
		}
		else
		{
			// Only upper-bound average-response-time rules (Greater or GreaterThanOrEqual) are
			// candidates, and the one with the lowest threshold wins. For example, thresholds 500,
			// 200, 200 select the first 200 rule, because the comparison is strict.
			MetricAlertRule existing = null;
			int lowestART = Integer.MAX_VALUE;

			for (MetricAlertRule rule : existingRules)
			{
				if (rule.getMetricDisplayInformation() == MetricDisplayInformation.MetricType.AverageResponseTime)
				{
					if (rule.getOperator() == ThresholdOperatorNames.ThresholdOperator.Greater
							|| rule.getOperator() == ThresholdOperatorNames.ThresholdOperator.GreaterThanOrEqual)
					{

						int r = rule.getThreshold();

						if (r < lowestART)
						{
							lowestART = r;
							existing = rule;
						}
						Globals.Log.debug("ART threshold found: " + r + ", new lowest = " + lowestART);
					}
				}
			}
			// If no rule qualifies, no dialog is shown and the action does nothing.
			if (existing != null)
			{
				new MetricAlertDialog(existing).show(alertFrame);
			}
		}
	}

	private String safeElide(String ctx)
	{
		return (ctx != null && ctx.length() > 80) ? BlueStringUtils.elide(ctx, 80) : ctx;
	}

	@Override
	public boolean shouldBeEnabled()
	{
		// Enabled only for admins, and only when the selection holds exactly one application.
		if (!ConsoleMain.getConnectedUser().isAdmin())
			return false;

		Set<SlaDashboardAppValueObject> selection = getSelectionProvider().getSelection();

		if (selection.size() != 1)
			return false;

		// Assumes the selection provider is an SlaDashboardAppTable; any other provider makes this
		// cast throw ClassCastException.
		if (((SlaDashboardAppTable) getSelectionProvider()).getDashboardTable().getSelectedRowCount() > 0)
		{
			Application a = getSelectedApp();
			MetricDisplayInformation[] possiblesFields = (a == null) ? null : a.getPossibleAlertFields();

			if (possiblesFields != null)
			{
				for (MetricDisplayInformation pf : possiblesFields)
				{
					// The field is matched by its name string, not by metric type.
					if ("AverageResponseTime".equals(pf.getFieldName()))
						return true;
				}
			}
		}

		return false;
	}

	protected Application getSelectedApp()
	{
		Set<SlaDashboardAppValueObject> selectedRowValues = getSelectionProvider().getSelection();

		if (selectedRowValues.size() > 0)
		{
			// Only the first element the set yields is used; shouldBeEnabled keeps the selection
			// to a single element.
			SlaDashboardAppValueObject vo = selectedRowValues.iterator().next();
			// A policy holder with tiers takes precedence over the plain policy field, and a null
			// policy yields no application.
			ApplicationPolicy policy = (vo.appPolicyHolderWithTiers == null) ? vo.appPolicy : vo.appPolicyHolderWithTiers.getPolicy();
			if (policy != null)
			{
				// Looks up the Application for this policy in the console's live model, or creates
				// it there.
				Application app = Application.findOrCreateApplication(policy, ConsoleMain.getConsoleLiveModel());
				return app;
			}
		}
		return null;

	}
}
