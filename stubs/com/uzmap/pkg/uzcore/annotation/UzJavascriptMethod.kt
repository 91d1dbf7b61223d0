// Stand-in for the app engine's mark on a module method that JavaScript may call.
package com.uzmap.pkg.uzcore.annotation

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class UzJavascriptMethod
