/*
 * A search bar made of an "All Items" menu, a hinted text field and a help button. Opening the
 * menu asks the current tab for a new SearchPopup, puts it inside the menu and applies any text
 * already typed; deselecting or cancelling the menu removes the popup and drops the reference.
 * Every edit, or an Enter press, calls filter, which opens the menu when there is text and passes
 * the text to the popup. The menu and searchPopup are state shared by all these methods.
 */
package com.zenlavio.factfinder.ui;

import com.zenlavio.factfinder.ui.components.HintedTextField;
import com.zenlavio.factfinder.ui.help.ContextualHelpButton;
import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

public class SearchBox extends JComponent
{
    private HintedTextField search;
    private final FactFinderFrame owningFrame;
    private JMenu itemsMenu;
    /**
     * Set only while the menu is open and the current tab supplies a popup; null otherwise.
     */
    private SearchPopup searchPopup;

    //---------------------------------------------------------------------------------------------
    public SearchBox(FactFinderFrame owningFrame) {
        this.owningFrame = owningFrame;
        initUI();
    }
    
    //---------------------------------------------------------------------------------------------
    private void initUI()
    {
        search = new HintedTextField("Search for URLs, processes, hosts, ip addresses...", 35);
        search.setBackground(ZenlaVioColors.SEARCH_UNFOCUSED_BG);

        // The background marks whether the field has focus.
        search.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent e) {
                search.setBackground(ZenlaVioColors.SEARCH_UNFOCUSED_BG);
            }
            
            public void focusGained(FocusEvent e) {
                search.setBackground(ZenlaVioColors.SEARCH_FOCUSED_BG);
            }
        });
        
        setLayout(new BorderLayout());
        JMenuBar itemsMenuBar = new JMenuBar();
        this.itemsMenu = new JMenu("All Items ^");
        itemsMenu.addMenuListener(new MenuListener() {
            public void menuSelected(MenuEvent e) {
                // The popup is rebuilt each time the menu opens, so it always belongs to the tab
                // that is current at that moment.
                addContentToItemsMenu();
            }
            
            public void menuDeselected(MenuEvent e) {
                clearOutSearchPopup();
            }
            
            public void menuCanceled(MenuEvent e) {
                clearOutSearchPopup();
            }
        });
        itemsMenuBar.add(itemsMenu);
        add(itemsMenuBar, BorderLayout.WEST);
        add(search, BorderLayout.CENTER);
        add(new ContextualHelpButton("Search", false), BorderLayout.EAST);
        
        // Listen for changes to the text field and filter the list of items accordingly.
        search.getDocument().addDocumentListener(new DocumentListener() {
            public void removeUpdate(DocumentEvent e) {
                filter();
            }

            public void insertUpdate(DocumentEvent e) {
                filter();
            }
            
            public void changedUpdate(DocumentEvent e) {
                filter();
            }
        });
        
        // Listen for when the ENTER key is hit to refilter the search results.
        search.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                filter();
            }
        });
    }

    //---------------------------------------------------------------------------------------------
    private void clearOutSearchPopup() {
        // Removing the popup from the menu and nulling the field keep later filter calls from
        // reaching a popup that is no longer shown.
        itemsMenu.removeAll();
        searchPopup = null;
    }

    //---------------------------------------------------------------------------------------------
    protected void addContentToItemsMenu()
    {
        // Clearing first stops a repeated selection from stacking a second popup in the menu.
        clearOutSearchPopup();
        FactFinderTab currentTab = owningFrame.getCurrentTab();
        if (currentTab == null) {
            this.searchPopup = null;
            return;
        }
        searchPopup = currentTab.createSearchPopup();
        // A tab without a popup leaves the menu empty.
        if (searchPopup == null) return;
        // An empty search string is not passed on.
        if (search.getText().length() != 0) {
            searchPopup.setSearchFilter(search.getText());
        }
        itemsMenu.add(searchPopup);
    }

    //---------------------------------------------------------------------------------------------
    public void filter()
    {
        // Empty text never opens the menu. If the menu is already open, the empty string is passed
        // on so the popup drops its filter.
        if (search.getText().length() == 0) {
            if (itemsMenu.isPopupMenuVisible() && searchPopup != null) {
                this.searchPopup.setSearchFilter(search.getText());
            }
            return;
        }
        
        // With text, the menu is opened first so a popup exists, and the filter is then set here
        // as well; this covers the case where the menu was already open and menuSelected did not
        // run.
        showPopupFromSearchText();
        if (searchPopup != null) {
            this.searchPopup.setSearchFilter(search.getText());
        }
    }

    //---------------------------------------------------------------------------------------------
    public void setSearchFilter(String filter) {
        // setText changes the document, so the document listener then runs filter.
        this.search.setText(filter);
    }
    
    //---------------------------------------------------------------------------------------------
    /**
     * Meant to be called externally when the search popup is showing; passes the request on
     * to the popup, which double-clicks its result if there is only one.
     */
    public void doubleClickIfOnlyOneResult() {
        // Does nothing unless the menu is open and holds a popup.
        if (!itemsMenu.isPopupMenuVisible() || searchPopup == null) return;
        this.searchPopup.doubleClickIfOnlyOneResult();
    }

    //---------------------------------------------------------------------------------------------
    private void showPopupFromSearchText() {
        // When the menu is already open, it is not clicked again.
        if (itemsMenu.isPopupMenuVisible()) return;
        // doClick acts like a user click on the menu, which opens it and fires menuSelected.
        itemsMenu.doClick();
        search.requestFocusInWindow(); // Clicking on the 'All Items' menu moves focus there.  Return it back.
    }

    //---------------------------------------------------------------------------------------------
    public void closeSearchPopup()
    {
        // The popup menu is hidden directly before its content and reference are cleared.
        itemsMenu.getPopupMenu().setVisible(false);
        clearOutSearchPopup();
    }

    //---------------------------------------------------------------------------------------------
    public void focusForFind()
    {
        search.requestFocusInWindow();
        // Selecting all the text lets the next keystroke replace the old query.
        search.selectAll();
    }

    //---------------------------------------------------------------------------------------------
    public void setSearchEnabled(boolean b) {
        // The menu is enabled and disabled together with the field, so the popup cannot be opened
        // while search is off.
        search.setEnabled(b);
        itemsMenu.setEnabled(b);
    }
}
