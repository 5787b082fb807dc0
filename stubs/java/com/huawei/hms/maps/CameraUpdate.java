// A stand-in for Huawei Map Kit's CameraUpdate: a change the HuaweiMap stand-in applies to its camera
// position.
package com.huawei.hms.maps;

import com.huawei.hms.maps.model.CameraPosition;

public final class CameraUpdate {
    interface Change {
        CameraPosition apply(CameraPosition current);
    }

    private final Change change;

    CameraUpdate(Change change) {
        this.change = change;
    }

    CameraPosition applyTo(CameraPosition current) {
        return change.apply(current);
    }
}
