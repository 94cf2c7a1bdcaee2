package com.zenlavio.ms.storage;

import com.zenlavio.data.AnEventBufferParser;
import com.zenlavio.data.EventBufferParserFactory;
import com.zenlavio.data.EventBundle;
import com.zenlavio.data.IEventBundle;
import com.zenlavio.data.IEventNode;
import com.zenlavio.factfinder.model.Fader;
import com.zenlavio.ms.server.ZenlaVioEventListener;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.util.ByteUtils;
import com.zenlavio.util.Closer;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Set;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

/**
 * A reader for archived files from the model management server.
 * 
 * @see NewStorageWriter
 */
public class NewStorageReader extends AnAllDataStorageFileReader
{
  /**
   * Earliest file version this reader accepts.
   */
  public static final int EarliestSupportedVersion = 4;

  private final DataInputStream in;
  private final ArrayList<ZenlaVioEventListener> listeners = new ArrayList<ZenlaVioEventListener>();

  private final AnEventBufferParser parser = EventBufferParserFactory.build();
  private byte[] modelGraphBytes;
  private long replayStopTime = Long.MAX_VALUE;

  private Fader fader;
  private long lastFade;

  private final String name;

  public NewStorageReader (File file, boolean skipModelGraph) throws IOException
  {
    this(file.toString(), new FileInputStream(file), skipModelGraph);
  }

  public NewStorageReader (String name, InputStream stream, boolean skipModelGraph) throws IOException
  {
    this.name = name;
    try
    {
      // Any name containing ".gz", not only one ending with it, is read through gunzip.
      if (name.contains(".gz"))
      {
        stream = new GZIPInputStream(new BufferedInputStream(stream));
      }
      this.in = new DataInputStream(new BufferedInputStream(stream));
      // The header fields are read in file order: preamble, version, start time, continuity flag,
      // then the starting graph.
      startTime = readHeader();
      lastFade = Fader.toFadeTick(startTime);

      continuity = in.readBoolean();
      modelGraphBytes = readModelGraph(skipModelGraph);
    }
    catch (IOException ex)
    {
      Closer.close(stream);
      throw ex;
    }
  }

  @Override
  public String getFileName ()
  {
    return name;
  }

  /**
   * Sets the time to stop replay at. Replay stops at the <b>beginning</b> of the
   * first bundle whose event time is >= this time.
   * 
   * @param time the time to stop the replay (can be long max value to replay all)
   */
  public void setReplayStopTime (long time)
  {
    replayStopTime = time;
  }

  public void setReplayFader (Fader f)
  {
    this.fader = f;
  }

  private long readHeader () throws IOException
  {
    byte[] preamble = new byte[NewStorageWriter.Preamble.length];
    in.readFully(preamble);
    if (!Arrays.equals(preamble, NewStorageWriter.Preamble))
    {
      throw new IOException("Unexpected bytes in preamble: " + ByteUtils.bytesToHexString(preamble));
    }
    version = in.readInt();
    // Only versions 4 and 5 are accepted; replay picks the record layout by this value.
    if (version < EarliestSupportedVersion || version > 5)
    {
      throw new IOException("Unexpected file version: " + version + ".");
    }

    return in.readLong();
  }

  private byte[] readModelGraph (boolean skipModelGraph) throws IOException
  {
    int len = in.readInt();
    byte[] bytes = new byte[len];
    // The bytes are consumed even when skipped, so the stream is left at the first event bundle.
    in.readFully(bytes); // read regardless
    return skipModelGraph ? null : bytes;
  }

  public byte[] getStartingModelGraphBytes ()
  {
    return modelGraphBytes;
  }

  /**
   * Replays the model graph at the opening of this reader. Can be called
   * multiple times. If the reader was constructed with the model graph skipped,
   * the starting model graph isn't available.
   * 
   * @param listener the listener to give the starting model graph events to
   * @throws IOException on problems reading the starting graph or starting graph replay problems
   */
  @Override
  public void replayStartingGraph (ZenlaVioEventListener listener) throws IOException
  {
    if (modelGraphBytes == null)
    {
      throw new IOException("skipModelGraph specified and replayStartingGraph called");
    }
    replayStartingGraph(modelGraphBytes, startTime, listener);
  }

  /**
   * Replays the model graph at the opening of this reader. Can be called
   * multiple times.
   * 
   * @param listener the listener to give the starting model graph events to
   * @throws IOException on problems reading the starting graph or starting graph replay problems
   */
  @Override
  public void replayStartingGraph (ZenlaVioEventListener listener, Set<UUID> sessionIds) throws IOException
  {
    replayStartingGraph(listener);
  }

