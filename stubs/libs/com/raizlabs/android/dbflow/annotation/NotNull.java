// Stand-in for DBFlow 2.x's @NotNull (com.raizlabs.android.dbflow.annotation); the app puts it on a parameter.
package com.raizlabs.android.dbflow.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface NotNull {
}
