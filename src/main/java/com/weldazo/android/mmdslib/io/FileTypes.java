/*
 * Holds public MIME type strings for several chemical file formats, among them CML, MDL molfile,
 * reaction, RD and SD files, and the data sheet format.
 */
package com.weldazo.android.mmdslib.io;

/** File Types.
 */
public class FileTypes {
    public static final String MIME_CML = "chemical/x-cml";
    public static final String MIME_MDLMOL = "chemical/x-mdl-molfile";
    public static final String MIME_MDLRXN = "chemical/x-mdl-rxnfile";
    public static final String MIME_MDLRDF = "chemical/x-mdl-rdfile";
    public static final String MIME_MDLSDF = "chemical/x-mdl-sdfile";
    public static final String MIME_SKETCHEL = "chemical/x-sketchel";
    public static final String MIME_DATASHEET = "chemical/x-datasheet";
}
