/*
 * Immutable description of one file to attach to an email: its path, the Content-ID used to refer
 * to it, and whether it is shown inline.
 */
package com.jalrilin.infinity.email;

public class EmailAttachment
{
	private String path;
	private String contentId;
	private boolean inline;
	
	public EmailAttachment(final String path,final String contentId,final boolean inline)
	{
		this.path = path;
		this.contentId = contentId;
		this.inline = inline;
	}
	
	public String getPath()
	{
		return(path);
	}
	
	public String getContentId()
	{
		return(contentId);
	}
	
	public boolean isInline()
	{
		return(inline);
	}
}
