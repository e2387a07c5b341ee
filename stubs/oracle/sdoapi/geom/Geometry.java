/*
 * Replacement for the SDO API geometry types (oracle.sdoapi.geom), which no package registry
 * serves: the base of every shape the adapter builds.
 */
package oracle.sdoapi.geom;

public abstract class Geometry {
	public abstract Envelope getEnvelope();

	/**
	 * @return the class of the geometry; its getName() names the type
	 */
	public Class getGeometryType() {
		return getClass();
	}
}
