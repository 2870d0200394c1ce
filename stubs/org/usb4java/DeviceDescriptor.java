// Stand-in for usb4java with one Unitor8 MkII attached, for the tests and the stand-in start, since no such device is here.
package org.usb4java;

public final class DeviceDescriptor {
    short vendorId;
    short productId;

    public short idVendor() {
        return vendorId;
    }

    public short idProduct() {
        return productId;
    }
}
