/*
 * Moves the selected dashboard application one place later by supplying the bounds check and swap
 * used by the shared move logic.
 */
package com.zenlavio.factfinder.ui.admin.web;

import com.zenlavio.factfinder.ui.mvc.SelectionProvider;

import java.util.Collections;
import java.util.List;

import javax.swing.ImageIcon;

public class MoveDownAction extends AbstractMoveAppAction {

    private static final String ICON_PATH = "/com/zenlavio/factfinder/ui/resource/move_down_16x16.png";
    private static final ImageIcon ICON = new ImageIcon(StatusThresholdAction.class.getResource(ICON_PATH));

    public MoveDownAction(SelectionProvider selectionProvider) {
        super("Move Down", ICON, selectionProvider);
    }

    @Override
    protected boolean isValidIndex(int index, int appCount) {
        return index < appCount - 1;
    }

    @Override
    protected void swapEntries(List apps, int index) {
        Collections.swap(apps, index, index + 1);
    }

}
