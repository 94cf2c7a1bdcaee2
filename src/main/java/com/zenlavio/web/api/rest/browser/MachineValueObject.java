/*
 * Public-field value object describing a machine, filled in by ModelSupport.getMachineVo and
 * ordered by name without regard to case.
 */
package com.zenlavio.web.api.rest.browser;

import com.zenlavio.util.io.XstreamSerializable;

public class MachineValueObject implements Comparable, XstreamSerializable {
	public static final long serialVersionUID = -3709934328450211249L;

	public String id;
	public String name;
	public String ipv4Tuple;
	public String os;

	/**
	 * Every string field starts non-null, which compareTo relies on when it lower-cases name.
	 */
	public MachineValueObject() {
		this.id = "123";
		this.name = "";
		this.ipv4Tuple = "";
		this.os = "";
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
	 * @return the ipv4Tuple
	 */
	public String getIpv4Tuple() {
		return ipv4Tuple;
	}

	/**
	 * @return the os
	 */
	public String getOs() {
		return os;
	}

	@Override
	public int compareTo(Object other) {
		if (other instanceof MachineValueObject) {
			MachineValueObject otherMachineValueObject = (MachineValueObject) other;
			return this.name.toLowerCase().compareTo(otherMachineValueObject.name.toLowerCase());
		} else {
			return 0;
		}
	}
}
