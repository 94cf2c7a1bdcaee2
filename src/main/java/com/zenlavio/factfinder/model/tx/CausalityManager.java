package com.zenlavio.factfinder.model.tx;

import com.zenlavio.factfinder.model.CompositeLink;
import com.zenlavio.factfinder.model.Fader;
import com.zenlavio.factfinder.model.ProcessPool;
import com.zenlavio.factfinder.model.filter.AppFilter;
import com.zenlavio.factfinder.model.util.Protocol;
import com.zenlavio.util.IpPort;
import com.zenlavio.util.MapToSet;
import com.zenlavio.util.io.BlueSerializable;

import gnu.trove.procedure.TLongProcedure;
import gnu.trove.set.hash.TLongHashSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.mutable.MutableInt;

/**
 * Manages the input/output causality for the process pool.
 */
public class CausalityManager implements BlueSerializable {

  public static final long serialVersionUID = 6328762588336488468L;
  private final MapToSet<Protocol, InputCausality> protocol2causalities = new MapToSet<Protocol, InputCausality>();
  private final ProcessPool owner;

  private long lastGcThreshold;

  public CausalityManager(ProcessPool owner) {
    super();
    this.owner = owner;
  }

  public void tick(long tick) {
    // Ticks are in ms: tick / 15000 is the tick index, so gc runs every 8th tick (every 2
    // minutes), and only in live mode.
    if (owner.getModelGraph().isLive() && tick / Fader.PeriodInMillis % 8 == 0) {
      //gc every now and then
      gcCausalities();
    }
  }

  public void markStats(CausalityStats stats) {
    stats.numManagers++;
    for (InputCausality ic : protocol2causalities.getAllValues()) {
      ic.markStats(stats);
    } //end for each input causality
  }

  public void stasis() {
    //clean up
    gcCausalities();
    //turn off live mode
    for (InputCausality cc : protocol2causalities.getAllValues()) {
      cc.stasis();
    }
  }

  public void gcCausalities() {
    long leftTime = owner.getModelGraph().getTimeSelection().getLeftTime();
    // An unchanged left edge means nothing new aged out since the last run. lastGcThreshold starts
    // at 0, so the first call with a nonzero left edge always runs.
    if (leftTime == lastGcThreshold) {
      //no data aged out
      return;
    }
    lastGcThreshold = leftTime;
    for (InputCausality cc : protocol2causalities.getAllValues()) {
      // Causalities whose last data predates the window are dropped whole. The rest are trimmed to
      // the window by gc(leftTime).
      if (cc.getLastDataTime() < leftTime) {
        protocol2causalities.remove(cc.getProtocol(), cc);
      }
      else {
        cc.gc(leftTime);
      }
    } //end for each input causality
  }

  public Collection<OutputCausality> getAllOutputCausalitiesFor(CompositeLink link) {
    ArrayList<OutputCausality> ocs = new ArrayList<OutputCausality>();
    for (InputCausality ic : protocol2causalities.getAllValues()) {
      ic.addAllOutputCausalitiesFor(ocs, link);
    }

    return ocs;
  }

  public Set<OutputCausality> getCausedTransactionsFor(OutputCausality oc) {
    Set<OutputCausality> sameTransactions = new HashSet<OutputCausality>();
    boolean matchFound = false;
    for (InputCausality ic : protocol2causalities.getAllValues()) {
      if (getCausedTransactionsFor(sameTransactions, oc, ic)) {
        matchFound = true;
      }
    }

    // Returns null rather than an empty set when no input causality matched, so callers must check
    // for null.
    return matchFound? sameTransactions: null;
  }

