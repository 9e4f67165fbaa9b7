/*
 * Static factories for the three snippets, so documentation code can write capture(), logModel()
 * or reDocAs(...) directly.
 */
package io.taltenor.common.util.docs;

public class ReDoc {
	
	private ReDoc() {}
	
	public static CaptureAutoDocModelSnippet capture() {
		return new CaptureAutoDocModelSnippet();
	}
	
	public static LogAutoDocModelSnippet logModel() {
		return new LogAutoDocModelSnippet();
	}
	
	public static ReDocSnippet reDocAs(String templateName, String outFileName, String outFileExt) {
		return new ReDocSnippet(templateName, outFileName, outFileExt);
	}

}
