/*
 * Stand-in for the host platform's OpenAPI annotation: documents one error code of an endpoint.
 */
package kd.bos.openapi.common.custom.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ApiErrorCode {
    String code();

    String desc() default "";
}