  /**
   * Replays the given gzipped starting graph bytes to the listener, stamping each bundle
   * with the given start time.
   */
  public static void replayStartingGraph (byte[] modelGraphBytes, long startTime, ZenlaVioEventListener listener)
      throws IOException
  {
    // The gunzipped graph is a sequence of bundles: a UUID as two longs, an int event count, then
    // per event an int length and that many bytes.
    DataInputStream dis =
        new DataInputStream(new GZIPInputStream(new ByteArrayInputStream(modelGraphBytes)));
    AnEventBufferParser mgParser = EventBufferParserFactory.build();
    byte[] input = new byte[4 * 1024];
    try
    {
      for (;;)
      {
        UUID source = new UUID(dis.readLong(), dis.readLong());
        int n = dis.readInt();
        EventBundle inputBundle = new EventBundle(source, startTime, n);
        for (int i = 0; i < n; ++i)
        {
          int size = dis.readInt();
          if (input.length < size)
          {
            // The buffer grows to double or to the needed size, whichever is larger, e.g. 4096
            // with size 5000 becomes 8192 and with size 10000 becomes 10000.
            input = new byte[Math.max(input.length * 2, size)];
          }
          dis.readFully(input, 0, size);
          IEventNode event = mgParser.parse(input, size); // bundled already
          inputBundle.addEvent(event);
        }
        listener.eventsHappened(inputBundle);
      }
    }
    catch (EOFException ex)
    {
      // normal end-of-graph
    }
    finally
    {
      Closer.close(dis);
    }
  }

  public void discardStartingGraphBytes ()
  {
    modelGraphBytes = null;
  }

  @Override
  public void replaySessions (Set<UUID> sessions, long stopTime) throws IOException
  {
    setReplayStopTime(stopTime);
    replayAll();
  }

  @Override
  public void replayAll () throws IOException
  {
    try
    {
      // The loop ends only by EOFException, which parseTime also throws at the stop time, so the
      // reader cannot resume after replayAll.
      while (true)
      {
        if (version == 4)
        {
          parseV4();
        }
        else
        {
          parseV5();
        }
      }
    }
    catch (EOFException ex)
    {
      // done
    }

    // In a replayAll call, go ahead and flush any enqueued fades up to the stop time
    if (replayStopTime != Long.MAX_VALUE)
    {
      handleFading(replayStopTime);
    }
  }

  /**
   * Yields the next event bundle in the stream. Returns null when done.
   * 
   * @return null or an event bundle
   * @throws IOException on reader problems
   */
  public IEventBundle getNextEvent () throws IOException
  {
    try
    {
      // A null return means end of file or that the stop time was reached.
      return version == 4 ? getV4EventBundle() : getV5EventBundle();
    }
    catch (EOFException e)
    {
      return null;
    }
  }

  private byte[] buffer = new byte[4 * 1024];
  private int bundleCount = 0;
  private int eventCount = 0;
  private int version;

  public int getBundleCount ()
  {
    return bundleCount;
  }

  @Override
  public int getEventCount ()
  {
    return eventCount;
  }

  private void growBuffer (int len)
  {
    if (buffer.length < len)
    {
      buffer = new byte[Math.max(buffer.length * 2, len)];
    }
  }

  private void parseV4 () throws IOException
  {
    // A version 4 record holds exactly one event, with no count field.
    UUID sessionId = parseUUID();
    long anchorTime = parseTime();
    IEventNode node = parseOneEvent();
    // Fading is brought up to the bundle's time before listeners see the bundle.
    handleFading(anchorTime);
    replay(EventBundle.singleton(sessionId, node, anchorTime));
  }

  private void parseV5 () throws IOException
  {
    UUID sessionId = parseUUID();
    long anchorTime = parseTime();
    int eventCount = parseEventCount();
    // A version 5 record carries an event count, which must not be zero.
    EventBundle bundle = new EventBundle(sessionId, anchorTime, eventCount);
    for (int i = 0; i < eventCount; ++i)
    {
      bundle.addEvent(parseOneEvent());
    }
    handleFading(anchorTime);
    replay(bundle);
  }

  private IEventBundle getV4EventBundle () throws IOException, EOFException
  {
    UUID sessionId = parseUUID();
    long bundleTime = parseTime();
    IEventNode event = parseOneEvent();
    handleFading(bundleTime);
    ++bundleCount;
    return EventBundle.singleton(sessionId, event, bundleTime);
  }

