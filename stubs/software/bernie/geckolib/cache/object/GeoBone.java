// Stand-in for GeckoLib 4's software.bernie.geckolib.cache.object.GeoBone: a named bone with a pivot in model units (16 per block).
package software.bernie.geckolib.cache.object;

import software.bernie.geckolib.core.animatable.model.CoreGeoBone;

public class GeoBone implements CoreGeoBone {
    private final String name;
    private float pivotX, pivotY, pivotZ;

    public GeoBone(String name, float pivotX, float pivotY, float pivotZ) {
        this.name = name;
        updatePivot(pivotX, pivotY, pivotZ);
    }

    public String getName() { return name; }

    public float getPivotX() { return pivotX; }

    public float getPivotY() { return pivotY; }

    public float getPivotZ() { return pivotZ; }

    public void updatePivot(float x, float y, float z) {
        pivotX = x;
        pivotY = y;
        pivotZ = z;
    }
}
