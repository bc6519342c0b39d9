// Stands in for the AUTOSAR metamodel (Artop) type autosar3x.swcomponent.components.SensorActuatorSoftwareComponentType; only the members this product calls.
package autosar3x.swcomponent.components;

/**
 * A sensor/actuator software component type, a kind of atomic component.
 */
public class SensorActuatorSoftwareComponentType extends AtomicSoftwareComponentType {
}
