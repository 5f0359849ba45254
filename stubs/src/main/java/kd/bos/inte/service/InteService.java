/*
 * Stand-in for the host platform's internationalisation service: a language written right to left
 * (Arabic, Hebrew, Persian, Urdu; "ar_SA" and the like) has direction "rtl", any other "ltr".
 */
package kd.bos.inte.service;

import java.util.Arrays;
import java.util.List;

import kd.bos.inte.api.IInteService;

public class InteService implements IInteService {

    private static final List<String> RTL = Arrays.asList("ar", "he", "iw", "fa", "ur");

    @Override
    public String queryDirectionByLang(String lang) {
        return lang != null && RTL.contains(lang.split("[_-]")[0].toLowerCase()) ? "rtl" : "ltr";
    }
}
