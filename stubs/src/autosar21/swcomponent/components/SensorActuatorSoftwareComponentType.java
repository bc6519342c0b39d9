// Stands in for the AUTOSAR metamodel (Artop) type autosar21.swcomponent.components.SensorActuatorSoftwareComponentType; only the members this product calls.
package autosar21.swcomponent.components;

/**
 * A sensor/actuator software component type, a kind of atomic component.
 */
public class SensorActuatorSoftwareComponentType extends AtomicSoftwareComponentType {
}
