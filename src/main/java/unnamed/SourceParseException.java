/*
 * Reports a parse failure with an optional source name, a position and a context text. toString
 * joins the parts it has into one report.
 */
package unnamed;

import java.io.IOException;

public final class SourceParseException extends IOException {
	
	private String sourceName;
	private String context;
	public int position;
	
	public SourceParseException(String sourceName, String message) {
		super(message);
		this.sourceName = sourceName;
	}
	
	public SourceParseException(String sourceName, String message, int position, String context) {
		// For example, position 42 with message "bad token" gives the message "42: bad token".
		super(new StringBuffer().append(position).append(": ").append(message).toString());
		this.sourceName = sourceName;
		this.position = position;
		this.context = context;
	}
	
	public SourceParseException(int position, String message) {
		super(message);
		this.position = position;
	}
	
	/**
	 * Each part goes on its own line: the source name and message only when non-null, the position
	 * always, and the context last when present.
	 */
	public final String toString() {
		StringBuffer lErrorInfo = new StringBuffer(512);
		if (sourceName != null) {
			lErrorInfo.append(sourceName);
			lErrorInfo.append('\n');
		}
		if (getMessage() != null) {
			lErrorInfo.append(getMessage());
			lErrorInfo.append('\n');
		}
		lErrorInfo.append(position);
		if (context != null) {
			lErrorInfo.append('\n');
			lErrorInfo.append(context);
		}
		return lErrorInfo.toString();
	}
	
}
