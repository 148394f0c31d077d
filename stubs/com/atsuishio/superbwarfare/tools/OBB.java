// Stand-in for Superb Warfare's OBB: one live world-space oriented box (center, half extents, rotation, part) with segment clipping.
package com.atsuishio.superbwarfare.tools;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import org.joml.Quaterniond;
import org.joml.Vector3d;

public class OBB {
    public Vector3d center;
    public Vector3d extents;
    public Quaterniond rotation;
    public Part part;

    public OBB(Vector3d center, Vector3d extents, Quaterniond rotation, Part part) {
        this.center = center;
        this.extents = extents;
        this.rotation = rotation;
        this.part = part;
    }

    public void update(Vector3d center, Vector3d extents, Quaterniond rotation) {
        this.center = center;
        this.extents = extents;
        this.rotation = rotation;
    }

    private Vector3d toLocal(Vector3d p) {
        return new Quaterniond(rotation).conjugate().transform(new Vector3d(p).sub(center));
    }

    public boolean contains(Vector3d p) {
        Vector3d l = toLocal(p);
        return Math.abs(l.x) <= extents.x && Math.abs(l.y) <= extents.y && Math.abs(l.z) <= extents.z;
    }

    /** First point of the segment from..to inside the box; from == to is a point-inside test. */
    public Optional<Vector3d> clip(Vector3d from, Vector3d to) {
        Vector3d o = toLocal(from), d = toLocal(to).sub(o);
        double tMin = 0, tMax = 1;
        double[] oo = {o.x, o.y, o.z}, dd = {d.x, d.y, d.z}, ee = {extents.x, extents.y, extents.z};
        for (int i = 0; i < 3; i++) {
            if (Math.abs(dd[i]) < 1e-12) {
                if (oo[i] < -ee[i] || oo[i] > ee[i]) return Optional.empty();
            } else {
                double t1 = (-ee[i] - oo[i]) / dd[i], t2 = (ee[i] - oo[i]) / dd[i];
                tMin = Math.max(tMin, Math.min(t1, t2));
                tMax = Math.min(tMax, Math.max(t1, t2));
                if (tMin > tMax) return Optional.empty();
            }
        }
        return Optional.of(new Vector3d(to).sub(from).mul(tMin).add(from));
    }

    /** Index of the box the segment enters first (COLLISION boxes skipped), or -1. */
    public static int firstHit(List<OBB> boxes, Vector3d from, Vector3d to) {
        int best = -1;
        double bestDist = Double.MAX_VALUE;
        for (int i = 0; i < boxes.size(); i++) {
            OBB box = boxes.get(i);
            if (box.part == Part.COLLISION) continue;
            Optional<Vector3d> hit = box.clip(from, to);
            if (hit.isPresent() && hit.get().distanceSquared(from) < bestDist) {
                bestDist = hit.get().distanceSquared(from);
                best = i;
            }
        }
        return best;
    }

    @Override
    public String toString() {
        return "OBB[" + part + " center=" + center + " extents=" + extents + "]";
    }

    public enum Part {
        BODY, TURRET, WHEEL_LEFT, WHEEL_RIGHT, MAIN_ENGINE, SUB_ENGINE, INTERACTIVE, COLLISION;

        /** JSON spelling: "Body", "Turret", "WheelLeft", "WheelRight", "MainEngine", "SubEngine", "Interactive", "Collision". */
        public String jsonName() {
            StringBuilder sb = new StringBuilder();
            for (String w : name().split("_")) sb.append(w.charAt(0)).append(w.substring(1).toLowerCase(Locale.ROOT));
            return sb.toString();
        }

        public static Part fromName(String s) {
            String key = s == null ? "" : s.trim().replace("_", "").toLowerCase(Locale.ROOT);
            for (Part p : values()) if (p.name().replace("_", "").toLowerCase(Locale.ROOT).equals(key)) return p;
            return BODY;
        }
    }
}
