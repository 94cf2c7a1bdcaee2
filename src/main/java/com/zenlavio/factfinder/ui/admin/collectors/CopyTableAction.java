/*
 * Copies the selected collector rows by reusing the JTable's own "copy" entry from its action map,
 * rather than formatting rows itself. The selection provider must be the JTable, since the
 * constructor casts it to one. The action is enabled only while at least one row is selected.
 */
package com.zenlavio.factfinder.ui.admin.collectors;

import com.zenlavio.factfinder.ui.automation.BlueAction;
import com.zenlavio.factfinder.ui.mvc.SelectionProvider;

import java.awt.Event;
import java.awt.event.ActionEvent;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JTable;

public class CopyTableAction extends AbstractAction implements BlueAction
{
    private static final String COPY_ICON_PATH = "/com/zenlavio/factfinder/ui/resource/copy_16x16.png";
    private static final ImageIcon COPY_ICON = new ImageIcon(RemoveCollectorsAction.class.getResource(COPY_ICON_PATH));
    private SelectionProvider selectionProvider;
    private final Action tableCopyAction;

    public CopyTableAction(SelectionProvider selectionProvider)
    {
        this(null, selectionProvider);
    }

    public CopyTableAction(String actionLabel, SelectionProvider selectionProvider)
    {
        super(actionLabel == null? "Copy Row(s)" : actionLabel, COPY_ICON);
        this.selectionProvider = selectionProvider;
        // The table's copy action is looked up once, here. If the table has none, actionPerformed
        // does nothing.
        this.tableCopyAction = ((JTable) selectionProvider).getActionMap().get("copy");

        putValue(Action.SHORT_DESCRIPTION, "Copy selected rows(s) to clipboard");
    }

    public void actionPerformed(ActionEvent activationEvent)
    {
        // The table is passed as the event source so the delegated copy action acts on this table.
        if (tableCopyAction != null)
            tableCopyAction.actionPerformed(new ActionEvent(selectionProvider, Event.ACTION_EVENT, null));
    }

    public boolean shouldBeEnabled()
    {
        Set selection = selectionProvider.getSelection();
        return selection != null && selection.size() > 0;
    }

    public void updateState()
    {
        setEnabled(shouldBeEnabled());
    }
}