  private IEventBundle getV5EventBundle () throws IOException, EOFException
  {
    UUID sessionId = parseUUID();
    long anchorTime = parseTime();
    int eventCount = parseEventCount();
    EventBundle bundle = new EventBundle(sessionId, anchorTime, eventCount);
    for (int i = 0; i < eventCount; ++i)
    {
      bundle.addEvent(parseOneEvent());
    }
    handleFading(anchorTime);
    ++bundleCount;
    return bundle;
  }

  private long parseTime () throws IOException
  {
    long anchorTime = in.readLong();
    // Reaching the stop time ends replay at this bundle, whose UUID has already been consumed.
    if (anchorTime >= replayStopTime)
    {
      throw new EOFException("Walked past the chosen stop time");
    }
    // A zero time is treated as corrupt data and aborts replay with an IOException rather than
    // ending it.
    if (anchorTime == 0)
    {
      throw new IOException("Unexpected 0 time in " + getFileName());
    }
    return anchorTime;
  }

  private UUID parseUUID () throws IOException
  {
    return new UUID(in.readLong(), in.readLong());
  }

  private int parseEventCount () throws IOException
  {
    int eventCount = in.readInt();
    if (eventCount == 0)
    {
      throw new IOException("Unexpected 0 count in " + getFileName());
    }
    return eventCount;
  }

  private IEventNode parseOneEvent () throws IOException
  {
    int eventLength = in.readInt();
    growBuffer(eventLength);
    in.readFully(buffer, 0, eventLength);
    ++eventCount;
    IEventNode event = parser.parse(buffer, eventLength); // bundled already
    if (event == null)
    {
      throw new IOException("Unexpected null event in " + getFileName());
    }
    return event;
  }

  protected void handleFading (long timeOfNextEvent) throws IOException
  {
    if (fader == null)
    {
      // nothing to do
      return;
    }

    // One fade step runs per 15000 ms, e.g. if the event's fade tick is 45000 ms past lastFade,
    // work runs at +15000, +30000 and +45000.
    while (lastFade < Fader.toFadeTick(timeOfNextEvent))
    {
      try
      {
        fader.doFadeTickWork(lastFade + Fader.PeriodInMillis);
      }
      catch (Exception ex)
      {
        // A failed fade step is logged and the remaining steps still run.
        Globals.Log.error("Error during historical replay/fading: " + ex, ex);
      }
      lastFade += Fader.PeriodInMillis;
    }
  }

  @Override
  public void replay (IEventBundle bundle)
  {
    ++bundleCount;
    for (ZenlaVioEventListener listener : listeners)
    {
      try
      {
        listener.eventsHappened(bundle);
      }
      catch (Exception ex)
      {
        // keep going in event of exception from the listener
        Globals.Log.error("Error during historical event replay of {" + bundle + "} from " + bundle.getSource() +
                ": " + ex, ex);
      }
    }
  }

  @Override
  public void close ()
  {
    Closer.close(in);
  }

  @Override
  public void addListener (ZenlaVioEventListener listener)
  {
    listeners.add(listener);
  }

  public static void main (String[] args) throws Exception
  {
    if (args.length == 0)
    {
      System.out.println("Usage: < file>");
    }
    else
    {
      // "-dumpgraph" is honoured only as the second of exactly two arguments.
      boolean dumpGraph = args.length == 2 && args[1].equalsIgnoreCase("-dumpgraph");
      // The graph is kept so that its size can be printed and dumped.
      NewStorageReader reader = new NewStorageReader(new File(args[0]), false);
      System.out.println("File start time: " + new Date(reader.getFileStartTime()));
      System.out.println("ModelGraph size: " + reader.modelGraphBytes.length);
      System.out.println("Continuous from last file? " + reader.wasContinuousFromLast());
      if (dumpGraph)
      {
        System.out.println("Dumping model graph:");
        reader.replayStartingGraph(new ZenlaVioEventListener()
        {
          @Override
          public void eventsHappened (IEventBundle bundle)
          {
            long time = bundle.getLocalEventTime();
            for (IEventNode event : bundle.getEvents())
            {
              System.out.print(bundle.getSource());
              System.out.print(": ");
              System.out.print(time);
              System.out.print(": ");

              System.out.println(event.toMultiLineString());
            }
          }
        });
      }
      Closer.close(reader);
    }
  }
}
