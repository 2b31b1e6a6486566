package jp.qualefen.noname.treenote;

/**
 * Line-break styles, each holding the characters it writes.
 */
enum NewLine {
	LF("\n"),
	CRLF("\r\n"),
	CR("\r");
	
	private String val;
	String getVal() { return val; }
	private NewLine(String v) { val = v; }
}
