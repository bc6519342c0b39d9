/*
 * Exercises the AUTOSAR 2.1 queries of ModelAnalysis on the model of a source project, partly
 * through a scenario project that references it. The full-path lists come from names, so each
 * assertion checks both membership and order. Look-ups by path return the composition and mapping,
 * which then feed the implementation queries; the second implementation's Xfiles feed the runnable
 * query. Finally the SIMULATED_COMPONENT property on the scenario selects whose ports findInputs
 * and findOutputs report, first for one component and then for a mapping. Both projects are
 * deleted in finally, whatever fails.
 */
package util.autosar21;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.resources.IProject;
import org.junit.jupiter.api.Test;

import autosar21.genericstructure.commonpatterns.inlinetextmodel.inlines.Xfile;
import autosar21.genericstructure.infrastructure.identifiable.Identifiable;
import autosar21.swcomponent.components.AtomicSoftwareComponentType;
import autosar21.swcomponent.composition.CompositionType;
import autosar21.swcomponent.implementation.Implementation;
import autosar21.system.swmapping.SwCompToEcuMapping;
import util.AutosarTestProjects;
import util.common.FileManagement;

/**
 * The AUTOSAR 2.1 model queries that the ISN editor, the selection scripts and the
 * project wizards rest on, on tests/data/autosar21/model.arxml: components, compositions,
 * mappings and their full names, implementations of a composition, runnable of an Xfile, and the
 * inputs/outputs of the simulated component of a project referencing the model's project.
 */
public class ModelAnalysisTest {

	/**
	 * One shared query object serves every call in this test.
	 */
	private static final ModelAnalysis MA = ModelAnalysis.eINSTANCE;

	/**
	 * Maps each element to its full path while keeping list order, so comparing with Arrays.asList
	 * checks the order too.
	 */
	private static List<String> names(List<? extends Identifiable> elements) {
		return elements.stream().map(MA::getFullyQualifiedName).collect(Collectors.toList());
	}

	@Test
	public void queriesAnswerFromTheModel() throws Exception {
		IProject source = AutosarTestProjects.importModel("Model21", "autosar21");
		// The scenario holds no model of its own; every scenario look-up below can succeed only
		// through its reference to source.
		IProject scenario = AutosarTestProjects.create("Scenario21", "autosar21", source);
		try {
			assertEquals(Arrays.asList("/Demo/Components/SpeedSensor", "/Demo/Components/EngineCtrl"), names(MA.findAtomicSoftwareComponentTypes(source)));
			assertEquals(Arrays.asList("/Demo/Compositions/Vehicle"), names(MA.findCompositions(source)));
			assertEquals(Arrays.asList("/Demo/Ecu/VehicleSystem/VehicleMapping/EngineEcuMapping"), names(MA.findSwCompToEcuMappings(source)));

			// look-up by full name, through the referencing project too; unknown names give null
			CompositionType vehicle = MA.findComposition(scenario, "/Demo/Compositions/Vehicle");
			AtomicSoftwareComponentType engine = MA.findAtomicSoftwareComponentType(scenario, "/Demo/Components/EngineCtrl");
			SwCompToEcuMapping mapping = MA.findSwCompToEcuMapping(scenario, "/Demo/Ecu/VehicleSystem/VehicleMapping/EngineEcuMapping");
			assertEquals("EngineCtrl", engine.getShortName());
			assertEquals("EngineEcuMapping", mapping.getShortName());
			// A valid path to an element of another kind gives null, so the composition look-up
			// checks the element's type as well as its path.
			assertNull(MA.findComposition(scenario, "/Demo/Components/EngineCtrl"));
			// A bare short name gives null: only the full path from the root package is matched.
			assertNull(MA.findAtomicSoftwareComponentType(scenario, "EngineCtrl"));

			List<Implementation> implementations = MA.getImplementationListForCompositionType(source, vehicle);
			assertEquals(Arrays.asList("/Demo/Implementations/SpeedSensorImpl", "/Demo/Implementations/EngineCtrlImpl"), names(implementations));
			// The mapping yields the same two implementations as the composition, in the same
			// order.
			assertEquals(implementations, MA.getImplementationListForCompositionType(source, mapping));

			// an Xfile named after a runnable belongs to it; the header file to none
			List<Xfile> xfiles = implementations.get(1).getCodeDescriptor().getXfiles();
			assertEquals("/Demo/Components/EngineCtrlBehavior/EngineCtrl_Run", MA.getFullyQualifiedName(MA.getRunnableEntity(xfiles.get(1))));
			assertNull(MA.getRunnableEntity(xfiles.get(2)));

			// inputs are the require ports' data, outputs the provide ports', of the simulated component
			FileManagement.setProperty(scenario, "SIMULATED_COMPONENT", "/Demo/Components/EngineCtrl");
			assertEquals(Arrays.asList("SpeedIn_Speed"), MA.findInputs(scenario));
			assertEquals(Arrays.asList("TorqueOut_Torque"), MA.findOutputs(scenario));
			FileManagement.setProperty(scenario, "SIMULATED_COMPONENT", "/Demo/Ecu/VehicleSystem/VehicleMapping/EngineEcuMapping");
			// With the mapping as the simulated element, the lists also take in ports that the
			// single EngineCtrl did not have, so RawIn_Raw joins SpeedIn_Speed and SpeedOut_Speed
			// joins TorqueOut_Torque.
			assertEquals(Arrays.asList("RawIn_Raw", "SpeedIn_Speed"), MA.findInputs(scenario));
			assertEquals(Arrays.asList("SpeedOut_Speed", "TorqueOut_Torque"), MA.findOutputs(scenario));
		} finally {
			scenario.delete(true, null);
			source.delete(true, null);
		}
	}
}
