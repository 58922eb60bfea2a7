// Stand-in for Capacitor's @ActivityCallback (not served as a library here): a method that receives an activity's result.
package com.getcapacitor.annotation

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class ActivityCallback
