package ipc;

import com.draronex.diagnostic.fwcom.servicedriver.dummy.IDummyServiceInterface;

/**
 * An in-process service a dummy service client is connected to directly, in place of a bound
 * Android service.
 */
public interface ServiceTransport extends IDummyServiceInterface {
}
