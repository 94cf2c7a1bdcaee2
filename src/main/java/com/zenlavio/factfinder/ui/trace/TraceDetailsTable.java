/*
 * A detail table that also stores which row holds the client/server heading; the row starts at 2
 * until setClientServerHeadingRow changes it.
 */
package com.zenlavio.factfinder.ui.trace;

import com.zenlavio.factfinder.ui.components.DetailsTable;

public class TraceDetailsTable extends DetailsTable
{
	private int clientServerHeadingRow = 2;

	public TraceDetailsTable()
	{
		super();
	}

	public void setClientServerHeadingRow(int row)
	{
		clientServerHeadingRow = row;
	}

	public int getClientServerHeadingRow()
	{
		return clientServerHeadingRow;
	}
}
