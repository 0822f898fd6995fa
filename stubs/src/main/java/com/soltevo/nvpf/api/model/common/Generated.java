// Stand-in for the hosting framework's API model: called members only.
package com.soltevo.nvpf.api.model.common;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Marks code produced by a generator; message says by what. */
@Documented
@Retention(RetentionPolicy.CLASS)
public @interface Generated {
    String message() default "";
}
