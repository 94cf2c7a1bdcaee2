package com.zenlavio.factfinder.model.util;

import com.zenlavio.util.io.BlueSerializable;

import javax.swing.ImageIcon;

/**
 * Operating system descriptor whose type is derived from the full name in the constructor. For
 * objects built by the constructor, the type therefore always matches the name.
 */
public class OperatingSystem implements BlueSerializable {

	public static final long serialVersionUID = -7519710140089846883L;
	
	/**
	 * Enum used to store various types of supported Operating Systems
	 */
	public enum OperatingSystemType {
        /**
         * Constants read the enclosing class's static icon fields, so the icon resources load when
         * this enum is first used.
         */
        WINDOWS("Windows", "Win", osWindowsIcon),
        SOLARIS("Solaris", "Sol", osSolarisIcon),
        LINUX("Linux", "Lin", osLinuxIcon),
        AIX("AIX", "AIX", osAIXIcon),
        /**
         * UNKNOWN has no names and no icon, so getIcon returns null for it.
         */
        UNKNOWN(null, null, null);
        ;
        
        private final String shortName;
        private final String abbrvName;
        private final ImageIcon icon;
        
        OperatingSystemType(final String shortName, final String abbrvName, final ImageIcon icon) {
            this.shortName = shortName;
            this.abbrvName = abbrvName;
            this.icon = icon;
        }
        
        public String getShortName() {
            return shortName;
        }
        
        public String getAbbrvName() {
            return abbrvName;
        }
        
        public ImageIcon getIcon() {
            return icon;
        }
    }
    
	/**
	 * Icons used to represent various OS types
	 */
	private static final String OSAIXPath = "/com/zenlavio/factfinder/ui/resource/icon_os_aix_12x12.gif";
	/**
	 * Each icon resource must be on the classpath. ImageIcon cannot be built from a missing
	 * resource, and class initialisation would fail.
	 */
	private static final ImageIcon osAIXIcon 		= new ImageIcon(OperatingSystem.class.getResource(OSAIXPath));
	
	private static final String OSSolarisPath = "/com/zenlavio/factfinder/ui/resource/icon_os_sol_12x12.gif";
	private static final ImageIcon osSolarisIcon	= new ImageIcon(OperatingSystem.class.getResource(OSSolarisPath));
	
	private static final String OSLinuxPath = "/com/zenlavio/factfinder/ui/resource/icon_os_linux_12x12.gif";
	private static final ImageIcon osLinuxIcon 	= new ImageIcon(OperatingSystem.class.getResource(OSLinuxPath));
	
	private static final String OSWindowsPath = "/com/zenlavio/factfinder/ui/resource/icon_os_win_12x12.gif";
	private static final ImageIcon osWindowsIcon 	= new ImageIcon(OperatingSystem.class.getResource(OSWindowsPath));
	
	private final OperatingSystemType operatingSystemType;
	private final String						fullName;
	private final boolean					is64bit;
	
	/**
	 * An unknown OS has a null name, so getFullNameWithBitness returns null for it.
	 */
	public OperatingSystem() {
		operatingSystemType = OperatingSystemType.UNKNOWN;
		fullName = null;
		is64bit = false;
	}
	
	public OperatingSystem(final String os, final boolean is64bit) {
		this.fullName = os;
		this.is64bit = is64bit;
		
		this.operatingSystemType = fullNameToOperatingSystemType(os);
	}
	
	/**
    * Transform the operating system name string
    * into a supported OperatingSystemType value.
    *
    * Default to UNKNOWN if there is no match or the
    * string is null.
    *
    * @param fullName String to be studied to evaluate
    *        the relevant Operating System
    *
    * @return The relevant OperatingSystemType value
    */
	public static OperatingSystemType fullNameToOperatingSystemType(final String fullName) {
        
        // Only the first run of letters is matched, case-insensitively. For example, "Windows
        // 2003" and "Windows2003" give "Windows". A name starting with a non-letter, such as "
        // Linux", yields an empty first piece and stays UNKNOWN, as does the empty string.
        OperatingSystemType operatingSystem = OperatingSystemType.UNKNOWN;
        
        if (fullName != null) {
        	
        	String osStringShort = "";
        	if(fullName!=null){
        		String regex="[^a-zA-Z]";
        		String[] subStrings = fullName.split(regex);
        		if(subStrings.length>0){
        			osStringShort = subStrings[0];
        		}
        	}	
            if (osStringShort.equalsIgnoreCase("windows")) {
                operatingSystem = OperatingSystemType.WINDOWS;
            } else if (osStringShort.equalsIgnoreCase("linux")) {
                operatingSystem = OperatingSystemType.LINUX;
            } else if (osStringShort.equalsIgnoreCase("sunos")) {
                operatingSystem = OperatingSystemType.SOLARIS;
            } else if (osStringShort.equalsIgnoreCase("aix")) {
                operatingSystem = OperatingSystemType.AIX;
            }
        }
        
        return operatingSystem;
    }
	
	public OperatingSystemType getOperatingSystemType() {
		return operatingSystemType;
	}
	
	/**
	 * Returns the full name of an OperatingSystem
	 */
	public String getFullName() {
	    return fullName;
	}
	
	/**
	 * Returns the full name of an OperatingSystem plus whether the OS is 32-bit or 64-bit.
	 * Example Output: Windows 2003 [64-bit]
	 */
	public String getFullNameWithBitness() {
	    // For example, "Linux" with is64bit set gives "Linux [64-bit]". Any non-null name gets a
	    // bitness suffix.
	    return (fullName == null ? null : (fullName + (is64bit ? " [64-bit]" : " [32-bit]")));
	}
	/**
	 * Returns the appropriate icon for the attached operating system.
	 * Returns null if the operating system is unknown.
	 */
	public ImageIcon getIcon() {
	    return operatingSystemType.getIcon();
	}

}
