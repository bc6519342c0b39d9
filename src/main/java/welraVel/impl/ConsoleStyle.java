/*
 * Turns a stream of terminal-style formatting calls (bold, reverse, foreground and background
 * color names, reset) into StyleRanges on an SWT StyledText, based on where the caret is. One
 * range is kept open from the caret offset at which the current style began. Each setter first
 * updates the color and bold fields, then applyCurrentStyle closes the open range up to the caret,
 * then setNewStyle opens a range with the new attributes. The closing range keeps its old look
 * because the StyleRange object holds its own color references.
 */
package welraVel.impl;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Display;

public class ConsoleStyle {

	private Font font;
	private StyledText text;

	/**
	 * The range being built; it is not on the widget until applyCurrentStyle gives it a positive
	 * length.
	 */
	private StyleRange currentStyleRange;

	/**
	 * Caret offset where the open range starts; -1 until the first range is opened.
	 */
	private int startStylePosition = -1;
	/**
	 * Last length written to the open range.
	 */
	private int lengthStylePosition = -1;

	private boolean boldStyle = false;

	private Color currentBackgroundColor = null;

	private Color currentForegroundColor = null;

	private Color RED;
	private Color GREEN;
	private Color BLUE;
	private Color BLACK;
	private Color WHITE;
	private Color YELLOW;
	private Color MAGENTA;
	private Color CYAN;
	private Color GRAY;

	private Color BOLD_RED;
	private Color BOLD_GREEN;
	private Color BOLD_BLUE;
	private Color BOLD_YELLOW;
	private Color BOLD_MAGENTA;
	private Color BOLD_CYAN;
	private Color BOLD_GRAY;

	public ConsoleStyle(StyledText text) {
		this.text = text;
		Display display = text.getDisplay();

		// Normal colors use the dark system variants, bold ones the bright variants
		RED = display.getSystemColor(SWT.COLOR_DARK_RED);
		GREEN = display.getSystemColor(SWT.COLOR_DARK_GREEN);
		BLUE = display.getSystemColor(SWT.COLOR_DARK_BLUE);

		GRAY = display.getSystemColor(SWT.COLOR_DARK_GRAY);
		WHITE = display.getSystemColor(SWT.COLOR_WHITE);
		YELLOW = display.getSystemColor(SWT.COLOR_DARK_YELLOW);
		MAGENTA = display.getSystemColor(SWT.COLOR_DARK_MAGENTA);
		CYAN = display.getSystemColor(SWT.COLOR_DARK_CYAN);
		BLACK = display.getSystemColor(SWT.COLOR_BLACK);

		BOLD_RED = display.getSystemColor(SWT.COLOR_RED);
		BOLD_GREEN = display.getSystemColor(SWT.COLOR_GREEN);
		BOLD_BLUE = display.getSystemColor(SWT.COLOR_BLUE);

		BOLD_YELLOW = display.getSystemColor(SWT.COLOR_YELLOW);
		BOLD_MAGENTA = display.getSystemColor(SWT.COLOR_MAGENTA);
		BOLD_CYAN = display.getSystemColor(SWT.COLOR_CYAN);
		BOLD_GRAY = display.getSystemColor(SWT.COLOR_GRAY);
	}

	public void setBold(boolean b) {
		if (b) {
			boldStyle = true;
		} else {
			boldStyle = false;
		}

		// Bold only switches the foreground between the dark and bright variant of the same hue.
		// BLACK, WHITE and null are left as they are, and the background is never touched.
		if (currentForegroundColor == RED || currentForegroundColor == BOLD_RED) {
			currentForegroundColor = boldStyle ? BOLD_RED
					: RED;
		} else if (currentForegroundColor == GREEN || currentForegroundColor == BOLD_GREEN) {
			currentForegroundColor = boldStyle ? BOLD_GREEN
					: GREEN;
		} else if (currentForegroundColor == BLUE || currentForegroundColor == BOLD_BLUE) {
			currentForegroundColor = boldStyle ? BOLD_BLUE
					: BLUE;
		} else if (currentForegroundColor == YELLOW || currentForegroundColor == BOLD_YELLOW) {
			currentForegroundColor = boldStyle ? BOLD_YELLOW
					: YELLOW;
		} else if (currentForegroundColor == MAGENTA|| currentForegroundColor == BOLD_MAGENTA) {
			currentForegroundColor = boldStyle ? BOLD_MAGENTA
					: MAGENTA;
		} else if (currentForegroundColor == CYAN || currentForegroundColor == BOLD_CYAN) {
			currentForegroundColor = boldStyle ? BOLD_CYAN
					: CYAN;
		} else if (currentForegroundColor == GRAY || currentForegroundColor == BOLD_GRAY) {
			currentForegroundColor = boldStyle ? BOLD_GRAY
					: GRAY;
		}

		applyCurrentStyle();
		setNewStyle();
	}

	public void setReverse(boolean b) {
		if (b ) {
			// The swap needs an existing range and happens only when b is true; passing false does
			// not swap the colors back.
			if (currentStyleRange != null) {
				Color tmp = currentForegroundColor;

				currentForegroundColor = currentBackgroundColor;
				currentBackgroundColor = tmp;
			}
		} 

		applyCurrentStyle();
		
		setNewStyle();
	}

