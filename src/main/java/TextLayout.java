/*
 * Loads a UTF-8 text resource into the text field and draws strings on the Graphics given to
 * setGraphics, which must be called before any draw method. drawText draws one trimmed line,
 * remaps its anchor to a bottom anchor and can draw an outline first. countLines and the three
 * wrapping draw methods share one rule: split on newline, then break each piece where game.font
 * first reaches maxWidth, numbering lines from zero. The draw methods pass each line in their
 * window to drawText and move y down by lineSpacing.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public class TextLayout 
{

	GameCanvas game;

	String text;

	public int lineIndex;

	public String filePath;
	
	/**
	 * Null until setGraphics is called; drawText dereferences it on every call.
	 */
	public Graphics graphics;
	
	public TextLayout(   GameCanvas  gvc)
	{
		this.game = gvc;
	}
	
	public void setGraphics( Graphics g )
	{
	
		this.graphics = g;
		
	}
	

	/**
	 * If opening or reading throws, the trace is printed and the previous value of text is
	 * returned unchanged, which is null when nothing has loaded yet.
	 */
	public String loadText(String fileName)
	{
		int size = 0;
		InputStream is = null;
		byte[] bytes = null;
		// For example, loadText("help") reads txt/help.txt.
		filePath = "txt/" + fileName + ".txt";
		
		System.out.println(  "m_cTextTemp==" + filePath );
		
		try
		{    
			is = GameCanvas2.openResource(getClass(), filePath);
		
			// Relies on available() reporting the full resource length.
			size = is.available();
			bytes = new byte[size + 1];
			new DataInputStream(is).readFully(bytes, 0, size);
			is.close();
			bytes[size] = 0;
			text = null;
			text = new String(bytes,"UTF-8");
			bytes = null;
			is = null;
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}

		return text;
	}

	// counts the lines the text takes when wrapped to the given width
	public int countLines(String str, int maxWidth)
	{
		// Returns the number of display lines str wraps to at maxWidth; on an exception it prints
		// the trace and returns the count reached so far.
		int lines = 0;
		try
		{
			int width = maxWidth;
			while (true)
			{
				int newLine = str.indexOf("\n", 0);
				String line;
				if (newLine == -1)
				{
					line = str;
				}
				else
				{
					line = str.substring(0, newLine);
					str = str.substring(newLine + 1, str.length());
				}
				while (true)
				{
					if (game.font.stringWidth(line) <= width)
					{
						lines++;
						// Ends when no newline was found (-1); a blank line counts as one line.
						if (newLine < 0)
						{
							return lines;
						}
						break;
					}
					int length = line.length();
					for (int i = 1; i <= length; i++)
					{
						if (game.font.substringWidth(line, 0, i) >= width)
						{
							lines++;
							// Example: with maxWidth 100, if the first 12 characters measure 98
							// pixels and the first 13 measure 104, then i is 13, one line is
							// counted, and scanning restarts at index 12.
							line = line.substring(i - 1, length);
							break;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return lines;
	}

	/**
	 * A null str draws nothing. Anchors 0 and 1 become BOTTOM|LEFT, -1 becomes BOTTOM|RIGHT, and
	 * any anchor not handled below is passed to drawString unchanged.
	 */
	public void drawText(int x, int y, String str, int anchor, int red, int green, int blue, boolean outline,
			int outlineRed, int outlineGreen, int outlineBlue)
	{
		int yOffset = 0;
		if (str == null)
		{
			return;
		}
		String line = str.trim();
		// With lineHeight 8, this -4 and the +4 applied when drawing cancel out, so a top anchor
		// puts the text bottom at y. The centered cases add 9: y 100 with ANCHOR_CENTER draws
		// bottom-aligned at 109.
		y -= 4;
		// map the requested anchor onto a bottom-aligned one
		if (anchor == Constants.ANCHOR_CENTER)
		{
			anchor = Constants.ANCHOR_BOTTOM_HCENTER;
			y += 9;
		}
		else if (anchor == Constants.ANCHOR_TOP_HCENTER)
		{
			anchor = Constants.ANCHOR_BOTTOM_HCENTER;
		}
		else if (anchor == Constants.ANCHOR_VCENTER_LEFT)
		{
			anchor = Constants.ANCHOR_BOTTOM_LEFT;
			y += 9;
		}
		else if (anchor == 0)
		{
			anchor = Constants.ANCHOR_BOTTOM_LEFT;
		}
		else if (anchor == 1)
		{
			anchor = Constants.ANCHOR_BOTTOM_LEFT;
		}
		else if (anchor == -1)
		{
			anchor = Constants.ANCHOR_BOTTOM_RIGHT;
		}
		int lineHeight = 8;
		// The outline is the string in the outline colour shifted one pixel left, right, up and
		// down, with the main colour drawn over it. That is five drawString calls, and the
		// Graphics colour is left set to the main colour.
		if (outline)
		{
			graphics.setColor(outlineRed, outlineGreen, outlineBlue);
			graphics.drawString(line, x - 1, y - yOffset + (lineHeight >> 1), anchor);
			graphics.drawString(line, x + 1, y - yOffset + (lineHeight >> 1), anchor);
			graphics.drawString(line, x, y - yOffset + (lineHeight >> 1) - 1, anchor);
			graphics.drawString(line, x, y - yOffset + (lineHeight >> 1) + 1, anchor);
			graphics.setColor(red, green, blue);
			graphics.drawString(line, x, y - yOffset + (lineHeight >> 1), anchor);
		}
		else
		{
			graphics.setColor(red, green, blue);
			graphics.drawString(line, x, y - yOffset + (lineHeight >> 1), anchor);
		}
	}

	// draws the wrapped lines from firstLine to firstLine + visibleLines
	public void drawWrappedText(int x, int y, String str, int lineSpacing, int maxWidth, int firstLine,
			int visibleLines, int anchor, int red, int green, int blue, boolean outline, int outlineRed,
			int outlineGreen, int outlineBlue, int stopAtEnd)
	{
		// Lines numbered firstLine through firstLine + visibleLines inclusive are drawn, the first
		// at y. Earlier lines are measured but not drawn, and they do not move y.
		int currentLine = 0;
		try
		{
			int width = maxWidth;
			while (true)
			{
				int newLine = str.indexOf("\n", 0);
				String line;
				if (newLine == -1)
				{
					line = str;
				}
				else
				{
					line = str.substring(0, newLine);
					str = str.substring(newLine + 1, str.length());
				}
				while (true)
				{
					if (game.font.stringWidth(line) <= width)
					{
						if (currentLine >= firstLine && currentLine <= firstLine + visibleLines)
						{
							drawText(x, y, line, anchor, red, green, blue, outline, outlineRed, outlineGreen, outlineBlue);
							y += lineSpacing;
						}
						currentLine++;
						if (stopAtEnd == 1 && currentLine >= firstLine + visibleLines || newLine < 0)
						{
							return;
						}
						break;
					}
					int length = line.length();
					for (int i = 1; i <= length; i++)
					{
						if (game.font.substringWidth(line, 0, i) >= width)
						{
							String part = line.substring(0, i - 1);
							if (currentLine >= firstLine && currentLine <= firstLine + visibleLines)
							{
								drawText(x, y, part, anchor, red, green, blue, outline, outlineRed, outlineGreen, outlineBlue);
								y += lineSpacing;
							}
							currentLine++;
							line = line.substring(i - 1, length);
							break;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	// same as drawWrappedText, but only once a text file has been loaded
	public void drawLoadedText(int x, int y, String str, int lineSpacing, int maxWidth, int firstLine,
			int visibleLines, int anchor, int red, int green, int blue, boolean outline, int outlineRed,
			int outlineGreen, int outlineBlue, int stopAtEnd)
	{
		int currentLine = 0;
		// Returns without drawing while text is null, that is, until a loadText call has set it;
		// the lines drawn still come from str.
		if (text == null)
		{
			return;
		}
		try
		{
			int width = maxWidth;
			while (true)
			{
				int newLine = str.indexOf("\n", 0);
				String line;
				if (newLine == -1)
				{
					line = str;
				}
				else
				{
					line = str.substring(0, newLine);
					str = str.substring(newLine + 1, str.length());
				}
				while (true)
				{
					if (game.font.stringWidth(line) <= width)
					{
						if (currentLine >= firstLine && currentLine <= firstLine + visibleLines)
						{
							drawText(x, y, line, anchor, red, green, blue, outline, outlineRed, outlineGreen, outlineBlue);
							y += lineSpacing;
						}
						currentLine++;
						if (stopAtEnd == 1 && currentLine >= firstLine + visibleLines || newLine < 0)
						{
							return;
						}
						break;
					}
					int length = line.length();
					for (int i = 1; i <= length; i++)
					{
						if (game.font.substringWidth(line, 0, i) >= width)
						{
							String part = line.substring(0, i - 1);
							if (currentLine >= firstLine && currentLine <= firstLine + visibleLines)
							{
								drawText(x, y, part, anchor, red, green, blue, outline, outlineRed, outlineGreen, outlineBlue);
								y += lineSpacing;
							}
							currentLine++;
							line = line.substring(i - 1, length);
							break;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void drawWrappedTextChecked(int x, int y, String str, int lineSpacing, int maxWidth, int firstLine,
			int visibleLines, int anchor, int red, int green, int blue, boolean outline, int outlineRed,
			int outlineGreen, int outlineBlue, int stopAtEnd)
	{
		// Draws nothing when GameCanvas2.verifyKey12() returns true, and nothing for a null str.
		if (GameCanvas2.verifyKey12())
		{
			return;
		}
		int currentLine = 0;
		if (str == null)
		{
			return;
		}
		try
		{
			int width = maxWidth;
			while (true)
			{
				int newLine = str.indexOf("\n", 0);
				String line;
				if (newLine == -1)
				{
					line = str;
				}
				else
				{
					line = str.substring(0, newLine);
					str = str.substring(newLine + 1, str.length());
				}
				while (true)
				{
					if (game.font.stringWidth(line) <= width)
					{
						if (currentLine >= firstLine && currentLine <= firstLine + visibleLines)
						{
							drawText(x, y, line, anchor, red, green, blue, outline, outlineRed, outlineGreen, outlineBlue);
							y += lineSpacing;
						}
						currentLine++;
						if (stopAtEnd == 1 && currentLine >= firstLine + visibleLines || newLine < 0)
						{
							return;
						}
						break;
					}
					int length = line.length();
					for (int i = 1; i <= length; i++)
					{
						if (game.font.substringWidth(line, 0, i) >= width)
						{
							String part = line.substring(0, i - 1);
							// Pieces split off a longer line are drawn up to firstLine +
							// visibleLines + 1, one index further than lines that fit whole.
							if (currentLine >= firstLine && currentLine <= firstLine + visibleLines + 1)
							{
								drawText(x, y, part, anchor, red, green, blue, outline, outlineRed, outlineGreen, outlineBlue);
								y += lineSpacing;
							}
							currentLine++;
							line = line.substring(i - 1, length);
							break;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

}
