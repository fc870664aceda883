/*
 * Wires optional query and export buttons after composition and exports the window's visible list
 * boxes as downloadable files. exportTables gathers header and cell texts from each visible fellow
 * list box, ids starting with "master" first, and both export handlers consume that one structure.
 * onToXLS writes it as HTML tables saved under an Excel content type. onToPDF flattens each row
 * into a pipe-separated line, and toPdf builds a minimal PDF from those lines by hand.
 */
package com.ixvito.base.zk.zul;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.UiException;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zk.ui.event.SerializableEventListener;
import org.zkoss.zul.Filedownload;
import org.zkoss.zul.impl.InputElement;

/**
 * Window template: query fields, a master grid ({@code masterEbox}) and a detail grid for the
 * selected master row, both {@link Elistbox}es. Page contract: a button {@code queryBtn}
 * (optional) sends {@code onQuery} to the window; buttons {@code toPdfBtn} and {@code toXlsBtn}
 * (optional) call {@link #onToPDF()} and {@link #onToXLS()}, which export the visible lists of the
 * window (master first) as shown. {@link #onInit()} runs after creation.
 */
public class GridMasterAndGridDetailWindow extends Window {
	private static final long serialVersionUID = 1L;

	@Override
	public void afterCompose() {
		super.afterCompose();
		SingleGridWindow.wireQueryButton(this);
		// Each export button is optional; wireExportButton adds no listener when the id is absent,
		// so a page may offer only one format.
		wireExportButton("toPdfBtn", true);
		wireExportButton("toXlsBtn", false);
	}

	private void wireExportButton(String id, final boolean pdf) {
		Component btn = getFellowIfAny(id);
		if (btn != null) {
			btn.addEventListener(Events.ON_CLICK, new SerializableEventListener<Event>() {
				private static final long serialVersionUID = 1L;

				public void onEvent(Event event) {
					// The listener calls the public onToPDF or onToXLS, so a subclass override
					// also changes what the buttons do.
					if (pdf) {
						onToPDF();
					} else {
						onToXLS();
					}
				}
			});
		}
	}

	public void onCreate() throws Exception {
		onInit();
	}

	/** Hook: runs once after the window is created and wired. */
	public void onInit() throws Exception {
	}

	/** Hook: the query. */
	public void onQuery() throws Exception {
	}

	/** Exports the visible lists as a PDF file (text lines, one table after the other). */
	public void onToPDF() {
		List<String> lines = new ArrayList<String>();
		for (List<List<String>> table : exportTables()) {
			for (List<String> row : table) {
				lines.add(join(row, " | "));
			}
			// An empty line separates tables, so a master with 3 rows and a detail with 2, each
			// plus its header row, gives 4 + 1 + 3 + 1 = 9 lines.
			lines.add("");
		}
		Filedownload.save(toPdf(lines), "application/pdf", exportName() + ".pdf");
	}

	/** Exports the visible lists as an Excel (HTML table) file. */
	public void onToXLS() {
		StringBuilder html = new StringBuilder("<html><head><meta http-equiv=\"Content-Type\" ")
				.append("content=\"text/html; charset=UTF-8\"></head><body>");
		for (List<List<String>> table : exportTables()) {
			html.append("<table border=\"1\">");
			for (int i = 0; i < table.size(); i++) {
				html.append("<tr>");
				for (String cell : table.get(i)) {
					// Row 0 of each table is the header built in exportTables, so it alone becomes
					// th cells; a list without a listhead still yields an empty header row.
					String tag = i == 0 ? "th" : "td";
					html.append('<').append(tag).append('>').append(escapeHtml(cell)).append("</").append(tag)
							.append('>');
				}
				html.append("</tr>");
			}
			html.append("</table><br/>");
		}
		html.append("</body></html>");
		try {
			// The bytes are UTF-8 to match the charset declared in the meta tag at the top.
			Filedownload.save(html.toString().getBytes("UTF-8"), "application/vnd.ms-excel", exportName() + ".xls");
		} catch (UnsupportedEncodingException e) {
			throw new UiException(e);
		}
	}

	private String exportName() {
		String id = getId();
		// A window without an id exports as export.pdf or export.xls.
		return id == null || id.length() == 0 ? "export" : id;
	}

	/** Header and rows (cell texts) of each visible list of the window, master lists first. */
	List<List<List<String>>> exportTables() {
		List<org.zkoss.zul.Listbox> lists = new ArrayList<org.zkoss.zul.Listbox>();
		for (Component fellow : getFellows()) {
			// Select components and list boxes in select mold are dropdowns rather than tables, so
			// they are skipped, as are hidden lists.
			if (fellow instanceof org.zkoss.zul.Listbox && !(fellow instanceof Select) && fellow.isVisible()
					&& !"select".equals(((org.zkoss.zul.Listbox) fellow).getMold())) {
				lists.add((org.zkoss.zul.Listbox) fellow);
			}
		}
		Collections.sort(lists, new Comparator<org.zkoss.zul.Listbox>() {
			public int compare(org.zkoss.zul.Listbox a, org.zkoss.zul.Listbox b) {
				// Ids beginning with "master" sort before all others, and ids within each group
				// sort alphabetically, e.g. masterEbox, then detailA, then detailB.
				boolean am = a.getId().startsWith("master"), bm = b.getId().startsWith("master");
				return am != bm ? (am ? -1 : 1) : a.getId().compareTo(b.getId());
			}
		});
		List<List<List<String>>> tables = new ArrayList<List<List<String>>>();
		for (org.zkoss.zul.Listbox list : lists) {
			List<List<String>> table = new ArrayList<List<String>>();
			List<String> header = new ArrayList<String>();
			if (list.getListhead() != null) {
				for (Component head : list.getListhead().getChildren()) {
					header.add(((org.zkoss.zul.Listheader) head).getLabel());
				}
			}
			table.add(header);
			for (org.zkoss.zul.Listitem item : list.getItems()) {
				List<String> row = new ArrayList<String>();
				for (Component cell : item.getChildren()) {
					if (cell instanceof org.zkoss.zul.Listcell) {
						String label = ((org.zkoss.zul.Listcell) cell).getLabel();
						// A cell with an empty label falls back to the texts of its child
						// components, so cells holding inputs or nested labels still export what
						// they show.
						row.add(label != null && label.length() > 0 ? label : textOf(cell));
					}
				}
				table.add(row);
			}
			tables.add(table);
		}
		return tables;
	}

