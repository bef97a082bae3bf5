/*
 * Loads a data sheet either from its XML form or from an MDL SD file, and checks opened input to
 * tell which of the two it looks like. The XML overloads funnel file, stream, string and reader
 * input into one pull-parser routine. That routine walks the element tree as a small state machine
 * and fills a DataSheetHolder column by column and row by row. The SD overloads hand a buffered
 * reader to MDLSDFReader with column upcasting switched on, then return the sheet it built. The
 * examine methods read only a few lines, and for file streams they put the channel position back
 * so the same stream can be parsed afterwards.
 */
package com.weldazo.android.mmdslib.io;

import com.weldazo.android.mmdslib.ds.DataSheet;
import com.weldazo.android.mmdslib.ds.DataSheetHolder;
import com.weldazo.android.mmdslib.mol.Molecule;
import com.weldazo.android.mmdslib.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/** Data sheet reading functions.
 */
public class DataSheetReader {   
    
    /** Reads a data sheet from a XML file.
     * @throws DataSheetIOException on invalid content.
     */
    public static DataSheet readXML(File file) throws IOException {
        // FileReader decodes with the platform default charset, and the reader is closed in
        // finally even when parsing throws.
        BufferedReader rdr = new BufferedReader(new FileReader(file));
        try {
            return readXML(rdr);
        } finally {
            rdr.close();
        }
    }
    
    /** Reads a data sheet from a XML stream.
     * @throws DataSheetIOException on invalid content.
     */
    public static DataSheet readXML(InputStream in) throws IOException {
        try {
            XmlPullParserFactory factory;
            XmlPullParser xml;
            
            factory = XmlPullParserFactory.newInstance();
            xml = factory.newPullParser();
            // Byte input is always decoded as UTF8; parser creation or setup errors are rethrown
            // as a plain IOException carrying the original as its cause.
            xml.setInput(in, "UTF8");
            return readXML(xml);
        } catch (IOException ex) {
            throw ex;
        } catch (XmlPullParserException ex) {
            throw new IOException(ex);
        }
    }

    /** Reads a data sheet from a XML reader.
     * @throws DataSheetIOException on invalid content.
     */
    public static DataSheet readXML(Reader rdr) throws IOException {
        try {
            XmlPullParserFactory factory;
            XmlPullParser xml;
            
            factory = XmlPullParserFactory.newInstance();
            xml = factory.newPullParser();
            // Character input needs no encoding; rdr belongs to the caller and is not closed here.
            xml.setInput(rdr);
            return readXML(xml);
        } catch (IOException ex) {
            throw ex;
        } catch (XmlPullParserException ex) {
            throw new IOException(ex);
        }
    }

    /** Reads a data sheet from a XML string.
     * @throws DataSheetIOException on invalid content.
     */
    public static DataSheet readXML(String src) throws IOException {
        // Lets XML held in memory, such as the text produced by DataSheetWriter.writeXMLString, go
        // through the same parse.
        return readXML(new StringReader(src));
    }
    
    
    
