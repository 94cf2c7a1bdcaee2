/*
 * Collects diagnostic data from a set of agents into per-agent directories under tempDir. go()
 * walks agentsToAsk one agent at a time, writes that agent's summary file and sends it
 * GetBlackBoxIndex and, when the collector version allows, GetPDData commands, each tagged with
 * this helper's random commandId, through sendRequestsHere. The anonymous listener that the
 * constructor registers on the event source picks up replies carrying the same commandId and hands
 * each one to the cached thread pool, which writes PD content and black-box files into the sending
 * agent's directory. After the last agent, go() waits so late replies can still arrive. close()
 * shuts the pool down, and from then on the listener ignores every bundle.
 */
package com.zenlavio.ms.server;

import com.zenlavio.data.DataDictionary;
import com.zenlavio.data.EventBundle;
import com.zenlavio.data.EventNode;
import com.zenlavio.data.IEventBundle;
import com.zenlavio.data.IEventNode;
import com.zenlavio.ms.rmi.RProgress;
import com.zenlavio.util.Closer;
import com.zenlavio.util.DataUtils;
import com.zenlavio.util.DirUtils;
import com.zenlavio.util.IOUtils;
import com.zenlavio.util.NamedThreadFactory;
import com.zenlavio.util.SneakyThrow;
import com.zenlavio.util.io.UserCancelledException;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AgentPDHelper implements Closeable, DataDictionary
{
    /**
     * Each agent's PD content is always written under this one name in its own directory, so a
     * second PD reply from the same agent replaces the first.
     */
    public static final String CollectorPdFileName = "collector.pd";
    /**
     * Holds every section node from the agent's entry in agentsToAsk, written in multi-line form
     * with a blank line after each.
     */
    public static final String CollectorSummaryFileName = "summary.txt";

    // wait 2 seconds between agents
    // TODO make configurable
    public static final long SleepBetweenAgents = 2 * 1000;
    
    // wait 2 minutes at the end of the request
    // TODO make configurable
    public static final long SleepAfterAllAgents = 2 * 60 * 1000; 

    /**
     * Root under which each agent gets a subdirectory named by its UUID string.
     */
    private final File tempDir;
    /**
     * Outgoing commands are delivered by calling eventsHappened on this listener with a
     * single-event bundle addressed to the agent.
     */
    private final ZenlaVioEventListener sendRequestsHere;
    /**
     * Keyed by agent UUID; each value maps a section name such as "IpInfo" or
     * "MachineConfiguration" to that agent's node. It is read on the caller's thread in go() and
     * on pool threads when replies are logged.
     */
    private final HashMap<UUID, HashMap<String, IEventNode>> agentsToAsk;
    /**
     * Every outgoing command carries this as CommandID, and the listener acts only on replies
     * whose CommandID equals it, so replies to another helper's commands are skipped.
     */
    private final String commandId;
    private final ZenlaVioEventListener myEventHandler;
    /**
     * Reply handling, including the file writes, runs on these threads instead of on the thread
     * that calls eventsHappened.
     */
    private final ExecutorService backgroundTasks;
    /**
     * Defaults to SleepAfterAllAgents and is changed only through debug_setSleepAfterAllAgents.
     */
    private long sleepAfterAllAgents = SleepAfterAllAgents;
    /**
     * Receives status text through setProgress; a UserCancelledException from it ends go().
     */
    private final RProgress progress;
    
    public AgentPDHelper(File tempDir,
                         ZenlaVioEventListener sendRequestsHere,
                         ZenlaVioEventSource source,
                         HashMap<UUID, HashMap<String, IEventNode>> agentsToAsk,
                         RProgress progress)
    {
        this.tempDir = tempDir;
        this.sendRequestsHere = sendRequestsHere;
        this.agentsToAsk = agentsToAsk;
        
        commandId = UUID.randomUUID().toString();
        
        this.progress = progress;
        
        // Threads are named with the commandId so pool threads can be matched to this helper.
        backgroundTasks = Executors.newCachedThreadPool(new NamedThreadFactory("PD " + commandId));
        
        // Captures commandId, backgroundTasks and agentsToAsk. It is registered with the source at
        // the end of the constructor, and since the source interface has no way to remove a
        // listener, it stays registered after close().
        myEventHandler = new ZenlaVioEventListener()
        {
            @Override
            public void eventsHappened(final IEventBundle events)
            {
                // After close() the pool would reject new tasks, so the whole bundle is dropped
                // here.
                if (backgroundTasks.isShutdown())
                    return; // nothing to do any more, the helper has been closed

                for (final IEventNode event : events.getEvents())
                {
                    String eventType = event.getType();
                    
                    // Only the three reply types whose CommandID matches this helper's are
                    // handled; an event with no CommandID fails the equals test and is skipped.
                    if (
                        (eventType == "PDResponse" ||
                            eventType == "BlackBoxFileContent" ||
                            eventType == "BlackBoxIndex")
                        &&
                        commandId.equals(event.getStringData("CommandID")))
                    {
                        // TODO we could make individual handleSomethings that don't
                        // need to go to a bg thread....
                        if (eventType == "PDResponse")
                        {
                            backgroundTasks.execute(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    try
                                    {
                                        // The bundle's source is the UUID of the agent that
                                        // replied, and it decides which directory the data lands
                                        // in.
                                        handlePDResponse(events.getSource(), event);
                                    }
                                    catch (Exception e)
                                    {
                                        // Errors are logged instead of propagating out of the
                                        // task, so one bad reply affects only its own file.
                                        Globals.Log.error("Error handling " + event +
                                            " from " + events.getSource() + ": "+ e, e);
                                    }
                                }
                            });
                        }
                        else if (eventType == "BlackBoxFileContent")
                        {
                            backgroundTasks.execute(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    try
                                    {
                                        handleBlackBoxFile(events.getSource(), event);
                                    }
                                    catch (Exception e)
                                    {
                                        Globals.Log.error("Error handling " + event +
                                            " from " + events.getSource() + ": "+ e, e);
                                    }
                                }
                            });
                        }
                        else if (eventType == "BlackBoxIndex")
                        {
                            backgroundTasks.execute(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    try
                                    {
                                        handleBlackBoxIndex(events.getSource(), event);
                                    }
                                    catch (Exception e)
                                    {
                                        Globals.Log.error("Error handling " + event +
                                            " from " + events.getSource() + ": "+ e, e);
                                    }
                                }
                            });
                        }
                    }
                }
            }

            // when we get PD from a Collector
            private void handlePDResponse(UUID agent,
                                          IEventNode event)
                                          throws Exception
            {
                // A nonzero FailureCode means the agent sent no data, so only the message is
                // logged. An agent missing from agentsToAsk still gets a name, because
                // getAgentName falls back to the UUID.
                if (event.getIntData("FailureCode") != 0)
                {
                    Globals.Log.error("Failure to get PD data from " + getAgentName(agent, agentsToAsk.get(agent)) +
                        ": " + event.getStringData("FailureMessage"));
                    return;
                }
                
                Globals.Log.info("PD: Got PD from " + getAgentName(agent, agentsToAsk.get(agent)));
                
                File target = new File(getAgentDir(agent), CollectorPdFileName); // only one for now
                
                byte[] data = event.getBlobData("Content");
                // The whole Content blob is already in memory and is copied into the file.
                IOUtils.copyToFileFromStream(new ByteArrayInputStream(data), target);
            }
            
            // when a Collector responds to GetBlackBoxFile event
            private void handleBlackBoxFile(UUID agent,
                                            IEventNode event)
                                            throws Exception
            {
                if (event.getIntData("FailureCode") != 0)
                {
                    Globals.Log.error("Failure to get blackbox file from " + getAgentName(agent, agentsToAsk.get(agent)) +
                        ": " + event.toSingleLineStringWithKids());
                    return;
                }
                
                Globals.Log.info("PD: Got BB from " + getAgentName(agent, agentsToAsk.get(agent)));
                
                // A reply without a File name is still kept, under a random unknown_bb_ name.
                String filename = event.getStringData("File");
                
                if (filename == null)
                    filename = "unknown_bb_" + UUID.randomUUID().toString();
                
                File agentDir = getAgentDir(agent);
                File target = new File(agentDir, filename);
                
                // Example: File "../other/x" resolves to tempDir/other/x, which does not start
                // with tempDir/<agent>/, so it is logged and not written.
                if (!isWithinDirectory(agentDir, target))
                {
                    Globals.Log.error("Ignoring blackbox file from " + getAgentName(agent, agentsToAsk.get(agent)) +
                        " with a name outside its directory: " + filename);
                    return;
                }
                
                byte[] data = event.getBlobData("Content");
                IOUtils.copyToFileFromStream(new ByteArrayInputStream(data), target);
            }
            
            // when a Collector responds to a GetBlackBoxIndex event; index responses are currently ignored
            private void handleBlackBoxIndex(UUID agent,
                                             IEventNode event)
            {
            }
            
            // Builds a GetBlackBoxFile command naming the File from an index node, tagged with
            // this helper's commandId, and sends it to that agent.
            private void request(UUID agent,
                                 IEventNode index)
            {
                EventNode request = new EventNode();
                request.addStringData("Type", "Command");
                request.addStringData("Action", "GetBlackBoxFile");
                request.addStringData("File", index.getStringData("File"));
                request.addStringData("CommandID", commandId);

                sendRequestsHere.eventsHappened(EventBundle.singleton(agent, request, System.currentTimeMillis()));
            }
        };
        
        source.addListener(myEventHandler);
    }
    
    //////////////////////////////////////////////////////////////////////////////

    public void debug_setSleepAfterAllAgents(final long sleep)
    {
        sleepAfterAllAgents = sleep;
    }
    
    /**
     * Called before every write; the directory is passed to DirUtils.ensureDirectory before it is
     * returned.
     */
    private File getAgentDir(UUID agent)
    {
        File dir = new File(tempDir, agent.toString());
        DirUtils.ensureDirectory(dir);
        return dir;
    }
    
    /**
     * Canonical paths resolve ".." and symbolic links before the prefix test. The appended
     * separator keeps a sibling from passing: with dir /t/a and target /t/ab/f, the prefix "/t/a/"
     * does not match. A target equal to dir itself also fails.
     */
    private static boolean isWithinDirectory(File dir, File target)
        throws java.io.IOException
    {
        String dirPath = dir.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
        return targetPath.startsWith(prefix);
    }
    
    /**
     * Agents are queried in key-set order, with a SleepBetweenAgents pause after each one that
     * succeeds. An ordinary failure is logged and the loop moves to the next agent without
     * pausing. User cancellation is rethrown. An interrupted pause becomes a
     * UserCancelledException, thrown through SneakyThrow.
     */
    public void go()
        throws UserCancelledException
    {
        for (UUID agent : this.agentsToAsk.keySet())
        {
            try
            {
                go(agent, this.agentsToAsk.get(agent));

                // touch base with the agent occasionally -- never more often than every 2 seconds
                Thread.sleep(SleepBetweenAgents);
            }
            catch (UserCancelledException e)
            {
                throw e;
            }
            catch (InterruptedException e)
            {
                Globals.Log.info("PD: Cancelled.");
                SneakyThrow.sneakyThrow(new UserCancelledException());
            }
            catch (Exception e)
            {
                Globals.Log.error("Error getting PD data from " + agent + ": " + e, e);
            }
        }
           
        // A cancellation reported here is thrown before the final wait starts.
        setProgress("Gathering final data from Collectors..."); 
        try
        {
            // An interrupt only ends this wait early; go() then returns normally.
            Thread.sleep(sleepAfterAllAgents);
        }
        catch (InterruptedException e)
        {
        }
    }

    /**
     * Sends this agent its commands but does not wait for replies; those arrive later through the
     * listener.
     */
    private void go(UUID agent,
                    HashMap<String, IEventNode> msg)
        throws Exception
    {
        setProgress("Querying " + getAgentName(agent, msg) + "... ");
        
        // Summary failures are only logged inside dumpAgentSummary, so the requests below still go
        // out.
        dumpAgentSummary(agent, msg);

        EventNode request = new EventNode();
        request.addStringData("Type", "Command"); // TODO symbol
        request.addStringData("Action", "GetBlackBoxIndex"); // TODO symbol
        request.addStringData("CommandID", commandId);
        
        String name = getAgentName(agent, msg);
        
        Globals.Log.info("Asking " + name + " for BlackBoxIndex");
        
        // The index request is sent to every agent, before the version check.
        sendRequestsHere.eventsHappened(EventBundle.singleton(agent, request, System.currentTimeMillis()));

        // Collectors with an unknown version or version 3.0 are not asked for PD data
        String ccv = getString(msg, "MachineConfiguration", "CollectorVersion");
        
        // Example: "3.0.2" and "3.05" both start with "3.0" and are skipped, while "3.1" and "4.0"
        // also get GetPDData.
        if (ccv == null || ccv.isEmpty() || ccv.startsWith("3.0"))
        {
            Globals.Log.info("Skipping PD request for " + name +
                " - collection version " + ccv);
            return;
        }
        
        EventNode request2 = new EventNode();
        request2.addStringData("Type", "Command"); // TODO symbol
        request2.addStringData("Action", "GetPDData"); // TODO symbol
        request2.addStringData("CommandID", commandId);
        
        Globals.Log.info("Asking " + name + " for PD Data");
        
        sendRequestsHere.eventsHappened(EventBundle.singleton(agent, request2, System.currentTimeMillis()));
    }
    
    @Override
    public void close()
    {
        // Queued tasks still run, but this call does not wait for them to finish.
        backgroundTasks.shutdown();
    }
    
    // failures to update progress are only logged, except for cancellation
    private void setProgress(String msg)
        throws UserCancelledException
    {
        // UserCancelledException is rethrown so go() stops; other failures are logged with the
        // message only, not the exception.
        try
        {
            this.progress.setString(msg);
        }
        catch (UserCancelledException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            Globals.Log.error("Error updating rprogress: " + msg);
        }
    }
    
    /**
     * PrintWriter creates or truncates the file. A null map fails at msg.values(), and that
     * failure is logged like any other. The explicit close in the try block and Closer.close in
     * finally together make sure the writer is closed on both paths.
     */
    private void dumpAgentSummary(UUID agent,
                                  HashMap<String, IEventNode> msg)
    {
        PrintWriter pw = null;
        
        try
        {
            File target = new File(getAgentDir(agent), CollectorSummaryFileName);
            pw = new PrintWriter(target);
            
            for (IEventNode child : msg.values())
            {
                pw.println(child.toMultiLineString());
                pw.println();
            }
            pw.close();
        }
        catch (Exception e)
        {
            Globals.Log.error("Error writing collector summary: " + e, e);
        }
        finally
        {
            Closer.close(pw);
        }
    }
    
    /**
     * Tries three names in order. First the DNS name from IpInfo. Then the LocalIPv4.0 integer
     * from IpInfo, formatted by DataUtils.IPv4ToString. Last, the UUID string. Any exception in
     * the second step, such as a null map or a missing IpInfo node, falls through to the UUID.
     */
    private String getAgentName(UUID agent,
                                HashMap<String, IEventNode> msg)
    {
        String result = getString(msg, "IpInfo", "LocalDNSName.0");
        
        if (result != null)
            return result;
        
        try
        {
            IEventNode ip = msg.get("IpInfo");
            
            int address = ip.getIntData("LocalIPv4.0");
            
            return DataUtils.IPv4ToString(address);
        }
        catch (Exception e)
        {
        }
        
        return agent.toString();
    }
    
    /**
     * Returns null when the map or the section node is missing; otherwise returns whatever
     * getStringData gives for the name.
     */
    private static String getString(HashMap<String, IEventNode> msg,
                                    String section, String name)
    {
        if (msg == null)
            return null;
        
        IEventNode node = msg.get(section);
        
        if (node == null)
            return null;
        
        return node.getStringData(name);
    }
}
