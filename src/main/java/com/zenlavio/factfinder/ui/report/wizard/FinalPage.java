/*
 * Last page of the report wizard: it collects a cover note and a target PDF file, then builds the
 * report on a background thread behind a light box. Both save buttons set shouldShowAfterCreation
 * and call createReport. createReport commits the chooser's typed name, checks the file through
 * SaveUtils and calls createPdfOnBackgroundThread. That method records startTime and starts a
 * PdfCreationRunnable, which creates the app map frames through the Swing helper, exports the PDF,
 * optionally opens it, and closes the wizard. startTime and shouldShowAfterCreation are shared
 * between the Swing thread and the worker.
 */
package com.zenlavio.factfinder.ui.report.wizard;

import com.zenlavio.factfinder.GlobalUIConfiguration;
import com.zenlavio.factfinder.ui.report.PdfCreationParams;
import com.zenlavio.factfinder.ui.report.PdfExporter;
import com.zenlavio.factfinder.ui.report.ReportAppMap;
import com.zenlavio.factfinder.ui.util.BlueSwingUtilities;
import com.zenlavio.factfinder.ui.util.SaveUtils;
import com.zenlavio.ms.server.Globals;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;
import javax.swing.plaf.basic.BasicFileChooserUI;

import net.miginfocom.swing.MigLayout;

public class FinalPage extends WizardPage
{

	private final JTextArea notesTextArea = new JTextArea();
	/**
	 * Not final because dispose sets it to null, and that null marks the page as already disposed.
	 */
	private JFileChooser fileChooser = new JFileChooser();


	private long startTime;
	private boolean shouldShowAfterCreation;

	public FinalPage( final WizardFrame wizard )
	{
		super( wizard );

		addCancelButton();
		addBackButton();


		JButton save = new JButton( "Save" );
		save.addActionListener( new ActionListener()
		{
			public void actionPerformed( ActionEvent e )
			{
				shouldShowAfterCreation = false;
				createReport();
			}
		} );
		addButton( save );


		JButton saveAndView = new JButton( "Save and View" );
		saveAndView.addActionListener( new ActionListener()
		{
			public void actionPerformed( ActionEvent e )
			{
				shouldShowAfterCreation = true;
				createReport();
			}
		} );
		addButton( saveAndView );

		// The chooser is embedded in the page with its own buttons hidden, so the page's Save
		// buttons take the place of its approve button.
		fileChooser.setMinimumSize( new Dimension( 250, 150 ) );
		fileChooser.setDialogType( JFileChooser.SAVE_DIALOG );
		fileChooser.setControlButtonsAreShown( false );
		fileChooser.addChoosableFileFilter( new FileFilter()
		{
			@Override
			public String getDescription()
			{
				return "PDF Files";
			}

			@Override
			public boolean accept( File f )
			{
				return f.isDirectory() || f.toString().toLowerCase().endsWith( ".pdf" );
			}
		} );
		SaveUtils.seedFileChooser( fileChooser, GlobalUIConfiguration.getConfiguration().getLastReportDirectory() );

		// The default name is time_reportTitle_app.pdf. The time comes from source 1's right-hand
		// time, written as year.month.day_hour.minute with an AM/PM marker on a 12-hour clock.
		String timeString = new SimpleDateFormat( "yyyy.MM.dd_h.mma" ).format(
				new Date( wizard.getReportSource1().getOriginalTimeSelection().getRightTime() ) );
		// Every character outside A-Z, a-z and 0-9 becomes a dash, then the result is cut to 16
		// characters; an app titled Billing Platform EU contributes Billing-Platform.
		String appName = wizard.getReportSource1().getAppTitle().replaceAll( "[^a-zA-Z0-9]", "-" );
		appName = appName.substring( 0, Math.min( 16, appName.length() ) );

		String reportName = String.format(
				"%s_%s_%s.pdf", timeString, wizard.getReportType().getTitle(), appName );
		SaveUtils.seedFileName( fileChooser, reportName );

		JPanel notesPanel = new JPanel();
		notesPanel.setLayout( new BorderLayout() );
		notesPanel.add( new JLabel( "<html><b>Cover Note</b> (optional)<b>:" ), "North" );
		notesPanel.add( new JScrollPane( notesTextArea ), BorderLayout.CENTER );

		contentPanel.setLayout( new MigLayout( "flowy, fill" ) );
		contentPanel.add( new ReportContextPanel( wizard ), "north, gap 10 10 10 10" );
		contentPanel.add( notesPanel, "north, height 80!, gap 10 10 0 0" );
		contentPanel.add( fileChooser, "grow" );
	}

	@Override
	protected String getPageTitle()
	{
		return "Save Report";
	}

	@Override
	protected String getPageDescription()
	{
		return null;
	}

	@Override
	protected void dispose()
	{
		// The null check makes a second dispose a no-op, so super.dispose runs at most once.
		if ( fileChooser != null )
		{
			fileChooser.removeAll();
			contentPanel.removeAll();
			fileChooser = null;
			super.dispose();
		}
	}

	@Override
	public void smokeReport( File f ) throws Exception
	{
		shouldShowAfterCreation = true;
		createPdfOnBackgroundThread( f );
	}

