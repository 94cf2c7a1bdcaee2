// Stub replacing JIDE's commercial com.jidesoft.grid.TableHeaderPopupMenuInstaller: shows a popup menu, filled by the
// added customizers, on a right click on the table's header.
package com.jidesoft.grid;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.table.JTableHeader;

public class TableHeaderPopupMenuInstaller {
    private final JTable _table;
    private final List<TableHeaderPopupMenuCustomizer> _customizers = new ArrayList<>();
    private final MouseAdapter _listener = new MouseAdapter() {
        @Override
        public void mousePressed(MouseEvent e) {
            show(e);
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            show(e);
        }
    };

    public TableHeaderPopupMenuInstaller(JTable table) {
        _table = table;
        if (table.getTableHeader() != null) {
            table.getTableHeader().addMouseListener(_listener);
        }
        table.addPropertyChangeListener("tableHeader", evt -> {
            if (evt.getOldValue() instanceof JTableHeader) {
                ((JTableHeader) evt.getOldValue()).removeMouseListener(_listener);
            }
            if (evt.getNewValue() instanceof JTableHeader) {
                ((JTableHeader) evt.getNewValue()).addMouseListener(_listener);
            }
        });
    }

    public void addTableHeaderPopupMenuCustomizer(TableHeaderPopupMenuCustomizer customizer) {
        _customizers.add(customizer);
    }

    public void removeTableHeaderPopupMenuCustomizer(TableHeaderPopupMenuCustomizer customizer) {
        _customizers.remove(customizer);
    }

    private void show(MouseEvent e) {
        if (!e.isPopupTrigger() || _customizers.isEmpty()) {
            return;
        }
        JTableHeader header = _table.getTableHeader();
        JPopupMenu popup = new JPopupMenu();
        int column = header.columnAtPoint(e.getPoint());
        for (TableHeaderPopupMenuCustomizer c : _customizers) {
            c.customizePopupMenu(header, popup, column);
        }
        if (popup.getComponentCount() > 0) {
            popup.show(header, e.getX(), e.getY());
        }
    }
}
