package com.zenlavio.factfinder.ui.map.render;

import com.zenlavio.factfinder.model.ModelElement;
import com.zenlavio.factfinder.model.ModelNode;

/**
 * The UI representation for a Process or a Process Group, holding its position index and its anchor state.
 */
public class ProcessOrGroupBox implements IVisualBox
{
	/** The corresponding Process or ProcessGroup (model version) */
	private final ModelElement processOrGroup;

	/** Order in which this box appears relative to the machine */
	private final int index;

	/** The anchor Y value; zero means no anchor */
	private int anchorYValue = 0;

	/** User anchored left, add anchor point for UI to connect with */
	private boolean anchorLeft;

	/** User anchored right, add anchor point for UI to connect with */
	private boolean anchorRight;

	/** Used to make UI decisions about how to render the box, given certain known constraints */
	private final boolean isInApp;

	/** Used to make UI decisions about how to render the box, given collapsed/expanded state */
	private final ABlueNodeRenderer.AnchorType anchorType;

	/**
	 * Constructor
	 * 
	 * @param processOrGroup the process or process group
	 * @param index order of the box relative to the machine
	 * @param isInApp is the box part of the application
	 * @param anchorType collapsed group, expanded group, or expanded process?
	 * @param anchorYValue the anchor Y value
	 * @param anchorLeft has left anchor: true/false
	 * @param anchorRight has right anchor: true/false
	 */
	public ProcessOrGroupBox(ModelElement processOrGroup, int index, boolean isInApp, ABlueNodeRenderer.AnchorType anchorType,
			int anchorYValue, boolean anchorLeft, boolean anchorRight)
	{
		// Everything except the anchor Y value and the two anchor flags is fixed here.
		this.processOrGroup = processOrGroup;
		this.index = index;
		this.isInApp = isInApp;
		this.anchorType = anchorType;
		this.anchorYValue = anchorYValue;
		this.anchorLeft = anchorLeft;
		this.anchorRight = anchorRight;
	}

	/**
	 * @return int
	 */
	public int getIndex()
	{
		return index;
	}

	/**
	 * @return the representation for this process or process group.
	 */
	public ModelElement getProcessOrGroup()
	{
		return processOrGroup;
	}

	/**
	 * Resets the anchor Y value and removes the left and right anchors.
	 */
	public void clearAnchors()
	{

		// Zero is the "no anchor" value, so this makes hasAnchor false. An anchor at Y 0 cannot be
		// told apart from none.
		anchorYValue = 0;
		anchorLeft = false;
		anchorRight = false;
	}

	/**
	 * Gets the anchor Y value.
	 * 
	 * @return the anchor Y value
	 */
	public int getAnchorYValue()
	{
		return anchorYValue;
	}

	/**
	 * @return if this box has a non-zero anchor Y value
	 */
	public boolean hasAnchor()
	{
		return anchorYValue != 0;
	}

	@Override
	public boolean hasLeftAnchor()
	{
		return anchorLeft;
	}

	@Override
	public boolean hasRightAnchor()
	{
		return anchorRight;
	}

	/**
	 * @return the anchor type
	 */
	public ABlueNodeRenderer.AnchorType getAnchorType()
	{
		return anchorType;
	}

	@Override
	public ModelElement getModelElement()
	{
		return processOrGroup;
	}

	@Override
	public ModelNode getModelNode()
	{
		// getModelNode and getText dereference processOrGroup and its machine. The constructor
		// does not check either for null.
		return processOrGroup.getMachine();
	}

	@Override
	public void addAnchorLeft()
	{
		// This sets only the flag and leaves anchorYValue unchanged, so hasAnchor can remain
		// false.
		anchorLeft = true;
	}

	@Override
	public void addAnchorRight()
	{
		anchorRight = true;
	}

	@Override
	public String getText()
	{
		StringBuilder buf = new StringBuilder();

		ModelElement pg = getProcessOrGroup();

		buf.append(pg.getName());
		buf.append(" on ");
		// The result has the form "<element name> on <machine name>".
		buf.append(pg.getMachine().getName());

		return buf.toString();
	}

	/**
	 * @return the isInApp
	 */
	public boolean isInApp()
	{
		return isInApp;
	}

}
