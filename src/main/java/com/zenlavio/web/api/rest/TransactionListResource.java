/*
 * Lists the top transactions of the live model by average response time, after applying a
 * blacklist read from configuration. The list is served as HTML via EntityResource or as XML via
 * XStream. Each row gets a position id, the request pattern and a protocol label.
 */
package com.zenlavio.web.api.rest;

import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.metric.ARequestMetricFieldsFinder;
import com.zenlavio.factfinder.model.metric.MetricDisplayInformation;
import com.zenlavio.factfinder.model.metric.derived.RequestRollupMetric;
import com.zenlavio.factfinder.ui.appcenter.TransactionRollupAnalyzer;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.ms.server.MsMain;
import com.zenlavio.util.TopNScorer;
import com.zenlavio.web.api.rest.browser.TxValueObject;
import com.thoughtworks.xstream.XStream;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Path("/tx")
public class TransactionListResource extends EntityListResource {

	public List<TxValueObject> getTxList() {
		QueryParams params = parseQueryString();

		ModelGraph graph = MsMain.getServer().getLiveModel().getModelGraph();

		// Both filter sets hold only All and are passed to the analyzer unchanged.
		Set<String> appFilterList = new HashSet<String>();
		Set<String> machineFilterList = new HashSet<String>();
		appFilterList.add("All");
		machineFilterList.add("All");
		List appFilterListObjects = Collections.EMPTY_LIST;

		int defaultQueuedThreshold = 40;

		TransactionRollupAnalyzer analyzer = new TransactionRollupAnalyzer();
		// The blacklist comes from a configuration key and is added before the finder is
		// requested.
		Set<String> blacklist = Globals.getConfigStrings("zenlavio.factfinder.transactionBlacklist");
		analyzer.addBlacklist(blacklist);

		TopNScorer<RequestRollupMetric> topNFinder;

			// Builds the top-N finder with 100 as its first argument and the average response time
			// metric type, passing through the filter sets and the threshold of 40.
			topNFinder = analyzer.getTopNFinder(//
					100, //
					graph, //
					appFilterList, //
					machineFilterList, //
					MetricDisplayInformation.MetricType.AverageResponseTime, //
					null, //
					defaultQueuedThreshold);

		List<RequestRollupMetric> result = topNFinder.getResult();

		analyzer.getTotalTransactionCount();
		topNFinder.getFilteredCount();

		
		Set<TxValueObject> txSet = new HashSet<TxValueObject>();
		List<TxValueObject> list = new ArrayList<TxValueObject>();
		
		int counter = 0;

		for (RequestRollupMetric transaction : result) {
			// Stops once counter reaches limit, so limit 3 keeps rows 0 to 2. A null limit, the
			// inherited default, keeps every result.
			if (null != params.limit && counter >= params.limit)
				break;
			
			String pattern = transaction.getMetricsFinder().getName_RequestPatternOrRegex();
			transaction.createArtMetric();
			
			String label = transaction.getProtocol().getLabel();
			// For request-field finders, the label becomes the protocol label followed by a space
			// and the finder's direction text.
			if (transaction.getMetricsFinder() instanceof ARequestMetricFieldsFinder)
				label +=  " " + ((ARequestMetricFieldsFinder)transaction.getMetricsFinder()).getDirectionText();

			TxValueObject txVo = new TxValueObject();
			// The id is the zero-based position in the result order, so it does not change if the
			// list is sorted later.
			txVo.id = Integer.toString(counter);
			txVo.pattern = pattern;
			txVo.protocol = label;
			txSet.add(txVo);
			list.add(txVo);

			++counter;
		}

		// Post sorting.
		if (null != params.orderby) {
			// Sorting happens after ids are assigned and uses TxValueObject's natural ordering.
			Collections.sort(list);
		}

		return list;
	}

	@Override
	protected String getDataKey() {
		return "transactions";
	}

	@Override
	protected Object getData() {
		return getTxList();
	}

	@Override
	protected String getTemplateName() {
		return "TransactionList";
	}

	@GET
	@Produces({ MediaType.TEXT_XML })
	public String getXml() {
		XStream xstream = new XStream();
		List<TxValueObject> txList = getTxList();
		String xml = xstream.toXML(txList.toArray(new TxValueObject[txList.size()]));
		return xml;
	}

}
