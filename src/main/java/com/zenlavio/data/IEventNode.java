package com.zenlavio.data;

import com.zenlavio.util.io.BlueSerializable;

import java.util.UUID;

//A node of an event tree: a type, keyed data fields and child nodes.

public interface IEventNode extends BlueSerializable {

	//Event tree traversal.
	IEventNode getParent();

	IEventNode getKid(int i);

	int getNumKids();

	Iterable<IEventNode> getKids();

	//Bulk data access: visits every data field with the given consumer.
	void iterateData(EventDataConsumer consumer);

	//Access to individual data fields
	boolean containsKey(String name);

	/**
	 * In EventNode, the long, date, boolean, int and fixed-point getters throw when the field is
	 * missing; array, byte and string getters return null.
	 */
	long getLongData(String name);

	long getDateData(String name);

	boolean getBooleanData(String name);

	int getIntData(String name);
	
	int getFixedPointData(String name);

	String getStringData(String name);

	byte[] getByteData(String name);

	UUID getGuidData(String name);
	
	UUID getGuid();

	int[] getIntArrayData(String name);

	String[] getStringArrayData(String name);

	byte[][] getBytesArrayData(String name);

	byte[] getBlobData(String name);

	boolean getOptionalBooleanData(String name);
	int getOptionalIntData(String name);
	int getOptionalIntData(String name, int defaultValue);
	long getOptionalLongData(String name);

	//Metadata
	String getType();

	String toMultiLineString();

	String toSingleLineStringWithKids();

	void compact();

	/**
	 * Fixed-point ints hold the value times 65536, e.g. 1.5 is stored as 98304.
	 */
	double FixedPointScalingFactor = 65536.0;

}
