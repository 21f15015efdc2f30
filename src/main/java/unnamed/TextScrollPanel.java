/*
 * Draws a framed block of wrapped text with a vertical scrollbar and scrolls it by one pixel per
 * step. updateKeys turns the two scroll keys into a direction and a hold counter. drawContent
 * moves the text when that counter passes 3, keeps the offset in range and draws the thumb to
 * match.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Graphics;

public abstract class TextScrollPanel extends BaseScreen
{

	public TextScrollPanel(GameEngine engine)
	{
		super(engine);
		buffer = new ByteArrayOutputStream(1024);
		leftSoftKeyLabel = "(\u5de6\u8f6f\u952e)";
		rightSoftKeyLabel = "(\u53f3\u8f6f\u952e)";
	}

	public final void updateKeys()
	{
		// A key counts only while holdTicks is 0; setting it to 3 and then adding 1 lets the next
		// drawContent move one step, and releasing every key resets the counter.
		if (Input.isPressed(0) && holdTicks == 0)
		{
			scrollDir = 1;
			holdTicks = 3;
		}
		else if (Input.isPressed(2) && holdTicks == 0)
		{
			scrollDir = -1;
			holdTicks = 3;
		}
		else
		{
			scrollDir = 0;
		}
		if (scrollDir != 0)
		{
			holdTicks++;
		}
		else
		{
			holdTicks = 0;
		}
	}

	public final void drawContent(Graphics g, String text)
	{
		GameUtils.drawFrame(g, originX, this.originY, width, height, borderSize);
		int textHeight = GameUtils.drawWrappedText(text, width - 4, -scrollY, 11, g, originX + 2, this.originY + 2);
		if (this.holdTicks > 3)
		{
			scrollY += scrollDir;
			// scrollY stays between thumbUnit - textHeight and 0, so the end of the text can
			// scroll up to the top edge.
			if (scrollY < thumbUnit - textHeight)
			{
				scrollY = thumbUnit - textHeight;
			}
			if (scrollY > 0)
			{
				scrollY = 0;
			}
			this.holdTicks = 1;
		}
		int thumbHeight;
		g.setClip(0, 0, 176, 220);
		g.setColor(0x666666);
		g.fillRect(trackX, this.originY, 3, height);
		// The thumb appears only when the text is taller than thumbUnit.
		if (textHeight > thumbUnit)
		{
			g.setColor(0xAAAAAA);
			// With textHeight 424 and scrollY -100: thumbY = 100 * 212 / 424 = 50 and thumbHeight
			// = 11 * 212 / 424 = 5.
			int thumbY = -scrollY * height / textHeight;
			thumbHeight = thumbUnit * height / textHeight;
			// A thumb ending within 2 pixels of the track's end is stretched to reach it, hiding
			// rounding gaps.
			if (Math.abs(thumbY + thumbHeight - height) < 2)
			{
				thumbHeight = height - thumbY;
			}
			g.fillRect(trackX, this.originY + thumbY, 3, thumbHeight);
		}
		GameUtils.drawCorners(g, originX, this.originY, width, height, borderSize);
	}

	public int scrollY;

	private int scrollDir;

	private int holdTicks;

	public int width;

	private int height;

	public String leftSoftKeyLabel;

	public String rightSoftKeyLabel;

	public String text;

	public int stage;

	public int originX;

	public int originY;

	private int trackX;

	private int thumbUnit;

	public int borderSize;

	private ByteArrayOutputStream buffer;

	{
		width = 168;
		height = 212;
		originX = 4;
		originY = 4;
		trackX = originX + width - 3;
		// 212 / 18 gives 11, the same as the line height passed to drawWrappedText.
		thumbUnit = height / 18;
		borderSize = 2;
	}
	
}
