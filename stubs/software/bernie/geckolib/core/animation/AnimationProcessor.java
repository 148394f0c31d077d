// Stand-in for GeckoLib 4's software.bernie.geckolib.core.animation.AnimationProcessor: the model's bones by name.
package software.bernie.geckolib.core.animation;

import java.util.LinkedHashMap;
import java.util.Map;

import software.bernie.geckolib.core.animatable.model.CoreGeoBone;

public class AnimationProcessor<T> {
    private final Map<String, CoreGeoBone> bones = new LinkedHashMap<>();

    public void registerGeoBone(CoreGeoBone bone) {
        bones.put(bone.getName(), bone);
    }

    public Map<String, CoreGeoBone> getRegisteredBones() {
        return bones;
    }

    /** The bone of that name, or null if the model has none. */
    public CoreGeoBone getBone(String name) {
        return bones.get(name);
    }
}
