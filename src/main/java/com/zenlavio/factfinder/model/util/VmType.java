package com.zenlavio.factfinder.model.util;

/**
 * Kinds of virtualization, each with a label for the host machine and one for the guest machine.
 *
 */
public enum VmType {	
	/**
	 * valueOf needs the exact lowercase constant name, such as "vmware". Renaming a constant
	 * changes name() and breaks parsing of stored names. Every constant must override both label
	 * methods, because both are abstract.
	 */
	hyperv {
		@Override
		public String getHostLabel() {
			return "Hyper-V Server";
		}
		
		@Override
		public String getGuestLabel() {
			return "Hyper-V Virtual Machine";
		}
	},
	ldom {
		@Override
		public String getHostLabel() {
			return "SPARC Hypervisor";
		}
		
		@Override
		public String getGuestLabel() {
			return "Solaris Logical Domain (LDom)";
		}
	},
	lpar {
		@Override
		public String getHostLabel() {
			return "POWER Hypervisor";
		}
		
		@Override
		public String getGuestLabel() {
			return "Logical Partition (LPAR)";
		}
	},
	vmware {
		@Override
		public String getHostLabel() {
			return "VMware Host";
		}
		
		@Override
		public String getGuestLabel() {
			return "VMware Virtual Machine";
		}
	},
	vpc {
		@Override
		public String getHostLabel() {
			return "Virtual PC Host";
		}
		
		@Override
		public String getGuestLabel() {
			return "Virtual PC Guest";
		}
	},
	xen {
		@Override
		public String getHostLabel() {
			return "Xen Server";
		}
		
		@Override
		public String getGuestLabel() {
			return "Xen Virtual Machine";
		}
	};
	
	/**
	 * Used when a machine hosts other virtual machines (a virtual machine monitor or hypervisor)
	 * @return english label denoting a virtual-machine-hosting machine
	 */
	public abstract String getHostLabel();
	
	/**
	 * Used when a machine is itself housed on a virtual machine monitor 
	 * @return english label denoting a guest machine
	 */
	public abstract String getGuestLabel();
}
