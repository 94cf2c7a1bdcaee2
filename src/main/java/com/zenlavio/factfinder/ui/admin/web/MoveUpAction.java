/*
 * Moves the selected dashboard application one place earlier by supplying the bounds check and
 * swap used by the shared move logic.
 */
package com.zenlavio.factfinder.ui.admin.web;

import com.zenlavio.factfinder.ui.mvc.SelectionProvider;

import java.util.Collections;
import java.util.List;

import javax.swing.ImageIcon;

public class MoveUpAction extends AbstractMoveAppAction {

    private static final String ICON_PATH = "/com/zenlavio/factfinder/ui/resource/move_up_16x16.png";
    private static final ImageIcon ICON = new ImageIcon(StatusThresholdAction.class.getResource(ICON_PATH));

    public MoveUpAction(SelectionProvider selectionProvider) {
        super("Move Up", ICON, selectionProvider);
    }

    @Override
    protected boolean isValidIndex(int index, int appCount) {
        return index > 0;
    }

    @Override
    protected void swapEntries(List apps, int index) {
        Collections.swap(apps, index, index - 1);
    }

}