	/** The texts shown by the components under comp. */
	private static String textOf(Component comp) {
		StringBuilder text = new StringBuilder();
		for (Component child : comp.getChildren()) {
			if (!child.isVisible()) {
				continue;
			}
			String part = null;
			if (child instanceof org.zkoss.zul.Label) {
				part = ((org.zkoss.zul.Label) child).getValue();
			} else if (child instanceof org.zkoss.zul.Checkbox) {
				part = ((org.zkoss.zul.Checkbox) child).isChecked() ? "Y" : "N";
			} else if (child instanceof InputElement) {
				part = ((InputElement) child).getText();
			} else if (child instanceof org.zkoss.zul.Listbox) {
				org.zkoss.zul.Listitem selected = ((org.zkoss.zul.Listbox) child).getSelectedItem();
				part = selected == null ? "" : selected.getLabel();
			} else {
				// Other containers are searched recursively; the non-empty texts of their visible
				// descendants are joined with single spaces.
				part = textOf(child);
			}
			if (part != null && part.length() > 0) {
				text.append(text.length() > 0 ? " " : "").append(part);
			}
		}
		return text.toString();
	}

	private static String join(List<String> cells, String separator) {
		StringBuilder text = new StringBuilder();
		for (String cell : cells) {
			text.append(text.length() > 0 ? separator : "").append(cell == null ? "" : cell);
		}
		return text.toString();
	}

	private static String escapeHtml(String text) {
		return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** A plain PDF (A4 landscape, Helvetica) holding the lines, 48 lines a page. */
	static byte[] toPdf(List<String> lines) {
		int perPage = 48;
		// Ceiling division with a floor of one page: 0 lines give 1 empty page, 48 give 1, 49 give
		// 2.
		int pages = Math.max(1, (lines.size() + perPage - 1) / perPage);
		List<String> objects = new ArrayList<String>();
		objects.add("<< /Type /Catalog /Pages 2 0 R >>");
		StringBuilder kids = new StringBuilder();
		for (int p = 0; p < pages; p++) {
			// Objects are numbered from 1 in list order: catalog 1, page tree 2, font 3, then page
			// p is object 4 + 2p with its content stream at 5 + 2p, so the first page is 4 and its
			// stream 5.
			kids.append(4 + p * 2).append(" 0 R ");
		}
		objects.add("<< /Type /Pages /Kids [" + kids + "] /Count " + pages + " >>");
		objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>");
		for (int p = 0; p < pages; p++) {
			objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 842 595] /Resources << /Font << /F1 3 0 R >> >>"
					+ " /Contents " + (5 + p * 2) + " 0 R >>");
			// Text starts at x 30, y 565 on the 842 by 595 box, in 9 point type with 11 point
			// leading; each T* moves down one line.
			StringBuilder content = new StringBuilder("BT /F1 9 Tf 30 565 Td 11 TL\n");
			for (int i = p * perPage; i < Math.min(lines.size(), (p + 1) * perPage); i++) {
				// Backslashes are escaped first so the ones added before parentheses are not
				// doubled.
				content.append('(').append(lines.get(i).replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)"))
						.append(") Tj T*\n");
			}
			content.append("ET");
			// Length counts the windows-1252 bytes that write will emit, not Java chars.
			objects.add("<< /Length " + latin1(content.toString()).length + " >>\nstream\n" + content + "\nendstream");
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		List<Integer> offsets = new ArrayList<Integer>();
		write(out, "%PDF-1.4\n");
		for (int i = 0; i < objects.size(); i++) {
			// Each object's byte offset is recorded before it is written, for the cross-reference
			// table.
			offsets.add(out.size());
			write(out, (i + 1) + " 0 obj\n" + objects.get(i) + "\nendobj\n");
		}
		int xref = out.size();
		// Entry 0 is the fixed head of the free list; the zero-padded ten-digit offset and
		// trailing space-newline keep every entry at 20 bytes.
		StringBuilder trailer = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
		for (Integer offset : offsets) {
			trailer.append(String.format("%010d 00000 n \n", offset));
		}
		trailer.append("trailer\n<< /Size " + (objects.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + xref
				+ "\n%%EOF\n");
		write(out, trailer.toString());
		return out.toByteArray();
	}

	private static byte[] latin1(String text) {
		try {
			// One encoding for the whole file keeps the Length values and xref offsets in step
			// with the bytes, and it matches the font's WinAnsiEncoding.
			return text.getBytes("windows-1252");
		} catch (UnsupportedEncodingException e) {
			throw new UiException(e);
		}
	}

	private static void write(ByteArrayOutputStream out, String text) {
		byte[] bytes = latin1(text);
		out.write(bytes, 0, bytes.length);
	}
}
