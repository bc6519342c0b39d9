/*
 * Creates two workspace projects and makes one reference the other. It checks that
 * LinkFolderDecorator puts exactly one overlay on a folder named like the referenced project and
 * none on a folder with another name. A Recorder collects overlays in place of a real decoration.
 * It then stores two properties on the referencing project through FileManagement and reads them
 * back, and checks that a key never set reads as null. Both projects are deleted at the end.
 */
package decorator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.jface.viewers.IDecorationContext;
import org.eclipse.jface.viewers.DecorationContext;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.junit.jupiter.api.Test;

import util.common.FileManagement;

/**
 * A folder named after a project its project references gets the link overlay; another
 * folder gets none. Also the ASim.properties store those projects keep their settings in.
 */
public class LinkFolderDecoratorTest {

	/** Records the overlays a decorator adds. */
	static class Recorder implements IDecoration {
		/**
		 * Both addOverlay forms record into this list, so the count holds whichever form the
		 * decorator calls. The other setters are ignored because only overlays are checked.
		 */
		final List<ImageDescriptor> overlays = new ArrayList<>();
		@Override public void addPrefix(String prefix) { }
		@Override public void addSuffix(String suffix) { }
		@Override public void addOverlay(ImageDescriptor overlay) { overlays.add(overlay); }
		@Override public void addOverlay(ImageDescriptor overlay, int quadrant) { overlays.add(overlay); }
		@Override public void setForegroundColor(Color color) { }
		@Override public void setBackgroundColor(Color color) { }
		@Override public void setFont(Font font) { }
		/**
		 * Returns the default context, so a decorator that asks for one gets a non-null value.
		 */
		@Override public IDecorationContext getDecorationContext() { return DecorationContext.DEFAULT_CONTEXT; }
	}

	@Test
	public void folderOfAReferencedProjectIsDecorated() throws Exception {
		IProject source = ResourcesPlugin.getWorkspace().getRoot().getProject("Swc");
		IProject simulation = ResourcesPlugin.getWorkspace().getRoot().getProject("Simu");
		source.create(null);
		// A project must be open before its description can change or folders can be made in it.
		source.open(null);
		simulation.create(null);
		simulation.open(null);
		IProjectDescription description = simulation.getDescription();
		// The only link between the two projects is this reference; the folder "Swc" below matches
		// the referenced project's name "Swc".
		description.setReferencedProjects(new IProject[] { source });
		simulation.setDescription(description, null);
		IFolder linked = simulation.getFolder("Swc");
		IFolder other = simulation.getFolder("Other");
		// Both are plain folders made on disk rather than linked resources. The overlay can
		// therefore only come from the folder name and the reference.
		linked.create(true, true, null);
		other.create(true, true, null);

		Recorder onLinked = new Recorder();
		Recorder onOther = new Recorder();
		// A new decorator is used for each call, so nothing kept by one call can affect the other.
		new LinkFolderDecorator().decorate(linked, onLinked);
		new LinkFolderDecorator().decorate(other, onOther);
		assertEquals(1, onLinked.overlays.size());
		assertEquals(0, onOther.overlays.size());

		FileManagement.setProperty(simulation, "SIMULATED_COMPONENT", "/pkg/Swc");
		FileManagement.setProperty(simulation, "ENABLE_COVERAGE", "true");
		assertEquals("/pkg/Swc", FileManagement.getProperty(simulation, "SIMULATED_COMPONENT"));
		assertEquals("true", FileManagement.getProperty(simulation, "ENABLE_COVERAGE"));
		// A key that was never set reads as null rather than as an empty string.
		assertEquals(null, FileManagement.getProperty(simulation, "ENABLE_PROFILING"));

		simulation.delete(true, null);
		source.delete(true, null);
	}
}
