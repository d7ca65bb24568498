// Stand-in for the AMap search SDK's route path (RidePath/WalkPath, obfuscated as i.y): here a single straight
// step from start to end.
package com.amap.api.services.i;

import com.amap.api.services.core.a;

import java.util.Collections;
import java.util.List;

public class y {

    private final List<x> steps;

    y(a from, a to) {
        steps = Collections.singletonList(new x(from, to));
    }

    public List<x> getSteps() {
        return steps;
    }
}