	/**
	 * First runs the chooser's approve action, since with its buttons hidden that is what turns a
	 * typed file name into the selected file. This relies on the chooser UI being a
	 * BasicFileChooserUI.
	 */
	private void createReport()
	{
		( ( BasicFileChooserUI ) fileChooser.getUI() ).getApproveSelectionAction().actionPerformed( null );
		File reportFile = fileChooser.getSelectedFile();

		reportFile = SaveUtils.checkWithDialogs( reportFile, ".pdf", wizard );

		// A null from checkWithDialogs ends the action with no report and no error.
		if ( reportFile != null )
		{
			try
			{
				// The directory is remembered before the export starts, so it is stored even if
				// creation later fails.
				GlobalUIConfiguration.getConfiguration().setLastReportDirectory( reportFile.getParent() );
				createPdfOnBackgroundThread( reportFile );
			}
			catch ( Throwable t )
			{
				Globals.Log.error( "Cannot run report: " + t, t );
				JOptionPane.showMessageDialog( wizard, "Cannot run report: " + t.getMessage(),
						"Report Error", JOptionPane.ERROR_MESSAGE );
			}
		}
	}

	private void createPdfOnBackgroundThread( File reportFile ) throws Exception
	{
		startTime = System.currentTimeMillis();

		// comparison reports don't capture the view state here
		if ( !wizard.getReportType().isComparison() )
		{
			wizard.captureViewStateAndReportAppMap1();
		}

		final Thread thread = new Thread( new PdfCreationRunnable( reportFile ), "Report Creation" );
		thread.setPriority( Thread.NORM_PRIORITY );

		JProgressBar jpb = new JProgressBar();
		jpb.setIndeterminate( true );

		// Cancelling the light box interrupts the worker. That ends the run only where a step
		// below throws InterruptedException.
		wizard.showLightBox( "Creating Report...", jpb, new ActionListener()
		{
			public void actionPerformed( ActionEvent e )
			{
				thread.interrupt();
			}
		} );

		thread.start();
	}

	private class PdfCreationRunnable implements Runnable
	{
		private final File file;

		public PdfCreationRunnable( File file )
		{
			super();
			this.file = file;
		}

		public void run()
		{
			try
			{
				final ReportAppMap before = wizard.getBefore();
				final ReportAppMap after = wizard.getAfter();

				// Frames for the before map and the optional after map are built through
				// invokeNowOrWait before the export reads them.
				BlueSwingUtilities.invokeNowOrWait( new Runnable()
				{

					@Override
					public void run()
					{
						before.createFrame();
						// after may be null, and every use of it is guarded.
						if ( after != null )
						{
							after.createFrame();
						}
					}
				} );

				PdfCreationParams params = new PdfCreationParams(
						file,
						wizard.getReportType(),
						notesTextArea.getText(),
						wizard.getCustomReportConfig(),
						before,
						after
				);

				PdfExporter.createPdf( params );

				if ( shouldShowAfterCreation )
				{
					openPdfFile();
				}

				// Only a successful run disposes both maps and closes the wizard. The cancel and
				// failure paths just hide the light box, leaving the wizard open to try again.
				SwingUtilities.invokeLater( new Runnable()
				{
					public void run()
					{
						before.dispose();
						if ( after != null )
						{
							after.dispose();
						}

						wizard.hideLightBox();
						wizard.setVisible( false );
						wizard.dispose();

					}
				} );
			}
			catch ( InterruptedException e )
			{
				Globals.Log.info( "Handling user cancelled report creation" ); //no exception trace needed
				SwingUtilities.invokeLater( new Runnable()
				{
					public void run()
					{
						wizard.hideLightBox();
					}
				} );
			}
			catch ( final Throwable t )
			{
				Globals.Log.error( "Error running report: " + t, t );
				SwingUtilities.invokeLater( new Runnable()
				{
					public void run()
					{
						wizard.hideLightBox();
						JOptionPane.showMessageDialog( wizard, "A problem occurred while creating the report: " + t.getMessage(),
								"Report Failure", JOptionPane.ERROR_MESSAGE );
					}
				} );
			}
			finally
			{
				// Logged on success, cancel and failure alike, with the time measured from
				// startTime.
				printReportStats(); //always print stats
			}
		}

		private void openPdfFile()
		{
			try
			{
				// A viewer failure gets its own dialog, parented to the wizard's parent; the run
				// then still goes on to the normal cleanup.
				Desktop.getDesktop().open( file );
			}
			catch ( final Exception ex )
			{
				SwingUtilities.invokeLater( new Runnable()
				{
					public void run()
					{
						wizard.hideLightBox();
						JOptionPane.showMessageDialog( wizard.getParent(), "Could not start PDF viewer: " + ex.getMessage(),
								"Report Could Not Be Opened", JOptionPane.ERROR_MESSAGE );
					}
				} );
			}
		}

		private void printReportStats()
		{
			Globals.Log.info( "Report Stats - Type: " + wizard.getReportType().getTitle() );
			// With no after map, one unlabelled line is logged; otherwise one line each, labelled
			// Before and After.
			if ( wizard.getAfter() == null )
			{
				printAppMapStats( "", wizard.getBefore() );
			}
			else
			{
				printAppMapStats( "Before", wizard.getBefore() );
				printAppMapStats( "After", wizard.getAfter() );
			}
			Globals.Log.info( String.format( "Report Stats - File: %s", file.getAbsoluteFile() ) );
			long time = System.currentTimeMillis() - startTime;
			Globals.Log.info( String.format( "Report Stats - Time: %d ms", time ) );
		}

		private void printAppMapStats( String title, ReportAppMap appmap )
		{
			Globals.Log.info( String.format( "Report Stats - %s App: %s  Time: %s",
					title, appmap.getAppPolicyOrAppCenterTitle(), appmap.getModelGraph().getTimeSelection().getFriendlyString() ) );
		}
	}
}
