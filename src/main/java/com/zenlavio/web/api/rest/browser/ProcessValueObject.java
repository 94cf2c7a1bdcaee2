/*
 * Public-field value object describing a process by ID, parent ID, name and command line, ordered
 * by name without regard to case.
 */
package com.zenlavio.web.api.rest.browser;

import com.zenlavio.util.io.XstreamSerializable;

public class ProcessValueObject implements Comparable, XstreamSerializable {
public static final long serialVersionUID = -2869400895679077307L;

	public String id;
	public String ppid;
	public String name;
	public String cmdLine;

	/**
	 * Every string field starts non-null, which compareTo relies on when it lower-cases name.
	 */
	public ProcessValueObject() {
		this.id = "123";
		this.ppid = "";
		this.name = "";
		this.cmdLine = "";
	}

	/**
	 * @return the id
	 */
	public String getId() {
		return id;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the ppid
	 */
	public String getPpid() {
		return ppid;
	}

	/**
	 * @return the cmdLine
	 */
	public String getCmdLine() {
		return cmdLine;
	}

	@Override
	public int compareTo(Object other) {
		if (other instanceof ProcessValueObject) {
			ProcessValueObject otherProcessValueObject = (ProcessValueObject) other;
			return this.name.toLowerCase().compareTo(otherProcessValueObject.name.toLowerCase());
		} else {
			return 0;
		}
	}
}
