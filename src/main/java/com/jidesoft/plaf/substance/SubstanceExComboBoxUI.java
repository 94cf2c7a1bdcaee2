/*
 * Substance combo box UI for ExComboBox that keeps Substance's look but builds the popup, renderer
 * and editor from class names held in UIManager defaults under the combo's own IDs, and falls back
 * to the ExComboBox classes when none is set. The arrow button comes from the combo when it
 * supplies a JButton, and the UI listens for buttonVisible changes to show or hide it. installUI
 * sets _comboBox before the base install, because that install calls the create methods that read
 * it.
 */
package com.jidesoft.plaf.substance;

import com.jidesoft.combobox.ExComboBox;
import com.jidesoft.combobox.PopupPanel;
import com.jidesoft.plaf.ExComboBoxUI;
import com.jidesoft.plaf.basic.ExComboBoxEditor;
import com.jidesoft.plaf.basic.ExComboBoxFocusListener;
import com.jidesoft.plaf.basic.ExComboBoxPopup;
import com.jidesoft.plaf.basic.ExComboBoxRenderer;
import com.jidesoft.utils.ReflectionUtils;

import java.awt.event.FocusListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractButton;
import javax.swing.ComboBoxEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.ComboPopup;

import org.pushingpixels.substance.internal.ui.SubstanceComboBoxUI;

public class SubstanceExComboBoxUI extends SubstanceComboBoxUI implements ExComboBoxUI, PropertyChangeListener {
    /**
     * Holds whichever arrow button was created so that propertyChange can toggle its visibility
     * later.
     */
    private JButton _button;

    protected ExComboBox _comboBox;

    public SubstanceExComboBoxUI(JComboBox combo) {
        super(combo);
    }

    @SuppressWarnings("unused")
    public static ComponentUI createUI(JComponent c) {
        return new SubstanceExComboBoxUI((JComboBox) c);
    }

    @Override
    public void installUI(JComponent c) {
        // Only an ExComboBox is stored and listened to; another JComboBox leaves _comboBox null.
        if (c instanceof ExComboBox) {
            _comboBox = (ExComboBox) c;
            _comboBox.addPropertyChangeListener(this);
        }
        super.installUI(c);
    }

    @Override
    public void uninstallUI(JComponent c) {
        // Removes the listener added in installUI so the combo stops calling back into this UI.
        if (_comboBox != null) {
            _comboBox.removePropertyChangeListener(this);
        }
        super.uninstallUI(c);
    }

    public void propertyChange(PropertyChangeEvent evt) {
        // Only buttonVisible is handled; other property events are ignored.
        if ("buttonVisible".equals(evt.getPropertyName())) {
            _button.setVisible(_comboBox.isButtonVisible());
        }
    }

    @Override
    protected JButton createArrowButton() {
        // A combo-supplied button is used only if it is a JButton, since this method must return
        // one; any other AbstractButton falls through to the Substance arrow.
        if (_comboBox != null) {
            AbstractButton button = _comboBox.createButtonComponent();
            if (button instanceof JButton) {
                _button = (JButton) button;
                _button.setVisible(_comboBox.isButtonVisible());
                return (JButton) button;
            }
        }
        JButton button = super.createArrowButton();
        _button = button;
        _button.setVisible(_comboBox.isButtonVisible());
        // Copies the popup-cancel hint from the arrow button onto the combo box, so clicks on the
        // combo itself get the same treatment.
        comboBox.putClientProperty("doNotCancelPopup", button.getClientProperty("doNotCancelPopup"));
        return button;
    }

    private ComboPopup createPopupFromUIDefaults() {
        // Looks up a class name under the combo's popup ID and constructs it through a JComboBox
        // constructor; null means no usable entry, either because the value is not a String or
        // because the result is not a ComboPopup.
        Object className = UIManager.getDefaults().get(_comboBox.getUIComboBoxPopupClassID());
        if (className instanceof String) {
            Object instance = ReflectionUtils.createInstance((String) className, new Class[] { JComboBox.class }, new Object[] { _comboBox });
            if (instance instanceof ComboPopup) {
                return (ComboPopup) instance;
            }
        }
        return null;
    }

    private ListCellRenderer createRendererFromUIDefaults(ListCellRenderer cellRenderer) {
        Object className = UIManager.getDefaults().get(_comboBox.getUIComboBoxRendererClassID());
        if (className instanceof String) {
            // The renderer class must offer a constructor taking the Substance renderer and the
            // ExComboBox, so it can wrap the base renderer.
            Object instance = ReflectionUtils.createInstance((String) className, new Class[] { ListCellRenderer.class, ExComboBox.class }, new Object[] { cellRenderer, _comboBox });
            if (instance instanceof ListCellRenderer) {
                return (ListCellRenderer) instance;
            }
        }
        return null;
    }

    private ComboBoxEditor createEditorFromUIDefaults(ComboBoxEditor editor) {
        Object className = UIManager.getDefaults().get(_comboBox.getUIComboBoxEditorClassID());
        if (className instanceof String) {
            // As with the renderer, the editor class receives the Substance editor to wrap
            // together with the ExComboBox.
            Object instance = ReflectionUtils.createInstance((String) className, new Class[] { ComboBoxEditor.class, ExComboBox.class }, new Object[] { editor, _comboBox });
            if (instance instanceof ComboBoxEditor) {
                return (ComboBoxEditor) instance;
            }
        }
        return null;
    }

    @Override
    protected ComboPopup createPopup() {
        // A popup from UI defaults wins; otherwise an ExComboBoxPopup is used.
        ComboPopup popup = createPopupFromUIDefaults();
        if (popup != null) {
            return popup;
        }
        return new ExComboBoxPopup(_comboBox);
    }

    @Override
    protected ListCellRenderer createRenderer() {
        // The Substance renderer is always built first, because both the defaults-based renderer
        // and ExComboBoxRenderer wrap it.
        ListCellRenderer renderer = super.createRenderer();
        ListCellRenderer listCellRenderer = createRendererFromUIDefaults(renderer);
        if (listCellRenderer != null) {
            return listCellRenderer;
        }
        return new ExComboBoxRenderer(renderer, _comboBox);
    }

    @Override
    protected ComboBoxEditor createEditor() {
        // The Substance editor is built first and then wrapped, just as the renderer is.
        ComboBoxEditor editor = super.createEditor();
        ComboBoxEditor comboBoxEditor = createEditorFromUIDefaults(editor);
        if (comboBoxEditor != null) {
            return comboBoxEditor;
        }
        return new ExComboBoxEditor(editor, _comboBox);
    }

    public PopupPanel getPopupPanel() {
        // Casts the installed popup to ExComboBoxPopup to reach its panel.
        return ((ExComboBoxPopup) popup).getPopupPanel();
    }

    @Override
    protected void configureEditor() {
        super.configureEditor();

        // Checks each focus listener on the editor component; for example, one of class
        // javax.swing.plaf.basic.BasicComboBoxUI$Handler matches the name test and is removed.
        FocusListener[] focusListeners = editor.getFocusListeners();
        for (FocusListener listener : focusListeners) {
            if (listener.getClass().getName().indexOf("BasicComboBoxUI") != -1) { //$NON-NLS-1$
                // basic's focus listener will clear the selection always when focus lost
                editor.removeFocusListener(listener);
            }
        }
    }

    @Override
    protected FocusListener createFocusListener() {
        // Wraps the Substance focus listener so ExComboBoxFocusListener can act for the ExComboBox
        // while keeping the base behaviour it was given.
        return new ExComboBoxFocusListener(_comboBox, super.createFocusListener());
    }
}
