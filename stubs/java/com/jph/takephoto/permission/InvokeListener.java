/*
 * Stand-in for TakePhoto's permission hook (camera and gallery pick): asked before each pick.
 */
package com.jph.takephoto.permission;

import com.jph.takephoto.model.InvokeParam;

public interface InvokeListener {
    PermissionManager.TPermissionType invoke(InvokeParam invokeParam);
}
