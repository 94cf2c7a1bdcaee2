package com.zenlavio.ms.storage;

import com.zenlavio.factfinder.model.Fader;
import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.time.HistoricalTime;
import com.zenlavio.factfinder.model.util.ModelGraphStats;
import com.zenlavio.ms.rmi.RProgress;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.ms.server.SourceListener;
import com.zenlavio.util.Closer;
import com.zenlavio.util.DateUtils;
import com.zenlavio.util.io.UserCancelledException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;

/**
 * An implementation of {@link IModelRecreator} that knows how to find a set of {@link NewStorageReader}
 * instances that can replay a model graph from scratch or one already populated with a checkpoint.
 * Subclasses have to provide a way to get a set of candidate files by filename and each file's
 * content.  How those filenames and streams are gotten is implementation-specific.
 */
public abstract class NdatModelRecreator implements IModelRecreator
{
  /**
   * Number of progress bar updates to display for the entire replay.
   */
  public static final int PushToProgressBarNTimes = 20;

  private final HistoricalTime time;

  private RProgress progress;
  private final int progressInterval;

  private long lastFade;
  private Fader fader;

  private NewStorageReader[] readers;
  private SourceListener referenceTheSourceListenerSoItDoesNotGetGarbageCollected;

  protected int eventCount;
  protected int bundleCount;

  /**
   * Constructs a new recreator for the given time range.
   * 
   * @param aTime the time to replay from
   * @param bTime the time to replay to
   * @see #getCandidateNames()
   */
  public NdatModelRecreator (long aTime, long bTime)
  {
    // Equal times are allowed and give a zero-width range.
    if (bTime < aTime)
    {
      throw new UnsupportedOperationException("Time B must be after Time A");
    }
    time = new HistoricalTime(aTime, bTime);
    // The range is counted in 15000 ms ticks and split into PushToProgressBarNTimes updates, e.g.
    // one hour is 3,600,000 / 15000 = 240 ticks / 20 = interval 12.
    progressInterval = Math.max(1, (int)((bTime - aTime)/ 15000L) / PushToProgressBarNTimes);
  }

  /**
   * Implementation constructor to easily look for model graph/replay files
   * appropriate for the specified time.
   * 
   * @param time the time to look for
   * @see #getCandidateNames()
   */
  public NdatModelRecreator (HistoricalTime time)
  {
    this.time = time;
    progressInterval = Math.max(1, time.getTickWidth() / PushToProgressBarNTimes);
  }

  @Override
  public ModelGraph find (RProgress progress) throws IOException
  {
    // close() in the finally block releases every opened reader, even when replay fails or is
    // cancelled.
    try
    {
      this.progress = progress;
      if (this.progress != null)
      {
        progress.setIndeterminate(false);
        progress.setMinimum(0);
        progress.setMaximum(time.getTickWidth());
        progress.setString("Loading...");
      }
      return doFind();
    }
    finally
    {
      close();
    }
  }

  private ModelGraph doFind () throws IOException
  {
    readers = getAppropriateReaders();
    // With no files, or a range ending before the first file starts, a blank graph is returned and
    // nothing is replayed.
    if (readers.length == 0 || time.getRightTime() < readers[0].getFileStartTime())
    {
      return createStartingModelGraph();
    }
    ModelGraph modelGraph = replayAllReaders();
    Globals.Log.info("Found model graph with " + ModelGraphStats.getText(modelGraph, eventCount, bundleCount));
    return modelGraph;
  }

  /**
   * Implementations should return an array of all existing options for file
   * names (without paths) whose filename begins with "TTTTT."
   * where TTTTT is the file's start time as an epochal time in milliseconds (decimal).
   * 
   * @return see above
   */
  protected abstract String[] getCandidateNames () throws IOException;

  /**
   * Converts the given name from {@link #getCandidateNames()} into an
   * open input stream. Implementations should throw an IO exception
   * if the file does not exist.
   * 
   * @param fileName the file (from {@link #getCandidateNames()}) to open
   * @return the NEW input stream to the data described by the file name
   * @throws IOException if the file cannot be opened
   */
  protected abstract InputStream nameToStream (String fileName) throws IOException;

  /**
   * For the given model time, get the candidate names whose start time lies between
   * one hour before the left time and the right time.
   * 
   * @return the set of names that are good to use
   */
  public String[] getFilteredCandidateNames () throws IOException
  {
    ArrayList<String> names = new ArrayList<String>();
    for (String candidate : getCandidateNames())
    {
      String timeString = candidate.substring(0, candidate.indexOf('.'));
      long timeStamp = Long.parseLong(timeString);
      // The lower bound is one hour before the left time, e.g. a left time of 10:00 accepts files
      // starting from 09:00 up to the right time.
      if (timeStamp >= time.getLeftTime() - DateUtils.OneHourInMillis && timeStamp <= time.getRightTime())
      {
        // be somewhat permissive in accepting candidates in order to accept files started before the left time
        names.add(candidate);
      }
    }
    return names.toArray(new String[0]);
  }

