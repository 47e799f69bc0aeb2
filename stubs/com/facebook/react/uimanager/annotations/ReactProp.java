// Stand-in for React Native (the host; its JS engine and JNI bridge cannot run on a JVM): called members only.
package com.facebook.react.uimanager.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Marks a view manager's setter for the JS prop of that name. */
@Retention(RetentionPolicy.RUNTIME)
public @interface ReactProp {
    String name();
}
