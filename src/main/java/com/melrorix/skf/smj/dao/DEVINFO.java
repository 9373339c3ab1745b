/*
 * Mirrors the native device-information record that SKF_GetDevInfo takes by pointer. JNA lays out
 * its fields in getFieldOrder order, and the byte arrays sized in the constructor fix the inline
 * string widths.
 */
package com.melrorix.skf.smj.dao;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class DEVINFO extends Structure {
    /**
     * Version, HWVersion and FirmwareVersion are nested VERSION structs stored inline, each two
     * bytes.
     */
    public VERSION Version;
    public byte[] Manufacturer;
    public byte[] Issuer;
    public byte[] Label;
    public byte[] SerialNumber;
    public VERSION HWVersion;
    public VERSION FirmwareVersion;
    public int AlgSymCap;
    public int AlgAsymCap;
    public int AlgHashCap;
    public int DevAuthAlgId;
    public int TotalSpace;
    public int FreeSpace;
    public int MaxECCBufferSize;
    public int MaxBufferSize;
    public byte[] Reserved;

    public DEVINFO() {
        super();
        // Allocating any of these arrays with another length would shift the native offset of
        // every later field.
        this.Manufacturer = new byte[64];
        this.Issuer = new byte[64];
        this.Label = new byte[32];
        this.SerialNumber = new byte[32];
        this.Reserved = new byte[64];
    }

    @Override
    protected List getFieldOrder() {
        return Arrays.asList("Version", "Manufacturer", "Issuer", "Label", "SerialNumber", "HWVersion",
                "FirmwareVersion", "AlgSymCap", "AlgAsymCap", "AlgHashCap", "DevAuthAlgId", "TotalSpace",
                "FreeSpace", "MaxECCBufferSize", "MaxBufferSize", "Reserved");
    }
}
