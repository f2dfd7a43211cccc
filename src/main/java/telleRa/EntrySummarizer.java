package telleRa;

import java.util.HashMap;

/**
 * Gathers one source's url index: the entries of every scenario report in the script log whose
 * label is the source's label (context.indexNames), into context.indexedResources.
 */
public class EntrySummarizer {
	int sourceIndex;
	String logName;
	UserSettings context;
	
	public EntrySummarizer(int sourceIndex, String logName, UserSettings context) {
		this.sourceIndex = sourceIndex;
		this.logName = logName;
		this.context = context;
	}
	
	public void summarize() {
		HashMap<Integer, ResourceInfo> resources = new HashMap<Integer, ResourceInfo>();
		String label = context.indexNames.get(sourceIndex);
		try {
			for (byte[] report : UrlIndexLoader.readReports(logName)) {
				if (UrlIndexLoader.readLabel(report).equals(label)) {
					UrlIndexLoader.readEntries(report, resources);
				}
			}
		} catch (Exception e) {
			PetLogger.logErrorWithException(UrlIndexLoader.getTaskName(), "", e);
		}
		context.indexedResources.put(sourceIndex, resources);
	}
}
