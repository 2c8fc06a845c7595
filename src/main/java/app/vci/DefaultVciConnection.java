/*
 * An empty final connection type that adds nothing to what BaseConnection provides.
 */
package app.vci;

import connection.BaseConnection;

public final class DefaultVciConnection extends BaseConnection {
}
