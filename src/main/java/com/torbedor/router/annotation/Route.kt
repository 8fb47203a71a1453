package com.torbedor.router.annotation

/**
 * Marks a class reachable by path through the router (a page, or a service implementing
 * IProvider). Read at run time by the registry (retention RUNTIME).
 */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class Route(val path: String)
