// Stand-in for Superb Warfare's GunProp: typed property keys of a live GunData.
package com.atsuishio.superbwarfare.data.gun;

import java.util.function.Function;

public final class GunProp<T> {
    public static final GunProp<ShootPos> SHOOT_POS = new GunProp<>("ShootPos", g -> g.shootPos);
    public static final GunProp<Float> DAMAGE = new GunProp<>("Damage", g -> g.data().getDamage());
    public static final GunProp<Float> VELOCITY = new GunProp<>("Velocity", g -> g.data().getVelocity());

    public final String name;
    private final Function<GunData, T> getter;

    private GunProp(String name, Function<GunData, T> getter) {
        this.name = name;
        this.getter = getter;
    }

    T read(GunData data) { return getter.apply(data); }

    @Override
    public String toString() { return name; }
}
