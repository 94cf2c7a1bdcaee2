/*
 * Copies an event node tree recursively while shifting IPv4 values by four fixed per-octet
 * offsets; the input tree is not changed. Int and int-array fields whose names contain "IPv4" are
 * shifted, and a MachineID string gets the offsets appended when any offset is nonzero. All other
 * fields are copied as they are.
 */
package com.zenlavio.ms.storage;

import com.zenlavio.data.EventDataConsumer;
import com.zenlavio.data.EventNode;
import com.zenlavio.data.EventNodeRewriter;
import com.zenlavio.data.IEventNode;
import com.zenlavio.util.DataUtils;

public class IPOffsettingRewriter implements EventNodeRewriter
{
    /**
     * Offsets in the dotted order that DataUtils.IPv4ToString prints; they may be negative.
     */
    private final int[] offsets = new int[4];
    
    public IPOffsettingRewriter(int ip1, int ip2, int ip3, int ip4)
    {
	offsets[0] = ip1;
	offsets[1] = ip2;
	offsets[2] = ip3;
	offsets[3] = ip4;
    }
    
    @Override
    public EventNode rewrite(IEventNode currNode)
    {
	final EventNode data = new EventNode();
	currNode.iterateData(new EventDataConsumer()
	{
	    
	    @Override
	    public void booleanData(String fieldName, boolean value) throws Exception
	    {
		data.addBooleanData(fieldName, value);
	    }

	    @Override
	    public void bytesData(String fieldName, byte[] bytes) throws Exception
	    {
		data.addByteData(fieldName, bytes);
	    }

	    @Override
	    public void bytesArrayData(String fieldName, byte[][] bytes) throws Exception
	    {
		data.addBytesArrayData(fieldName, bytes);
	    }

	    @Override
	    public void intArrayData(String fieldName, int[] values) throws Exception
	    {
		// Unlike intData, this shifts every element, zeros included.
		if (isIpField(fieldName))
		{
		    int[] offsetValues = values.clone();
		    
		    for (int i = 0; i < values.length; i++)
		    {
			offsetValues[i] = offsetIp(values[i]);
		    }
		    
		    data.addIntArrayData(fieldName, offsetValues);
		}
		else
		{
		    data.addIntArrayData(fieldName, values);
		}		
	    }

	    @Override
	    public void stringArrayData(String fieldName, String[] data2) throws Exception
	    {
		data.addStringArrayData(fieldName, data2);
	    }

	    @Override
	    public void blobData(String fieldName, byte[] bytes) throws Exception
	    {
		data.addBlobData(fieldName, bytes);
	    }

	    @Override
	    public void dateData(String fieldName, long value) throws Exception
	    {
		data.addDateData(fieldName, value);
	    }

	    @Override
	    public void intData(String fieldName, int value) throws Exception
	    {
		// A zero value is copied unchanged rather than shifted.
		if (isIpField(fieldName) && value != 0)
		{
		    int v = offsetIp(value);		    
		    
		    data.addIntData(fieldName, v);
		}
		else
		{
		    data.addIntData(fieldName, value);
		}
	    }

	    private int offsetIp(int ipv4)
	    {
		String ipAddy = DataUtils.IPv4ToString(ipv4);
		
		String[] split = ipAddy.split("[.]");
		for (int i = 0; i < 4; i++)
		{
		    // Each octet wraps into 0..255: 250 + 10 gives 260 % 256 = 4, and 3 + (-5) gives -2,
		    // then (-2 + 256) % 256 = 254.
		    split[i] = Integer.toString((((Integer.parseInt(split[i]) + offsets[i]) % 256) + 256) % 256);
		}
		String offsetIp = split[0] + "." + split[1] + "." + split[2] + "." + split[3];
		
		int v = DataUtils.ip4ToInt(offsetIp);
		return v;
	    }

	    @Override
	    public void longData(String fieldName, long value) throws Exception
	    {
		data.addLongData(fieldName, value);
	    }

	    @Override
	    public void fixedPointData(String fieldName, int value) throws Exception
	    {
		data.addFixedPointData(fieldName, value);
	    }

	    @Override
	    public void stringData(String fieldName, String value) throws Exception
	    {
		if (fieldName.equals("MachineID") && isActuallyOffset())
		{
		    value += "-" + offsets[0] + "." + offsets[1] + "." + offsets[2] + "." + offsets[3];
		}
		data.addStringData(fieldName, value);		
	    }
	});
	
	// Kids are rewritten recursively, so the whole subtree is copied.
	for (IEventNode child: currNode.getKids())
	{
	    data.addKid(rewrite(child));
	}
	
	return data;
    }

    private boolean isIpField(String fieldName)
    {
	return fieldName.contains("IPv4");
    }
    
    private boolean isActuallyOffset()
    {
	for (int i = 0; i < offsets.length; i++)
	{
	    if (offsets[i] != 0)
		return true;
	}
	
	return false;
    }

}
