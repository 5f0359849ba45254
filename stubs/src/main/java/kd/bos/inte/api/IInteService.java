/*
 * Stand-in for the host platform's internationalisation service interface.
 */
package kd.bos.inte.api;

public interface IInteService {

    /** The text direction of a language: "rtl" or "ltr". */
    String queryDirectionByLang(String lang);
}
