package com.zenlavio.factfinder.ui.components;

/**
 * A property table element used for separator lines.
 */
public class DetailsPropertySeparator extends AbstractPropertyTableElement
{
    /**
     * The renderer checks for this type and draws a line instead of the "---" text.
     */
    public DetailsPropertySeparator(int row, int col)
    {
        super("---", row, col);
    }
}
