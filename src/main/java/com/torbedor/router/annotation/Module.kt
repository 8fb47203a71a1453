package com.torbedor.router.annotation

/**
 * The module a routed class belongs to (its group of routes).
 */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class Module(val value: String)
