// Stand-in for Capacitor's @PluginMethod (not served as a library here): marks a method the web app may call.
package com.getcapacitor

/**
 * Has no returnType, unlike Capacitor's.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class PluginMethod
