// Stand-in for usb4java with one Unitor8 MkII attached, for the tests and the stand-in start, since no such device is here.
package org.usb4java;

public final class Device {
    final short vendorId;
    final short productId;

    Device(short vendorId, short productId) {
        this.vendorId = vendorId;
        this.productId = productId;
    }
}
