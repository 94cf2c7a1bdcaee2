/*
 * Shows the comparison-report choice page: a 0 to 100 sensitivity slider and four bordered option
 * rows, each with a button that picks the data to compare against. Every option first copies the
 * slider value into the wizard's custom report config under PercentChangeThreshold. It then moves
 * to the page for that source; the live option goes straight to MachinePairFinderPage instead.
 * Options that cannot apply start disabled: the open-tab option when no tab matches report source
 * 1, the snapshot option when there are no snapshots, and the live option when source 1 is already
 * live.
 */
package com.zenlavio.factfinder.ui.report.wizard;

import com.zenlavio.factfinder.ui.FactFinderFrame;
import com.zenlavio.factfinder.ui.appex.ABlueExplorer;
import com.zenlavio.factfinder.ui.console.ClientSnapshotMetadata;
import com.zenlavio.factfinder.ui.console.SwingRmiAction;
import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;
import com.zenlavio.factfinder.ui.report.ReportConfigKey;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;

import net.miginfocom.swing.MigLayout;

/** Wizard Page which displays options for doing comparison reports */
public class ComparisonReportPage extends WizardPage
{

	/**
	 * Horizontal slider from 0 to 100 percent, starting at 10.
	 */
	private final JSlider slider = new JSlider( 0, 0, 100, 10 );

	public ComparisonReportPage( WizardFrame wizard )
	{
		super( wizard );

		JPanel panel = new JPanel( new MigLayout( "flowy, fill" ) );

		// Column one is fixed at 150 pixels for the caption and column two fills the rest for the
		// slider. The instructions use skip, so they land in column two under the slider.
		JPanel sliderPanel = new JPanel( new MigLayout( "", "[150!][fill]" ) );
		sliderPanel.setBorder( BorderFactory.createLineBorder( ZenlaVioColors.GRAY, 1 ) );
		sliderPanel.setBackground( Color.white );
		sliderPanel.add( new JLabel( "<html>Comparison Sensitivity<br/>for Performance Data" ), "top, right" );

		slider.setMajorTickSpacing( 10 );
		slider.setMinorTickSpacing( 5 );
		slider.setPaintTicks( true );
		slider.setPaintLabels( true );
		sliderPanel.add( slider, "wrap, growx" );

		JLabel instructions = new JLabel(
				"<html>Percentage above which data is highlighted and<br/>below which data may be removed from the report" );
		instructions.setFont( instructions.getFont().deriveFont( 9.0f ) );
		sliderPanel.add( instructions, "skip" );

		panel.add( sliderPanel, "growx" );

		JButton atoB = createOption( panel, "Compare to another tab you have opened",
				new AbstractAction( "Choose an Open Tab" )
		{
			@Override
			public void actionPerformed( ActionEvent e )
			{
				setSliderValue();
				wizard.selectNextPage( new OpenDataSelectorPage( wizard ) );
			}
		} );

		// hasOtherOpenTabs is checked only once, at construction, to decide whether the open-tab
		// option is usable.
		if ( !hasOtherOpenTabs() )
		{
			atoB.setEnabled( false );
		}


		JButton atoS = createOption( panel, "Compare current tab to a saved Snapshot",
				new SwingRmiAction( "Choose a Snapshot" )
		{
			// Every later enable request is also ANDed with the snapshot list being non-empty, so
			// the option cannot turn on while there are no snapshots.
			@Override
			public void setEnabled( boolean newValue )
			{
				super.setEnabled( newValue && !ClientSnapshotMetadata.getCurrentCopy().isEmpty() );
			}

			@Override
			public void actionPerformed( ActionEvent e )
			{
				setSliderValue();
				wizard.selectNextPage( new SnapshotSelectorPage( wizard ) );
			}
		} );

		atoS.getAction().setEnabled( !ClientSnapshotMetadata.getCurrentCopy().isEmpty() );


		createOption( panel, "Compare current tab to another time in history",
				new SwingRmiAction( "Select another Time" )
				{
					@Override
					public void actionPerformed( ActionEvent e )
					{
						setSliderValue();
						wizard.selectNextPage( new HistoricalTimePage( wizard ) );
					}
				}
		);

		JButton atoLive = createOption( panel, "Compare current tab to Live data",
				new AbstractAction( "Compare to Live" )
		{
			@Override
			public void actionPerformed( ActionEvent e )
			{
				setSliderValue();
				MachinePairFinderPage
						.select( wizard, new ModelGraphSource.LiveDataSource() );
			}
		} );

		// The live option is turned off when source 1's original time selection is itself live.
		if ( wizard.getReportSource1().getOriginalTimeSelection().isLive() )
		{
			atoLive.setEnabled( false );
		}

		contentPanel.setLayout( new BorderLayout() );
		contentPanel.add( panel, BorderLayout.CENTER );

		addCancelButton();
	}


	private JButton createOption( JPanel parent, String text, Action a )
	{
		JPanel p = new JPanel( new MigLayout() );
		p.setBorder( BorderFactory.createLineBorder( ZenlaVioColors.GRAY, 1 ) );
		p.setBackground( Color.white );

		JButton b = new JButton( a );
		p.add( b, "width 150!" );
		p.add( new JLabel( text ), "align left" );

		parent.add( p, "growx" );
		return b;

	}

	/**
	 * Must run before leaving this page, so the pages that follow see the threshold chosen here.
	 */
	private void setSliderValue()
	{
		wizard.addCustomReportConfig( ReportConfigKey.PercentChangeThreshold, slider.getValue() );
	}


	@Override
	protected String getPageTitle()
	{
		return null;
	}

	@Override
	protected String getPageDescription()
	{
		return "<html>Comparison reports analyze differences in performance and configuration.<br/>Use the slider to tune the contents of the report.";
	}

	/**
	 * Walks every explorer of every open frame and returns true at the first one that
	 * isSameReportable reports as matching report source 1. Returns false if none match.
	 */
	private boolean hasOtherOpenTabs()
	{
		Iterator iterator = FactFinderFrame.getFrameCollection().iterator();
		while ( iterator.hasNext() )
		{
			FactFinderFrame frame = ( FactFinderFrame ) iterator.next();
			for ( ABlueExplorer tab : frame.getAllExplorers() )
			{
				if ( wizard.getReportSource1().isSameReportable( tab ) )
				{
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public void smokeReport( File f ) throws Exception
	{
		// Note: this is not really how this works in the UI, but it works for this class's purpose in smoke mode
		setSliderValue();
		// Smoke mode always takes the history route, after storing the slider value the same way
		// the real options do.
		HistoricalTimePage p = new HistoricalTimePage( wizard );
		wizard.selectNextPage( p );
		p.smokeReport( f );
	}
}
