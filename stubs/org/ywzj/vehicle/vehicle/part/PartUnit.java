// Stand-in for ywzj_vehicle's org.ywzj.vehicle.vehicle.part.PartUnit: one named part of a vehicle carrying its data.
package org.ywzj.vehicle.vehicle.part;

public class PartUnit<T> {
    public final String name;
    public final T data;

    public PartUnit(String name, T data) {
        this.name = name;
        this.data = data;
    }
}
