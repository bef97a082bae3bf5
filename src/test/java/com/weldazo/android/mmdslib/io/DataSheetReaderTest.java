/*
 * Gives readXML a minimal one-column, two-row XML sheet, then three copies each broken by a single
 * string replacement, and expects each broken copy to throw DataSheetIOException.
 */
package com.weldazo.android.mmdslib.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.weldazo.android.mmdslib.ds.DataSheet;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** readXML takes a well-formed sheet and rejects a wrong root, a bad column type and rows out of order. */
@RunWith(RobolectricTestRunner.class)
public class DataSheetReaderTest {

	/**
	 * Row 2 has no Cell, so its only value must read back as null.
	 */
	private static final String GOOD = "<DataSheet><Header ncols=\"1\" nrows=\"2\">"
			+ "<Column id=\"1\" name=\"A\" type=\"integer\"/></Header>"
			+ "<Content><Row id=\"1\"><Cell id=\"1\">5</Cell></Row><Row id=\"2\"></Row></Content></DataSheet>";

	@Test
	public void readsGoodSheet() throws IOException {
		DataSheet ds = DataSheetReader.readXML(GOOD);
		assertEquals(2, ds.numRows());
		// The "integer" column type reads back as type code 3.
		assertEquals(3, ds.colType(0));
		assertEquals(5, ds.getInteger(0, 0, 0));
		assertTrue(ds.isNull(1, 0));
	}

	@Test(expected = DataSheetIOException.class)
	public void rejectsWrongRoot() throws IOException {
		// The replacement hits both the opening and closing root tags, giving a well-formed
		// document under the wrong root.
		DataSheetReader.readXML(GOOD.replace("DataSheet>", "Sheet>"));
	}

	@Test(expected = DataSheetIOException.class)
	public void rejectsBadColumnType() throws IOException {
		DataSheetReader.readXML(GOOD.replace("integer", "number"));
	}

	@Test(expected = DataSheetIOException.class)
	public void rejectsRowOutOfOrder() throws IOException {
		// Both rows then carry id 2, so the first row is out of sequence.
		DataSheetReader.readXML(GOOD.replace("Row id=\"1\"", "Row id=\"2\""));
	}
}
