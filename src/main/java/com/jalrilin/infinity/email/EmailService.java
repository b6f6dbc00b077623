/*
 * Contract for sending email: onInitialisation configures the service from string attributes, and
 * then either sendEmail overload sends one message with optional CC recipients and attachments.
 */
package com.jalrilin.infinity.email;

import com.jalrilin.infinity.Attributes;

import java.util.List;

public interface EmailService
{
	public void onInitialisation(final Attributes<String> attributes) throws Exception;

	public void sendEmail(final String subject,final String body,final List<String> to,final List<String> cc,final EmailAttachment... attachments) throws Throwable;

	public void sendEmail(final String subject,final String body,final List<String> to,final EmailAttachment... attachments) throws Throwable;
}
