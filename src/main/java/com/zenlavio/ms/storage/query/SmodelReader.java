/*
 * Command-line tool that loads the one .smodel file given as its argument through
 * SmodelWriter.readModelFrom and prints the graph's statistics.
 */
package com.zenlavio.ms.storage.query;

import com.zenlavio.factfinder.model.util.ModelGraphStats;

import java.io.File;

public class SmodelReader {

	public static void main(String[] args) throws Exception {
		if (args.length != 1) {
			System.out.println("Usage: <smodel file>");
			return;
		}

		SmodelWriter.ModelAndChecksumResult model = SmodelWriter.readModelFrom(new File(args[0]));
		System.out.println(ModelGraphStats.getText(model.modelGraph));
	}

}
