/*
 * Runs a report wizard as a stack of WizardPage panels shown one at a time in a CardLayout, and
 * holds the report data the pages gather. Pages move forward with selectNextPage and back with
 * selectPreviousPage, and the stack size gives each new page its step number.
 * captureViewStateAndReportAppMap1 must run before setModelGraph2, which orders the two app maps
 * in time for getBefore and getAfter.
 */
package com.zenlavio.factfinder.ui.report.wizard;

import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.ui.report.ReportAppMap;
import com.zenlavio.factfinder.ui.report.ReportConfigKey;
import com.zenlavio.factfinder.ui.report.ReportSource;
import com.zenlavio.factfinder.ui.report.ReportType;
import com.zenlavio.factfinder.ui.report.ReportViewState;
import com.zenlavio.factfinder.ui.util.BlueFrame;
import com.zenlavio.util.SneakyThrow;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

public class WizardFrame extends BlueFrame {

	/**
	 * getCustomReportConfig returns this map itself, so every caller shares it and can change it.
	 */
	private final HashMap<ReportConfigKey, Object> customReportConfig = new HashMap<ReportConfigKey, Object>(); 
	private final Stack<WizardPage> pageStack = new Stack<WizardPage>();
	private final ReportType reportType;
	private final ReportSource reportSource;
	private ReportViewState viewState;
	
	private ReportAppMap reportAppMap1;

	private ReportAppMap appMapBefore;

	private ReportAppMap appMapAfter;

	public WizardFrame(ReportType reportType, ReportSource reportSource)
	{
		super(reportType.getTitle() + " Report");
		this.reportType = reportType;
		this.reportSource = reportSource;
		getContentPane().setLayout(new CardLayout());

		// escape closes the entire wizard
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
            .put(KeyStroke.getKeyStroke("ESCAPE"), "ESCAPE");
        // Escape is bound at window level, so it closes the wizard from any focused component
        // through the overridden dispose, which disposes each page.
        getRootPane().getActionMap().put("ESCAPE", new AbstractAction()
        {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				dispose();				
			}
        });        
	}
	
	public void addCustomReportConfig(ReportConfigKey key, Object value)
	{
		customReportConfig.put(key, value);
	}
	
	public Map<ReportConfigKey, Object> getCustomReportConfig()
	{
		return customReportConfig;
	}
	
	public ReportType getReportType() {
		return reportType;
	}
	
	public ReportSource getReportSource1() {
		return reportSource;
	}
	
	public void selectNextPage(WizardPage nextPage) {
		pageStack.push(nextPage);
		selectPage(nextPage);		
	}
	
	public void selectPreviousPage() {
		// Needs at least two pages on the stack: the popped page is disposed and removed from the
		// card panel, then the new top is shown; with one page, peek throws EmptyStackException.
		WizardPage popped = pageStack.pop();
		popped.dispose();
		getContentPane().remove(popped);
		selectPage(pageStack.peek());
	}
	
	private void selectPage(WizardPage nextPage) {
		nextPage.onBeforeShow();
		String cardId = getCardPanelId(nextPage);
		// A page already in the content pane, such as one reached again by going back, is only
		// shown, not added a second time.
		if (getContentPane() != nextPage.getParent())
			getContentPane().add(nextPage, cardId);
		((CardLayout)getContentPane().getLayout()).show(getContentPane(), cardId);		
	}
	
	private String getCardPanelId(WizardPage panel) {
		// Card ids come from the identity hash, so each page instance gets its own card name
		// regardless of any hashCode override.
		return String.valueOf(System.identityHashCode(panel));
	}

	@Override
	public void dispose()
	{
		for (Component c : getContentPane().getComponents())
			if (c instanceof WizardPage)
				((WizardPage) c).dispose();
		super.dispose();
	}
	
	public void captureViewStateAndReportAppMap1() {
		try {
			String dataSourceName = reportSource.getOriginalDataSourceName();
			ModelGraph modelGraph1 = reportSource.getOriginalModelGraph().makeHistoricalCopyOfLiveIfNecessary();
			viewState = reportSource.createReportViewState();
			reportAppMap1 = new ReportAppMap(modelGraph1, viewState, dataSourceName);
			// appMapBefore starts as this first map so getBefore works before a second graph is
			// set; getAfter stays null until setModelGraph2 runs.
			appMapBefore = reportAppMap1;
		} catch (Exception e) {
			// Any exception is passed to SneakyThrow.sneakyThrow, so the method declares no
			// checked exceptions.
			SneakyThrow.sneakyThrow(e);
		}
	}
	
	public void setModelGraph2(ModelGraph modelGraph2, ModelGraphSource modelGraphSource) {		
		// Relies on viewState and reportAppMap1 from captureViewStateAndReportAppMap1; when the
		// first map's time selection is not before the second's, equal included, the new map
		// becomes the before map.
		ReportViewState state2 = modelGraphSource.getReportViewState(viewState);
		ReportAppMap two = new ReportAppMap(modelGraph2, state2, modelGraphSource.getSourceName());
		if (reportAppMap1.getModelGraph().getTimeSelection().isBefore(
				two.getModelGraph().getTimeSelection())) {
			appMapBefore = reportAppMap1;
			appMapAfter = two;
		} else {
			appMapBefore = two;
			appMapAfter = reportAppMap1;
		}
	}
		
	public ReportAppMap getBefore() {
		return appMapBefore;
	}

	public ReportAppMap getAfter() {
		return appMapAfter;
	}

	public int getStepNumber() {
		// Pages read this in their constructor before they are pushed, so the first page built on
		// an empty stack is step 1 and a page built after two pushes is step 3.
		return pageStack.size() + 1;
	}

	public void smokeReport(File targetFile) throws Exception {
		pageStack.peek().smokeReport(targetFile);
	}

}
