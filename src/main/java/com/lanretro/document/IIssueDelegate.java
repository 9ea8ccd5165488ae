package com.lanretro.document;

/**
 * Told when an issue.xml has been loaded into its pages, or could not be loaded at all. Either
 * call may arrive on a worker thread.
 */
public interface IIssueDelegate {
	public void didFinishLoadIssue(Issue issue);

	public void didFailLoadIssue(Issue issue);
}
