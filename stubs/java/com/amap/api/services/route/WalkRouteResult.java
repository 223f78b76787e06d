/*
 * Stand-in for the Amap search SDK's walk route result (not served in a usable form by any
 * registry). The stand-in plans driving routes only, so none is ever made.
 */
package com.amap.api.services.route;

public class WalkRouteResult {
}
