/*
 * Runs IsnFileValidator over an in-memory Document and reads back the problem markers it puts on
 * an empty workspace file. The validator receives the file, the input name "speed" and the output
 * name "gear". The eleven lines mix good lines with lines that each hold one fault. Markers are
 * collected into a TreeMap keyed by line number, so messages compare in line order.
 */
package pelroTia.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.text.Document;
import org.junit.jupiter.api.Test;

import pelroTia.Messages;

/**
 * The ISN validator puts a problem marker on each wrong line: unknown command, missing or
 * malformed time, unknown data name, missing value, extra tokens; comments and good lines pass.
 */
public class IsnFileValidatorTest {

	@Test
	public void eachFaultGetsAMarkerOnItsLine() throws Exception {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("Isn");
		project.create(null);
		project.open(null);
		IFile file = project.getFile("s.isn");
		file.create(new ByteArrayInputStream(new byte[0]), true, null);
		// From the results, "set" lines are checked against the first list and "check" lines
		// against the second: "set brake" is a wrong name, while "check gear" only lacks its
		// value.
		IsnFileValidator validator = new IsnFileValidator(file, Arrays.asList("speed"), Arrays.asList("gear"));
		String text = String.join("\n",
				"# a scenario",
				"set speed 12 # comment",
				"runto 1.5",
				"go 3",
				"runto -1",
				"runduring",
				"set brake 1",
				"check gear",
				"terminate now",
				"pause 2 3",
				"check gear 2");
		// The Document, not the empty file's contents, is what gets validated; markers still land
		// on the file.
		validator.validateDoc(new Document(text));

		Map<Integer, String> byLine = new TreeMap<>();
		// DEPTH_ZERO reads only the file's own markers. A second marker on the same line would
		// overwrite the first in the map.
		for (IMarker marker : file.findMarkers(IMarker.PROBLEM, true, IResource.DEPTH_ZERO)) {
			byLine.put((Integer) marker.getAttribute(IMarker.LINE_NUMBER), (String) marker.getAttribute(IMarker.MESSAGE));
		}
		List<String> expected = Arrays.asList(
				Messages.IsnFileValidator_Line_begins_with_a_command,
				Messages.IsnFileValidator_Time_value_is_missing,
				Messages.IsnFileValidator_Time_value_is_missing,
				Messages.IsnFileValidator_Wrong_data_name,
				Messages.IsnFileValidator_Data_value_is_missing,
				Messages.IsnFileValidator_Too_many_tokens,
				Messages.IsnFileValidator_Too_many_tokens);
		assertEquals(Arrays.asList(4, 5, 6, 7, 8, 9, 10), List.copyOf(byLine.keySet()));
		assertEquals(expected, List.copyOf(byLine.values()));
		project.delete(true, null);
	}
}