  private boolean getCausedTransactionsFor(Set<OutputCausality> answer, OutputCausality query, final InputCausality ic) {
    if (protocolAndPortMatches(query, ic)) {
      if (AppFilter.FbsDebugLogging) {
        System.out.println("        " + "found match with " + ic.getProtocol() + " " + ic.getIpPort());
      }
      //transactional inputs and outputs match, recursively find the matches
      //to this output, and get the data in/out if there is a transaction w/the same port
      return addOnlyDirectMatches(answer, query, ic);
    }

    boolean found = false;
    // Walks upstream through recursive inputs. A match further up makes this branch report true,
    // but only the matching node adds outputs to the answer.
    for (InputCausality downstream : ic.getRecursiveInputs()) {
      if (getCausedTransactionsFor(answer, query, downstream)) {
        found = true;
      }
    }
    if (found) {
      //we can safely keep walking up the causality chain, but we cannot
      //snarf up data into the results - we're not doing recursive causality
      //analysis here
      return true;
    }
    else {
      return false;
    }
  }

  /**
   * Now we're assuming in a transactional protocol that if
   * the output port and the input are the same, the transaction
   * is the same.  This may produce false positives but is the
   * best we can do without touching the env -- also note that
   * we have to do recursive look up as the caller just returns
   * those that are captured - we need to add the tx through all
   * the recursive matches too.
   */
  protected boolean protocolAndPortMatches(OutputCausality oc, InputCausality ic) {
    if (!oc.getProtocol().matchesForBFS(ic.getProtocol())) {
      return false;
    }
    // The port is compared only when both the link and the IpPort are present; otherwise a
    // protocol match alone counts.
    if (oc.getLink() != null && ic.getIpPort() != null) {
      //if the bound port is set, these guys must be
      //equal
      return ic.getIpPort().equals(oc.getLink().getBoundPort().getIpPort());
    }
    return true;
  }

  /**
   * Add all the output causality of this input causality
   * matching the direct output request ids, plus the outputs of
   * any recursive inputs for those request ids
   */
  protected boolean addOnlyDirectMatches(final Set<OutputCausality> answer,
      OutputCausality oc, final InputCausality ic) {
    final MutableInt foundMatches = new MutableInt();
    oc.forEachDirectOutput(new TLongProcedure() {

      @Override
      public boolean execute(long requestId) {
        //get transactional inputs and outputs matching the request id
        Set<OutputCausality> directMatches = ic.getDirectOutputs(requestId);
        if (directMatches != null) {
          //we found a match!
          answer.addAll(directMatches);
          foundMatches.increment();
        }
        //attempt to go up any recursive inputs and get any transactions
        //matching this request after that, too
        Set<InputCausality> recursiveInputs = ic.getRecursiveInputs(requestId);
        for (InputCausality recursiveInput : recursiveInputs) {
          answer.addAll(recursiveInput.getAllOutputs());
          foundMatches.increment();
        }
        // Returning true keeps forEachDirectOutput iterating; in Trove, a false result stops the
        // loop.
        return true;
      }
    });
    // True if any direct match or recursive input was found for any request id.
    return foundMatches.intValue() != 0;
  }

  public InputCausality getOrCreateInputCausalityFor(Protocol protocol, IpPort ipPort, long lastUsed) {
    Set<InputCausality> ics = protocol2causalities.getOrEmpty(protocol);
    for (InputCausality ic : ics) {
      // ObjectUtils.equals treats two nulls as equal, so a null IpPort reuses an existing
      // null-port causality.
      if (ObjectUtils.equals(ic.getIpPort(), ipPort)) {
        // Reuse refreshes the last data time, which keeps the causality from being dropped by
        // gcCausalities.
        ic.setLastDataTime(lastUsed);
        return ic;
      }

    }
    //didn't find one matching - make a new one
    InputCausality answer = new InputCausality(protocol, ipPort, lastUsed);
    protocol2causalities.add(protocol, answer);
    return answer;
  }

  /**
   * Adds to the caller's set; entries already in it are kept.
   */
  public void addAllUsedRequestIds(TLongHashSet rids) {
    //loop through each input causality, and look for the long requestids in them
    for (InputCausality ic : protocol2causalities.getAllValues()) {
      ic.addAllUsedRequestIds(rids);
    } //end for each input causality
  }

}
