/*
 * Stand-in for the host platform's event in which an operation plug-in names the fields it reads.
 * The stand-in always hands the operation whole objects.
 */
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

public class PreparePropertysEventArgs {

    private final List<String> fieldKeys = new ArrayList<>();

    public List<String> getFieldKeys() {
        return fieldKeys;
    }
}
