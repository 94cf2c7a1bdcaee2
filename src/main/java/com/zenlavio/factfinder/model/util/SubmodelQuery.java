package com.zenlavio.factfinder.model.util;

import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.application.AppDiscoveryUtils;
import com.zenlavio.factfinder.model.application.Application;
import com.zenlavio.factfinder.model.policy.ApplicationPolicy;
import com.zenlavio.factfinder.model.policy.MachineIdentityPolicy;
import com.zenlavio.factfinder.ui.fulldetails.AppInfo;
import com.zenlavio.ms.rmi.RmiModel;
import com.zenlavio.util.io.BlueSerializable;

import java.io.IOException;
import java.io.Serializable;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Describes which part of the model graph a query needs.
 */
public abstract class SubmodelQuery implements BlueSerializable {

	public static final long serialVersionUID = -4699883139742197137L;
	
	/**
	 * Serializes the part of the model graph this query selects
	 * @return serialized submodel data
	 */
	public abstract byte[] slice(ModelGraph graph) throws IOException;
	
	/**
	 * At query time, there are often a few bits of SubmodelQuery-specific information that need to displayed to the
	 * user on the client. In order to compute them on the server, this method queries the server side model
	 * for that information, and returns some kind of serializable object containing the information.
	 * 
	 * Subclasses that have nothing to fetch return <code>null</code>.
	 */	
	public abstract Serializable getPass1ExtraSubmodelData(ModelGraph graph);
	
	/**
	 * Returns the machines involved in the submodel this query selects.
	 */
    abstract public Set<Machine> getAllMachines(ModelGraph graph);
    
    /**
     * Stores the extra data collected by {@link #getPass1ExtraSubmodelData(ModelGraph)} in the graph.
     */
    abstract public void setExtraSubmodelData(List<Serializable> extraSubmodelData_pass1, ModelGraph graph);
    
    /**
     * For display to the user.
     */
    @Override
    public abstract String toString();
    
    /**
     * Returns true for the WholeModel subclass that slices the entire model.
     */
    abstract public boolean isWholeModelQuery();
    
    /**
     * This subclass slices the entire model.
     */
    public static class WholeModel extends SubmodelQuery {
	/**
	 * This query selects the whole graph, so there is no pass-1 data to collect or store.
	 */
	public static final long serialVersionUID = 8443472474514989692L;

	@Override
	public byte[] slice(ModelGraph graph) throws IOException {
	    return RmiModel.byteifyModelGraph(graph);
	}
	
	@Override
	public Serializable getPass1ExtraSubmodelData(ModelGraph graph) {
	    return null;
	}

	@Override
	public void setExtraSubmodelData(List<Serializable> extraSubmodelData_pass1, ModelGraph graph) {
	    // no-op
	}
	
	@Override
	public Set<Machine> getAllMachines(ModelGraph graph) {
	    // Returns a new set, so callers can change it without touching the graph.
	    return new HashSet<Machine>(graph.getAllMachines());
		}
	
	@Override
	public String toString() {
	    return "Whole Model";
	}
	
	@Override
	public boolean isWholeModelQuery() {
	    return true;
	}
    }
    
    /**
     * This query selects the machines belonging to one application policy.
     */
    public static class AppSubmodel extends SubmodelQuery {
	public static final long serialVersionUID = -2469543272998427780L;
	private final ApplicationPolicy appPolicy;
	
	public AppSubmodel(ApplicationPolicy appPolicy) {
	    this.appPolicy = appPolicy;
	}

	@Override
	public byte[] slice(ModelGraph graph) throws IOException {
	    // A new Application is built on the graph for each call. It is unhooked only after the
	    // result has been produced, so the graph does not keep its links.
	    Application app = new Application(appPolicy, graph);
	    byte[] result = ModelGraph.serializeAppSubmodel(app);
	    app.unhookAppFromModel(); // cleans up all the cross-linkages the ModelGraph does not want
	    return result;
	}

	@Override
	public Serializable getPass1ExtraSubmodelData(ModelGraph graph) {
	    return null;
	}

	@Override
	public void setExtraSubmodelData(List<Serializable> extraSubmodelData_pass1, ModelGraph graph) {
	    // noop
	}

	@Override
	public Set<Machine> getAllMachines(ModelGraph graph) {
	    Application app = new Application(appPolicy, graph);
	    Set<Machine> result = new HashSet<Machine>(app.getAppContents().getAllMachinesInApp());
	    app.unhookAppFromModel();
	    return result;
	}

