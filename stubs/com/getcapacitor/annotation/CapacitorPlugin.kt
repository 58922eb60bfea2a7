// Stand-in for Capacitor's @CapacitorPlugin (not served as a library here): the name the web app calls a plugin by.
package com.getcapacitor.annotation

/**
 * Takes only name, while Capacitor's also takes permissions and requestCodes.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class CapacitorPlugin(val name: String)