	/**
	 * Unknown or null names leave the color unchanged but still end the open range at the caret.
	 * BLACK and WHITE ignore bold, and white is only matched by "WHITE_FOREGROUND".
	 */
	public void setForground(String colorName) {

		if ("RED".equals(colorName)) {
			currentForegroundColor = boldStyle ? BOLD_RED
					: RED;
		} else if ("GREEN".equals(colorName)) {
			currentForegroundColor = boldStyle ? BOLD_GREEN
					: GREEN;
		} else if ("BLUE".equals(colorName)) {
			currentForegroundColor = boldStyle ? BOLD_BLUE
					: BLUE;
		} else if ("YELLOW".equals(colorName)) {
			currentForegroundColor = boldStyle ? BOLD_YELLOW
					: YELLOW;
		} else if ("MAGENTA".equals(colorName)) {
			currentForegroundColor = boldStyle ? BOLD_MAGENTA
					: MAGENTA;
		} else if ("CYAN".equals(colorName)) {
			currentForegroundColor = boldStyle ? BOLD_CYAN
					: CYAN;
		} else if ("GRAY".equals(colorName)) {
			currentForegroundColor = boldStyle ? BOLD_GRAY
					: GRAY;
		} else if ("BLACK".equals(colorName)) {
			currentForegroundColor = BLACK;
		} else if ("WHITE_FOREGROUND".equals(colorName)) {
			currentForegroundColor = WHITE;
		}

		applyCurrentStyle();

		setNewStyle();
	}

	/**
	 * Backgrounds always use the dark variants and ignore bold; here white is matched by "WHITE".
	 */
	public void setBackground(String colorName) {
		if ("RED".equals(colorName)) {
			currentBackgroundColor = RED;
		} else if ("GREEN".equals(colorName)) {
			currentBackgroundColor = GREEN;
		} else if ("BLUE".equals(colorName)) {
			currentBackgroundColor = BLUE;
		} else if ("BLACK".equals(colorName)) {
			currentBackgroundColor =  BLACK;
		} else if ("WHITE".equals(colorName)) {
			currentBackgroundColor =  WHITE;
		} else if ("YELLOW".equals(colorName)) {
			currentBackgroundColor =  YELLOW;
		} else if ("MAGENTA".equals(colorName)) {
			currentBackgroundColor =  MAGENTA;
		} else if ("CYAN".equals(colorName)) {
			currentBackgroundColor =  CYAN;
		}

		applyCurrentStyle();
		setNewStyle();
	}

	/**
	 * Resets to white on black at normal weight. It also sets the widget-wide font and colors,
	 * which show wherever no range applies.
	 */
	public void setDefaultStyle() {
		currentBackgroundColor = BLACK;
		currentForegroundColor = WHITE;

		boldStyle = false;

		applyCurrentStyle();
		setNewStyle();

		
		if (startStylePosition == -1 || startStylePosition >= text.getCaretOffset()) {
			// The font is created once and freed through a dispose listener, because SWT fonts are
			// not released with the widget on their own.
			if (font == null) {
				font = new Font(text.getDisplay(), "Courier New", 10,
						SWT.NORMAL);
				text.addDisposeListener(e -> font.dispose());
			}
			text.setFont(font);

			 text.setBackground(BLACK);
			 text.setForeground(WHITE);
		}

	}

	/**
	 * If the caret has not moved since the range started, the same range object is reused, so
	 * several style calls at one spot add up. For example, bold followed by RED at offset 25 gives
	 * one bold bright-red range.
	 */
	private void setNewStyle() {
		if (text.getCaretOffset()  != startStylePosition) {
			currentStyleRange = new StyleRange();
			startStylePosition = currentStyleRange.start =  text.getCaretOffset();

			// This length is always 0 here; the range only grows when applyCurrentStyle runs
			// later.
			lengthStylePosition = currentStyleRange.length = text
					.getCaretOffset() - startStylePosition;
		}

		currentStyleRange.fontStyle = boldStyle ? SWT.BOLD : SWT.NORMAL;

		// Null colors are skipped, so a new range keeps the widget's own colors until a color is
		// chosen.
		if (currentBackgroundColor != null) {
			currentStyleRange.background = currentBackgroundColor;
		}
		if (currentForegroundColor != null) {
			currentStyleRange.foreground = currentForegroundColor;
		}
	}

	/**
	 * Stretches the open range to the caret and puts it on the widget. For a start of 10 and a
	 * caret at 25, the length is 15 and covers characters 10 to 24.
	 */
	public void applyCurrentStyle() {
		if (currentStyleRange != null
				&& lengthStylePosition != text.getCaretOffset()) {
			// A caret before the start would give a negative length, so the length is clamped to
			// 0.
			lengthStylePosition = currentStyleRange.length = text
					.getCaretOffset() - startStylePosition < 0 ? 0 : text
					.getCaretOffset() - startStylePosition;

			// An empty range is not applied, which happens when two style calls come at the same
			// caret offset.
			if (lengthStylePosition > 0) {
				text.setStyleRange(currentStyleRange);
			}
		}
	}
}
