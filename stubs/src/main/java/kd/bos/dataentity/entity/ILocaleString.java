/*
 * Stand-in for the host platform's multi-language text.
 */
package kd.bos.dataentity.entity;

import java.util.Map;

public interface ILocaleString extends Map<String, String> {

    /** The text in the current request's language, else in any language that has one. */
    String getLocaleValue();
}