    /** Does in-depth examination of XML data sheet content with a XML pull parser.
     * @throws DataSheetIOException on invalid content.
     */
    public static DataSheet readXML(XmlPullParser xml) throws IOException {
        // Parsing state: 0 is before the root, 1 is inside DataSheet, 2 is Summary, 3 is
        // Extension, 4 is Header, 5 is Content and 6 is inside a Row. rows and cols hold the sizes
        // declared on Header, id is the current extension, column or row index, and cid is the
        // current cell column.
        DataSheetHolder ds = new DataSheetHolder();
        int state;
        int eventType;
        int rows, cols;
        int id = -1, cid = -1;
        String tag, txt;
        int ctype;
        // Stack of open element names, pushed on every start tag and popped on every end tag, so
        // text and end events know their enclosing element even for tags the state machine
        // ignores.
        ArrayList<String> tstack = new ArrayList<String>();
        
        state = 0;
        rows = 0;
        cols = 0;
        
        try {
            while (true) {
                // next() skips comments and processing instructions and reports CDATA sections as
                // TEXT, which is how the CDATA cell and description values written by
                // DataSheetWriter come back.
                eventType = xml.next();
                
                // End of document?
                if (eventType == XmlPullParser.END_DOCUMENT) break;
                
                // Start of tag?
                if (eventType == XmlPullParser.START_TAG) {
                    tag = xml.getName();
                    tstack.add(tag);
                    if (state == 0) {
                        // Root tag
                        if (!tag.equals("DataSheet")) {
                            // Any other root name rejects the document at its first element.
                            throw new DataSheetIOException("Root node must be <DataSheet>");
                        }
                        state = 1;
                    } else if (state == 1) {
                        // Default
                        if (tag.equals("Summary")) {
                            state = 2;
                        } else if (tag.equals("Extension")) {
                            state = 3;
                        } else if (tag.equals("Header")) {
                            state = 4;
                            // A missing or non-numeric count becomes -1 and is rejected below; the
                            // column count is also capped at 10000, while rows have no upper
                            // bound.
                            rows = Util.safeInt(xml.getAttributeValue(null, "nrows"), -1);
                            cols = Util.safeInt(xml.getAttributeValue(null, "ncols"), -1);
                            if (rows < 0) throw new DataSheetIOException("Invalid row count");
                            if (cols < 0 || cols > 10000) throw new DataSheetIOException("Invalid column count");
                        } else if (tag.equals("Content")) {
                            state = 5;
                        }
                    } else if (state == 3) {
                        // Extension
                        if (tag.equals("Ext")) {
                            // Reset first, so an Ext lacking a name or type gets no entry and its
                            // text is dropped by the id >= 0 check in the text handler.
                            id = -1;
                            String name = xml.getAttributeValue(null, "name");
                            String type = xml.getAttributeValue(null, "type");
                            if ((name != null) && (name.length() > 0) && (type != null) && (type.length() > 0)) {
                                id = ds.appendExtension(name, type, "");
                            }
                        }
                    } else if (state == 4) {
                        // Header
                        if (tag.equals("Column")) {
                            id = Util.safeInt(xml.getAttributeValue(null,"id")) - 1;
                            // Columns must arrive in order with 1-based ids. The third Column
                            // needs id="3", giving id 2, which must equal numCols() of 2 and be
                            // below the declared count. A gap, a repeat or an id past ncols fails.
                            if ((id < 0) || (id >= cols) || (id != ds.numCols())) throw new DataSheetIOException("Invalid column index in header.");
                            String name = xml.getAttributeValue(null, "name");
                            if ((name == null) || (name.length() < 1)) throw new DataSheetIOException("Invalid column name.");
                            int type = DataSheet.typeFromString(xml.getAttributeValue(null, "type"));
                            // A type result of 0 is treated as unrecognised and rejected.
                            if (type == 0) throw new DataSheetIOException("Invalid column type.");
                            // The column starts with an empty third argument; the Column element's
                            // text is applied afterwards by the text handler.
                            ds.appendColumn(name, type, "");
                            
                        }
                    } else if (state == 5) {
                        // Content
                        if (tag.equals("Row")) {
                            state = 6;
                            id = Util.safeInt(xml.getAttributeValue(null, "id")) - 1;
                            // Rows follow the same ordering rule as columns: ids 1, 2, 3 in
                            // sequence and below the declared nrows, each appending one row before
                            // its cells are read.
                            if ((id < 0) || (id >= rows) || (id != ds.numRows())) throw new DataSheetIOException("Invalid row index in content.");
                            ds.appendRow();
                        }
                    } else if (state == 6) {
                        // Row
                        if (tag.equals("Cell")) {
                            cid = Util.safeInt(xml.getAttributeValue(null, "id")) - 1;
                            // Cells may come in any order and need only a 1-based id within the
                            // declared column count; the value is stored when the Cell text
                            // arrives.
                            if ((cid < 0) || (cid >= cols)) throw new DataSheetIOException("Invalid column index in cell.");
                        }
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    // The popped name decides the state change. A section is left only when the
                    // closing name matches the section the state says is open, so nested unknown
                    // elements do not end it early.
                    tag = tstack.get(tstack.size() - 1);
                    tstack.remove(tstack.size() - 1);
                    // Closing the root stops reading without waiting for END_DOCUMENT.
                    if ((state == 1) && tag.equals("DataSheet")) break;
                    if ((state == 2) && tag.equals("Summary")) {
                        state = 1;
                    } else if ((state == 3) && tag.equals("Extension")) {
                        state = 1;
                    } else if ((state == 4) && tag.equals("Header")) {
                        state = 1;
                    } else if ((state == 5) && tag.equals("Content")) {
                        state = 1;
                    } else if ((state == 6) && tag.equals("Row")) {
                        state = 5;
                    }
                } else if (eventType == XmlPullParser.TEXT) {
                    // Text is routed by the innermost open element and the current state;
                    // whitespace between elements falls on section or row tags that no branch
                    // matches and is ignored.
                    tag = tstack.get(tstack.size() - 1);
                    txt = xml.getText();
                    if (state == 2) {
                        if (tag.equals("Title")) {
                            ds.setTitle(txt);
                        } else if (tag.equals("Description")) {
                            ds.setDescription(txt);
                        }
                    } else if (state == 3) {
                        if (tag.equals("Ext")) {
                            if (id >= 0) ds.setExtData(id, txt);
                        }
                    } else if (state == 4) {
                        if (tag.equals("Column")) {
                            // The column keeps its name, and the element text is passed as the
                            // third argument, the slot DataSheetWriter fills from colDescr.
                            if (id >= 0)  ds.changeColumnName(id, ds.colName(id), txt);
                        }
                    } else if (state == 6) {
                        if (tag.equals("Cell")) {
                            if ((id >= 0) && (cid >= 0)) {
                                // The conversion is chosen by the type of the cell's column,
                                // looked up through cid.
                                ctype = ds.colType(cid);
                                try {
                                    if (txt.length() == 0) {
                                        ds.setToNull(id, cid);
                                    } else {
                                        // Column types: 1=molecule, 2=string, 3=integer, 4=real, 5=boolean, 6=extended
                                        if (ctype == 1) {
                                            ds.setMolecule(id, cid, Molecule.fromString(txt));
                                        } else if (ctype == 2) {
                                            ds.setString(id, cid, txt);
                                        } else if (ctype == 3) {
                                            // Integer.valueOf and Double.valueOf throw
                                            // NumberFormatException on text like "abc"; the catch
                                            // below turns that into a null cell instead of failing
                                            // the whole read.
                                            ds.setInteger(id, cid, Integer.valueOf(txt));
                                        } else if (ctype == 4) {
                                            ds.setReal(id, cid, Double.valueOf(txt));
                                        } else if (ctype == 5) {
                                            // The comparison ignores case, so "TRUE" or "True"
                                            // give true, and any other text, such as "1" or "yes",
                                            // gives false.
                                            ds.setBoolean(id, cid, txt.toLowerCase().compareTo("true") == 0);
                                        } else if (ctype == 6) {
                                            ds.setExtend(id, cid, txt);
                                        }                                        
                                    }
                                } catch (NumberFormatException ex) {
                                    ds.setToNull(id, cid);
                                }
                            }
                        }
                    }
                }
            }
            // Reached on END_DOCUMENT or on the closing root tag; a document that ends early
            // returns whatever has been filled so far.
            return ds;
        } catch (XmlPullParserException ex) {
            // Malformed XML is reported as a DataSheetIOException with the parser error as its
            // cause.
            throw new DataSheetIOException("XML parsing failed", ex);
        }
    }
    
    
    /** Reads a data sheet from a MDL SDF file.
     * @throws IOException on invalid content.
     */
    public static DataSheet readMDLSDF(File file) throws IOException {
        BufferedReader rdr = new BufferedReader(new FileReader(file));
        try {
            return readMDLSDF(rdr);
        } finally {
            rdr.close();
        }
    }
    
    /** Reads a data sheet from a MDL SDF stream.
     * @throws IOException on invalid content.
     */
    public static DataSheet readMDLSDF(InputStream istr) throws IOException {
        // InputStreamReader without a charset decodes with the platform default.
        return readMDLSDF(new BufferedReader(new InputStreamReader(istr)));
    }
    
    /** Reads a data sheet from a MDL SDF reader.
     * @throws IOException on invalid content.
     */
    public static DataSheet readMDLSDF(Reader rdr) throws IOException {
        BufferedReader in;
        MDLSDFReader src;
        
        // An existing BufferedReader is used directly rather than wrapped twice; in either case
        // the reader is left open for the caller.
        if (rdr instanceof BufferedReader) {
            in = (BufferedReader) rdr;
        } else {
            in = new BufferedReader(rdr);
        }
        src = new MDLSDFReader(in);
        // Upcasting has to be set before parse(), and getDataSheet() is read only after parse()
        // has filled the sheet.
        src.setUpcastColumns(true);
        src.parse();
        return src.getDataSheet();
    }

    
    /** Examines if opened file looks like a XML data sheet file. */
    public static boolean examineIsXMLDS(FileInputStream istr) {
        boolean result = false;
        
        try {
            // BufferedReader reads ahead in blocks, so the channel position is saved here and set
            // back afterwards, letting the caller parse from the same starting point. The wrapper
            // is dropped rather than closed, because closing it would also close istr.
            long lastpos = istr.getChannel().position();
            BufferedReader rdr = new BufferedReader(new InputStreamReader(istr));
            result = examineIsXMLDS(rdr);
            istr.getChannel().position(lastpos);
        } catch (IOException ex) {}
        return result;
    }
    
    /** Examines if opened buffered reader looks like a XML data sheet file. */
    public static boolean examineIsXMLDS(BufferedReader rdr) {
        String line;

        for (int n = 0; n < 2; n++) {
            try {
                line = rdr.readLine();
                if (line == null) return false;
                if (line.startsWith("<DataSheet>")) return true;
            } catch (IOException ex) {return false;}
        }
        return false;
    }
    
    
    /** Examines if opened file looks like a MDL SD file. */
    public static boolean examineIsMDLSDF(FileInputStream istr) {
        boolean result = false;
        
        try {
            // Same save-and-restore of the channel position as in the XML check.
            long lastpos = istr.getChannel().position();
            BufferedReader rdr = new BufferedReader(new InputStreamReader(istr));
            result = examineIsMDLSDF(rdr);
            istr.getChannel().position(lastpos);
        } catch (IOException ex) {}
        return result;
    }    
    
    /** Examines if opened buffered reader looks like a MDL SD file. */
    public static boolean examineIsMDLSDF(BufferedReader rdr) {
        String line;
        
        // Looks within the first 3000 lines for a line exactly equal to "$$$$", the SD record
        // separator; a longer first record, or a single molfile without the separator, gives
        // false.
        for (int n = 0; n < 3000; n++) { //at most 3000 lines!
            try {
                line = rdr.readLine();
                if (line == null) return false;
                if (line.compareTo("$$$$") == 0) return true;
            } catch (IOException ex) {return false;}
        }
        return false;
    }    
    
}
