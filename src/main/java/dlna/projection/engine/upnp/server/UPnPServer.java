package dlna.projection.engine.upnp.server;

/**
 * Type of ProjectionEngine.upnpServer, which nothing uses yet.
 */
public class UPnPServer {
}
