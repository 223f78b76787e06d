/*
 * Stand-in for MPermissions' denial marker (not served by any registry): marks the method that
 * runs when the permissions of the given request code are refused (the activity's generated
 * $$PermissionProxy calls it).
 */
package com.zhy.m.permission;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target(ElementType.METHOD)
public @interface PermissionDenied {
    int value();
}
