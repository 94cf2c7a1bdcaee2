/*
 * Drives a real machine picker dialog with java.awt.Robot. The test builds one picker row per
 * machine of the replayed demo model, shows the modal dialog from a posted event-queue task, and
 * then works it from the test thread. Every Swing read goes through onEdt. Mouse and key input
 * goes through the Robot and is followed by waitForIdle, so the table has updated before the next
 * read. The dialog is disposed in a finally block, so a failed assertion does not leave it open.
 */
package com.zenlavio.factfinder.ui.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.application.AppDiscoveryTest;
import com.zenlavio.factfinder.model.policy.MachineIdentityPolicy;
import com.zenlavio.factfinder.model.policy.ModelElementMatchingPolicy;
import com.jidesoft.grid.QuickTableFilterField;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Test;

/**
 * The console's machine picker (alert and policy context "Select Machines...") over the machines
 * of a model replayed from the demo recording: clicking the name header sorts the rows, typing in
 * the quick filter field (JIDE's QuickTableFilterField over a FilterableTableModel) reduces them,
 * and a checkbox ticked on a sorted, filtered view row selects that row's machine. Needs a display
 * (run under xvfb-run); skipped when headless.
 */
public class MachinePickerTest {

    /**
     * Runs the callable on the event dispatch thread and waits for it; an exception thrown there
     * is kept and rethrown on the calling thread, so the test fails on it instead of losing it on
     * the EDT. It must be called from outside the EDT, since invokeAndWait refuses to run from the
     * EDT itself.
     */
    private static <T> T onEdt(Callable<T> c) throws Exception {
        AtomicReference<T> r = new AtomicReference<T>();
        AtomicReference<Exception> e = new AtomicReference<Exception>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                r.set(c.call());
            } catch (Exception x) {
                e.set(x);
            }
        });
        if (e.get() != null) throw e.get();
        return r.get();
    }

    /**
     * Depth-first search in child order that returns the first component of the type, or null when
     * there is none; if the dialog held two tables, the earlier one in the hierarchy would win.
     */
    private static <T extends Component> T find(Container c, Class<T> type) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) return type.cast(child);
            if (child instanceof Container) {
                T found = find((Container) child, type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static List<String> viewNames(JTable table) throws Exception {
        return onEdt(() -> {
            List<String> names = new ArrayList<String>();
            // Column 1 is read as the machine name, and String.valueOf turns a null cell into the
            // text "null" instead of failing.
            for (int row = 0; row < table.getRowCount(); row++) names.add(String.valueOf(table.getValueAt(row, 1)));
            return names;
        });
    }

    private static void click(Robot robot, Component c, Rectangle r) throws Exception {
        Point p = onEdt(() -> c.getLocationOnScreen());
        // r is in c's own coordinates, so the pointer goes to its centre on screen; a header rect
        // at x 40 and width 120 puts it 100 pixels right of c's left edge.
        robot.mouseMove(p.x + r.x + r.width / 2, p.y + r.y + r.height / 2);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        // Lets the event queue handle the click before the caller reads any state.
        robot.waitForIdle();
    }

    @Test
    public void headerClickSortsFilterFieldReducesAndTickSelectsTheViewRowsMachine() throws Exception {
        // Without a display the test is skipped, not failed.
        Assume.assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
        ModelGraph model = AppDiscoveryTest.replayDemoWithShippedRules();
        // the rows as MachineContextPanel builds them from the console's model
        Set<MachinePicker.MachinePickerRow> rows = new HashSet<MachinePicker.MachinePickerRow>();
        MachineIdentityPolicy db01 = null;
        for (Machine machine : model.getAllMachines()) {
            MachineIdentityPolicy policy = machine.createMachineMatchingPolicy();
            rows.add(new MachinePicker.MachinePickerRow(policy, machine.getRulesCustomLabel()));
            // Keeps db01's policy so the final selection can be compared with it.
            if (machine.getName().equals("db01")) db01 = policy;
        }
        Set<ModelElementMatchingPolicy<Machine>> none = Collections.emptySet();
        MachinePicker picker = onEdt(() -> MachinePicker.createMachinePicker(null, rows, none));
        // The task is posted, not awaited, because awaiting would hold the test thread until the
        // dialog closes, and the test thread is what closes it.
        SwingUtilities.invokeLater(picker::packAndShow); // modal: returns when the dialog closes
        try {
            pickInShownDialog(picker, rows.size(), db01);
        } finally {
            onEdt(() -> {
                picker.dispose();
                return null;
            });
        }
    }

    private void pickInShownDialog(MachinePicker picker, int rowCount, MachineIdentityPolicy db01) throws Exception {
        Robot robot = new Robot();
        robot.setAutoDelay(20);
        // Polls up to 100 times at 100 ms, about ten seconds, for the dialog to show; if it never
        // shows, the loop just ends and the lookups below fail.
        for (int i = 0; i < 100 && !onEdt(picker::isShowing); i++) Thread.sleep(100);
        robot.waitForIdle();
        JTable table = onEdt(() -> find(picker.getContentPane(), JTable.class));
        QuickTableFilterField filter = onEdt(() -> find(picker.getContentPane(), QuickTableFilterField.class));

        List<String> ascending = viewNames(table);
        // No filter is typed yet, so every row is in view.
        assertEquals(rowCount, ascending.size());
        List<String> sorted = new ArrayList<String>(ascending);
        Collections.sort(sorted);
        assertEquals("opens sorted by name", sorted, ascending);

        // Clicks the centre of the header cell of view column 1, the name column.
        click(robot, table.getTableHeader(), onEdt(() -> table.getTableHeader().getHeaderRect(1)));
        List<String> descending = new ArrayList<String>(sorted);
        Collections.reverse(descending);
        assertEquals("a click on the name header turns the order", descending, viewNames(table));

        // Clicks the middle of the filter's text field to give it focus before typing.
        click(robot, filter.getTextField(), onEdt(() -> new Rectangle(filter.getTextField().getSize())));
        // Types "b0"; the expected list keeps the descending order after filtering, with web01
        // before db01.
        robot.keyPress(KeyEvent.VK_B);
        robot.keyRelease(KeyEvent.VK_B);
        robot.keyPress(KeyEvent.VK_0);
        robot.keyRelease(KeyEvent.VK_0);
        robot.waitForIdle();
        assertEquals(java.util.Arrays.asList("web01", "db01"), viewNames(table));
        // The label counts the rows in view against all rows, for example "(2 of 9 shown)" when
        // the model has nine machines.
        assertEquals("(2 of " + rowCount + " shown)", onEdt(() -> find(picker.getContentPane(), BlueLabel.class).getText()));

        JButton ok = onEdt(() -> (JButton) picker.getButtonPanel().getButtonByName("OK"));
        // OK starts disabled because the picker opened with no machines selected.
        assertFalse(onEdt(ok::isEnabled));
        // After the descending sort and the filter, view row 1 is db01, so a correct selection
        // proves the tick is mapped from view row to model row through both.
        click(robot, table, onEdt(() -> table.getCellRect(1, 0, true))); // db01's checkbox
        assertEquals(Collections.singleton(db01), picker.getSelectedMachines());
        assertTrue(onEdt(ok::isEnabled));

        click(robot, ok, onEdt(() -> new Rectangle(ok.getSize())));
        // Waits up to about five seconds for the OK click to close the dialog.
        for (int i = 0; i < 50 && onEdt(picker::isShowing); i++) Thread.sleep(100);
        assertEquals(JOptionPane.OK_OPTION, picker.getDialogResult());
    }
}
