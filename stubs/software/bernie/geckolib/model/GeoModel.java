// Stand-in for GeckoLib 4's software.bernie.geckolib.model.GeoModel: a model owning its bone processor.
package software.bernie.geckolib.model;

import software.bernie.geckolib.core.animation.AnimationProcessor;

public abstract class GeoModel<T> {
    private final AnimationProcessor<T> processor = new AnimationProcessor<>();

    public AnimationProcessor<T> getAnimationProcessor() {
        return processor;
    }
}
