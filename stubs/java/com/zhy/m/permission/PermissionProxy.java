/*
 * Stand-in for MPermissions' proxy interface (not served by any registry): implemented by each
 * activity's <Activity>$$PermissionProxy, which routes a request code to the annotated methods.
 */
package com.zhy.m.permission;

public interface PermissionProxy<T> {

    void grant(T source, int requestCode);

    void denied(T source, int requestCode);

    void rationale(T source, int requestCode);

    boolean needShowRationale(int requestCode);
}
