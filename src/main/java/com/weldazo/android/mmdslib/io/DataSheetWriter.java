package com.weldazo.android.mmdslib.io;

import android.util.Xml;

import com.weldazo.android.mmdslib.ds.DataSheet;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;

import org.xmlpull.v1.XmlSerializer;

/** Data sheet writing functions.
 */
public class DataSheetWriter {
    
    /** Writes a data sheet XML representation to an output stream.
     * @throws DataSheetIOException if read access to data sheet fails
     */
    public static void writeXML(OutputStream ostr, DataSheet ds) throws IOException {
        XmlSerializer xml = Xml.newSerializer();
        // UTF8 matches the encoding readXML(InputStream) decodes with.
        xml.setOutput(ostr, "UTF8");
        writeXML(xml, ds);
    }
    
    /** Writes a data sheet XML representation to a Writer.
     * @throws DataSheetIOException if read access to data sheet fails
     */
    public static void writeXML(Writer out, DataSheet ds) throws IOException {
        XmlSerializer xml;
        
        xml = Xml.newSerializer();
        xml.setOutput(out);
        writeXML(xml, ds);
    }    
    
    /** Writes a data sheet XML representation to a string.
     * @throws DataSheetIOException if read access to data sheet fails
     */
    public static String writeXMLString(DataSheet ds) throws IOException {
        StringWriter sw = new StringWriter();
        writeXML(sw, ds);
        return sw.toString();
    }

    /** Writes a data sheet XML representation to a XmlSerializer instance.
     * @throws DataSheetIOException if read access to data sheet fails
     */
    public static void writeXML(XmlSerializer xml, DataSheet ds) throws IOException {
        int rn, cn, type, ncols, nrows;
        boolean empty;
        
        ncols = ds.numCols();
        nrows = ds.numRows();

        // The newline after the declaration places "<DataSheet>" at the start of the second line,
        // where examineIsXMLDS looks for it.
        xml.startDocument(null, false);
        xml.text("\n");
        xml.startTag(null, "DataSheet");
        xml.text("\n");
        xml.startTag(null, "Summary");
        xml.text("\n");
        xml.startTag(null, "Title");
        xml.text(ds.getTitle());
        xml.endTag(null, "Title");
        xml.text("\n");
        xml.startTag(null, "Description");
        // Description, string, molecule and extended data are written as CDATA. Title, numbers and
        // booleans go through text(), which escapes markup.
        xml.cdsect(ds.getDescription());
        xml.endTag(null, "Description");
        xml.endTag(null, "Summary");
        xml.text("\n");

        // Extensions
        if (ds.numExtensions() > 0) {
            // The Extension block is omitted when there are no extensions, and the reader accepts
            // its absence.
            xml.startTag(null, "Extension");
            for (int n = 0; n < ds.numExtensions(); n++) {
                xml.startTag(null, "Ext");
                xml.attribute(null, "type", ds.getExtType(n));
                xml.attribute(null, "name", ds.getExtName(n));
                xml.cdsect(ds.getExtData(n));
                xml.endTag(null, "Ext");
                xml.text("\n");
            }
            xml.endTag(null, "Extension");
            xml.text("\n");
        }
        
        // Column header
        xml.startTag(null, "Header");
        // The reader rejects negative counts and more than 10000 columns.
        xml.attribute(null, "ncols", String.valueOf(ncols));
        xml.attribute(null, "nrows", String.valueOf(nrows));
        for (int n = 0; n < ncols; n++) {
           xml.text("\n");
           xml.startTag(null, "Column");
           // Ids are written 1-based and in order, because the reader requires column and row ids
           // to equal their position plus one.
           xml.attribute(null, "id", String.valueOf(n + 1));
           xml.attribute(null, "name", ds.colName(n));
           xml.attribute(null, "type", DataSheet.typeName(ds.colType(n)));
           xml.text(ds.colDescr(n));
           xml.endTag(null, "Column");
        }
        xml.endTag(null, "Header");
        xml.text("\n");
        
        // Content
        xml.startTag(null, "Content");
        for (rn = 0; rn < nrows; rn++) {
            xml.text("\n");
            xml.startTag(null, "Row");
            xml.attribute(null, "id", String.valueOf(rn + 1));
            for (cn = 0; cn < ncols; cn++) {
                xml.text("\n");
                // A null cell is written as a Cell holding only its id attribute.
                empty = ds.isNull(rn, cn);
                xml.startTag(null, "Cell");
                xml.attribute(null, "id", String.valueOf(cn + 1));
                if (!empty) {
                    // Column types: 1=molecule, 2=string, 3=integer, 4=real, 5=boolean, 6=extended
                    type = ds.colType(cn);
                    if (type == 1) {
                        xml.cdsect(ds.getMolecule(rn, cn).toString());
                    } else if (type == 2) {
                        xml.cdsect(ds.getString(rn, cn));
                    } else if (type == 3) {
                        xml.text(String.valueOf(ds.getInteger(rn, cn)));
                    } else if (type == 4) {
                        // String.valueOf(double) gives text that Double.valueOf in the reader
                        // parses back to the same value.
                        xml.text(String.valueOf(ds.getReal(rn, cn)));
                    } else if (type == 5) {
                        xml.text(ds.getBoolean(rn, cn) ? "true" : "false");
                    } else if (type == 6) {
                        xml.cdsect(ds.getExtend(rn, cn));
                    }
                }
                xml.endTag(null, "Cell");
            }
            xml.endTag(null, "Row");
        }
        xml.endTag(null, "Content");
        xml.text("\n");
        xml.endTag(null, "DataSheet");
        xml.endDocument();
        xml.text("\n");

        // Flushes buffered output. The stream or writer stays open and remains the caller's to
        // close.
        xml.flush();        
    }

    
    /** Writes a data sheet MDL SD file representation to an output stream.
     * @throws DataSheetIOException if read access to data sheet fails
     */
    public static void writeMDLSDF(OutputStream ostr, DataSheet ds, boolean annotate) throws IOException {
        // Characters outside ASCII are replaced by the encoder's substitute character.
        writeMDLSDF(new OutputStreamWriter(ostr, "US-ASCII"), ds, annotate);
    }        

    /** Writes a data sheet MDL SD file representation to a writer.
     * @throws DataSheetIOException if read access to data sheet fails
     */
    public static void writeMDLSDF(Writer out, DataSheet ds, boolean annotate) throws IOException {
        MDLSDFWriter dst;
        
        dst = new MDLSDFWriter(out, ds);
        dst.setAnnotate(annotate);
        dst.write();
    }
}
