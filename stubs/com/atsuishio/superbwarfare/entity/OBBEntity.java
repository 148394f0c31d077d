// Stand-in for Superb Warfare's OBBEntity: marks entities carrying oriented hit boxes (vehicles).
package com.atsuishio.superbwarfare.entity;

import com.atsuishio.superbwarfare.tools.OBB;
import java.util.List;

public interface OBBEntity {
    /** The live world-space boxes. */
    List<OBB> getOBBs();
}
