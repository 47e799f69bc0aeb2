// Stand-in for React Native (the host; its JS engine and JNI bridge cannot run on a JVM): called members only.
package com.facebook.react.bridge;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Marks a method that JS may call. */
@Retention(RetentionPolicy.RUNTIME)
public @interface ReactMethod {
}
