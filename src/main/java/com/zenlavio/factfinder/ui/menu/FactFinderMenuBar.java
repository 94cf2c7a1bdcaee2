/*
 * Builds the main menu bar from five main menus, then appends extra actions registered through the
 * static addMenuItem methods. Registrations live in one static map shared by every menu bar and
 * are read only in the constructor. An action must therefore be registered before a menu bar is
 * created in order to appear in it.
 */
package com.zenlavio.factfinder.ui.menu;

import com.zenlavio.factfinder.ui.FactFinderFrame;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.util.MapToSet;

import java.lang.reflect.Constructor;
import java.util.Set;

import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuBar;

public class FactFinderMenuBar extends JMenuBar {

    /**
    @param actionClass the menu Action object you would like to add to the global Tools menu.*/
    public static void addMenuItem(Class<? extends Action> actionClass) {
        addMenuItem("Tools", actionClass);
    }

    /**
    @param menuName the name of the menu to add the item to ("Tools", "Reports", "File").
    @param actionClass the menu Action object you would like to add to the global menu.*/
    public static void addMenuItem(String menuName, Class<? extends Action> actionClass) {
        Globals.Log.info("Registering extra "+menuName+" menu item "+actionClass.getName());
        // Entries are stored as a set per menu name, so registering the same class twice under one
        // name adds it once.
        extraMenuItems.add(menuName, actionClass);
    }

    public FactFinderMenuBar(FactFinderFrame factFinderFrame) {
        this.add(new MainFileMenu(factFinderFrame));
        this.add(new MainEditMenu(factFinderFrame));
        this.add(new MainToolsMenu(factFinderFrame));
        this.add(new MainReportsMenu(factFinderFrame));
        this.add(new MainHelpMenu(factFinderFrame));

        this.installExtraMenuItems(factFinderFrame);
    }

    ///////////////////////////// IMPLEMENTATION /////////////////////////////
    private static final MapToSet<String, Class<? extends Action>> extraMenuItems = new MapToSet<String, Class<? extends Action>>();

    private void installExtraMenuItems(FactFinderFrame factFinderFrame) {
        for (int i = 0; i < getMenuCount(); i++) {
            JMenu m = getMenu(i);
            // Extras are matched by the menu's displayed text, so a registration only lands in a
            // menu whose text equals its name exactly. Names that match no menu are silently
            // ignored.
            Set<Class<? extends Action>> items = extraMenuItems.getOrEmpty(m.getText());
            if (!items.isEmpty()) {
                // The separator is added only when the menu has at least one extra, which keeps
                // extras apart from the built-in items.
                m.addSeparator();
                for (Class<? extends Action> actionClass : items) {
                    try {
                        m.add(makeExtraMenuItem(actionClass, factFinderFrame));
                    } catch (Exception e) {
                        // A failing action is logged and skipped, so the remaining extras still
                        // install.
                        Globals.Log.error("Error adding extra menu item: "+actionClass.getName()+": "+e, e);
                    }
                }
            }
        }
    }

    private Action makeExtraMenuItem(Class<? extends Action> actionClass, FactFinderFrame factFinderFrame) throws Exception {
        Constructor frameConstructor;
        try {
            // getConstructor finds only public constructors. A class with a public constructor
            // taking the frame receives the frame; otherwise its no-argument constructor is used,
            // and a failure there reaches the caller's catch.
            frameConstructor = actionClass.getConstructor(FactFinderFrame.class);
        } catch (NoSuchMethodException e) {
            frameConstructor = null;
        }
        if (frameConstructor != null) {
            return (Action) frameConstructor.newInstance(factFinderFrame);
        } else {
            return actionClass.newInstance();
        }
    }
}
