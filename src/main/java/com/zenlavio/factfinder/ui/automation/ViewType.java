/*
 * Maps short view names to view types and the classes that implement them. Each constant carries a
 * name and a class, and a static block fills a name-keyed map once, after all constants exist.
 * Both lookup methods read only that map and return null for an unknown name.
 */
package com.zenlavio.factfinder.ui.automation;

import com.zenlavio.factfinder.ui.appcenter.AppCenter;
import com.zenlavio.factfinder.ui.appcenter.AppDashboardTab;
import com.zenlavio.factfinder.ui.appex.MachineExplorer;
import com.zenlavio.factfinder.ui.transactions.MyTransactionsDashboardTab;
import com.zenlavio.factfinder.ui.transactions.TopTransactionsDashboardTab;

import java.util.HashMap;
import java.util.Map;

/**
 * Contains specific views of the ZenlaVio application.
 */
public enum ViewType {
    APP_CENTER ("appCenter", AppCenter.class),
    APP_DASHBOARD ("appDashboard", AppDashboardTab.class),
    TOP_TX_DASHBOARD ("topTxDashboard", TopTransactionsDashboardTab.class),
    MY_TX_DASHBOARD ("myTxDashboard", MyTransactionsDashboardTab.class),
    MACHINE_EXPLORER ("machineExplorer", MachineExplorer.class);
    
    /**
     * Keys are the name field values, not the enum constant names: "appCenter" finds APP_CENTER,
     * while "APP_CENTER" returns null.
     */
    private static Map<String, ViewType> nameMap = new HashMap<String, ViewType>();
    
    static {
        for (ViewType type : values()) {
            // If two constants shared a name, the later one in declaration order would replace the
            // earlier one.
            nameMap.put(type.name, type);
        }   
    }
    
    public String name;
    public Class clazz;
    
    public static ViewType getTypeForName(String name){
        return nameMap.get(name);
    }
    
    public static Class getClassForName(String name) {
        ViewType type = getTypeForName(name);
        // An unknown or null name gives null here rather than throwing.
        return type != null ? type.clazz : null;
    }
    
    private ViewType(String name, Class clazz) {
        this.name = name;
        this.clazz = clazz;
    }

}