	@Override
	public String toString() {
	    return appPolicy.getPrimaryLabel();
	}

	@Override
	public boolean isWholeModelQuery() {
	    return false;
	}
    }
    
    /**
     * This query selects the neighbours of the application's machines rather than the machines
     * themselves.
     */
    public static class CorrelatronSubmodel extends SubmodelQuery {
	public static final long serialVersionUID = 7452456780998756705L;
	private final ApplicationPolicy appPolicy;
	
	public CorrelatronSubmodel(ApplicationPolicy appPolicy) {
	    this.appPolicy = appPolicy;
	}

	@Override
	public byte[] slice(ModelGraph graph) throws IOException {
	    Application app = new Application(appPolicy, graph);
	    byte[] result = ModelGraph.serializeCorrelatronSubmodel(app);
	    app.unhookAppFromModel(); // cleans up all the cross-linkages the ModelGraph does not want
	    return result;
	}
	
	@Override
	public Serializable getPass1ExtraSubmodelData(ModelGraph graph) {
	    return null;
	}

	@Override
	public void setExtraSubmodelData(List<Serializable> extraSubmodelData_pass1, ModelGraph graph) {
	    // noop because nothing to set
	    
	}

	@Override
	public Set<Machine> getAllMachines(ModelGraph graph) {
	    Application app = new Application(appPolicy, graph);
	    Set<Machine> result = new HashSet<Machine>();
	    // The result is the union of neighbours of every machine in the application. An empty
	    // application gives an empty set.
	    for (Machine m : app.getAppContents().getAllMachinesInApp())
		result.addAll(m.getAllNeighboringMachines());
	    app.unhookAppFromModel();
	    return result;
	}

	@Override
	public String toString() {
	    return "Correlatron on " + appPolicy.getPrimaryLabel();
	}

	@Override
	public boolean isWholeModelQuery() {
	    return false;
	}
    }
    
    public static class MachineFullDetailsSubmodel extends SubmodelQuery {
	public static final long serialVersionUID = 2411965697049579876L;
    private final MachineIdentityPolicy machinePolicy;
	
    public MachineFullDetailsSubmodel(MachineIdentityPolicy mip) {
	    this.machinePolicy = mip;
	}

	@Override
	public byte[] slice(ModelGraph graph) throws IOException {
	    Machine m = graph.findMachineByPolicy(machinePolicy);
	    // slice fails with IOException when the machine is missing, while getAllMachines returns
	    // an empty set.
	    if (m == null)
		throw new IOException("Couldn't find machine " + machinePolicy);
	    return ModelGraph.serializeMachineFullDetailsSubmodel(m);
	}
	
	@Override
	public Serializable getPass1ExtraSubmodelData(ModelGraph graph) {
	    TreeSet<AppInfo> result = new TreeSet<AppInfo>();
	    // Discovered application policies are refreshed on the server model first, so the active
	    // applications scanned below include them. This call changes the graph.
	    graph.getAppModel().updateDiscoveredAppPolicies(AppDiscoveryUtils.discoverPoliciesIfAllowed(graph));
		for (Application app : graph.getAppModel().getActiveApplications()) {
	    	if (app.getAppContents().contains(machinePolicy))
	    	    result.add(new AppInfo(app));
	    }
	    return result;
	}

	@Override
	public void setExtraSubmodelData(List<Serializable> extraSubmodelData_pass1, ModelGraph graph) {
	    TreeSet<AppInfo> result = new TreeSet<AppInfo>();
	    // Pass-1 results from several sources are merged into one sorted set. Entries that are not
	    // TreeSets, including nulls, are skipped. Duplicates collapse according to AppInfo's
	    // ordering.
	    for (Serializable o : extraSubmodelData_pass1) {
		if (o instanceof TreeSet) {
		    @SuppressWarnings("unchecked") TreeSet<AppInfo> set = (TreeSet<AppInfo>)o;
		    result.addAll(set);
		}
	    }
	    graph.setExtraSubmodelData(result);
	}

	@Override
	public Set<Machine> getAllMachines(ModelGraph graph) {
	    Machine target = graph.findMachineByPolicy(machinePolicy);
	    if (target == null)
		return Collections.emptySet();
	    return new HashSet<Machine>(target.getAllNeighboringMachines());
	}

	@Override
	public String toString() {
	    return "Full details on " + machinePolicy;
	}

	@Override
	public boolean isWholeModelQuery() {
	    return false;
	}
    }


}
