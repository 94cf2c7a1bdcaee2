/*
 * Collects node and edge value objects for JSON export through one shared static instance. The
 * static flags and app name are process-wide state. getJson serializes mapData with a single
 * shared Gson and produces a quoted empty string when mapData is null.
 */
package com.zenlavio.factfinder.ui.map.render;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class MapData {
	public static boolean exportJson=false;
	public static boolean mapChanged=false;
	public static MapData mapData = new MapData();
	public static String appName="(name not available)";
	public static Gson gson = new Gson();

	private List<NodeVo> nodes = new ArrayList<NodeVo>();
	private List<EdgeVo> edges = new ArrayList<EdgeVo>();

	public void removeAll(){
		nodes.clear();
		edges.clear();
	}

	public void addNode(NodeVo node){
		nodes.add(node);
	}

	public void addEdge(EdgeVo edge){
		edges.add(edge);
	}

	public static String getAppName() {
		return appName;
	}

	public static String getJson(){
		return  gson.toJson(mapData == null ? "" : mapData);
	}

}
