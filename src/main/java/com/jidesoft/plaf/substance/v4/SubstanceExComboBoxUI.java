/*
 * Adapts the Substance combo box UI to ExComboBox. On install it keeps the combo and listens to
 * it, so the arrow button's visibility follows the combo's buttonVisible property. The popup,
 * renderer and editor are each looked up by a class name stored in UIManager defaults under an ID
 * the combo supplies, then built by reflection. When that lookup fails, each falls back to the
 * matching ExComboBox default class. Focus handling wraps the superclass listener and removes the
 * editor focus listeners added by the Swing base class.
 */
package com.jidesoft.plaf.substance.v4;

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

import org.jvnet.substance.SubstanceComboBoxUI;

/**
 * SubstanceComboBoxUI delegate which handles JIDE components.
 * <p/>
 * In theory, you should write classes such as SubstanceExComboBoxUI for all Substance UI delegates. They are usually
 * empty with only a couple of methods to override. However, due to the compatibility issue across different version of
 * Substance, we choose not to do that because end user will have to recompile the code whenever he/she switches to a
 * different version of Substance.
 */
public class SubstanceExComboBoxUI extends SubstanceComboBoxUI implements ExComboBoxUI, PropertyChangeListener {
    private JButton _button;
    /**
     * Holds the same component as the inherited comboBox field, typed as ExComboBox. Overrides
     * such as createPopup and createArrowButton read it.
     */
    protected ExComboBox _comboBox;

    public SubstanceExComboBoxUI() {
    }

    /**
     * The cast throws ClassCastException for a plain JComboBox. The no-arg constructor leaves this
     * field null until installUI.
     */
    public SubstanceExComboBoxUI(JComboBox combo) {
        _comboBox = (ExComboBox) combo;
    }

    public static ComponentUI createUI(JComponent c) {
        return new SubstanceExComboBoxUI((JComboBox) c);
    }

    @Override
    public void installUI(JComponent c) {
        // Set before super.installUI, because the Swing base installUI calls createPopup,
        // createArrowButton, createRenderer and createEditor, and all of them read _comboBox.
        if (c instanceof ExComboBox) {
            this._comboBox = (ExComboBox) c;
            this._comboBox.addPropertyChangeListener(this);
        }
        super.installUI(c);
    }

    @Override
    public void uninstallUI(JComponent c) {
        // Null when installUI was given a component that is not an ExComboBox, so there is no
        // listener to remove.
        if (this._comboBox != null) {
            this._comboBox.removePropertyChangeListener(this);
        }
        super.uninstallUI(c);
    }

    public void propertyChange(PropertyChangeEvent evt) {
        // All other property changes are ignored here.
        if ("buttonVisible".equals(evt.getPropertyName())) {
            _button.setVisible(_comboBox.isButtonVisible());
        }
    }

    @Override
    protected JButton createArrowButton() {
        if (_comboBox != null) {
            // A JButton from the combo is used as is. A null or non-JButton result falls through
            // to the standard Substance arrow button.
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
        // Copies the arrow button's doNotCancelPopup client property onto the combo box itself,
        // through the inherited comboBox field.
        comboBox.putClientProperty("doNotCancelPopup", button.getClientProperty("doNotCancelPopup"));
        return button;
    }

    private ComboPopup createPopupFromUIDefaults() {
        // The value must be a String class name. That class needs a constructor taking a
        // JComboBox, and the combo is passed in.
        Object comboPopupClassName =
                UIManager.getDefaults().get(_comboBox.getUIComboBoxPopupClassID());
        if (comboPopupClassName instanceof String) {
            Object comboPopup =
                    ReflectionUtils.createInstance((String) comboPopupClassName, new Class[]{JComboBox.class},
                            new Object[]{_comboBox});
            // A missing key, a non-String value or an object that is not a ComboPopup all give
            // null, which tells createPopup to use its default.
            if (comboPopup instanceof ComboPopup) {
                return (ComboPopup) comboPopup;
            }
        }
        return null;
    }

    private ListCellRenderer createRendererFromUIDefaults(ListCellRenderer cellRenderer) {
        Object componentUIClassName =
                UIManager.getDefaults().get(_comboBox.getUIComboBoxRendererClassID());
        if (componentUIClassName instanceof String) {
            // The built renderer gets the base renderer and the combo through a constructor taking
            // ListCellRenderer and ExComboBox. Any other result gives null.
            Object component =
                    ReflectionUtils.createInstance((String) componentUIClassName,
                            new Class[]{ListCellRenderer.class, ExComboBox.class},
                            new Object[]{cellRenderer, _comboBox});
            if (component instanceof ListCellRenderer) {
                return (ListCellRenderer) component;
            }
        }
        return null;
    }

    private ComboBoxEditor createEditorFromUIDefaults(ComboBoxEditor editor) {
        Object editorClassName =
                UIManager.getDefaults().get(_comboBox.getUIComboBoxEditorClassID());
        if (editorClassName instanceof String) {
            // Mirrors the renderer lookup, using a constructor taking ComboBoxEditor and
            // ExComboBox, and returns null unless the result is a ComboBoxEditor.
            Object component =
                    ReflectionUtils.createInstance((String) editorClassName,
                            new Class[]{ComboBoxEditor.class, ExComboBox.class},
                            new Object[]{editor, _comboBox});
            if (component instanceof ComboBoxEditor) {
                return (ComboBoxEditor) component;
            }
        }
        return null;
    }

    @Override
    protected ComboPopup createPopup() {
        ComboPopup comboPopup = createPopupFromUIDefaults();
        if (comboPopup != null) {
            return comboPopup;
        }
        return new ExComboBoxPopup(_comboBox);
    }

    @Override
    protected ListCellRenderer createRenderer() {
        // The superclass renderer is built first, so both the custom class and ExComboBoxRenderer
        // can receive it.
        ListCellRenderer listCellRenderer = super.createRenderer();
        ListCellRenderer component = createRendererFromUIDefaults(listCellRenderer);
        if (component != null) {
            return component;
        }
        return new ExComboBoxRenderer(listCellRenderer, _comboBox);
    }

    @Override
    protected ComboBoxEditor createEditor() {
        // As with the renderer, the base editor is created first and handed to whichever wrapper
        // is chosen.
        ComboBoxEditor editor = super.createEditor();
        ComboBoxEditor component = createEditorFromUIDefaults(editor);
        if (component != null) {
            return component;
        }
        return new ExComboBoxEditor(editor, _comboBox);
    }

    public PopupPanel getPopupPanel() {
        // Works only when the installed popup is an ExComboBoxPopup, which is the fallback in
        // createPopup. A popup built from UI defaults must also be of that class.
        return ((ExComboBoxPopup) popup).getPopupPanel();
    }

    @Override
    protected void configureEditor() {
        super.configureEditor();
        // Remove the focus listeners added by BasicComboBoxUI.
        FocusListener[] listeners = editor.getFocusListeners();
        for (FocusListener listener : listeners) {
            // Matching by class name also catches inner classes such as BasicComboBoxUI$Handler,
            // because their names contain the outer class name.
            if (listener.getClass().getName().indexOf("BasicComboBoxUI") != -1) {
                editor.removeFocusListener(listener);
            }
        }
    }

    @Override
    protected FocusListener createFocusListener() {
        // The superclass listener is passed in together with the combo, so the Basic focus
        // behavior stays available to ExComboBoxFocusListener.
        return new ExComboBoxFocusListener(_comboBox, super.createFocusListener());
    }
}
