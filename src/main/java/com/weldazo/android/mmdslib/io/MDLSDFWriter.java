/*
 * Writes a DataSheet as an SD file, one record per row. Each record has the molecule from the
 * first column of type 1, written by MDLMOLWriter, then a "> <name>" block for the other columns,
 * then "$$$$". When annotate is on, row 0 starts with "$name=" and "$title=" lines in place of the
 * molfile header, and its tags carry " $type=", so a reader can restore column names and types.
 * write flushes the Writer but leaves it open.
 */
package com.weldazo.android.mmdslib.io;

import com.weldazo.android.mmdslib.ds.DataSheet;
import com.weldazo.android.mmdslib.mol.Molecule;

import java.io.Writer;

public class MDLSDFWriter {
	private Writer out;
	private DataSheet ds;
	private boolean annotate = true;
	private boolean enhancedFields = true;
	private boolean chargeSeparate = true;
	
	public MDLSDFWriter(Writer out,DataSheet ds)
	{ this.out = out;
	  this.ds = ds;
	}
	
	public boolean getAnnotate() { return annotate; }
	public void setAnnotate(boolean value) { annotate = value; }
	public boolean getEnhancedFields() { return enhancedFields; }
	public void setEnhancedFields(boolean value) { enhancedFields = value; }
	public boolean getChargeSeparate() { return chargeSeparate; }
	public void setChargeSeparate(boolean value) { chargeSeparate = value; }

	public void write() throws DataSheetIOException
	{
		try
		{ writeRows();
		  out.flush();
		} catch(DataSheetIOException ex) { throw ex; }
		catch(Exception ex) { throw new DataSheetIOException("Error generating MDL MOL",ex); }
	}

	private void writeRows() throws Exception
	{
		int firstMol = -1;
		for(int n=0;n<ds.numCols();n++) if(ds.colType(n) == 1) 
			{ firstMol = n; break; }
		for(int rn=0;rn<ds.numRows();rn++)
		{ if(firstMol >= 0 && ((annotate && rn == 0) || !ds.isNull(rn,firstMol)))
		  { Molecule mol = ds.getMolecule(rn,firstMol);
		    if(mol == null) mol = new Molecule();
		    MDLMOLWriter dst = new MDLMOLWriter(out,mol);
		    dst.setIncludeHeader(true);
		    dst.setEnhancedFields(enhancedFields);
		    dst.setChargeSeparate(chargeSeparate);
		 
		    if(annotate && rn == 0)
		    { out.write("$name=" + ds.colName(firstMol) + "\n");
		      out.write("Extended SDF File Header; Sample Chem, Inc.\n");
		      out.write("$title=" + ds.getTitle() + "\n");
		      // The annotation lines take the place of the three-line molfile header.
		      dst.setIncludeHeader(false);
		    }
		    dst.write();
		  }
		  for(int cn=0;cn<ds.numCols();cn++)
		  { int ct = ds.colType(cn);
		    if(cn == firstMol) continue;
		    // Molecule columns other than the first are written only when annotate is on, as a
		    // CTAB inside the data block.
		    if(!annotate && ct == 1) continue;
		    if(ct == 6) continue;
		    // Row 0 writes every column, even null ones, so that each column's tag and type appear
		    // once.
		    if(rn > 0 && ds.isNull(rn,cn)) continue;
		    out.write("> <" + ds.colName(cn) + ">");
		    if(rn == 0 && annotate)
		      out.write(" $type=" + DataSheet.typeName(ct));			
		    out.write("\n");
		    if(ct == 1 && !ds.isNull(rn,cn))
		    { MoleculeWriter.writeMDLCTAB(out,ds.getMolecule(rn,cn));
		      out.write("\n");
		    }
		    else out.write(ds.toString(rn,cn)+"\n\n");
		  }		
		  out.write("$$$$\n");
		}
	}
}
