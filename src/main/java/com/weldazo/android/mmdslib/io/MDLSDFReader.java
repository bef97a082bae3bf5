/*
 * Turns an MDL SD file into a DataSheet whose column 0 holds each record's molecule and whose
 * later columns hold the named data items. Lines are buffered until a "$$$$" line, and that record
 * then becomes one row. The lines up to "M  END" (or up to the first "> " line) are handed to
 * MoleculeReader, and the rest are read as tag and value blocks. The first record may carry
 * "$name=" and "$title=" lines, which rename the molecule column and set the sheet title. Call
 * parse before getDataSheet, which returns null until then.
 */
package com.weldazo.android.mmdslib.io;

import com.weldazo.android.mmdslib.ds.DataSheet;
import com.weldazo.android.mmdslib.ds.DataSheetHolder;
import com.weldazo.android.mmdslib.ds.DataUtil;
import com.weldazo.android.mmdslib.mol.Molecule;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

public class MDLSDFReader {
	private BufferedReader in;
	private DataSheetHolder ds = null;
	private boolean upcastColumns = true;
	
	public MDLSDFReader(BufferedReader in)
	{ this.in = in;
	}
	
	public boolean getUpcastColumns() { return upcastColumns; }
	public void setUpcastColumns(boolean value) { upcastColumns = value; }
	
	public void parse() throws DataSheetIOException
	{ try
	  { parseStream();
	    // Upcasting runs only after every row is stored, so a column's type can be judged from all
	    // of its values.
	    if(upcastColumns) DataUtil.upcastStringColumns(ds);
	  } catch(DataSheetIOException ex) { throw ex; }
	    catch(Exception ex) { throw new DataSheetIOException("Invalid MDL SDF",ex); }
	}	
	public DataSheet getDataSheet()
	{ return ds;
	}
	private void parseStream() throws Exception
	{ ds = new DataSheetHolder();
	  ds.appendColumn("mol",1,"Molecule");
	  ArrayList<String> entry = new ArrayList<String>();
	  while(true)
	  { String line = in.readLine();
	    // Lines after the last "$$$$" never form a row.
	    if(line == null) break;
	    if(!line.startsWith("$$$$"))
	    { entry.add(line);
	      continue;
	    }
	    int rn = ds.appendRow();
	    StringBuffer sb = new StringBuffer();
	    int pos = 0;
	    while(pos < entry.size())
	    { String entryLine = entry.get(pos);
	      if(entryLine.startsWith("> ")) break;
	      sb.append(entryLine + "\n");
	      pos ++;
	      if(entryLine.startsWith("M  END")) break;
	    }
	    Molecule mol = null;
	    try { mol = MoleculeReader.readMDLMOL(new BufferedReader(new StringReader(sb.toString()))); }
	    catch(IOException ex) { }
	    if(mol != null) ds.setMolecule(rn,0,mol);
	    // Only the first record is checked for the header lines, and only when its molecule was
	    // read.
	    if(rn == 0 && mol != null)
	    { String nameLine = entry.get(0);
	      String titleLine = entry.get(2);
	      // The length check needs at least one character after the six-character "$name=" prefix,
	      // so an empty name is ignored.
	      if(nameLine.length() >= 7 && nameLine.startsWith("$name="))
	        ds.changeColumnName(0,nameLine.substring(6),ds.colDescr(0));
	      if(titleLine.length() >= 8 && titleLine.startsWith("$title="))
	      	ds.setTitle(titleLine.substring(7));
	    }
	    // Each block is a tag line, a value line and a blank line, hence the step of 3. For [">
	    // <MW>", "180.2", ""], the key is "MW", the value is "180.2", and pos moves on by 3.
	    for( ; pos+2 < entry.size(); pos+=3)
	    { String key = entry.get(pos);
	      String val = entry.get(pos+1);
	      if(!key.startsWith(">")) continue;
	      int idx = key.indexOf("<");
	      if(idx < 0) continue;
	      key = key.substring(idx+1);
	      idx = key.indexOf(">");
	      if(idx < 0) continue;
	      key = key.substring(0,idx);
	      if(key.length() == 0) continue;
	      // Extra value lines are joined with newlines, and pos advances so that pos+2 lands on
	      // the blank line. For ["> <N>", "a", "b", ""], the value becomes "a\nb" and pos ends at
	      // 4.
	      while(pos+2 < entry.size())
	      { if(entry.get(pos+2).length() == 0) break;
	        val += "\n" + entry.get(pos+2);
	        pos += 1;
	      }
	      int cn = -1;
	      // Columns are matched by exact name, so a key seen in an earlier record reuses that
	      // record's column.
	      for(int n=0;n<ds.numCols();n++)
	      { if(ds.colName(n).compareTo(key) == 0)
	        { cn = n;
	          break;
	        }
	      }
	      if(cn < 0) cn = ds.appendColumn(key,2,"");
	      // An empty value is stored as null rather than as an empty string.
	      if(val.length() == 0) ds.setToNull(rn,cn);
	      else ds.setString(rn,cn,val);
	    }
	    entry.clear();
	  }
	}
}