  @Override
  public NewStorageReader[] getAppropriateReaders () throws IOException
  {
    ArrayList<NewStorageReader> readers = new ArrayList<NewStorageReader>();
    for (String candidate : getFilteredCandidateNames())
    {
      try
      {
        // Each candidate is first opened with its starting graph skipped; a file that fails to
        // open is logged and left out.
        readers.add(createReader(candidate, true));
      }
      catch (Exception ex)
      {
        Globals.Log.warn("Error reading file " + candidate + ": " + ex);
      }
    }

    // The trimming below relies on this ordering putting earlier start times first.
    Collections.sort(readers);
    // Drops leading files while the next one also starts before the left time, so the first reader
    // is the latest file starting before the left time; at least one reader always remains.
    while (readers.size() >= 2 && readers.get(1).getFileStartTime() < time.getLeftTime())
    {
      readers.remove(0).close();
    }
    // Drops trailing files that start after the right time, again keeping at least one.
    while (readers.size() >= 2 && readers.get(readers.size() - 1).getFileStartTime() > time.getRightTime())
    {
      readers.remove(readers.size() - 1).close();
    }
    if (readers.size() != 0)
    {
      // now, at least for the first reader, we should re-open them with model graph reading enabled
      // (not that we can't do that during initial scan, but having this code separate allows flexibility)
      NewStorageReader first = readers.get(0);
      // Only the first reader needs its starting graph, so it alone is reopened with the graph
      // kept; the scan-time reader is then closed.
      readers.set(0, createReader(first.getFileName(), false));
      first.close();
    }
    return readers.toArray(new NewStorageReader[0]);
  }

  private NewStorageReader createReader (final String fileName, boolean skipModelGraph) throws IOException
  {
    return new NewStorageReader(fileName, nameToStream(fileName), skipModelGraph)
    {
      // This override uses the recreator's lastFade and fader rather than the reader's own, so
      // fade ticks carry on across files instead of restarting at each file's start.
      @Override
      protected void handleFading (long timeOfNextEvent) throws IOException
      {
        // Each fade tick also advances the progress bar through recentTime, even when no fader is
        // set.
        while (NdatModelRecreator.this.lastFade < Fader.toFadeTick(timeOfNextEvent))
        {
          try
          {
            if (NdatModelRecreator.this.fader != null)
            {
              NdatModelRecreator.this.fader.doFadeTickWork(NdatModelRecreator.this.lastFade + 15000L);
            }
            recentTime(NdatModelRecreator.this.lastFade + 15000L);
          }
          catch (UserCancelledException ex)
          {
            // Cancellation must escape; any other failure in a tick is logged and replay moves to
            // the next tick.
            throw ex;
          }
          catch (Exception ex)
          {
            Globals.Log.error("Error during historical replay/fading: " + ex, ex);
          }
          NdatModelRecreator.this.lastFade += 15000L;
        }
      }
    };
  }

  private ModelGraph replayAllReaders () throws IOException
  {
    bundleCount = 0;
    eventCount = 0;

    // Only readers[0]'s starting graph is replayed, so the others drop theirs to free the memory.
    for (int i = 1; i < readers.length; ++i)
    {
      // since we only replay the model graph for the first file, throw any
      // unnecessary graph data out of the other readers
      readers[i].discardStartingGraphBytes();
    }

    ModelGraph modelGraph = createStartingModelGraph();

    // Fading starts at the first file's start tick and is shared by all readers through the
    // override in createReader.
    lastFade = Fader.toFadeTick(readers[0].getFileStartTime());
    fader = new Fader(modelGraph);

    replayStartingGraph(modelGraph);

    for (int i = 0; i < readers.length; ++i)
    {
      NewStorageReader reader = readers[i];
      // When a file does not continue from the previous one, the model is reset as of the previous
      // file's start time before replaying it.
      if (!readers[i].wasContinuousFromLast() && i != 0)
      {
        // models might be out of sync, so ... reset before replaying
        new SourceListener(modelGraph).modelManagementServerRestart(readers[i - 1].getFileStartTime());
      }

      referenceTheSourceListenerSoItDoesNotGetGarbageCollected = new SourceListener(modelGraph);
      reader.addListener(referenceTheSourceListenerSoItDoesNotGetGarbageCollected);
      reader.setReplayFader(fader);
      // Only the last file is cut at the right time; earlier files replay to their end.
      if (i == readers.length - 1)
      {
        reader.setReplayStopTime(time.getRightTime());
      }

      try
      {
        reader.replayAll();
      }
      catch (UserCancelledException ex)
      {
        // Cancellation stops the whole replay; an IOException in one file is logged and the next
        // file still replays.
        throw ex;
      }
      catch (IOException ex)
      {
        Globals.Log.error("Error reading " + reader.getFileName() + ": " + ex, ex);
      }
      // Counts are summed even for a file that failed part way.
      bundleCount += reader.getBundleCount();
      eventCount += reader.getEventCount();
      reader.close();
    }

    modelGraph.stasis();
    return modelGraph;
  }

  /**
   * Creates a starting graph for replay. By default, this creates a blank {@link ModelGraph}
   * for this recreator's historical time. You should override this if you want to do other
   * work on the graph that's not offered by the storage system.
   * 
   * @return a blank model graph for replay
   */
  protected ModelGraph createStartingModelGraph ()
  {
    return new ModelGraph(time);
  }

  private void replayStartingGraph (ModelGraph modelGraph) throws IOException
  {
    readers[0].replayStartingGraph(new SourceListener(modelGraph));
  }

  @Override
  public void close () throws IOException
  {
    if (readers != null)
    {
      for (NewStorageReader reader : readers)
      {
        Closer.close(reader);
      }
    }
  }

  private int lastProgTick = 0;

  protected void recentTime (long recentTime) throws IOException
  {
    if (progress == null)
    {
      return;
    }
    ++lastProgTick;
    // Only every progressInterval-th tick reaches the bar, e.g. interval 12 updates on ticks 1,
    // 13, 25 and so on.
    if ((lastProgTick - 1) % progressInterval != 0)
    {
      return;
    }
    progress.setValue(lastProgTick);
  }
}
