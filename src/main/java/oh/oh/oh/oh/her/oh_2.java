package oh.oh.oh.oh.her;

/**
 * Type of ProjectionEngine.upnpServer, which nothing uses yet.
 */
public class oh_2 {
}
