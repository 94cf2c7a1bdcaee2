/*
 * Lists machines from the live model graph. The list is served as HTML via EntityResource, as JSON
 * through the registered providers or the getJsonString path, and as XML via XStream. Every call
 * rebuilds the list from the current model.
 */
package com.zenlavio.web.api.rest;

import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.ms.server.MsMain;
import com.zenlavio.web.api.rest.browser.MachineValueObject;
import com.zenlavio.web.api.rest.browser.MachineVoSet;
import com.zenlavio.web.api.rest.browser.ModelSupport;
import com.google.gson.Gson;
import com.thoughtworks.xstream.XStream;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/machine")
public class MachineListResource extends EntityListResource {

	public List<MachineValueObject> getMachineList() {
		// The inherited parseQueryString returns a QueryParams with every field null, so without
		// an override no name filter or sorting applies.
		QueryParams params = parseQueryString();

		ModelGraph graph = MsMain.getServer().getLiveModel().getModelGraph();

		Set<Machine> machineSet = graph.getAllMachines();
		MachineVoSet all = new MachineVoSet();
		List<MachineValueObject> list = new ArrayList<>();

		for (Machine machine : machineSet) {
			String name = machine.getName();
			// Machines without an ID are dropped before any filtering.
			if (null == machine.getMachineID()) {
				continue;
			}
			// Screen based upon query params
			boolean shouldAdd = false;
			// With no name term set, every machine passes; otherwise a match on either term is
			// enough. For example, contains web and equals db1 keep both web-01 and db1.
			if ((null == params.nameContainsTerm && null == params.nameEqualsTerm)
					|| (null != params.nameContainsTerm && name.contains(params.nameContainsTerm))
					|| (null != params.nameEqualsTerm && name.equals(params.nameEqualsTerm))) {
				shouldAdd = true;
			}
			if (!shouldAdd) {
				continue;
			}

			// transform to a value object
			MachineValueObject mvo = ModelSupport.getMachineVo(machine);

			all.add(mvo);
			list.add(mvo);
		}

		// Post sorting.
		if (null != params.orderby) {
			// Sorts by MachineValueObject's natural ordering whenever orderby is set, whatever its
			// value.
			Collections.sort(list);
		}

		return list;
	}

	@Override
	protected Object getData() {
		return getMachineList();
	}

	@Override
	protected String getDataKey() {
		return "machines";
	}

	@Override
	protected String getTemplateName() {
		return "MachineList";
	}


	@Override
	public String getJsonString() { 
		return jsonFromEntityList();
	}

	public String jsonFromEntityList() {
		// Uses a default Gson instance with no custom settings.
		Gson gson = new Gson();
		String json = gson.toJson(getMachineList());
		return json;
	}

	@GET
	@Produces({ MediaType.APPLICATION_JSON})
	public Response getMachineDataJson() {
		return Response.ok(getMachineList(), MediaType.APPLICATION_JSON_TYPE).build();	
	}
	

	@GET
	@Produces({ MediaType.TEXT_XML })
	public String xmlFromMachineList() {
		XStream xstream = new XStream();
		List<MachineValueObject> machineList = getMachineList();
		// Serialized as an array rather than as the list.
		String xml = xstream.toXML(machineList.toArray(new MachineValueObject[machineList.size()]));
		return xml;
	}

}
