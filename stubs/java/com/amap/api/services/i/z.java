// Stand-in for the AMap search SDK's route result (obfuscated as i.z): a() the start, b() the end, c() the paths.
package com.amap.api.services.i;

import com.amap.api.services.core.a;

import java.util.List;

public class z {

    private final a start;
    private final a target;
    private final List<y> paths;

    z(a start, a target, List<y> paths) {
        this.start = start;
        this.target = target;
        this.paths = paths;
    }

    public a a() {
        return start;
    }

    public a b() {
        return target;
    }

    public List<y> c() {
        return paths;
    }
}
