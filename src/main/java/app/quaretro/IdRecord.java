/*
 * Serializable holder of an _ID string whose default is "0".
 */
package app.quaretro;

import java.io.Serializable;

public class IdRecord implements Serializable {
    public String _ID = "0";
}
