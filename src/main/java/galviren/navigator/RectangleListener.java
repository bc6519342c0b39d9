/*
 * Paints horizontal bars into the third and fourth columns of a profiling tree row, sized from the
 * percentage that InfoProfiling reports for the row's function. Colors are made once from the
 * first event's display and freed when that event's widget is disposed; each later event only
 * reads them.
 */
package galviren.navigator;

import org.eclipse.cdt.core.model.IFunction;
import org.eclipse.core.resources.IProject;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

public class RectangleListener implements Listener
{
	private Color pinkColor = null;
	private Color blueColor = null;
	private Color lightGreyColor = null;
	
	/**
	 * Shared profiling data that supplies the percentage for call-graph rows.
	 */
	InfoProfiling infoProfiling = InfoProfiling.eInstance;

	public RectangleListener()
	{

	}

	public void handleEvent(Event event)
	{
		// Only blue is tested here because all three colors are created together in the first
		// call, so registering the dispose listener once here covers them all.
		if (blueColor == null)
		{
			blueColor = new Color(event.display, new RGB(89, 172, 255));
			// The three colors are released with the tree they paint.
			event.widget.addListener(SWT.Dispose, e -> { blueColor.dispose(); pinkColor.dispose(); lightGreyColor.dispose(); });
		}
		if (pinkColor == null)
		{
			pinkColor = new Color(event.display, new RGB(255, 128, 128));
		}
		if (lightGreyColor == null)
		{
			lightGreyColor = new Color(event.display, new RGB(190, 190, 190));
		}

		Rectangle bounds = event.getBounds();

		// set a fixed height and shift the y position so that the rectangle
		// is centered within the row
		Rectangle rect = new Rectangle(bounds.x, bounds.y + 3, bounds.width, 12);

		// Index 2 and 3 are the third and fourth columns. percent stays -1 when no value is found,
		// and that selects the grey cell or an empty cell below.
		if ((event.index == 2 || event.index == 3) && event.item != null)
		{
			// Get percentage and save it locally
			double percent = -1;
			// Call-graph rows hold a CDT function, which is looked up in InfoProfiling by its
			// project. Flat rows already hold the profiling record.
			if (event.item.getData() instanceof IFunction)
			{
				IFunction function = (IFunction) event.item.getData();
				IProject project = function.getCProject().getProject();
				InfoProfiling.Function info = infoProfiling.getProfilingInfo(project, function);
				
				if (info != null)
					percent = info.graphPercentOfFullTime;
			}
			else if (event.item.getData() instanceof InfoProfiling.Function)
			{
				InfoProfiling.Function info = (InfoProfiling.Function) event.item.getData();
		
				if (info != null)
					percent = info.flatPercentOfFullTime;
			}
			
			if (event.index == 2)
			{
				if (percent != -1)
				{
					// Time
					drawCoverRect(event.gc, rect, (int) (percent * 100), blueColor);
				}
				else
				{
					// Time
					if (event.item.getData() instanceof IFunction) // Only for call graph (not flat)
						drawNotAvailableRect(event.gc, rect, lightGreyColor);
				}
			}
			else if (event.index == 3 && event.item.getData() instanceof InfoProfiling.Function)
			{
				if (percent != -1)
				{
					// Call
						drawCoverRect(event.gc, rect, 10000 - (int) (percent * 100), pinkColor); // Reverse proportion
				}
				else
				{
					// Call
					if (event.item.getData() instanceof IFunction) // Only for call graph (not flat)
						drawNotAvailableRect(event.gc, rect, lightGreyColor);
				}
			}
		}
	}

	private void drawCoverRect(GC gc, Rectangle rect, int coverage, Color color)
	{
		Color bg = gc.getBackground();
		gc.setBackground(color);

		// coverage runs from 0 to 10000. A percent of 37.5 gives 3750, so for a 200-pixel cell w =
		// 200 * 3750 / 10000 = 75. The fourth column passes 10000 - 3750 = 6250, which gives 125.
		int w = rect.width * coverage / 10000;

		gc.fillRectangle(rect.x, rect.y, w, rect.height);

		// Restores the caller's background so that later painting in the same cell is unaffected.
		gc.setBackground(bg);
	}

	private void drawNotAvailableRect(GC gc, Rectangle rect, Color color)
	{
		Color bg = gc.getBackground();
		gc.setBackground(color);
		gc.fillRectangle(rect.x, rect.y, rect.width, rect.height);

		gc.setBackground(bg);
	}
}
