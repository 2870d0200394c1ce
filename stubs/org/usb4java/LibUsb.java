// Stand-in for usb4java with one Unitor8 MkII attached, for the tests and the stand-in start, since no such device is here.
package org.usb4java;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

public final class LibUsb {
    public static final int SUCCESS = 0;
    public static final int ERROR_BUSY = -6;
    public static final int ERROR_TIMEOUT = -7;

    public static int init(Context context) {
        return SUCCESS;
    }

    public static void exit(Context context) {
    }

    public static int getDeviceList(Context context, DeviceList list) {
        // Unlike usb4java, which lists the devices on the bus, this stub lists one device with
        // fixed IDs, or none when unitor.unplugged is true.
        if (!Boolean.getBoolean("unitor.unplugged")) {
            list.devices.add(new Device((short) 0x086A, (short) 0x0001));
        }
        return list.devices.size();
    }

    public static void freeDeviceList(DeviceList list, boolean unrefDevices) {
        list.devices.clear();
    }

    public static Device refDevice(Device device) {
        return device;
    }

    public static void unrefDevice(Device device) {
    }

    public static int getDeviceDescriptor(Device device, DeviceDescriptor descriptor) {
        descriptor.vendorId = device.vendorId;
        descriptor.productId = device.productId;
        return SUCCESS;
    }

    public static int open(Device device, DeviceHandle handle) {
        return SUCCESS;
    }

    public static void close(DeviceHandle handle) {
    }

    public static int setConfiguration(DeviceHandle handle, int configuration) {
        return SUCCESS;
    }

    public static int claimInterface(DeviceHandle handle, int iface) {
        return SUCCESS;
    }

    public static int releaseInterface(DeviceHandle handle, int iface) {
        return SUCCESS;
    }

    public static int setInterfaceAltSetting(DeviceHandle handle, int iface, int altSetting) {
        return SUCCESS;
    }

    /**
     * Unlike usb4java, nothing reaches hardware: a read on 0x81 sleeps out the timeout and fails,
     * and any other endpoint prints the whole buffer and reports it all sent.
     */
    public static int bulkTransfer(DeviceHandle handle, byte endpoint, ByteBuffer data, IntBuffer transferred, long timeout) {
        if (endpoint == (byte) 0x81) {
            // the Unitor8 has nothing to say: the read waits out its timeout
            try {
                Thread.sleep(timeout);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return ERROR_TIMEOUT;
        }
        StringBuilder line = new StringBuilder("Unitor8 <-");
        for (int i = 0; i < data.capacity(); i++) {
            line.append(String.format(" %02X", data.get(i)));
        }
        System.out.println(line);
        transferred.put(0, data.capacity());
        return SUCCESS;
    }

    public static String strError(int errorCode) {
        switch (errorCode) {
            case SUCCESS:
                return "Success";
            case ERROR_BUSY:
                return "Resource busy";
            case ERROR_TIMEOUT:
                return "Operation timed out";
            default:
                return "Other error";
        }
    }
}
