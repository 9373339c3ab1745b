/*
 * Mirrors a native file-attribute record that SKF_GetFileInfo takes by pointer: a 32-byte inline
 * FileName, then FileSize and two rights ints.
 */
package com.melrorix.skf.smj.dao;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class FILEATTRIBUTE extends Structure {
    public byte[] FileName;
    public int FileSize;
    public int ReadRights;
    public int WriteRights;

    public FILEATTRIBUTE() {
        super();
        FileName = new byte[32];
    }

    @Override
    protected List getFieldOrder() {
        return Arrays.asList("FileName", "FileSize", "ReadRights", "WriteRights");
    }
}
