// Stand-in for usb4java with one Unitor8 MkII attached, for the tests and the stand-in start, since no such device is here.
package org.usb4java;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class DeviceList implements Iterable<Device> {
    final List<Device> devices = new ArrayList<>();

    @Override
    public Iterator<Device> iterator() {
        return devices.iterator();
    }
}
