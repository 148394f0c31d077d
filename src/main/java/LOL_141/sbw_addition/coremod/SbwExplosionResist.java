/*
 * Maps explosion-resistance floats at or above a fixed threshold to a negative marker value.
 */
package LOL_141.sbw_addition.coremod;

public final class SbwExplosionResist {

    /** 视为防爆的抗爆值下限。 */
    public static final float EXPLOSION_PROOF_RESISTANCE = 1200.0f;

    /** 改写后的抗爆标记值。 */
    public static final float UNBREAKABLE_SENTINEL = -1.0f;

    private SbwExplosionResist() {}

    /**
     * 抗爆值 {@code >= EXPLOSION_PROOF_RESISTANCE} 时改写为 {@link #UNBREAKABLE_SENTINEL}，其余值原样返回。
     */
    public static float apply(float resistance) {
        // Example: 1200.0 returns -1.0 and 1199.9 returns 1199.9; the comparison is inclusive.
        return resistance >= EXPLOSION_PROOF_RESISTANCE ? UNBREAKABLE_SENTINEL : resistance;
    }
}
